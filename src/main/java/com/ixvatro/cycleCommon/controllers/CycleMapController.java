/*
 * Sits between a CycleMap, its hosting activity and the surrounding layout: it wires the map
 * control buttons, keeps the list of POI categories and pushes the visible ones to the map, and
 * centres the map on the device position through GlobalDataManager location updates. Construction
 * registers the controller with the map, and init(View) must then run before any method that looks
 * up views, because almost all of them call findViewById on the stored view. The host is expected
 * to forward onPause and onResume. Messages arriving through HermesListener switch the trip
 * stripe, the HUD and the map's navigation mode on or off, with the UI work posted to the UI
 * thread.
 */
package com.ixvatro.cycleCommon.controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.ui.views.tutor.TutorPopup;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.TabbedMyPlaceActivity;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.HermesHUD;
import com.ixvatro.cycleCommon.ui.dialogs.MapTypeSwitchDialog;
import com.ixvatro.cycleCommon.ui.dialogs.POICategorySelectionDialog;
import com.ixvatro.cycleCommon.util.POICategory;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.trip.ITripStripeView;
import com.ixvatro.efa.ui.views.trip.TripStripeView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.acra.ErrorReporter;

/**
 * Also acts as the trip stripe's click listener: clicks on the overview, a partial trip or a turn
 * instruction move the map.
 */
public class CycleMapController implements HermesListener,TripStripeView.TripStripeViewClickListener {
	
	private static final String LOG_TAG = "CycleMapController";
	
	

	/**
	 * Matched against a category's drawing classes joined with a trailing colon, so only a
	 * category whose sole drawing class is "22" decides whether stops are shown.
	 */
	private static final String DRAWCLASS_STOP = "22:";

	/**
	 * Flipped by toggleMapControlsVisibility to choose which controls layout is inflated next.
	 */
	boolean mapControlsAreVisible = true;
	CycleMap cycleMap = null;
	private long hermesUpdateInterval = 0;
	private long hermesMaxDeviationFromRoute = 0;
	
	/**
	 * Written by updateQuickbar and setCyclepath. Read when Hermes turns on (its origin is the
	 * zoom target) and when the trip overview is clicked.
	 */
	private CyclePath selectedCyclePath;
	/**
	 * Starts false, so initTripDetailsView does nothing until setTripStripeViewEnabled(true) is
	 * called.
	 */
	private boolean tripStripeViewEnabled;
	
	/**
	 * Rebuilt from resources on every initMapControls call. Each category's index is its position
	 * in the resource array, and that index is what the hidden-category preference stores.
	 */
	private List<POICategory> poiCategories = new ArrayList<POICategory>();
	private View view;
	private Context context;

	private CycleCommonActivity parentActivity;

	private List<Odv> controlList;
	
	/**
	 * Created lazily by centerOnCurrentPosition and removed from GlobalDataManager in onPause
	 * while still referenced.
	 */
	private GlobalDataManager.CurrentOdvListener currentOdvListener;
	
	private CycleCommonApp app;
	
	/**
	 * Called without a null check by the elevation button's click handler, so it must be assigned
	 * before that button can be pressed.
	 */
	public ElevationButtonOnControlBarDelegate elevationButtonDelegate;
	
	
	/** Constructor **/
	
	public CycleMapController(CycleMap map, CycleCommonActivity routingActivity, Context context, CycleCommonApp app) {
		this.cycleMap=map;
		this.context = context;
		this.app = app;
		
		this.parentActivity = routingActivity;
		
		// Registers this controller with the map so the map can call back into it.
		this.cycleMap.setController(this);
		
	}
	
	/** Public methods **/
	
	public void init(View view) {
		// The view must be stored first because initMapControls finds every control through it.
		this.view = view;
		initMapControls();
	}
	
	
	
	public void centerOnCurrentPosition(long positionLookupTimespan, boolean zoomIn) {
		centerOnCurrentPosition(positionLookupTimespan, zoomIn, false);
	}
	
