/*
 * Embeds the map surface in an overlay and wires it to the map bar, the toolbar and location and
 * tooltip callbacks. Construction inflates the layout, attaches a shared MapConfiguration, and
 * adds the layers to the surface in a fixed order: tiles, route lines, surrounding points,
 * disruption reports, current position, interchange points. setTrip clears the route and
 * interchange layers and refills them from a Trip's partial trips. onComingToFront and
 * onGoingInBackground pair up to resume or pause drawing and to register or unregister the
 * position layer with MainLoop. Switching the map type rebuilds the tile layer in an AsyncTask and
 * puts it first in the layer list.
 */
package com.ixvatro.common.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarView;
import com.ixvatro.common.map.layer.CurrentPositionLayer;
import com.ixvatro.common.map.layer.DisruptionReportLayer;
import com.ixvatro.common.map.layer.LineLayer;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.map.layer.RotatableLayer;
import com.ixvatro.common.map.layer.SurroundingPointsLayer;
import com.ixvatro.common.map.layer.TiledLayer;
import com.ixvatro.common.map.tiles.MapType;
import com.ixvatro.common.map.toolbar.MapToolbar;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipListener;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.content.MdvTabActivity;

import java.util.ArrayList;

public class MapOverlay extends OverlayView implements GlobalDataManager.CurrentOdvListener, TooltipListener, MapToolbar.ToolbarActionListener
{

	/**
	 * Command name and parameter key that onTooltipClicked sends to the overlay listener, with the
	 * tooltip's Odv as the parameter value.
	 */
	public final static String COMMAND_TOOLTIP_CLICKED = "COMMAND_TOOLTIP_CLICKED";
	public final static String PARAMETER_TOOLTIP_ODV = "PARAMETER_TOOLTIP_ODV";
	private MapBarView mapBar;
	private MapSurfaceView mapView;
	private TiledLayer tileLayer;
	private LineLayer routeLayer;
	private SurroundingPointsLayer surroundingsLayer;
	private CurrentPositionLayer positionLayer;
	private PointLayer interchangeLayer;
	/**
	 * Created in init on the constructing thread; checkMapConfig uses it for its delayed re-check.
	 */
	private Handler mapConfigLoader;
	private ArrayList<MapType> availableMapTypes;
	/**
	 * Built once in init and handed to the location listeners by setViewportToCurrentPosition, so
	 * every request shares its state.
	 */
	private GlobalDataManager.CurrentOdvListener currentLocationOnDemandListener;
	private DisruptionReportLayer disruptionReportLayer;
	private MapToolbar mapToolbar;
	private GestureDetector gestureDetector;

	public MapOverlay(Context context)
	{
		super(context);
		init(R.layout.map_overlay);
	}

