package sk.zalmezo.framework.basics.containers;

import java.io.Serializable;

/**
 * Item of the side drawer. Subclasses say what a click does.
 */
public abstract class MenuItem implements Serializable {
    private static final long serialVersionUID = 1L;

    // drawable resource shown before the title, 0 for none
    private int icon;
    private String title;

    public MenuItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Called when the item is clicked
     */
    public abstract void onClick();
}
