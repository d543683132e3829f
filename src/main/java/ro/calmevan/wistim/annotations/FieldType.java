/*
 * Column types for @Column, mapped to SQLite type names by asString. BOOL and INT both map to
 * INTEGER, and TEXT is also the fallback.
 */
package ro.calmevan.wistim.annotations;

public enum FieldType {
    TEXT,
    BOOL,
    INT,
    REAL;

    public String asString() {
        switch (this) {
            case INT:
            case BOOL:
                return "INTEGER";
            case REAL:
                return "REAL";
            case TEXT:
            default:
                return "TEXT";
        }
    }
}
