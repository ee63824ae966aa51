/*
 * Base activity for the cycle app's screens: map point handling, choosing routing points, action
 * bar buttons, text-to-speech setup and the reaction to changed map configurations. A map
 * long-press or tooltip click leads to showRoutingDialog. That method tags a copy of the point as
 * origin, via or destination and passes it to MainScreen through GlobalDataManager. Shared state
 * lives on the CycleCommonApp application object: the action bar controller, the selected path,
 * Hermes listeners and the list of changed map configurations. onResume checks that list and
 * offers a redownload. The redownload clears the map, sat and hyb caches and re-enqueues each
 * saved path in a background task. Text-to-speech starts in two steps: checkTTSAvailability
 * launches the platform check, and onActivityResult routes its result to checkTTSReturnCode.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.hermes.NoiseMaker;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.MapSurfaceView;
import com.ixvatro.common.map.tooltip.Tooltip;
import com.ixvatro.common.map.tooltip.TooltipItem;
import com.ixvatro.common.map.tooltip.TooltipItemClickListener;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.DownloadButton;
import com.ixvatro.cycleCommon.ui.dialogs.ElevationProfileDialog;
import com.ixvatro.cycleCommon.ui.dialogs.ElevationProfileImageDialog;
import com.ixvatro.cycleCommon.ui.dialogs.OdvInnInstanceQuickActionsDialog;
import com.ixvatro.cycleCommon.util.storage.CyclePathSaver;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class CycleCommonActivity extends Activity {

	/**
	 * IDs for the managed dialogs built in onCreateDialog and opened with showDialog. No case in
	 * onCreateDialog handles the save-path ID, so that ID falls through to the superclass.
	 */
	protected static final int DIALOG_ID_SAVE_CYCLE_PATH = 100;
	protected static final int DIALOG_ID_MAPCONFIG_CHANGED = 101;
	protected static final int DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS = 102;

	protected final static String LOG_TAG = "CycleCommonActivity";
	private final static int MENU_ITEM_INFO_PAGE = 1;

	/**
	 * Request code that lets onActivityResult recognise the result of the TTS data check.
	 */
	private final static int TTS_CHECK_CODE = 42;

	/**
	 * Static, so the last resumed instance sets these for every class that reads them; onResume
	 * refreshes them from the default display each time.
	 */
	public static int displayWidth;
	public static int displayHeight;

	public List<Odv> controlList;

	protected CycleMapController cycleMapController;

	protected CycleMap cycleMap;

	protected RoutingController routingController;

	protected CoordinateTransformer coordinateTransformer;

	protected TooltipItemClickListener mapOnTooltipClickedListener;

	/**
	 * Both timestamps come from SystemClock.elapsedRealtime() in milliseconds.
	 * tooltipShownTimestamp stays -1 until a tooltip is clicked.
	 */
	protected long activityResumeTimestamp;

	protected long tooltipShownTimestamp = -1;

	public void addHermesListener(HermesListener listener) {
		getCycleCommonApp().addHermesListener(listener);
	}

	/**
	 * Starts the platform voice-data check. The result comes back through onActivityResult with
	 * TTS_CHECK_CODE.
	 */
	protected void checkTTSAvailability() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, TTS_CHECK_CODE);
	}

	/**
	 * Acts only when voice data is present. The language comes from a string resource with "en" as
	 * fallback. The engine is built only once, while ttsEngine is still null, so repeated checks
	 * do not add a second NoiseMaker listener. Construction errors are printed and leave ttsEngine
	 * null, so a later check can try again.
	 */
	protected void checkTTSReturnCode(int resultCode) {
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			String language = getString(R.string.client_language);
			if (language == null)
				language = "en";

			if (ttsEngine == null) {
				try {
					ttsEngine = new TextToSpeechEngine(
							getApplicationContext(), language, "de");
					NoiseMaker noiseMaker = new NoiseMaker(
							getApplicationContext(), ttsEngine);
					noiseMaker.setSpeakWelcomeMessage(true);
					addHermesListener(noiseMaker);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The button's click handler marks via points before re-setting the path on the button.
	 * Because of that order, the save started by clicked() sees the "$"-prefixed via names. The
	 * popup that hosts the button is dismissed last, if one was given.
	 */
	protected Button generateDownloadActionbarButton(
			final CyclePath selectedCyclePath, final CustomPopupWindow parent) {

		final DownloadButton saveButton = new DownloadButton(this);
		saveButton.setCyclePath(getCycleCommonApp(), selectedCyclePath);
		saveButton.setTextColor(getResources().getColor(
				R.color.actionbar_action_textcolor));
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addDefiningCharacterToVia(selectedCyclePath);
				saveButton
						.setCyclePath(getCycleCommonApp(), selectedCyclePath);
				saveButton.clicked();

				if (parent != null)
					parent.dismiss();
			}
		});

		return saveButton;
	}

	/**
	 * Prefixes "$" to the place name of every origin or destination whose first tag is TAG_VIA.
	 * Only the first tag is checked. A place name that already starts with "$" is left as it is.
	 */
	public void addDefiningCharacterToVia(CyclePath cp) {

		for (PartialTrip pt : cp.getPartialTrips()) {
			List<String> tags = pt.getOrigin().getTags();
			if (tags != null && tags.size() > 0
					&& tags.get(0).equals("TAG_VIA")) {
				String add = pt.getOrigin().getPlaceName();
				if (add == null || !add.startsWith("$"))
					pt.getOrigin().setPlaceName("$" + add);
			}
			tags = pt.getDestination().getTags();
			if (tags != null && tags.size() > 0
					&& tags.get(0).equals("TAG_VIA")) {
				String add = pt.getDestination().getPlaceName();
				if (add == null || !add.startsWith("$"))
					pt.getDestination().setPlaceName("$" + add);
			}
		}
	}

	/**
	 * Returns null when the configuration has no elevation profile support, so callers must check
	 * the result before adding it. With a non-null image base URL, the image dialog is chosen like
	 * this: if the inofficial-path flag is true, every path gets it; if the flag is false, only
	 * official paths get it. Example: flag false with an unofficial path gives the plain
	 * ElevationProfileDialog.
	 */
	protected Button generateElevationProfileButton(
			final CyclePath selectedCyclePath, final CustomPopupWindow parent) {

		Button elevationButton = null;

		if (!AppConfig.getInstance().Actionbar_SupportsElevationProfile)
			return elevationButton;

		elevationButton = new Button(getApplicationContext());
		elevationButton.setText(R.string.elevation_profile);

		elevationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (parent != null)
					parent.dismiss();

				ElevationProfileDialog dlg;
				if (AppConfig.getInstance().CyclePaths_ElevationProfileImagesBaseUrl != null
						&& (!AppConfig.getInstance().ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP
								&& selectedCyclePath.isOfficialCyclePath() || AppConfig
								.getInstance().ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP)) {
					dlg = new ElevationProfileImageDialog(
							CycleCommonActivity.this, selectedCyclePath);

				} else {
					dlg = new ElevationProfileDialog(CycleCommonActivity.this,
							selectedCyclePath);
				}

				dlg.show();
			}
		});
		return elevationButton;
	}

	protected Button generateMapActionbarButton(View.OnClickListener listener) {
		final Button mapButton = new Button(getApplicationContext());
		mapButton.setText(R.string.map);
		mapButton.setTextColor(getResources().getColor(
				R.color.actionbar_action_textcolor));
		mapButton.setOnClickListener(listener);

		return mapButton;
	}

	/**
	 * The controller is created lazily and only when this activity sits inside a MainScreen parent
	 * that has a main_root view. It is stored on the application, so every activity shares the one
	 * instance. Outside a MainScreen, this returns whatever the app already holds.
	 */
	public ActionBarController getActionBarController() {
		if (getParent() != null && getParent() instanceof MainScreen
				&& getCycleCommonApp().getActionbarController() == null) {
			View parent = getParent().findViewById(R.id.main_root);
			ActionBarController actionbarController = new ActionBarController(
					parent, R.id.action_bar_icon, -1,
					R.id.action_bar_action_container);
			getCycleCommonApp().setActionBarController(actionbarController);
		}
		return getCycleCommonApp().getActionbarController();
	}

	public CycleCommonApp getCycleCommonApp() {
		return (CycleCommonApp) getApplication();
	}

	/**
	 * Shuts down the engine if one was built, then turns Hermes off at the app level.
	 */
	public void hermesTurnedOff() {
		if (ttsEngine != null)
			ttsEngine.shutdown();

		getCycleCommonApp().turnHermesOff();
	}

	/**
	 * A long-press context menu always opens the routing dialog with name verification. The three
	 * items origin, via and destination are passed with the current mapOnTooltipClickedListener,
	 * so that field must be set before this call to take effect.
	 */
	protected void initMapContextMenu(CycleMap cycleMap) {
		List<TooltipItem> mapContextMenu = new ArrayList<TooltipItem>();
		mapContextMenu.add(new TooltipItem(getString(R.string.as_origin)));
		mapContextMenu.add(new TooltipItem(getString(R.string.as_via)));
		mapContextMenu
				.add(new TooltipItem(getString(R.string.as_destination)));

		cycleMap.setContextMenuListener(new MapSurfaceView.ContextMenuListener() {

			@Override
			public boolean onContextMenuShown(MapSurfaceView mapView, Odv odv,
					double topLeftX, double topLeftY) {

				showRoutingDialog(odv, true);

				return true;
			}
		});
		cycleMap.setContextMenuItems(mapContextMenu, mapOnTooltipClickedListener);

		cycleMap.setTooltipItems(null, new TooltipItemClickListener() {

			@Override
			public void onTooltipItemClicked(Tooltip source,
					TooltipItem tooltipItem, int index) {

			}

			@Override
			public void onTooltipOpened(Tooltip source) {

			}

			// Records when a tooltip was clicked. Cycle-friendly inns open the quick-actions
			// dialog; any other point opens the routing dialog without verification, keeping the
			// tooltip's own name.
			@Override
			public void onTooltipClicked(Tooltip source) {

				tooltipShownTimestamp = SystemClock.elapsedRealtime();

				final Odv odv = source.getOdv();

				if (CycleFriendlyInn.isCycleFriendlyInn(odv)) {
					try {
						OdvInnInstanceQuickActionsDialog dlg = new OdvInnInstanceQuickActionsDialog(
								CycleCommonActivity.this);
						dlg.show(odv);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					showRoutingDialog(odv, false);
				}

			}
		});
	}

	/**
	 * Only the TTS check result is handled here; every other request goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TTS_CHECK_CODE) {
			checkTTSReturnCode(resultCode);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * An activity embedded in a parent (such as a tab host) lets the parent handle back, so the
	 * whole container reacts rather than just the child.
	 */
	@Override
	public void onBackPressed() {

		final Activity parent = getParent();
		if (parent == null) {
			super.onBackPressed();
		} else {
			parent.onBackPressed();
		}
	}

	/**
	 * Below Froyo, the volume keys control the notification stream; from Froyo on, they control
	 * the music stream. The no-title feature must be requested before any content view is set, so
	 * subclasses should call this before setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		} else {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_ID_MAPCONFIG_CHANGED:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.information);
			builder.setMessage(R.string.changed_mapconfig);
			builder.setPositiveButton(R.string.now,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							redownloadCyclePaths(true);
						}
					});
			builder.setNegativeButton(R.string.later,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							redownloadCyclePaths(false);
						}
					});
			dialog = builder.create();
			break;

		case DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(R.string.please_wait);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The info entry appears only when the app allows it. getIdentifier returns 0 when the app
	 * package has no drawable with that name, and then the platform's info icon is used.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (((CycleCommonApp) getApplication()).showInfoPageContextMenuEntry()) {
			MenuItem info = menu.add(Menu.NONE, MENU_ITEM_INFO_PAGE,
					Menu.NONE, R.string.information);

			int resId = getResources().getIdentifier(
					"ic_menu_info_details", "drawable", getPackageName());
			if (resId > 0) {
				info.setIcon(resId);
			} else {
				info.setIcon(android.R.drawable.ic_menu_info_details);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens InfoPage with a slide-up transition. The item is still passed to the superclass, whose
	 * return value is returned.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		if (item.getItemId() == MENU_ITEM_INFO_PAGE) {
			Intent i = new Intent(getApplicationContext(), InfoPage.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_from_bottom,
					R.anim.slide_out_to_top);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Runs on every resume: clears the shared action bar so the screen can fill it again, stamps
	 * the resume time, refreshes the static display size, and asks about redownloading while
	 * changed map configurations are pending.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		getActionBarController().clear();

		activityResumeTimestamp = SystemClock.elapsedRealtime();

		Display display = getWindowManager().getDefaultDisplay();
		CycleCommonActivity.displayHeight = display.getHeight();
		CycleCommonActivity.displayWidth = display.getWidth();

		if (getApplication() instanceof CycleCommonApp) {
			CycleCommonApp app = ((CycleCommonApp) getApplication());
			if (app.getChangedMapConfigs() != null
					&& app.getChangedMapConfigs().size() > 0) {
				showDialog(DIALOG_ID_MAPCONFIG_CHANGED);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Shows the progress dialog first, then does all storage work off the UI thread. The steps
	 * are: mark every saved path as partially stored, clear the six caches (map, sat and hyb, each
	 * with both flag values), cancel each saved path's download, then clear the changed
	 * configurations so onResume stops asking.
	 */
	protected void redownloadCyclePaths(final boolean immediatelly) {
		showDialog(DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS);
		if (getApplication() instanceof CycleCommonApp) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final CycleCommonApp app = ((CycleCommonApp) getApplication());

					app.getDBHelper()
							.updateAllSavedCyclepathsToPartialStoredState();

					ICache cache = ExternalStorageManager
							.getInstance()
							.registerCache(
									ExternalStorageManager.createCache("map",
											true));
					cache.clear();
					cache = ExternalStorageManager
							.getInstance()
							.registerCache(
									ExternalStorageManager.createCache("map",
											false));
					cache.clear();
					cache = ExternalStorageManager
							.getInstance()
							.registerCache(
									ExternalStorageManager.createCache("sat",
											true));
					cache.clear();
					cache = ExternalStorageManager
							.getInstance()
							.registerCache(
									ExternalStorageManager.createCache("sat",
											false));
					cache.clear();
					cache = ExternalStorageManager
							.getInstance()
							.registerCache(
									ExternalStorageManager.createCache("hyb",
											true));
					cache.clear();
					cache = ExternalStorageManager
							.getInstance()
							.registerCache(
									ExternalStorageManager.createCache("hyb",
											false));
					cache.clear();

					List<CyclePath> cps = app.getDBHelper()
							.getSavedCyclePathsAsList();
					// Each path is re-enqueued only from the cancel callback, so a new download
					// never starts before its old one has finished cancelling. onFinished
					// re-enqueues whether or not the cancel succeeded.
					for (final CyclePath cyclePath : cps) {
						app.cancelDownload(cyclePath,
								new IGenericProgressListener() {

									@Override
									public void onStarted() {

									}

									@Override
									public void onProgress(long progress,
											long total) {

									}

									@Override
									public void onFinished(boolean successful,
											String error) {
										app.enqueueDownload(cyclePath,
												immediatelly);
									}
								});

					}

					app.clearChangedMapConfigs();

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					dismissDialog(DIALOG_ID_MAPCONFIG_CHANGED_PROGRESS);
				}
			};
			task.execute();
		}

	}

	public void removeHermesListener(HermesListener listener) {
		getCycleCommonApp().removeHermesListener(listener);
	}

	/**
	 * Saves whatever path the app currently holds as selected, asynchronously, passing saveNow
	 * through to the saver.
	 */
	protected void saveCyclePath(boolean saveNow) {
		CyclePath selected = getCycleCommonApp().getSelectedPath();
		new CyclePathSaver(getCycleCommonApp(), saveNow).execute(selected);
	}

	/**
	 * Holds the most recent routing dialog. The verifier callback uses it to update the title or
	 * to dismiss the dialog, and each new showRoutingDialog call overwrites it.
	 */
	Dialog odvDialog;

	private TextToSpeechEngine ttsEngine;

	/**
	 * Edits go to the object returned by odv.copy() rather than to odv, so the verified name and
	 * the chosen tag land on the copy handed on. The optional subtitle shows the point in degrees,
	 * minutes and seconds.
	 */
	protected void showRoutingDialog(final Odv odv, boolean verifyOdv) {

		final Odv storageOdv = odv.copy();

		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
				this);

		builder.setTitle(odv.getName());

		if (AppConfig.getInstance().Routing_RoutingDialog_ShowCoordinates) {
			builder.setSubTitle(convertToWGSCoordinates(odv));
		}

		final String mapName = AppConfig.getInstance().Map_Name;
		final StopFinderRequest nameVerifier = new StopFinderRequest(
				odv.getCoordX(), odv.getCoordY(), mapName, true,
				new IHttpListener() {

					@Override
					public void onAborted(HttpRequest request) {
					}

					@Override
					public void onContentUpdate(HttpRequest request) {
					}

					// Takes the first match's name and place name. A match with invalid
					// coordinates, or no match at all, counts as an error, which closes the dialog
					// and shows the invalid-point toast.
					@Override
					public void onResponseReceived(HttpRequest request) {
						StopFinderRequest gotStopFinder = (StopFinderRequest) request;
						boolean error = true;
						final List<Odv> odvs = gotStopFinder
								.getPossibleMatches();
						if (odvs != null && !odvs.isEmpty()) {
							error = false;
							storageOdv.setName(odvs.get(0).getName());
							storageOdv.setPlaceName(odvs.get(0).getPlaceName());
							if (odvDialog != null) {

								if (odvs.get(0).hasValidCoordinates()) {
									final TextView tv = (TextView) odvDialog
											.findViewById(R.id.title);
									if (tv != null) {
										// The response may arrive off the UI thread, so the title
										// is set on it (a post() to the view before it is
										// attached may be lost).
										runOnUiThread(new Runnable() {
											public void run() {
												tv.setText(storageOdv
														.getFullName());
											}
										});
									}
								} else {
									error = true;
								}
							}
						}
						if (error) {
							// on the UI thread, like the title
							runOnUiThread(new Runnable() {
								public void run() {
							if (odvDialog != null)
								odvDialog.dismiss();
							Toast.makeText(
									CycleCommonActivity.this,
									CycleCommonActivity.this.getResources()
											.getString(R.string.invalid_point),
									Toast.LENGTH_LONG).show();
								}
							});
						}
					}

				});

		// The items' order fixes the click index. With via: 0 origin, 1 via, 2 destination.
		// Without via: 0 origin, 1 destination. The optional POI link follows last in both
		// layouts.
		TextView tv = new TextView(getApplicationContext());
		if (AppConfig.getInstance().Routing_RoutingDialog_DontUseIcons) {
			tv.setText(" A    " + getString(R.string.as_origin));
			builder.addListItem(tv, true);
			if (AppConfig.getInstance().Routing_RoutingDialog_UseVia) {
				TextView tv1 = new TextView(getApplicationContext());
				tv1.setText(" B    " + getString(R.string.as_via));
				builder.addListItem(tv1, true);
				TextView tv2 = new TextView(getApplicationContext());
				tv2.setText(" C    " + getString(R.string.as_destination));
				builder.addListItem(tv2, true);
			} else {
				tv = new TextView(getApplicationContext());
				tv.setText(" B    " + getString(R.string.as_destination));
				builder.addListItem(tv, true);
			}
		} else {
			tv.setText(R.string.as_origin);
			builder.addListItem(tv, R.drawable.origin, true, true);
			if (AppConfig.getInstance().Routing_RoutingDialog_UseVia) {
				TextView tv1 = new TextView(getApplicationContext());
				tv1.setText(R.string.as_via);
				builder.addListItem(tv1, R.drawable.via, true, true);
			}
			TextView tv1 = new TextView(getApplicationContext());
			tv1.setText(R.string.as_destination);
			builder.addListItem(tv1, R.drawable.destination, true, true);
		}
		// The POI_LINK value may hold "label$url". Only the part before the first "$" is shown;
		// for a plain url, that is the whole value.
		if (AppConfig.getInstance().Odv_ShowPoiLinksInDescription
				&& odv.getAttributes().containsKey("POI_LINK")) {
			TextView tv2 = new TextView(getApplicationContext());
			tv2.setText(odv.getAttributes().get("POI_LINK")
					.split("\\$")[0]);
			builder.addListItem(tv2, 0, true, true);
		}

		// Maps the index back to a role tag using the same via setting that built the list.
		// Example: with via off, index 1 tags TAG_DESTINATION. The verifier is aborted before the
		// dialog is dismissed, so a late answer cannot rename or dismiss anything.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {
					storageOdv.addTag("TAG_ORIGIN");
				} else if (which == 1 && AppConfig.getInstance().Routing_RoutingDialog_UseVia) {
					storageOdv.addTag("TAG_VIA");
				} else if (which == 1 && !AppConfig.getInstance().Routing_RoutingDialog_UseVia) {
					storageOdv.addTag("TAG_DESTINATION");
				} else if (which == 2 && AppConfig.getInstance().Routing_RoutingDialog_UseVia) {
					storageOdv.addTag("TAG_DESTINATION");
				} else if(which == (AppConfig.getInstance().Routing_RoutingDialog_UseVia ? 3 : 2) && AppConfig.getInstance().Odv_ShowPoiLinksInDescription){
					// POI link entry, after the three or two roles: "label$url" or just the url
					String[] parts = odv.getAttributes().get("POI_LINK")
							.split("\\$");
					String s = parts.length == 2 ? parts[1] : parts[0];
					nameVerifier.abort();
					dialog.dismiss();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(s));
					startActivity(intent);
					return;
				}
				nameVerifier.abort();
				dialog.dismiss();
				actionAfterRoutingDialogSelected(storageOdv);
			}
		};
		builder.setOnClickListener(listener);

		odvDialog = builder.create();
		odvDialog.show();

		// Only arbitrary map positions (the long-press context menu) are verified. Tooltip points
		// are shown as they are. The answer names the dialog, so it is asked for once the dialog
		// exists.
		if (verifyOdv) {
			nameVerifier.start();
		}
	}

	/**
	 * Passes the tagged point to MainScreen through the global store under "SelectedOdvFromMap"
	 * and asks MainScreen to switch to its routing tab. Subclasses may override this to handle the
	 * choice another way.
	 */
	protected void actionAfterRoutingDialogSelected(Odv storageOdv) {
		GlobalDataManager.getInstance().saveGlobalValue("SelectedOdvFromMap",
				storageOdv);
		Intent intent = new Intent(getApplicationContext(), MainScreen.class);
		intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");
		startActivity(intent);
	}

	protected void recalculationInterrupted() {
	}

	/**
	 * The transformer is built on first use from the map's coordinate system to decimal-degree
	 * WGS84 and then reused.
	 */
	public String convertToWGSCoordinates(Odv odv) {
		if (coordinateTransformer == null) {
			coordinateTransformer = new CoordinateTransformer(
					AppConfig.getInstance().Map_Name, "WGS84[DD.ddddd]");
		}
		final Coordinate mCoord = coordinateTransformer
				.transformCoordinate(new Coordinate(odv.getCoordX(), odv
						.getCoordY()));
		// Y is split into degrees, minutes and seconds by truncating and multiplying the remainder
		// by 60. Example: 48.2082 gives 48, then 0.2082 × 60 = 12.492 gives 12 minutes, then 0.492
		// × 60 = 29.52 formats as "29.5", so the result is 48° 12' 29.5" N.
		int degrees = (int) mCoord.getY();
		double fractionalPart = (mCoord.getY() - (double) degrees) * 60.0;
		int minutes = (int) fractionalPart;
		fractionalPart = (fractionalPart - minutes) * 60;
		final String format = new DecimalFormat("##.#").format(fractionalPart);
		String tempStr = degrees + "\u00b0 " + minutes + "' " + format + "\" "
				+ "N";
		final String long_str = tempStr;

		// X goes through the same steps and gets the localized East suffix. The result is the Y
		// part, a space, then the X part.
		degrees = (int) mCoord.getX();
		fractionalPart = (mCoord.getX() - (double) degrees) * 60.0;
		minutes = (int) fractionalPart;
		fractionalPart = (fractionalPart - minutes) * 60;
		tempStr = degrees + "\u00b0 " + minutes + "' "
				+ new DecimalFormat("##.#").format(fractionalPart) + "\" "
				+ getResources().getString(R.string.East);
		final String lat_str = tempStr;

		return long_str + " " + lat_str;
	}
}
