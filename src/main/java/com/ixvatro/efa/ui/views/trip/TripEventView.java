/*
 * Renders one step of a public-transport trip as an Android row showing times, delay, action text,
 * line, direction, distance, fare, realtime, community and note hints. generateFromTrip builds one
 * view per TripEvent, sets an action icon and marks the first and last rows. init inflates a
 * layout and binds each child view by resource name, leaving any missing one null. setTripEvent
 * and every setter store state and call refreshView. refreshView recomputes visibility and content
 * for each bound child from the stored TripEvent, the display type and the flags.
 */
package com.ixvatro.efa.ui.views.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TripEventView extends FrameLayout {

	public static final int EVENT_TYPE_WAIT                = 0;
	public static final int EVENT_TYPE_WALK                = 1;
	public static final int EVENT_TYPE_ENTER_VEHICLE       = 2;
	public static final int EVENT_TYPE_EXIT_VEHICLE        = 3;
	public static final int EVENT_TYPE_TURN_INSTRUCTION    = 4;
	public static final int EVENT_TYPE_CONNECTION_INFO     = 5;

	/**
	 * Set only on the final row of generateFromTrip's result; refreshView then stops the progress
	 * indicator from drawing a lead-out below it.
	 */
	private boolean isLastTripEvent = false;

	public static enum TripEventDisplayType {
		STANDARD,
		DELAY_ONLY,
		DELAY_ONLY_COLORED,
		ALWAYS_MARK_MONITORED_TRIPS
	}

	/**
	 * Chosen in init from AppConfig and read throughout refreshView to pick planned or realtime
	 * times and which delay and realtime hints appear.
	 */
	private TripEventDisplayType displayType;

	// XML elements
	private TextView absoluteTime;
	private TextView date;
	private TextView delay;

	private ImageView actionIcon;
	private TextView actionName;

	private TextView locationName;
	private ImageView motIcon;
	private TextView lineName;
	private TextView towardsLabel;
	private TextView towards;

	private TextView distance;
	private TextView priceText;

	private ImageView realtimeIcon;
	private TextView realtimeText;

	private LinearLayout realtimeDeparturesGroup;
	private ImageView    realtimeDeparturesIcon;
	private TextView     realtimeDeparturesLabel;
	private TextView     realtimeDeparturesText;

	private ImageView    communityIcon;
	private TextView     communityText;

	private ImageView notesIcon;
	private TextView  notesText;

	private LinearLayout propertyIconContainer;

	/**
	 * Attribute keys whose values get a small icon in propertyIconContainer; the getter returns
	 * this live list, so callers fill it and the next refreshView picks the entries up.
	 */
	private ArrayList<String> propertiesToShowIconsFor = new ArrayList<String>();

	private ProgressIndicatorVertical progressIndicator;
	private ImageView separator;

	/**
	 * Null until setTripEvent; refreshView does nothing while it is null, so setters called before
	 * it only store their flags.
	 */
	private TripEvent tripEvent = null;

	private boolean areChildEventsShown = false;
	private boolean isFirstTripEvent = false;
	/**
	 * Passed unchanged to ProgressIndicatorVertical.setPercentageFilled on every refresh; it stays
	 * -1 until setProgressOfTripEvent is called.
	 */
	private int progress = -1;
	private boolean isMajorEvent = true;
	/**
	 * Computed in setTripEvent from the event's alert-priority notes and read by refreshView to
	 * choose between the note header and a generic hint.
	 */
	private boolean showNoteInline;
	private boolean showSeparator = true;

	/**
	 * Builds one view per TripEvent from TripEvent.generateFromTrip(trip, false), in that order.
	 * Each setter below triggers a full refreshView, so a row is rendered several times while
	 * being set up.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip trip) {
		ArrayList<TripEventView> events = new ArrayList<TripEventView>();

		for ( TripEvent tripEvent : TripEvent.generateFromTrip(trip, false) ) {
			TripEventView tev = new TripEventView(context);
			tev.setTripEvent(tripEvent);

			// These two checks are independent of the chain below, so a connection-info action
			// still reaches the walk/park/drive/cycle chain, which it does not match. A missing
			// bitmap leaves the layout's own icon in place.
			if ( tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_97 ) {
				Bitmap bitmap = ImageHelper.getBitmap(context, "mot97");
				if ( bitmap != null ) tev.setActionIcon(bitmap);
			}
			if ( tripEvent.getAction() == TripEvent.Action.CONNECTION_INFO_98 ) {
				Bitmap bitmap = ImageHelper.getBitmap(context, "mot98");
				if ( bitmap != null ) tev.setActionIcon(bitmap);
			}
			if ( tripEvent.getAction() == TripEvent.Action.WALK || tripEvent.getAction() == TripEvent.Action.WALK_PT ) {
				Bitmap bitmap = ImageHelper.getBitmap(context, "mot100");
				if ( bitmap != null ) tev.setActionIcon(bitmap);
			}
			else if ( tripEvent.getAction() == TripEvent.Action.PARK ) {
				Bitmap bitmap = ImageHelper.getBitmap(context, "mot104");
				if ( bitmap != null ) tev.setActionIcon(bitmap);
			}
			else if ( tripEvent.getAction() == TripEvent.Action.DRIVING ) {
				Bitmap bitmap = ImageHelper.getBitmap(context, "mot106");
				if ( bitmap != null ) tev.setActionIcon(bitmap);
			} else if ( tripEvent.getAction() == TripEvent.Action.CYCLING ) {
				Bitmap bitmap = ImageHelper.getBitmap(context, "mot107");
				if ( bitmap != null ) tev.setActionIcon(bitmap);
			}

			// Only the first view created gets the flag, because the list is still empty at that
			// point.
			if ( events.size() == 0 ) tev.setIsFirstTripEvent(true);

			events.add( tev );
		}

		// Marked after the loop, so a trip with a single event yields one view that is both first
		// and last; an empty trip returns an empty list.
		if ( events.size() > 0 ) {
			TripEventView last = events.get(events.size()-1);
			last.setIsLastTripEvent(true);
		}

		return events;
	}

	public TripEventView(Context context) {
		super(context);
		init(R.layout.trip_event_view);
	}

	/**
	 * Lets callers supply a different layout; init binds only the ids that layout contains.
	 */
	public TripEventView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public TripEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.trip_event_view);
	}

	public TripEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.trip_event_view);
	}

	public boolean areChildEventsShown ( ) {
		return this.areChildEventsShown;
	}

	/**
	 * Looks up localized action text, most specific key first. For mot 3 and action X it tries
	 * TripAction.3.X.WithLocation, which is used only when the event's location has a name. It
	 * then tries TripAction.3.X, then TripAction.X.WithLocation under the same location rule, and
	 * finally TripAction.X. Relies on tripEvent already being set.
	 */
	protected String getActionName( String action, int mot ) {
		String actionName;

		String key = "TripAction." + mot + "." + action;
		if ( I18n.has(key+".WithLocation") && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null ) {
			actionName = I18n.get(key+".WithLocation");
		}
		else if ( I18n.has(key) ) {
			actionName = I18n.get(key);
		} else {
			key = "TripAction." + action;
			if ( I18n.has(key+".WithLocation") && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null ) {
				actionName = I18n.get(key+".WithLocation");
			}
			else {
				actionName = I18n.get(key);
			}
		}

		return actionName;
	}

	public ArrayList<String> getPropertiesToShowIconsFor() {
		return propertiesToShowIconsFor;
	}

	public TripEvent getTripEvent ( ) {
		return this.tripEvent;
	}

	/**
	 * Can run again on a live view: removeAllViews drops the previous inflated layout before the
	 * new one is added, and every child reference is looked up afresh.
	 */
	public void init(int layoutID) {
		// Load Display Mode from configuration
		String displayType = AppConfig.getInstance().TripEvents_DisplayType;
		// A null or "Standard" setting yields STANDARD. Any string not listed leaves displayType
		// as it was, which on a fresh view is null, and null matches none of the display-type
		// checks in refreshView.
		if ( displayType == null || displayType.equals("Standard") ) {
			this.displayType = TripEventDisplayType.STANDARD;
		} else if ( displayType.equals("DelayOnly") ) {
			this.displayType = TripEventDisplayType.DELAY_ONLY;
		} else if ( displayType.equals("DelayOnlyWithColor") ) {
			this.displayType = TripEventDisplayType.DELAY_ONLY_COLORED;
		} else if ( displayType.equals("AlwaysMarkMonitoredTrips") ) {
			this.displayType = TripEventDisplayType.ALWAYS_MARK_MONITORED_TRIPS;
		}

		this.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflated without a parent and then added, so this FrameLayout is the container.
		View v = inflater.inflate(layoutID, null);
		addView(v);

		// Ids are resolved by name through getIdentifier instead of R constants, so a layout
		// lacking an id returns 0 and the field stays null. refreshView skips every null field.
		int resID = this.getResources().getIdentifier("progress_indicator", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.progressIndicator = (ProgressIndicatorVertical)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("event_date", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.date = (TextView)v.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("absolute_time", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.absoluteTime = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("delay", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.delay = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("action_icon", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.actionIcon = (ImageView)this.findViewById(resID);
		}


		resID = this.getResources().getIdentifier("action_name", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.actionName = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("location_name", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.locationName = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("mot_icon", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.motIcon = (ImageView)this.findViewById(resID);
		}


		resID = this.getResources().getIdentifier("line_name", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.lineName = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("towards_label", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.towardsLabel = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("towards", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.towards = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("distance", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.distance = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("price_text", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.priceText = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("realtime_icon", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.realtimeIcon = (ImageView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("realtime_notify_text", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.realtimeText = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("realtime_next_departures", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.realtimeDeparturesGroup = (LinearLayout)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("realtime_departures_icon", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.realtimeDeparturesIcon = (ImageView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("realtime_departures_label", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.realtimeDeparturesLabel = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("realtime_departures_text", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.realtimeDeparturesText = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("community_icon", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.communityIcon = (ImageView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("community_notify_text", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.communityText = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("notes_icon", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.notesIcon = (ImageView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("notes_notify_text", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.notesText = (TextView)this.findViewById(resID);
		}

		resID = this.getResources().getIdentifier("event_property_icon_container", "id", this.getContext().getPackageName());
		if ( resID > 0 ) {
			this.propertyIconContainer = (LinearLayout)this.findViewById(resID);
		}

		// The separator alone is looked up by R constant; findViewById returns null when the
		// inflated layout lacks it, and refreshView checks for that.
		this.separator = (ImageView)this.findViewById(R.id.separator);
	}

	public boolean isShowNoteInline() {
		return showNoteInline;
	}

	/**
	 * Called only from refreshView and only when realtimeDeparturesGroup is bound. It assumes the
	 * departures icon, label and text views are bound as well, because they are used without null
	 * checks.
	 */
	protected void refreshNextRealtimeDepartures() {
		// The group is shown only when the event's mot is below 96 and the event carries a
		// departures list, even an empty one; otherwise the whole group is hidden.
		if ( ! (this.tripEvent.getMot() >= 96) && this.tripEvent.getNextRealtimeDepartures() != null ) {
			this.realtimeDeparturesGroup.setVisibility(View.VISIBLE);
			if ( this.tripEvent.getNextRealtimeDepartures().size() > 0 ) {
				this.realtimeDeparturesIcon.setVisibility(View.VISIBLE);
				this.realtimeDeparturesText.setVisibility(View.VISIBLE);
				if ( this.realtimeDeparturesIcon != null ) this.realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
				String timeFormat = this.getContext().getString(R.string.timeformat);
				// "<time>" in the localized pattern becomes the time at which the departures were
				// requested, formatted with the app's time format.
				String s = I18n.get("RealtimeDeparturesPattern");
				String time = DateTimeHelper.getTimeString(tripEvent.getNextRealtimeDeparturesRequestStamp(), true, timeFormat);
				s = s.replaceAll("<time>",  time);
				this.realtimeDeparturesLabel.setText(s);

				// Joins the departure times with ", ", so [t1, t2, t3] becomes "t1, t2, t3" with
				// no trailing separator.
				s = "";
				for ( int i = 0; i < this.tripEvent.getNextRealtimeDepartures().size(); i++) {
					s = s + DateTimeHelper.getTimeString(this.tripEvent.getNextRealtimeDepartures().get(i), timeFormat);
					if ( i < this.tripEvent.getNextRealtimeDepartures().size() - 1 ) s += ", ";
				}
				this.realtimeDeparturesText.setText(s);

				// The tap-to-read disclaimer is attached only when its text exists in I18n; the
				// dialog's single button just cancels it.
				if ( I18n.has("NextDeparturesDisclaimerText") ) {
					this.realtimeDeparturesGroup.setOnClickListener(new OnClickListener () {
						public void onClick(View v) {
							Context context = TripEventView.this.getContext();
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
							builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));

							builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}
			} else {
				// With an empty list, only the label remains visible and carries the no-data text.
				this.realtimeDeparturesIcon.setVisibility(View.GONE);
				this.realtimeDeparturesText.setVisibility(View.GONE);

				this.realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
			}
		} else {
			this.realtimeDeparturesGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds every bound child from tripEvent and the stored flags. Each block checks its own
	 * view for null, so any layout subset works. The shared local time is -1-aware: several blocks
	 * hide their output when it is -1.
	 */
	private void refreshView() {
		if ( this.tripEvent != null ) {
			long time = this.tripEvent.getTime();
			// Real time is shown only in STANDARD mode for monitored events; every other display
			// type, and any unmonitored event, shows the planned time, and delay is then shown
			// separately.
			if ( ! this.tripEvent.isRealtimeMonitored() || this.displayType == TripEventDisplayType.DELAY_ONLY || this.displayType == TripEventDisplayType.DELAY_ONLY_COLORED || this.displayType == TripEventDisplayType.ALWAYS_MARK_MONITORED_TRIPS ) {
				time = this.tripEvent.getPlannedTime();
			}

			if ( this.date != null ) {
				// The date is shown only when the event falls on a different day from the
				// requested search time. That time is the global "DateTime" value, or now when it
				// is absent or not positive. Both dates are compared as strings in the app's date
				// format.
				Long requestedTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if ( requestedTime == null || requestedTime <= 0 ) requestedTime = System.currentTimeMillis();
				String requestedDate = DateTimeHelper.getDateString(requestedTime, this.getContext().getString(R.string.dateformat), false);
				String eventDate = DateTimeHelper.getDateString(time, this.getContext().getString(R.string.dateformat), false);
				if ( time != -1 && ! requestedDate.equals(eventDate) ) {
					this.date.setVisibility(View.VISIBLE);
					this.date.setText(eventDate);
				} else {
					this.date.setVisibility(View.GONE);
				}
			}

			if ( progressIndicator != null ) {
				// The first row draws no connecting line above itself and the last row none below,
				// so the vertical line begins and ends at the trip's endpoints.
				if ( this.isFirstTripEvent ) {
					this.progressIndicator.setDrawLeadIn(false);
				} else {
					this.progressIndicator.setDrawLeadIn(true);
				}
				if ( this.isLastTripEvent ) {
					this.progressIndicator.setDrawLeadOut(false);
				} else {
					this.progressIndicator.setDrawLeadOut(true);
				}

				this.progressIndicator.setMajorEvent(this.isMajorEvent);

				this.progressIndicator.setPercentageFilled(this.progress);
			}

			// Only the first ticket is shown, and only when its fare is above zero; otherwise the
			// price stays hidden.
			if ( this.priceText != null ) {
				this.priceText.setVisibility(View.GONE);
				if ( this.tripEvent.getTickets().size() > 0 ) {
					Ticket ticket = this.tripEvent.getTickets().get(0);
					if ( ticket.getFare() > 0 ) {
						String ticketStr = ticket.getFormattedFare();
						this.priceText.setVisibility(View.VISIBLE);
						this.priceText.setText(ticketStr);
					}
				}
			}

			if ( this.absoluteTime != null ) {
				// Rows with a non-zero distance hide the clock time; the distance block shows
				// their length instead.
				if ( time != -1 && this.tripEvent.getDistance() == 0 ) {
					String timeStr = DateTimeHelper.getTimeString(time, true, this.getContext().getString(R.string.timeformat));
					this.absoluteTime.setVisibility(View.VISIBLE);
					this.absoluteTime.setText(timeStr);

					if ( this.displayType == TripEventDisplayType.ALWAYS_MARK_MONITORED_TRIPS ) {
						// Marks the time red when the real time at the location is later than
						// planned, or differs at all when the event is monitored and early
						// departures count as delay. Nothing here resets the color once it has
						// been set red.
						if ( (this.tripEvent.isRealtimeMonitored() && AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && this.tripEvent.getLocation().getRealTime() != this.tripEvent.getLocation().getPlannedTime()) || this.tripEvent.getLocation().getRealTime() > this.tripEvent.getLocation().getPlannedTime() ) {
							this.absoluteTime.setTextColor(Color.RED);
						}
					}
				} else {
					this.absoluteTime.setVisibility(View.GONE);
				}
			}

			if ( this.actionName != null ) {
				String action;

				// Bike tracks where the bike is pushed are named like walking
				if ( this.tripEvent.getAttributes() != null && this.tripEvent.getAttributes().containsKey("META_BIKE_TRACK_TYPE") && this.tripEvent.getAttributes().get("META_BIKE_TRACK_TYPE").equals("WALK_BIKE") ) {
					action = this.getActionName(this.tripEvent.getActionName(), 100);
				} else {
					action = this.getActionName(this.tripEvent.getActionName(), this.tripEvent.getMot());
				}

				// A null or empty lookup result hides the view instead of showing blank text.
				if ( action != null && action.length() > 0 ) {
					this.actionName.setVisibility(View.VISIBLE);
					this.actionName.setText(action);
				} else {
					this.actionName.setVisibility(View.GONE);
				}
			}

			if ( this.delay != null ) {
				// Delay minutes appear only for monitored events with a known time in one of the
				// two delay-only modes.
				if ( time != -1 && this.tripEvent.isRealtimeMonitored() && ( this.displayType == TripEventDisplayType.DELAY_ONLY || this.displayType == TripEventDisplayType.DELAY_ONLY_COLORED ) ) {
					// Millisecond difference divided by 60000 with integer division truncating
					// toward zero: 150000 ms late gives +2, and 90000 ms early gives -1.
					int delay = (int)((this.tripEvent.getLocation().getRealTime() - this.tripEvent.getLocation().getPlannedTime())/60000);
					String delayStr;

					if ( delay >= 0 ) {
						delayStr = "+" + delay;
					} else {
						delayStr = "" + delay;
					}

					if ( delay == 0 && ! this.tripEvent.isRealtimeMonitored() ) {
						delayStr = "";
					}

					this.delay.setVisibility(View.VISIBLE);

					int color;
					// Zero or negative delay gets one color and positive delay another, so an
					// early vehicle is styled like an on-time one.
					if ( delay <= 0 ) {
						color = 0xFF00AA00;
					} else {
						color = 0xFFFF0000;
					}

					this.delay.setTextColor(color);
					this.delay.setText(delayStr);
				} else {
					this.delay.setVisibility(View.GONE);
				}
			}

			if ( this.locationName != null ) {
				// Hidden for ENTER_VEHICLE events even when a location name is known.
				if ( this.tripEvent.getLocation() != null && this.tripEvent.getLocation().getName() != null && this.tripEvent.getAction() != TripEvent.Action.ENTER_VEHICLE ) {
					this.locationName.setVisibility(View.VISIBLE);
					this.locationName.setText(this.tripEvent.getLocation().getName());
				} else {
					this.locationName.setVisibility(View.GONE);
				}
			}

			// Fetched once and shared by the line icon and line name blocks; it decides whether
			// either shows.
			String lineName = tripEvent.getDisplayLineName();

			if ( this.motIcon != null ) {
				this.motIcon.setVisibility(View.GONE);

				if ( lineName != null && lineName.length() > 0 ) {
					// The icon is built from the raw line name, the line id field at index 0 and
					// the mot, not from the display name. It stays hidden when no bitmap is
					// returned.
					Bitmap motIcon = ImageHelper.getLineIcon(this.getContext(), this.tripEvent.getLineName(), this.tripEvent.getLineIDFields(0), this.tripEvent.getMot());
					if ( motIcon != null ) {
						this.motIcon.setVisibility(View.VISIBLE);
						this.motIcon.setImageBitmap(motIcon);
					}
				}
			}

			if ( this.lineName != null ) {
				// For cycle events this block changes nothing, so the view keeps whatever
				// visibility and text the layout or an earlier refresh gave it.
				if ( ! this.tripEvent.isCycle() ) {
					if ( lineName != null && lineName.length() > 0 ) {
						this.lineName.setVisibility(View.VISIBLE);
						this.lineName.setText(lineName);
					} else {
						this.lineName.setVisibility(View.GONE);
					}
				}
			}

			// True when the event's mot appears in the configured list. That hides both the
			// towards label and the destination text even if a destination is known.
			boolean suppressDirection = false;
			if ( AppConfig.getInstance().TripEvents_SuppressDirectionForMots != null ) {
				for ( int mot : AppConfig.getInstance().TripEvents_SuppressDirectionForMots ) {
					if ( this.tripEvent.getMot() == mot ) {
						suppressDirection = true;
						break;
					}
				}
			}

			if ( this.towardsLabel != null ) {
				if ( this.tripEvent.getTowardsText() != null && this.tripEvent.getTowardsText().length() > 0 && ! suppressDirection ) {
					this.towardsLabel.setVisibility(View.VISIBLE);
					this.towardsLabel.setText(I18n.get("towards"));
				} else {
					this.towardsLabel.setVisibility(View.GONE);
				}
			}

			if ( this.towards != null ) {
				if ( this.tripEvent.getTowardsText() != null && this.tripEvent.getTowardsText().length() > 0 && ! suppressDirection ) {
					this.towards.setVisibility(View.VISIBLE);
					String towards = this.tripEvent.getTowardsText();
					this.towards.setText(towards);
				} else {
					this.towards.setVisibility(View.GONE);
				}
			}

			// A distance of 0 or less hides the view.
			if ( this.distance != null ) {
				if ( this.tripEvent.getDistance() > 0 ) {
					this.distance.setVisibility(View.VISIBLE);
					String lengthUnit = I18n.get("LengthUnit");
					if ( lengthUnit == null ) lengthUnit = "m";
					double d = this.tripEvent.getDistance();
					// Whole units with the localized unit suffix, e.g. 350.7 becomes "About 350m"
					// when LengthUnit is missing and the word for About is "About".
					String dist = I18n.get("About") + " " + (int)d + lengthUnit;

					// In the feet setting the value is divided by 5280 and shown with two
					// decimals: 2640 gives 0.50, and 30 gives about 0.0057, which is raised to
					// 0.01 so a short leg never reads as zero.
					if ( AppConfig.getInstance().I18n_LengthUnit.equals("ft") ) {
						// Convert to miles
						d = d / 5280;

						if ( d < 0.01 ) d = 0.01;

						DecimalFormat df = new DecimalFormat("0.00");
						dist = I18n.get("About") + " " + df.format(d) + lengthUnit;
					}

					this.distance.setText(dist);
				} else {
					this.distance.setVisibility(View.GONE);
				}
			}

			// Three cases, first match wins. STANDARD shows the icon whenever the real time is
			// positive and differs from the planned one. ALWAYS_MARK_MONITORED_TRIPS shows a
			// delayed or on-time icon on monitored boarding events. A mot listed in
			// Realtime_MOTDisclaimer shows the notify icon when the times differ.
			if ( this.realtimeIcon != null ) {
				if ( time != -1 && this.displayType == TripEventDisplayType.STANDARD && this.tripEvent.getTime() > 0 && this.tripEvent.getPlannedTime() != this.tripEvent.getTime() ) {
					this.realtimeIcon.setVisibility(View.VISIBLE);
				} else if ( time != -1 && this.displayType == TripEventDisplayType.ALWAYS_MARK_MONITORED_TRIPS && this.tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE && this.tripEvent.isRealtimeMonitored() ) {
					this.realtimeIcon.setVisibility(View.VISIBLE);
					// Same late test as the red time above: later than planned, or any difference
					// when early departures count as delay.
					if ( (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && this.tripEvent.getLocation().getRealTime() != this.tripEvent.getLocation().getPlannedTime()) || this.tripEvent.getLocation().getRealTime() > this.tripEvent.getLocation().getPlannedTime() ) {
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_delayed"));
					} else {
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
					}
				} else if ( AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(this.tripEvent.getMot()) && time != -1 && this.tripEvent.getTime() > 0 && this.tripEvent.getPlannedTime() != this.tripEvent.getTime() ) {
					realtimeIcon.setVisibility(View.VISIBLE);
					realtimeIcon.setImageResource(R.drawable.realtime_notify);
				} else {
					this.realtimeIcon.setVisibility(View.GONE);
				}
			}

			// Mirrors the realtime icon's three cases so the icon and its text always appear
			// together.
			if ( this.realtimeText != null ) {
				if ( time != -1 && this.displayType == TripEventDisplayType.STANDARD && this.tripEvent.getTime() > 0 && this.tripEvent.getPlannedTime() != this.tripEvent.getTime() ) {
					this.realtimeText.setVisibility(View.VISIBLE);

					// In STANDARD mode the main time already shows the real time, so this line
					// shows the planned time for comparison.
					String plannedTime = DateTimeHelper.getTimeString(this.tripEvent.getPlannedTime(), true, this.getContext().getString(R.string.timeformat));
					String plannedTimeText = I18n.get("PlannedTime");
					plannedTimeText = plannedTimeText + " " + plannedTime;
					this.realtimeText.setText(plannedTimeText);
				} else if ( time != -1 && this.displayType == TripEventDisplayType.ALWAYS_MARK_MONITORED_TRIPS && this.tripEvent.getAction() == TripEvent.Action.ENTER_VEHICLE && this.tripEvent.isRealtimeMonitored() ) {
					this.realtimeText.setVisibility(View.VISIBLE);
					if ( (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && this.tripEvent.getLocation().getRealTime() != this.tripEvent.getLocation().getPlannedTime()) || this.tripEvent.getLocation().getRealTime() > this.tripEvent.getLocation().getPlannedTime() ) {
						String s = I18n.get("RealtimeNotifyTemplate");
						// "<time>" in the template becomes the real time at the location, and the
						// result is parsed as HTML so the template may carry markup.
						s = s.replaceAll("<time>", DateTimeHelper.getTimeString(this.tripEvent.getLocation().getRealTime(), null));
						this.realtimeText.setTextColor(Color.RED);
						this.realtimeText.setText(Html.fromHtml(s));
					} else {
						String s = I18n.get("RealtimeNotifyOnTime");
						this.realtimeText.setTextColor(0xFF03A64F);
						this.realtimeText.setText(s);
					}
				} else if ( AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(this.tripEvent.getMot()) && time != -1 && this.tripEvent.getTime() > 0 && this.tripEvent.getPlannedTime() != this.tripEvent.getTime() ) {
					this.realtimeText.setVisibility(View.VISIBLE);

					// Realtime_MOTDisclaimer maps a mot to an I18n key; the text under that key is
					// shown.
					String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(this.tripEvent.getMot());
					this.realtimeText.setText(I18n.get(key));
				} else {
					this.realtimeText.setVisibility(View.GONE);
				}
			}

			if ( this.realtimeDeparturesGroup != null ) {
				this.refreshNextRealtimeDepartures();
			}

			if ( this.communityIcon != null ) {
				if ( this.tripEvent.getReports() != null && this.tripEvent.getReports().size() > 0 ) {
					this.communityIcon.setVisibility(View.VISIBLE);
				} else {
					this.communityIcon.setVisibility(View.GONE);
				}
			}

			if ( this.communityText != null ) {
				// The generic warning is replaced by the most important report's description, with
				// its referenced note on a second line when present.
				if ( this.tripEvent.getReports() != null && this.tripEvent.getReports().size() > 0 ) {
					this.communityText.setVisibility(View.VISIBLE);

					String hintsText = I18n.get("CommunityReportsAvailableWarning");

					Report worst = tripEvent.getMostImportantReport();
					if ( worst != null ) {
						hintsText = worst.getViewDescription();
						if ( worst.getReferencedNote() != null ) hintsText = hintsText + "\n" + worst.getReferencedNote();
					}

					this.communityText.setText(hintsText);
				} else {
					this.communityText.setVisibility(View.GONE);
				}
			}

			if ( this.notesIcon != null ) {
				// Only notes at or above Note.MINIMUM_ALERT_PRIORITY count; lower-priority notes
				// hide both the icon and the text.
				if ( Note.hasNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY) ) {
					this.notesIcon.setVisibility(View.VISIBLE);
					Bitmap bitmap = null;

					// The icon falls back step by step: a priority of "High" tries
					// network_disruption_high, then network_disruption, then realtime_notify. The
					// last one may still be null.
					Note note = Note.getMostImportantNote(this.tripEvent.getNotes());
					if ( note != null && note.getPriority() != null ) {
						bitmap = ImageHelper.getBitmap(this.getContext(), "network_disruption_" + note.getPriority().toLowerCase());
					}

					if ( bitmap == null ) {
						bitmap = ImageHelper.getBitmap(this.getContext(), "network_disruption");

						if ( bitmap == null ) {
							bitmap = ImageHelper.getBitmap(this.getContext(), "realtime_notify");
						}
					}

					this.notesIcon.setImageBitmap(bitmap);
				} else {
					this.notesIcon.setVisibility(View.GONE);
				}
			}

			if ( this.notesText != null ) {
				if ( Note.hasNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY) ) {
					this.notesText.setVisibility(View.VISIBLE);

					String hintsText = I18n.get("HintsAvailableWarning");
					// When setTripEvent chose inline display, the single qualifying note's header
					// is shown with its HTML stripped and trimmed; otherwise a generic hint is
					// shown.
					if ( showNoteInline ) {
						Note note = Note.getNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY).get(0);
						hintsText = Html.fromHtml(note.getHeader()).toString().trim();
					}
					this.notesText.setText(hintsText);
				} else {
					this.notesText.setVisibility(View.GONE);
				}
			}

			if ( this.propertyIconContainer != null ) {
				// Cleared and rebuilt on every refresh, so repeated refreshes never stack
				// duplicate icons.
				this.propertyIconContainer.removeAllViews();

				for ( String property : this.propertiesToShowIconsFor ) {
					if ( this.getTripEvent().getAttributes().containsKey(property) ) {
						String s = this.getTripEvent().getAttributes().get(property);
						// The icon name is the attribute key and value joined by "_" and
						// lowercased, e.g. key A with value B gives a_b. Pairs without a matching
						// bitmap add nothing.
						String iconName = (property + "_" + s).toLowerCase();

						Bitmap bitmap = ImageHelper.getBitmap(this.getContext(), iconName);
						if ( bitmap != null ) {
							LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							param.gravity = Gravity.RIGHT;

							ImageView iv = new ImageView(this.getContext());
							iv.setLayoutParams(param);
							iv.setPadding(2, 2, 2, 2);
							iv.setImageBitmap(bitmap);

							this.propertyIconContainer.addView(iv);
						}

					}
				}

				this.propertyIconContainer.postInvalidate();
			}

			if ( this.separator != null ) {
				if ( this.showSeparator ) {
					this.separator.setVisibility(View.VISIBLE);
				} else {
					this.separator.setVisibility(View.GONE);
				}
			}

			// Visibility changes above can alter the row height, so layout is requested after
			// every refresh.
			this.requestLayout();
		}
	}

	/**
	 * Only sets the bitmap; it does not call refreshView, since no other view depends on the icon.
	 * It does nothing when the layout has no action_icon.
	 */
	public void setActionIcon(Bitmap actionIcon) {
		if ( this.actionIcon != null ) {
			this.actionIcon.setImageBitmap(actionIcon);
		}
	}

	/**
	 * Stores the flag, which refreshView itself does not read, and re-renders the row.
	 */
	public void setChildEventsShown ( boolean childEventsShown ) {
		this.areChildEventsShown = childEventsShown;
		this.refreshView();
	}

	public void setIsFirstTripEvent ( boolean isFirst ) {
		this.isFirstTripEvent = isFirst;
		this.refreshView();
	}

	public void setIsLastTripEvent ( boolean isLast ) {
		this.isLastTripEvent = isLast;
		this.refreshView();
	}

	public void setIsMajorEvent ( boolean isMajor ) {
		this.isMajorEvent = isMajor;
		this.refreshView();
	}

	public void setProgressOfTripEvent ( int progressValue ) {
		this.progress = progressValue;
		this.refreshView();
	}

	public void setShowSeparator(boolean show) {
		this.showSeparator  = show;
		this.refreshView();
	}

	/**
	 * Must receive a non-null event, because its notes are read immediately. Inline note display
	 * is enabled only when exactly one note reaches the alert priority, its header without HTML is
	 * under 100 characters and it carries no links. Any other case falls back to the generic hint.
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;

		this.showNoteInline = false;

		ArrayList<Note> notes = Note.getNotes(this.tripEvent.getNotes(), Note.MINIMUM_ALERT_PRIORITY);
		if ( notes != null && notes.size() == 1 ) {
			Note note = notes.get(0);
			String hintsText = Html.fromHtml(note.getHeader()).toString();
			if ( hintsText.length() < 100 && note.getLinks().size() == 0 ) {
				this.showNoteInline = true;
			}
		}
		this.refreshView();
	}

}
