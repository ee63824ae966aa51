/*
 * Wraps a MapSurfaceView that shows cycle paths. onCreate builds the view inside the root view's
 * map frame, along with its layers: route lines, surrounding points, optional letter-based mode
 * points, interchange pins, current position and an optional scale bar. setMapType then puts a
 * map, satellite or hybrid tile layer beneath them from a background task. setController and
 * onCreate must run before onPause, onResume or setCyclePath, because those use the controller and
 * the layers without null checks. onPause saves the viewport and empties the point layers;
 * onResume restores the viewport and redraws the given CyclePath. Orientation sensor events either
 * rotate the map or go to the position layer, depending on setRotation.
 */
package com.ixvatro.cycleCommon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.TileMemoryProvider;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.RunningAverage;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.map.layer.CycleScaleLayer;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.MapConfigListener;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ErrorReporter;

/**
 * Listens to the orientation sensor to rotate the map, and to the app's map configuration updates
 * to swap configs on the fly.
 */
public class CycleMap implements SensorEventListener, MapConfigListener{

	private MapSurfaceView mapView = null;
	
	/**
	 * Holds the current tile layer, replaced by each switchTo method; stays null until the first
	 * setMapType task has run.
	 */
	private RotatableLayer tileLayer;
	private LineLayer routeLayer; 
	private PointLayer interchangeLayer;
	private SurroundingPointsLayer surroundingsLayer;
	/**
	 * satConfig is shared by the satellite and hybrid views, so switching between them or getting
	 * an update for either overwrites it.
	 */
	public MapConfiguration mapConfig, satConfig;
	private CurrentPositionLayer positionLayer;
	/**
	 * Set by setContextMenuListener; the wrapper installed in onCreate reads it on each event, so
	 * it may be set before or after onCreate.
	 */
	private MapSurfaceView.ContextMenuListener contextMenuListener;
	
	private CycleMapListener listener = null;
	
	private Activity ui;
	
	/**
	 * Smoothed map rotation in degrees; onSensorChanged resets it whenever a new reading's sign
	 * differs from the current average.
	 */
	private final RunningAverage rotation = new RunningAverage(10);	
	/**
	 * Read by the map type switch task so that a newly built tile setup keeps the rotation mode
	 * chosen through setRotation.
	 */
	private boolean rotationEnabled = true;
	
	/**
	 * One of "map", "sat" or "hyb"; mapConfigUpdated compares incoming update types with it to
	 * decide whether the visible map must change.
	 */
	private String viewportType = "map";
	/**
	 * Set at the end of onCreate; mapConfigUpdated only touches layers and the viewport once this
	 * is true.
	 */
	private boolean created = false;
	
	private Context context = null;
	private View rootView;
	
	
	Integer zl = null;
	Odv center = null;
	/**
	 * Viewport saved by onPause and restored first by onResume; both are written together, so a
	 * non-null lastCenter means lastZl is set as well.
	 */
	Integer lastZl = null;
	Odv lastCenter = null; 
	
	private CyclePathDBHelper dbHelper;
	private RelativeLayout mapFrame;
	
	/**
	 * Vias added through addViaPoint; each entry's position n matches the tag "TAG_VIA"+n on its
	 * pin in the interchange layer.
	 */
	private List<Odv> viaList;
	
	
	/**
	 * Toggles the visibility of a pin which indicates the long pressed point
	 */
	private boolean longPressIndicatorEnabled;
	
	/**
	 * Screen size passed to onCreate; zoomToCyclePath uses it to test whether a path's bounding
	 * box fits.
	 */
	private int height;
	private int width;
	
	private LinearLayout mapControls;
	protected Timer controlFadeTimer;
	private ImageButton zoomOut;
	private ImageButton zoomIn;
	private AlphaAnimation fadeOutAnimation;
	private GestureDetector gestureDetector;
	
	/**
	 * Start position and zoom from AppConfig, filled in by initMap; -1 means not yet read, and
	 * onResume skips this fallback in that case.
	 */
	private int initX = -1;
	private int initY = -1;
	private int initZoomlevel = -1;
	
	/**
	 * Must be set through setController before onPause, onResume or setCyclePath, which call it
	 * without a null check.
	 */
	private CycleMapController controller;
	
	

	/**
	 * @param showLongpressIndicator true shows a pin at the long pressed point.
	 * @param ui activity used to run the control fade animation on the UI thread
	 */
	public CycleMap(boolean showLongpressIndicator, Activity ui) {
		
		// Delegates first so that longPressIndicatorEnabled is set before ui; ui is needed by
		// restartMapControlFadeTimer to run the fade on the UI thread.
		this(showLongpressIndicator);
		
		this.ui = ui;
	}
	
	
	/**
	 * @param showLongpressIndicator true shows a pin at the long pressed point.
	 */
	public CycleMap(boolean showLongpressIndicator) {
		this.longPressIndicatorEnabled = showLongpressIndicator;
	}

