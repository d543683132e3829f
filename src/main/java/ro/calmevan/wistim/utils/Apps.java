/*
 * Holds package-name constants for other apps, here the YouTube app.
 */
package ro.calmevan.wistim.utils;

public final class Apps {

    public static final String YOUTUBE = "com.google.android.youtube";

    private Apps() {

    }

}
