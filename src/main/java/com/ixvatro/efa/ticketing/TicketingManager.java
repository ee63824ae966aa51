/*
 * Keeps one shared instance whose list of systems is fixed at construction, and it needs inject
 * before purchases can open other apps' screens or queue any event. A ticket load sends one
 * AvailableTicketsSharedResult to every system, and that result counts down until all systems have
 * answered. A purchase empties the cart first, then hands each ticket to the system its backend
 * name matches, and that system's callback turns the outcome into queue events. The settings
 * helpers copy check box and text values between per-system categories and shared preferences.
 */
package com.ixvatro.efa.ticketing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixvatro.common.appevents.AppEventsQueue;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.HandyTicketDEApp.HandyTicketDEAppTicketing;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLib;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's ticketing systems: those that AppConfig.Ticketing_Backends names ("RendaViaLib",
 * "HandyTicketDEAppTicketing"), created once. Without any, ticketing is off. It loads the tickets
 * of a trip from every system into one result, and buys the tickets of its cart through the
 * system that each ticket names; what a purchase reports goes to the app's event queue.
 */
public class TicketingManager implements ITicketingManager {

	private static final String TAG = "TicketingManager";

	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static TicketingManager instance;

	/**
	 * Filled only in the constructor, in configured order, and unchanged afterwards, so the count
	 * given to a shared result matches the systems that are asked.
	 */
	private final List<MobileTicketing> systems = new ArrayList<MobileTicketing>();
	private final List<Ticket> cart = new ArrayList<Ticket>();
	/**
	 * The application context from inject, used to start other apps' screens; it is null before
	 * inject.
	 */
	private Context context;
	/**
	 * Stays null until inject, and while it is null every report is dropped.
	 */
	private AppEventsQueue eventsQueue;

	/**
	 * Collects what every system reports for one trip and tells the listener once all have
	 * reported.
	 */
	public static class AvailableTicketsSharedResult {

		public interface Listener {
			void onAvailableTicketsLoaded(Trip trip, List<Ticket> tickets, List<MobileTicketingException> errors);
		}

		private final Trip trip;
		private final Listener listener;
		/**
		 * Counts the systems not yet finished, and each completing addResult or reportError takes
		 * one off. With two systems, a partial addResult leaves 2, a complete one makes 1, and an
		 * error then makes 0, so the listener fires.
		 */
		private int pending;
		private final List<Ticket> tickets = new ArrayList<Ticket>();
		private final List<MobileTicketingException> errors = new ArrayList<MobileTicketingException>();

		AvailableTicketsSharedResult(Trip trip, int systems, Listener listener) {
			this.trip = trip;
			this.pending = systems;
			this.listener = listener;
		}

		/**
		 * Adds a system's tickets; complete says that this system reports nothing more.
		 */
		public synchronized void addResult(Trip trip, List<Ticket> tickets, boolean complete) {
			this.tickets.addAll(tickets);
			if (complete) {
				reported();
			}
		}

		/**
		 * An error counts as that system's final report, so a failing system does not hold back
		 * the listener.
		 */
		public synchronized void reportError(MobileTicketingException exception) {
			MDVLogger.e(TAG, "loading tickets failed", exception);
			errors.add(exception);
			reported();
		}

		/**
		 * Called only from the synchronized methods, so the count changes under the result's lock;
		 * the listener gets the collected lists themselves.
		 */
		private void reported() {
			pending--;
			if (pending == 0 && listener != null) {
				listener.onAvailableTicketsLoaded(trip, tickets, errors);
			}
		}
	}

	public static synchronized TicketingManager getInstance() {
		if (instance == null) {
			instance = new TicketingManager();
		}
		return instance;
	}

	private TicketingManager() {
		String[] names = AppConfig.getInstance().Ticketing_Backends;
		if (names != null) {
			for (String name : names) {
				// Names must match exactly. An unknown name is logged and skipped, and a name
				// listed twice yields two instances.
				if ("RendaViaLib".equals(name)) {
					systems.add(new RendaViaLib());
				} else if ("HandyTicketDEAppTicketing".equals(name)) {
					systems.add(new HandyTicketDEAppTicketing());
				} else {
					MDVLogger.e(TAG, "unknown ticketing system " + name);
				}
			}
		}
	}

	public boolean isTicketingEnabled() {
		return !systems.isEmpty();
	}

