package sk.zalmezo.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import sk.zalmezo.framework.basics.containers.HandlerMessage;
import sk.zalmezo.framework.ui.Screen;

/**
 * Base of the activity that hosts the screens. Its layout is a side drawer (a list) next to a
 * content frame, into which each screen puts its own layout. The activity created or resumed last
 * is kept in a static field, so that screens, dialogs and handler messages reach it.
 */
public class ActivityFramework extends AppCompatActivity {

    // activity created or resumed last
    private static ActivityFramework currentActivity;

    /**
     * When true, a screen that was current before this activity was created is shown again in it
     * (e.g. after a recreate). Subclasses that choose their start screen themselves set it to
     * false before calling super.onCreate.
     */
    public boolean createRefresh = true;

    // refresh item of the action bar, set by the subclass that inflates the menu
    public MenuItem refreshMenuItem;

    // toggle of the side drawer in the action bar
    public ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityFramework.currentActivity = this;

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_framework);

        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.drawerList = (ListView) this.findViewById(R.id.left_drawer);

        // The toggle opens and closes the drawer from the home button of the action bar and
        // follows the drawer's state.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close);
        this.drawerLayout.addDrawerListener(this.drawerToggle);

        if (this.createRefresh && Screen.getCurrentScreen() != null) {
            Screen.getCurrentScreen().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityFramework.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (ActivityFramework.currentActivity == this) {
            ActivityFramework.currentActivity = null;
        }

        super.onDestroy();
    }

    /**
     * Back is passed to the current screen, which decides where it leads. Without a screen the
     * activity handles it as usual.
     */
    @Override
    public void onBackPressed() {
        if (Screen.getCurrentScreen() != null) {
            Screen.getCurrentScreen().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows a new instance of the given screen at once
     *
     * @param screenClass Class of the start screen
     */
    public void setStartScreenClass(Class<? extends Screen> screenClass) {
        try {
            screenClass.getDeclaredConstructor().newInstance().show();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the message to the current activity. May be called from any thread: the message is
     * processed on the main thread, and dropped if no activity exists then.
     *
     * @param message Handler message
     */
    public static void sendHandlerMessage(final HandlerMessage message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ActivityFramework.currentActivity != null) {
                    ActivityFramework.currentActivity.processHandlerMessage(message);
                }
            }
        });
    }

    /**
     * Processes a handler message on the main thread. The framework defines no actions of its own;
     * subclasses handle theirs.
     *
     * @param message Handler message
     */
    public void processHandlerMessage(HandlerMessage message) {
    }

    /**
     * Returns the activity created or resumed last
     *
     * @return Current activity, or null
     */
    public static ActivityFramework getCurrentActivity() {
        return ActivityFramework.currentActivity;
    }

    public ListView getDrawerList() {
        return this.drawerList;
    }

    public DrawerLayout getDrawerLayout() {
        return this.drawerLayout;
    }

    /**
     * Puts the layout into the content frame of the current activity, in place of the last one
     *
     * @param layout Layout resource
     */
    public static void setContent(int layout) {
        FrameLayout contentFrame = (FrameLayout) ActivityFramework.currentActivity.findViewById(R.id.content_frame);
        contentFrame.removeAllViews();
        ActivityFramework.currentActivity.getLayoutInflater().inflate(layout, contentFrame, true);
    }

    /**
     * Returns a view of the current content
     *
     * @param id View id
     * @return View, or null if the content has no such view
     */
    public static View getView(int id) {
        return ActivityFramework.currentActivity.findViewById(R.id.content_frame).findViewById(id);
    }
}
