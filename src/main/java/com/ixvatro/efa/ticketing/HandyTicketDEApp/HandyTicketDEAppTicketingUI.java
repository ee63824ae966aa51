/*
 * Supplies the UI for the external-app ticketing backend. This backend has no welcome view and no
 * ticket details view, so both return null. The common purchase view and the list header view
 * build the same row: a label plus a cart button. The row is built only when
 * Ticket_ShowGenercPurchaseButton is on and the list contains a ticket keyed "SINGLE_TICKET".
 * Pressing the button puts that ticket into the TicketingManager cart under this backend's name
 * and starts the purchase.
 */
package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class HandyTicketDEAppTicketingUI extends MobileTicketingUI {

	/**
	 * The backend whose name is stamped on tickets added from the purchase button.
	 */
	HandyTicketDEAppTicketing ticketing;
	
	public HandyTicketDEAppTicketingUI(HandyTicketDEAppTicketing ticketing) {
		this.ticketing = ticketing;
	}
	
	@Override
	public Dialog generateWelcomeView(Context context,
			AuthenticatorCallback callback) {

		// no welcome view for this backend
		return null;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,
			Context context, TicketDetailsViewCallback callback) {

		// no ticket details view for this backend
		return null;
	}
	
	/**
	 * Returns null when the flag is off or no ticket has the key "SINGLE_TICKET". Only the first
	 * matching ticket gets a row. The label has weight 1, so it takes the width left over beside
	 * the wrap-content button.
	 */
	protected View createGenericPurchaseView(final Context context, List<Ticket> tickets) {
		if (AppConfig.getInstance().Ticket_ShowGenercPurchaseButton) {
			for (final Ticket ticket : tickets) {
				if (ticket.getKey().equals("SINGLE_TICKET")) {
					
					LinearLayout holder = new LinearLayout(context);
					holder.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams params = UIHelper.generateLLParamsWrapContentMatchParent();
					params.weight = 1;
					
					TextView textView = new TextView(context);
					textView.setText(context.getString(R.string.ticketingGenericPurchaseButton));
					textView.setTextColor(Color.BLACK);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setLayoutParams(params);
					holder.addView(textView);
	
					params = UIHelper.generateLLParamsWrapContentMatchParent();					
					ImageButton btn = new ImageButton(context);
					btn.setImageResource(R.drawable.shopping_cart);
					btn.setPadding(10, 0, 10, 0);
					btn.setMinimumWidth(120);
					btn.setLayoutParams(params);
					holder.addView(btn);
					
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ITicketingManager tm = TicketingManager.getInstance();
							try {
								// An inject failure is ignored, and the cart and purchase calls
								// still run.
								tm.inject(context, AppEventsQueue.getInstance());
							} catch (MobileTicketingException e1) {
								// ignore								
							}

							// set ticketing backend on ticket 						
							Ticket t = new Ticket(ticket);
							// The cart entry carries this backend's name, as loadAvailableTickets
							// does for listed tickets.
							t.setSelectedTicketingBackend(ticketing.getName());
							
							tm.addToCart(t);
							tm.purchaseTickets();
						}
					});
					
					return holder;
				}
			}		
		}
			
		return null;
	}

	@Override
	public View generateCommonPurchaseView(final Context context, List<Ticket> tickets) {
		// Both views share one builder, so the header and the common purchase area show the same
		// row, or none.
		return createGenericPurchaseView(context, tickets);
	}
	
	@Override
	public View generateAvailableTicketsListHeaderView(final Context context, List<Ticket> tickets) {		
		return createGenericPurchaseView(context, tickets);
	}
	
	
	

}
