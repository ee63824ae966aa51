/*
 * Runs the map tab of a tabbed main screen and shows one of three things: a calculated route, an
 * official cycle path, or a plain map with the user's chosen points, plus an elevation profile
 * panel for the shown path. onResume reads mainScreen.comingActivity, the favourite flags and
 * GlobalDataManager keys, then calls switchToCustomRouteMap, switchToCyclePathsMap or
 * switchToOriginalMap, which set mapState to 0, 1 or 2. The first two rebuild the layout, CycleMap
 * and CycleMapController, then run initializeMapBeforeCalculation and elevationProfileLoader.
 * Points that are picked, dragged or reordered on the map update mainScreen.mainControlList and
 * the routing controller shared with the routing tab, then start calculateTrips. The map center
 * and zoom are saved first so the next onResume can restore them.
 */
package com.ixvatro.VVSCyclePlanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.VVSCyclePlanner.controllers.DialogListViewAdapter;
import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MathHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.sharing.CycleSharingEmailProvider;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.template.TabbedFavorites;
import com.ixvatro.cycleCommon.template.TabbedMyPlaceActivity;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.dialogs.HERMESSettingDialog;
import com.ixvatro.cycleCommon.ui.dialogs.HermesNotEnabledInformationDialog;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.RoutePoint;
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
import java.util.Calendar;
import java.util.List;

import org.acra.ErrorReporter;

/**
 * Serves as tooltip delegate for the plain map, as Hermes listener, and as the delegate that
 * CycleMapController calls when its elevation button is pressed.
 */
public class VVSTabbedMyPlaceActivity extends TabbedMyPlaceActivity implements PointLayer.TooltipDialogDelegate,HermesListener,CycleMapController.ElevationButtonOnControlBarDelegate  {
	/**
	 * Tag on the bike marker that a touch on the elevation profile puts on the map, so later
	 * touches can remove exactly that point with removePointWithTag.
	 */
	public static final String ELEVATION_PROFILE_CLICK_TAG = "ELEVATION_PROFILE_CLICK_TAG";

	/**
	 * True until the first move event of a drag creates iconPoint. Reset to true by reCalculate,
	 * the map switches and recalculationInterrupted, so the next drag builds a fresh icon view.
	 */
	protected boolean firstTime = true;
	/**
	 * Path currently drawn. switchToCustomRouteMap wraps a plain trip in a CyclePath, and the
	 * elevation loader reads its id, official ID, length and cached elevation data.
	 */
	protected CyclePath shownTrip = null;

	public VVSTabbedCyclePathsActivity tabbedCyclePathsActivity;
	public VVSTabbedRoutingActivity tabbedRoutingActivity;

	// shown route details
	private long shownTripOfficialID;
	
	/**
	 * Set by setRouteTitleBarText. Both fields are reset to null on every call, so they only
	 * describe the trip whose title was written last.
	 */
	public String shownTripType;
	public String shownTripDescription;

