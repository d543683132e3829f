/*
 * Callback for a file-name prompt: receives the entered name, or a cancel.
 */
package ro.calmevan.wistim.wistim_main_ui;

public interface FileNamePromptCallback {
    void onFileNameProvided(String fileName);
    void onCancel();
}
