/*
 * Fills the side drawer's rows from MenuItem objects: each row shows the item's title, with its
 * icon left of the text.
 */
package sk.zalmezo.framework.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import sk.zalmezo.framework.R;
import sk.zalmezo.framework.basics.containers.MenuItem;

/**
 * Shows menu items in the side drawer. The row layout has a TextView with id title.
 */
public class MenuItemArrayAdapter extends ArrayAdapter<MenuItem> {

    private int rowLayout;

    public MenuItemArrayAdapter(Context context, int rowLayout, List<MenuItem> items) {
        super(context, rowLayout, items);

        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text and icon are reset, so no stale values from
        // another item remain.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(this.getContext()).inflate(this.rowLayout, parent, false);
        }

        MenuItem item = this.getItem(position);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(item.getTitle());
        // An icon of 0 leaves the left side without a drawable; the other three sides stay empty.
        title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);

        return view;
    }
}
