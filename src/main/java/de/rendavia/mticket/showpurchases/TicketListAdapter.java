/*
 * Renders each ticket of the list it was given as one row of the given layout. A row shows the
 * title, a ticket number line, a validity line and an optional description. It also shows either
 * an arrow for tickets with a template, or a progress bar while a ticket without one is loading.
 * Rows are reused through convertView, so every visibility is set explicitly on each call.
 */
package de.rendavia.mticket.showpurchases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rentero.mobile.android.mvv.R;

import java.util.Calendar;
import java.util.List;

public class TicketListAdapter extends ArrayAdapter<BaseTicket> {

    /**
     * Distribution method value that adds the print note to the ticket number line.
     */
    public static final String PRINT = "print";

    /**
     * Row layout resource inflated for each new row.
     */
    int resource;

    public TicketListAdapter(Context context, int resource, List<BaseTicket> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row reports enabled so each can be clicked; TabManager decides what a click does.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout;
        BaseTicket ticket = getItem(position);
        if (convertView == null) {
            LinearLayout parentLayout = new LinearLayout(getContext());
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attach set to true returns the fresh LinearLayout parent, not the
            // inflated root, and that parent becomes the row.
            layout = (LinearLayout) inflater.inflate(resource, parentLayout, true);
        } else {
            layout = (LinearLayout) convertView;
        }

        TextView name = (TextView) layout.findViewById(R.id.rentero_row_ticket_name);
        TextView validity = (TextView) layout.findViewById(R.id.rentero_row_ticket_validity);
        TextView number = (TextView) layout.findViewById(R.id.rentero_row_ticket_nr);
        TextView desc = (TextView) layout.findViewById(R.id.rentero_row_ticket_desc);
        ImageView arrow = (ImageView) layout.findViewById(R.id.rentero_blue_arrow);
        ProgressBar progressbar = (ProgressBar) layout.findViewById(R.id.rentero_progressbar);

        if (ticket != null) {
            // Rows without the name view are returned unfilled.
            if (name != null) {
                name.setText(ticket.getTitle());
                number.setText(getTicketNumber(ticket));
                validity.setText(getTicketValidity(ticket));
                // A null or empty description hides its view. Reused rows need the explicit
                // VISIBLE in the other branch.
                if (ticket.getDescription() == null || ticket.getDescription().length() <= 0) {
                    desc.setVisibility(View.GONE);
                } else {
                    desc.setText(ticket.getDescription());
                    desc.setVisibility(View.VISIBLE);
                }
                if (!ticket.hasTemplate()) {
                    arrow.setVisibility(View.GONE);
                    if (ticket.isLoading()) {
                        progressbar.setVisibility(View.VISIBLE);
                    } else {
                        progressbar.setVisibility(View.GONE);
                    }
                } else {
                    progressbar.setVisibility(View.GONE);
                    arrow.setVisibility(View.VISIBLE);
                }
            }
        }
        return layout;
    }

    private String getTicketNumber(BaseTicket ticket) {
        // Builds the label followed by the purchase id. For print distribution it appends the
        // print note in parentheses, and a trailing space is always added.
        String tmp = getContext().getResources().getString(R.string.ticket_number) + " " + ticket.getPurchaseId();
        if (ticket.getDistributionMethod() != null && ticket.getDistributionMethod().equals(PRINT)) {
            tmp += " (";
            tmp += getContext().getResources().getString(R.string.ticket_distribution_print);
            tmp += ")";
        }
        tmp += " ";
        return tmp;
    }

    private String getTicketValidity(BaseTicket ticket) {
        String s;

        // A non-empty preformatted validity string is used first. Otherwise the begin and end
        // millis are each formatted as day.month.two-digit-year hour:minute and joined with " - ".
        if (ticket.getValidDatetimeString() != null && !ticket.getValidDatetimeString().equals("")) {
            s = ticket.getValidDatetimeString() + " ";
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ticket.getValidityBegin());
            String validityBegin = ConvertUtils.CalendarToString(null, "%td.%tm.%ty %tH:%tM", c, c, c, c, c) + " ";
            c.setTimeInMillis(ticket.getValidityEnd());
            String validityEnd = ConvertUtils.CalendarToString(null, "%td.%tm.%ty %tH:%tM", c, c, c, c, c) + " ";
            s = validityBegin + " - " + validityEnd;
        }

        return s;
    }

}