	public MapOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(R.layout.map_overlay);
	}

	public MapOverlay(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(R.layout.map_overlay);
	}

	/**
	 * Draws each partial trip's route and adds its origin, with a text description, as an
	 * interchange point. It returns false when any origin or the final destination has invalid
	 * coordinates, but those points are still added and the routes still drawn.
	 */
	protected boolean addTrip(Trip trip)
	{
		boolean success = true;
		for (int i = 0; i < trip.getPartialTripCount(); i++)
		{
			PartialTrip pt = trip.getPartialTrip(i);
			// The route colour resource is looked up as "mot_" plus the line name with spaces
			// turned into underscores, e.g. line "S 1" gives "mot_S_1". If that is missing it
			// falls back to "mot" plus the mot number, and then to 0xAAFF0000.
			String lineName = pt.getLineName().replaceAll(" ", "_");
			int resId = getContext().getResources().getIdentifier("mot_" + lineName, "color", getContext().getPackageName());
			if (resId == 0)
				resId = getContext().getResources().getIdentifier("mot" + pt.getMot(), "color", getContext().getPackageName());
			int color = 0xAAFF0000;
			if (resId != 0)
				color = getContext().getResources().getColor(resId);
			routeLayer.addPath(pt.getRoute(), color, false);

			// Only the first origin gets the "origin" icon, and only when suppression is off;
			// every other origin gets its line icon.
			if (i == 0 && !AppConfig.getInstance().Map_SupressOriginDestinationIcons)
				pt.getOrigin().setIcon(ImageHelper.getBitmap(getContext().getApplicationContext(), "origin"));
			else
				pt.getOrigin().setIcon(ImageHelper.getLineIcon(getContext().getApplicationContext(), pt.getLineName(), pt.getLine().getNet(), pt.getMot()));

			// Vehicle legs are mot values below 96 and walking legs are 99 or 100; any other mot
			// leaves the description empty. The RTL branch puts the same parts in reverse order.
			String description = "";
			if (AppConfig.getInstance().Layout_RTL)
			{
				if (pt.getMot() < 96)
				{
					description += pt.getTowardsText();
					description += " " + pt.getLineName();
					description += " ";
					description += I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE);
					description += " ";
					description += DateTimeHelper.getTimeString(pt.getDepartureStamp(), getContext().getString(R.string.timeformat));

				}
				if (pt.getMot() == 99 || pt.getMot() == 100)
				{
					description += pt.getDestination().getName();
					description += " ";
					description += I18n.get("TripAction." + TripEvent.Action.WALK);
				}
			}
			else
			{
				if (pt.getMot() < 96)
				{
					description += DateTimeHelper.getTimeString(pt.getDepartureStamp(), getContext().getString(R.string.timeformat));
					description += " ";
					description += I18n.get("TripAction." + TripEvent.Action.ENTER_VEHICLE);
					description += " ";
					description += pt.getLineName();
					description += " " + pt.getTowardsText();
				}
				if (pt.getMot() == 99 || pt.getMot() == 100)
				{
					description += I18n.get("TripAction." + TripEvent.Action.WALK);
					description += " ";
					description += pt.getDestination().getName();
				}
			}

			pt.getOrigin().setDescription(description);
			pt.getOrigin().addTag("TAG_INTERCHANGE_POINT");
			interchangeLayer.addPoint(pt.getOrigin(), true);
			if (!pt.getOrigin().hasValidCoordinates())
				success = false;

			// Each turn instruction becomes its own point on the interchange layer, with the
			// "mot100" icon when no icon exists for its action.
			if (pt.getTurnInstructions() != null && AppConfig.getInstance().Map_UseInteractiveTurnInstructions)
				for (int t = 0; t < pt.getTurnInstructions().size(); t++)
				{
					TurnInstruction ti = pt.getTurnInstructions().get(t);
					Bitmap icon = ImageHelper.getBitmap(getContext(), "turninstruction_" + ti.getAction());
					if (icon == null)
						icon = ImageHelper.getBitmap(getContext(), "mot100");
					Odv tiOdv = new Odv();
					tiOdv.setCoords(ti.getX(), ti.getY());
					tiOdv.setIcon(icon);
					tiOdv.setName(I18n.get("Mot_100"));
					tiOdv.setDescription(ti.toString());
					interchangeLayer.addPoint(tiOdv, true);
				}

			// Only the last partial trip adds its destination, with the "destination" icon or,
			// when suppressed, its mot icon.
			if (i == trip.getPartialTripCount() - 1)
			{
				if (!AppConfig.getInstance().Map_SupressOriginDestinationIcons)
					pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "destination"));
				else
					pt.getDestination().setIcon(ImageHelper.getBitmap(getContext(), "mot" + pt.getMot()));
				pt.getDestination().addTag("TAG_INTERCHANGE_POINT");
				interchangeLayer.addPoint(pt.getDestination(), true);
				if (!pt.getDestination().hasValidCoordinates())
					success = false;
			}
		}
		return success;
	}

	/**
	 * Starts loading the configuration if it has not started yet, then checks again after 3000 ms.
	 * The re-check only loads again if loading has still not started.
	 */
	protected void checkMapConfig()
	{
		if (!mapView.getMapConfiguration().hasStartedLoading())
		{
			mapView.getMapConfiguration().startLoading(getContext());
			mapConfigLoader.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					checkMapConfig();
				}
			}, 3000);
		}
	}

	public MapBarView getMapBar()
	{
		return mapBar;
	}

	public MapSurfaceView getMapView()
	{
		return mapView;
	}

	/**
	 * The order matters: findViewById needs the inflated layout, the surface needs its
	 * configuration before initTouchHandler, and every layer is built with that same
	 * configuration.
	 */
	private void init(int layoutID)
	{
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);

		mapBar = (MapBarView) findViewById(R.id.map_bar);
		mapBar.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Any touch-down on the bar closes the overlay. Returning true consumes every
				// touch event on the bar, including when no listener is set.
				if (MapOverlay.this.getOverlayListener() != null && event.getAction() == MotionEvent.ACTION_DOWN)
					MapOverlay.this.getOverlayListener().onCloseOverlay(MapOverlay.this);
				return true;
			}
		});

		mapView = (MapSurfaceView) findViewById(R.id.map_surface_view);

		mapConfigLoader = new Handler();

		// init map config
		MapConfiguration mapConfig = (MapConfiguration) GlobalDataManager.getInstance().getGlobalValue("Map.Config");
		// A configuration stored globally under "Map.Config" is reused; otherwise one is built
		// from the configured file with an empty completion callback.
		if (mapConfig == null)
		{
			String configFile = AppConfig.getInstance().Map_Layer1_ConfigFile;
			mapConfig = new MapConfiguration(configFile, new Runnable()
			{
				@Override
				public void run()
				{

				}
			});
		}

		// high density screens use double sized tiles
		float tileScaleFactor = 1.0F;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Screens above 300 dpi get a tile scale factor of 2, e.g. 320 dpi gives 2.0 and 240 dpi
		// stays at 1.0.
		if (metrics.densityDpi > 300)
			tileScaleFactor = 2.0F;
		mapConfig.setTileScaleFactor(tileScaleFactor);
		mapView.setMapConfiguration(mapConfig);
		mapView.initTouchHandler();

		// init map layers
		String baseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
		String extension = AppConfig.getInstance().Map_Layer1_Extension;
		tileLayer = new TiledLayer(getContext(), mapView, mapConfig, baseUrl, extension, true, "map", true);
		mapView.getLayers().add(tileLayer);
		routeLayer = new LineLayer(getContext(), mapConfig);
		mapView.getLayers().add(routeLayer);

		// init poi layers
		String poiDrawClasses = AppConfig.getInstance().Map_Surroundings_POIDrawClasses;
		String gisPointDrawClasses = AppConfig.getInstance().Map_Surroundings_GisPointDrawClasses;
		surroundingsLayer = new SurroundingPointsLayer(getContext(), mapConfig, poiDrawClasses, gisPointDrawClasses, R.style.TooltipView, false);
		surroundingsLayer.setTooltipListener(this);
		surroundingsLayer.setMyMapView(mapView);
		mapView.getLayers().add(surroundingsLayer);

		disruptionReportLayer = new DisruptionReportLayer(getContext(), mapConfig, R.style.TooltipView);
		mapView.getLayers().add(disruptionReportLayer);

		positionLayer = new CurrentPositionLayer(getContext(), mapConfig, 0x11FF0000, 0xffff0000, false);
		mapView.getLayers().add(positionLayer);
		interchangeLayer = new PointLayer(getContext(), mapConfig, R.style.TooltipView, false);
		interchangeLayer.setTooltipListener(this);
		interchangeLayer.setMyMapView(mapView);
		mapView.getLayers().add(interchangeLayer);

		initAvailableMapTypes();

		// wasSuccessful is set by the first fix with valid coordinates and never reset. Because
		// the listener is reused, the "No position found!" warning can only appear before any
		// request has succeeded.
		currentLocationOnDemandListener = new GlobalDataManager.CurrentOdvListener()
		{
			private boolean wasSuccessful = false;

			@Override
			public void onNewCurrentOdv(Odv current)
			{
				if (current.hasValidCoordinates())
				{
					wasSuccessful = true;
					// Every valid fix recentres the map at the interchange zoom level.
					setViewport(current.getCoordX(), current.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
				}
			}

			@Override
			public void onUpdatesStopped()
			{
				if (!wasSuccessful)
					Log.w("GPS", "No position found!");
			}

		};

		mapToolbar = (MapToolbar) findViewById(R.id.map_toolbar);
		mapToolbar.setListener(this);
		// Triggers the toolbar's selection handling once now that the listener is set.
		mapToolbar.onOdvTypeSelectionChanged();

		// Loading starts here directly; checkMapConfig only restarts it later if this has not
		// begun.
		mapConfig.startLoading(getContext());

		// Taps and long presses on the surface go to the interchange layer's gesture listener.
		gestureDetector = new GestureDetector(getContext(), interchangeLayer.getGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		mapView.setGestureDetector(gestureDetector);

	}
	
	@Override
	public void onMapToolbarPoiDrawingClassesChanged(String string , boolean showStops) {
		
	}

	/**
	 * Checking the button recentres and starts location updates; unchecking does nothing. It
	 * always returns false.
	 */
	@Override
	public boolean onMapToolbarCurrentPositionClicked(boolean isChecked)
	{
		if (isChecked)
			setViewportToCurrentPosition();
		return false;
	}

	@Override
	public void onMapToolbarMapTypeClicked()
	{
		showMapTypeDialog();
	}

	/**
	 * The list is built only once. Map_MapTypes is split on commas with no trimming, e.g. "a,b"
	 * gives two types from MapType.create. A null or empty setting gives one default MapType. Each
	 * call starts loading on every type's configuration.
	 */
	protected void initAvailableMapTypes()
	{
		if (availableMapTypes == null)
		{
			availableMapTypes = new ArrayList<MapType>();
			String mapTypes = AppConfig.getInstance().Map_MapTypes;
			if (mapTypes != null && mapTypes.length() != 0)
			{
				String[] types = mapTypes.split(",");
				for (String type : types)
					availableMapTypes.add(MapType.create(type));
			}
			else
			{
				MapType mapType = new MapType();
				availableMapTypes.add(mapType);
			}
		}

		for (MapType mapType : availableMapTypes)
			mapType.getMapConfig().startLoading(getContext());
	}

	@Override
	public void onComingToFront()
	{
		super.onComingToFront();
		// Checks the map configuration before drawing resumes.
		checkMapConfig();
		if (positionLayer != null)
			MainLoop.getInstance().addListener(positionLayer);
		// Drawing resumes only if the surface is not already running.
		if (!mapView.isRunning())
			mapView.resumeDrawing();
	}

	@Override
	public void onGoingInBackground()
	{
		// This undoes onComingToFront in reverse order: drawing pauses first, then the position
		// layer leaves MainLoop, then the superclass runs.
		mapView.pauseDrawing();
		if (positionLayer != null)
			MainLoop.getInstance().removeListener(positionLayer);
		super.onGoingInBackground();
	}

	@Override
	public void onNewCurrentOdv(Odv current)
	{
		// An Odv whose name and place name are both empty leaves the current bar text unchanged.
		if (current.getName().length() > 0 || current.getPlaceName().length() > 0)
			mapBar.setText(current.getFullName());
	}

	public void onNewCurrentOdv(String text)
	{
		mapBar.setText(text);
	}

	@Override
	public void onTooltipClicked(Tooltip source)
	{
		Log.d("Map", source.getOdv().getName() + " was clicked!");
		// The clicked Odv is saved under "SelectedOdv" even when no overlay listener is set.
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdv", source.getOdv());
		if (getOverlayListener() != null)
		{
			Command cmd = new Command(COMMAND_TOOLTIP_CLICKED);
			cmd.setParameter(PARAMETER_TOOLTIP_ODV, source.getOdv());
			getOverlayListener().onCommandTriggered(this, cmd);
		}
	}

	@Override
	public void onTooltipOpened(Tooltip source)
	{

		// Centring on an opened tooltip depends on the Map_CenterOnPOIClick setting.
		if (AppConfig.getInstance().Map_CenterOnPOIClick)
		{
			mapView.setViewport(source.getOdv().getCoordX(), source.getOdv().getCoordY());
		}
	}

	@Override
	public void onUpdatesStopped()
	{

	}

	public void removeAllFromMap()
	{
		routeLayer.removeAll();
		interchangeLayer.removeAll();
	}

	public void setMapBar(MapBarView mapBar)
	{
		this.mapBar = mapBar;
	}

	/**
	 * Clears the previous trip first. If addTrip reports an invalid point, the partly drawn route
	 * stays and a long toast is posted through UI.
	 */
	public void setTrip(Trip trip)
	{
		routeLayer.removeAll();
		interchangeLayer.removeAll();
		if (!addTrip(trip))
			UI.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(getContext(), I18n.get("MapRouteCouldNotBeDisplayed"), Toast.LENGTH_LONG).show();
				}
			});
	}

	public void setViewport(double x, double y, int z)
	{
		mapView.setViewport(x, y, z);
	}

	public void setViewportToCurrentPosition()
	{
		Odv current = GlobalDataManager.getInstance().getCurrentOdv();
		// Jumps at once to a current position that already has valid coordinates. Then it starts
		// location updates for 1000 * 30 = 30000 ms, and each fix recentres the map through the
		// shared on-demand listener.
		if (current.hasValidCoordinates())
			setViewport(current.getCoordX(), current.getCoordY(), AppConfig.getInstance().Map_DefaultZoomlevelInterchange);
		GlobalDataManager.getInstance().startLocationListeners(this.currentLocationOnDemandListener, 1000 * 30);
	}

	public void showMapTypeDialog()
	{
		String title = I18n.get("ChooseWhichMap");
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> commands = new ArrayList<String>();
		for (int j = 0; j < availableMapTypes.size(); j++)
		{
			MapType mapType = availableMapTypes.get(j);
			labels.add(getContext().getString(mapType.getLocalizedName()));
			// The command holds the list index, e.g. the third type gives "!!maptype_2".
			// onItemSelected splits it on "_" and parses parts[1] back into that index.
			commands.add("!!maptype_" + j);
		}
		showDialogChoice(title, labels, commands, new MdvTabActivity.DialogResponseListener()
		{
			@Override
			public void onCancel()
			{

			}

			@Override
			public void onItemSelected(String chosenCommand)
			{
				// The command "Map", and any command without the "!!maptype" prefix, is ignored.
				if (!chosenCommand.equals("Map"))
				{
					if (chosenCommand.startsWith("!!maptype"))
					{
						String[] parts = chosenCommand.split("_");
						MapType mapType = availableMapTypes.get(Integer.parseInt(parts[1]));
						switchMapType(mapType, true);
					}
				}
			}
		});
	}

	/**
	 * Does nothing when the label list is null or empty. The labels and commands are matched by
	 * position, so commands needs an entry for every label.
	 */
	public void showDialogChoice(String title, ArrayList<String> itemLabels, final ArrayList<String> commands, final MdvTabActivity.DialogResponseListener listener)
	{
		if (itemLabels != null && itemLabels.size() != 0)
		{
			CharSequence[] items = new CharSequence[itemLabels.size()];
			for (int i = 0; i < itemLabels.size(); i++)
				items[i] = itemLabels.get(i);

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Exceptions from dismissing the dialog or from the listener are caught and
					// printed so the click handler does not throw.
					try
					{
						dialog.dismiss();
						if (listener != null)
							listener.onItemSelected(commands.get(item));
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Exceptions during cancel are silently swallowed.
					try
					{
						dialog.dismiss();
						if (listener != null)
							listener.onCancel();
					}
					catch (Exception ex)
					{
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	protected void switchMapType(final MapType mapType, final boolean showDialog)
	{
		// doInBackground runs off the UI thread, so its toast is posted through mapView.post. The
		// progress dialog is created in onPreExecute and dismissed in onPostExecute, both on the
		// UI thread.
		AsyncTask<Void, Void, Void> switcher = new AsyncTask<Void, Void, Void>()
		{
			ProgressDialog dialog = null;

			@Override
			protected Void doInBackground(Void... params)
			{
				if (mapType.getMapConfig() == null || mapType.getMapConfig().getZoomlevels().size() == 0)
				{
					mapView.post(new Runnable()
					{

						@Override
						public void run()
						{
							Toast.makeText(getContext(), "No valid map config!", Toast.LENGTH_SHORT).show();
						}
					});

				}
				// The old tile layer is reset, its caches removed and the layer detached before
				// its replacement is built.
				if (tileLayer != null)
				{
					tileLayer.reset();
					tileLayer.removeCaches();
					mapView.removeLayer(tileLayer);
				}
				mapView.setMapConfiguration(mapType.getMapConfig());
				tileLayer = new TiledLayer(mapView.getContext(), mapView, mapType.getMapConfig(), mapType.getMapBaseUrl(), mapType.getMapExtension(), false, mapType.getCacheName(), true);
				// The new tile layer is inserted at index 0 when other layers exist, so it stays
				// first in the list ahead of the overlay layers.
				if (mapView.hasLayers())
					mapView.addLayer(0, tileLayer);
				else
					mapView.addLayer(tileLayer);

				// Every layer, including the new tile layer, is given the new type's
				// configuration.
				for (RotatableLayer layer : mapView.getLayers())
					layer.setMapConfig(mapType.getMapConfig());

				// The new layer takes the surface's current size, since it is not sized anywhere
				// else in this method.
				tileLayer.setSize(mapView.getWidth(), mapView.getHeight());
				mapView.setMapRotationEnabled(false);

				mapView.updateAllLayers();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if (dialog != null)
					dialog.dismiss();
			}

			@Override
			protected void onPreExecute()
			{
				// The progress dialog appears only when showDialog is true; otherwise dialog stays
				// null and onPostExecute skips dismissing it.
				if (showDialog)
				{
					String message = getContext().getString(R.string.map_type_switching);
					message += " " + getContext().getString(mapType.getLocalizedName());
					message += ". " + getContext().getString(R.string.please_wait_text);
					dialog = new ProgressDialog(getContext());
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					dialog.show();
				}
			}
		};
		switcher.execute();
	}

	public void zoomToRoute(Trip trip)
	{
		// Fitting the route to the view is left to the map surface.
		mapView.zoomToRoute(trip);
	}

	public void zoomToRoute(Trip trip, int width, int height)
	{
		// Passes an explicit width and height to the surface's route fit instead of the no-size
		// call above.
		mapView.zoomToRoute(trip, width, height);
	}

}
