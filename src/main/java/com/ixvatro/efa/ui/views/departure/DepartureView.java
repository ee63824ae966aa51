/*
 * Renders one departure or arrival as a row. The constructors inflate a layout and bind its
 * optional child views by resource name. setDeparture then stores a Departure, decides whether a
 * single short note can be shown inline, clears leftovers from the previous departure and calls
 * refreshView. refreshView fills each bound child from the departure, the display type read from
 * AppConfig, the global request time and I18n strings, and hides children whose data is absent.
 * The other setters only store one value and call refreshView, which does nothing until a
 * departure is set, so they may be called before or after setDeparture.
 */
package com.ixvatro.efa.ui.views.departure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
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
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

/**
 * Holds the inflated row layout as its single child; the view fields point into that layout, and
 * the remaining fields hold per-row state that refreshView reads.
 */
public class DepartureView extends FrameLayout {
	/**
	 * Chosen in init from the AppConfig string Departures_DisplayType; it decides whether the
	 * absolute time shows planned or realtime, whether a separate delay figure appears and which
	 * realtime hints are drawn.
	 */
	public enum DepartureDisplayType {
		STANDARD,
		DELAY_ONLY,
		DELAY_ONLY_COLORED,
		PLANNED_AND_REALTIME,
		ALWAYS_MARK_MONITORED_TRIPS
	}

	/**
	 * Starts as STANDARD, so a config string matching no mode leaves standard rendering in place
	 * on a fresh view.
	 */
	protected DepartureDisplayType displayType = DepartureDisplayType.STANDARD;
	
	private TextView absoluteTime;
	private boolean areChildEventsShown;
	private TextView date;
	private LinearLayout dateGroup;
	private TextView delay;
	private Departure departure;
	private TextView lineName;
	private TextView locationName;
	private ImageView motIcon;
	private ProgressIndicatorVertical progressIndicator;
	/**
	 * Passed unchanged to the progress indicator on each refresh; stays -1 until
	 * setProgressOfTripEvent is called.
	 */
	private int progress = -1;
    private TextView realtimeText;
    private LinearLayout realtimeDeparturesGroup;	
    private TextView realtimeDeparturesText;
    private TextView realtimeDeparturesLabel;
    private ImageView realtimeDeparturesIcon;
    private TextView communityText;
    private TextView notesText;
    private ImageView communityIcon;
    private ImageView notesIcon;
	private ImageView realtimeIcon;
	private TextView relativeTime;
	private ImageView separator;
	private TextView towards;
	private TextView towardsLabel;
	private TextView platform;
	/**
	 * The first and last flags switch off the progress indicator's lead-in and lead-out; the
	 * separator is shown unless setShowSeparator(false) is called.
	 */
	private boolean isLastTripEvent = false;
	private boolean isFirstTripEvent = false;
	private boolean showSeparator = true;
	/**
	 * Computed in setDeparture; when true, the notes text shows the single note's header instead
	 * of the generic hint.
	 */
	private boolean showNoteInline;
	/**
	 * Text color of absoluteTime as inflated, kept so that a red marking from one departure can be
	 * undone when the row is refreshed for another.
	 */
	private int textDefaultColor;

	public boolean areChildEventsShown() {
		return this.areChildEventsShown;
	}

	public Departure getDeparture() {
		return this.departure;
	}	
	
	public DepartureView(Context context) {
		super(context);
		init(R.layout.departure_view);
	}

