package de.rendavia.mticket.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryEventListener;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.ticket.RenteroTicketActivity;

import java.util.List;

/**
 * What a host app does with the ticket library (README, "Ticket library: example"): it initialises
 * the library, syncs the products (and, signed in, the tickets), opens the product list to buy and
 * opens a bought ticket.
 */
public class TicketShopHost extends Activity implements RenteroLibraryEventListener {

    private boolean productsReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenteroLibrary.init(getApplicationContext());
        RenteroLibrary.addLibraryEventListener(getApplicationContext(), this);
        RenteroLibrary.syncProducts(getApplicationContext(), true);
        RenteroLibrary.syncTickets(getApplicationContext(), true);
    }

    @Override
    protected void onDestroy() {
        RenteroLibrary.removeLibraryEventListener(this);
        super.onDestroy();
    }

    public boolean isReadyToSell() {
        return productsReady;
    }

    /** The "buy a ticket" button of the host. */
    public void buy() {
        RenteroLibrary.showProductListScreen(this);
    }

    /** The host's list of tickets: opens the first one. */
    public void showFirstTicket() throws RenteroTicketActivity.TicketNotFoundException {
        List<BaseTicket> tickets = RenteroLibrary.getTickets(this);
        if (!tickets.isEmpty()) {
            RenteroLibrary.showTicket(this, tickets.get(0).getPurchaseId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the library asks its caller to start it again after the user chose another shop
        if (requestCode == RenteroLibrary.LIBRARY_REQUEST_CODE && resultCode == RenteroActivity.RenteRo_ACTIVITY_RECREATE) {
            buy();
        }
    }

    @Override
    public void onProductUpdateFinished() {
        productsReady = true;
    }

    @Override
    public void onProductUpdateFailed(int httpStatusCode) {
        productsReady = RenteroLibrary.getLastProductSyncDate(this) > 0;
    }

    @Override
    public void onPurchaseFinished() {
        RenteroLibrary.syncTickets(getApplicationContext(), true);
    }

    @Override
    public void onPurchaseUpdateFinished() {
    }

    @Override
    public void onPurchaseUpdateFailed(int httpStatusCode) {
    }

    @Override
    public void onUserLoggedIn() {
        RenteroLibrary.syncTickets(getApplicationContext(), true);
    }

    @Override
    public void onUserLoggedOut() {
    }
}