	// current date and time
	Runnable dateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			TextView dateTime = (TextView) findViewById(R.id.routing_activity_datetime_input);
			if (dateTime != null) {
				dateTime.setText(DateTimeHelper.getLocalizedDateTime(Calendar.getInstance().getTime(), getCycleCommonApp().getContextLocale(), true));

				if (dateTimeUpdateHandler != null)
					dateTimeUpdateHandler.postDelayed(this, 10000);
			}
		}
	};
	/**
	 * Stays null unless assigned elsewhere. switchToCustomRouteMap removes its callbacks and nulls
	 * it, which stops the clock loop above.
	 */
	Handler dateTimeUpdateHandler = null;

	Context context;

	/**
	 * Filled by switchToCyclePathsMap and indexed by shownRouteOnBar when the arrows step through
	 * official paths.
	 */
	private ArrayList<String> officialCyclePathsList;

	private ArrayList<Long> officialCyclePathIDList;

	private CyclepathPresenter cyclePathPresenter;

	private Drawable elevationDrawable;
	private ScrollView downElevationProfileLayout;
	private DisplayMetrics displayMetrics;
	private ImageButton elevationButton;
	protected boolean comingFromFavoriteTab = false;
	private boolean officialPathComingFromFavouriteTab;
	protected int mapFrameHeight;
	private RelativeLayout topProfile;
	private RelativeLayout topElevationProfileLayout;
	private ImageView upArrowButton;
	private ImageView downArrowButton;
	private ImageView closeElevationProfileButton;
	private ImageView elevationProfilePic;
	private ImageView elevationButtonDivider;

	private ImageView elevationXY;
	private Drawable elevationXYDrawable;
	/**
	 * Set on a worker thread when decoding an elevation image fails, then read and reset where the
	 * result reaches the UI, which shows the image-too-big text in place of the pictures.
	 */
	private boolean isOutOfMemory;

	/**
	 * Filled by a pre-draw listener with the height of the elevation picture, not of the whole
	 * panel.
	 */
	protected int topElevationProfileHeight;
	private RelativeLayout elevationProfileMainLayout;

	private RelativeLayout elevationPointer;

	private View touchBike;

	/**
	 * Index of the shown item in calculatedTrips or in the official path lists, depending on the
	 * map. -1 until a match is found.
	 */
	int shownRouteOnBar = -1;
	/**
	 * One decimal place with at least one integer digit, e.g. 12.345 is shown as "12.3" and 0.04
	 * as "0.0".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#0.0");

	/**
	 * Measured size of the elevation picture, refreshed on every draw. The touch handler divides
	 * by the width to turn a pixel x into a distance.
	 */
	protected int finalElevationGraphicWidth;
	protected int finalElevationGraphicHeight;

	ElevationData elevationData;
	/**
	 * Holds the last elevation or trip request that was started.
	 */
	HttpGetRequest runningRequest = null;

	private LinearLayout layout;
	private RelativeLayout rl;
	private RelativeLayout barLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private FrameLayout frameLayoutForDrag;
	/**
	 * Floating copy of a dragged map point. It is added to frameLayoutForDrag and moved by
	 * movePointIcon, and cleared by removeAllViews in onResume and recalculationInterrupted.
	 */
	protected ImageView iconPoint;

	protected boolean mapControlsAreVisible = true;
	/**
	 * Part of baseDir, so cached custom trip files live under cyclepaths/1.
	 */
	protected int VERSION = 1;

	private DragSortListView lv;

	private DialogListViewAdapter adapter;

	private ArrayList<Odv> pathStops;

	/**
	 * The map point whose drag created iconPoint, recorded by mDelegate on the first move event.
	 */
	protected Odv draggedOdv;
	/**
	 * Copied from the routing activity when a new route is selected. The route bar arrows step
	 * through this list.
	 */
	List<Trip> calculatedTrips;
	Trip selectedTrip;

	public MainScreen mainScreen;

	/**
	 * Non-null once an elevation touch has placed a bike marker. Touch handlers then remove the
	 * marker by tag before placing a new one.
	 */
	private Odv shownElevationProfilePoint;

	private File baseDir;

	private int windowWidth;

	private int windowHeight;

	private double routeLength;
	/**
	 * Saved with center before each recalculation. onResume restores both once, when
	 * routingController.isCalledFromMap is set.
	 */
	private int zoomLevel;
	private Odv center = null;

	/**
	 * Copied from mainScreen in onResume. True means a newly chosen route or path must be rebuilt
	 * from scratch, and the flag is cleared in both places once that is done.
	 */
	boolean isRouteSelected = false;

	/**
	 * Tooltip delegate installed on custom route maps. On the plain map the activity itself is the
	 * delegate, so its own movePointIcon and reCalculate run there.
	 */
	PointLayer.TooltipDialogDelegate mDelegate;

	/**
	 * Dialog listing the route points. The remove delegate dismisses it when the last point goes.
	 */
	private Dialog routePointsDialog;

	/**
	 * Handles a point chosen in the routing dialog. With mapState 0 (calculated route) the point
	 * goes straight into the route and trips are recalculated. With mapState 2 (plain map) a
	 * recalculation starts only when the other end is already named, otherwise the base class
	 * handles it. With mapState 1, or when coming from favourites, the base class handles it and
	 * the main screen is set to plain map state 2.
	 */
	@Override
	protected void actionAfterRoutingDialogSelected(Odv storageOdv) {
		// The first tag decides the role of the point. An Odv with no tags would make get(0)
		// throw.
		String odvType = storageOdv.getTags().get(0);
		boolean fromFavouriteTab = comingFromFavoriteTab
				|| officialPathComingFromFavouriteTab;

		// comingFromFavoriteTab covers favourite routes and officialPathComingFromFavouriteTab
		// covers favourite official paths. Either one sends the point to the base class.
		if (!fromFavouriteTab) {
			// 0 is the state set when a calculated route is shown, so the new point replaces an
			// end or adds a via on that route.
			if (mapState == 0) {

				if ("TAG_ORIGIN".equals(odvType)) {
					routingController.setOrigin(storageOdv);
					// Index 0 is the origin slot. addPointToMainControlList replaces it when
					// present and appends it when the list is empty.
					addPointToMainControlList(0, storageOdv);

				} else if ("TAG_DESTINATION".equals(odvType)) {
					routingController.setDestination(storageOdv);
					addPointToMainControlList(
							mainScreen.mainControlList.size() - 1, storageOdv);

				} else if ("TAG_VIA".equals(odvType)) {
					routingController.addVia(0, storageOdv,
							107, -1L);
				}
				
				// Keeps the user's batch choice under "TripType" before it may be forced to "2".
				// For example, a stored "1" with three points leaves TripType "1" and
				// ExcludedBatch "2". A stored "2" is never copied, so an earlier TripType
				// survives.
				String type = ProfileManager.getInstance()
						.getStatePreference("TripRequestPool.ExcludedBatch");
				if(!"2".equals(type)){
					ProfileManager
					.getInstance()
					.getMyPreferences()
					.edit()
					.putString("TripType",
							type).commit();
				}
				// More than two entries means at least one via between origin and destination.
				if (mainScreen.mainControlList.size() > 2) {
					ProfileManager
							.getInstance()
							.setStatePreference("TripRequestPool.ExcludedBatch",
									"2");
				}

				Log.i("KA", "After routing dialog");
				// Viewport saved so onResume can return to it after the routing tab delivers the
				// new trips.
				center=cycleMap.getMapView().getCenter();
				zoomLevel=cycleMap.getMapView().getZoomlevel();

				// clean old Elevationprofile picture
				cleanElevationProfileImage();
				
				// Tells onResume that this calculation started from the map, so the saved center
				// and zoom are restored once.
				routingController.isCalledFromMap = true;
				routingController.calculateTrips(true);
				routingController.updateHistory();
				

			} else if (mapState == 2) {
				// Plain map: a new destination counts only when slot 0 has a name, a new origin
				// only when the last slot has one, and a via only when both have. Any other case
				// is handled by the base class.
				List<Odv> tempList=mainScreen.mainControlList;
				// Each end is judged by whether getFullName is non-empty, which is how this class
				// tells a chosen point from a blank slot throughout.
				if (!(tempList.get(0)
						.getFullName()).equals("")
						&& "TAG_DESTINATION"
						.equals(odvType)) {

					String type = ProfileManager.getInstance()
							.getStatePreference("TripRequestPool.ExcludedBatch");
					if(!"2".equals(type)){
						ProfileManager
						.getInstance()
						.getMyPreferences()
						.edit()
						.putString("TripType",
								type).commit();
					}
					if (mainScreen.mainControlList.size() > 2) {
						ProfileManager
								.getInstance()
								.setStatePreference(
										"TripRequestPool.ExcludedBatch", "2");
					}

					routingController.setDestination(storageOdv);
					addPointToMainControlList(
							mainScreen.mainControlList.size() - 1, storageOdv);

					center=cycleMap.getMapView().getCenter();
					zoomLevel=cycleMap.getMapView().getZoomlevel();

					// clean old Elevationprofile picture
					cleanElevationProfileImage();
					
					routingController.isCalledFromMap = true;
					routingController.calculateTrips(true);
					routingController.updateHistory();
				} else if (!(tempList.get(tempList.size() - 1)
						.getFullName()).equals("")
						&& "TAG_ORIGIN".equals(odvType)) {
					String type = ProfileManager.getInstance()
							.getStatePreference("TripRequestPool.ExcludedBatch");
					if(!"2".equals(type)){
						ProfileManager
						.getInstance()
						.getMyPreferences()
						.edit()
						.putString("TripType",
								type).commit();
					}
					if (mainScreen.mainControlList.size() > 2) {
						ProfileManager
								.getInstance()
								.setStatePreference(
										"TripRequestPool.ExcludedBatch", "2");
					}

					routingController.setOrigin(storageOdv);
					addPointToMainControlList(0, storageOdv);
					center=cycleMap.getMapView().getCenter();
					zoomLevel=cycleMap.getMapView().getZoomlevel();
					// clean old Elevationprofile picture
					cleanElevationProfileImage();
					routingController.isCalledFromMap = true;
					routingController.calculateTrips(true);
					routingController.updateHistory();
				} else if (!(tempList.get(tempList.size() - 1)
						.getFullName()).equals("")
						&& !(tempList.get(0)
								.getFullName()).equals("")
						&& "TAG_VIA".equals(odvType)) {
					String type = ProfileManager.getInstance()
							.getStatePreference("TripRequestPool.ExcludedBatch");
					if(!"2".equals(type)){
						ProfileManager
						.getInstance()
						.getMyPreferences()
						.edit()
						.putString("TripType",
								type).commit();
					}
					if (mainScreen.mainControlList.size() > 2) {
						ProfileManager
								.getInstance()
								.setStatePreference(
										"TripRequestPool.ExcludedBatch", "2");
					}
					routingController.addVia(0, storageOdv,
							107, -1L);
					center=cycleMap.getMapView().getCenter();
					zoomLevel=cycleMap.getMapView().getZoomlevel();
					// clean old Elevationprofile picture
					cleanElevationProfileImage();
					routingController.isCalledFromMap = true;
					routingController.calculateTrips(true);
					routingController.updateHistory();
				}

				else
					super.actionAfterRoutingDialogSelected(storageOdv);
			} else if (mapState == 1) {
				cleanElevationProfileImage();
				super.actionAfterRoutingDialogSelected(storageOdv);
				mainScreen.comingActivity = this;
				mainScreen.mapState = 2;
			}

		} else {
			// Favourite route or path shown: same handling as state 1.
			cleanElevationProfileImage();
			super.actionAfterRoutingDialogSelected(storageOdv);
			mainScreen.comingActivity = this;
			mainScreen.mapState = 2;
		}
	}

	/**
	 * Replaces the entry at index, or inserts when index equals the size. For example, with size
	 * 2, index 1 replaces the destination and index 2 appends. An index above the size makes
	 * List.add throw.
	 */
	public void addPointToMainControlList(int index, Odv point) {
		if (mainScreen.mainControlList.size() <= index)
			mainScreen.mainControlList.add(index, point);
		else
			mainScreen.mainControlList.set(index, point);

		return;
	}

	/**
	 * Appends to the shared point list without any role tagging. switchToOriginalMap retags by
	 * position later.
	 */
	public void addPointToMainControlList(Odv point) {
		mainScreen.mainControlList.add(point);

		return;
	}

	/**
	 * Does nothing until initializeMapBeforeCalculation has found the views. Both images are set
	 * there together, so elevationXY is present whenever elevationProfilePic is. Dropping the
	 * drawables keeps a new path from showing the previous profile.
	 */
	private void cleanElevationProfileImage() {
		if (elevationProfilePic != null) {
			elevationDrawable = null;
			elevationProfilePic.setImageDrawable(null);
			elevationXYDrawable = null;
			elevationXY.setImageDrawable(null);
		}
	}

	/**
	 * Slides the profile panel down from the top.
	 */
	@Override
	public void elevationButtonClicked() {
		Animation slideIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_from_top);
		elevationProfileMainLayout.startAnimation(slideIn);
		elevationProfileMainLayout.setVisibility(View.VISIBLE);
		// The axis strip is only shown once a profile image exists, so an empty panel has no axis.
		if (elevationProfilePic.getDrawable() != null)
			elevationXY.setVisibility(View.VISIBLE);

	}

	/**
	 * Chooses the source for the shown path's elevation. Calculated routes in map state 0 ask the
	 * routing server, other custom routes read cached files under baseDir, and official paths,
	 * including favourite official ones, use startElevationRequest. shownTrip must be non-null.
	 */
	public void elevationProfileLoader() {

		Log.e("KA", ".comingFromFavourite: "
				+ comingFromFavoriteTab);

		// Cached data fills the text fields at once. The branches below still run to fetch the
		// images.
		if (shownTrip.getElevationData() != null)
			showElevationInformation(null);

		// Custom trips that are not official paths take this branch. Official paths fall through
		// to the else at the end.
		if (!shownTrip.isOfficialCyclePath()
				&& !officialPathComingFromFavouriteTab) {
			// With mapState 0 and no favourite, the trip still has a live session on the routing
			// server, so a trip request can return its profile.
			if (mapState == 0 && !comingFromFavoriteTab) {
				startTripRequest();
			} else {
				Log.e("KA", "INSIDE 0 " + baseDir.getPath());
				// Layout of the cache: customTrips/<id>.elevation holds the XML, and
				// <id>_elevation.png and <id>_elevationaxis.png hold the images. If the XML file
				// is missing nothing is loaded and the panel stays empty.
				final File dir = new File(baseDir, "customTrips");
				final File f = new File(dir, shownTrip.getId() + ".elevation");
				Log.e("KA", "INSIDE 1 " + shownTrip.getId());
				if (f.exists()) {
					Log.e("KA", "INSIDE 2 ");
					// Parsing and decoding run off the UI thread. Text is pushed through
					// runOnUiThread, and the images are set in onPostExecute.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							String xml = Utils.readFromFile(f);
							if (xml != null) {
								final ElevationData data = new ElevationData();
								ElevationRequestResponseHandler elevHandler = new ElevationRequestResponseHandler(
										data);
								HttpRequest.parseXmlResponse(xml.getBytes(),
										elevHandler);

								// Storing the parsed data on the trip lets the next loader call
								// show it immediately at the check above.
								shownTrip.setElevationData(data);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showElevationInformation(data);
									}
								});

								// OutOfMemoryError is an Error, not an Exception, so it needs its
								// own catch to set the flag. Other failures only print a stack
								// trace.
								try {
									File file = new File(dir, shownTrip.getId()
											+ "_elevation.png");
									elevationDrawable = loadImage(file);

								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									isOutOfMemory = true;
								} catch (Exception e) {
									e.printStackTrace();
								}

								// After a memory failure on the profile image, the axis image is
								// not attempted.
								if(!isOutOfMemory){
								File file = new File(dir, shownTrip.getId()
										+ "_elevationaxis.png");
								try {
									elevationXYDrawable = loadImage(file);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									isOutOfMemory = true;
								} catch (Exception e) {
									e.printStackTrace();
								}
								}
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {

							// Runs on the UI thread. On success the decoded drawables (null if
							// decoding threw) are set. On memory failure the flag is reset and the
							// waiting text explains that the image is too big.
							if(!isOutOfMemory){
								elevationProfilePic
								.setImageDrawable(elevationDrawable);
						elevationXY.setImageDrawable(elevationXYDrawable);
							}else{
								isOutOfMemory=false;
								elevationXY.setImageDrawable(null);
								elevationProfilePic.setImageDrawable(null);
								((TextView) topProfile.findViewById(R.id.waitingView))
										.setText(R.string.elevation_image_too_big);
							}
						}

					}.execute();

				}

			}
		} else
			startElevationRequest();

	}

	/**
	 * Finds the shown trip in calculatedTrips by reference (==), not equals, and copies the index
	 * to the routing tab so both tabs highlight the same route. With a null list or no match,
	 * shownRouteOnBar is left as it was.
	 */
	private void getCalculatedTrips() {
		if (calculatedTrips != null)
			for (int i = 0; i < calculatedTrips.size(); i++) {
				// Stops at the first matching index.
				if (calculatedTrips.get(i) == selectedTrip) {
					shownRouteOnBar = i;
					tabbedRoutingActivity.shownRouteOnBar = shownRouteOnBar;
					break;
				}
			}
 
	}

	/**
	 * Must run after the map layout is inflated and rl is assigned, as both switch methods do just
	 * before calling it. It looks up the elevation panel views, wires the arrows, close button and
	 * touch handling, and registers pre-draw listeners that keep the measured sizes current.
	 */
	private void initializeMapBeforeCalculation() {
		elevationProfileMainLayout = (RelativeLayout) rl
				.findViewById(R.id.cycle_map_elevation_profile_parent);
		// topProfile and elevationProfileMainLayout are the same view.
		topProfile = elevationProfileMainLayout;
		downArrowButton = (ImageView) elevationProfileMainLayout
				.findViewById(R.id.cycle_map_elevation_down_arrow);
		upArrowButton = (ImageView) elevationProfileMainLayout
				.findViewById(R.id.cycle_map_elevation_up_arrow);
		downElevationProfileLayout = (ScrollView) elevationProfileMainLayout
				.findViewById(R.id.cycle_map_elevation_profile_bottom);
		// findViewById on a view returns the view itself when its id matches, so this is also the
		// same panel as elevationProfileMainLayout.
		topElevationProfileLayout = (RelativeLayout) elevationProfileMainLayout
				.findViewById(R.id.cycle_map_elevation_profile_parent);

		elevationProfilePic = ((ImageView) topProfile
				.findViewById(R.id.elevationProfile));
		elevationXY = (ImageView) topProfile.findViewById(R.id.axeY);

		elevationPointer = (RelativeLayout) topProfile
				.findViewById(R.id.elevation_image_top);

		// Inflated without a parent. The touch handler removes it from and adds it back to
		// elevationPointer on each touch, so only one bike indicator exists.
		touchBike = getLayoutInflater().inflate(
				R.layout.elevation_profile_bike_indicator, null);

		// The close button slides the panel away and removes the bike, as done in
		// closeElevationprofile.
		closeElevationProfileButton = (ImageView) topElevationProfileLayout
				.findViewById(R.id.cycle_map_elevation_close);
		closeElevationProfileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeElevationprofile();
			}
		});
		downArrowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downArrowButton.setVisibility(View.GONE);
				upArrowButton.setVisibility(View.VISIBLE);
				downElevationProfileLayout.setVisibility(View.VISIBLE);
			}
		});
		upArrowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downArrowButton.setVisibility(View.VISIBLE);
				upArrowButton.setVisibility(View.GONE);
				downElevationProfileLayout.setVisibility(View.GONE);
			}
		});
		View quickbar = rl.findViewById(R.id.cycle_map_controls_container);
		elevationButton = (ImageButton) quickbar
				.findViewById(R.id.routing_activity_map_control_elevation_profile);
		elevationButtonDivider = (ImageView) quickbar
				.findViewById(R.id.routing_activity_map_control_elevation_profile_divider);
		elevationButtonDivider.setVisibility(View.VISIBLE);

		elevationButton.setVisibility(View.VISIBLE);
		// On finger lift, turns the touched x into a distance along the route and marks that spot
		// on the map. Returning true consumes every event on the picture.
		elevationProfilePic.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP places a marker, so dragging across the picture moves nothing
				// until release.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int x = (int) event.getX();

					if (shownElevationProfilePoint != null) {
						cycleMap.getInterchangeLayer().removePointWithTag(
								ELEVATION_PROFILE_CLICK_TAG);
					}
					String cpLength = shownTrip.getLength();
					if (cpLength != null && cpLength.length() == 0) {
						cpLength = "0.0";
					}

					// Kilometres at x = x * (length in m * 0.001) / picture width. For example, x
					// 200 on an 800 px picture of a 20000 m profile gives 200 * 20 / 800 = 5 km.
					// The next call receives 5000 m.
					double touchedPoint = ((x * (0.001 * elevationData
							.getLength())) / finalElevationGraphicWidth);

					// Returns the route point at that distance, or null. The bike indicator is
					// still moved when no point is found.
					RoutePoint rp = MathHelper
							.findOdvFromLength(shownTrip,
									(touchedPoint * 1000));

					// Removing first keeps the view from being added twice to elevationPointer.
					elevationPointer.removeView(touchBike);

					android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.ALIGN_BOTTOM,
							elevationProfilePic.getId());
					// The left margin centres the indicator on x, and the bottom margin is 40 px.
					// getWidth is 0 before the indicator has been laid out once, so the first
					// placement is not centred.
					lp.setMargins(x - touchBike.getWidth() / 2, 0, 0, 40);
					touchBike.setLayoutParams(lp);
					elevationPointer.addView(touchBike);

					// A fresh Odv carries the bike icon and the click tag, and it is kept so later
					// touches can remove it.
					if (rp != null) {
						
						Odv bikePosition = new Odv(rp.x, rp.y);
						bikePosition.setIcon(ImageHelper.getBitmap(context,
								"black_triptype_cycle_thumb"));
						bikePosition.addTag(ELEVATION_PROFILE_CLICK_TAG);
						shownElevationProfilePoint=bikePosition;
						// Integer division: when the map frame is less than twice the picture
						// height (e.g. 900 / 500 = 1), the whole window height is subtracted from
						// the marker's Y before the viewport moves. Otherwise only the picture
						// height is subtracted, so the marker is not hidden under the panel.
						if(mapFrameHeight/finalElevationGraphicHeight<2)
							cycleMap.updateViewportAndZoomToOdv(new Odv(bikePosition.getCoordX(), (bikePosition.getCoordY() - windowHeight)));
						else
							cycleMap.updateViewportAndZoomToOdv(new Odv(bikePosition.getCoordX(), (bikePosition.getCoordY() - finalElevationGraphicHeight)));
						
						// Added after the viewport change, on the interchange layer where
						// removePointWithTag finds it later.
						cycleMap.getInterchangeLayer().addPoint(bikePosition);

					}

				}
				// Consuming all touches stops them reaching views under the picture.
				return true;
			}
		});

		final RelativeLayout mapLayer = (RelativeLayout) rl
				.findViewById(R.id.map_frame);

		// Pre-draw listeners returning true let each draw proceed. They are never removed, so the
		// sizes are re-read on every frame, including after the panel is shown.
		ViewTreeObserver mapVto = mapLayer.getViewTreeObserver();
		mapVto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreDraw() {
				mapFrameHeight = mapLayer.getMeasuredHeight();
				return true;
			}
		});

		// Width and height feed the distance formula and the viewport offset in the touch handler.
		ViewTreeObserver vto = elevationProfilePic.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreDraw() {
				finalElevationGraphicWidth = elevationProfilePic
						.getMeasuredWidth();
				finalElevationGraphicHeight = elevationProfilePic
						.getMeasuredHeight();
				return true;
			}
		});

		// Registered on the panel but reads the picture's height.
		ViewTreeObserver topElevationVto = topProfile.getViewTreeObserver();
		topElevationVto
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@SuppressWarnings("deprecation")
					@Override
					public boolean onPreDraw() {
						topElevationProfileHeight = elevationProfilePic
								.getMeasuredHeight();
						return true;
					}
				});

		// Reassigned from the new layout, so dragged icons appear over the current map and not the
		// one built in onCreate.
		frameLayoutForDrag = (FrameLayout) rl
				.findViewById(R.id.drag_frame_layout);
		cycleMap.setRotation(false);
	}

	/**
	 * On screens with density up to 1.5, the bitmap is decoded and scaled to 80 percent, e.g.
	 * 1000x300 becomes 800x240. Denser screens get it at full size. Decoding errors, including
	 * OutOfMemoryError, go to the callers, which catch them.
	 */
	protected Drawable loadImage(File file) throws Exception {

		BitmapDrawable drawable;
		// Density 1.5 is included, so such screens get the reduced size.
		if (displayMetrics.density <= 1.5) {
			Bitmap b = new BitmapDrawable(getResources(),ImageHelper.loadBitmap(file))
					.getBitmap();
			// The last argument false turns off filtering during scaling.
			Bitmap bitmapResized = Bitmap.createScaledBitmap(b,
					(int) (b.getWidth() * 0.8), (int) (b.getHeight() * 0.8),
					false);
			drawable = new BitmapDrawable(getResources(), bitmapResized);
		} else {

			drawable = new BitmapDrawable(getResources(),ImageHelper.loadBitmap(file));
		}

		return drawable;

	}

	/**
	 * Loads a bitmap from a file path or URL string given to ImageHelper and stores it in the
	 * drawable field matching the target view, chosen by identity with elevationProfilePic. It is
	 * called from request listeners.
	 */
	protected void loadImage(String file, final ImageView imageView) throws Exception {
		// Any view other than elevationProfilePic is treated as the axis image.
		if (imageView == elevationProfilePic) {
			elevationDrawable = new BitmapDrawable(getResources(),
					ImageHelper.loadBitmap(file));

		} else {
			elevationXYDrawable = new BitmapDrawable(getResources(),
					ImageHelper.loadBitmap(file));
		}

		// the image views are only touched on the UI thread
		if (elevationDrawable != null && imageView == elevationProfilePic) {
			// The empty background step exists only so onPostExecute runs on the UI thread. It
			// reads the field when it runs, so the latest drawable stored there is the one shown.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					return null;

				}

				@Override
				protected void onPostExecute(Void result) {
					imageView.setImageDrawable(elevationDrawable);
				}
			}.execute();

		} else if (elevationXYDrawable != null
				&& imageView != elevationProfilePic)
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					return null;

				}

				@Override
				protected void onPostExecute(Void result) {
					imageView.setImageDrawable(elevationXYDrawable);
				}
			}.execute();
	}

	/**
	 * Follows the finger with a copy of the dragged point's icon on the plain map. The first event
	 * creates the view. Later ACTION_MOVE events move it, and DOWN and UP change nothing. Raw
	 * screen coordinates are capped at the window size read in onCreate.
	 */
	@Override
	public void movePointIcon(Bitmap closest, MotionEvent ev, Odv odv) {

		// The view is created once per drag and reused until something sets firstTime back to
		// true.
		if (firstTime) {
			firstTime = false;
			iconPoint = new ImageView(context);
			iconPoint.setImageBitmap(closest);
			ViewGroup.LayoutParams lp;
			lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			iconPoint.setLayoutParams(lp);
			frameLayoutForDrag.addView(iconPoint);
		}

		// The cast holds because FrameLayout replaces plain ViewGroup params with its own type
		// when the view is added.
		FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) iconPoint
				.getLayoutParams();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			/** Finding x and y of marker */
			int x_cord = (int) ev.getRawX();
			int y_cord = (int) ev.getRawY();

			// Only the upper bounds are capped. Negative raw values pass through unchanged.
			if (x_cord > windowWidth) {
				x_cord = windowWidth;
			}
			if (y_cord > windowHeight) {
				y_cord = windowHeight;
			}
			// Offsets keep the icon above and left of the finger. At density 1.5, left = x - h/1.5
			// and top = y - h*1.75. Otherwise, with h 60, x 300 and y 500, left = 270 and top =
			// 410.
			if (displayMetrics.density == 1.5) {
				par.leftMargin = x_cord - (int) (iconPoint.getHeight() / 1.5);
				par.topMargin = y_cord - (int) (iconPoint.getHeight() * 1.75);
			} else {
				Log.e("KA", "Width:" + iconPoint.getWidth() + " , height: "
						+ iconPoint.getHeight());
				par.leftMargin = x_cord - (int) (iconPoint.getHeight() / 2.0);
				par.topMargin = y_cord - (int) (iconPoint.getHeight() * 1.5);

			}
			iconPoint.setLayoutParams(par);
			break;

		}

		return;
	}

	/**
	 * Links this tab to the hosting MainScreen and to the routing tab's controller, records window
	 * size and density, prepares the cache directory and builds the tooltip delegate for custom
	 * route maps. The map itself is built later, by onResume through the switch methods.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab host parent must be a MainScreen. The cast fails otherwise.
		mainScreen = (MainScreen) getParent();
		mainScreen.oneMapActivity = this;
		// The routing tab must already exist, as its controller is shared with this tab.
		tabbedRoutingActivity = (VVSTabbedRoutingActivity) mainScreen.routingActivity;

		comingFromFavoriteTab = this.tabbedRoutingActivity
				.isComingFromFavouriteTab();
		routingController = tabbedRoutingActivity.getRoutingController();

		// Kept as a field for the anonymous listeners that create views.
		context = this;
		windowWidth = getWindowManager().getDefaultDisplay().getWidth();
		windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		displayMetrics = getResources().getDisplayMetrics();
		// Looked up here so onResume has a frame to clear before any map has been built.
		frameLayoutForDrag = (FrameLayout) findViewById(R.id.tabbed_myplace_activity_content)
				.findViewById(R.id.drag_frame_layout);

		Log.e("KA", "Myplace on create called");
		// App-specific external storage, which may be unavailable. The path is only used when
		// cached trips are read.
		baseDir = new File(new File(context.getExternalFilesDir(null),
				"cyclepaths"), "" + VERSION);

		// Installed on custom route maps. Its movePointIcon matches the activity's own, but also
		// marks that a calculation from the map is running and records which point is dragged.
		mDelegate = new PointLayer.TooltipDialogDelegate() {
			int prevX;
			int prevY;
			
			
			@Override
			public void movePointIcon(Bitmap closest, MotionEvent ev, Odv odv) {

				// First event of a drag: flags the calculation, remembers the dragged point and
				// creates the floating icon.
				if (firstTime) {
					isCalculatingOnMap = true;
					firstTime = false;
					iconPoint = new ImageView(context);
					draggedOdv=odv;
					iconPoint.setImageBitmap(closest);
					ViewGroup.LayoutParams lp;
					lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					iconPoint.setLayoutParams(lp);
					frameLayoutForDrag.addView(iconPoint);
				}

				FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) iconPoint
						.getLayoutParams();
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					/** Finding x and y of marker */
					int x_cord = (int) ev.getRawX();
					int y_cord = (int) ev.getRawY();

					if (x_cord > windowWidth) {
						x_cord = windowWidth;
					}
					if (y_cord > windowHeight) {
						y_cord = windowHeight;
					}
					if (displayMetrics.density==1.5) {
						par.leftMargin = x_cord - (int) (iconPoint.getHeight() / 1.5);
						par.topMargin = y_cord - (int) (iconPoint.getHeight() * 1.75);
					} else{
						Log.e("KA", "Width:"+iconPoint.getWidth()+" , height: "+iconPoint.getHeight());
						par.leftMargin = x_cord - (int) (iconPoint.getHeight() / 2.0);
						par.topMargin = y_cord - (int) (iconPoint.getHeight() * 1.5);
						
					}
					iconPoint.setLayoutParams(par);
					break;

				}

				return;

			}

			// Called when a point is dropped on a custom route map. It releases the layer's touch
			// lock, clears the old profile, saves center and zoom for onResume, and leaves the
			// recalculation to the routing tab.
			@Override
			public void reCalculate(Odv odv,Odv previous) {
				
				// false hands touch handling back from the layer.
				cycleMap.getInterchangeLayer().acquireExclusiveTouchEventLock(false);

				// clean old Elevationprofile picture
				cleanElevationProfileImage();
				
				center=cycleMap.getMapView().getCenter();
				zoomLevel=cycleMap.getMapView().getZoomlevel();
				// Uses the routing tab's reCalculate, not the activity's own below, which serves
				// the plain map.
				tabbedRoutingActivity.reCalculate(odv,previous);

			}

			@Override
			public void showTripStopsDialog(Odv odv) {
				showTripDialog(odv);
				
			}
		};

	}

	/**
	 * Rebuilds or refreshes the map depending on which tab led here. Routing-tab trips use the
	 * custom route map, cycle path selections use the official path map, favourites use the global
	 * keys, and anything else gives the plain map.
	 */
	@Override
	protected void onResume() {
		
		// Drops any floating drag icon left from an interrupted drag. This must come before the
		// map reappears.
		frameLayoutForDrag.removeAllViews();
		super.onResume();

		CycleCommonActivity comingFromActivity = mainScreen.comingActivity;
		this.isRouteSelected = mainScreen.isRouteSelected;
		routingController = tabbedRoutingActivity.getRoutingController();
		
		isCalculatingOnMap=false;
		// No map exists before the first switch, so the touch lock is only released when one does.
		if(cycleMap!=null)
		cycleMap.getInterchangeLayer().acquireExclusiveTouchEventLock(false);
		
		// mapState follows the main screen's value, which other tabs set before switching here.
		mapState = mainScreen.mapState;
		// The routing tab may hold a new result, so the controller and flags are re-read from it.
		if (comingFromActivity instanceof VVSTabbedRoutingActivity) {
			tabbedRoutingActivity = (VVSTabbedRoutingActivity) mainScreen.comingActivity;
			this.comingFromFavoriteTab = tabbedRoutingActivity
					.isComingFromFavouriteTab();
			
			routingController = tabbedRoutingActivity.getRoutingController();
			comingFromFavoriteTab = false;
			officialPathComingFromFavouriteTab = false;
			// Both favourite flags are cleared just above, so this block runs only when mapState
			// is 0.
			if (tabbedRoutingActivity != null
					&& (mapState == 0 || comingFromFavoriteTab)) {
				// A new route was chosen on the routing tab. The old map is torn down and trips,
				// points, trip and selection are copied before rebuilding.
				if (isRouteSelected == true) {

					mainScreen.isRouteSelected = false;
					isRouteSelected = false;
					cleanupViews();

					// The routing activity's map objects are copied over before
					// switchToCustomRouteMap replaces them with new ones.
					calculatedTrips = tabbedRoutingActivity.calculatedTrips;
					controlList = tabbedRoutingActivity.controlList;
					cycleMap = tabbedRoutingActivity.getCycleMap();
					cycleMapController = tabbedRoutingActivity
							.getCycleMapController();

					shownTrip = tabbedRoutingActivity.getShownTrip();

					selectedTrip = tabbedRoutingActivity.getSelectedTrip();

					// clean old Elevationprofile picture
					cleanElevationProfileImage();
					
					// Rebuilds the layout for the trip just copied. shownTrip must be non-null
					// here.
					switchToCustomRouteMap();

					// Restores the viewport saved before a map-started calculation, then clears
					// the flag so later resumes keep the computed view.
					if(routingController.isCalledFromMap && center!=null){
						routingController.isCalledFromMap=false;
						cycleMap.setViewport(center);
						cycleMap.getMapView().setZoomlevel(zoomLevel);
					}
					
					// One-shot value: it is removed before use, so a later resume does not jump
					// again.
					Odv updateViewPortTo=(Odv) GlobalDataManager.getInstance().getGlobalValue("UpdateViewPortTo");
					if(updateViewPortTo!=null)
					{
						GlobalDataManager.getInstance().removeGlobalValue("UpdateViewPortTo");
						cycleMap.updateViewportAtInterchangeZoomLevel(updateViewPortTo);
					}
					
				} else if (shownTrip == null) {
					// clean old Elevationprofile picture
					cleanElevationProfileImage();
					// No trip to show: fall back to the plain map and record state 2 on both
					// sides.
					mainScreen.comingActivity = this;
					this.mapState = 2;
					mainScreen.mapState = this.mapState;
					switchToOriginalMap();
				} else {
					// Same trip as before: only the map and action bar are refreshed, and the bar
					// is hidden when there is at most one alternative.
					cycleMap.onResume(shownTrip);
					updateActionBar();
					if (!comingFromFavoriteTab
							&& (calculatedTrips == null || calculatedTrips.size() < 2))
						barLayout.setVisibility(View.GONE);
				}
			}
		} else if (comingFromActivity instanceof VVSTabbedCyclePathsActivity) {
			// Coming from the cycle path list always means official path state 1.
			comingFromFavoriteTab = false;
			officialPathComingFromFavouriteTab = false;
			tabbedCyclePathsActivity = (VVSTabbedCyclePathsActivity) mainScreen.comingActivity;

			// Only the local mapState is set here. mainScreen.mapState keeps its value.
			mapState = 1;
			shownTrip = tabbedCyclePathsActivity.getSelectedCyclePath();
			shownTripOfficialID = tabbedCyclePathsActivity
					.getSelectedCyclePath().getOfficialID();
			cyclePathPresenter = tabbedCyclePathsActivity
					.getCyclePathPresenter();

			// A newly selected path rebuilds the map. Otherwise the existing map is resumed.
			if (isRouteSelected == true) {
				mainScreen.isRouteSelected = false;
				isRouteSelected= false;
				cleanupViews();
				
				// clean old Elevationprofile picture
				cleanElevationProfileImage();
				
				switchToCyclePathsMap(null);
			} else {
				cycleMap.onResume(shownTrip);
				updateActionBar();
			}
		} else if (comingFromActivity instanceof TabbedFavorites) {
			// A favourite calculated route is handed over under this global key. It is removed on
			// use, so only the first resume after the choice rebuilds.
			CyclePath favoriteCyclePath = (CyclePath) GlobalDataManager
					.getInstance()
					.getGlobalValue(
							TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH);
			// A present key means a fresh favourite. With no key but the flag still set, the
			// favourite already shown is just resumed.
			if (favoriteCyclePath != null) {

				cleanupViews();

				// Marks the route as a favourite, so the loader reads cached files and the route
				// bar stays hidden.
				comingFromFavoriteTab = true;
				officialPathComingFromFavouriteTab = false;
				GlobalDataManager
						.getInstance()
						.removeGlobalValue(
								TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH);
				shownTrip = favoriteCyclePath;
				// a calculated route: its menu, not that of the last shown map
				mapState = mainScreen.mapState = 0;

				// Restoring via points
				if (controlList == null)
					controlList = new ArrayList<Odv>();
				else
					controlList.clear();

				// Rebuilds the point list from the saved trip: origin, any via stops found between
				// partial trips, then destination.
				controlList.add(shownTrip.getOrigin());
				List<PartialTrip> partialTrips = shownTrip.getPartialTrips();
				for (int i = 0; i < partialTrips.size(); i++) {
					PartialTrip pt = partialTrips.get(i);
					String placeName = pt.getOrigin().getPlaceName();
					// A place name starting with '$' marks a via stop. Empty names are skipped
					// before charAt(0) could throw.
					if (!placeName.equals("") && placeName.charAt(0) == '$') {
						pt.getOrigin().addTag("TAG_VIA");
						controlList.add(pt.getOrigin());
						shownTrip.getViaIndices().add(i);
					}

					placeName = pt.getDestination().getPlaceName();
					// Destinations of partial trips are checked the same way, but their index is
					// not added to viaIndices.
					if (!placeName.equals("") && placeName.charAt(0) == '$') {
						pt.getDestination().addTag("TAG_VIA");
						controlList.add(pt.getDestination());
					}
				}
				// Destination last, so the list order is origin, vias, destination.
				controlList.add(shownTrip.getDestination());

				// clean old Elevationprofile picture
				cleanElevationProfileImage();
				switchToCustomRouteMap();

			} else if (comingFromFavoriteTab) {
				// Favourite route already on screen: refresh without the route bar.
				cycleMap.onResume(shownTrip);
				updateActionBar();
				if (barLayout != null)
					barLayout.setVisibility(View.GONE);
			}

			// A favourite official path comes under a second key and is checked after the first,
			// so when both keys are set the official path ends up shown.
			CyclePath fromFavorites = (CyclePath) GlobalDataManager
					.getInstance()
					.getGlobalValue(
							TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH);
			if (fromFavorites != null) {
				cleanupViews();
				// Switches to the official path handling of the loader, which then uses the
				// elevation request.
				officialPathComingFromFavouriteTab = true;
				comingFromFavoriteTab = false;
				GlobalDataManager
						.getInstance()
						.removeGlobalValue(
								TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH);
				shownTrip = fromFavorites;
				mapState = mainScreen.mapState = 1;
				// clean old Elevationprofile picture
				cleanElevationProfileImage();
				switchToCyclePathsMap(null);
			} else if (officialPathComingFromFavouriteTab) {
				// Favourite official path already on screen: refresh only.
				cycleMap.onResume(shownTrip);
				updateActionBar();
				if (barLayout != null)
					barLayout.setVisibility(View.GONE);
			}

		} else if (comingFromActivity instanceof VVSTabbedMyPlaceActivity
				|| comingFromActivity == null) {
			// Coming from this tab itself, or from no tab, gives the plain map with the user's
			// points.
			comingFromFavoriteTab = false;
			officialPathComingFromFavouriteTab = false;
			
			// clean old Elevationprofile picture
			cleanElevationProfileImage();
			
			mapState = 2;
			mainScreen.mapState = mapState;
			switchToOriginalMap();
		}

	}

	/**
	 * Hermes messages need no handling here.
	 */
	@Override
	public void onSomethingHappened(HermesListener.MessageHeaders msg, Object... data) {
	}

	/**
	 * Handles a point dropped on the plain map. The drop position is named with a stop finder
	 * request by coordinates, and the matching entry in the shared point list is replaced and
	 * retagged by position. With both ends named the route is recalculated. Otherwise the point is
	 * stored globally and MainScreen is started with the routing tab action.
	 */
	@Override
	public void reCalculate(Odv odv,final Odv previousPoint) {
		// Same batch preference handling as in actionAfterRoutingDialogSelected.
		String type = ProfileManager.getInstance()
				.getStatePreference("TripRequestPool.ExcludedBatch");
		if(!"2".equals(type)){
			ProfileManager
			.getInstance()
			.getMyPreferences()
			.edit()
			.putString("TripType",
					type).commit();
		}
		if (mainScreen.mainControlList.size() > 2) {
			ProfileManager
					.getInstance()
					.setStatePreference("TripRequestPool.ExcludedBatch", "2");
		}

		// The next drag will create a fresh icon.
		firstTime = true;
		// Works on a copy, so the dropped map point is not renamed or retagged until a match
		// arrives.
		final Odv storageOdv = odv.copy();
		String mapName = AppConfig.getInstance().Map_Name;
		// Arguments: coordinates of the drop, the configured map name and true. The listener below
		// gets the candidates.
		StopFinderRequest nameVerifier = new StopFinderRequest(
				odv.getCoordX(),
				odv.getCoordY(), mapName, true,
				new IHttpListener() {

					@Override
					public void onAborted(HttpRequest request) {

					}

					@Override
					public void onContentUpdate(HttpRequest request) {

					}

					@Override
					public void onResponseReceived(HttpRequest request) {

						// Without matches nothing changes. Aborted and partial responses are
						// ignored as well.
						List<Odv> odvs = ((StopFinderRequest) request)
								.getPossibleMatches();
						// The first match supplies name and place name, and the old tags are
						// cleared for retagging.
						if (odvs != null && !odvs.isEmpty()) {
							storageOdv.setName(odvs.get(0).getName());
							storageOdv.setPlaceName(odvs.get(0).getPlaceName());
							storageOdv.getTags().clear();
							
							// The entry is found by full name, so every entry with the previous
							// point's name is replaced by the same copy.
							for (int i = 0; i < mainScreen.mainControlList.size(); i++) {
								if (mainScreen.mainControlList.get(i).getFullName()
										.equals(previousPoint.getFullName())) {

									mainScreen.mainControlList.set(i, storageOdv);

									// Index 0 gives TAG_ORIGIN and the last index TAG_DESTINATION.
									// Any index between gets TAG_VIA plus the index as text, e.g.
									// "2" for the third entry.
									if (i == 0)
										storageOdv.addTag("TAG_ORIGIN");
									else if (i == mainScreen.mainControlList
											.size() - 1)
										storageOdv.addTag("TAG_DESTINATION");
									else {
										storageOdv.addTag("TAG_VIA");
										storageOdv.addTag(i + "");
									}
								}
							}

							// A recalculation needs named first and last entries. Otherwise the
							// point goes to the routing tab for completion.
							if (!(mainScreen.mainControlList
									.get(mainScreen.mainControlList
											.size() - 1)
									.getFullName()).equals("")
									&& !(mainScreen.mainControlList
											.get(0)
											.getFullName()).equals("")) {

								// The routing controller is updated through runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The tag added above decides which part of the route is
										// replaced.
										if (storageOdv.getTags().contains(
												"TAG_ORIGIN"))
											routingController
													.setOrigin(storageOdv);
										else if (storageOdv.getTags()
												.contains("TAG_DESTINATION"))
											routingController
													.setDestination(storageOdv);
										else
											for (int i = 0; i < routingController
													.getViaStops().size(); i++) {
												// Vias are matched by ID, not name, and each via
												// with the previous point's ID is replaced.
												Odv odv = (Odv) routingController
														.getViaStops().get(i);
												if (odv.getID().equals(
														previousPoint.getID())) {
													routingController
															.getViaStops().set(i,
																	storageOdv);
												}
											}

										
										// Same map-started marker and calls as in the dialog path,
										// so onResume restores the viewport.
										routingController.isCalledFromMap = true;
										routingController.calculateTrips(true);
										routingController.updateHistory();
									}
								});
							} else {
								// More than one tag means TAG_VIA plus an index, stored as a
								// recalculated via. A single tag is an end point, stored as a
								// selection.
								if (storageOdv.getTags().size() > 1)
									GlobalDataManager.getInstance()
											.saveGlobalValue(
													"RecalculatedOdvFromMap",
													storageOdv);
								else
									GlobalDataManager.getInstance()
											.saveGlobalValue(
													"SelectedOdvFromMap",
													storageOdv);

								// Releases the layer's touch lock before leaving this tab.
								cycleMap
								.getInterchangeLayer()
								.acquireExclusiveTouchEventLock(false);
								Intent intent = new Intent(
										getApplicationContext(),
										MainScreen.class);
								// The action asks MainScreen to change the current tab to routing.
								intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");

								// clean old Elevationprofile picture
								cleanElevationProfileImage();
								
								startActivity(intent);
							}

						}

					}
				});
		// Sends the request. Everything above runs when the response arrives.
		nameVerifier.start();

	}

	/**
	 * Writes the dialog's point order into the routing controller and recalculates. Callers empty
	 * the via list first with cleanViaStops. For example, [A, B, C] sets origin A, via B and
	 * destination C, and puts A and C in the first and last slots of the shared list.
	 */
	private void recalculateFromMapDialog() {

		String type = ProfileManager.getInstance()
				.getStatePreference("TripRequestPool.ExcludedBatch");
		if(!"2".equals(type)){
			ProfileManager
			.getInstance()
			.getMyPreferences()
			.edit()
			.putString("TripType",
					type).commit();
		}
		if (mainScreen.mainControlList.size() > 2) {
			ProfileManager
					.getInstance()
					.setStatePreference("TripRequestPool.ExcludedBatch", "2");
		}

		// A single stop only sets the origin. Two stops set origin and destination with no via.
		for (int i = 0; i < pathStops.size(); i++) {

			if (i == 0) {
				routingController.setOrigin(pathStops.get(i));
				addPointToMainControlList(0, pathStops.get(i));
			} else if (i == pathStops.size() - 1) {
				routingController.setDestination(pathStops.get(i));
				addPointToMainControlList(
						mainScreen.mainControlList.size() - 1, pathStops.get(i));
			} else {
				// Vias go through a fresh text view. The arguments 107 and -1L are passed
				// unchanged, as elsewhere in this class.
				routingController.initViaTextView(
						new AutoCompleteTextViewWithIcon(VVSTabbedMyPlaceActivity.this), pathStops.get(i),
						107, -1L);
			}
		}

		// Viewport saved for onResume, as before every map-started calculation.
		center=cycleMap.getMapView().getCenter();
		zoomLevel=cycleMap.getMapView().getZoomlevel();
		
		routingController.isCalledFromMap = true;
		routingController.calculateTrips(true);
		routingController.updateHistory();

	}

	/**
	 * Undoes a drag whose calculation stopped, unless the routing tab shows its panel. The
	 * floating icon goes away, the dragged point becomes visible again, the layer lock is
	 * released, and the elevation profile is reloaded for the still shown trip.
	 */
	@Override
	protected void recalculationInterrupted() {

		// frameLayoutForDrag is null only before onCreate has looked it up.
		if (frameLayoutForDrag != null
				&& tabbedRoutingActivity.getCurrentState() != VVSTabbedRoutingActivity.STATE_PANEL) {
			isCalculatingOnMap=false;
			// clean old Elevationprofile picture
			cleanElevationProfileImage();
			
			firstTime = true;
			frameLayoutForDrag.removeAllViews();
			// movingOdv may be null when nothing was being dragged.
			if(cycleMap.getInterchangeLayer().movingOdv!=null)
			cycleMap.getInterchangeLayer().movingOdv.setVisible(true);
			cycleMap.getInterchangeLayer().acquireExclusiveTouchEventLock(false);	
			cycleMap.getInterchangeLayer().needsRepaint();	

			// Needs shownTrip non-null, as elevationProfileLoader reads it.
			elevationProfileLoader();
		}
	}

	/**
	 * Removes a point from the shared list. With only two entries, the slot is blanked with a new
	 * Odv, so origin and destination slots always exist, and the routing history is cleared to
	 * match. With more entries, a middle index also drops via index - 1 from the history, since
	 * vias do not count the origin.
	 */
	public void removePointFromControlList(int index) {
		// For two entries, index 0 blanks the origin and index 1 the destination.
		if (mainScreen.mainControlList.size() == 2 && index == 0) {
			mainScreen.mainControlList.set(index, new Odv());
			tabbedRoutingActivity.getRoutingHistory().setOrigin(new Odv());
		} else if (mainScreen.mainControlList.size() == 2 && index == 1) {
			mainScreen.mainControlList.set(index, new Odv());
			tabbedRoutingActivity.getRoutingHistory().setDestination(new Odv());
		} else if (index == 0 || index == mainScreen.mainControlList.size() - 1)
			mainScreen.mainControlList.remove(index);
		else {
			// For example, [A, V1, V2, B] at index 2 removes V2 here and history via 1.
			mainScreen.mainControlList.remove(index);
			routingController.getRoutingHistory().removeViaStop(index - 1);
		}

		return;
	}

	/**
	 * Writes "Route N: " plus a label into the route bar, where N is shownRouteOnBar + 1, e.g.
	 * index 1 gives "Route 2: ". The label comes from the Description attribute if present,
	 * otherwise from the trip's tag.
	 */
	private void setRouteTitleBarText(Trip trip) {
		TextView titleTextView = (TextView) barLayout
				.findViewById(R.id.cycle_map_route_selector_title);

		shownTripType = null;
		shownTripDescription = null;

		// With shownRouteOnBar still -1 the title reads "Route 0: ".
		String title = getResources().getString(R.string.Route) + " " + (shownRouteOnBar + 1) + ": ";

		// A Description value is resolved as the string resource generic_attribute_<value>.
		if (trip.getGenericAttributes() != null
				&& trip.getGenericAttributes().containsKey("Description")) {
			String name = trip.getGenericAttributes()
					.get("Description");

			// getIdentifier returns 0 for an unknown name, and then no label is appended.
			int resId = getResources().getIdentifier(
					"generic_attribute_" + name, "string", getPackageName());
			if (resId > 0) {
				shownTripDescription = getResources().getString(resId);
				title += getResources().getString(resId);
			}
		} else if (trip.getTag() != null) {
			// Type tags name public transport or a cycle path type.
			String type = trip.getTag();
			shownTripType = type;
			// The tag is compared without case.
			if (type.equalsIgnoreCase("PUBLIC_TRANSPORT")) {
				title += getResources().getString(R.string.routing_pt);
			} else {
				// values and entries are parallel arrays: the label is the entry at the index of
				// the matching value, and an unknown tag adds no label.
				String[] values = getResources().getStringArray(
						R.array.cycle_path_type_values);
				for (int i = 0; i < values.length; i++) {
					String value = values[i];
					if (value.equalsIgnoreCase(type)) {
						String s = getResources().getStringArray(
								R.array.cycle_path_type_entries)[i];
						shownTripDescription = s;
						title += s;
						break;
					}
				}
			}
		}

		titleTextView.setText(title);
	}

	/**
	 * Fills the text fields under the profile from the given data or, when null, from the data
	 * cached on shownTrip. Each field is looked up by resource name, so a layout without that id
	 * is skipped.
	 */
	protected void showElevationInformation(ElevationData data) {
		
		// The data is kept in elevationData because the touch handler uses its length.
		if (data != null) {
			this.elevationData = data;
		} else
			elevationData = shownTrip.getElevationData();

		// A missing or empty length counts as "0.0".
		String cpLength = shownTrip.getLength();
		if (cpLength == null || cpLength.length() == 0) {
			cpLength = "0.0";
		}

		TextView tv = (TextView) downElevationProfileLayout
				.findViewById(R.id.length);
		
		// The longer of the trip length in km and the elevation length converted from metres is
		// shown. For example, "12.3" against 12500 m gives 12.5, shown as "12.5 km". A number
		// format error shows the raw string.
		try {
			routeLength=Math.max(Double.valueOf(cpLength), (elevationData.getLength()*0.001));
			tv.setText(decimalFormat.format(routeLength) + " km");

		} catch (Exception e) {
			tv.setText(cpLength);
		}

		// Heights, grades and ascent totals are cut to whole numbers, e.g. 412.9 m shows as "412
		// m".
		int resId = getResources().getIdentifier("maxHeight", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getMaxHeightMeters())
					+ " m");
		}

		resId = getResources().getIdentifier("minHeight", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getMinHeightMeters())
					+ " m");
		}

		resId = getResources().getIdentifier("originHeight", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getOrigHeightMeter())
					+ " m");
		}

		resId = getResources().getIdentifier("destinationHeight", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getDestHeightMeter())
					+ " m");
		}

		resId = getResources().getIdentifier("totalIncline", "id",
				getPackageName());
		
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			// Totals given in metres are shown in km with one decimal, e.g. 1234 m gives "1.2 km".
			tv1.setText(decimalFormat.format(elevationData.getTotalInclineMeter()*(0.001)) + " km");
		}

		resId = getResources().getIdentifier("totalDecline", "id",
				getPackageName());
		
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(decimalFormat.format(elevationData.getTotalDeclineMeters()*0.001) + " km");
		}

		resId = getResources().getIdentifier("maxIncline", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getMaxInclinePercent())
					+ " %");
		}

		resId = getResources().getIdentifier("maxDecline", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getMaxDeclinePercent())
					+ " %");
		}

		resId = getResources().getIdentifier("totalUpward", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData.getTotalUpwardMeters())
					+ " m");
		}

		resId = getResources().getIdentifier("totalDownward", "id",
				getPackageName());
		if (resId > 0) {
			TextView tv1 = (TextView) downElevationProfileLayout
					.findViewById(resId);
			tv1.setText(String.valueOf((int) elevationData
					.getTotalDownwardMeters()) + " m");
		}

	}

	/**
	 * Opens a reorderable list of the route's points. After a calculation it copies the calculated
	 * point list. Otherwise it takes only the named entries of the shared list, each labelled by
	 * its letter. The close button then compares the result with the current points and
	 * recalculates, clears the map, or just closes.
	 */
	public void showTripDialog(Odv odv) {

		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
				this);

	    View vi = getLayoutInflater().inflate(R.layout.dragsortlistview_dialog_layout,null);
		lv=(DragSortListView)vi.findViewById(R.id.dialog_dragsortlistview);
		
		// A new list for each dialog. The remove and drop listeners change this list in place.
		pathStops = new ArrayList<Odv>();
		
		ArrayList<String> letterList = null;

		// afterCalculation is set by switchToCustomRouteMap and cleared by switchToOriginalMap.
		if (cycleMap.getInterchangeLayer().afterCalculation) {
			for (int i = 0; i < controlList.size(); i++) {
				pathStops.add(controlList.get(i));
			}
		} else {
			// Letters only exist before a calculation. Afterwards the adapter gets null.
			letterList = new ArrayList<String>();
			for (int i = 0; i < mainScreen.mainControlList.size(); i++) {
				Odv tempOdv = mainScreen.mainControlList.get(i);

				// For example, [A named, blank, C named] gives stops [A, C] with letters "A" and
				// "C", so letters keep the original slot positions.
				if (tempOdv != null && !tempOdv.getFullName().equals("")) {
					pathStops.add(mainScreen.mainControlList.get(i));
					// letter of the point's position in the main control list
					char letterChar = (char) (i + 65);
					letterList.add(String.valueOf(letterChar));
				}
			}
		}

		// The tapped point is passed to the adapter as well.
		adapter = new DialogListViewAdapter(VVSTabbedMyPlaceActivity.this,
				0, pathStops,letterList, null, odv);
		adapter.setDelegate(removeDelegate);
		lv.setAdapter(adapter);
		lv.setDropListener(onDrop);
		Utils.setListViewHeightBasedOnChildren(lv);
		builder.setContentView(vi);

		builder.setCloseButtonText(R.string.close);

		routePointsDialog = builder.create();

		Button closeButton = (Button) vi.findViewById(R.id.dialog_close_button);
		// Closing the dialog applies the changes.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// After a calculation, fewer than two points clear the map. The same number or
				// more is compared position by position, and the first difference recalculates.
				// Fewer points than before always recalculate.
				if (routePointsDialog != null
						&& cycleMap.getInterchangeLayer().afterCalculation) {
					routePointsDialog.dismiss();

					// One or no point left cannot form a route.
					if (pathStops.size() < 2) {
						returnToEmptyMap();

					} else {
						// controlList must have at least as many entries as the positions compared
						// here.
						if (pathStops.size() >= controlList.size()) {
							for (int i = 0; i < pathStops
									.size(); i++) {
								// != compares the name String references, not their text.
								if (pathStops.get(i).getName()!= controlList
										.get(i).getName()) {
									cleanViaStops();
									recalculateFromMapDialog();
									return;
								}

							}
						
						} else {
							// Fewer points than the current route: vias are emptied, then rebuilt
							// from the list.
							cleanViaStops();
							recalculateFromMapDialog();
							
						}

					}

				} else if (routePointsDialog != null
						&& !cycleMap.getInterchangeLayer().afterCalculation) {

					// Before a calculation, the dialog only shows named slots, so fewer points
					// than slots is normal. Recalculation needs named first and last slots.
					List<Odv> tempControlList = mainScreen.mainControlList;
					routePointsDialog.dismiss();
					if (pathStops.size() < 2) {
						returnToEmptyMap();

					} else {
						// With blank ends, removing points leaves no route, so the map is cleared.
						if (pathStops.size() < tempControlList.size()) {
							if (!(tempControlList
									.get(0).getFullName())
									.equals("")
									&& !(tempControlList
											.get(tempControlList
													.size() - 1)
											.getFullName()).equals("")) {
								cleanViaStops();
								recalculateFromMapDialog();
								return;

							} else {
								returnToEmptyMap();
							}
						} else if (!(tempControlList
								.get(0).getFullName())
								.equals("")
								&& !(tempControlList
										.get(tempControlList
												.size() - 1)
										.getFullName()).equals("")) {
							// Same count with both ends named recalculates. With a blank end the
							// dialog just closes.
							cleanViaStops();
							recalculateFromMapDialog();
							return;
						}

					}

				} 
			
			}
		});

		routePointsDialog.show();

	}
	
	/**
	 * Empties the routing controller's via list from the front until none are left.
	 */
	protected void cleanViaStops(){
		while (routingController.getViaStops()
				.size() > 0) {
			routingController.getViaStops()
					.remove(0);
		}
				
	}
	/**
	 * Clears the drawn trip and all map points, forgets the old profile, sets plain map state 2
	 * with this activity as source, and clears the action bar before showing the plain map.
	 */
	protected void returnToEmptyMap() {
		cycleMap.onResume(null);
		
		// clean old Elevationprofile picture
		cleanElevationProfileImage();
		
		// removeAll clears the layer of pins and any bike marker.
		cycleMap.getInterchangeLayer().removeAll();
		mapState = 2;
		mainScreen.comingActivity = this;
		getActionBarController().clear();
		switchToOriginalMap();
	}

	/**
	 * Entry point for the layer on the plain map, where the activity is the delegate.
	 */
	@Override
	public void showTripStopsDialog(Odv odv) {
		showTripDialog(odv);
	}

	/**
	 * Requests the profile of an official path by its official ID. Text fields are filled when the
	 * response arrives, then the profile and axis images are loaded from the configured images
	 * base URL. An empty URL or any failure shows a message in the waiting text.
	 */
	protected void startElevationRequest() {
		

		// The listener methods run when the response arrives, after start below.
		ElevationRequest request = new ElevationRequest(new IHttpListener() {
			@Override
			public void onAborted(HttpRequest request) {
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onResponseReceived(final HttpRequest request) {
			
				try {
					// Image addresses are this base plus the relative paths in the response.
					String imagesUrl = AppConfig.getInstance().CyclePaths_ImagesBaseUrl;
					final ElevationData data = ((ElevationRequest) request)
							.getElevationData();

					// Stored at once for the touch handler, before the UI thread has shown it.
					elevationData = data;

					
				Runnable callShowInfo=new Runnable(){
					@Override
					public void run() {
					showElevationInformation(data);	
					}};

					// Built before the null check. It is only used when a URL is present.
					String file = imagesUrl + data.getElevationUrl();
					elevationProfilePic = ((ImageView) topProfile
							.findViewById(R.id.elevationProfile));
					// Text fields are filled before images load, so numbers appear first.
					runOnUiThread(callShowInfo);

					// A missing URL or the literal text "null" means the server has no profile.
					if (data.getElevationUrl() == null
							|| data.getElevationUrl().equals("null")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) topProfile
										.findViewById(R.id.waitingView))
										.setText(R.string.no_elevation_data_available);
							}
						});
					} else {
						// loadImage picks the field by identity, so the views are looked up right
						// before each call.
						loadImage(file, elevationProfilePic);
						file = imagesUrl + data.getDdYAxisImage();
						elevationXY = ((ImageView) topProfile
								.findViewById(R.id.axeY));
						loadImage(file, elevationXY);

					}
				
				} catch (OutOfMemoryError e) {
					// Any failure in this block, not only memory, counts as too big. The return
					// still runs finally, which shows the message and resets the flag.
					isOutOfMemory = true;
					return;
				} catch (Exception e) {
					isOutOfMemory = true;
					e.printStackTrace();
					return;
				} finally {
					// The reset makes the next load start without a stale flag.
					if (isOutOfMemory) {
						Log.e("KA", "Out of memory from cyclepaths");
						isOutOfMemory = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								elevationXY.setImageDrawable(null);
								elevationProfilePic.setImageDrawable(null);
								((TextView) topProfile
										.findViewById(R.id.waitingView))
										.setText(R.string.elevation_image_too_big);
							}
						});

					}
				}

			}

		}, String.valueOf(shownTrip.getOfficialID()));

		// The cast applies to the length before multiplying, e.g. 12.9 km gives 12 * 16 = 192 px.
		int width = (int) shownTrip.getLengthInKM() * 16;

		Display display = getWindowManager().getDefaultDisplay();

		// Lower bound of 90 percent of the display width. On a 720 px screen, 192 becomes 648.
		if (width < (display.getWidth() * 0.9)) {
			width = (int) (display.getWidth() * 0.9);
		}

		// Only lower-density screens send a size. Denser screens leave the request's default.
		if (displayMetrics.density <= 1.5) {
			request.setSize(width, 300, 250, 42);

		}

		// Kept as the running request once started.
		request.start();
		runningRequest = request;

		return;
	}

	/**
	 * Asks the routing server for the elevation of a calculated route, using the session, request
	 * and result index stored on the trip. The image width and size rule are as in
	 * startElevationRequest, and images come from the unofficial profile base URL.
	 */
	private void startTripRequest() {
		TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(
				shownTrip.getSessionId(), shownTrip.getRequestId(),
				shownTrip.getResultIndex());
		// Same width rule: whole km times 16, at least 90 percent of the display width.
		int width = (int) shownTrip.getLengthInKM() * 16;

		Display display = getWindowManager().getDefaultDisplay();

		if (width < (display.getWidth() * 0.9)) {
			width = (int) (display.getWidth() * 0.9);
		}

		if (displayMetrics.density <= 1.5) {
			tr.setSize(width, 300, 250, 42);

		}

		// Configuration of the active profile. A missing entry would make the next line throw.
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		AppConfig.EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs
				.get(efaKey);
		// A dedicated trip request URL takes precedence over the general base URL.
		if (efaConfig.TripRequest_BaseUrl != null)
			tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
		else
			tr.setBaseUrl(efaConfig.BaseUrl);
		// Extra query parameters configured for this command are added to every request.
		tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);

		tr.setListener(new IHttpListener() {
			@Override
			public void onAborted(HttpRequest request) {
			}

			@Override
			public void onContentUpdate(HttpRequest request) {
			}

			@Override
			public void onResponseReceived(HttpRequest request) {
				try {
					
					final ElevationData data = ((TripRequestCommandElevationProfile) request)
							.getElevationData();
					// Empty background step, so showElevationInformation runs in onPostExecute on
					// the UI thread.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							showElevationInformation(data);
						}
					}.execute();
					Log.e("KA", "1");
					// Unlike official paths, a missing URL is not checked here. Any failure ends
					// in the too-big message.
					String imagesUrl = AppConfig.getInstance().ElevationProfile_InofficialBaseURL;
					String file = imagesUrl + data.getElevationUrl();
					loadImage(file, elevationProfilePic);
					file = imagesUrl + data.getDdYAxisImage();
					loadImage(file, elevationXY);
				
			} catch (Exception e) {
					// Exceptions and memory errors both set the flag, and the finally block turns
					// it into the message.
					isOutOfMemory = true;
					e.printStackTrace();
					return;
				} catch (OutOfMemoryError e) {
					isOutOfMemory = true;
					return;
				} finally {
					if (isOutOfMemory) {
						isOutOfMemory = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								elevationXY.setImageDrawable(null);
								elevationProfilePic.setImageDrawable(null);
								((TextView) topProfile
										.findViewById(R.id.waitingView))
										.setText(R.string.elevation_image_too_big);
							}
						});

					}
				}

			}
		});

		tr.start();
		runningRequest = tr;

	}

	/**
	 * Builds the map for a calculated or favourite route. It inflates the routing layout, creates
	 * a new map and controller, draws the trip, installs the drag delegate, sets up the route bar
	 * and arrows, finds the elevation views and loads the profile. shownTrip must be non-null, as
	 * changeShownTripVisuals reads its origin first.
	 */
	protected void switchToCustomRouteMap() {
		firstTime = true;
		// Replaces the whole content view, so every view reference found earlier must be looked up
		// again below.
		setContentView(R.layout.tabbed_routing_activity);

		// Tags and icons go onto the trip before it is drawn.
		changeShownTripVisuals();

		// hide virtual keyboard if it's open
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		updateActionBar();

		// Stops the date and time loop, since its view belongs to the replaced layout.
		if (dateTimeUpdateHandler != null) {
			dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
			dateTimeUpdateHandler = null;
		}

		// The map layout goes into the routing content area, which is emptied first.
		LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_map_routing, layout);

		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		// Old references are dropped so the new map and controller fully replace them.
		cycleMap = null;
		cycleMapController = null;
		// The map is sized to the whole display.
		cycleMap = new CycleMap(true, this);
		cycleMap.onCreate(getCycleCommonApp().getDBHelper(),
				getApplicationContext(), layout, w, h);
		cycleMapController = new CycleMapController(cycleMap, this,
				getApplicationContext(), getCycleCommonApp());
		cycleMapController.init(layout);

		cycleMapController.setTripStripeViewEnabled(AppConfig.getInstance().Map_ShowTripStripeView);

		// The controller gets the route points when some exist.
		if (controlList != null) {
			cycleMapController.setControlList(controlList);
		}

		// The new controller gets Hermes messages. cleanupViews removes it again before the next
		// rebuild.
		getCycleCommonApp().addHermesListener(cycleMapController);

		// The else branch draws the routing controller's points and zooms to them.
		if (shownTrip != null) {
			if (shownTrip instanceof CyclePath) {
				cycleMap.setCyclePath((CyclePath) shownTrip);
			} else {
				// The loaders and arrow handlers expect a CyclePath, so a plain trip is wrapped
				// once here.
				shownTrip = new CyclePath(shownTrip, getApplicationContext());
				cycleMap.setCyclePath(shownTrip);
			}
			cycleMap.onResume(shownTrip);
			// Stored under "SelectedTrip" for other screens.
			GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip",
					shownTrip);			
		} else {
			// No trip: the map shows the origin, destination and vias known to the routing
			// controller.
			cycleMap.onResume(shownTrip);
		
			if (routingController.getOrigin() != null) {
				cycleMap.setOrigin(routingController.getOrigin());
			}
			if (routingController.getDestination() != null) {
				cycleMap.setDestination(routingController.getDestination());
			}
			if (routingController.getViaStops() != null) {
				cycleMapController.addVias(routingController.getViaStops());
			}
			cycleMap.zoomToPointsInInterchangeLayer();

		}

		// Context menu from the base class for the new map.
		initMapContextMenu(cycleMap);

		
		cycleMapController.elevationButtonDelegate = this;
		// The layer reports drags on this map to mDelegate.
		cycleMap.getInterchangeLayer().setTooltipDelegate(mDelegate);

		// Tells showTripDialog and the drop listener to work on the calculated point list.
		cycleMap.getInterchangeLayer().afterCalculation = true;

		// Finds the index used by the title and arrows.
		getCalculatedTrips();
		Trip trip = shownTrip;

		// rl must be set before initializeMapBeforeCalculation, which looks up its views in it.
		rl = (RelativeLayout) (((LinearLayout) findViewById(R.id.routing_activity_content))
				.findViewById(R.id.routing_activity_container));

		barLayout = (RelativeLayout) rl
				.findViewById(R.id.cycle_map_route_selector_layout);

		// The bar shows unless coming from favourites or there is exactly one calculated trip. A
		// null list also shows it.
		if (!comingFromFavoriteTab
				&& (calculatedTrips == null || calculatedTrips.size() > 1))
			barLayout.setVisibility(View.VISIBLE);

		// Needs barLayout and shownRouteOnBar, both set just above.
		setRouteTitleBarText(trip);

		leftArrow = (ImageView) barLayout
				.findViewById(R.id.cycle_map_route_selector_left_arrow);
		// Each arrow moves the index and undoes the move when it leaves the list. At index 0, left
		// gives -1 and goes back to 0.
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs a non-null list. Otherwise the step is undone.
				shownRouteOnBar--;

				if (calculatedTrips != null && shownRouteOnBar >= 0)
					changeShownCyclePathFromCalculatedTrips();
				else
					shownRouteOnBar++;
			}
		});

		rightArrow = (ImageView) barLayout
				.findViewById(R.id.cycle_map_route_selector_right_arrow);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upper bound is the size of calculatedTrips, so the last index is size - 1.
				shownRouteOnBar++;

				if (calculatedTrips != null && shownRouteOnBar < calculatedTrips.size())
					changeShownCyclePathFromCalculatedTrips();
				else
					shownRouteOnBar--;
			}
		});

		// Runs after rl is set and before elevationProfileLoader, which uses the views it finds.
		initializeMapBeforeCalculation();
		
		
		// Profile of the trip just drawn.
		elevationProfileLoader();

		cycleMap.setRotation(false);

	}

	/**
	 * Shows the calculated trip at shownRouteOnBar, keeps the routing tab's index in step, and
	 * reloads its title, tags, map and profile.
	 */
	private void changeShownCyclePathFromCalculatedTrips() {
		
		// clean old Elevationprofile picture
		cleanElevationProfileImage();
		
		tabbedRoutingActivity.shownRouteOnBar = shownRouteOnBar;
		// Elements of calculatedTrips must be CyclePath objects for this cast.
		shownTrip = (CyclePath) calculatedTrips.get(shownRouteOnBar);

		setRouteTitleBarText(shownTrip);
		changeShownTripVisuals();
		cycleMap.onResume(shownTrip);
		
		// Clears the views as well as the drawables, so nothing from the previous trip shows while
		// the new profile loads.
		elevationProfilePic.setImageDrawable(null);
		elevationXY.setImageDrawable(null);
		elevationProfileLoader();

		firstTime = true;

	}

	/**
	 * Builds the map for an official cycle path. The title list and id list from the database
	 * support arrow navigation, and the map is drawn as in switchToCustomRouteMap. A non-null odv
	 * also lets the presenter handle its result and zooms the map to that point.
	 */
	protected void switchToCyclePathsMap(Odv odv) {
		// Ordered by title, so the arrows step through paths alphabetically.
		Cursor cyclePaths = getCycleCommonApp().getDBHelper()
				.getOfficialCyclePaths("title");
		// Titles and official IDs are filled from the same cursor rows, so index i refers to the
		// same path in both lists. The arrow navigation depends on this. They are read
		// for each path shown, as the daily update may have added paths.
		officialCyclePathsList = new ArrayList<String>();
		officialCyclePathIDList = new ArrayList<Long>();
		for (cyclePaths.moveToFirst(); !cyclePaths.isAfterLast(); cyclePaths
				.moveToNext()) {
			officialCyclePathsList.add(cyclePaths.getString(cyclePaths
					.getColumnIndex("title")));
			officialCyclePathIDList.add(cyclePaths.getLong(cyclePaths
					.getColumnIndex("official_id")));

		}
		// Closed once both lists are filled.
		cyclePaths.close();

		setContentView(R.layout.tabbed_routing_activity);

		updateActionBar();

		LinearLayout layout = (LinearLayout) findViewById(R.id.routing_activity_content);
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_map_routing, layout);

		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		cycleMap = new CycleMap(true, this);
		cycleMap.onCreate(getCycleCommonApp().getDBHelper(),
				getApplicationContext(), layout, w, h);
		cycleMapController = new CycleMapController(cycleMap, this,
				getApplicationContext(), getCycleCommonApp());
		cycleMapController.init(layout);

		// Partial trips are loaded from the database before the path is drawn.
		getCycleCommonApp().getDBHelper().loadPartialTrips(this.shownTrip);
		cycleMap.onResume(shownTrip);
		initMapContextMenu(cycleMap);

		// odv is null when opened from onResume.
		if (odv != null) {
			cyclePathPresenter.onActivityResult();
			cycleMap.updateViewportAndZoomToOdv(odv);
		}

		getCycleCommonApp().addHermesListener(cycleMapController);

		GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip",
				shownTrip);

		rl = (RelativeLayout) (((LinearLayout) findViewById(R.id.routing_activity_content))
				.findViewById(R.id.routing_activity_container));
		
		
		cycleMapController.elevationButtonDelegate = this;

		barLayout = (RelativeLayout) rl
				.findViewById(R.id.cycle_map_route_selector_layout);

		// The bar stays hidden for a favourite official path.
		if (!officialPathComingFromFavouriteTab)
			barLayout.setVisibility(View.VISIBLE);

		TextView titleTextView = (TextView) barLayout
				.findViewById(R.id.cycle_map_route_selector_title);

		// Index by title. A missing title gives -1, and duplicate titles give the first match.
		shownRouteOnBar = officialCyclePathsList.indexOf(shownTrip.getTitle());

		titleTextView.setText(shownTrip.getTitle());

		leftArrow = (ImageView) barLayout
				.findViewById(R.id.cycle_map_route_selector_left_arrow);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shownRouteOnBar--;

				// At -1 a right tap goes to 0, the first path.
				if (shownRouteOnBar >= 0)
					changeShownCyclePathFromOfficialCyclePaths();
				else
					shownRouteOnBar++;
			}
		});

		rightArrow = (ImageView) barLayout
				.findViewById(R.id.cycle_map_route_selector_right_arrow);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shownRouteOnBar++;

				if (shownRouteOnBar < officialCyclePathsList.size())
					changeShownCyclePathFromOfficialCyclePaths();
				else
					shownRouteOnBar--;
			}
		});
		// rl is set above, as initializeMapBeforeCalculation needs it.
		initializeMapBeforeCalculation();

		elevationProfileLoader();
		cycleMap.setRotation(false);

	}

	/**
	 * Loads the official path at shownRouteOnBar by its id, shows its title and redraws map and
	 * profile.
	 */
	private void changeShownCyclePathFromOfficialCyclePaths() {
		
		// clean old Elevationprofile picture
		cleanElevationProfileImage();
		
		// The id list index matches the title list, since both come from the same cursor row.
		shownTrip = getCycleCommonApp().getDBHelper()
				.getCyclePathWithOfficialID(
						officialCyclePathIDList.get(shownRouteOnBar));
		TextView titleTextView = (TextView) barLayout
				.findViewById(R.id.cycle_map_route_selector_title);

		titleTextView.setText(officialCyclePathsList.get(shownRouteOnBar));
		
		
		cycleMap.onResume(shownTrip);
	
		elevationProfilePic.setImageDrawable(null);
		elevationXY.setImageDrawable(null);
		elevationProfileLoader();

	}

	/**
	 * Tags the trip's ends and gives the destination the destination_b bitmap. Tags are added on
	 * each call, so repeated calls add them again.
	 */
	private void changeShownTripVisuals() {

		shownTrip.getOrigin().addTag("TAG_ORIGIN");
		shownTrip.getDestination().addTag("TAG_DESTINATION");

		// The drawable must be a BitmapDrawable for this cast.
		Drawable db = (Drawable) getResources().getDrawable(
				R.drawable.destination_b);
		Bitmap bp = ((BitmapDrawable) db).getBitmap();

		shownTrip.getDestination().setIcon(bp);

	}

	/**
	 * Shows the user's chosen points on an empty map, with this activity as drag delegate and
	 * without route bar or elevation button.
	 */
	private void switchToOriginalMap() {

		// Each entry is retagged by position. For example, three entries become ORIGIN, VIA and
		// DESTINATION, and a single entry gets only ORIGIN.
		for (int i = 0; i < mainScreen.mainControlList.size(); i++) {
			mainScreen.mainControlList.get(i).getTags().clear();
			if (i == 0)
				mainScreen.mainControlList.get(i).addTag(
						"TAG_ORIGIN");
			else if (i == mainScreen.mainControlList.size() - 1)
				mainScreen.mainControlList.get(i).addTag(
						"TAG_DESTINATION");
			else
				mainScreen.mainControlList.get(i).addTag(
						"TAG_VIA");
		}

		// A null trip removes any drawn route before the pins are added.
		cycleMap.onResume(null);
		cycleMap.addPinIconsToMap(mainScreen.mainControlList);

		cycleMap.getInterchangeLayer().afterCalculation = false;
		// Drags on this map come to the activity's own movePointIcon and reCalculate.
		cycleMap.getInterchangeLayer().setTooltipDelegate(this);

		// Both are null until a route or path map has been built once.
		if (elevationButtonDivider != null && elevationButton != null) {
			elevationButtonDivider.setVisibility(View.GONE);
			elevationButton.setVisibility(View.GONE);
		}

		if (barLayout != null)
			barLayout.setVisibility(View.GONE);

		cycleMap.setRotation(false);
	}

