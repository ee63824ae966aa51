/*
 * Builds one WebView per page of a ticket template when the adapter is constructed, injects a
 * stylesheet chosen from the ticket's time state into each page, and hands these prebuilt views to
 * a ViewPager. instantiateItem attaches the stored view and returns that same view as the page
 * key, and isViewFromObject matches it by identity. destroyItem only detaches the view from the
 * pager, so all pages stay in memory for the adapter's lifetime and the page count stays fixed.
 */
package de.rendavia.mticket.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;

import java.util.ArrayList;

public class TicketPagerAdapter extends PagerAdapter {


    /**
     * Filled once in the constructor, in template page order; positions passed to instantiateItem
     * index into this list.
     */
    private ArrayList<WebView> ticketPages = new ArrayList<WebView>();

    @SuppressLint("NewApi")
    public TicketPagerAdapter(final Context context, final BaseTicket ticket,
            final BaseTicketTemplate template) {

        for (String page : template.getPages()) {
            WebView webView = new WebView(context);

            // setAlpha and setLayerType are only available from API level 11, which is also why
            // the constructor carries the NewApi suppression.
            if (Build.VERSION.SDK_INT >= 11) {
                webView.setAlpha(1.0f);
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            // Every "{css}" placeholder in the page is replaced. The stylesheet is rebuilt for
            // each page, so a ticket whose state changes during construction could style pages
            // differently.
            page = page.replace("{css}", getCssStyle(context, ticket, template));

            webView.loadDataWithBaseURL("http://ignore", page, "text/html", "utf-8", null);
            // Zero ARGB is fully transparent, so whatever lies behind the pager shows through the
            // page.
            webView.setBackgroundColor(0x00000000);

            ticketPages.add(webView);
        }

    }

    /**
     * Starts from the "global" style and appends the "future", "valid" and "invalid" styles,
     * separated by spaces. The three checks are independent, so a ticket reporting both future and
     * current gets global, future and valid rules in that order, and later rules can override
     * earlier ones.
     */
    private String getCssStyle(final Context context, final BaseTicket ticket,
            final BaseTicketTemplate template) {

        String css = template.getStyle("global");

        if (ticket.isFuture(context)) {
            css = css + " " + template.getStyle("future");
        }

        if (ticket.isCurrent(context)) {
            css = css + " " + template.getStyle("valid");
        }

        if (ticket.isExpired(context)) {
            css = css + " " + template.getStyle("invalid");
        }

        return css;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // position must be within 0 to getCount() minus 1, or the list lookup throws.
        View myView = ticketPages.get(position);
        ((ViewPager) container).addView(myView);
        return myView;
    }

    @Override
    public int getCount() {
        return ticketPages.size();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(final View container, final int position, final Object object) {
        ((ViewPager) container).removeView((WebView) object);
    }
}
