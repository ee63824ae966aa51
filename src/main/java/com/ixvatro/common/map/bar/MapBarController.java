/*
 * Controls a collapsed map bar that expands into a map overlay through an OverlayController,
 * either at half the display height or full screen, and collapses it again. The bar's visibility
 * is the shared state that gates the open methods: they push the overlay only while the bar is
 * visible, hide the bar, and onOverlayHidden shows it again. For each new current location (Odv),
 * a stop-finder request runs by coordinates, and a single match's name is posted to both the bar
 * and the overlay. Heartbeats put placeholder text in place while no valid position exists. A
 * MapBarStatusListener is told about maximize, minimize and tooltip clicks.
 */
package com.ixvatro.common.map.bar;

import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.commands.OverlayActionListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.MapOverlay;
import com.ixvatro.common.ui.controllers.OverlayController;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.point.StopFinderRequest;

public class MapBarController implements View.OnTouchListener, OverlayActionListener, OverlayController.OverlayControllerListener, GlobalDataManager.CurrentOdvListener, IHttpListener, MainLoop.HeartbeatListener{
	
	public static interface MapBarStatusListener {
		void onMapMaximized(MapBarController source);
		void onMapMinimized(MapBarController source);
		void onTooltipClicked(MapBarController source, Odv o);
	}
	
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the controller;
	 * onResponseReceived and onUpdatesStopped route their view changes through it.
	 */
	private final Handler UI = new Handler();
	
	private final MapBarView mapBarView;
	private final OverlayController overlayController;
	private final MapOverlay mapOverlay;
	private WindowManager windowManager;
	
	private MapBarStatusListener listener = null;

