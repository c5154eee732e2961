package sk.zalmezo.framework.ui;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import sk.zalmezo.framework.ActivityFramework;

/**
 * One screen of the activity. A screen puts its layout into the activity's content frame when it
 * is shown; only one screen is current at a time.
 */
public class Screen {

    // screen shown last
    private static Screen currentScreen;

    /**
     * Makes this screen the current one and builds it
     */
    public void show() {
        Screen.currentScreen = this;

        this.onShowing();
    }

    /**
     * Builds the screen. A screen without a title has no drawer toggle, so the base locks the
     * side drawer closed; setTitle opens it again.
     */
    public void onShowing() {
        ActivityFramework.getCurrentActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Called when Back is pressed while this screen is current. Screens decide where Back leads;
     * the base does nothing.
     */
    public void onBackPressed() {
    }

    /**
     * Returns the screen shown last
     *
     * @return Current screen, or null
     */
    public static Screen getCurrentScreen() {
        return Screen.currentScreen;
    }

    /**
     * Tells whether the current screen is of the given class
     *
     * @param screenClass Screen class
     * @return True, if the current screen is an instance of the class
     */
    public static boolean isCurrentScreen(Class<? extends Screen> screenClass) {
        return screenClass.isInstance(Screen.currentScreen);
    }

    /**
     * Shows the action bar with the title and the drawer toggle, and unlocks the side drawer
     *
     * @param title Title
     */
    public void setTitle(String title) {
        ActivityFramework activity = ActivityFramework.getCurrentActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.show();

        activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        activity.drawerToggle.syncState();
    }

    /**
     * Hides the bar above the content (the action bar)
     */
    public void hideTopTabs() {
        ActivityFramework.getCurrentActivity().getSupportActionBar().hide();
    }

    /**
     * The layout has no bar below the content; the side drawer is the only other navigation, so it
     * is closed and locked
     */
    public void hideBottomTabs() {
        ActivityFramework activity = ActivityFramework.getCurrentActivity();

        activity.getDrawerLayout().closeDrawers();
        activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
