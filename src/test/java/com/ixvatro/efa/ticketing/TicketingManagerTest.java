/*
 * Tests TicketingManager, whose cached instance is cleared through reflection before and after
 * each test so that getInstance builds it from the current Ticketing_Backends. setUp saves the
 * configured backends and tearDown restores them, since the tests overwrite that array. The
 * settings test compares the settings screen with no backend and with one configured backend. The
 * other test injects the manager, loads a trip's tickets before and after the library's product
 * sync, buys the offered ticket into the library's product form, and checks that an unknown ticket
 * uid is offered as not purchasable.
 */
package com.ixvatro.efa.ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceCategory;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.template.Settings;
import com.ixvatro.template.TicketingBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import de.rendavia.mticket.LibraryHost;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.ticketkauf.ShopTesting;

import java.util.ArrayList;
import java.util.List;

import standin.StandInTestRunner;

/**
 * The bridge creates the ticketing systems that the configuration names: RendaViaLib offers a
 * trip's ticket once the ticket library has its products, and its purchase opens the library's
 * product form. The settings screen shows a group per system.
 */
@RunWith(StandInTestRunner.class)
public class TicketingManagerTest {

	private String[] configured;

	@Before
	public void setUp() throws Exception {
		standin.Main.startAll();
		configured = AppConfig.getInstance().Ticketing_Backends;
		// Clearing the instance forces getInstance to read the backends again.
		ReflectionHelpers.setStaticField(TicketingManager.class, "instance", null);
	}

	@After
	public void tearDown() {
		AppConfig.getInstance().Ticketing_Backends = configured;
		ReflectionHelpers.setStaticField(TicketingManager.class, "instance", null);
	}

	private static Trip tripWithTicket(String uid) {
		Odv origin = new Odv();
		origin.setID("1000001");
		origin.setName("Hauptbahnhof");
		PartialTrip leg = new PartialTrip();
		leg.setMot(1);
		leg.setOrigin(origin);
		Trip trip = new Trip();
		// One leg from a stop with an id, plus one ticket whose uid decides whether the library
		// has a product for it.
		trip.addPartialTrip(leg);
		Ticket ticket = new Ticket();
		ticket.setName("Einzelfahrt");
		ticket.setUid(uid);
		trip.addTicket(ticket);
		return trip;
	}

	@Test
	public void settingsOpenWithAGroupPerConfiguredSystem() {
		// The shipped configuration has no backend, so the first screen shows the version group
		// but no ticketing group.
		assertNull("the app's configuration names no ticketing system", configured);
		Settings plain = Robolectric.buildActivity(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class)).setup().get();
		assertNotNull(plain.findPreference("versionGroup"));
		assertNull(plain.findPreference("ticketing_RendaViaLib"));

		// Cleared again because building the first screen may already have created the instance
		// without backends.
		ReflectionHelpers.setStaticField(TicketingManager.class, "instance", null);
		AppConfig.getInstance().Ticketing_Backends = new String[] {"RendaViaLib"};
		Settings settings = Robolectric.buildActivity(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class)).setup().get();
		// The group key is "ticketing_" followed by the backend's name.
		PreferenceCategory group = (PreferenceCategory) settings.findPreference("ticketing_RendaViaLib");
		assertEquals("RendaViaLib", group.getTitle());
		assertEquals(50, group.getOrder());
	}

	@Test
	public void rendaViaLibOffersTheTripsTicketAndOpensItsProductForm() throws Exception {
		AppConfig.getInstance().Ticketing_Backends = new String[] {"RendaViaLib"};
		ShopTesting.setUp(true);
		LibraryHost host = new LibraryHost();
		TicketingManager manager = TicketingManager.getInstance();
		assertTrue(manager.isTicketingEnabled());
		// inject hands the manager the application and the event queue that purchaseTickets posts
		// to, as checked below.
		manager.inject(RuntimeEnvironment.getApplication(), AppEventsQueue.getInstance());
		ActivityController<TicketingBaseActivity> screen = Robolectric.buildActivity(TicketingBaseActivity.class).setup();
		// The later loads pass currentTicketingActivity rather than screen.get(), because the
		// first load's sync rebuilds the screen.
		assertSame(screen.get(), TicketingBaseActivity.currentTicketingActivity);

		final List<Ticket> offered = new ArrayList<Ticket>();
		TicketingManager.AvailableTicketsSharedResult.Listener listener = new TicketingManager.AvailableTicketsSharedResult.Listener() {
			@Override
			public void onAvailableTicketsLoaded(Trip trip, List<Ticket> tickets, List<MobileTicketingException> errors) {
				offered.addAll(tickets);
			}
		};
		Trip trip = tripWithTicket("EINZEL");
		// the first load starts the library's product sync; the screen is rebuilt when it ends
		manager.loadAvailableTickets(trip, screen.get(), listener);
		// settle lets the sync run to its end; the first load offers nothing while the products
		// are still missing.
		host.settle();
		assertTrue(offered.isEmpty());
		assertTrue(RenteroLibrary.hasSyncedProducts());

		manager.loadAvailableTickets(trip, TicketingBaseActivity.currentTicketingActivity, listener);
		// With the products synced, the trip's ticket comes back purchasable and bound to the
		// configured backend.
		assertEquals(1, offered.size());
		Ticket ticket = offered.get(0);
		assertTrue(ticket.isPurchasable());
		assertEquals("RendaViaLib", ticket.getSelectedTicketingBackend());

		manager.addToCart(ticket);
		manager.purchaseTickets();
		// The purchase posts the cart's ticket itself to the event queue.
		assertSame(ticket, AppEventsQueue.getInstance().poll());
		// startNext starts the activity that the purchase requested, and its screen is the product
		// form for the ticket's name.
		RenteroActivity library = (RenteroActivity) host.startNext();
		ProductFragment form = (ProductFragment) LibraryHost.screen(library);
		assertEquals("Einzelfahrt", form.getProduct().getTicketName());

		Trip unknown = tripWithTicket("NACHT");
		offered.clear();
		manager.loadAvailableTickets(unknown, TicketingBaseActivity.currentTicketingActivity, listener);
		// A uid with no product is still offered, but as not purchasable.
		assertFalse(offered.get(0).isPurchasable());
	}
}