/**
 * Rebuilds the action bar. With Hermes running, the route bar and tab buttons are hidden and only
 * a turn-off button remains. Otherwise state 0 with a trip, or state 1, gets a three-dot button
 * whose popup lists the actions. State 2 gets no actions.
 */
private void updateActionBar() {
	getActionBarController().clear();

	// Checked again in each click handler, since Hermes can stop while the bar is shown.
	if (getCycleCommonApp().isHermesRunning()) {
		if (barLayout != null)
			barLayout.setVisibility(View.GONE);

		((LinearLayout) ((LinearLayout) this.mainScreen
				.findViewById(R.id.main_root))
				.findViewById(R.id.tab_buttons)).setVisibility(View.GONE);

		// Turning Hermes off rebuilds the bar, which brings back the normal actions.
		Button hermesButton = new Button(this.getApplicationContext());
		hermesButton.setTextColor(getResources().getColor(
				R.color.actionbar_action_textcolor));

		hermesButton.setText(R.string.hermes_turn_off);

		hermesButton.setSingleLine(true);
		// updateActionBar is called again after turning off, so the bar matches the new state.
		hermesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCycleCommonApp().isHermesRunning()) {
					getCycleCommonApp().turnHermesOff();
					updateActionBar();
				}
			}
		});

		getActionBarController().addAction(hermesButton,
				-2, false);
		hermesButton.setPadding(5, 0, 5, 0);

	} else {
		// Same visibility rule for the route bar as in switchToCustomRouteMap.
		if (barLayout != null
				&& !comingFromFavoriteTab
				&& (calculatedTrips == null || calculatedTrips.size() > 1))
			barLayout.setVisibility(View.VISIBLE);

		// A route state without a trip gets no three-dot button.
		if (mapState == 0) {
			if (shownTrip != null) {

				
				// The popup is built fresh on each tap, so the Hermes text and share option
				// reflect the current state.
				final ImageButton moreButton = new ImageButton(
						getApplicationContext());
				moreButton.setBackgroundResource(0);
				moreButton.setImageResource(R.drawable.three_dots);

				if (AppConfig.getInstance().ActionBar_MoreActionHasIndicator) {
				}

				// Items are 33 dp high and stacked vertically in the popup.
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						int itemHeigth = UIHelper.convertDpToPixel(33,
								getApplicationContext());
						LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								itemHeigth);

						final CustomPopupWindow tp = new CustomPopupWindow(
								moreButton);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						LinearLayout ll = new LinearLayout(
								getApplicationContext());
						ll.setLayoutParams(params);
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.setBackgroundResource(R.drawable.background_list);
						ll.setPadding(5, 5, 5, 5);

						tp.setContentView(ll);

						Button changeButton = new Button(getApplicationContext());
						changeButton.setGravity(Gravity.CENTER_VERTICAL
								| Gravity.LEFT);
						changeButton.setText(R.string.change);

						// While Hermes runs, this item shows a warning. Otherwise it only closes
						// the popup.
						changeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								tp.dismiss();
								if (getCycleCommonApp().isHermesRunning())
									Toast.makeText(
											VVSTabbedMyPlaceActivity.this,
											R.string.hermes_is_running_warning,
											Toast.LENGTH_SHORT).show();

							}
						});
						changeButton
								.setBackgroundResource(R.drawable.list_item_background);
						changeButton.setLayoutParams(itemParams);
						changeButton.setPadding(10, 0, 10, 0);
						changeButton.setTextColor(getResources().getColor(
								R.color.actionbar_overflow_action_textcolor));

						// The base class builds the save button for the shown trip and this popup.
						Button saveButton = generateDownloadActionbarButton(
								VVSTabbedMyPlaceActivity.this.shownTrip, tp);
						saveButton.setGravity(Gravity.CENTER_VERTICAL
								| Gravity.LEFT);
						saveButton
								.setBackgroundResource(R.drawable.list_item_background);
						saveButton.setLayoutParams(itemParams);
						saveButton.setPadding(10, 0, 10, 0);
						saveButton
								.setTextColor(getResources()
										.getColor(
												R.color.actionbar_overflow_action_textcolor));
						saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

						// May return null, and then the item and its separator are left out.
						Button elevationButton = generateElevationProfileButton(
								VVSTabbedMyPlaceActivity.this.shownTrip, tp);
						if (elevationButton != null) {
							elevationButton.setGravity(Gravity.CENTER_VERTICAL
									| Gravity.LEFT);
							elevationButton
									.setBackgroundResource(R.drawable.list_item_background);
							elevationButton
									.setTextColor(getResources()
											.getColor(
													R.color.actionbar_overflow_action_textcolor));
							elevationButton.setPadding(10, 0, 10, 0);
							elevationButton.setLayoutParams(itemParams);

						}

						Button shareButton = null;
						// Sharing needs a configured scheme, a trip and a non-empty request URL
						// from the routing controller.
						if (AppConfig.getInstance().Sharing_Uri_Scheme != null
								&& shownTrip != null
								&& routingController.getCurrentTripRequestURL() != null
								&& !routingController.getCurrentTripRequestURL()
										.equals("")) {
							shareButton = new Button(
									getApplicationContext());

							shareButton.setText(R.string.share);
							shareButton.setGravity(Gravity.CENTER_VERTICAL
									| Gravity.LEFT);
							shareButton
									.setBackgroundResource(R.drawable.list_item_background);
							shareButton
									.setTextColor(getResources()
											.getColor(
													R.color.actionbar_overflow_action_textcolor));
							shareButton.setPadding(10, 0, 10, 0);
							shareButton.setLayoutParams(itemParams);

							shareButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (tp != null)
										tp.dismiss();

									// The provider gets the current request URL and a one-item
									// list with the shown trip.
									CycleSharingEmailProvider provider = new CycleSharingEmailProvider(
											routingController
													.getCurrentTripRequestURL());
									ArrayList<Trip> tripList = new ArrayList<Trip>();
									tripList.add(shownTrip);
									provider.setContext(VVSTabbedMyPlaceActivity.this);
									provider.setTrips(tripList);
									provider.share();

								}
							});
						}

						Button hermesButton = new Button(
								getApplicationContext());
						hermesButton.setGravity(Gravity.CENTER_VERTICAL
								| Gravity.LEFT);
						hermesButton
								.setBackgroundResource(R.drawable.list_item_background);
						hermesButton
								.setTextColor(getResources()
										.getColor(
												R.color.actionbar_overflow_action_textcolor));
						hermesButton.setLayoutParams(itemParams);
						hermesButton.setPadding(10, 0, 10, 0);
						hermesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

						// For trips that are not cycle trips, the warning icon is shown, and
						// consuming ACTION_UP opens the info dialog instead, which keeps the click
						// listener below from firing.
						if (!shownTrip.isCycleTrip()) {
							hermesButton.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.error_notify, 0, 0, 0);

							hermesButton.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_UP) {
										HermesNotEnabledInformationDialog dlg = new HermesNotEnabledInformationDialog(
												VVSTabbedMyPlaceActivity.this);
										dlg.show();

										return true;
									}

									return false;
								}

							});
						}

						// The label follows the current Hermes state.
						if (getCycleCommonApp().isHermesRunning()) {
							hermesButton.setText(R.string.hermes_turn_off);

						} else
							hermesButton.setText(R.string.hermes_turn_on);

						// Stops Hermes, or opens the settings dialog to start it. On dismiss, this
						// activity is registered as listener and the bar is rebuilt.
						hermesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								tp.dismiss();
								if (getCycleCommonApp().isHermesRunning()) {
									getCycleCommonApp().turnHermesOff();

								} else {
									try {
										HERMESSettingDialog hsd = new HERMESSettingDialog(
												VVSTabbedMyPlaceActivity.this);
										// Errors from the dialog are printed and sent to the error
										// reporter, not rethrown.
										hsd.show(
												getCycleCommonApp(),
												new DialogInterface.OnDismissListener() {
													@Override
													public void onDismiss(
															DialogInterface dialog) {
														getCycleCommonApp()
																.addHermesListener(
																		VVSTabbedMyPlaceActivity.this);
														updateActionBar();
													}
												}, shownTrip);
									} catch (Exception e) {
										e.printStackTrace();
										ErrorReporter.getInstance()
												.handleException(e);
									}

								}

							}
						});

						LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 1);
						ImageView separator = new ImageView(
								getApplicationContext());
						separator.setBackgroundColor(0xFFc1c1c1);
						separator.setLayoutParams(sepParams);

						ImageView separator2 = new ImageView(
								getApplicationContext());
						separator2.setBackgroundColor(0xFFc1c1c1);
						separator2.setLayoutParams(sepParams);

						ImageView separator3 = new ImageView(
								getApplicationContext());
						separator3.setBackgroundColor(0xFFc1c1c1);
						separator3.setLayoutParams(sepParams);

						ImageView separator4 = new ImageView(
								getApplicationContext());
						separator4.setBackgroundColor(0xFFc1c1c1);
						separator4.setLayoutParams(sepParams);

						// The change item appears only when the configuration enables it.
						if (AppConfig.getInstance().Actionbar_SupportBackToRoutingPanelButton) {
							ll.addView(changeButton);
							ll.addView(separator);
						}
						ll.addView(saveButton);
						ll.addView(separator2);
						if (elevationButton != null) {
							ll.addView(elevationButton);
							ll.addView(separator3);
						}
						if (shareButton != null) {
							ll.addView(shareButton);
							ll.addView(separator4);
						}
						ll.addView(hermesButton);

						int marginRight = UIHelper.convertDpToPixel(13,
								getApplicationContext());
						tp.setMargins(5, marginRight);
						tp.showDropDown();
					}
				});
				// The button goes into the parent screen's action container, which
				// getActionBarController().clear() empties on the next rebuild.
				LinearLayout actionContainer = (LinearLayout) getParent()
						.findViewById(R.id.main_root).findViewById(
								R.id.action_bar_action_container);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT;
				moreButton.setLayoutParams(lp);
				actionContainer.addView(moreButton);
			}

		} else if (mapState == 1) {
			// The official path popup offers save, elevation, Hermes and details, with no share or
			// change items.
			final ImageButton moreButton = new ImageButton(
					getApplicationContext());
			moreButton.setBackgroundResource(0);
			moreButton.setImageResource(R.drawable.three_dots);

			// Built on each tap, like the route popup.
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int itemHeigth = UIHelper.convertDpToPixel(33,
							getApplicationContext());
					LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							itemHeigth);

					final CustomPopupWindow tp = new CustomPopupWindow(
							moreButton);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout ll = new LinearLayout(getApplicationContext());
					ll.setLayoutParams(params);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setBackgroundResource(R.drawable.background_list);
					ll.setPadding(5, 5, 5, 5);

					tp.setContentView(ll);

					Button saveButton = generateDownloadActionbarButton(
							VVSTabbedMyPlaceActivity.this.shownTrip, tp);
					saveButton.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
					saveButton
							.setBackgroundResource(R.drawable.list_item_background);
					saveButton
							.setTextColor(getResources()
									.getColor(
											R.color.actionbar_overflow_action_textcolor));
					saveButton.setLayoutParams(itemParams);
					saveButton.setPadding(10, 0, 10, 0);
					saveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					Button elevationButton = generateElevationProfileButton(
							VVSTabbedMyPlaceActivity.this.shownTrip, tp);
					if (elevationButton != null) {
						elevationButton.setGravity(Gravity.CENTER_VERTICAL
								| Gravity.LEFT);
						elevationButton
								.setBackgroundResource(R.drawable.list_item_background);
						elevationButton
								.setTextColor(getResources()
										.getColor(
												R.color.actionbar_overflow_action_textcolor));
						elevationButton.setLayoutParams(itemParams);
						elevationButton.setPadding(10, 0, 10, 0);

					}

					Button hermesButton = new Button(getApplicationContext());
					hermesButton.setGravity(Gravity.CENTER_VERTICAL
							| Gravity.LEFT);
					hermesButton
							.setBackgroundResource(R.drawable.list_item_background);
					hermesButton
							.setTextColor(getResources()
									.getColor(
											R.color.actionbar_overflow_action_textcolor));
					hermesButton.setLayoutParams(itemParams);
					hermesButton.setPadding(10, 0, 10, 0);
					hermesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					if (getCycleCommonApp().isHermesRunning()) {
						hermesButton.setText(R.string.hermes_turn_off);
					} else
						hermesButton.setText(R.string.hermes_turn_on);

					hermesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tp.dismiss();
							if (getCycleCommonApp().isHermesRunning()) {
								getCycleCommonApp().turnHermesOff();

							} else {
								try {
									HERMESSettingDialog hsd = new HERMESSettingDialog(
											VVSTabbedMyPlaceActivity.this);
									hsd.show(
											getCycleCommonApp(),
											new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													getCycleCommonApp()
															.addHermesListener(
																	VVSTabbedMyPlaceActivity.this);
													updateActionBar();
												}
											}, shownTrip);
								} catch (Exception e) {
									e.printStackTrace();
									ErrorReporter.getInstance().handleException(
											e);
								}

							}

						}
					});

					// Details goes back to the screen this map was opened from.
					Button details = new Button(getApplicationContext());
					details.setTextColor(getResources()
							.getColor(
									R.color.actionbar_overflow_action_textcolor));
					details.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					details.setBackgroundResource(R.drawable.list_item_background);
					details.setLayoutParams(itemParams);
					details.setText(R.string.details_button);
					details.setPadding(10, 0, 10, 0);
					details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					// Closes the popup before going back.
					details.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							tp.dismiss();
							onBackPressed();

						}
					});

					LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					ImageView separator = new ImageView(getApplicationContext());
					separator.setBackgroundColor(0xFFc1c1c1);
					separator.setLayoutParams(sepParams);

					ImageView separator2 = new ImageView(
							getApplicationContext());
					separator2.setBackgroundColor(0xFFc1c1c1);
					separator2.setLayoutParams(sepParams);

					ImageView separator3 = new ImageView(
							getApplicationContext());
					separator3.setBackgroundColor(0xFFc1c1c1);
					separator3.setLayoutParams(sepParams);

					// Item order: save, optional elevation, Hermes, details, each followed by a
					// separator except the last.
					ll.addView(saveButton);
					ll.addView(separator);
					if (elevationButton != null) {
						ll.addView(elevationButton);
						ll.addView(separator2);
					}
					ll.addView(hermesButton);
					ll.addView(separator3);
					ll.addView(details);

					int marginRight = UIHelper.convertDpToPixel(13,
							getApplicationContext());
					tp.setMargins(5, marginRight);
					tp.showDropDown();
				}
			});
			LinearLayout actionContainer = (LinearLayout) getParent()
					.findViewById(R.id.main_root).findViewById(
							R.id.action_bar_action_container);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			moreButton.setLayoutParams(lp);
			actionContainer.addView(moreButton);

		}
	}

}

