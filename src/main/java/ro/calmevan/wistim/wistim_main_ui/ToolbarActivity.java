/*
 * Contract for screens whose toolbar title and subtitle can be set from resources or text.
 */
package ro.calmevan.wistim.wistim_main_ui;

public interface ToolbarActivity {

    void setToolbarTitle(int titleStringResourceId, int subtitleStringResourceId);
    void setToolbarTitle(String title, int subtitleStringResourceId);

}
