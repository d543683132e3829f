/*
 * Declares one callback used to request calendar synchronization.
 */
package ro.calmevan.wistim.wistim_main_ui;

public interface OnSyncCalendarListener {
    void onSyncCalendar();
}