	/**
	 * Registers itself with both the overlay controller and the map overlay, and wires the
	 * minimize, maximize and GPS icons of the overlay's own bar. Each icon acts and consumes the
	 * event only on ACTION_DOWN, and returns false for every other action.
	 */
	public MapBarController(WindowManager wm, MapBarView mapBar, OverlayController overlayController, MapOverlay mapOverlay){
		this.windowManager = wm;
		this.mapBarView = mapBar;
		// The collapsed bar starts in CLOSED status; the overlay's bar is switched to HALF or FULL
		// by the open methods.
		this.mapBarView.setStatus(MapBarView.MapStatus.CLOSED);
		this.overlayController = overlayController;
		this.overlayController.setListener(this);
		this.overlayController.setAnimations(R.anim.up_in_animation, R.anim.down_out_animation);
		this.mapOverlay = mapOverlay;
		this.mapOverlay.setOverlayListener(this);
		this.mapOverlay.getMapBar().getMinIcon().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					closeMap();
					return true;
				}
				return false;
			}
		});
		this.mapOverlay.getMapBar().getMaxIcon().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					openMapFully();
					return true;
				}
				return false;
			}
		});
		this.mapOverlay.getMapBar().getGpsStatusIcon().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					mapOverlay.setViewportToCurrentPosition();
					return true;
				}
				return false;
			}
		});
		this.mapBarView.setOnTouchListener(this);
	}
	
	/**
	 * The bar is not made visible here; that happens in onOverlayHidden. Drawing is paused while
	 * hidden and resumed by each open method when it pushes the overlay.
	 */
	public void closeMap(){
		overlayController.hide(true);
		mapOverlay.getMapView().pauseDrawing();
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		GlobalDataManager.getInstance().removeLocationListener(this);
		super.finalize();
	}

	public MapBarStatusListener getListener() {
		return listener;
	}

	@Override
	public void onAborted(HttpRequest hr) {
	}

	@Override
	public void onCloseOverlay(OverlayView view) {
		closeMap();
	}

	@Override
	public void onCommandTriggered(OverlayView source, Command cmd) {
		// Only the tooltip command is forwarded, with the Odv taken from its parameter; it is
		// dropped when no listener is set.
		if (cmd.getCommand().equals("COMMAND_TOOLTIP_CLICKED") && listener != null){
			Odv odv = (Odv) cmd.getParameter("PARAMETER_TOOLTIP_ODV");
			listener.onTooltipClicked(this, odv);
		}
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onNewCurrentOdv(Odv current) {
		// Reverse lookup by the coordinates of the new location; because this controller is the
		// request's listener, the result arrives in onResponseReceived.
		StopFinderRequest sf = new StopFinderRequest(current.getCoordX(), current.getCoordY(), current.getMapName(), true, this);
		sf.start();
	}

	@Override
	public void onOverlayHidden(OverlayController overlayController) {
		mapBarView.setVisibility(View.VISIBLE);
		if (listener != null){
			listener.onMapMinimized(this);
		}
	}

	@Override
	public void onOverlayShowing(OverlayController overlayController) {
		// Refreshes the location name each time the overlay starts showing.
		onNewCurrentOdv(GlobalDataManager.getInstance().getCurrentOdv());
	}

	@Override
	public void onOverlayStateChanged(OverlayView view) {
	}

	@Override
	public void onResponseReceived(final HttpRequest request) {
		
		if (request instanceof StopFinderRequest){
			StopFinderRequest sf = (StopFinderRequest) request;
			// Only an unambiguous single match is used; zero or several matches leave the current
			// text unchanged.
			if (sf.getPossibleMatches().size() == 1){
				final Odv match = sf.getPossibleMatches().get(0);
				UI.post(new Runnable() {
					@Override
					public void run() {
						// Names made only of commas and whitespace are ignored, e.g. " , " becomes
						// "" and nothing is updated.
						if (match.getFullName().replace(",", "").trim().length() > 0){
						mapBarView.setText(match.getFullName());
						mapOverlay.onNewCurrentOdv(match);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == mapBarView){
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				// With no selected trip and a valid current position, the map opens on that
				// position at the interchange zoom level. Otherwise the no-argument variant zooms
				// to the selected trip or to the configured start viewport.
				if (!GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip") && GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates())
				{
					openMapHalfway(GlobalDataManager.getInstance().getCurrentOdv(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
				}
				else
				{
					openMapHalfway();
				}
				return true;
			}
			else{
				return false;
			}
		}
		return false;
	}

	@Override
	public void onUpdatesStopped() {
		
		UI.post(new Runnable() {
			@Override
			public void run() {
				mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		});
	}

	
	/**
	 * The layout and the FULL status are applied even when the map is already open, so switching
	 * from half to full only resizes it and keeps the current viewport. Pushing, resuming and
	 * viewport setup happen only when opening from the collapsed bar.
	 */
	public void openMapFully(){
		windowManager.getDefaultDisplay();
		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		mapOverlay.getMapBar().setStatus(MapBarView.MapStatus.FULL);
		if (mapBarView.getVisibility() == View.VISIBLE){
			mapBarView.setVisibility(View.GONE);
			overlayController.pushView(mapOverlay, true);
			mapOverlay.getMapView().resumeDrawing();
			
			// Restores the viewport stored under "MapCenter" and "MapZoomlevel". Without a center,
			// or with a negative zoom, it falls back to the configured start position.
			Integer zoomlevel = (Integer) GlobalDataManager.getInstance().getGlobalValue("MapZoomlevel");
			Odv odv = (Odv) GlobalDataManager.getInstance().getGlobalValue("MapCenter");
			
			if (odv != null && zoomlevel >= 0){
				mapOverlay.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
			}
			else{
				mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}
			if (listener != null){
				listener.onMapMaximized(this);
			}
		}
	}
	
	public void openMapHalfway(){
		Display display = windowManager.getDefaultDisplay();
		// Half the display height, e.g. 1920 px gives a 960 px tall map.
		int height = display.getHeight()/2;
		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
		
		mapOverlay.getMapBar().setStatus(MapBarView.MapStatus.HALF);
		if (mapBarView.getVisibility() == View.VISIBLE){
			mapBarView.setVisibility(View.GONE);
			overlayController.pushView(mapOverlay, true);
			mapOverlay.getMapView().resumeDrawing();
			
			//Zoom to route if a trip (route) is selected
			if (GlobalDataManager.getInstance().hasGlobalValue("SelectedTrip")){
				Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
				// Passes the visible width and the half height so the route is fitted into the
				// area actually shown.
				mapOverlay.zoomToRoute(trip, display.getWidth(), height);
			}
			else{
				mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
			}
			if (listener != null){
				listener.onMapMaximized(this);
			}
		}

	}
	
	
	/**
	 * Unlike the no-argument variant, the viewport is set outside the visibility check, so calling
	 * this while the map is open still recenters it.
	 */
	public void openMapHalfway(Odv odv, int zoomlevel){
		Display display = windowManager.getDefaultDisplay();
		int height = display.getHeight()/2;
		mapOverlay.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
		
		mapOverlay.getMapBar().setStatus(MapBarView.MapStatus.HALF);
		if (mapBarView.getVisibility() == View.VISIBLE){
			mapBarView.setVisibility(View.GONE);
			overlayController.pushView(mapOverlay, true);
			mapOverlay.getMapView().resumeDrawing();
			if (listener != null){
				listener.onMapMaximized(this);
			}
		}
		
		// A null odv or a negative zoom selects the configured start viewport instead.
		if (odv != null && zoomlevel >= 0){
			mapOverlay.setViewport(odv.getCoordX(), odv.getCoordY(), zoomlevel);
		}
		else{
			mapOverlay.setViewport(AppConfig.getInstance().Map_InitX, AppConfig.getInstance().Map_InitY, AppConfig.getInstance().Map_InitZoomlevel);
		}
		
	}
	
	public void removeAllFromMap(){
		mapOverlay.removeAllFromMap();
	}
	
	public void resume(){
		// The overlay is notified only while it is showing.
		if (overlayController.isShowing()){
			mapOverlay.onComingToFront();
		}
	}
	
	public void setListener(MapBarStatusListener listener) {
		this.listener = listener;
	}
	
	public void setTrip(Trip trip){
		mapOverlay.setTrip(trip);
	}
	public void setViewport(double x, double y, int zoomlevel){
		mapOverlay.setViewport(x, y, zoomlevel);
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) 
	{
		updateCurrentLocationInfo();
	}
	
	public void updateCurrentLocationInfo()
	{
		// Acts only without valid coordinates, because a valid position gets its name from the
		// stop-finder response. An active location service shows "searching"; otherwise "unknown"
		// is shown.
		if (!GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()){
			if (GlobalDataManager.getInstance().isLocationServiceActive()){
				mapBarView.setText(I18n.get("GPS.SearchingPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.SearchingPosition"));
			}
			else{
				mapBarView.setText(I18n.get("GPS.UnknownPosition"));
				mapOverlay.onNewCurrentOdv(I18n.get("GPS.UnknownPosition"));
			}
		}
	}
}
