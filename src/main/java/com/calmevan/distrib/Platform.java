/*
 * Maps each platform to the numeric id sent to the server; getById returns Unspecified for any id
 * other than 100 or 200.
 */
package com.calmevan.distrib;

public enum Platform {
    iOS(100),
    Android(200),
    Unspecified(300);

    private int id;

    public int getId() {
        return id;
    }

    private Platform(int id) {
        this.id = id;
    }

    public static Platform getById(int id) {
        switch (id) {
            case 100: return iOS;
            case 200: return Android;
            default: return Unspecified;
        }
    }
}