	/**
	 * Must run once before any other map call: it creates mapView and every layer that later
	 * methods use without null checks.
	 */
	public void onCreate(CyclePathDBHelper dbHelper, Context context, View rootView, int width, int height) {
		this.context = context;
		this.rootView = rootView;
		this.dbHelper = dbHelper;
		
		// Only looks the frame up if none is known, so a frame set earlier by resetRootView is
		// kept.
		if (mapFrame == null) {
			mapFrame = (RelativeLayout) this.rootView.findViewById(R.id.map_frame);
		}
		
		mapConfig = CycleCommonApp.getMapConfig("map");
		// Registering before the view exists is fine because mapConfigUpdated checks mapView for
		// null and skips layer work until created is true.
		CycleCommonApp.addMapConfigListener(this);
		
		mapView = new com.ixvatro.common.map.MapSurfaceView(context, mapConfig,true);
		mapView.setContextMenuListener(new MapSurfaceView.ContextMenuListener() {
			@Override
			public boolean onContextMenuShown(MapSurfaceView mapView, Odv location, double mapLeft, double mapTop) {
				// Returns false, meaning not handled, when no external context menu listener has
				// been set.
				return contextMenuListener != null ? contextMenuListener.onContextMenuShown(mapView, location, mapLeft, mapTop) : false;
			}
		});
		
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch brings the zoom buttons back and restarts their fade countdown;
				// returning false lets the map view still handle the touch itself.
				if (com.ixvatro.common.util.AppConfig.getInstance().Map_UseZoomButtons) {
					restartMapControlFadeTimer();
				}
				return false;
			}
		});
		
		//Now set all additional layers
		routeLayer = new LineLayer(context,mapConfig);
		routeLayer.setMapView(mapView);	
		// The layer order below sets the stacking: route lines first, then surroundings, optional
		// letter-based points, interchange pins, position and scale; the tile layer is inserted at
		// index 0 later.
		mapView.getLayers().add(routeLayer);
			
		String poiDrawClasses = com.ixvatro.common.util.AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisPointDrawClasses = com.ixvatro.common.util.AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(context, mapConfig, poiDrawClasses, gisPointDrawClasses, R.style.TooltipView, false);
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);
		
		interchangeLayer = new PointLayer(context, mapConfig,R.style.TooltipView, true);
		interchangeLayer.setMyMapView(mapView);
		interchangeLayer.setTooltipHasNavigationLinks(false);
		
	
		// motPointsLayer only exists when letter-based points are configured; every later use
		// either checks it for null or sits behind the same config flag.
		if(com.ixvatro.common.util.AppConfig.getInstance().Map_ShowLetterBased_Points){
			motPointsLayer = new PointLayer(context,mapConfig, R.style.TooltipView, false);
			motPointsLayer.setMyMapView(mapView);
			motPointsLayer.setTooltipHasNavigationLinks(true);		
			mapView.getLayers().add(motPointsLayer);
		}
		
		
		mapView.getLayers().add(interchangeLayer);
		
		positionLayer = new CurrentPositionLayer(context, mapConfig, 0x1100C3FF, 0xFF00C3FF, false);
		mapView.getLayers().add(positionLayer);
		
		if (com.ixvatro.common.util.AppConfig.getInstance().Map_ScaleLayerEnabled) {
			CycleScaleLayer scaleLayer = new CycleScaleLayer(mapConfig, this.context.getResources().getColor(R.color.scalelayer_backgroundcolor), this.context);
			mapView.getLayers().add(scaleLayer);
		}
		
		// Sizes the tile memory cache from the screen diagonal. For example, 1080x1920 gives
		// diagonal 2202, 2202/256 = 8, (8+3)² = 121 tiles, so the limit becomes 49152*4*121 =
		// 23,789,568 bytes.
		int diagonal = (int) Math.sqrt(width * width + height * height);
		int maxNumTiles = (diagonal / 256 + 3) * (diagonal / 256 + 3);
		
		// Writes a static field, so the limit applies to every TileMemoryProvider user, not just
		// this map.
		TileMemoryProvider.MAX_MEMORY_BYTES = 49152 * 4 * maxNumTiles;
		
		// Long presses go to the interchange layer's gesture listener, but the detector is only
		// attached to the map when the long-press pin is enabled.
		gestureDetector = new GestureDetector(context, interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		
		if (longPressIndicatorEnabled) {
			mapView.setGestureDetector(gestureDetector);
		}
		mapFrame.addView(mapView);
				
		// Stored before initMap and the first switch so that zoomToCyclePath never sees zero sizes
		// after creation.
		this.height = height;
		this.width = width;
		
		initMap();
		
		initMapControls();
		
		// Set before the map type switch so that config updates arriving while the background task
		// runs already see a created map.
		created = true;
		
		// restore the last saved map type
		String mapType = ProfileManager.getInstance().getMyPreferences().getString(
				"prefs_key_map_type", "map");
		
		// No dialog on startup; the saved type must be "map", "sat" or "hyb", otherwise the
		// background task throws IllegalArgumentException.
		setMapType(mapType, false);
	}
	
	
	public void setCycleMapListener(CycleMapListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Resets the viewport to the configured start point and zoom, and reinstalls the click
	 * listener; mapConfigUpdated calls it again when the map config changes while the map view is
	 * shown.
	 */
	protected void initMap() {
		
		initX = com.ixvatro.common.util.AppConfig.getInstance().Map_InitX;
		initY = com.ixvatro.common.util.AppConfig.getInstance().Map_InitY;
		initZoomlevel = com.ixvatro.common.util.AppConfig.getInstance().Map_InitZoomlevel;
		
			
		mapView.setViewport( 
				initX, 
				initY, 
				initZoomlevel
		);

		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MDVLogger.d("CycleMap", "Click on MapView. Will inform listener.");

				// The listener is optional; clicks are only logged when none is set.
				if (listener != null) {
					listener.onClicked();
				}
			}
		});
	}
	
	
	/**
	 * A null varargs array is ignored; unregistering a listener that was never registered goes
	 * straight to the SensorManager.
	 */
	protected void unRegisterOrientationSensor(SensorEventListener...listeners) {
        if (listeners != null) {
        
        	SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        	for (SensorEventListener listener : listeners) {
        		sm.unregisterListener(listener);
        	}
        }
    }

	/**
	 * Registers each listener for the default orientation sensor at game rate; a failed
	 * registration is only logged, and the map simply does not rotate.
	 */
	protected void registerOrientationSensor(SensorEventListener... listeners) {
    	if (listeners != null) {
    		
	    	SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	    	
	    	for(SensorEventListener listener : listeners) {
			if (!sm.registerListener(listener, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION),
	    				SensorManager.SENSOR_DELAY_GAME ) ) {
				MDVLogger.d("Map", "Could not register a sensor listener! " + listener.toString());
			}
	    	}	    	
    	}
    }
	
	/**
	 * Stops sensors and drawing, saves the viewport for onResume, then drops all points and route
	 * lines and frees map memory, so onResume must redraw everything from the CyclePath.
	 */
	public void onPause() {
		unRegisterOrientationSensor(positionLayer,this);
		positionLayer.resetRotation();
		
		mapView.turnRotationOff();
		mapView.pauseDrawing();
		mapView.onPause();
		
		// Copies the center so later moves of the view do not change the saved value.
		lastCenter = mapView.getCenter().copy();
		lastZl = mapView.getZoomlevel();
		
		interchangeLayer.removeAll();
		
		if (motPointsLayer != null) {
			motPointsLayer.removeAll();
		}
		
		routeLayer.removeAll();
		surroundingsLayer.removeAll();
		
		mapView.freeMemory();
		mapView.setVisibility(View.GONE);
		
		// Passing null clears the controller's quickbar while the map is paused.
		controller.updateQuickbar(null);
		
		controller.onPause();
		
		// Removing the map view from the main loop stops its periodic updates until onResume adds
		// it back.
		MainLoop.getInstance().removeListener(mapView);
	}

	/**
	 * Mirrors onPause. Only the position layer gets sensor events here, so map rotation stays off
	 * until setRotation(true) is called again.
	 */
	public void onResume(CyclePath cp) {
		
		MainLoop.getInstance().addListener(mapView);
		
		registerOrientationSensor(positionLayer);
		mapView.onResume();
		mapView.resumeDrawing();
		mapView.setVisibility(View.VISIBLE);	
		
		interchangeLayer.reset();
		
		if (motPointsLayer != null) {
			motPointsLayer.reset();
		}
	
		surroundingsLayer.resetPointIcons();
		
		// setCyclePath also refreshes the quickbar and clears the trip when cp is null.
		setCyclePath(cp);
		
		controller.setCyclepath(cp);
		
		// Viewport choice in order: the one saved by onPause, then a fit to the new path, then the
		// configured start position if initMap has read it.
		if (lastCenter != null && lastZl >= 0) {
			int newCenterx = (int) lastCenter.getCoordX();
			int newCentery = (int) lastCenter.getCoordY();
			
			mapView.setZoomlevel(lastZl);
			mapView.setViewport(newCenterx,newCentery);
			mapView.updateAllLayers();
			
		} else if (cp != null) {
			zoomToCyclePath(cp);
		} else if (initX != -1 && initY != -1 && initZoomlevel != -1){
			mapView.setZoomlevel(initZoomlevel);
			mapView.setViewport(initX,initY);
		}
		controller.onResume();
	}

	/**
	 * Tries to fit the cyclepath on the screen size. If
	 * no fitting zoomlevel was found it centers the map
	 * on the origin point of the CyclePath.
	 */
	public void zoomToCyclePath(CyclePath cp){
		zoomToCyclePath(cp, Integer.MAX_VALUE);
	}


	/**
	 * Scans zoom levels from the last index down to 0 and takes the first where the path's
	 * bounding box, scaled by that level's factor, is narrower than width-10 and shorter than
	 * height-50. If none fits, it only recenters on the path origin.
	 */
	public void zoomToCyclePath(CyclePath cp, int minZoomlevel){
		boolean zoomlevelChanged = false; 
		
		Rect bb = cp.getBoundingBox();
		int bbWidth;
		int bbHeight;
		
		for (int i = mapView.getMapConfiguration().getNumberOfZoomlevels() - 1; i >= 0; i--) {
			MapConfiguration.ZoomlevelConfiguration zoom = mapView.getMapConfiguration().getZoomlevel(i);
			// For example, a box 2000 units wide with factor 0.5 gives 1000 pixels, which fits a
			// 1080-pixel-wide view because 1000 < 1070.
			bbWidth = (int) (zoom.getPixelToWorldFactorX() * Math.abs(bb.right - bb.left));
			bbHeight = (int) (zoom.getPixelToWorldFactorY() * Math.abs(bb.bottom - bb.top));
			boolean fitX = bbWidth < width - 10;
			boolean fitY = bbHeight < height - 50;
			
			if(fitX && fitY){
				zoomlevelChanged = true;
				int centerX = bb.left + (bb.right - bb.left) / 2;
				// Midpoint of the box in y, whichever of top and bottom is larger.
				int centerY = bb.bottom + (bb.top - bb.bottom) / 2;
				// Caps the chosen level index at minZoomlevel; with the default Integer.MAX_VALUE
				// the fitted level is always used.
				if(i > minZoomlevel){
					mapView.setViewport(centerX,centerY, minZoomlevel);
				}else{
					mapView.setViewport(centerX,centerY, i);
				}
				mapView.updateAllLayers();
				break;
			}
		}
		if(!zoomlevelChanged){
			if(cp.getOrigin() != null && cp.getOrigin().hasValidCoordinates()){
				Odv origin = cp.getOrigin();
				mapView.setViewport(origin.getCoordX(), origin.getCoordY());
			}
		}
	}

	/**
	 * Builds the zoom buttons only when Map_UseZoomButtons is set; otherwise mapControls, zoomIn,
	 * zoomOut and fadeOutAnimation stay null.
	 */
	public void initMapControls() {
	
		if (com.ixvatro.common.util.AppConfig.getInstance().Map_UseZoomButtons) {
			LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mapControls = (LinearLayout) inflater.inflate(R.layout.map_controls, null);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Pinned to the top of the map frame, across its full width.
			mapFrame.addView(mapControls, params);
			
			zoomIn = (ImageButton) mapFrame.findViewById(R.id.zoom_in_button);
			zoomIn.setVisibility(View.VISIBLE);
			zoomIn.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					restartMapControlFadeTimer();
					mapView.zoomIn();
				}
			});
			
			zoomOut = (ImageButton) mapFrame.findViewById(R.id.zoom_out_button);
			zoomOut.setVisibility(View.VISIBLE);
			zoomOut.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					restartMapControlFadeTimer();
					mapView.zoomOut();
				}
			});
			

			// Fades the buttons out over one second; when it ends the whole control bar is hidden,
			// and restartMapControlFadeTimer shows it again.
			fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);  
			fadeOutAnimation.setDuration(1000);  
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mapControls.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Shows the controls and schedules a fade two seconds later; only reached while zoom buttons
	 * are configured, because mapControls exists only then.
	 */
	protected void restartMapControlFadeTimer() {
		mapControls.setVisibility(View.VISIBLE);
		
		if (controlFadeTimer != null) {
			// Cancelling the previous timer means only the most recent touch or click starts a
			// fade, so steady use keeps the buttons visible.
			controlFadeTimer.cancel();
		}
		// A daemon timer, so a pending fade never keeps the process alive.
		final Timer timer = new Timer(true);
		controlFadeTimer = timer;
		controlFadeTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Animations must start on the UI thread, so the timer thread hands the work to
				// the activity given in the constructor.
				ui.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						zoomIn.startAnimation(fadeOutAnimation);
						zoomOut.startAnimation(fadeOutAnimation);
					}
				});
				// The task runs once, then stops its own timer thread.
				timer.cancel();
				
			}
		}, 2000);	
		
	}

	public int getCurrentZoomLevel() {
		return mapView.getZoomlevel();
	}
	
	/**
	 * Replaces whatever trip is shown with cp, or clears the trip for null; partial trips are
	 * loaded from the database on demand before drawing.
	 */
	public void setCyclePath(CyclePath cp) {
		controller.updateQuickbar(cp);
		
		if (cp == null) {
			clearTrip();
		} else {
			if (!cp.isPartialTripsLoaded()) {
				dbHelper.loadPartialTrips(cp);
			}
			
			routeLayer.removeAll();
			interchangeLayer.removeAll();
			
			if (motPointsLayer != null) {
				motPointsLayer.removeAll();
			}
			
			// The via list is emptied here, but its pins are already gone because the interchange
			// layer was just cleared.
			if(viaList != null){
				viaList.clear();
			}
			
			addCyclePath(cp);
		}
	}
	
	/**
	 * Draws each leg of an official path in the official colour and pins the origin of every leg;
	 * only the last leg's destination is pinned as well.
	 */
	private void addOfficialCyclePath(CyclePath cp) {
		for (int i = 0; i < cp.getPartialTripCount(); i++) {
			PartialTrip pt = cp.getPartialTrips().get(i);

			int routeColor = context.getResources().getColor(R.color.route_color_official_cycle_path);
			routeLayer.addPath(pt.getRoute(), routeColor, false);

			pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "cyclepath_origin"));
			
			Odv origin = pt.getOrigin();
			// Gives unnamed points a default name and description only when both are empty, so any
			// existing text is kept.
			if ((origin.getName() == null || origin.getName().length() == 0) && 
					(origin.getDescription() == null || origin.getDescription().length() == 0)) {
				
				origin.setName(context.getString(R.string.origin));
				origin.setDescription(context.getString(R.string.cycling));
			}

			interchangeLayer.addPoint(pt.getOrigin(), false);

			if (i == cp.getPartialTripCount() - 1) {
				pt.getDestination().setIcon(ImageHelper.getBitmap(context, "cyclepath_destination"));
				interchangeLayer.addPoint(pt.getDestination());

				Odv dest = pt.getDestination();
				if ((dest.getName() == null || dest.getName().length() == 0) &&
						(dest.getDescription() == null || dest.getDescription().length() == 0)) {
					
					dest.setName(context.getString(R.string.destination));
					dest.setDescription(context.getString(R.string.cycling));
				}
			}
		}

		mapView.updateAllLayers();
	}

	private PointLayer motPointsLayer;
	
	/**
	 * Draws a computed multi-mode trip. For each leg it adds a route line and pins, and builds a
	 * separate mode point (motPt) from copies of the leg's end points, so icon, type and tag
	 * changes on it do not reach the leg's own points.
	 */
	private void addCalculatedCyclePath(CyclePath cp)
	{
		int cycleRouteColor = context.getResources().getColor(R.color.route_color_official_cycle_path);
		int publicTransportColor = context.getResources().getColor(R.color.route_color_calculated_route);

		boolean useMotColors = com.ixvatro.common.util.AppConfig.getInstance().Map_UseMotColors;

		for (int i = 0; i < cp.getPartialTripCount(); i++) {

			// get the point at the beginning of the track
			PartialTrip pt = cp.getPartialTrips().get(i);
			// motPt gets a destination only for the last leg; code further down only reads its
			// destination inside the last-leg checks.
			PartialTrip motPt = new PartialTrip();
			motPt.setOrigin(pt.getOrigin().copy());
			// reset the icon, using defaults
			motPt.getOrigin().setIcon(null);
			motPt.getOrigin().setType("mot" + pt.getMot());
			// reset additional info
			motPt.getOrigin().getTags().clear();
			motPt.setMot(pt.getMot());
			if (i == cp.getPartialTripCount() - 1) {
				// also reset destination icon, using defaults
				motPt.setDestination(pt.getDestination().copy());
				motPt.getDestination().setIcon(null);
				motPt.getDestination().setType("mot" + pt.getMot());
				motPt.getDestination().getTags().clear();
			}

			// cycling legs use the cycle route colour
			boolean isCycling = (pt.getMot() == 102 || pt.getMot() == 107);

			int routeColor = isCycling ? cycleRouteColor : publicTransportColor;
			// With mode colours on, the colour resource named "mot"+mode overrides the cycle or
			// transit colour chosen above.
			if(useMotColors)			{
				int resId = context.getResources().getIdentifier("mot" + pt.getMot(),
						"color", context.getPackageName());	
				
				routeColor= context.getResources().getColor(resId);		
			}
			routeLayer.addPath(pt.getRoute(), routeColor, false);

			if (com.ixvatro.common.util.AppConfig.getInstance().Map_ShowLetterBased_Points) {
				// letter based point concept
				if (i == 0) {
					pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "origin"));
				} else {
					int index = 0;
					//this if statement handles if this point in the interchange is a via point
					if(cp.getViaIndices().contains(i)){
						index = cp.getViaIndices().indexOf(i)+1;
						char letterChar = (char) (index + 97);
						String viaPoint = "via_" + letterChar;
						pt.getOrigin().setIcon(ImageHelper.getBitmap(context, viaPoint));
						pt.getOrigin().addTag("TAG_VIA");
					}
					// A leg start that is not a via gets its mode icon instead.
					if(index == 0){				
						pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "mot" + pt.getMot()) );
					}	
					// The destination letter comes from the controller's control list size. For
					// example, a size of 3 gives (char)(3+97-1) = 'c', so the icon is
					// "destination_c". It is written again for each non-first leg.
					char letterChar = (char) ((int) (controller.getControlList().size() + 97 -1));
					String destination = "destination_" + letterChar;
					pt.getDestination().setIcon(ImageHelper.getBitmap(context, destination));
				}

				if(AppConfig.getInstance().Map_UseMotIcons){
					// to handle the inner points of the route, which are even on the same interchange point 
					if(i == 0 ){	
						
						motPt.getOrigin().setIcon(ImageHelper.getBitmap(context, "mot" + motPt.getMot()) );
					}
					
					if(i == cp.getPartialTripCount() - 1 && (pt.getMot() == 107) ){
						
						motPt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination") );
					
					}else if(i == cp.getPartialTripCount() - 1 ){
						motPt.getDestination().setIcon(ImageHelper.getBitmap(context, "mot" + motPt.getMot()));
					}
				}
			} else{
				if (i == 0) {
					pt.getOrigin().setIcon(ImageHelper.getBitmap(context, "origin"));
				} else if(cp.getViaIndices().contains(i)){   
					// Looks for a numbered via icon such as "via_1" for the first via index and
					// falls back to the plain "via" icon when no numbered bitmap exists.
					Bitmap bm = ImageHelper.getBitmap(context, "via_"+(cp.getViaIndices().indexOf(i)+1));
					if (bm == null) {
						bm = ImageHelper.getBitmap(context, "via");
					}
					pt.getOrigin().setIcon(bm);
					pt.getOrigin().addTag("TAG_VIA");
				}

				if (i == cp.getPartialTripCount() - 1) {
					pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
				}
				
				if(com.ixvatro.common.util.AppConfig.getInstance().Map_UseMotIcons){
					motPt.getOrigin().setIcon(ImageHelper.getLineIcon(context, pt.getLineName(), pt.getLine().getNet(), pt.getMot() ));	
				}		 	
			}

			
			// Builds the tooltip text of the leg start from its mode: a boarding line for modes
			// below 96, and walk, cycling or driving text for the modes checked below.
			String description = "";

			// board an transport line
			if (pt.getMot() < 96) {
				
				// display time and date
				description += DateTimeHelper.getTimeAndOptionalDateString(pt.getDepartureStamp());
				description += " ";

				// board action
				description += I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE);
				description += " ";

				// line name
				description += pt.getLineName();

				// line towards
				description += " " + pt.getTowardsText();
			}

			// walk
			if (pt.getMot() == 99 || pt.getMot() == 100) {
				description += I18n.get("TripAction." + TripEvent.Action.WALK);
				description += " ";
				description += pt.getDestination().getName();
			}

			// bicycle
			if (pt.getMot() == 107) {
				description += I18n.get("TripAction." + TripEvent.Action.CYCLING) + " " + I18n.get("towards") + " "
				+ pt.getDestination().getName();
			}
			
			if(pt.getMot() == 102){
				description += I18n.get("TripAction." + TripEvent.Action.CYCLING) + " " + I18n.get("towards") + " "
				+ pt.getDestination().getName();
			}
			//car
			if(pt.getMot() == 106){
				description += I18n.get("TripAction." + TripEvent.Action.DRIVING) + " " + I18n.get("towards") + " "
				+ pt.getDestination().getName();
			}
			
			// The text goes to the mode point when the leg start has no icon, because in that case
			// only the mode point is visible on the map.
			if (pt.getOrigin().getIcon() == null) {
				motPt.getOrigin().setDescription(description);
			} else {
				pt.getOrigin().setDescription(description);
			}
			
			// Relies on motPointsLayer existing whenever letter-based points are on, which holds
			// as long as the flag had the same value during onCreate.
			if (com.ixvatro.common.util.AppConfig.getInstance().Map_ShowLetterBased_Points) {
				interchangeLayer.addPoint(pt.getOrigin(), false);
				if(motPt != null){
					motPointsLayer.addPoint(motPt.getOrigin(), false);
				}
			} else {
				if (motPointsLayer != null) {
					motPointsLayer.addPoint(motPt.getOrigin(), false);
				} else {
					interchangeLayer.addPoint(motPt.getOrigin(), false);
				}

				// board action
				if (pt.getOrigin().getIcon() != null) {
					interchangeLayer.addPoint(pt.getOrigin(), false, 0.4f, 1f);
				}
			}

			if (i == cp.getPartialTripCount() - 1) {
				// do not override destination icon for public transportation
				if(!useMotColors){
					pt.getDestination().setIcon(ImageHelper.getBitmap(context, "destination"));
				}


				// arrival action
				description = I18n.get("Arrival") + " " + I18n.get("atTime").toLowerCase() + " "
				+ DateTimeHelper.getTimeAndOptionalDateString(pt.getArrivalStamp());
				pt.getDestination().setDescription(description);

				if (com.ixvatro.common.util.AppConfig.getInstance().Map_ShowLetterBased_Points) {
					interchangeLayer.addPoint(pt.getDestination());
				} else {
					interchangeLayer.addPoint(pt.getDestination(), false, 0.4f, 1f);
				}
				
				if (motPt != null && motPointsLayer != null) {
					motPointsLayer.addPoint(motPt.getDestination(),false);
				}
			}
		}
		mapView.updateAllLayers();
	}

	/**
	 * Update the pinned icon on the map to the new route.
	 * 
	 * @param pointsList
	 */

	public void addPinIconsToMap(List<Odv> pointsList){
		interchangeLayer.getPoints();

		for(int i = 0; i < pointsList.size(); i++){
			Odv point = pointsList.get(i);
			char letterChar = (char)((int) (i + 97));  

			if(i == 0){
				point.setIcon(ImageHelper.getBitmap(context, "origin"));
				interchangeLayer.addPoint(point, false);
			}else if (i == pointsList.size() - 1) {
				String destination = "destination_" + letterChar;
				point.setIcon(ImageHelper.getBitmap(context, destination));
				interchangeLayer.addPoint(point, false);
				// The tag is added after the point was handed to the layer.
				point.addTag("TAG_VIA");
			}else{	
				String via = "via_" + letterChar;
				point.setIcon(ImageHelper.getBitmap(context, via));
				interchangeLayer.addPoint(point, false);
			}	
		}
	}

	/**
	 * Official paths use one colour and simple end pins; every other path goes through the
	 * mode-aware drawing.
	 */
	private void addCyclePath(CyclePath cp) {
		if (cp.isOfficialCyclePath()) {
			addOfficialCyclePath(cp);
		} else {
			addCalculatedCyclePath(cp);
		}
	}

	/**
	 * Moves the map view into the map frame of another layout at index 0. Everything else in the
	 * old frame is removed and is not moved, zoom controls included.
	 */
	public void resetRootView(LinearLayout ll) {
		mapFrame.removeAllViews();
		mapFrame = (RelativeLayout) ll.findViewById(R.id.map_frame);
		mapFrame.addView(mapView,0);
	}
	public void clearTrip(){
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		if(motPointsLayer != null)
			motPointsLayer.removeAll();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float rot = event.values[0];
			if (rot>180) rot-=360;
			if (rot<0.0f && rotation.get()>0 || rot>0.0f && rotation.get()<0) rotation.reset();
			rotation.addValue(rot);
			
			mapView.setMapRotation((float)rotation.get());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//not used
	}

	/**
	 * Makes sure only one of the two receives orientation events: this class, which rotates the
	 * map, when enabled, or the position layer with the map held unrotated when disabled.
	 */
	public void setRotation(boolean rotationEnabled) {
		this.rotationEnabled = rotationEnabled;
	
		MDVLogger.d("ROTATION", "new rotationEnabled value="+rotationEnabled);
		if(!rotationEnabled)
		{
			unRegisterOrientationSensor(this);
			registerOrientationSensor(positionLayer);
			
			mapView.turnRotationOff();
			MDVLogger.d("ROTATION","unregisterOrientationSensor");	
		}
		else
		{
			registerOrientationSensor(this);
			unRegisterOrientationSensor(positionLayer);
			positionLayer.resetRotation();
			
			mapView.turnRotationOn();
			
			MDVLogger.d("ROTATION","registerOrientationSensor");		
		}	
	}

	/**
	 * Switches the tile source on an AsyncTask. The optional progress dialog is shown and
	 * dismissed on the UI thread, while the layer swap, rotation setting and zoom clamping run in
	 * doInBackground.
	 */
	public void setMapType(final String typeMap, final boolean showDialog) {
		
		AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>() {
			
			Dialog dialog = null;
			
			@Override
			protected void onPreExecute() {
				
				if (showDialog) {
					String message = rootView.getContext().getString(R.string.switching_to);
					// Any type other than "map" or "sat" is labelled as hybrid in the message,
					// even though doInBackground rejects unknown types.
					if(typeMap.equals("map"))
						message += " " + rootView.getContext().getString(R.string.mapview);
					else if(typeMap.equals("sat"))
						message += " " + rootView.getContext().getString(R.string.satelliteview);
					else
						message += " " + rootView.getContext().getString(R.string.hybridview);
					
					message += ". " + rootView.getContext().getString(R.string.please_wait);
					
					CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(rootView.getContext());
					builder.setMessage(message);
					builder.setShowProgress(true);
					dialog = builder.create();
					dialog.show();
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				
				if (typeMap.equals("map"))
					switchToMapView();
				else if (typeMap.equals("sat"))
					switchToSatelliteView();
				else if (typeMap.equals("hyb"))
					switchToHybridView();
				else {
					// Thrown on the background thread, so onPostExecute does not run and any
					// dialog shown stays open.
					throw new IllegalArgumentException("Unsupported map type: " + typeMap);
				}

				// The size is only applied once the view has been laid out, since a zero width or
				// height means it has not been measured yet.
				if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
					tileLayer.setSize(mapView.getWidth(), mapView.getHeight());	
				}
				
				/*
				 * possible rotation
				 */
				mapView.setMapRotationEnabled(rotationEnabled);
				mapView.updateAllLayers();
				
				// The new config may cover different zoom levels than the old one, so the current
				// level is clamped into its range.
				restrictCurrentZoomlevelToMapconfig();
				mapView.updateAllLayers();
				
				return null;
			}
		};
		
		switcher.execute();
	}
	
	/**
	 * Sets the map config to the mapview instance, switches the view type to map
	 * and replaces the tile layer.
	 */
	protected void switchToMapView() {
		viewportType = "map";

		if (mapConfig == null) {
			mapConfig = CycleCommonApp.getMapConfig("map");
		}
		
		// When the map config is still missing or has no zoom levels, it is fetched again; if that
		// fails too, the user gets a toast and the switch goes on with what is there.
		if (mapConfig == null || mapConfig.getNumberOfZoomlevels() == 0) {
			mapConfig = CycleCommonApp.getMapConfig("map");

			if (mapConfig == null || mapConfig.getNumberOfZoomlevels() == 0) {
				mapView.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,"No valid map config!",
								Toast.LENGTH_SHORT).show();
					}
				});	
			}
		}

		// The old tile layer is hidden, removed and its caches dropped before the new one is
		// built, so the two never draw together.
		if(tileLayer != null) {
			tileLayer.setVisible(false);
			mapView.getLayers().remove(tileLayer);
			tileLayer.reset();
			
			((TiledLayer)tileLayer).removeCaches();
			tileLayer = null;
		}

		mapView.setMapConfiguration(mapConfig);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		String mapBaseUrl = com.ixvatro.common.util.AppConfig.getInstance().Map_Layer1_BaseUrl;
		// HDPI tiles are used only when an HDPI URL is configured and the density is between 210
		// and 300 dpi or at least 420. For example, 240 and 480 qualify, 320 does not.
		if (com.ixvatro.common.util.AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null
				&& (
						(metrics.densityDpi > 210 && metrics.densityDpi < 300) 
						|| metrics.densityDpi >= 420)) {
			//for HDPI devices we take hdpi tiles
			mapBaseUrl = com.ixvatro.common.util.AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
		}
		String mapExtension = com.ixvatro.common.util.AppConfig.getInstance().Map_Layer1_Extension;

		tileLayer = new TiledLayer(context,mapView,mapConfig,mapBaseUrl, 
				mapExtension, true, "map", true);	

		int h = mapView.getHeight();
		int w = mapView.getWidth();

		// Index 0 keeps the tiles below the route, point and position layers added in onCreate.
		if (mapView.hasLayers()) {

			//In case other layers are present we have to insert the mapLayer at position 0
			mapView.addLayer(0, tileLayer);

		} else {
			mapView.addLayer(tileLayer);
		}

		// Every layer, tiles included, gets the new config and rotates about the view center;
		// before layout the center is 0,0.
		for(RotatableLayer layer:mapView.getLayers()) {
			layer.setMapConfig(mapConfig);
			layer.setRotationCenter(w/2,h/2);
		}
	}

	/**
	 * Clamps the current zoom level to the smallest and largest keys of the active config. For
	 * example, with keys 8..18 a level of 19 becomes 18. With no keys the level stays unchanged
	 * and the problem is sent to the ACRA error reporter.
	 */
	protected void restrictCurrentZoomlevelToMapconfig() {
		//simply select min or the max zoom level if map config changed (map config/sat config)
		int zoomlevel = mapView.getZoomlevel();
		
		int minZoomlevel = 0;
		int maxZoomlevel = 0;
		
		try {
			minZoomlevel = Collections.min(mapView.getMapConfiguration().getZoomlevels().keySet());
			maxZoomlevel = Collections.max(mapView.getMapConfiguration().getZoomlevels().keySet());
	
			if (zoomlevel < minZoomlevel) {
				zoomlevel = minZoomlevel;
			}
			if (zoomlevel > maxZoomlevel) {
				zoomlevel = maxZoomlevel;
			}
		}catch(NoSuchElementException e){
			try {
				Exception e2 = new Exception(
						"trouble restricting the zoom level min:" + minZoomlevel + " max:" + maxZoomlevel + " for mapConfig: "+ mapView.getMapConfiguration(), e);
				ErrorReporter.getInstance().handleException(e2);
			}catch(Exception e3){}

		}

		// Runs even after a failed clamp, so the view is always refreshed at some level.
		mapView.setZoomlevel(zoomlevel);
		mapView.updateAllLayers();
	}

	/**
	 * Same steps as switchToMapView but with the satellite config and URLs; a null satellite
	 * config falls back to the plain map view.
	 */
	protected void switchToSatelliteView() {
		viewportType = "sat";

		satConfig = CycleCommonApp.getMapConfig("sat");

		// The switch goes on after the toast with an empty config; a missing one falls back to the map.
		if (satConfig == null || satConfig.getZoomlevels().size() == 0) {
			mapView.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "No valid map config!",
							Toast.LENGTH_SHORT).show();
				}
			});	
			if (satConfig == null) {
				switchToMapView();
				return;
			}
		}

		if(tileLayer != null) {
			tileLayer.setVisible(false);
			mapView.removeLayer(tileLayer);
			tileLayer.reset();

			((TiledLayer)tileLayer).removeCaches();
			tileLayer = null;

		}

		mapView.setMapConfiguration(satConfig);

		String satBaseUrl = com.ixvatro.common.util.AppConfig.getInstance().Map_Satellite_Layer1_BaseUrl;
		String satExtension = com.ixvatro.common.util.AppConfig.getInstance().Map_Satellite_Layer1_Extension;

		tileLayer = new TiledLayer(context,mapView,satConfig,satBaseUrl, 
				satExtension, true, "sat", true);	

		if (mapView.hasLayers()) {
			//In case other layers are present we have to insert the mapLayer at position 0
			mapView.addLayer(0, tileLayer);
		} else {
			mapView.addLayer(tileLayer);
		}

		int h = mapView.getHeight();
		int w = mapView.getWidth();

		// Width and height are read after the new layer is added here, unlike in switchToMapView.
		for(RotatableLayer layer:mapView.getLayers()) {
			layer.setMapConfig(satConfig);
			layer.setRotationCenter(w/2,h/2);
		}
	}

	/**
	 * Same steps as switchToSatelliteView using the hybrid config and URLs; the result is also
	 * stored in satConfig.
	 */
	protected void switchToHybridView() {
		viewportType = "hyb";

		satConfig = CycleCommonApp.getMapConfig("hyb");

		if (satConfig == null || satConfig.getZoomlevels().size() == 0) {
			mapView.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,"No valid map config!",Toast.LENGTH_SHORT).show();
				}
			});
			if (satConfig == null) {
				switchToMapView();
				return;
			}
		}

		if(tileLayer != null) {
			tileLayer.setVisible(false);
			mapView.removeLayer(tileLayer);
			tileLayer.reset();

			((TiledLayer)tileLayer).removeCaches();
		}

		mapView.setMapConfiguration(satConfig);

		String satBaseUrl = com.ixvatro.common.util.AppConfig.getInstance().Map_Hybrid_Layer1_BaseUrl;
		String satExtension = com.ixvatro.common.util.AppConfig.getInstance().Map_Hybrid_Layer1_Extension;

		tileLayer = new TiledLayer(context,mapView,satConfig,satBaseUrl, 
				satExtension, true, "hyb", true);	

		if (mapView.hasLayers()) {
			//In case other layers are present we have to insert the mapLayer at position 0
			mapView.addLayer(0, tileLayer);
		} else {
			mapView.addLayer(tileLayer);
		}

		int h = mapView.getHeight();
		int w = mapView.getWidth();

		for(RotatableLayer layer:mapView.getLayers()) {
			layer.setMapConfig(satConfig);
			layer.setRotationCenter(w/2,h/2);
		}
	}

	/**
	 * Applies a config update to the view if it matches the visible type, and stores it: the map
	 * config only when the current one is missing or empty, the satellite and hybrid ones always.
	 */
	@Override
	public void mapConfigUpdated(MapConfiguration config, String type) {
		if (viewportType.equals(type)) {
			if(mapView != null){
				mapView.setMapConfiguration(config);
			}
		} 

		if (type.equals("map")) {
			if (mapConfig == null || mapConfig.getZoomlevels().size() == 0) {
				mapConfig = config;
			}	
		} else if (type.equals("sat")) {
			satConfig = config;
		} else if (type.equals("hyb")) {
			satConfig = config;
		}

		//If the map view is currently active update the map
		if (viewportType.equals(type) && created) {
			// Only when the updated type is showing are all layers moved to the new config and
			// redrawn.
			for(RotatableLayer layer:mapView.getLayers()) {
				layer.setMapConfig(config);
			}
			mapView.updateAllLayers();
		}

		//Re-apply the initial viewport while the map view type is active
		if(viewportType.equals("map") && created) {
			initMap();
		}
	}

	/**
	 * Context menu items and their click listener belong to the interchange layer, the layer whose
	 * gesture listener gets long presses.
	 */
	public void setContextMenuItems(List<TooltipItem> items, TooltipItemClickListener listener) {
		interchangeLayer.setContextMenuItems(items);
		interchangeLayer.setTooltipListener(listener);
	}

	public void setTooltipItems(List<TooltipItem> items, TooltipItemClickListener listener) {
		surroundingsLayer.setTooltipItems(items);
		surroundingsLayer.setTooltipListener(listener);
	}

	/**
	 * Only one destination pin is kept: any point already tagged TAG_DESTINATION is removed before
	 * the new one is added.
	 */
	public void setDestination(Odv destination) {
		destination.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.destination));
		destination.addTag("TAG_DESTINATION");
		interchangeLayer.removePointWithTag("TAG_DESTINATION");
		interchangeLayer.addPoint(destination, false, 0.4f, 1f);
	}

	/**
	 * Pins a copy of the pressed point, so the caller's point does not get the indicator icon or
	 * tag; contextMenuClosed removes it by that tag.
	 */
	public void contextMenuOpened(Odv odv, double topLeftX, double topLeftY) {
		Odv viewportCenter = odv.copy();
		viewportCenter.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.long_press_indicator));
		viewportCenter.addTag("TAG_CONTEXT_MENU_PIVOT");
		interchangeLayer.addPoint(viewportCenter, false);
	}

	public void contextMenuClosed() {
		interchangeLayer.removePointWithTag("TAG_CONTEXT_MENU_PIVOT");
	}

	/**
	 * Only one origin pin is kept, in the same way setDestination keeps one destination pin.
	 */
	public void setOrigin(Odv origin) {
		origin.setIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.origin));
		origin.addTag("TAG_ORIGIN");
		interchangeLayer.removePointWithTag("TAG_ORIGIN");
		interchangeLayer.addPoint(origin, false, 0.4f, 1f);
	}

	/**
	 * Both helpers center on the point at a fixed zoom level from AppConfig and pass on the map
	 * view's boolean result.
	 */
	public boolean updateViewportAtInterchangeZoomLevel(Odv center) {
		int zoomlevel = com.ixvatro.common.util.AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
		
		return mapView.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);
	}
	
	public boolean updateViewportAndZoomToOdv(Odv center) {
		int zoomlevel = com.ixvatro.common.util.AppConfig.getInstance().Map_DefaultZoomlevelCenteredOdv;
		
		return mapView.setViewport(center.getCoordX(), center.getCoordY(), zoomlevel);
	}
	
	public void zoomIn() {
		mapView.zoomIn();
	}

	public void zoomOut() {
		mapView.zoomOut();
	}

	public void setViewport(Odv center) {
		mapView.setViewport(center);
	}
	
	public boolean setViewport(double x, double y) {
		return mapView.setViewport(x, y);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Which setter is used depends on whether AppConfig defines POI draw classes, not on the
	 * argument.
	 */
	public void poiDrawingClassesChanged(String poiDrawClasses, boolean showStops) {
		boolean drawingClassesPresent = com.ixvatro.common.util.AppConfig.getInstance().Map_Surroundings_POIDrawClasses != null? true : false;

		// take one of the methods. 
		if(drawingClassesPresent){
			surroundingsLayer.setPoiDrawClasses(poiDrawClasses, showStops);
		}else{
			surroundingsLayer.setPOIHierarchies(poiDrawClasses, showStops);
		}
	}

	public void setController(CycleMapController cycleMapController) {
		this.controller = cycleMapController;
	}

	public void setContextMenuListener(MapSurfaceView.ContextMenuListener listener) {
		this.contextMenuListener = listener;
	}
	
	/**
	 * Entering navigation mode keeps the screen on unless the preference is "false" and turns off
	 * map gestures; leaving it restores the long-press detector only if that pin is enabled.
	 */
	public void setNavigationMode(boolean enabled) {
		MDVLogger.d("CycleMap", "putting cycle map into navigation mode: " + enabled);

		if (enabled) {
			rootView.setKeepScreenOn(Boolean.parseBoolean(ProfileManager.getInstance().getMyPreferences().
							getString("prefs_key_hermes_automatic_keepscreenonoption_enabled", "true")));
			
			//disable gestures on the map while navigating
			mapView.setGestureDetector(null);
			
		} else {
			mapView.setGestureDetector(longPressIndicatorEnabled ? gestureDetector : null);
			rootView.setKeepScreenOn(false);
		}

		mapView.setNavigationMode(enabled);
	}

	public void zoomToRoute(RoutePoint routePoint) {
		mapView.zoomToPoint(routePoint.x,routePoint.y);
	}

	public void zoomToPointsInInterchangeLayer() {
		zoomToPointsInInterchangeLayer(Integer.MAX_VALUE);
	}
	
	/**
	 * Tries to zoom max the supplied zoomlevel such that all the associated points fit onscreen. 
	 * 
	 * @param minZoomlevel
	 */
	public void zoomToPointsInInterchangeLayer(int minZoomlevel) {
		//It needs to be some kind of Cyclepath.
		if (!interchangeLayer.getPoints().isEmpty()) {
			//create a dummy cyclepath
			CyclePath fakeCP = new CyclePath();
			Odv origin = null;
			RoutePoint originRP = null;
			RoutePoint destinationRP = null;

			List<RoutePoint> vias = new ArrayList<RoutePoint>();

			for (int i = 0; i < interchangeLayer.getPoints().size(); i++) {
				double[] coords = ((PointLayer.InteractablePoint) interchangeLayer.getPoints().get(i)).getPointCoords();
				if (((PointLayer.InteractablePoint) interchangeLayer.getPoints().get(i)).getPointTags()
						.contains("TAG_ORIGIN")) {
					origin = new Odv(coords[0], coords[1]);
					originRP = new RoutePoint(coords[0], coords[1]);
				} else if (((PointLayer.InteractablePoint) interchangeLayer.getPoints().get(i)).getPointTags()
						.contains("TAG_DESTINATION")) {
					destinationRP = new RoutePoint(coords[0], coords[1]);
				}
				else {
					RoutePoint via = new RoutePoint(coords[0], coords[1]);
					vias.add(via);
				}
			}

			PartialTrip parTrip = new PartialTrip();
			parTrip.setOrigin(origin);
			Route route = new Route();
			if (originRP != null) route.addPoint(originRP);
			for (RoutePoint rp : vias) {
				route.addPoint(rp);
			}
			if (destinationRP != null) route.addPoint(destinationRP);
			parTrip.setRoute(route);
			fakeCP.addPartialTrip(parTrip);
			zoomToCyclePath(fakeCP, minZoomlevel);
		}	
	}

	/**
	 * The nth via (counting from 0) gets tag "TAG_VIA"+n and icon "via_"+(n+1), with plain "via"
	 * as fallback. Any pin already holding that tag is replaced.
	 */
	public void addViaPoint(Odv via) {
		if (viaList == null) {
			viaList = new ArrayList<Odv>();
		}
			
		Bitmap bm = ImageHelper.getBitmap(context, "via_"+(viaList.size()+1));
		if (bm == null) {
			bm = ImageHelper.getBitmap(context, "via");
		}
		via.setIcon(bm);
		via.addTag("TAG_VIA"+viaList.size());
		interchangeLayer.removePointWithTag("TAG_VIA"+viaList.size());
		interchangeLayer.addPoint(via, false, 0.4f, 1f);
		viaList.add(via);
	}
	
	/**
	 * Removes the pins tagged TAG_VIA0 to TAG_VIA(size-1), which matches the tags addViaPoint
	 * handed out.
	 */
	public void clearVias() {
		if (viaList != null) {
			for (int i = 0; i < viaList.size(); i++) {
				interchangeLayer.removePointWithTag("TAG_VIA"+i);
			}
			viaList.clear();
		}
	}

	public PointLayer getInterchangeLayer() {
		return interchangeLayer;
	}
	
	public MapSurfaceView getMapView() {
		return mapView;
	}
	
	public static final int ERROR_INVALID_MAP_CONFIG = 998;

	/**
	 * onClicked is called by the map view's click listener set in initMap.
	 */
	public interface CycleMapListener {
		void onClicked();
		void onTooltipClicked(Tooltip tooltip);
	}
}
