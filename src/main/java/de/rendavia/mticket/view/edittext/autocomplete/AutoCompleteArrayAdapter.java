package de.rendavia.mticket.view.edittext.autocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the suggestions of an autocomplete field. The server has already picked them for the
 * typed text, so its filter lets every entry through.
 *
 * @param <T> type of one suggestion
 */
public abstract class AutoCompleteArrayAdapter<T> extends ArrayAdapter<T> {

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    /**
     * @param objects the suggestions; null for none
     */
    public AutoCompleteArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects != null ? objects : new ArrayList<T>());
    }

    /** The text that the suggestion at this position puts into the field. */
    public abstract String getStringFromObject(int position);

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