	/**
	 * -1 selects a 60000 ms lookup timespan. When the current position is already valid, the map
	 * is centred at once. In either case a location listener is started so that later fixes keep
	 * moving the map.
	 */
	public void centerOnCurrentPosition(long positionLookupTimespan, final boolean zoomIn, final boolean onlyUpdateViewportOnce) {
		
		if (positionLookupTimespan == -1)
			positionLookupTimespan = 60000;
		
		Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
		if (currentOdv.hasValidCoordinates()) {

			boolean onMap;
			// Zoom to the interchange level only when asked to zoom in and the map is currently
			// zoomed out further than that level; otherwise just pan to the position.
			if (zoomIn && cycleMap.getCurrentZoomLevel() < AppConfig.getInstance().Map_DefaultZoomlevelInterchange) {
				onMap = cycleMap.updateViewportAtInterchangeZoomLevel(currentOdv.copy());
			} else {
				onMap = cycleMap.setViewport(currentOdv.getCoordX(), currentOdv.getCoordY());
			}
			
			// setViewport and updateViewportAtInterchangeZoomLevel return false when the position
			// lies outside the map.
			if (!onMap)
				Toast.makeText(context, R.string.outside_of_map, Toast.LENGTH_SHORT).show();
		}
		// The listener is built only while the field is null. If a listener still exists, a later
		// call reuses it together with the zoomIn and onlyUpdateViewportOnce values captured by
		// the earlier call.
		if (currentOdvListener == null) {
			currentOdvListener = new GlobalDataManager.CurrentOdvListener() {
				
				boolean alreadyUpdated = false;
				
				@Override
				public void onUpdatesStopped() {
				}
				
				@Override
				public void onNewCurrentOdv(Odv current) {
					// With onlyUpdateViewportOnce set, alreadyUpdated becomes true only after a
					// successful on-map update, so a fix that falls off the map does not use up
					// the single update.
					if (!onlyUpdateViewportOnce || !alreadyUpdated) {
						boolean onMap;
						if (zoomIn && cycleMap.getCurrentZoomLevel() < AppConfig.getInstance().Map_DefaultZoomlevelInterchange) {
							onMap = cycleMap.updateViewportAtInterchangeZoomLevel(current.copy());
						} else {
							onMap = cycleMap.setViewport(current.getCoordX(), current.getCoordY());
						}

						// Clearing the field lets the next centerOnCurrentPosition call build a
						// fresh listener with its own flags.
						currentOdvListener = null;

						// The toast is posted through runOnUiThread so it is shown on the UI
						// thread, whatever thread delivers the update.
						if (!onMap) 
							parentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() { 
									Toast.makeText(context, R.string.outside_of_map, Toast.LENGTH_SHORT).show();
								} 
							});
						else
							alreadyUpdated = true;
					}
				}
			};
		}
		// Runs on every call, even when an existing listener is reused.
		GlobalDataManager.getInstance().startLocationListeners(currentOdvListener, positionLookupTimespan);
	}
	
	/** Protected methods that might get overriden by more specialized subclasses of CycleMapController **/
	
	protected void initDownloadButton(CyclePath cp) {
	}
	
	/**
	 * Empty hooks for subclasses. updateQuickbar calls both of them with the selected path or with
	 * null.
	 */
	protected void initHermesButton(CyclePath cp) {
	}
	
	public void updateQuickbar(CyclePath cp) {
		// If the layout has no quickbar, nothing happens, and selectedCyclePath is not updated
		// either.
		View quickbar=view.findViewById(R.id.routing_activity_map_quickbar);
		if (quickbar!=null) {
			if (cp != null)
				quickbar.setVisibility(View.VISIBLE);
			else
				quickbar.setVisibility(View.GONE);

			initDownloadButton(cp);
			initHermesButton(cp);
			initTripDetailsView(cp);
			selectedCyclePath = cp;
		}
	}
	
	protected void initTripDetailsView(CyclePath cp) {
		ITripStripeView hsv = (ITripStripeView) view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
		// Needs both the stripe view and the enabled flag. A null path clears the stripe instead
		// of setting a trip.
		if (hsv!=null && tripStripeViewEnabled) {
			hsv.setTripStripeListener(this);
			if (cp != null)
				hsv.setTrip(cp);
			else
				hsv.clear();
				
			
		}
	}
	
	/**
	 * Also called again by toggleMapControlsVisibility after the controls layout has been swapped.
	 * Each absent control is skipped, so the method works with whatever layout is in the
	 * container.
	 */
	protected void initMapControls() {
		
		
		TypedArray cats = context.getResources().obtainTypedArray(R.array.map_poi_selection_names);
		TypedArray poiTypes = context.getResources().obtainTypedArray(R.array.map_poi_selection_values);
		
		poiCategories.clear();
		// Names and values are parallel arrays walked by the length of the names array. A value
		// such as "5:7" gives the drawing classes "5" and "7".
		for (int i=0; i < cats.length(); i++) {

			POICategory poiCategory = new POICategory();
			poiCategory.setIndex(i);
			poiCategory.setName(cats.getString(i));
			String[] type = poiTypes.getString(i).split(":");
			for (String drawingClass : type) {
				poiCategory.getDrawingClasses().add(drawingClass);
			}

			poiCategories.add(poiCategory);
		}
		
		// TypedArrays must be recycled once read.
		cats.recycle();
		poiTypes.recycle();
		

		// Order matters: the hidden indices can only be applied after the categories exist, and
		// updateShownCategories then writes the preference again from the categories' visibility.
		loadVisiblePOICategoriesFromProfile();
		updateShownCategories();
		
		// Rotation of the map
		ToggleButton rotationButton = (ToggleButton) view.findViewById(R.id.routing_activity_map_control_rotation_button);
		if (rotationButton != null) {
			// Unchecked before the listener is attached, so resetting the button does not call
			// setRotation.
			rotationButton.setChecked(false);
			rotationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					cycleMap.setRotation(isChecked);
				}
			});
		}
		
		// Button to switch the map type
		ImageButton mapTypeButton = (ImageButton) view.findViewById(R.id.routing_activity_map_control_map_type_button);
		if (mapTypeButton != null) {
			mapTypeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MapTypeSwitchDialog dlg = new MapTypeSwitchDialog(parentActivity, cycleMap, CycleMapController.this);
					dlg.show();
				}
			});
		}
		
		// Button to define which POIs should be shown
		ImageButton selectPoisButton = (ImageButton) view.findViewById(R.id.routing_activity_map_control_select_pois);
		if (selectPoisButton != null) {
			selectPoisButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						
						POICategorySelectionDialog dlg = new POICategorySelectionDialog(parentActivity, CycleMapController.this, poiCategories);
						dlg.show();
					} catch (Exception e) {
						MDVLogger.e(LOG_TAG, e.getLocalizedMessage());
						e.printStackTrace();
						// A failure to open the dialog is logged and sent to the ACRA error
						// reporter instead of being thrown out of the click handler.
						ErrorReporter.getInstance().handleException(e);
					}
				}
			});
		}
		
		// Button to show current position on the map
		ImageButton myLocation = (ImageButton) view.findViewById(R.id.routing_activity_map_control_current_position);
		if (myLocation != null) {
			myLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Uses a 30 s lookup, zooms in, and updates the viewport only once.
					if (GlobalDataManager.getInstance().locationServicesEnabled())
						centerOnCurrentPosition(30000, true, true);
					else 
						Toast.makeText(parentActivity, R.string.no_location_services, Toast.LENGTH_SHORT).show();
					
				}
			});
		}
		
		
		// Button to hide and show the map controls
		ImageButton mapControlsHandle = (ImageButton) view.findViewById(R.id.routing_activity_map_control_handle);
		if (mapControlsHandle != null) {
			mapControlsHandle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						toggleMapControlsVisibility();
				}
			});
		}
		
		// Button to show elevation profile
		if (AppConfig.getInstance().Map_ElevationProfileButton_ControlBar) {
			ImageButton elevationButton = (ImageButton) view.findViewById(R.id.routing_activity_map_control_elevation_profile);
			ImageView elevationButtonDivider = (ImageView) view.findViewById(R.id.routing_activity_map_control_elevation_profile_divider);
			if (elevationButton != null) {
				
				// -1 when the parent is not a tabbed activity
				int mapState = parentActivity instanceof TabbedMyPlaceActivity
						? ((TabbedMyPlaceActivity) parentActivity).mapState : -1;
				
				
				// Shown in two cases: without the one-map setting when the parent is not tabbed,
				// or with the one-map setting when the tabbed parent's mapState is 0 or 1. In
				// every other case the visibility is left as the layout defines it.
				if (!AppConfig.getInstance().Map_UseOneMap 
						&& !(parentActivity instanceof TabbedMyPlaceActivity)) {
					elevationButton.setVisibility(View.VISIBLE);
					elevationButtonDivider.setVisibility(View.VISIBLE);
				}
				

				else if (AppConfig.getInstance().Map_UseOneMap 
						&& (mapState == 0
						|| mapState == 1) ) { 
					elevationButton.setVisibility(View.VISIBLE);
					elevationButtonDivider.setVisibility(View.VISIBLE);
				}
				
				elevationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						elevationButtonDelegate.elevationButtonClicked();
					}
				});
			}
		}
}
	
	/**
	 * Swaps the container's content between the full and the empty controls layout and then reruns
	 * initMapControls, which also rebuilds the POI categories and rewrites the hidden-category
	 * preference.
	 */
	private void toggleMapControlsVisibility() {
		LinearLayout container = (LinearLayout) view.findViewById(R.id.cycle_map_controls_container);
		if (mapControlsAreVisible) {
			container.removeAllViews();
			View.inflate(context, R.layout.cycle_map_controls_empty, container);
		} else {
			container.removeAllViews();
			View.inflate(context, R.layout.cycle_map_controls, container);
		}
			
		mapControlsAreVisible = !mapControlsAreVisible;
		initMapControls();
	}

	protected void createMapTypeView(ImageButton mapTypeButton, final TutorPopup parent, final int resid) {
		TextView tv = new TextView(context);
		tv.setText(resid);
		tv.setTextAppearance(context, R.style.MapSelectionTextView);
		tv.setCompoundDrawablePadding(10);
		// Any resource id other than the map and satellite strings gets the hybrid icon.
		if (resid==R.string.mapview)
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_map_map, 0, 0, 0);
		else if (resid==R.string.satelliteview)
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_map_sat, 0, 0, 0);
		else 
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_map_hybrid, 0, 0, 0);

		tv.setOnClickListener(new View.OnClickListener() {
			String mapType;
			@Override
			public void onClick(View v) {
				parent.dismiss();
				if (resid==R.string.mapview)
					mapType="map";
				else if (resid==R.string.satelliteview)
					mapType="sat";
				else if (resid==R.string.hybridview)
					mapType="hyb";
				// The chosen type is applied to the map first and then saved as a preference under
				// prefs_key_map_type.
				cycleMap.setMapType(mapType,true);
				ProfileManager.getInstance().setMyPreference("prefs_key_map_type", mapType);
			}
		});
		parent.addView(tv);	
	}
	
	/**
	 * Call from parent activity's onPause-method
	 */
	public void onPause() {
		
		// Stops the pending position listener, pauses the stripe, hides the HUD and leaves
		// navigation mode.
		if (currentOdvListener != null)
			GlobalDataManager.getInstance().removeLocationListener(currentOdvListener);
		
		ITripStripeView hsv = (ITripStripeView) view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
		if (hsv!=null)
			hsv.onPause();
		
		HermesHUD hermesHud = (HermesHUD) view.findViewById(R.id.routing_activity_hermes_hud);
		if (hermesHud != null) {
			hermesHud.setVisibility(View.GONE);
		}
		
		cycleMap.setNavigationMode(false);
	}
	
	/**
	 * Call from parent activity's onResume-method
	 */	
	public void onResume() {
			
		ITripStripeView hsv = (ITripStripeView) view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
		// The stripe is resumed only while Hermes is running. Navigation mode follows the running
		// state only when a HUD view exists.
		if (hsv!=null && app.isHermesRunning())
			hsv.onResume();
		
		HermesHUD hermesHud = (HermesHUD) view.findViewById(R.id.routing_activity_hermes_hud);
		if (hermesHud != null) {
			if (app.isHermesRunning()) {
				hermesHud.setVisibility(View.VISIBLE);
				cycleMap.setNavigationMode(true);
			} else {
				cycleMap.setNavigationMode(false);
			}
		}
	}
	
	
	
	/**
	 * Adds an indicator for the given ODV
	 * @param odv
	 * @param topLeftX the x position of the top left corner of the context menu
	 * @param topLeftY the y position of the top left corner of the context menu
	 */
	public void addContextMenuIndicator(Odv odv, double topLeftX, double topLeftY) {
		cycleMap.contextMenuOpened(odv, topLeftX, topLeftY);
	}
	
	/**
	 * Removes the place indicator
	 */
	public void removeContextMenuIndicator() {
		cycleMap.contextMenuClosed();
	}
	
	public void setMapCenter(Odv odv) {
		// The map receives a copy of the ODV.
		cycleMap.setViewport(odv.copy());
	}
	
	public void setMapCenter(float x, float y) {
		cycleMap.setViewport(x, y);
	}
	
	public void setTripStripeViewEnabled(boolean enabled) {
		tripStripeViewEnabled=enabled;
	}
	
	/**
	 * Starts from the global drawing classes (Map_Surroundings_POIDrawClasses, or
	 * Map_Surroundings_POIHierarchies when that is null) and removes every hidden category's
	 * classes. Example: global "3:1:2" with a hidden category holding "2" sends "1:3:" to the map.
	 * The TreeSet sorts and removes duplicates, and a class shared with a visible category is
	 * removed as well.
	 */
	public void updateShownCategories() {
		StringBuilder profileString = new StringBuilder();
		// Stays true when no category matches DRAWCLASS_STOP.
		boolean showStops = true;
		
		TreeSet<String> drawingClasses = new TreeSet<>();
		
		String globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		if (globalDrawingClasses == null)
			globalDrawingClasses = AppConfig.getInstance().Map_Surroundings_POIHierarchies;
		
		if (globalDrawingClasses != null) {
			for (String part : globalDrawingClasses.split(":")) {
				drawingClasses.add(part);
			}
		}
		
		for ( POICategory poiCategory : poiCategories ) {
			
			StringBuilder sb = new StringBuilder();
			for (String drawingClass : poiCategory.getDrawingClasses())
				sb.append(drawingClass).append(":");
			
			if (sb.toString().equals(DRAWCLASS_STOP))
				showStops = poiCategory.isVisible();
			
			if (!poiCategory.isVisible()) {
				drawingClasses.removeAll(poiCategory.getDrawingClasses());
				// Hidden indices are stored space-separated and trimmed, for example "0 4".
				profileString.append(poiCategory.getIndex()).append(" ");
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for (String drawingClass : drawingClasses)
			sb.append(drawingClass).append(":");
		
		cycleMap.poiDrawingClassesChanged(sb.toString(), showStops);
		
		ProfileManager.getInstance().setStatePreference("Map.POICategoriesSelection.HiddenCategories", profileString.toString().trim());
	}

	/**
	 * Parses the space-separated indices and only ever hides categories, never makes one visible.
	 * A part that is not a number throws; the exception is reported, and the indices parsed before
	 * it stay hidden.
	 */
	protected void loadVisiblePOICategoriesFromProfile() {
		try {
			String profile = ProfileManager.getInstance().getStatePreference("Map.POICategoriesSelection.HiddenCategories", "");
			
			if (profile.length() > 0) {
				String[] parts = profile.split(" ");
				for (String part : parts) {
					int profileIndex = Integer.valueOf(part).intValue();
					for (POICategory category : poiCategories) {
						if (profileIndex == category.getIndex()) {
							category.setVisible(false);
						}
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().handleException(e);
		}
	}
	
	@Override
	public void onSomethingHappened(MessageHeaders msg, final Object... data) {
		
		// UI work for a message is posted with runOnUiThread. The closest-point message is handled
		// directly on the calling thread.
		if (msg.equals(MessageHeaders.STATUS_OFF_TRACK)) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(parentActivity, R.string.hermes_off_track, Toast.LENGTH_LONG).show();
				}
			});
			
		}
		
		else if (msg.equals(MessageHeaders.CLOSEST_POINT_ON_ROUTE_CALCULATED)) {
			@SuppressWarnings("unchecked")
			TwoReturnValues<RoutePoint,Double> result = (TwoReturnValues<RoutePoint,Double>) data[0];
			cycleMap.zoomToRoute(result.firstValue);
		}
		
		else if (msg.equals(MessageHeaders.POWER_SAVE_MODE_ON)) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{			
						Long sleep = (Long)data[0];
						
						// A sleep of Long.MAX_VALUE shows no toast. Otherwise the milliseconds are
						// divided down to whole minutes, so 90000 gives "1".
						if (sleep != Long.MAX_VALUE) {
							String minutes = String.valueOf(sleep / 60000);
							String text = context.getString(R.string.hermes_powersave_on).replace("$MINUTES$", minutes);
							
							Toast.makeText(parentActivity, text, Toast.LENGTH_SHORT).show();
						}

					} catch(Exception e) {
						e.printStackTrace();
						ErrorReporter.getInstance().handleException(e);
					}
				}
			});
		}
		
		else if (msg.equals(MessageHeaders.TURNED_ON)) {
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					ITripStripeView hsv = (ITripStripeView) view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
					if (hsv!=null) {
						hsv.onResume();
					}
					
					HermesHUD hermesHud = (HermesHUD) view.findViewById(R.id.routing_activity_hermes_hud);
					if (hermesHud != null) {
						hermesHud.setVisibility(View.VISIBLE);
						// The HUD is registered as a Hermes listener here and removed again on
						// TURNED_OFF.
						app.addHermesListener(hermesHud);
					}
					// Set display to focus on cyclist
					cycleMap.setNavigationMode(true);
					
					// Zoom in and show path
					cycleMap.updateViewportAtInterchangeZoomLevel(selectedCyclePath.getOrigin()); 
				}
			});
		}
		
		else if (msg.equals(MessageHeaders.TURNED_OFF)) {
			// Reverses TURNED_ON: pauses the stripe, hides and unregisters the HUD, and leaves
			// navigation mode.
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ITripStripeView hsv = (ITripStripeView) view.findViewById(R.id.routing_activity_map_quickbar_trip_details);
					if (hsv!=null) {
						hsv.onPause();
					}
					
					HermesHUD hermesHud = (HermesHUD) view.findViewById(R.id.routing_activity_hermes_hud);
					if (hermesHud != null) {
						hermesHud.setVisibility(View.GONE);
						app.removeHermesListener(hermesHud);
					}
					
					cycleMap.setNavigationMode(false);
					
					
				}
			});
		}
	}


	public void setCyclepath(CyclePath cp) {
		// Only stores the path, unlike updateQuickbar, which also refreshes the quickbar views.
		selectedCyclePath = cp;
		
	}


	@Override
	public void onTripOverviewClicked(Trip trip) {
		// Zooms to the stored path; the trip passed in is ignored.
		if ( selectedCyclePath != null )
			cycleMap.zoomToCyclePath(selectedCyclePath);
	}


	/**
	 * Implemented by the host and assigned to elevationButtonDelegate to handle the elevation
	 * profile button.
	 */
	public static interface ElevationButtonOnControlBarDelegate {
		public void elevationButtonClicked();
	}


	@Override
	public void onTripStripePartialTripClicked(PartialTrip pt) {
		setMapCenter(pt.getOrigin());
	}
	
	@Override
	public void onTripStripeTurnInstructionClicked(TurnInstruction ti) {
		setMapCenter(ti.getX(), ti.getY());
	}
	
	
	public void addVias(List<Odv> viaStops) {
		// Existing via points are cleared first, so an empty list removes them all.
		cycleMap.clearVias();
		
		for (Odv via : viaStops)
			cycleMap.addViaPoint(via);
	}

	/**
	 * Only stored here and handed back by getControlList.
	 */
	public void setControlList(List<Odv> controlList) {
		this.controlList = controlList;
	}

	public List<Odv> getControlList() {
		return controlList;
	}

}
