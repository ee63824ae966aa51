/*
 * Builds the footer view under the purchase lists and switches it between two states: a count line
 * for a tab with tickets, and an empty-state block with image, buy hint and message. The footer is
 * inflated once in the constructor, and the setters only toggle visibility and text. Both setters
 * map the tab tag to a label by comparing it with the tab-name string resources.
 */
package de.rendavia.mticket.showpurchases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.rentero.mobile.android.mvv.R;

import java.util.Locale;

public class ListFooterController {

    private TextView mBuyHint;
    private Context mContext;
    private View footerView;

    protected TextView mFooterTextDefault;
    protected TextView mFooterTextEmpty;
    private ImageView mImagePurchaseEmpty;

    public ListFooterController(Context context) {
        mContext = context;
        // Inflating here means every view field is set before either footer setter can be called.
        initializeFooterViews();
    }

    public Context getContext() {
        return mContext;
    }

    public View getView() {
        return footerView;
    }

    protected void initializeFooterViews() {
        LayoutInflater li = LayoutInflater.from(mContext);
        // Inflated without a parent, so the caller attaches the returned view itself.
        footerView = li.inflate(R.layout.fragment_show_purchases_footer, null);

        mFooterTextDefault = (TextView) footerView.findViewById(R.id.rentero_footer_text);
        mImagePurchaseEmpty = (ImageView) footerView.findViewById(R.id.rentero_pic_purchase_empty);
        mBuyHint = (TextView) footerView.findViewById(R.id.rentero_buy_hint);
        mFooterTextEmpty = (TextView) footerView.findViewById(R.id.rentero_footer_text_empty);
    }

    /**
     * Shows only the default count text and hides the empty-state views.
     */
    public void setTicketListDefaultFooter(int ticketCount, String tabTag) {
        mImagePurchaseEmpty.setVisibility(View.GONE);
        mBuyHint.setVisibility(View.GONE);
        mFooterTextDefault.setVisibility(View.VISIBLE);
        mFooterTextEmpty.setVisibility(View.GONE);
        // A tab tag matching none of the three names leaves this empty, so the text gets two
        // spaces between count and ticket word.
        String tab = "";
        String ticket;
        // Exactly 1 picks the singular tab label and ticket word; any other count, 0 included,
        // picks the plural forms.
        if (ticketCount == 1) {
            if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_current))) {
                tab = getContext().getResources().getString(R.string.tab_name_current_single);
            } else if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_expired))) {
                tab = getContext().getResources().getString(R.string.tab_name_expired_single);
            } else if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_future))) {
                tab = getContext().getResources().getString(R.string.tab_name_future_single);
            }
            ticket = getContext().getResources().getString(R.string.ticket_single);
        } else {
            if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_current))) {
                tab = getContext().getResources().getString(R.string.tab_name_current);
            } else if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_expired))) {
                tab = getContext().getResources().getString(R.string.tab_name_expired);
            } else if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_future))) {
                tab = getContext().getResources().getString(R.string.tab_name_future);
            }
            ticket = getContext().getResources().getString(R.string.ticket_plural);
        }

        tabTag.toLowerCase(Locale.getDefault());
        // E.g. count 3 on the current tab gives "3 " + current tab name lowercased + " " +
        // ticket_plural; only the tab label is lowercased, using the default locale.
        mFooterTextDefault.setText(ticketCount + " " + tab.toLowerCase(Locale.getDefault()) + " " + ticket);
    }

    /**
     * Shows the image, buy hint and empty text, and hides the count text.
     */
    public void setTicketListEmptyFooter(String tabTag) {
        mImagePurchaseEmpty.setVisibility(View.VISIBLE);
        mBuyHint.setVisibility(View.VISIBLE);
        mFooterTextDefault.setVisibility(View.GONE);
        mFooterTextEmpty.setVisibility(View.VISIBLE);
        // Stays empty for an unknown tab tag, which String.format then inserts as-is.
        String tab = "";
        if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_current))) {
            tab = getContext().getResources().getString(R.string.tab_name_current_plural);
        } else if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_expired))) {
            tab = getContext().getResources().getString(R.string.tab_name_expired_plural);
        } else if (tabTag.equals(getContext().getResources().getString(R.string.tab_name_future))) {
            tab = getContext().getResources().getString(R.string.tab_name_future_plural);
        }
        String text = getContext().getResources().getString(R.string.no_tickets);
        // String.format places the plural tab label into the no_tickets template.
        mFooterTextEmpty.setText(String.format(text, tab));
    }
}