	/**
	 * Lets callers supply a different layout; the other constructors all use departure_view.
	 */
	public DepartureView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public DepartureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.departure_view);
	}

	public DepartureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.departure_view);
	}

	/**
	 * Public and can be called again: it re-reads the display type, drops previously inflated
	 * content and rebinds every child field. Each child except the separator is found by name with
	 * getIdentifier. A result of 0 means the id is not defined, so the field stays null and
	 * refreshView skips that part, which lets layouts omit any of these views.
	 */
	public void init(int layoutID) {
		// Maps config strings to the enum; null means STANDARD, and a value matching none of the
		// five names keeps the current type.
		String displayType = AppConfig.getInstance().Departures_DisplayType;
		if(displayType == null || displayType.equals("Standard"))
			this.displayType = DepartureDisplayType.STANDARD;
		else if(displayType.equals("DelayOnly"))
			this.displayType = DepartureDisplayType.DELAY_ONLY;
		else if(displayType.equals("DelayOnlyWithColor"))
			this.displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
		else if(displayType.equals("PlannedAndRealtime"))
			this.displayType = DepartureDisplayType.PLANNED_AND_REALTIME;
		else if(displayType.equals("AlwaysMarkMonitoredTrips"))
			this.displayType = DepartureDisplayType.ALWAYS_MARK_MONITORED_TRIPS;

		// Removing the old content first keeps a repeated init from stacking a second inflated
		// layout inside this frame.
		this.removeAllViews();
		// The layout is inflated without a parent and then added, so its root becomes this frame's
		// only child.
		View v = ((LayoutInflater)this.getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID, null);
		this.addView(v);

		int resID = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
		if (resID > 0) this.progressIndicator = (ProgressIndicatorVertical)this.findViewById(resID);

		resID = getResources().getIdentifier("departure_view_date", "id", getContext().getPackageName());
		if (resID > 0) this.date = (TextView)v.findViewById(resID);	
		
		resID = getResources().getIdentifier("departure_date_group", "id", getContext().getPackageName());
		if (resID > 0) this.dateGroup = (LinearLayout)this.findViewById(resID);	
		
		resID = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
		if (resID > 0) { 
			this.absoluteTime = (TextView)this.findViewById(resID);
			if (this.absoluteTime != null) this.textDefaultColor = this.absoluteTime.getTextColors().getDefaultColor();
		}
		
		resID = getResources().getIdentifier("delay", "id", getContext().getPackageName());
		if (resID > 0) this.delay = (TextView)this.findViewById(resID);	
		
		resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
		if (resID > 0) this.motIcon = (ImageView)this.findViewById(resID);	
		
		resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
		if (resID > 0) this.lineName = (TextView)this.findViewById(resID);
		
		resID = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
		if (resID > 0) this.towardsLabel = (TextView)this.findViewById(resID);
		
		resID = getResources().getIdentifier("towards", "id", getContext().getPackageName());
		if (resID > 0) this.towards = (TextView)this.findViewById(resID);
		
		resID = getResources().getIdentifier("platform", "id", getContext().getPackageName());
		if (resID > 0) this.platform = (TextView)this.findViewById(resID);
		
		resID = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
		if (resID > 0) this.locationName = (TextView)this.findViewById(resID);
		
		resID = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
		if (resID > 0) this.relativeTime = (TextView)this.findViewById(resID);
		
        resID = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
        if (resID > 0) this.realtimeIcon = (ImageView)this.findViewById(resID);
        
        resID = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
        if (resID > 0) this.realtimeText = (TextView)this.findViewById(resID);
        
        resID = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
        if (resID > 0) this.realtimeDeparturesGroup = (LinearLayout)this.findViewById(resID);
        
        resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
        if (resID > 0) this.realtimeDeparturesIcon = (ImageView)this.findViewById(resID);   
        
        resID = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
        if (resID > 0) this.realtimeDeparturesLabel = (TextView)this.findViewById(resID);  
        
        resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
        if (resID > 0) this.realtimeDeparturesText = (TextView)this.findViewById(resID);
        
        resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
        if (resID > 0) this.communityIcon = (ImageView)this.findViewById(resID);
        
        resID = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
        if (resID > 0) this.communityText = (TextView)this.findViewById(resID);
        
        resID = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
        if (resID > 0) this.notesIcon = (ImageView)this.findViewById(resID);
        
        resID = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
        if (resID > 0) this.notesText = (TextView)this.findViewById(resID);
		
		// The separator uses a compiled R.id rather than a name lookup; findViewById gives null
		// when the layout lacks it, and refreshView checks for that.
		this.separator = (ImageView)this.findViewById(R.id.separator);
	}

	public boolean isFirstTripEvent() {
		return this.isFirstTripEvent;
	}

	public boolean isLastTripEvent() {
		return this.isLastTripEvent;
	}

	public boolean isShowNoteInline() {
	    return this.showNoteInline;
	}
	
	/**
	 * refreshView calls this only when the group exists, and it expects the label and text views
	 * to exist as well. The group appears only for a mot below 96 with a non-null list. An empty
	 * list still shows the group, but with a no-data label and with the times and icon hidden.
	 */
	protected void refreshNextRealtimeDepartures() {
	    if(this.departure.getMot() < 96 && this.departure.getNextRealtimeDepartures() != null) {
            this.realtimeDeparturesGroup.setVisibility(View.VISIBLE);
	        
            if(this.departure.getNextRealtimeDepartures().size() > 0) {
                this.realtimeDeparturesText.setVisibility(VISIBLE);
                if(this.realtimeDeparturesIcon != null) {
                    this.realtimeDeparturesIcon.setVisibility(VISIBLE);
                    this.realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));
                }
                String timeFormat = this.getContext().getString(R.string.timeformat);
                // The pattern's <time> placeholder is replaced by the current time, so the label
                // states when the listed times were fetched.
                String label = I18n.get("RealtimeDeparturesPattern");
                String time = DateTimeHelper.getTimeString(DateTimeHelper.now(), true, timeFormat);
                label = label.replaceAll("<time>", time);
                this.realtimeDeparturesLabel.setText(label);
                String departuresText = "";
                
                // Joins the times with ", " and adds no trailing separator: three entries give "a,
                // b, c", and one entry gives just "a".
                for(int i = 0; i < this.departure.getNextRealtimeDepartures().size(); i++) {
                    departuresText += DateTimeHelper.getTimeString((long)this.departure.getNextRealtimeDepartures().get(i), timeFormat);
                    
                    if(i < this.departure.getNextRealtimeDepartures().size() - 1)
                        departuresText += ", ";
                }
                
                this.realtimeDeparturesText.setText(departuresText);
                // The tap listener is attached only if the disclaimer text has a translation;
                // tapping opens a dialog whose single Close button cancels it.
                if (I18n.has("NextDeparturesDisclaimerText")) {
                    this.realtimeDeparturesGroup.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = DepartureView.this.getContext();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
                            builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));
                            builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            }
            else {
                if(this.realtimeDeparturesIcon != null)
                    this.realtimeDeparturesIcon.setVisibility(GONE);
                this.realtimeDeparturesText.setVisibility(GONE);
                this.realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
            }
        }
        else
            this.realtimeDeparturesGroup.setVisibility(View.GONE);
	}
	
	/**
	 * Returns without effect while no departure is set. Otherwise each section runs only if its
	 * child was bound in init. The sections are independent, except that the arrival case of the
	 * towards section may hide the towards label handled just before it.
	 */
	private void refreshView() {
		if(this.departure != null) {
			if(this.progressIndicator != null) {
				// The lead-in is drawn above every event but the first and the lead-out below
				// every event but the last, so the line stops at the trip's endpoints.
				if(this.isFirstTripEvent) this.progressIndicator.setDrawLeadIn(false);
				else this.progressIndicator.setDrawLeadIn(true);

				if(this.isLastTripEvent) this.progressIndicator.setDrawLeadOut(false);
				else this.progressIndicator.setDrawLeadOut(true);

				this.progressIndicator.setPercentageFilled(this.progress);
			}

			if(this.dateGroup != null) {
				// The date is shown only when the trip's realtime date differs from the requested
				// date. The requested date comes from the global "DateTime" value, or from the
				// current time when that is missing or not positive. For example, a query made one
				// evening for a trip after midnight shows the next day's date.
				Long requestedTime = (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime");
				if(requestedTime == null || requestedTime <= 0)
					requestedTime = System.currentTimeMillis();
				String requestedDate = DateTimeHelper.getDateString(requestedTime, getContext().getString(R.string.dateformat), false);
				String tripDate = DateTimeHelper.getDateString(this.departure.getRealtimeDepartureTime(), getContext().getString(R.string.dateformat), false);

				if(!requestedDate.equals(tripDate)) {
					this.dateGroup.setVisibility(VISIBLE);
					this.date.setText(tripDate);
				}
				else
					this.dateGroup.setVisibility(GONE);
			}

			if(this.absoluteTime != null) {
				String time = DateTimeHelper.getTimeString(this.departure.getRealtimeDepartureTime(), getContext().getString(R.string.timeformat));

				// STANDARD and PLANNED_AND_REALTIME show the realtime time. The delay-only modes
				// and ALWAYS_MARK_MONITORED_TRIPS show the planned time, because there the
				// deviation is shown by a separate figure or by color.
				if (displayType != null && 
				   (displayType == DepartureDisplayType.DELAY_ONLY ||
					displayType == DepartureDisplayType.DELAY_ONLY_COLORED ||
					displayType == DepartureDisplayType.ALWAYS_MARK_MONITORED_TRIPS))
				    time = DateTimeHelper.getTimeString(this.departure.getPlannedDepartureTime(), getContext().getString(R.string.timeformat));

				// Because && binds tighter than ||, the time turns red for a monitored trip that
				// runs later than planned, or that deviates at all when
				// Realtime_MarkEarlyDepsAsDelay is set. For example, planned 10:00 with realtime
				// 09:59 is red only with that flag; otherwise the inflated color is restored.
				if (displayType == DepartureDisplayType.ALWAYS_MARK_MONITORED_TRIPS)
					if (this.departure.isRealtimeMonitored() &&
						(AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && this.departure.getRealtimeDepartureTime() != this.departure.getPlannedDepartureTime()
						 || this.departure.getRealtimeDepartureTime() > this.departure.getPlannedDepartureTime()))
						this.absoluteTime.setTextColor(Color.RED);
					else
						this.absoluteTime.setTextColor(this.textDefaultColor);

				this.absoluteTime.setText(time);
			}

			if(this.delay != null) {
				// The delay figure appears only in the two delay-only modes, and only for
				// monitored trips where isOutfall is false.
				if(this.departure.isRealtimeMonitored() && !this.departure.isOutfall() &&
					(displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED)) {
					this.delay.setVisibility(VISIBLE);

					// Milliseconds become whole minutes, truncated toward zero: 150000 ms late
					// gives +2, 90000 ms early gives -1, and anything under a minute either way
					// gives +0.
					int delay = (int)((departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime()) / 60000);
					String delayStr;
					if(delay >= 0)
						delayStr = "+" + delay;
					else
						delayStr = "" + delay;
					// A fixed ARGB color is used for zero and negative delays; only a positive
					// delay turns red, in both delay-only modes.
					int delayColor = 0xFF00AA00;

					if(delay > 0)
						delayColor = Color.RED;

					this.delay.setTextColor(delayColor);
					this.delay.setText(delayStr);
				}
				else
					this.delay.setVisibility(GONE);
			}

			if(this.motIcon != null) {
				Bitmap icon = ImageHelper.getLineIcon(getContext(), this.departure.getLineName(),
												   this.departure.getLine().getNet(), this.departure.getMot());
				this.motIcon.setImageBitmap(icon);
			}

			if(this.lineName != null)
				this.lineName.setText(this.departure.getLineName());

			// Direction text is hidden for any mot listed in Departures_SuppressDirectionForMots;
			// a null list suppresses nothing.
			boolean suppressDirection = false;

			if(AppConfig.getInstance().Departures_SuppressDirectionForMots != null) {
				for(int mot : AppConfig.getInstance().Departures_SuppressDirectionForMots) {
					if(this.departure.getMot() == mot) {
						suppressDirection = true;
						break;
					}
				}
			}		

			if (this.towardsLabel != null) {
				// refreshView only sets or hides this label and never makes it visible; resetView
				// makes it visible again before each new departure.
				if (!suppressDirection && this.departure.getTowardsText() != null &&
					this.departure.getTowardsText().length() > 0)
					this.towardsLabel.setText(I18n.get("towards"));
				else
					this.towardsLabel.setVisibility(GONE);
			}

			if(this.towards != null) {				
				if(!suppressDirection) {
					this.towards.setVisibility(VISIBLE);
					String towards = this.departure.getTowardsText();

					// For an arrival with an origin, the label is hidden and the text becomes the
					// translated "from", a space and the origin. The space is dropped when that
					// translation is empty.
					if(this.departure.isArrival() && this.departure.getFromText() != null && this.departure.getFromText().length() > 0) {
						if(this.towardsLabel != null)
							this.towardsLabel.setVisibility(GONE);
						towards = I18n.get("from");

						if(towards.length() > 0) towards += " ";
						towards += this.departure.getFromText();
					}

					// An empty or null result leaves the text as it was, which is why resetView
					// clears it before each new departure.
					if (towards != null && towards.length() > 0)
						this.towards.setText(towards);
				}
				else
					this.towards.setVisibility(GONE);
			}

			if(this.locationName != null) {
				if(this.departure.getDeparturePoint().getName() != null) {
					this.locationName.setVisibility(VISIBLE);
					this.locationName.setText(this.departure.getDeparturePoint().getName());
				}
				else
					this.locationName.setVisibility(GONE);
			}

			if(this.platform != null) {
				if(this.departure.getPlatform() != null && this.departure.getPlatform().length() > 0) {
					this.platform.setVisibility(VISIBLE);
					// The mot-specific template "FromPlatform.<mot>" overrides the generic one
					// when it has a translation. A template containing <platform> gets the value
					// substituted; otherwise the value is appended after a space, so "Platform"
					// and "3" give "Platform 3".
					String template = I18n.get("FromPlatform");
					
					int mot = this.departure.getMot();					
					if(I18n.has("FromPlatform." + mot))
						template = I18n.get("FromPlatform." + mot);
					
					String platformText;					
					if(template.contains("<platform>"))
						platformText = template.replaceAll("<platform>", this.departure.getPlatform());
					else
						platformText = template + " " + this.departure.getPlatform();
					
					this.platform.setText(platformText);
				}
				else
					this.platform.setVisibility(GONE);
			}

			if(this.relativeTime != null) {
				String inMins ="";
					// Minutes until the realtime departure, truncated toward zero: 30 s ahead or
					// 30 s behind both give 0 and show "Now", and 5.5 minutes ahead gives 5. At 60
					// minutes or more in either direction the text is empty while the view stays
					// visible.
					int departureInMins = (int)((this.departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000);
					this.relativeTime.setVisibility(VISIBLE);

					if(departureInMins < 0 && departureInMins > -60) {
						inMins = I18n.get("DepartureMinAgo");
						inMins = inMins.replaceAll("<min>", "" + Math.abs(departureInMins));
					}
					else if(departureInMins == 0)
						inMins = I18n.get("Now");
					else if(departureInMins > 0 && departureInMins < 60) {
						inMins = I18n.get("DepartureInMin");
						inMins = inMins.replaceAll("<min>", departureInMins + "");
					}

				this.relativeTime.setText(inMins);
			}
			
            if(this.realtimeIcon != null) {
                // The branches are tried in order and the first match wins: outfall, a STANDARD
                // deviation, a monitored trip in ALWAYS_MARK_MONITORED_TRIPS, then a mot type with
                // a configured disclaimer and a deviation. The outfall icon falls back to the
                // plain disruption bitmap when the very-high one is missing.
                if(this.departure.isOutfall()) {
                    this.realtimeIcon.setVisibility(VISIBLE);
                    Bitmap bitmap = ImageHelper.getBitmap(this.getContext(), "network_disruption_veryhigh");
                    if(bitmap == null) bitmap = ImageHelper.getBitmap(this.getContext(), "network_disruption");
                    this.realtimeIcon.setImageBitmap(bitmap);  
                }
                else if(displayType == DepartureDisplayType.STANDARD && this.departure.getRealtimeDepartureTime() > 0 && // some departures have no realtime info!!
                        this.departure.getPlannedDepartureTime() != this.departure.getRealtimeDepartureTime()) {
                	// This branch only changes visibility, so the icon keeps whatever image it
                	// already has.
                	this.realtimeIcon.setVisibility(VISIBLE);
                }
                else if(this.departure.getPlannedDepartureTime() != -1 &&
                        displayType == DepartureDisplayType.ALWAYS_MARK_MONITORED_TRIPS &&
                        this.departure.isRealtimeMonitored()) {
					this.realtimeIcon.setVisibility(VISIBLE);
					// Uses the same rule as the absolute time color: the delayed image for late
					// trips, or for any deviation when early departures count as delays.
					if (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && this.departure.getRealtimeDepartureTime() != this.departure.getPlannedDepartureTime()
							|| this.departure.getRealtimeDepartureTime() > this.departure.getPlannedDepartureTime())
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_delayed"));
					else 
						this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(this.getContext(), "realtime_on_time"));
				}
				else if(AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(this.departure.getLine().getMotType()) &&
					   this.departure.getRealtimeDepartureTime() > 0 && this.departure.getPlannedDepartureTime() != this.departure.getRealtimeDepartureTime()) {
					this.realtimeIcon.setVisibility(VISIBLE);
					this.realtimeIcon.setImageResource(R.drawable.realtime_notify);
				}
                else
                    this.realtimeIcon.setVisibility(GONE);
            }
			
            if(this.realtimeText != null) {
                // Uses the same branch order as the icon, so the icon and the text describe the
                // same case.
                if(this.departure.isOutfall()) {
                    this.realtimeText.setVisibility(VISIBLE);
                    String outfallText = I18n.get("DepartureOutFall");
                    // A translation equal to its own key is treated as missing, so the suffix is
                    // added only when "Departure.Realtime.Suffix.Mot<mot>" is defined.
                    String key = "Departure.Realtime.Suffix.Mot" + this.departure.getMot();
                    String suffix = I18n.get(key);
                    if(!suffix.equals(key))
                        outfallText += " " + suffix;
                    this.realtimeText.setText(outfallText);
                }
                else if(displayType == DepartureDisplayType.STANDARD &&	this.departure.getRealtimeDepartureTime() > 0 && // some departures have no realtime info!!
                        this.departure.getPlannedDepartureTime() != this.departure.getRealtimeDepartureTime()) {
                    this.realtimeText.setVisibility(VISIBLE);
                    String plannedTime = DateTimeHelper.getTimeString(this.departure.getPlannedDepartureTime(), true,
                                                                      this.getContext().getString(R.string.timeformat));
                    String plannedTimeText = I18n.get("PlannedTime");
                    plannedTimeText += " " + plannedTime;
                    
                    // Any exception from the branch lookup leaves the prefix empty, so the key
                    // ends in "."; the suffix is again added only when that key has a translation.
                    String lineIDPrefix = "";
                    try { 
                    	lineIDPrefix = this.departure.getLine().getBranch();
                    } catch(Exception e) { }
                    
                    String key = "Departure.Realtime.Suffix.Mot" + this.departure.getMot() + "." + lineIDPrefix;
                	String suffix = I18n.get(key);
                	if(!suffix.equals(key))
                    	plannedTimeText += " " + suffix;
                    
                    this.realtimeText.setText(plannedTimeText);
                }
				else if(this.departure.getPlannedDepartureTime() != -1 &&
						displayType == DepartureDisplayType.ALWAYS_MARK_MONITORED_TRIPS &&
						this.departure.isRealtimeMonitored()) {
					this.realtimeText.setVisibility(VISIBLE);
					if (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay && this.departure.getRealtimeDepartureTime() != this.departure.getPlannedDepartureTime()
							|| this.departure.getRealtimeDepartureTime() > this.departure.getPlannedDepartureTime()) {
					    // The template's <time> placeholder is replaced by the realtime time, and
					    // the result is parsed as HTML, so the template may carry markup.
					    String text = I18n.get("RealtimeNotifyTemplate");
                        text = text.replaceAll("<time>", DateTimeHelper.getTimeString(this.departure.getRealtimeDepartureTime(), null));
                		this.realtimeText.setTextColor(Color.RED);
						this.realtimeText.setText(Html.fromHtml(text));
					} 
					else {
						String text = I18n.get("RealtimeNotifyOnTime");
						// On-time trips, and early trips when early departures do not count as
						// delays, get the on-time text in a fixed ARGB color.
						this.realtimeText.setTextColor(0xFF03A64F);
						this.realtimeText.setText(text);
					}
				}
				else if(AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(this.departure.getLine().getMotType()) &&
					    this.departure.getRealtimeDepartureTime() > 0 && this.departure.getPlannedDepartureTime() != this.departure.getRealtimeDepartureTime()) {
					this.realtimeText.setVisibility(VISIBLE);
					// Realtime_MOTDisclaimer maps the line's mot type to an I18n key, and that
					// key's translation is shown.
					String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(this.departure.getLine().getMotType());
					this.realtimeText.setText(I18n.get(key));
				} 
                else
                    this.realtimeText.setVisibility(GONE);
            }
            
            if(this.realtimeDeparturesGroup != null) {
            	this.refreshNextRealtimeDepartures();
            }
            
            // The community icon and text both depend only on whether the departure has any
            // reports.
            if(this.communityIcon != null) {
            	if(this.departure.getReports().size() > 0)
            		this.communityIcon.setVisibility(VISIBLE);
            	else
            		this.communityIcon.setVisibility(GONE);
            }
            
            if(this.communityText != null) {
            	if(this.departure.getReports().size() > 0) {
                	this.communityText.setVisibility(VISIBLE);
                	String hintsText = I18n.get("CommunityReportsAvailableWarning");
                	// The generic warning is replaced by the most important report's description,
                	// with its referenced note on a second line when present; a null result keeps
                	// the generic warning.
                	Report worst = this.departure.getMostImportantReport();
					if (worst != null) {
						hintsText = worst.getViewDescription();
						if (worst.getReferencedNote() != null) hintsText += "\n" + worst.getReferencedNote();
					}					
                	this.communityText.setText(hintsText);
				}
            	else
                	this.communityText.setVisibility(GONE);
            }
            
            if(this.notesIcon != null) {
            	// Shown only when a note reaches MINIMUM_ALERT_PRIORITY. The image is looked up as
            	// "network_disruption_" plus the top note's priority in lower case, so "High"
            	// gives "network_disruption_high". If that is missing it falls back to
            	// "network_disruption" and then to "realtime_notify".
            	if(Note.hasNotes(this.departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
            		this.notesIcon.setVisibility(VISIBLE);
            		Bitmap bitmap = null;
            		Note priorityNote = Note.getMostImportantNote(this.departure.getNotes());
            		
            		if(priorityNote != null && priorityNote.getPriority() != null)
            		    bitmap = ImageHelper.getBitmap(this.getContext(), "network_disruption_" + priorityNote.getPriority().toLowerCase());
                		
                	if(bitmap == null) {
                		bitmap = ImageHelper.getBitmap(this.getContext(), "network_disruption");
                		if(bitmap == null) bitmap = ImageHelper.getBitmap(this.getContext(), "realtime_notify");
                	}
                	this.notesIcon.setImageBitmap(bitmap);
            	}
            	else
            		this.notesIcon.setVisibility(GONE);
            }
            
            if(this.notesText != null) {
            	if(Note.hasNotes(this.departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
                	this.notesText.setVisibility(VISIBLE);
                	String hintsText = I18n.get("HintsAvailableWarning");
                	// With showNoteInline, the single note's header is shown as plain text with
                	// its HTML stripped and surrounding whitespace trimmed; otherwise the generic
                	// hint is shown.
                	if(this.showNoteInline) {
                	    Note note = this.departure.getNotes().get(0);
                	    hintsText = Html.fromHtml(note.getHeader()).toString().trim();
                	}
                	this.notesText.setText(hintsText);
            	}
            	else
            		this.notesText.setVisibility(GONE);
            }
            
            if(this.separator != null) {
            	if(this.showSeparator)
            		this.separator.setVisibility(VISIBLE);
            	else
            		this.separator.setVisibility(GONE);
            }
		}
	}

	/**
	 * Undoes the two changes refreshView never reverses: a hidden towards label and stale towards
	 * text. Only setDeparture calls it, just before refreshView.
	 */
	private void resetView() {
		if(this.towardsLabel != null)
			this.towardsLabel.setVisibility(VISIBLE);
		
		if(this.towards != null)
			this.towards.setText("");
	}

	/**
	 * Stores the flag and refreshes; the refresh has no effect before setDeparture.
	 */
	public void setChildEventsShown(boolean childEventsShown) {
		this.areChildEventsShown = childEventsShown;
		this.refreshView();
	}

	/**
	 * The departure must be non-null, since its notes are read at once. A note is shown inline
	 * only if it is the sole note, meets MINIMUM_ALERT_PRIORITY, has a header under 100 characters
	 * once HTML is stripped, and has no links. For example, a single alert with a 120-character
	 * header falls back to the generic hint.
	 */
	public void setDeparture(Departure departure) {
		this.departure = departure;
		this.showNoteInline = false;
		
		if(this.departure.getNotes().size() == 1) {
		    Note note = this.departure.getNotes().get(0);
		    
		    if(Note.hasMinimumPriority(note, Note.MINIMUM_ALERT_PRIORITY)) {
    		    String hintsText = Html.fromHtml(note.getHeader()).toString();
    		    if(hintsText.length() < 100)
    		        if(note.getLinks().size() == 0)
    		            this.showNoteInline = true;
		    }
		}
		
		// resetView must run before refreshView so that leftovers from the previously shown
		// departure do not survive in a reused row.
		this.resetView();
		this.refreshView();
	}

	/**
	 * Each trip-position setter stores one value and redraws the whole row; before setDeparture
	 * the value is simply kept for the next refresh.
	 */
	public void setFirstTripEvent(boolean isFirstTripEvent) {
		this.isFirstTripEvent = isFirstTripEvent;
		this.refreshView();
	}

	public void setLastTripEvent(boolean isLastTripEvent) {
		this.isLastTripEvent = isLastTripEvent;
		this.refreshView();
	}

	/**
	 * The value goes to the indicator as given; no range is enforced here.
	 */
	public void setProgressOfTripEvent(int progressValue) {
		this.progress = progressValue;
		this.refreshView();
	}

	public void setShowSeparator(boolean separatorShown) {
		this.showSeparator = separatorShown;
		this.refreshView();
	}
}