/**
 * Hides the elevation panel with a slide-out and removes the bike indicator. It folds the details
 * part and arrows back to their start state, and makes the next map touch remove the bike marker.
 */
private void closeElevationprofile() {

	if (elevationProfileMainLayout != null) {
		// Removes the panel's indicator. The map marker stays until the map is touched.
		elevationPointer.removeView(touchBike);
		Animation slideIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_to_top);
		elevationProfileMainLayout.startAnimation(slideIn);
		elevationProfileMainLayout.setVisibility(View.GONE);

		downArrowButton.setVisibility(View.VISIBLE);
		upArrowButton.setVisibility(View.GONE);
		downElevationProfileLayout.setVisibility(View.GONE);
		
		// This listener replaces any earlier touch listener on the map view.
		cycleMap.getMapView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (shownElevationProfilePoint != null) {
					cycleMap.getInterchangeLayer().removePointWithTag(
							ELEVATION_PROFILE_CLICK_TAG);
				}
				// Returning false lets the map handle the touch as usual.
				return false;
			}
		});

	}

}

/**
 * Handles removal of a point from the dialog. The same index is removed from the shared list and
 * from the dialog list. Removing the last point resets both ends, closes the dialog, clears the
 * map and sends the routing tab to its panel.
 */
private DialogListViewAdapter.MapDialogListDelegate removeDelegate = new DialogListViewAdapter.MapDialogListDelegate() {
	@Override
	public void removeItem(int value) {
		// Also updates the routing history, as removePointFromControlList does.
		removePointFromControlList(value);
		pathStops.remove(value);
		adapter.notifyDataSetChanged();
	
		// Only an empty dialog list resets. Otherwise the list view is resized to its new row
		// count.
		if (pathStops.size() == 0) {

			routingController.getRoutingHistory().setOrigin(new Odv());
			routingController.getRoutingHistory().setDestination(new Odv());
			routingController.setOrigin(new Odv());
			routingController.setDestination(new Odv());
			mainScreen.mainControlList.clear();
			// Two blank entries restore the origin and destination slots the rest of the class
			// expects.
			mainScreen.mainControlList.add(new Odv());
			mainScreen.mainControlList.add(new Odv());

			routePointsDialog.dismiss();
			returnToEmptyMap();
			// Runs after returnToEmptyMap, so the routing tab takes over with cleared points.
			tabbedRoutingActivity.switchToPanel();
		} else
			Utils.setListViewHeightBasedOnChildren(lv);

	}

	// The adapter shows coordinates as WGS text from the base class helper.
	@Override
	public String calculateCoordinates(Odv odv) {
		return convertToWGSCoordinates(odv);
	}

};

