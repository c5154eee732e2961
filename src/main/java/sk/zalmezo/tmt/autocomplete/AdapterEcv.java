/*
 * Reuses the AdapterCompanies list and row view for another autocomplete field and replaces only
 * the filter. It uses a shorter minimum input length and starts a SenderThreadEcv instead of a
 * company request. It likewise returns null from filtering.
 */
package sk.zalmezo.tmt.autocomplete;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;

import sk.zalmezo.tmt.PickerItem;
import sk.zalmezo.tmt.communication.SenderThreadEcv;

public class AdapterEcv extends AdapterCompanies {

    public AdapterEcv(Context context) {
        super(context);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The threshold here is two characters: "a" sends nothing, "ab" starts a
                // SenderThreadEcv.
                if (constraint != null && (constraint.toString().length() > 1)) {
                    SenderThreadEcv thread = new SenderThreadEcv(constraint.toString());
                    thread.start();
                }
                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This writes the inherited public resultList, so getView in the parent shows
                // these items.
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
