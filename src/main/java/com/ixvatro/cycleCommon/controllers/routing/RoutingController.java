/*
 * Wires origin, destination and via text inputs to filtering suggestion adapters, keeps the chosen
 * stops with their transport modes and interchange durations, and sends them to a trip request
 * pool when the calculate button is clicked. A calculation validates the inputs, records the trip
 * in the profile history and, if any stop is the current position, first waits for a location fix
 * through currentPositionListener, which fills in coordinates and calls calculateTrips again.
 * Results return through the ITripRequestListener callbacks, are reordered and are passed on to
 * tripRequestListener. The via lists are read by shared index, and routingHistory must be set
 * before any calculation runs.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.IRecentOdvsProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RoutingController implements ITripRequestListener {
	private Context context;
	Odv origin = null;
	Odv destination = null;
	/**
	 * Default mode for the origin; calculateTrips also sends this same value for any via whose
	 * mode is -1.
	 */
	private int originMot = 107;
	/**
	 * Set to the current time each time a calculation passes validation.
	 */
	Date requestDate;
	AutoCompleteTextViewWithIcon originInput = null;
	AutoCompleteTextViewWithIcon destinationInput = null;
	private ArrayList<Trip> calculatedTrips;
	
	Button calculationButton = null;
	
	ITripRequestListener tripRequestListener = null;
	
	ITripRequestPool tripRequestPool = null;

	/**
	 * These four lists are parallel: entry i of each describes the same via, so any insert or
	 * removal must hit every list at the same index.
	 */
	List<Odv> viaStops = new ArrayList<Odv>();
	List<Integer> viaMots = new ArrayList<Integer>(); 
	List<Long> viaInterchangeDurations = new ArrayList<Long>();
	List<TextView> viaTextViews = new ArrayList<TextView>();
	
	private RoutingHistory routingHistory;
	private IRecentOdvsProvider recentOdvsProvider;
	/**
	 * When true, calculateTrips skips checkPreConditions entirely.
	 */
	public boolean isCalledFromMap;
	
	/**
	 * The pool implementation is chosen once from the configured type, matched case-insensitively.
	 * A null or unrecognised value falls back to TripRequestPool. The controller passes itself as
	 * the pool's listener, so pool results arrive in the callbacks below.
	 */
	public RoutingController(Context context, IRecentOdvsProvider recentOdvsProvider){
		this.context = context;
		this.recentOdvsProvider = recentOdvsProvider;
		
		String type = AppConfig.getInstance().RoutingActivity_RoutingControllerType;
		
		if (type != null && type.equalsIgnoreCase("sequential")) {
			tripRequestPool = new TripRequestPoolSequential(this);
		}
		else if (type != null && type.equalsIgnoreCase("normal")){
			tripRequestPool = new NormalTripRequestPool(this);
		}
		else {
			tripRequestPool = new TripRequestPool(this);
		}
	}

	public void setCalculationButton(Button calculationButton) {
		this.calculationButton = calculationButton;
	}
	
	/**
	 * Intentionally does nothing; the start notification to tripRequestListener is sent from
	 * calculateTrips instead.
	 */
	@Override
	public void onTripCalculationStarted(){
		
	}
	
	/**
	 * Triggers the listener that init installed, so it only calculates after init has run.
	 */
	public void clickCalculateButton() {
		if (calculationButton != null) {
			calculationButton.performClick();
		}
	}
	
	public void addToRecentOdvsProvider(Odv odv) {
		if (recentOdvsProvider != null) {
			recentOdvsProvider.updateLastOdv(odv);
		}
	}
	
	public void init(){
		init(null);
	}

	/**
	 * The two inputs and the button must be set first, or this throws IllegalStateException. If
	 * origin or destination is still null at the end, it is read from routingHistory, so
	 * setRoutingHistory must have been called before then. A non-null handler replaces the default
	 * selection handlers for both inputs.
	 */
	public void init(OdvSelectionHandler odvSelectionHandler) {
		if (originInput == null) {
			throw new IllegalStateException("no origin input set!");
		}
		if (destinationInput == null) {
			throw new IllegalStateException("no destination input set!");
		}
		if (calculationButton == null) {
			throw new IllegalStateException("no calculate button set");
		}
		//set Listeners to OriginInput in order to provide List of suggestions
		originInput.addTextChangedListener(new OdvInputTextWatcher(originInput));
		final OdvListAdapterWithFiltering adapter = new OdvListAdapterWithFiltering(context, originInput,this.recentOdvsProvider);
		
		if (odvSelectionHandler == null) {
			adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new OriginSelectedHandler(), originInput, adapter));
		}
		else {
			adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, odvSelectionHandler, originInput, adapter));
		}
		originInput.setAdapter(adapter);
		originInput.setOnTouchListener(new OdvInputOnTouchListener(true));
		// Enter takes the first current suggestion as the origin. This path always uses a new
		// OriginSelectedHandler, even when a custom handler was given to init.
		originInput.setOnKeyListener(new View.OnKeyListener() {
		        @Override
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		            // If the event is a key-up event on the "enter" button
		            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
		              // Perform action on key press
		            	OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering)originInput.getAdapter();
		            	adapter.getFilter().filter(null);
		            	Odv firstOdv = null;
		            	// Any non-empty list is used; the first suggestion is taken by Enter.
		            	if (adapter.getCount() > 0) {
		            		firstOdv = adapter.getItem(0);
		            	}
		            	if (firstOdv != null) {
		            		// Detaching the adapter while setting the text keeps setText from
		            		// reopening the suggestion dropdown; the adapter is reattached right
		            		// after.
		            		originInput.setAdapter((CyclePathCursorAdapter)null);
		            		originInput.setText(firstOdv.getFullName());
		            		originInput.setAdapter(adapter);
		            		OriginSelectedHandler osh = new OriginSelectedHandler();
		            		osh.onClick(firstOdv, null);
		            	}
		            }
		            // Returning false leaves the key event unconsumed, so the view's default
		            // handling still runs.
		            return false;
		        }
		    });
		destinationInput.addTextChangedListener(new OdvInputTextWatcher(destinationInput));
		final OdvListAdapterWithFiltering destinationAdapter = new OdvListAdapterWithFiltering(context, destinationInput,this.recentOdvsProvider);
		destinationAdapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new DestinationSelectedHandler(), destinationInput, destinationAdapter));

		// This listener replaces the one set just above, so the handler chosen here is the one the
		// adapter ends up using.
		if (odvSelectionHandler == null) {
			destinationAdapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new DestinationSelectedHandler(), destinationInput, destinationAdapter));
		}
		else {
			destinationAdapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, odvSelectionHandler, destinationInput, destinationAdapter));
		}
		
		destinationInput.setAdapter(destinationAdapter);
		destinationInput.setOnTouchListener(new OdvInputOnTouchListener(false));
		destinationInput.setOnKeyListener(new View.OnKeyListener() {
		        @Override
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		            // If the event is a key-up event on the "enter" button
		            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
		              // Perform action on key press
		            	OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering)destinationInput.getAdapter();
		            	adapter.getFilter().filter(null);
		            	Odv firstOdv = null;
		            	if (adapter.getCount() > 0) {
		            		firstOdv = adapter.getItem(0);
		            	}
		            	if (firstOdv != null) {
		            		destinationInput.setAdapter((CyclePathCursorAdapter)null);
		            		destinationInput.setText(firstOdv.getFullName());
		            		destinationInput.setAdapter(adapter);
		            		DestinationSelectedHandler destSelHandler = new DestinationSelectedHandler();
		            		destSelHandler.onClick(firstOdv, null);
		            	}
		            }
		            return false;
		        }
		    });
		
		// The history is rewritten after each click, even when validation in calculateTrips fails
		// and no request is sent.
		calculationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calculateTrips(true);
				updateHistory();
			}
		});
		
		if (origin == null) {
			origin = routingHistory.getOrigin();
		}
		if (destination == null) {
			destination = routingHistory.getDestination();
		}
	}
	
	/**
	 * Rebuilds the history from scratch. Each via is written with the mode and interchange
	 * duration at the same index, so viaMots and viaInterchangeDurations must be at least as long
	 * as viaStops.
	 */
	public void updateHistory(){
		routingHistory.clear();
		routingHistory.setOrigin(origin);
		routingHistory.setDestination(destination);
		for (int i = 0; i < viaStops.size(); i++) {
			routingHistory.addStop(viaStops.get(i),viaMots.get(i),viaInterchangeDurations.get(i));	}
		routingHistory.setOriginMot(originMot);
	}
	
	/**
	 * Runs in up to two passes. With true, a current-position stop starts location updates and
	 * returns early. currentPositionListener then calls back with false, which skips that branch
	 * and sends the request. The second pass repeats the validation and the last-trip profile
	 * update.
	 */
	public void calculateTrips(boolean updateCurrentPositionIfNecessary){
		if (isCalledFromMap || checkPreConditions()) {
			if (AppConfig.getInstance().Profile_LastTripsEnabled) {
				if (AppConfig.getInstance().Routing_Show_Vias_In_History){
					// A non-zero row id from the profile is used as the preference key under which
					// the via list is stored as JSON.
					long rowID = ProfileManager.getInstance().updateLastTripWithVias(origin, destination, viaStops);
					if (rowID != 0 && viaStops != null && viaStops.size() > 0) {
						SharedPreferences.Editor editor = ProfileManager.getInstance().getHistoryPreferences().edit();
						editor.putString(String.valueOf(rowID), (new Gson()).toJson(viaStops));
						editor.commit();
					}
				}
				else {
					ProfileManager.getInstance().updateLastTrip(origin,destination);
				}
			}
			
			requestDate = Calendar.getInstance().getTime(); //setze Anfragezeitpunkt als aktuelle Zeit
			// The departure time and arrival flag always come from routingHistory, overriding any
			// value set earlier through setDepartureTimestamp.
			tripRequestPool.setDepartureTime(routingHistory.getTimestamp());
			tripRequestPool.setIsArrival(routingHistory.isArrival());
			
			if (tripRequestListener != null) {
				if (updateCurrentPositionIfNecessary) {
					tripRequestListener.onTripCalculationStarted();
				}
			}
			
			boolean isViaCurrentPosition = false;
			for (Odv via : viaStops) {
				if (Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(via.getType())) {
					isViaCurrentPosition = true;
					break;
				}
			}
			
			// Origin, destination and every via are checked. If any is the current position, no
			// request is sent in this pass.
			if (updateCurrentPositionIfNecessary && 
				  (Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(origin.getType()) ||
					Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(destination.getType()) ||
					isViaCurrentPosition)) {

				// check if location provider is available
				if (GlobalDataManager.getInstance().locationServicesEnabled()) {
					// If location services are off, only an error is reported and no request is
					// made.
					GlobalDataManager.getInstance().startLocationListeners(currentPositionListener, 60000);
				}
				else {
					if (tripRequestListener != null) {
						tripRequestListener.onError(context.getString(R.string.no_location_services));
					}
				}

				return;
			}

			// The stop list is rebuilt on every request, in order: origin, non-placeholder vias,
			// destination. Placeholders are vias equal to a fresh Odv, as left by
			// removeViaStopData. A via mode of -1 becomes 107, the origin's default; the
			// destination always gets -1 and 0.
			tripRequestPool.clearStops();
			tripRequestPool.addStop(origin,originMot, 0);
			for (int i = 0; i < viaStops.size(); i++){
				if (!viaStops.get(i).equals(new Odv())) {
					tripRequestPool.addStop(viaStops.get(i),viaMots.get(i) == -1 ? 107 : viaMots.get(i),viaInterchangeDurations.get(i));	
				}
			}
			tripRequestPool.addStop(destination,-1, 0);

			// With this flag set, the origin mode also travels as the MOT_ORIGIN option; otherwise
			// an empty option map is sent.
			if (AppConfig.getInstance().Map_ShowLetterBased_Points) {
				HashMap<String,String> motOptions = new HashMap<String,String>();
				motOptions.put("MOT_ORIGIN", String.valueOf(originMot));
				tripRequestPool.request(motOptions);
			}
			else {
				tripRequestPool.request(new HashMap<String,String>());
			}
		}
	}
	
    /**
     * Checks stop at the first failure, show a long toast and return false. For example, origin
     * null with text "Main St" gives no_origin_selected. An origin named "A" while the field reads
     * "B" also gives no_origin_selected, unless the origin is the current position.
     */
    private boolean checkPreConditions() {
    	// check if origin is set -> otherwise show message and return false
    	if (origin == null && originInput.getText().length() > 0) {
			Toast.makeText(context, R.string.no_origin_selected, Toast.LENGTH_LONG).show();
			return false;
    	}
    	if (origin == null || originInput.getText().length() == 0) {
			Toast.makeText(context, R.string.no_origin_set, Toast.LENGTH_LONG).show();
			return false;
    	}
    	if (origin != null && 
    	    !origin.getFullName().equals(originInput.getText().toString()) && 
			!origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
			Toast.makeText(context, R.string.no_origin_selected, Toast.LENGTH_LONG).show();
			return false;
    	}
    	// check if destination is set -> otherwise show message and return false
    	if (destination == null && destinationInput.getText().length() > 0) {
			Toast.makeText(context, R.string.no_destination_selected, Toast.LENGTH_LONG).show();
			return false;
    	}
    	if (destination == null || destinationInput.getText().length() == 0) {
			Toast.makeText(context, R.string.no_destination_set, Toast.LENGTH_LONG).show();
			return false;
    	}
    	if (destination != null && 
        	!destination.getFullName().equals(destinationInput.getText().toString()) &&
            !destination.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			Toast.makeText(context, R.string.no_destination_selected, Toast.LENGTH_LONG).show();
			return false;
    	}    
    	//check if all vias are set -> otherwise show message and return false
    	int count = 0;
    	// count walks viaTextViews in step with viaStops. For a placeholder via, the text in its
    	// view must equal the placeholder's full name.
    	for (Odv via : viaStops) {
    		if (via.equals(new Odv())) {
    			if (!viaTextViews.get(count).getText().toString().equals(via.getFullName())) {
    				Toast.makeText(context, R.string.no_via_selected, Toast.LENGTH_LONG).show();
    				return false;
    			}
    		}
    		// A via whose full name is empty is reported as unset.
    		if (via.getFullName().equals("")) {
    			Toast.makeText(context, R.string.no_via_set, Toast.LENGTH_LONG).show();
    			return false;
			}
    		count++;
    	}
    	//check if origin and destination are identical
    	if (origin.equals(destination) && viaStops.size() == 0){
    		Toast.makeText(context, R.string.identical_origin_destination, Toast.LENGTH_LONG).show();
    		return false;
    	}
    	return true;    
	}

	/**
	 * Zeroes every duration but keeps the list length, so via indices stay aligned.
	 */
	public void resetViaInterchangeDurations() {
		for (int i = this.viaInterchangeDurations.size()-1; i >= 0; i--) {
	    	this.viaInterchangeDurations.set(i, 0l);
	    }
	}
    
	public String getCurrentTripRequestURL(){
		return tripRequestPool.getCurrentRequestURL();
	}

	public AutoCompleteTextViewWithIcon getOriginInput() {
		return originInput;
	}

	public void setOriginInput(AutoCompleteTextViewWithIcon originInput) {
		this.originInput = originInput;
	}

	public AutoCompleteTextViewWithIcon getDestinationInput() {
		return destinationInput;
	}

	public void setDestinationInput(AutoCompleteTextViewWithIcon destinationInput) {
		this.destinationInput = destinationInput;
	}
	
	@Override
	public void onNewTripsCalculated(List<Trip> calculatedTrips) {
		// A fresh list is made on every callback. If no tripRequestListener is set, it stays
		// empty.
		this.calculatedTrips = new ArrayList<Trip>();
		
		if (tripRequestListener != null){
			for (Trip trip : calculatedTrips){
				CyclePath cp = new CyclePath(trip,context);
				//order routes: insert walking and cycling routes at the beginning of list
				if (cp.isCycleTrip() || cp.isWalk()) {
					if (this.calculatedTrips.size() > 0) {
						this.calculatedTrips.add(0,cp);
					}
					else {
						this.calculatedTrips.add(cp);
					}
				}
				else {
					this.calculatedTrips.add(cp);
				}
			}
			tripRequestListener.onNewTripsCalculated((List<Trip>) this.calculatedTrips);
		}
	}

	@Override
	public void onError(String error) {
		if (tripRequestListener != null) {
			tripRequestListener.onError(error);
		}
	}

	public void setTripRequestListener(ITripRequestListener listener){
		this.tripRequestListener = listener;
	}

	@Override
	public void onRequestStarted(long departureTime, Odv origin, Odv destination) {
		if (tripRequestListener != null) {
			tripRequestListener.onRequestStarted(departureTime, origin, destination);
		}
	}
	
	public void abortTripCalculation(){
		tripRequestPool.abort();
	}

	/**
	 * Index 0 is the origin; index n is via n-1. For a via, an existing slot is overwritten,
	 * otherwise the value is inserted at n-1, which must not exceed the current viaMots size.
	 */
	public void setMot(int index, int mot){
		if (index == 0){
			this.originMot = mot;
		}
		else {
			if (viaMots.size() > index - 1){
				viaMots.set(index-1, mot);
			}
			else {
				viaMots.add(index - 1, mot);
			}
		}
	}
	
    /**
     * Overwrites the current origin, destination and origin mode with the values in
     * routingHistory. An input's text is only rewritten when it differs from the stop's full name.
     */
    public void fillPanel(TabbedRoutingActivity tabbedRoutingActivity) {
		origin = routingHistory.getOrigin();
		destination = routingHistory.getDestination();
		originMot = routingHistory.getOriginMot();
    	
    	if (origin != null && originInput.getText() != null && !originInput.getText().toString().equals(origin.getFullName()))  {
	    	// hack to avoid showing dropdown list
    		OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) originInput.getAdapter();
    		originInput.setAdapter((OdvListAdapterWithFiltering)null);
    		originInput.setText(origin.getFullName());
	    	originInput.setAdapter(adapter);
    	}
		if (destination != null && destinationInput.getText() != null &&  !destinationInput.getText().toString().equals(destination.getFullName())){
		    //  hack to avoid showing dropdown list
		    OdvListAdapterWithFiltering adapter = (OdvListAdapterWithFiltering) destinationInput.getAdapter();
		    destinationInput.setAdapter((OdvListAdapterWithFiltering)null);
		    destinationInput.setText(destination.getFullName());
		    destinationInput.setAdapter(adapter);
		}
		// Pushes the restored origin mode to the activity so its display matches the controller.
		tabbedRoutingActivity.setOriginMot(originMot);
    }

	/**
	 * Removes the entry at the same index from all four parallel lists, so later vias shift down
	 * by one.
	 */
	public void removeVia(int index){
		viaStops.remove(index);
		viaMots.remove(index);
		viaInterchangeDurations.remove(index);
		viaTextViews.remove(index);
	}
	
	/**
	 * replaces the via at the given index with an empty one and optionally removes it from the history
	 * @param id index of via
	 * @param updateHistory whether the history is updated as well
	 */
	public void removeViaStopData(int id, boolean updateHistory) {
		// Keeps the list length, so later vias keep their indices. Out-of-range ids are ignored,
		// and calculateTrips skips the placeholder.
		if (id > -1 && id < viaStops.size()){
			viaStops.set(id, new Odv());
			
			if (updateHistory) {
				routingHistory.removeViaStop(id);
			}
		}
	}
	
	public void initViaTextView(AutoCompleteTextViewWithIcon viaTextView, Odv via, int mot, long interchangeDuration){
		initViaTextView(viaTextView, via, mot, interchangeDuration, null);
	}
	
	public void initViaTextView(AutoCompleteTextViewWithIcon viaTextView, Odv via, int mot, long interchangeDuration, OdvSelectionHandler handler) {
		// A placeholder via leaves the view's text untouched.
		if (!via.equals(new Odv())) {
			viaTextView.setText(via.getFullName());
		}

		viaTextView.addTextChangedListener(new OdvInputTextWatcher(viaTextView));
		final OdvListAdapterWithFiltering adapter = new OdvListAdapterWithFiltering(context, viaTextView, recentOdvsProvider);
		
		if (handler == null) {
			// viaStops.size() is read before the append below, so it equals the index this via is
			// about to take.
			adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, new ViaSelectedHandler(viaStops.size()), viaTextView, adapter));
		}
		else {
			adapter.setViewOnClickListener(new OdvAdapterOnClickListener(context, handler, viaTextView, adapter));
		}
		
		viaTextView.setAdapter(adapter);
		// Built with true, so touching a via input also runs the origin-only cleanup in
		// OdvInputOnTouchListener.
		viaTextView.setOnTouchListener(new OdvInputOnTouchListener(true));
		
		this.viaStops.add(via);
		this.viaMots.add(mot);
		this.viaTextViews.add(viaTextView); 
		
		// -1 means use the stored preference in minutes, falling back to "0". Both branches
		// convert minutes to milliseconds, e.g. 5 becomes 300000. A non-numeric preference makes
		// Long.valueOf throw NumberFormatException.
		if (interchangeDuration == -1) {
			String defaultInterchangeDuration = ProfileManager.getInstance().getMyPreferences().getString("prefs_key_interchange_duration", "0");
			viaInterchangeDurations.add(Long.valueOf(Long.valueOf(defaultInterchangeDuration)*(60*1000)));
		}
		else {
			viaInterchangeDurations.add(interchangeDuration*(60*1000));
		}
	}
	
	/**
	 * update mot in panel and (optionally) in history
	 * @param index index of via in view
	 * @param mot new mot of via in view and (if updateHistory == true) in history
	 */
	public void updateMot(int index, int mot) {
		updateMot(index, mot, false);
	}
	
	/**
	 * The panel list is updated unconditionally and throws for an index outside viaMots. The
	 * history entry is changed only when the index is within the history's via list.
	 */
	public void updateMot(int index, int mot, boolean updateHistory) {
		this.viaMots.set(index, mot);
	
		//update history if required
		if (updateHistory && index > -1 && index < this.routingHistory.getVias().size()) {
			((ViaStop) this.routingHistory.getVias().get(index)).mot = mot;
		}
	}
	
	public void updateInterchangeDuration(int index, long duration) {
		updateInterchangeDuration(index, duration, false);
	}
	
	/**
	 * Stores the duration as given, without the minute-to-millisecond conversion that
	 * initViaTextView and addVia apply.
	 */
	public void updateInterchangeDuration(int index, long duration, boolean updateHistory) {
		this.viaInterchangeDurations.set(index, duration);
		
		//update history if required
		if (updateHistory && index > -1 && index < this.routingHistory.getVias().size()) {
			((ViaStop) this.routingHistory.getVias().get(index)).interchangeDuration = duration;
		}
	}

	/**
	 * These values last only until the next calculateTrips, which sets both again from
	 * routingHistory.
	 */
	public void setDepartureTimestamp(long timestamp, boolean isArrival) {
		this.tripRequestPool.setDepartureTime(timestamp);
		this.tripRequestPool.setIsArrival(isArrival);
	}

	class DestinationSelectedHandler implements OdvSelectionHandler {
		public void onClick(Odv selectedOdv, View view) {
			// The field keeps the result of copy(), while the recent-ODV provider receives the
			// selected object itself.
			destination = selectedOdv.copy();
			if (recentOdvsProvider != null) {
				recentOdvsProvider.updateLastOdv(selectedOdv);
			}
		}
	}
	
	class ViaSelectedHandler implements OdvSelectionHandler {
		/**
		 * Fixed when the handler is built, so it does not follow index shifts caused by removeVia
		 * or addVia.
		 */
		int index = 0;
		
	    public ViaSelectedHandler(int index){
	      this.index = index;
	    }
		public void onClick(Odv selectedOdv, View view) {
			viaStops.set(this.index, selectedOdv.copy());
			if (recentOdvsProvider != null) {
				recentOdvsProvider.updateLastOdv(selectedOdv);
			}
		}
	}
	
	class OriginSelectedHandler implements OdvSelectionHandler {
		public void onClick(Odv selectedOdv, View view) {
			origin = selectedOdv.copy();
			if (recentOdvsProvider != null) {
				recentOdvsProvider.updateLastOdv(selectedOdv);
			}
		}
	}
	
	private StopFinderRequest originInputStopFinderRequest;
	protected GlobalDataManager.CurrentOdvListener originInputCurrentOdvListener;
	
	/**
	 * Origin and destination are only filled where still null. The origin mode is taken together
	 * with the origin, never on its own.
	 */
	public void setRoutingHistory(RoutingHistory routingHistory) {
		this.routingHistory = routingHistory;
		
		if (origin == null) {
			origin = routingHistory.origin;
			originMot = routingHistory.getOriginMot();  
		}
		if (destination == null){ 
			destination = routingHistory.destination;
		}
    }
    
    /**
     * Completes the first pass of calculateTrips. Each current-position stop gets the new fix's
     * coordinates before the request is made.
     */
    GlobalDataManager.CurrentOdvListener currentPositionListener = new GlobalDataManager.CurrentOdvListener() {		
  		@Override
  		public void onUpdatesStopped() {
  			if (tripRequestListener != null) {
  				tripRequestListener.onError(context.getString(R.string.determine_current_position_failed));
  			}
  		}
  		@Override
  		public void onNewCurrentOdv(Odv current) {
  			if (Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(origin.getType())) {
  				origin.setCoordX(current.getCoordX());
  				origin.setCoordY(current.getCoordY());
  			}
  			if (Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(destination.getType())) {
  				destination.setCoordX(current.getCoordX());
  				destination.setCoordY(current.getCoordY());
  			}
  			for (Odv via : viaStops) {
  				if (Odv.TYPE_ODV_CURRENT_POSITION.equalsIgnoreCase(via.getType())) {
  					via.setCoordX(current.getCoordX());
  					via.setCoordY(current.getCoordY());
	  			}
  			}
  			
  			// Unregistering before calculateTrips(false) means one location fix triggers one
  			// request; false prevents another location round.
  			GlobalDataManager.getInstance().removeLocationListener(this, false);
  			calculateTrips(false);
  		}
  	};

	/**
	 * Placeholder vias left by removeViaStopData are included in the count.
	 */
	public int getNumberOfVias(){
		return viaStops.size();
	}

	public long getInterchangeDuration(int viaIndex) {
		return viaInterchangeDurations.get(viaIndex);
	}
    
    /**
     * Methode wird im UI-Thread aufgerufen
     *
     */
    class OdvInputOnTouchListener implements View.OnTouchListener {

    	/**
    	 * True makes a touch also stop the origin's pending location lookup and stop-finder
    	 * request, and restore the origin hint.
    	 */
    	boolean originInputListener = false;

    	public OdvInputOnTouchListener(boolean originInputListener) {
    		this.originInputListener = originInputListener;
    	}
    	
    	public boolean onTouch(View v, MotionEvent event) {
    		if (event.getAction() == MotionEvent.ACTION_UP) {
    			if (originInputListener) {
					if (originInputCurrentOdvListener != null) {
		        		GlobalDataManager.getInstance().removeLocationListener(originInputCurrentOdvListener, false);
		        		originInputCurrentOdvListener = null;
		        		originInput.setHint(R.string.routing_activity_origin_input_hint);
					}
					if (originInputStopFinderRequest != null) {
						originInputStopFinderRequest.abort();
						originInputStopFinderRequest = null;
					}
    			}
				AutoCompleteTextViewWithIcon textview = (AutoCompleteTextViewWithIcon) v;
				int size = textview.length();
				// Filtering with an empty string on an empty field fills the adapter without typed
				// input.
				if (size == 0) {
					((OdvListAdapterWithFiltering)textview.getAdapter()).getFilter().filter("");
				}
    		}
    		// Returning false lets the view handle the touch as usual.
    		return false;
    	}
    }

    public ArrayList<Trip> getCalculatedTrips() {
		return calculatedTrips;
	}

	public void setCalculatedTrips(ArrayList<Trip> calculatedTrips) {
		this.calculatedTrips = calculatedTrips;
	}

	public RoutingHistory getRoutingHistory() {
		return routingHistory;
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	/**
	 * Returns the live list, so callers' changes affect the next request.
	 */
	public List<Odv> getViaStops() {
		return viaStops;
	}

	public int getViaMot(int viaIndex) {
		return viaMots.get(viaIndex);
	}

	/**
	 * An index of -1 is ignored. With updateHistory, the history gets a new ViaStop built from
	 * this via's current mode and interchange duration.
	 */
	public void setViaStop(int index, Odv via, boolean updateHistory) {
		//replace via at specific position
		if (index != -1) { 
			viaStops.set(index, via);
			
			if (updateHistory) {
				ViaStop viastop = new ViaStop();
				viastop.index = index;
				viastop.stop = via;
				viastop.mot = viaMots.get(index);
				viastop.interchangeDuration = viaInterchangeDurations.get(index);
				this.routingHistory.insertVia(index, viastop);
			}
		}
	}

	public List<TextView> getViaTextViews() {
		return viaTextViews;
	}

	public void setViaTextViews(List<TextView> viaTextViews) {
		this.viaTextViews = viaTextViews;
	}

	public int getOriginMot() {
		return originMot;
	}

	/**
	 * Inserts into the stops, modes and durations lists only; viaTextViews is left unchanged. A
	 * duration of -1 reads the preference with a fallback of "10" minutes. Both branches convert
	 * minutes to milliseconds.
	 */
	public void addVia(int index, Odv via, int mot, long interchangeDuration) {
		this.viaStops.add(index, via);
		this.viaMots.add(index, mot);
		
		if (interchangeDuration == -1) {
			String defaultInterchangeDuration = ProfileManager.getInstance().getMyPreferences().getString("prefs_key_interchange_duration", "10");
			viaInterchangeDurations.add(index, Long.valueOf(Long.valueOf(defaultInterchangeDuration)*(60*1000)));
		}
		else {
			viaInterchangeDurations.add(index, interchangeDuration*(60*1000));
		}
	}
}