	@Override
	public void inject(Context context, AppEventsQueue eventsQueue) throws MobileTicketingException {
		// The application context is kept rather than the given one, so the manager holds no
		// activity that may close.
		this.context = context.getApplicationContext();
		this.eventsQueue = eventsQueue;
		TicketingStorageManager storage = new TicketingStorageManager();
		for (MobileTicketing system : systems) {
			// The first storage failure ends the loop: later systems are not set up, and the
			// caller gets the failure wrapped as a MobileTicketingException.
			try {
				system.initStorageBackend(storage);
			} catch (TicketingStorageException e) {
				throw new MobileTicketingException(e);
			}
		}
	}

	/**
	 * Asks every system for the tickets of the trip; the listener hears once all have answered.
	 */
	public void loadAvailableTickets(Trip trip, Context context, AvailableTicketsSharedResult.Listener listener) {
		// Each call gets its own result sized by the system count, so answers for different trips
		// never mix.
		AvailableTicketsSharedResult result = new AvailableTicketsSharedResult(trip, systems.size(), listener);
		for (MobileTicketing system : systems) {
			system.loadAvailableTickets(trip, context, result);
		}
	}

	@Override
	public void addToCart(Ticket ticket) {
		cart.add(ticket);
	}

	@Override
	public void purchaseTickets() {
		// The cart is copied and cleared before any purchase starts, so tickets added meanwhile
		// wait for the next call and the loop never sees the list change.
		List<Ticket> tickets = new ArrayList<Ticket>(cart);
		cart.clear();
		for (Ticket ticket : tickets) {
			MobileTicketing system = find(ticket.getSelectedTicketingBackend());
			// A ticket whose backend matches no system becomes an error event, and the remaining
			// tickets are still bought.
			if (system == null) {
				report(new MobileTicketingException("No ticketing system " + ticket.getSelectedTicketingBackend()));
			} else {
				system.purchaseTicket(ticket, new MobileTicketingCallback() {
					@Override
					public void ticketPurchased(Ticket purchased) {
						report(purchased);
					}

					@Override
					public void startIntent(Intent intent) {
						try {
							// The new-task flag is needed because the stored context is not an
							// activity. If no app handles the intent, an error event is queued
							// instead.
							context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch (ActivityNotFoundException e) {
							report(new MobileTicketingException(e));
						}
					}

					@Override
					public void exceptionThrown(MobileTicketingException exception) {
						report(exception);
					}
				});
			}
		}
	}

	private MobileTicketing find(String name) {
		for (MobileTicketing system : systems) {
			// Compares with getName, the class's simple name, and returns the first match.
			if (system.getName().equals(name)) {
				return system;
			}
		}
		return null;
	}

	private void report(Object event) {
		if (eventsQueue != null) {
			eventsQueue.add(event);
		}
	}

	/**
	 * One category per system, titled with its name, on the settings screen.
	 */
	public List<PreferenceCategory> createPreferenceCategories(Settings settings, PreferenceScreen screen) {
		List<PreferenceCategory> categories = new ArrayList<PreferenceCategory>();
		for (MobileTicketing system : systems) {
			PreferenceCategory category = new PreferenceCategory(settings);
			// Each key is ticketing_ followed by the system name, e.g. ticketing_Foo for a system
			// named Foo.
			category.setKey("ticketing_" + system.getName());
			category.setTitle(system.getName());
			screen.addPreference(category);
			categories.add(category);
		}
		return categories;
	}

	/**
	 * Shows the stored values of the categories' check boxes and texts (the profile's settings,
	 * where saveSettings puts them).
	 */
	public void loadSettings(List<PreferenceCategory> categories) {
		for (PreferenceCategory category : categories) {
			// A missing check box value reads as false and a missing text as null; other
			// preference types are left untouched.
			SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
			for (int i = 0; i < category.getPreferenceCount(); i++) {
				Preference preference = category.getPreference(i);
				if (preference instanceof CheckBoxPreference) {
					((CheckBoxPreference) preference).setChecked(prefs.getBoolean(preference.getKey(), false));
				} else if (preference instanceof EditTextPreference) {
					((EditTextPreference) preference).setText(prefs.getString(preference.getKey(), null));
				}
			}
		}
	}

	/**
	 * Stores the values of the categories' check boxes and texts.
	 */
	public void saveSettings(List<PreferenceCategory> categories, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		for (PreferenceCategory category : categories) {
			for (int i = 0; i < category.getPreferenceCount(); i++) {
				Preference preference = category.getPreference(i);
				if (preference instanceof CheckBoxPreference) {
					editor.putBoolean(preference.getKey(), ((CheckBoxPreference) preference).isChecked());
				} else if (preference instanceof EditTextPreference) {
					editor.putString(preference.getKey(), ((EditTextPreference) preference).getText());
				}
			}
		}
		// commit writes every value in one synchronous step, so the values are stored when this
		// method returns.
		editor.commit();
	}
}
