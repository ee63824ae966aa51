package com.ixvatro.efa.ticketing;

import android.content.Context;

/**
 * The ticketing systems' shopping cart. Here only the type of what it holds, which Ticket is.
 */
public class ShoppingCart {

	public interface ShoppingCartItem {
		String getTitle();

		String getFormattedPrice();

		float getPrice();

		String getDescription(Context context);
	}
}
