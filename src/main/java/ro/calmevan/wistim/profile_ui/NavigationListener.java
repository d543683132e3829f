/*
 * Lets a profile page ask its host to move back or forward by step.
 */
package ro.calmevan.wistim.profile_ui;

public interface NavigationListener {
    void onNavigateBack(int step);
    void onNavigateForward(int step);
}
