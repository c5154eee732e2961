package sk.zalmezo.framework.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Part of a screen or dialog built from its own layout
 */
public class Component {

    private int layout;

    // view inflated by getView(container), null before
    private View view;

    public Component(int layout) {
        this.layout = layout;
    }

    /**
     * Inflates the layout into the container and keeps it
     *
     * @param container Container, which gets the view
     * @return Inflated view
     */
    public View getView(ViewGroup container) {
        this.view = LayoutInflater.from(container.getContext()).inflate(this.layout, container, false);
        container.addView(this.view);

        return this.view;
    }

    /**
     * Returns the view inflated last
     *
     * @return View, or null before getView(container)
     */
    public View getView() {
        return this.view;
    }
}
