package sk.zalmezo.framework.ui;

import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import sk.zalmezo.framework.ActivityFramework;

/**
 * Dialog on the current activity. Subclasses fill it in onShowing (after calling super).
 */
public class Dialog {

    // dialog shown last
    private static Dialog shownDialog;

    // dialog window, created on each showing
    protected AppCompatDialog dialog;

    /**
     * Creates the dialog on the current activity, builds it and shows it
     */
    public void show() {
        this.dialog = new AppCompatDialog(ActivityFramework.getCurrentActivity());

        this.onShowing();

        this.dialog.show();

        Dialog.shownDialog = this;
    }

    /**
     * Builds the dialog. The base removes the title, which must happen before the content is set.
     */
    public void onShowing() {
        this.dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Dismisses the dialog shown last, if any
     */
    public static void hide() {
        if (Dialog.shownDialog != null) {
            Dialog.shownDialog.dialog.dismiss();
            Dialog.shownDialog = null;
        }
    }
}
