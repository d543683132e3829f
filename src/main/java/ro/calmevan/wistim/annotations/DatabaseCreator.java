/*
 * Builds SQLite statements and performs row operations by reflection over a class marked @Table,
 * treating each declared field marked @Column as a column. Only the class's own declared fields
 * count, not inherited ones, and columns come in the order reflection returns them. Every method
 * first checks for @Table and returns null, 0 or false when it is absent. update and
 * existInDatabase expect the primary-key field to hold a Long object.
 */
package ro.calmevan.wistim.annotations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public class DatabaseCreator {
    public static String getTableName(Class<?> clazz) {
        if (!clazz.isAnnotationPresent(Table.class)) {
            return null;
        }
        Table table = clazz.getAnnotation(Table.class);
        return table.name();
    }

    public static String getTableDefinition(Class<?> clazz) {
        if (!clazz.isAnnotationPresent(Table.class)) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        Field[] fields = clazz.getDeclaredFields();
        Table table = clazz.getAnnotation(Table.class);
        String tableName = table.name();
        for (Field field: fields) {
            if (field.isAnnotationPresent(Column.class)) {
                // The first column opens the statement, so an empty builder means no column has
                // been written yet. Later columns are prefixed with a comma.
                if (sb.toString().isEmpty()) {
                    sb.append("CREATE TABLE ");
                    sb.append(tableName);
                    sb.append(" (");
                }
                else {
                    sb.append(", ");
                }
                Column column = field.getAnnotation(Column.class);
                sb.append(column.name());
                // A primary key is always typed INTEGER whatever its type attribute says, so with
                // autoincrement it becomes SQLite's INTEGER PRIMARY KEY AUTOINCREMENT row id.
                if (column.primaryKey()) {
                    sb.append(" ");
                    sb.append(FieldType.INT.asString());
                    sb.append(" PRIMARY KEY");
                    if (column.autoincrement()) {
                        sb.append(" AUTOINCREMENT");
                    }
                }
                else {
                    sb.append(" ");
                    sb.append(column.type().asString());
                    sb.append(column.allowNull() ? " NULL" : " NOT NULL");
                    // A default is written only for NOT NULL columns with a non-empty
                    // defaultValue, and the value is inserted as raw SQL. For example,
                    // name="title", allowNull=false, defaultValue="''" gives title TEXT NOT NULL
                    // DEFAULT ''.
                    if (!column.allowNull() && !"".equals(column.defaultValue())) {
                        sb.append(" DEFAULT ").append(column.defaultValue());
                    }
                }
            }
        }
        // Foreign keys are added in a second pass so that every table constraint follows all
        // column definitions, as SQLite requires. Fields left at the default referencedTable of
        // Object.class are skipped, because Object has no @Table.
        for (Field field: fields) {
            if (field.isAnnotationPresent(Column.class)) {
                Column column = field.getAnnotation(Column.class);
                Class referencedTable = column.referencedTable();
                if (referencedTable != null && referencedTable.isAnnotationPresent(Table.class)) {
                    String referencedTableName = ((Table) referencedTable.getAnnotation(Table.class)).name();
                    String referencedId = column.referencedId();
                    sb.append(", FOREIGN KEY (").append(column.name()).append(") REFERENCES ").append(referencedTableName).append("(").append(referencedId).append(")");
                    // Deleting a referenced row also deletes the rows that point to it, provided
                    // foreign-key enforcement is switched on for the connection.
                    sb.append(" ON DELETE CASCADE");
                }
            }
        }
        // With no @Column fields, neither pass writes anything, so null is returned instead of an
        // empty statement. Otherwise the result looks like CREATE TABLE t (_id INTEGER PRIMARY
        // KEY, title TEXT NULL);
        if (!sb.toString().isEmpty()) {
            sb.append(");");
            return sb.toString();
        }
        return null;
    }

    /**
     * Builds a statement to drop the table; IF EXISTS lets it succeed when the table was never
     * created.
     */
    public static String getTableSuppression(Class<?> clazz) {
        if (!clazz.isAnnotationPresent(Table.class)) {
            return null;
        }
        Table table = clazz.getAnnotation(Table.class);
        String tableName = table.name();
        return "DROP TABLE IF EXISTS " + tableName + ";";
    }

    public static String[] getColumns(Class<?> clazz) {
        if (!clazz.isAnnotationPresent(Table.class)) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field: fields) {
            if (field.isAnnotationPresent(Column.class)) {
                // Names are joined with commas and split again, so this relies on no column name
                // containing a comma. The empty branch just skips the separator before the first
                // name.
                if (sb.toString().isEmpty()) {
                    ;
                }
                else {
                    sb.append(",");
                }
                Column column = field.getAnnotation(Column.class);
                sb.append(column.name());
            }
        }
        if (!sb.toString().isEmpty()) {
            return sb.toString().split(",");
        }
        return null;
    }

    public static <T> long insert(T t, SQLiteDatabase sqLiteDatabase) {
        Class<?> clazz = t.getClass();
        if (!clazz.isAnnotationPresent(Table.class)) {
            return 0;
        }
        Field[] fields = clazz.getDeclaredFields();
        ContentValues contentValues = null;
        for (Field field: fields) {
            if (field.isAnnotationPresent(Column.class)) {
                if (contentValues == null) {
                    contentValues = new ContentValues();
                }
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                try {
                    Object columnValue = field.get(t);
                    // Primitive fields are boxed by get and are never null, so a null here is an
                    // unset object field. A null Long primary key lets SQLite choose the row id
                    // for an INTEGER PRIMARY KEY.
                    if (columnValue == null) {
                        contentValues.putNull(column.name());
                    }
                    else {
                        Class<?> fieldClass = field.getType();
                        if (fieldClass == int.class) {
                            contentValues.put(column.name(), field.getInt(t));
                        }
                        else if (fieldClass == long.class) {
                            contentValues.put(column.name(), field.getLong(t));
                        }
                        else if (fieldClass == double.class) {
                            contentValues.put(column.name(), field.getDouble(t));
                        }
                        else if (fieldClass == float.class) {
                            contentValues.put(column.name(), field.getFloat(t));
                        }
                        else if (fieldClass == byte.class) {
                            contentValues.put(column.name(), field.getByte(t));
                        }
                        else if (fieldClass == short.class) {
                            contentValues.put(column.name(), field.getShort(t));
                        }
                        else if (fieldClass == boolean.class) {
                            // Booleans are stored as 1 or 0 to fit the INTEGER type that
                            // FieldType.BOOL maps to.
                            contentValues.put(column.name(), field.getBoolean(t) ? 1 : 0);
                        }
                        else {
                            // Every other type, such as boxed numbers, String or Date, is stored
                            // as its toString text.
                            contentValues.put(column.name(), columnValue.toString());
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        Table table = clazz.getAnnotation(Table.class);
        return sqLiteDatabase.insert(table.name(), null, contentValues);
    }

    public static <T> long update(T t, SQLiteDatabase sqLiteDatabase) {
        Class<?> clazz = t.getClass();
        if (!clazz.isAnnotationPresent(Table.class)) {
            return 0;
        }
        Field[] fields = clazz.getDeclaredFields();
        ContentValues contentValues = null;
        String primaryKeyName = null;
        Long primaryKeyValue = null;
        for (Field field: fields) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                Object columnValue = null;
                try {
                    columnValue = field.get(t);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                Column column = field.getAnnotation(Column.class);
                // The key column is left out of the SET values and used only in the WHERE clause.
                // Its field must hold a Long, or the cast throws ClassCastException.
                if (column.primaryKey()) {
                    primaryKeyName = column.name();
                    primaryKeyValue = (Long) columnValue;
                }
                else {
                    if (contentValues == null) {
                        contentValues = new ContentValues();
                    }
                    field.setAccessible(true);
                    if (columnValue == null) {
                        contentValues.putNull(column.name());
                    }
                    else {
                        // All non-key values are written as their toString text, including numbers
                        // and booleans.
                        contentValues.put(column.name(), columnValue.toString());
                    }
                }
            }
        }
        // With no non-key columns there is nothing to set, so no query runs. Otherwise the result
        // is the number of rows changed.
        if (contentValues != null) {
            Table table = clazz.getAnnotation(Table.class);
            return sqLiteDatabase.update(table.name(), contentValues, primaryKeyName + "=?", new String[]{primaryKeyValue.toString()});
        }
        return 0;
    }

    public static <T> boolean existInDatabase(T t, SQLiteDatabase sqLiteDatabase) {
        Class<?> clazz = t.getClass();
        if (!clazz.isAnnotationPresent(Table.class)) {
            return false;
        }
        Table table = clazz.getAnnotation(Table.class);
        String tableName = table.name();
        Field[] fields = clazz.getDeclaredFields();
        String primaryKeyName = null;
        Field primaryKeyField = null;
        // Only the first primary-key column found is used.
        for (Field field: fields) {
            if (field.isAnnotationPresent(Column.class)) {
                Column column = field.getAnnotation(Column.class);
                if (column.primaryKey()) {
                    primaryKeyName = column.name();
                    primaryKeyField = field;
                    break;
                }
            }
        }
        Long primaryKeyValue = null;
        if (primaryKeyField != null) {
            primaryKeyField.setAccessible(true);
            try {
                primaryKeyValue = (Long) primaryKeyField.get(t);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // An object whose key is null is reported as absent without running a query.
        if (primaryKeyValue != null) {
            Cursor cursor = null;
            try {
                cursor = sqLiteDatabase.query(tableName, new String[]{"COUNT (*)"}, primaryKeyName + "=?", new String[]{primaryKeyValue.toString()}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // This returns true only when exactly one row matches. The finally block
                    // closes the cursor even on that early return.
                    if (cursor.getInt(0) == 1) {
                        return true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }
}