/**
 * Moves a dialog row. Before a calculation, the same move is made in the shared list using the row
 * letters, and the routing history ends are refreshed. The adapter is rebuilt so rows show the new
 * order.
 */
DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

	@Override
	public void drop(int from, int to) {
		// Dropping a row on itself changes nothing.
		if (from != to) {
			Odv item = pathStops.remove(from);
			pathStops.add(to, item);

			ArrayList<String> letterList=null;
			// After a calculation only the dialog list changes, and the close button recalculates
			// from it.
			if (!cycleMap.getInterchangeLayer().afterCalculation) {

			 letterList = adapter.letterList;
				
				// letters map the dialog rows back to main control list indices
				int fromMain = letterList.get(from).charAt(0) - 65;
				int toMain = letterList.get(to).charAt(0) - 65;
				Log.e("KA", "from index: " + fromMain + " to index: " + toMain);
				// Letter minus 65 gives the slot ('A' is 0). For example, letters "A", "B", "C"
				// and a drop from 0 to 2 move slot 0 to slot 2: [A, B, C] becomes [B, C, A].
				Odv mainControlItem = mainScreen.mainControlList.remove(fromMain);
				mainScreen.mainControlList.add(toMain, mainControlItem);
				
				// The first and last slots may have changed, so origin and destination in the
				// history are reset.
				tabbedRoutingActivity
				.getRoutingHistory()
				.setOrigin(
						mainScreen.mainControlList
								.get(0));
							tabbedRoutingActivity
									.getRoutingHistory()
									.setDestination(
											mainScreen.mainControlList
													.get(mainScreen.mainControlList
															.size() - 1));
				
			
			}

			// The letter list is reused unchanged. The moved item is passed as the adapter's
			// point.
			adapter = new DialogListViewAdapter(
					VVSTabbedMyPlaceActivity.this, 0, pathStops,letterList,
					null, item);
			adapter.setDelegate(removeDelegate);
			lv.setAdapter(adapter);
		}
	}
};

/**
 * Detaches the current map before a rebuild. It unregisters the controller from Hermes, pauses the
 * map and drops both references.
 */
private void cleanupViews() {
	// With no map, nothing is released, as on the first resume.
	if (cycleMap != null) {
		getCycleCommonApp().removeHermesListener(cycleMapController);
		cycleMap.onPause();
		cycleMap = null;
		cycleMapController = null;
	}
}
}
