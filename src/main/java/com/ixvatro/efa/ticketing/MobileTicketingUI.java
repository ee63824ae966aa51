package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * The views that a ticketing system adds to the app's ticket screens; null where it adds none.
 */
public abstract class MobileTicketingUI {

	/**
	 * Handed to a ticket's details view, for what the user does there.
	 */
	public interface TicketDetailsViewCallback {
	}

	public abstract Dialog generateWelcomeView(Context context, AuthenticatorCallback callback);

	public abstract LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback);

	public abstract View generateCommonPurchaseView(Context context, List<Ticket> tickets);

	public abstract View generateAvailableTicketsListHeaderView(Context context, List<Ticket> tickets);
}
