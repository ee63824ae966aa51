/*
 * Hosts the routing tab inside a parent MainScreen activity. It keeps mainScreen.mainControlList
 * (origin first, destination last, vias between) in step with routingController, and starts a trip
 * recalculation when points are picked, dragged or reordered from the map. Recalculations started
 * from the map set routingController.isCalledFromMap, which makes onNewTripsCalculated and
 * onTripSelected pick a trip and switch straight to the map and results instead of deferring to
 * the base class. A shown trip's elevation profile comes from one of three sources: a server
 * request for official paths, cached files under baseDir for custom trips, or a trip elevation
 * request; figures fill text views and two images load into shared image views. Points moved
 * between tabs travel through GlobalDataManager keys read in onResume, and the isOutOfMemory flag
 * and elevationDrawable are shared between loadImage and its callers, which check the flag right
 * after each call.
 */
package com.ixvatro.VVSCyclePlanner;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.VVSCyclePlanner.controllers.DialogListViewAdapter;
import com.ixvatro.VVSCyclePlanner.controllers.TransportationPoint;
import com.ixvatro.VVSCyclePlanner.ui.VVSRoutingPanel;
import com.ixvatro.VVSCyclePlanner.ui.VVSRoutingResultPage;
import com.ixvatro.VVSCyclePlanner.ui.VVSTabbedSettings;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.controllers.routing.RoutingHistory;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.template.TabbedRoutingActivity;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequest;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;
import com.ixvatro.efa.profile.ProfileManager;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VVSTabbedRoutingActivity extends
		TabbedRoutingActivity implements CycleMap.CycleMapListener, CycleMapController.ElevationButtonOnControlBarDelegate
{
	Trip selectedTrip;
	/**
	 * Index into calculatedTrips of the trip shown on the title bar; -1 means none yet, and
	 * onNewTripsCalculated turns any out-of-range value into 0.
	 */
	int shownRouteOnBar = -1;
	HttpGetRequest runningRequest = null;
	protected boolean mapControlsAreVisible = true;
	/**
	 * True until movePointIcon builds the drag icon for the current gesture; reCalculate sets it
	 * back so the next drag builds a fresh icon.
	 */
	protected boolean firstTime = true;
	protected ImageView iconPoint;
	protected int mapFrameHeight;
	private FrameLayout frameLayoutForDrag;
	protected Odv draggedOdv;
	
	public ArrayList<TransportationPoint> transportationPoints;
	public ArrayList<Integer> transportationMots;
	public List<Trip> calculatedTrips;
	/**
	 * One decimal place, e.g. 12.8 for a length of 12800 scaled by 0.001.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#0.0");
	private LinearLayout layout;
	private ArrayList<Odv> pathStops;
	private Odv shownElevationProfilePoint;
	private RelativeLayout rl;
	PointLayer.TooltipDialogDelegate mDelegate;
	private DragSortListView lv;
	private int windowWidth;
	private int windowHeight;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private double routeLength;
	private RelativeLayout barLayout;
	private DisplayMetrics displayMetrics;
	private VVSRoutingPanel vvsRoutingpanel;
	
	private Drawable elevationDrawable;
	private LinearLayout topProfile;
	/**
	 * Set when a bitmap load runs out of memory; callers read and reset it so the axis image is
	 * skipped after a failed profile image.
	 */
	private boolean isOutOfMemory;
	private Bitmap elevationBitmap;
	private RelativeLayout topElevationProfileLayout;
	private ScrollView downElevationProfileLayout;
	private ImageView elevationXY;
	private ImageView upArrowButton;
	private ImageView downArrowButton;
	private RelativeLayout elevationProfileMainLayout;
	private ImageView elevationProfilePic;
	private ImageView closeElevationProfileButton;
	private File baseDir;
	private Context context;
	ElevationData elevationData;
	protected int topElevationProfileHeight;
	protected int finalElevationGraphicWidth;
	protected int finalElevationGraphicHeight;
	/**
	 * Becomes the last folder name of baseDir, e.g. cyclepaths/1.
	 */
	protected int VERSION = 1 ;
    public static final String ELEVATION_PROFILE_CLICK_TAG = "ELEVATION_PROFILE_CLICK_TAG";
    public String TripPreferences;
    /**
     * Point list handed over by openSettings and given to the routing panel in the next onResume,
     * then cleared.
     */
    ArrayList<TransportationPoint> pointList;
    public MainScreen mainScreen;
    /**
     * When set, onPause hands mainScreen.comingActivity to the map activity once and clears the
     * flag.
     */
    public boolean turnToEmptyMap = false;
    
	@Override
	protected void actionAfterRoutingDialogSelected(Odv storageOdv)
	{
		// The Odv's first tag picks its role: origin replaces slot 0 of the main list, destination
		// replaces the last slot, and a via goes to routingController at position 0 with mot value
		// 107 and -1L but is not added to the main list. Any other tag changes nothing there but
		// still triggers the map-style recalculation and history update.
		String tag = storageOdv.getTags().get(0);
    	if ("TAG_ORIGIN".equals(tag))
    	{
    		routingController.setOrigin(storageOdv);
    		addPointToMainControlList(0, storageOdv);
    	}	
    	else if ("TAG_DESTINATION".equals(tag)) 
    	{
    		routingController.setDestination(storageOdv);
    		addPointToMainControlList(mainScreen.mainControlList.size()-1, storageOdv);
    	}
    	else if ("TAG_VIA".equals(tag)) 
    	{
    		routingController.addVia(0, storageOdv, 107, -1L);
    	}
    	Log.i("KA", "After routing dialog");
    	routingController.isCalledFromMap = true;
    	routingController.calculateTrips(true);
    	routingController.updateHistory();		
	}
	
	@Override
	public void adjustTextSize(Button mapButton) 
	{
		super.adjustTextSize(mapButton);
		// A button labelled with the map string is hidden entirely; every other button keeps the
		// base class sizing and is then set to 15sp.
		if(mapButton.getText().equals(getResources().getString(R.string.map)))
		{
			mapButton.setVisibility(View.GONE);
		}
		else
			mapButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

	}
	
	/**
	 * At or past the end it inserts, otherwise it overwrites. With two entries, index 1 replaces
	 * the destination and index 2 appends; an index above the size makes ArrayList.add throw
	 * IndexOutOfBoundsException.
	 */
	public void addPointToMainControlList(int index, Odv storageOdv) {
		if (mainScreen.mainControlList.size() <= index)
			mainScreen.mainControlList.add(index, storageOdv);
		else
			mainScreen.mainControlList.set(index, storageOdv);
	}

	/**
	 * Appends after the current last entry, so onResume removes the destination first when
	 * inserting a via.
	 */
	public void addPointToMainControlList(Odv storageOdv) {
		mainScreen.mainControlList.add(storageOdv);
	}
	
	/**
	 * Changes the currently shown trip and updates the title of the trip/map page.
	 * The cycle map is updated also.
	 */
	private void changeShownCyclePathFromCalculatedTrips()
	{
		// The old profile image is dropped before shownRouteOnBar is read, which must already be a
		// valid index into calculatedTrips.
		cleanElevationProfileImage();
		
		shownTrip = (CyclePath)calculatedTrips.get(shownRouteOnBar);
		
		setRouteTitleBarText(shownTrip);
		
		changeShownTripVisuals();
		
		cycleMap.onResume(shownTrip);
		
		// Both image views are emptied so the new trip does not show the previous trip's images
		// while its own load.
		elevationProfilePic.setImageDrawable(null);
		elevationXY.setImageDrawable(null);
		
		elevationProfileLoader();
	}

	private void changeShownTripVisuals() 
	{
		// These tags are what reCalculate later reads from previous.getTags().get(0) to tell
		// origin from destination after a drag.
		shownTrip.getOrigin().addTag("TAG_ORIGIN");
		shownTrip.getDestination().addTag("TAG_DESTINATION");
		//adding the custom destination image
		Drawable db = getResources().getDrawable(R.drawable.destination_b);
		// The cast needs destination_b to be a bitmap resource; any other drawable type throws
		// ClassCastException.
		Bitmap bp = ((BitmapDrawable)db).getBitmap();		
		shownTrip.getDestination().setIcon(bp);
	}
	
	private void cleanElevationProfileImage(){
		if(elevationProfilePic != null)
		{
			// Clearing the field as well as the view's reference leaves the bitmap unreferenced
			// here before the collection hint.
			elevationDrawable = null;
			elevationProfilePic.setImageDrawable(null);
			System.gc();
		}
	}
	
	protected void cleanViaStops(){
		// Removes the first via until none remain; this only ends because removeVia(0) shrinks the
		// list returned by getViaTextViews.
		while (this.routingController.getViaTextViews().size() > 0){			
			this.routingController.removeVia(0);
		}
	}	
	
	@Override
	public void elevationButtonClicked() {
		elevationProfileMainLayout.setVisibility(View.VISIBLE);
		// The axis image is shown only when a profile image has already loaded, so a failed or
		// pending load leaves it hidden.
		if(elevationProfilePic.getDrawable()!=null)
		{
			elevationXY.setVisibility(View.VISIBLE);			
		}
	}

	public void elevationProfileLoader(){
		// Data already stored on the trip is shown at once, yet the loading below still runs and
		// shows the data again when it arrives.
		if(shownTrip.getElevationData()!=null){
			showElevationInformation(null);
		}
		if(shownTrip.isOfficialCyclePath()){
			startElevationRequest();
		}
		else{
			
			// Custom trips are cached as three files named after the trip id under
			// baseDir/customTrips: id.elevation holds the response XML, id_elevation.png the
			// profile and id_elevationaxis.png the axis.
			final File dir = new File(baseDir, "customTrips");			
            final File f = new File(dir,shownTrip.getId() + ".elevation");
			
            if(f.exists()){				
				// Reading and parsing run off the UI thread; each view update is posted back with
				// runOnUiThread.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						File file;
						String xml = Utils.readFromFile(f);
						if (xml != null) {
							final ElevationData data = new ElevationData();
							ElevationRequestResponseHandler elevHandler = new ElevationRequestResponseHandler(data);
							// The handler fills data while the XML is parsed, so data is complete
							// before it is stored on the trip and shown.
							HttpRequest.parseXmlResponse(xml.getBytes(), elevHandler);							
							shownTrip.setElevationData(data);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showElevationInformation(data);
								}
							});
							try{
								file = new File(dir,shownTrip.getId() + "_elevation.png");
								loadImage(file, elevationProfilePic);
							}catch (OutOfMemoryError e) {
								e.printStackTrace();
								isOutOfMemory = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										TextView warning = (TextView)topProfile.findViewById(R.id.waitingView);
										warning.setText(R.string.elevation_image_too_big);
									}
								});
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							// The axis image loads only after the profile image loaded without
							// running out of memory; the flag is reset here so the next load
							// starts clean.
							if (isOutOfMemory) {
								isOutOfMemory = false;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										elevationXY.setImageDrawable(null);
										TextView warning = (TextView)topProfile.findViewById(R.id.waitingView);
										warning.setText(R.string.elevation_image_too_big);
									}
								});
							}
							else{
								file = new File(dir,shownTrip.getId() + "_elevationaxis.png");
								try
								{
									loadImage(file, elevationXY);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				});
				t.start();
			}
			else
				startTripRequest();
		}
	}

	/**
	 * Sets shownRouteOnBar to the index of the selected trip if it is one of the calculated trips.
	 */
	private void getCalculatedTrips() {
		// Matching uses ==, so only the very same Trip object counts; when none matches,
		// shownRouteOnBar keeps its old value.
		if (calculatedTrips != null) 
		{			
			for (int i = 0; i < calculatedTrips.size(); i++) 
			{
				if (calculatedTrips.get(i) == selectedTrip) 
				{
					shownRouteOnBar = i;
					return;
				}
			}
		}
	}

	public Trip getSelectedTrip() {
		return selectedTrip;
	}

	public RoutingHistory getRoutingHistory() {
		return routingHistory;
	}

	public boolean isComingFromFavouriteTab() {
		return comingFromFavoriteTab;
	}

	/**
	 * An OutOfMemoryError is caught here; it sets isOutOfMemory and shows the warning. Callers
	 * check that flag afterwards. The posted runnable shows the drawable held when it was posted.
	 */
	protected void loadImage(File file, ImageView imageView) throws Exception
	{
		try
		{
			// Decoding may run on a worker thread; only the view update is posted to the view.
			elevationDrawable = new BitmapDrawable(getResources(), ImageHelper.loadBitmap(file));
		}
		catch (OutOfMemoryError e) 
		{
			e.printStackTrace();
			isOutOfMemory = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView warning = (TextView)topProfile.findViewById(R.id.waitingView);
					warning.setText(R.string.elevation_image_too_big);
				}
			});
		}
		if (elevationDrawable != null) 
		{
			imageView.post(new Runnable() 
			{
				public void run() 
				{	
					imageView.setImageDrawable(drawable);
				}
				// Two loads run back to back through the same elevationDrawable field, profile
				// first and axis second, so each posted runnable needs its own copy taken when it
				// is built.
				private final Drawable drawable = elevationDrawable;
			});
		}
	}
	   
	/**
	 * Same steps as the File overload, but the bitmap comes from ImageHelper.loadBitmap(String);
	 * callers pass a base URL joined with a name taken from ElevationData.
	 */
	protected void loadImage(String file, ImageView imageView) throws Exception
	{
		try
		{
			elevationDrawable = new BitmapDrawable(getResources(), ImageHelper.loadBitmap(file));
		}
		catch (OutOfMemoryError e) 
		{
			e.printStackTrace();
			isOutOfMemory = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView warning = (TextView)topProfile.findViewById(R.id.waitingView);
					warning.setText(R.string.elevation_image_too_big);
				}
			});
		}
		if (elevationDrawable != null) 
		{
			imageView.post(new Runnable() 
			{
			    public void run() 
			    {
			    	imageView.setImageDrawable(drawable);
			    }
			    private final Drawable drawable = elevationDrawable;
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 23 with a result resets the main list to an empty origin and destination
		// and drops every via from both the controller and the routing history, before the base
		// class handles the result.
		if (requestCode == 23 && data!= null ) 
		{
			mainScreen.mainControlList = new ArrayList<Odv>();
			mainScreen.mainControlList.add(new Odv());
			mainScreen.mainControlList.add(new Odv());
			cleanViaStops();
			// Each pass removes the first via stop of the history until its via list is empty.
			while (routingController.getRoutingHistory().getVias().size()>0) 
			{
				routingController.getRoutingHistory().removeViaStop(0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClicked() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("KA", "onCreate Routing");		
		// getParent() must be the MainScreen hosting this tab, since its fields are written next;
		// both references are set before super.onCreate runs.
		mainScreen = (MainScreen)getParent();

		context = this;
		mainScreen.routingActivity = this;
		mainScreen.comingActivity = this;
		super.onCreate(savedInstanceState);
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		windowHeight = getWindowManager().getDefaultDisplay().getHeight();

		displayMetrics = getResources().getDisplayMetrics();
        // Elevation files live under the app's external files directory in cyclepaths/VERSION,
        // here cyclepaths/1.
        baseDir = new File(new File(context.getExternalFilesDir(null),"cyclepaths"),"" + VERSION);
       
        // The delegate drives dragging a point on the map: movePointIcon follows the finger,
        // reCalculate runs on release, and showTripStopsDialog opens the stop list.
        mDelegate = new PointLayer.TooltipDialogDelegate() 
		{
        	int prevX;
        	int prevY;
        	
			@Override
			public void movePointIcon(Bitmap closest, MotionEvent ev, Odv odv) 
			{
				// the dragged icon is created on the first move event
				if (firstTime == true) 
				{
					firstTime = false;
					iconPoint = new ImageView(context);		

                	draggedOdv = odv;              
					// The icon is the nearest marker bitmap scaled by 1.5, e.g. 40 by 60 pixels
					// becomes 60 by 90.
					iconPoint.setImageBitmap( Bitmap.createScaledBitmap(closest, (int)(closest.getWidth() * 1.5), (int)(closest.getHeight() * 1.5), true));
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					iconPoint.setLayoutParams(lp);				
					frameLayoutForDrag.addView(iconPoint);
				}

				// Only ACTION_MOVE repositions the icon; other actions reach this line but leave
				// the margins unchanged.
				FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) iconPoint.getLayoutParams();
				switch (ev.getAction()) 
				{
				case MotionEvent.ACTION_MOVE:

                	int x_cord = (int) ev.getRawX();
                	int y_cord = (int) ev.getRawY();
                	// Raw screen coordinates are capped at the window size taken in onCreate so
                	// the icon is not placed past the right or bottom edge.
                	if (x_cord > windowWidth) 
                	{
                		x_cord = windowWidth;
                	}

                	if (y_cord > windowHeight) 
                	{
                		y_cord = windowHeight;
                	}

                	// At density 1.5 the icon's left edge sits on the finger; elsewhere it shifts
                	// left by half the icon height. With height 60 and a touch at 300, 800 the
                	// second case gives left 270 and top 800 - 90 = 710.
                	if (displayMetrics.density == 1.5) 
                	{
                		par.leftMargin = x_cord ;
                		par.topMargin = y_cord - (int) (1.5 * iconPoint.getHeight()) ;
                	}
                	else 
                	{
                		Log.e("KA", "Width:" + iconPoint.getWidth() + " , height: " + iconPoint.getHeight());
                		par.leftMargin = x_cord - (int) (iconPoint.getHeight() / 2.0) ;
                		par.topMargin = y_cord - (int) (1.5 * iconPoint.getHeight()) ;
                	}               	
                	iconPoint.setLayoutParams(par);
					break;
				}
			}

			@Override
			public void reCalculate(Odv odv, Odv previous) 
			{
				cleanElevationProfileImage();
				firstTime = true;	
				// A copy is renamed and stored, so the dragged Odv itself is left as it was.
				final Odv storageOdv = odv.copy();
        	    String mapName = AppConfig.getInstance().Map_Name;            
        		// The StopFinderRequest looks up names for the dropped coordinates; only the first
        		// match is used, and with no match or an abort nothing is recalculated.
        		StopFinderRequest nameVerifier = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), mapName, true, new IHttpListener() {
        			
        			@Override
        			public void onResponseReceived(HttpRequest sender) 
        			{
        				List<Odv> odvs = ((StopFinderRequest)sender).getPossibleMatches();
        				if (odvs!= null && !odvs.isEmpty()) 
        				{
        					storageOdv.setName(odvs.get(0).getName());
        					storageOdv.setPlaceName(odvs.get(0).getPlaceName());
        					for (int i=0;i<controlList.size();i++) 
        					{
        						// A control point is replaced when it lies within 100 of the
        						// pre-drag position, in the units distanceTo returns, or shares
        						// its ID; position 0 becomes the origin, the last position the
        						// destination and any other position i the via at i - 1.
        						if(controlList.get(i).distanceTo(previous) < 100 || previous.getID().equals(controlList.get(i).getID())) 
        						{
        							if (i == 0) 
        							{
        								routingController.setOrigin(storageOdv);
                    					addPointToMainControlList(0, storageOdv);
        							}
        							else if (i == controlList.size() - 1)
        							{
        								routingController.setDestination(storageOdv);
        								addPointToMainControlList(mainScreen.mainControlList.size()-1, storageOdv);
        							}
        							else 
        							{
        								routingController.getViaStops().set(i - 1, storageOdv);
        							}	
        							
        						}
        					}    					
        					routingController.isCalledFromMap = true;
        					routingController.calculateTrips(true);
        					routingController.updateHistory();
        				}
        			}
        			@Override
        			public void onAborted(HttpRequest sender) 
        			{}

        			@Override
        			public void onContentUpdate(HttpRequest sender) {
        			}
        		});
        		nameVerifier.start();
			}

			@Override
			public void showTripStopsDialog(Odv odv) 
			{
				showTripDialog(odv);			
			}
		};
	}

	@Override
	public void onNewTripsCalculated(List<Trip> calculatedTrips) 
	{	
		// Calculations started from the map are handled here; all others go to the base class.
		if (routingController.isCalledFromMap) 
		{

			this.calculatedTrips = calculatedTrips;

			// e.g. three trips with shownRouteOnBar at 5, or at -1, both give 0.
			if (calculatedTrips.size() <= shownRouteOnBar || shownRouteOnBar < 0)
				shownRouteOnBar = 0;

			if (calculatedTrips.size() == 0) 
			{
				// With no trip, the map activity is told the recalculation stopped, the inherited
				// dialog closes and a toast explains.
				runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						((VVSTabbedMyPlaceActivity)mainScreen.oneMapActivity).recalculationInterrupted();
						if(dialog.isShowing())
						{
							dialog.dismiss();
						}
						Toast.makeText(getApplicationContext(), R.string.no_trip_found, Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				// selectPreviousShownTripType is reached only when the list is non-empty, which
				// its calls to calculatedTrips.get rely on.
				onTripSelected(selectPreviousShownTripType());
			}		
		}	
		else
			super.onNewTripsCalculated(calculatedTrips);		
	}
	
	/**
	 * Tries to keep showing the same kind of trip the map tab showed before recalculating, using
	 * the type and description the map activity stored.
	 */
	private Trip selectPreviousShownTripType() 
	{	
		String shownTripType = ((VVSTabbedMyPlaceActivity)mainScreen.oneMapActivity).shownTripType;
		String shownTripDescription = ((VVSTabbedMyPlaceActivity)mainScreen.oneMapActivity).shownTripDescription;
		if(shownTripDescription == null||"".equals(shownTripDescription)){
			// PUBLIC_TRANSPORT returns the first trip tagged that way, falling back to the first
			// trip of the list.
			if("PUBLIC_TRANSPORT".equals(shownTripType)){
				for (Trip trip : calculatedTrips) 
				{
					if(shownTripType.equals(trip.getTag()))
					{
						return trip;
					}
				}
			}
			else if("EPIC_RULE".equals(shownTripType))
			{
				// For EPIC_RULE the first trip of the list is returned both when a tagged trip
				// exists and when none does.
				for (Trip trip : calculatedTrips) 
				{
					if(shownTripType.equals(trip.getTag()))
					{
						return calculatedTrips.get(0);
					}
				}
			}
			else
			{
				// Any other type keeps the index shown on the bar, clamped to 0 when out of range.
				if (calculatedTrips.size() <= shownRouteOnBar || shownRouteOnBar < 0)
					shownRouteOnBar = 0;
				return calculatedTrips.get(shownRouteOnBar);
			}
		}
		else
		{
			// With a description, the first trip whose CyclePath title contains it is chosen; this
			// cast needs every trip to be a CyclePath.
			for (Trip trip : calculatedTrips) 
			{
				String title = ((CyclePath)trip).getTitle();
				if (title.contains(shownTripDescription)) 
				{
					return trip;
				}	
			}
		}
		return calculatedTrips.get(0);
	}
	
	@Override
	protected void onPause() 
	{	
		// The routing history takes its origin and destination from the main list's ends each time
		// the tab is left.
		refreshRoutingHistory();
		if (turnToEmptyMap) 
		{
			turnToEmptyMap = false;
			mainScreen.comingActivity = mainScreen.oneMapActivity;			
		}
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		// A point chosen on the map as a via arrives under this key and is inserted before the
		// destination, so O, D becomes O, V, D. Only the via case removes the key.
		Odv odvFromMap =(Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdvFromMap");
		
		if(odvFromMap != null)
		{
			String tag = odvFromMap.getTags().get(0);
			if("TAG_VIA".equals(tag))
			{
				Odv temp = removePointFromControlList(mainScreen.mainControlList.size()-1);
				addPointToMainControlList(odvFromMap);
				addPointToMainControlList(temp);
				GlobalDataManager.getInstance().removeGlobalValue("SelectedOdvFromMap");
			}						
		}
		
		// A point moved on the map arrives under this key with its role as first tag; a via also
		// carries its list index as second tag, e.g. "2" overwrites entry 2 of a four-entry list.
		odvFromMap =(Odv) GlobalDataManager.getInstance().getGlobalValue("RecalculatedOdvFromMap");
		
		if(odvFromMap != null)
		{
			String tag = odvFromMap.getTags().get(0);
			if ("TAG_VIA".equals(tag)) 
			{
				addPointToMainControlList(Integer.valueOf(odvFromMap.getTags().get(1)), odvFromMap);
			}
			else if ("TAG_ORIGIN".equals(tag)) 
			{
				addPointToMainControlList(0, odvFromMap);
			}
			else if ("TAG_DESTINATION".equals(tag)) 
			{
				addPointToMainControlList(mainScreen.mainControlList.size()-1, odvFromMap);
			}
			
			GlobalDataManager.getInstance().removeGlobalValue("RecalculatedOdvFromMap");
		}		
			
		super.onResume();
		
		vvsRoutingpanel = ((VVSRoutingPanel)routingPanel);
		// A point list saved by openSettings is applied once the panel is available again after
		// super.onResume.
		if (pointList != null)
		{
			vvsRoutingpanel.setAndRefreshList(pointList);
			pointList = null;
		}
	}

	@Override
	public void onRoutingHistoryClicked() 
	{
		super.onRoutingHistoryClicked();
	}

	@Override
	public void onTooltipClicked(Tooltip tooltip) 
	{
	}
	
	@Override
	public void onTripCalculationStarted() 
	{
		// Clearing and then requesting focus takes focus off whichever field of the panel had it
		// before the calculation.
		if (getCurrentState() == STATE_PANEL) 
		{
			routingPanel.clearFocus();
			routingPanel.requestFocus();			
		}	
		vvsRoutingpanel = ((VVSRoutingPanel)routingPanel);
		// The panel's point list is taken only the first time; later calls reuse it.
		if (transportationPoints == null) 
			transportationPoints = vvsRoutingpanel.transportationPoints;
		transportationMots = new ArrayList<Integer>();
		if (vvsRoutingpanel != null) 
		{
			if (!routingController.isCalledFromMap) 
			{
				// The current ExcludedBatch value is saved as TripType unless it already is "2",
				// and when the main list holds more than two entries it is forced to "2"; e.g. "0"
				// with three entries leaves TripType "0" and ExcludedBatch "2". reCalculate and
				// recalculateFromMapDialog repeat this step.
				String type = ProfileManager.getInstance().getStatePreference("TripRequestPool.ExcludedBatch");
	    		if (!"2".equals(type)) 
	    		{
	    			ProfileManager.getInstance().getMyPreferences().edit().putString("TripType", type).commit();
				}
	    		if (mainScreen.mainControlList.size() > 2) 
	    		{
			    	ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "2");	
				}
				// Point i carries the mode used to reach it, so it sets segment i - 1; points A,
				// B, C give setMot(0, B's mode) and setMot(1, C's mode).
				for (int i = 1; i < transportationPoints.size(); i++) 
				{
					routingController.setMot(i-1, transportationPoints.get(i).comingFromMot);
					transportationMots.add(transportationPoints.get(i).comingFromMot);
				}
				routingController.getOrigin().addTag("TAG_ORIGIN");
			}
			
		}
		// controlList is rebuilt as origin, vias, destination on every call; the drag delegate and
		// showTripDialog read it later.
		controlList = new ArrayList<Odv>();
		controlList.add(routingController.getOrigin());
		for (Odv odv : routingController.getViaStops())
		{
			controlList.add(odv);
		}
		controlList.add(routingController.getDestination());
		
		super.onTripCalculationStarted();
	}
	
	@Override
	public void onTripSelected(Trip trip) 
	{
		this.selectedTrip = trip;
		// For map-started calculations the trip is wrapped as a CyclePath and, on the UI thread,
		// the view jumps to the results on the map and the inherited dialog closes.
		if (routingController.isCalledFromMap) 
		{
			CyclePath cp = new CyclePath(trip,this);
			shownTrip = cp;
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					setCurrentState(STATE_ROUTING_RESULT);
					switchToMap();
					switchToRoutingResults();
					if(dialog.isShowing())
					{
						dialog.dismiss();
					}
				}
			});			
		}
		else
			super.onTripSelected(trip);
	}
	
    /**
     * The list is kept so onResume can give it back to the routing panel when the settings screen
     * returns; 10 is the request code.
     */
    public void openSettings(ArrayList<TransportationPoint> pointList)
    {
    	this.pointList = pointList;
		Intent intent = new Intent(this, VVSTabbedSettings.class);
		startActivityForResult(intent, 10);
    }
		
	/**
	 * Unlike the delegate version, the role of the moved point comes from the first tag of
	 * previous, which changeShownTripVisuals sets for origin and destination.
	 */
	public void reCalculate(Odv odv, Odv previous) {

		String type = ProfileManager.getInstance().getStatePreference("TripRequestPool.ExcludedBatch");
		if (!"2".equals(type))
			ProfileManager.getInstance().getMyPreferences().edit().putString("TripType", type).commit();

		if (mainScreen.mainControlList.size() > 2)
			ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "2");

		for (PartialTrip pt : selectedTrip.getPartialTrips()) {
			Log.d("KA", "tags origin: " + pt.getOrigin().getTags().size());
			Log.d("KA", "tags destination: " + pt.getDestination().getTags().size());
		}
		Log.i("KA", "indices " + previous.getTags().get(0));
		cleanElevationProfileImage();
		firstTime = true;
		final Odv storageOdv = odv.copy();
		String mapName = AppConfig.getInstance().Map_Name;
		StopFinderRequest nameVerifier = new StopFinderRequest(odv.getCoordX(), odv.getCoordY(), mapName, true, new IHttpListener() {

			@Override
			public void onResponseReceived(HttpRequest sender) {
				List<Odv> odvs = ((StopFinderRequest) sender).getPossibleMatches();
				if (odvs != null && !odvs.isEmpty()) {
					storageOdv.setName(odvs.get(0).getName());
					storageOdv.setPlaceName(odvs.get(0).getPlaceName());
					if (previous.getTags().size() > 0 && "TAG_ORIGIN".equals(previous.getTags().get(0))) {
						routingController.setOrigin(storageOdv);
						addPointToMainControlList(0, storageOdv);
					} else if (previous.getTags().size() > 0 && "TAG_DESTINATION".equals(previous.getTags().get(0))) {
						routingController.setDestination(storageOdv);
						addPointToMainControlList(mainScreen.mainControlList.size() - 1, storageOdv);
					} else {
						// Vias are counted over the selected trip's partial trips whose origin
						// carries TAG_VIA, and each non-matching one advances the index. With via
						// origins A then B and previous equal to B, A raises viaIndex to 1 and via
						// slot 1 is replaced.
						int viaIndex = 0;
						for (PartialTrip pt : selectedTrip.getPartialTrips()) {
							ArrayList<String> tags = pt.getOrigin().getTags();
							if (tags.size() > 0 && "TAG_VIA".equals(tags.get(0)) && previous.equalsIgnoreName(pt.getOrigin())) {
								routingController.getViaStops().set(viaIndex, storageOdv);
							} else if (tags.size() > 0 && "TAG_VIA".equals(tags.get(0))) {
								viaIndex++;
							}
						}
					}
					routingController.isCalledFromMap = true;
					routingController.calculateTrips(true);
					routingController.updateHistory();
				}
			}

			@Override
			public void onAborted(HttpRequest sender) {
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
			}
		});
		nameVerifier.start();

	}

	/**
	 * Rebuilds the route from the dialog's edited pathStops: first entry as origin, last as
	 * destination, those between added as via text views with mot value 107. The caller clears
	 * existing vias first, and a single entry only sets the origin.
	 */
	private void recalculateFromMapDialog() 
	{
		for (int i = 0; i < pathStops.size(); i++) 
		{
			if (i == 0) 
			{
				routingController.setOrigin(pathStops.get(i));
				addPointToMainControlList(0, pathStops.get(i));
			}
			else if (i == pathStops.size() - 1) 
			{
				routingController.setDestination(pathStops.get(i));
				addPointToMainControlList(mainScreen.mainControlList.size()-1, pathStops.get(i));
			}
			else 
			{
				routingController.initViaTextView(new AutoCompleteTextViewWithIcon(this), pathStops.get(i), 107, -1L);
			}
		}
		
		String type = ProfileManager.getInstance().getStatePreference("TripRequestPool.ExcludedBatch");
		if (!"2".equals(type)) 
		{
			ProfileManager.getInstance().getMyPreferences().edit().putString("TripType", type).commit();
		}
		if (mainScreen.mainControlList.size() > 2) 
		{
    		ProfileManager.getInstance().setStatePreference("TripRequestPool.ExcludedBatch", "2");	
		}

		routingController.isCalledFromMap = true;
		routingController.calculateTrips(true);
		routingController.updateHistory();
	}
		
	@Override
	protected void recalculationInterrupted() 
	{
		super.recalculationInterrupted();
		// Removes the drag icon and shows the dragged point on the map again.
		if (draggedOdv != null && frameLayoutForDrag != null) 
		{
			frameLayoutForDrag.removeAllViews();
			draggedOdv.setVisible(true);
		}
	}
	
	/**
	 * Needs at least one entry in the main list; with exactly one, origin and destination are both
	 * set to it.
	 */
	public void refreshRoutingHistory()
	{
		routingController.getRoutingHistory().setOrigin(mainScreen.mainControlList.get(0));
		routingController.getRoutingHistory().setDestination(mainScreen.mainControlList.get(mainScreen.mainControlList.size()-1));
	}
	
	/**
	 * Leaves two empty Odvs so index 0 and size - 1 still address origin and destination.
	 */
	public void cleanControlList()
	{
		mainScreen.mainControlList.clear();
		mainScreen.mainControlList.add(new Odv());
		mainScreen.mainControlList.add(new Odv());
		routingController.setOrigin(new Odv());
		routingController.setDestination(new Odv());
		routingHistory.setOriginMot(107);
		refreshRoutingHistory();
	}
	
	public Odv removePointFromControlList(int index) {
		return mainScreen.mainControlList.remove(index);
	}

	public void setRoutingController(RoutingController rc) {
		routingController = rc;
	}

	public void setComingFromFavouriteTab(boolean choice) {
		this.comingFromFavoriteTab = choice;
	}

	private void setRouteTitleBarText(Trip trip) 

	{
		// The title is the Route string, a space, shownRouteOnBar + 1, a colon and a space, then a
		// label; bar index 2 shows number 3.
		TextView titleTextView = (TextView) barLayout.findViewById(R.id.cycle_map_route_selector_title);
    	String description = getResources().getString(R.string.Route) + " " + (shownRouteOnBar + 1) + ": ";
		// A Description attribute wins and is looked up as string resource generic_attribute_ plus
		// its value; getIdentifier returns 0 when none exists, so no label is added.
		if (trip.getGenericAttributes() != null && trip.getGenericAttributes().containsKey("Description"))
		{
			String s = trip.getGenericAttributes().get("Description");
			int id = getResources().getIdentifier("generic_attribute_" + s, "string", getPackageName());
			if(id > 0)
			{	
				description += getResources().getString(id);
			}
		}
		else if(trip.getTag() != null)
		{
			String s = trip.getTag();
			if(s.equalsIgnoreCase("PUBLIC_TRANSPORT"))
			{
				description += getResources().getString(R.string.routing_pt);
			}
			else
			{
				// Other tags are matched case-insensitively against cycle_path_type_values and
				// shown with the entry at the same index of cycle_path_type_entries.
				String values[] = getResources().getStringArray(R.array.cycle_path_type_values);
				for (int i = 0; i < values.length; i++) {
					String value = values[i];
					if (value.equalsIgnoreCase(s)) {
						String result = getResources().getStringArray(R.array.cycle_path_type_entries)[i];
						description += result;
						break;
					}
				}
			}
		}
		titleTextView.setText(description);
	}

	protected void showElevationInformation(ElevationData data)
	{
		// Data passed in replaces elevationData; with null the shown trip's stored data is used.
		if(data!=null)
			elevationData = data;
		else
			elevationData = ((CyclePath)shownTrip).getElevationData();
			String cpLength = shownTrip.getLength();
			if(cpLength == null || cpLength.length() == 0)
			{
				cpLength = "0.0";
			}
			TextView tv = (TextView) downElevationProfileLayout.findViewById(R.id.length);
			try
			{
				// The longer of the trip's length string and the elevation length scaled by 0.001
				// is shown: "12.3" and 12800 give "12.8 km". A string that fails to parse is shown
				// as it is.
				routeLength = Math.max(Double.valueOf(cpLength), elevationData.getLength()*0.001);
				tv.setText(decimalFormat.format(routeLength) + " km");			
			}
			catch (Exception e)
			{
				tv.setText(cpLength);
			}
			// Each figure fills a view only when the layout defines that id; getIdentifier returns
			// 0 otherwise.
			int id = getResources().getIdentifier("maxHeight", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getMaxHeightMeters()) +  " m");
			}
			id = getResources().getIdentifier("minHeight", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getMinHeightMeters()) + " m");
			}
			id = getResources().getIdentifier("originHeight", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getOrigHeightMeter()) + " m"); 
			}
			id = getResources().getIdentifier("destinationHeight", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getDestHeightMeter()) + " m"); 
			}
			id = getResources().getIdentifier("totalIncline", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				// Incline and decline are scaled by 0.001 and formatted with one decimal, so 420
				// becomes "0.4 km"; the other figures are truncated to whole numbers.
				tv.setText(decimalFormat.format(elevationData.getTotalInclineMeter()*0.001) + " km");
			}
			id = getResources().getIdentifier("totalDecline", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(decimalFormat.format(elevationData.getTotalDeclineMeters()*0.001) + " km");
			}
			id = getResources().getIdentifier("maxIncline", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getMaxInclinePercent()) + " %"); 
			}
			id = getResources().getIdentifier("maxDecline", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getMaxDeclinePercent()) + " %");
			}
			id = getResources().getIdentifier("totalUpward", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getTotalUpwardMeters()) + " m");
			}
			id = getResources().getIdentifier("totalDownward", "id", getPackageName());
			if(id > 0)
			{
				tv = (TextView)downElevationProfileLayout.findViewById(id);
				tv.setText(String.valueOf((int)elevationData.getTotalDownwardMeters()) + " m");
			}
			
	}
	
	/**
	 * Moving a stop rebuilds the adapter with the moved Odv as its last argument and sets it on
	 * the list view again.
	 */
	private DragSortListView.DropListener onDrop =	new DragSortListView.DropListener() 
	{			
		@Override
		public void drop(int from, int to) {
			if (from != to) 
			{               
	            Odv item = pathStops.remove(from);
	            pathStops.add(to, item);
	            adapter = new DialogListViewAdapter(context, 0, pathStops, null, null, item);
	            adapter.setDelegate(removeDelegate);
	            lv.setAdapter(adapter);
	        }
		}
	};
	private DialogListViewAdapter adapter;
	private Dialog odvDialog;


	/**
	 * pathStops starts as a copy of controlList and is edited by dragging and removing; closing
	 * the dialog compares it with controlList.
	 */
	public void showTripDialog(Odv odv) 
	{

		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
		View vi = getLayoutInflater().inflate(R.layout.dragsortlistview_dialog_layout, null);
	
		lv = (DragSortListView) vi.findViewById(R.id. dialog_dragsortlistview);
		pathStops = new ArrayList<Odv>();
		
		for (int i = 0; i < controlList.size(); i++) 
		{
			pathStops.add(controlList.get(i));
		}
		
		adapter = new DialogListViewAdapter(this, 0, pathStops, null, null, odv);
	            adapter.setDelegate(removeDelegate);
	        
	        lv.setAdapter(adapter);
	        lv.setDropListener(onDrop);
		
	        Utils.setListViewHeightBasedOnChildren(lv);
		
		builder.setContentView(vi);
		builder.setCloseButtonText(R.string.close);
		// This local dialog shadows the inherited dialog field that onNewTripsCalculated and
		// onTripSelected dismiss.
		final Dialog dialog = builder.create();
		Button closeButton = (Button) vi.findViewById(R.id.dialog_close_button);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				if (dialog != null)
				{
					dialog.dismiss();	
					
					// recalculate only if stops were removed or reordered
					if (pathStops.size() >= controlList.size()) 
					{
						for (int i = 0; i < pathStops.size(); i++) 
						{
							// The getName results are compared by reference with !=. At least as
							// many stops with every pair matching leaves the route as it is; fewer
							// stops always recalculates.
							if (pathStops.get(i).getName() != controlList.get(i).getName()) 
							{
								cleanViaStops();
								recalculateFromMapDialog();
								return;
							}
						}
					}
					else 
					{
						cleanViaStops();
						recalculateFromMapDialog();
					}	
				}
			}
		});
		dialog.show();	
	}

	
	/**
	 * Rows get their coordinate text from convertToWGSCoordinates; removing a row also resizes the
	 * list view to its remaining rows.
	 */
	private DialogListViewAdapter.MapDialogListDelegate removeDelegate = new DialogListViewAdapter.MapDialogListDelegate() 
	{
		
		@Override
		public String calculateCoordinates(Odv odv) 
		{
			return convertToWGSCoordinates(odv);
		}
		
		@Override
		public void removeItem(int value) 
		{
			pathStops.remove(value);
			adapter.notifyDataSetChanged();
		        Utils.setListViewHeightBasedOnChildren(lv);

		}
	};
	
	/**
	 * Used for official paths and asks the server by the path's official ID; the request is kept
	 * in runningRequest.
	 */
	protected void startElevationRequest()
	{
		IHttpListener mainListener = new IHttpListener()
		{
			@Override
			public void onResponseReceived(HttpRequest sender)
			{
				ElevationRequest request = (ElevationRequest)sender;
				try {
					String imagesUrl = AppConfig.getInstance().CyclePaths_ImagesBaseUrl;
					final ElevationData data = request.getElevationData();
					// Profile and axis image URLs join CyclePaths_ImagesBaseUrl with names from
					// the response.
					String s = imagesUrl + data.getElevationUrl();
					final String file = imagesUrl + data.getDdYAxisImage();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((VVSTabbedRoutingActivity)VVSTabbedRoutingActivity.this).showElevationInformation(data);
						}
					});
					// loadImage runs here in the listener while the figures are posted to the UI
					// thread; the axis image is skipped after an out-of-memory profile load.
					loadImage(s, elevationProfilePic);
					if (isOutOfMemory)
						isOutOfMemory = false;
					else
						loadImage(file, elevationXY);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAborted(HttpRequest sender)
			{
			}

			@Override
			public void onContentUpdate(HttpRequest sender) {
				
			}
		};
		ElevationRequest request = new ElevationRequest(mainListener, String.valueOf(((CyclePath)shownTrip).getOfficialID()));
		request.start();
		runningRequest = request;
	}

	private void startTripRequest()
	{
		// The request reuses the session id, request id and result index of the shown trip.
		TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(shownTrip.getSessionId(), 
				shownTrip.getRequestId(), shownTrip.getResultIndex());
		// The cast applies before multiplying, so 5.7 km gives 5 * 16 = 80 pixels; widths below 90
		// percent of the screen are raised, e.g. to 972 on a 1080-pixel-wide display.
		int width = (int)((CyclePath)shownTrip).getLengthInKM() * 16;
		Display display = getWindowManager().getDefaultDisplay();
		if (width < display.getWidth() * 0.9)
		{
			width = (int) (display.getWidth() * 0.9);	
		}
		// Size values are set only at density 1.5 or below.
		if(displayMetrics.density <= 1.5)
		{
			tr.setSize(width, 300, 250, 42);
		}
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		final AppConfig.EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);

		// The active profile's EFA config supplies the base URL, preferring TripRequest_BaseUrl
		// when set.
		if (efaConfig.TripRequest_BaseUrl != null)
			tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
		else
			tr.setBaseUrl(efaConfig.BaseUrl);
		
		tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);
		tr.setListener(new IHttpListener()
		{
			@Override
			public void onResponseReceived(HttpRequest sender)
			{
				TripRequestCommandElevationProfile request = (TripRequestCommandElevationProfile)sender;
				try {
					final ElevationData data = request.getElevationData();	
					
			// The AsyncTask does no work in the background; it only runs showElevationInformation
			// through onPostExecute on the UI thread.
			new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							return null;
						}

						@Override
						protected void onPostExecute(Void result)
						{
							showElevationInformation(data);	
						}
					}.execute();
					
					// These images use ElevationProfile_InofficialBaseURL instead of the base URL
					// used for official paths.
					String imagesUrl = AppConfig.getInstance().ElevationProfile_InofficialBaseURL;
					String file = imagesUrl + data.getElevationUrl();
					loadImage(file, elevationProfilePic);
			
					file = imagesUrl + data.getDdYAxisImage();
					loadImage(file, elevationXY);	
				} 
				
				catch (Exception e)
				{
					// Any failure is treated like running out of memory, so the finally block
					// clears both images and shows the image-too-big warning.
					isOutOfMemory = true;
					e.printStackTrace();
				}
				
				finally
				{
					if (isOutOfMemory) 
					{
						isOutOfMemory = false;
						runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									elevationXY.setImageDrawable(null);
									elevationProfilePic.setImageDrawable(null);
									TextView warning = (TextView)topProfile.findViewById(R.id.waitingView);
									warning.setText(R.string.elevation_image_too_big);
								}
							});
					}
				
				}
			}

			@Override
			public void onAborted(HttpRequest sender)
			{
			}

			@Override
			public void onContentUpdate(HttpRequest sender)
			{
			}
		});
		tr.start();
		runningRequest = tr;
	}

	@Override
	protected void switchToMap() 
	{
		switchToMapTab();
	}

	private void switchToMapTab()
	{
		// The flags tell MainScreen that a route is selected and which activity is coming;
		// mapState 0 is set before the intent starts MainScreen with the routing-tab action.
		mainScreen.comingActivity = this;
		mainScreen.isRouteSelected = true;
		mainScreen.mapState = 0;
		Intent intent = new Intent(getApplicationContext(), MainScreen.class);
		intent.setAction("com.ixvatro.cycleCommon.change_routing_tab_action/map");
		startActivity(intent);
	}

	@Override
	protected void switchToPanel() 
	{
		// Leaving for the panel drops the elevation image first and refreshes the history after
		// the base class switched.
		cleanElevationProfileImage();
		super.switchToPanel();
		refreshRoutingHistory();
	}
	
	@Override
	protected void switchToRoutingResultDetails() 
	{
		cleanElevationProfileImage();
		super.switchToRoutingResultDetails();
		// After the base switch, this activity is marked as the one coming to MainScreen with a
		// selected route.
		turnToEmptyMap = false;
		mainScreen.isRouteSelected = true;
		mainScreen.mapState = 0;
		mainScreen.comingActivity = this;	
	}

	@Override
	protected void switchToRoutingResults()
	{
		cleanElevationProfileImage();
		refreshRoutingHistory();
		super.switchToRoutingResults();
		VVSRoutingResultPage rrp = (VVSRoutingResultPage)findViewById(R.id.tabbed_routing_resultpage);
		// calculatedTrips is refreshed from the result page after the base class filled it.
		calculatedTrips = rrp.getTrips();
		turnToEmptyMap = false;
	}
		
	@Override
	protected void updateActionbar()
	{
		super.updateActionbar();
		// The bar is hidden while isHermesRunning returns true and shown otherwise; nothing
		// happens before barLayout exists.
		if(getCycleCommonApp().isHermesRunning() && barLayout != null)
		{
			barLayout.setVisibility(View.GONE);
		}
		else if(barLayout != null)
		{
			barLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRoutingResultDetailsPartialTripClicked(PartialTrip partialTrip, Odv odv)
	{
		// A copy of the tapped Odv is stored under UpdateViewPortTo before switching to the map
		// tab.
		GlobalDataManager.getInstance().saveGlobalValue("UpdateViewPortTo", odv.copy());
		switchToMapTab();
	}

}
