/*
 * Backs an autocomplete field with a list of PickerItem rows, each shown by its name. For input
 * longer than two characters, the filter starts a SenderThreadCompanies with the typed text and
 * returns null. publishResults therefore takes its invalidate branch for this filter's own
 * results. resultList is public, and getCount, getItem and getView all read from it.
 */
package sk.zalmezo.tmt.autocomplete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.communication.SenderThreadCompanies;

@SuppressWarnings("ALL")
public class AdapterCompanies extends BaseAdapter implements Filterable {
    protected Context context;
    public ArrayList<PickerItem> resultList;

    public AdapterCompanies(Context context) {
        resultList = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PickerItem getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position in resultList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a new one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_autocomplete, parent, false);
        }
        TextView textViewItem = (TextView)convertView.findViewById(R.id.textViewName);
        textViewItem.setText(getItem(position).getName());
        return convertView;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Three or more characters are needed: "ab" sends nothing, "abc" starts a request
                // thread. The thread is started and not awaited.
                if (constraint != null && (constraint.toString().length() > 2)) {
                    SenderThreadCompanies thread = new SenderThreadCompanies(constraint.toString());
                    thread.start();
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces resultList; null or zero-count results leave
                // the old list and mark the data invalidated.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<PickerItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }



}
