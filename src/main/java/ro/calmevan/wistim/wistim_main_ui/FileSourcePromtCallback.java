/*
 * Callback for a file-source prompt: receives the chosen request code, or a cancel.
 */
package ro.calmevan.wistim.wistim_main_ui;

public interface FileSourcePromtCallback {
    void onFileSourceSelected(int requestCode);
    void onCancel();
}
