package de.rendavia.mticket.fragment.customerdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.ticketkauf.customerdata.Suggestion;
import de.rendavia.ticketkauf.customerdata.SuggestionOption;
import de.rentero.mobile.android.mvv.R;

/**
 * Lists the options of the server's suggestion for the customer data (e.g. corrected addresses),
 * one row each with its description.
 */
public class SuggestionAdapter extends ArrayAdapter<SuggestionOption> {

    public SuggestionAdapter(Context context, Suggestion suggestion) {
        super(context, R.layout.suggestion_item, R.id.suggestion_desc);
        setSuggestion(suggestion);
    }

    /** Shows the options of this suggestion instead of the earlier ones. */
    public void setSuggestion(Suggestion suggestion) {
        setNotifyOnChange(false);
        clear();
        if (suggestion != null && suggestion.getOptions() != null) {
            addAll(suggestion.getOptions());
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(R.id.suggestion_desc)).setText(getItem(position).getDescription());
        return row;
    }
}
