/*
 * Hosts the routing screens in one content container and swaps between four of them: the input
 * panel, the map, the result list and the result details. currentState records which screen is
 * shown. Each switchTo method clears the container, releases older views through cleanupViews,
 * inflates its own layout and rebuilds the action bar. RoutingController runs the trip requests
 * and calls back through onTripCalculationStarted, onRequestStarted, onNewTripsCalculated and
 * onError, and the chosen trip is kept in shownTrip. onResume reads values handed over through
 * GlobalDataManager and sets calculationPending so that switchToPanel starts a calculation; a
 * shared trip URL is resolved by a chain of stop-finder requests followed by one trip request.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.hermes.HermesListener;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.ui.views.TimePickerDialog;
import com.ixvatro.common.ui.views.TimePickerDialogWithWheel;
import com.ixvatro.common.ui.views.tutor.CustomPopupWindow;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.routing.ITripRequestListener;
import com.ixvatro.cycleCommon.controllers.routing.RoutingController;
import com.ixvatro.cycleCommon.controllers.routing.RoutingHistory;
import com.ixvatro.cycleCommon.controllers.routing.ViaStop;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.sharing.CycleShortURLSharingEmailProvider;
import com.ixvatro.cycleCommon.ui.AutoCompleteTextViewWithIcon;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.cycleCommon.ui.DownloadButton;
import com.ixvatro.cycleCommon.ui.RoutingOptions;
import com.ixvatro.cycleCommon.ui.RoutingPanel;
import com.ixvatro.cycleCommon.ui.RoutingResultDetailsPage;
import com.ixvatro.cycleCommon.ui.RoutingResultPage;
import com.ixvatro.cycleCommon.ui.dialogs.HERMESSettingDialog;
import com.ixvatro.cycleCommon.ui.dialogs.HermesNotEnabledInformationDialog;
import com.ixvatro.cycleCommon.ui.dialogs.HermesTurningOffWarningDialog;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.point.StopFinderRequest;
import com.ixvatro.efa.http.trip.TripRequest;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.IRecentOdvsProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.acra.ErrorReporter;

public class TabbedRoutingActivity extends CycleCommonActivity implements ITripRequestListener,HermesListener,RoutingPanel.RoutingPanelListener,RoutingResultPage.RoutingResultPageListener, RoutingResultDetailsPage.RoutingResultDetailsPageListener {
	/**
	 * Ids passed to showDialog and mapped to dialogs in onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_ID_HERMES_TURNOFF_WARNING = 1;
	private final static int DIALOG_ID_DATETIME_PICKER = 2;

	/**
	 * Values of currentState; onBackPressed, onResume and updateActionbar each branch on them.
	 */
	public static final int STATE_PANEL = 0;
	public static final int STATE_MAP = 1;
	public static final int STATE_ROUTING_RESULT = 2;
	public static final int STATE_DETAILS_PAGE = 3;
	

	/**
	 * Set by onResume when origin and destination or a sharing URL were handed over, so that
	 * switchToPanel starts a calculation; it is reset on completion, cancel, error and onPause.
	 */
	private boolean calculationPending = false;

	/**
	 * Set when onResume picks up a favourite path; it changes where back navigation leads and is
	 * reset at the end of each onBackPressed that does not return early.
	 */
	protected boolean comingFromFavoriteTab = false;
    
    int currentState = STATE_PANEL;
    
    /**
     * Views
     */
    protected CycleMap cycleMap = null;
    /**
     * Created together with cycleMap in switchToMap and registered as a Hermes listener there;
     * cleanupViews and onPause unregister it.
     */
    protected CycleMapController cycleMapController = null;

    protected RoutingPanel routingPanel;
    RoutingResultDetailsPage routingResultDetailsPage;
    RoutingResultPage routingResultPage;
    

	/**
	 * Writes the current localized date and time into the input view and reposts itself every
	 * 10000 ms (10 s) while dateTimeUpdateHandler is non-null; the loop ends when the view is
	 * missing or when switchToMap removes the callbacks and nulls the handler.
	 */
	Runnable dateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			TextView dateTime = (TextView) findViewById(R.id.routing_activity_datetime_input);
			if (dateTime != null) {
				dateTime.setText(DateTimeHelper.getLocalizedDateTime(
						Calendar.getInstance().getTime(),
						getCycleCommonApp().getContextLocale(), true));
				if (dateTimeUpdateHandler != null)
					dateTimeUpdateHandler.postDelayed(this, 10000);
			}
		}
	};
	Handler dateTimeUpdateHandler = null;
	/**
	 * Holds the progress dialog from onTripCalculationStarted or the hint dialog from
	 * onNewTripsCalculated; onRequestStarted writes into its message view, and results, errors and
	 * onPause dismiss it.
	 */
	protected Dialog dialog = null;
	DownloadButton downloadButton = null;
	boolean optionsAreExpanded = false;
	/**
	 * Mode of the origin leg, 107 by default; onNewTripsCalculated compares it with 107 to choose
	 * the empty-result message and with 102 to decide whether to check the legs for public
	 * transport.
	 */
	protected int originMot = 107;
	
	
	protected RoutingController routingController = null;
	/**
	 * Origin, destination, vias, timestamp and arrival flag entered by the user; switchToPanel
	 * hands it to each new RoutingController, and replaces it with a fresh instance when a
	 * calculation is pending.
	 */
	protected RoutingHistory routingHistory = new RoutingHistory();
	
	/**
	 * Read from AppConfig in onCreate; when false, new results go straight to the map instead of
	 * the result list.
	 */
	boolean routingResultPageEnabled = false;
	

	/**
	 * Trip shown on the map or details page; every input change (origin, destination, via, time,
	 * mode, options) sets it to null so the map and action bar do not show a trip for outdated
	 * input.
	 */
	protected CyclePath shownTrip = null;
    /**
     * Cleared each time switchToPanel inflates a new panel.
     */
    List<Integer> viaContainerIDs = new ArrayList<Integer>();
    private int viaTextLastId = Integer.MAX_VALUE;
    
    /**
     * Requests of the shared-URL chain still in flight, kept so that onPause and the progress
     * dialog's cancel button can abort them.
     */
    private StopFinderRequest currentSharingStopFinderRequest;
	private TripRequest sharingURLTripRequest;
	/**
	 * Tag prefix that setVisibilityOfRemoveViaButtons looks for on the remove buttons of via rows.
	 */
	private static final String TAG_REMOVE_VIA_BUTTON="remove_via";
    
	/**
	 * Releases the map, its controller, the download button and the routing panel before another
	 * screen is inflated: the map controller is unregistered from Hermes and the map and panel are
	 * paused, then all are nulled so the next switchTo method builds fresh ones.
	 */
	private void cleanupViews() {
		if (cycleMap != null) {
			getCycleCommonApp().removeHermesListener(cycleMapController);
			cycleMap.onPause();
			cycleMap = null;
			cycleMapController = null;
		}
		if (this.downloadButton != null) {
			downloadButton.setCyclePath(getCycleCommonApp(), null);
			downloadButton= null;
		}
		if (routingPanel != null) {
			routingPanel.onPause();
			routingPanel = null;
		}
	}

	/**
	 * Last step of the shared-URL chain. The listener hands received trips to the controller, and
	 * on both success and abort it removes the SharingURLToCall value, clears calculationPending
	 * and drops both request references. The request is started only while SharingURLToCall is
	 * still present, since onPause and the cancel button remove it.
	 */
	private void fireSharedURLTripRequest() {
		sharingURLTripRequest= new TripRequest(new IHttpListener() {
			@Override
			public void onResponseReceived(HttpRequest request) {
				if (request instanceof TripRequest) {
					TripRequest triprequest = (TripRequest) request;
					routingController.onNewTripsCalculated(triprequest.getTrips());
				}
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;
				currentSharingStopFinderRequest = null;
				sharingURLTripRequest = null;
			}
			
			@Override
			public void onContentUpdate(HttpRequest request) {
			}
			
			@Override
			public void onAborted(HttpRequest request) {
				// The message joins header and description with a line break only when both are
				// present; otherwise onError gets null.
				String errorMsg = null;
				int errorCode = request.getReturnCode();
				MDVHttpRequestError error = request.getError(errorCode);
				if (error.getHeader() != null && error.getDescription() != null)
					errorMsg = error.getHeader() + "\n" + error.getDescription();
				
				onError(errorMsg);
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;
				currentSharingStopFinderRequest = null;
				sharingURLTripRequest = null;
			}
		});
		if (GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall"))
			sharingURLTripRequest.start((String) GlobalDataManager.getInstance().getGlobalValue("SharingURLToCall"));
	}

	/**
	 * Resolves the parameters of a shared URL one at a time: it takes the head of
	 * parametersToResolve, runs a stop finder on that parameter's value and, on response, applies
	 * the first match, removes the head and calls itself again, or fires the trip request once the
	 * list is empty. Example: [name_origin, name_destination, name_via1] gives three stop-finder
	 * requests in that order and then one trip request. An empty list on entry starts nothing, and
	 * an abort ends the chain.
	 */
	private void fireSharedURLStopFinderRequest(
			final List<String> parametersToResolve,
			final Map<String, String> completeParameters) {
		if (!parametersToResolve.isEmpty()) {
			final String currentParameterToResolve = parametersToResolve.get(0);
			currentSharingStopFinderRequest = new StopFinderRequest(completeParameters.get(currentParameterToResolve), new IHttpListener() {
				
				@Override
				public void onResponseReceived(HttpRequest request) {
					
					try {
						// Pauses the callback thread for 200 ms before handling the response; an
						// interrupt only cuts the wait short.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						
					}
					
					final StopFinderRequest req = (StopFinderRequest) request;
					
					// With no match the parameter is skipped without a message and the chain goes
					// on with the next one.
					if (!req.getPossibleMatches().isEmpty()) {
						if (currentParameterToResolve.equals("name_origin")) {
							// UI updates are posted to the UI thread, while the list removal and
							// the next request below run at once on the callback thread, so the
							// next request can start before this update has been applied.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Odv origin = req.getPossibleMatches().get(0);
									// Mode defaults to 107 and is replaced by the mot_origin
									// parameter when it parses; a value that does not parse keeps
									// 107.
									int mot = 107;
									if (completeParameters.containsKey("mot_origin")) {
										try {
											mot = Integer.parseInt(completeParameters.get("mot_origin"));
										} catch (NumberFormatException e) {

											e.printStackTrace();
										}
									}
									// The origin goes to the controller, the panel, the history
									// and originMot, so that later result handling sees the shared
									// mode.
									routingController.setOrigin(origin);
									routingPanel.setOriginMot(mot);
									routingHistory.setOriginMot(mot);
									originMot = mot;
									routingPanel.setOrigin(origin);
									routingHistory.setOrigin(origin);
								}
							});
						}
						else if (currentParameterToResolve.equals("name_destination")) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Odv destination = req.getPossibleMatches().get(0);
									routingController.setDestination(destination);
									routingPanel.setDestination(destination);
									routingHistory.setDestination(destination);
								}
							});
						}
						else if (currentParameterToResolve.startsWith("name_via")) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Splitting "name_via2" on "_" gives ["name", "via2"], so
									// splitted[1] is "via2" and the parameters read are mot_via2
									// and dwellTime_via2.
									String[] splitted = currentParameterToResolve.split("_");
									Odv via = req.getPossibleMatches().get(0);
									int mot = 107;
									if (completeParameters.containsKey("mot_"+splitted[1])) {
										try {
											mot = Integer.parseInt(completeParameters.get("mot_"+splitted[1]));
										} catch (NumberFormatException e) {

											e.printStackTrace();
										}
									}
									// Durations are kept in milliseconds and given in minutes in
									// the URL: a missing dwell time gives -60000 and "5" gives
									// 300000; the panel gets minutes again, -1 or 5.
									long duration = -1*60000;
									if (completeParameters.containsKey("dwellTime_"+splitted[1])) {
										try {
											duration = Long.parseLong(completeParameters.get("dwellTime_"+splitted[1]))*60000;
										} catch (NumberFormatException e) {

											e.printStackTrace();
										}
									}
									routingHistory.addStop(via, mot, duration);
									routingPanel.addViaStop(via, mot, duration/60000);
									MDVLogger.d("Sharing", "Activity#routinghistory vias="+routingHistory.getVias().size()+" Routingcontroller#routinghistory vias="+routingController.getRoutingHistory().getVias().size());
								}
							});
						}
					}
					// The head is removed whether or not a match was found, so each parameter is
					// tried once.
					parametersToResolve.remove(0);
					if (parametersToResolve.isEmpty()) {
						fireSharedURLTripRequest();
					}
					else {
						fireSharedURLStopFinderRequest(parametersToResolve, completeParameters);
					}
				}
				
				@Override
				public void onContentUpdate(HttpRequest request) {
				}
				
				@Override
				public void onAborted(HttpRequest request) {
					// An aborted stop finder ends the chain: the error is shown, the URL is
					// dropped and no trip request is fired.
					onError(getResources().getString(R.string.sharingurl_error));
					GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
					calculationPending = false;
					currentSharingStopFinderRequest = null;
				}
			});
			currentSharingStopFinderRequest.start();
		}
	}

	/**
	 * Turns the URL stored under SharingURLToCall into request parameters and starts the resolve
	 * chain. The resolve list holds name_origin, name_destination and then name_via1, name_via2
	 * and so on up to the first missing number, so via1 and via3 without via2 give only via1. Old
	 * vias and panel contents are cleared, the time is stored in the history, three routing
	 * preferences are copied from the link, and the progress dialog is shown before the first
	 * request. A link that yields no parameters, or unparsable date or time values, shows the
	 * sharing error and clears the pending state.
	 */
	private void handleSimpleSharedTripURL() {
		TripHelper th = new TripHelper(this,null);
		Map<String, String> requestParameters = th.getParametersFromURLString((String) GlobalDataManager.getInstance().getGlobalValue("SharingURLToCall"));
		if (requestParameters != null && !requestParameters.isEmpty()) {
			List<String> parametersToResolve = new ArrayList<String>();
			parametersToResolve.add("name_origin");
			parametersToResolve.add("name_destination");
			int i = 1;
			while (requestParameters.containsKey("name_via"+i)) {
				String viaName = "name_via"+i;
				parametersToResolve.add(viaName);
				i++;
			}
			
			// Cleared before the chain adds the shared vias, so vias from earlier input do not mix
			// with them.
			routingHistory.getVias().clear();
			routingPanel.clearPanel();
			
			// Both stay 0 when the link has no time or date and are passed like that to
			// DateTimeHelper.getStamp.
			int time = 0;
			int date = 0;
			try {
			
			// A single itdTime value takes precedence over the hour and minute pair.
			if (requestParameters.containsKey("itdTime")) {
				time = Integer.parseInt(requestParameters.get("itdTime"));
			}
			else if (requestParameters.containsKey("itdTimeHour") && requestParameters.containsKey("itdTimeMinute")) {
				// The hour and minute strings are concatenated before parsing: "9" + "05" gives
				// 905. Values that are not numeric throw NumberFormatException, which is handled
				// below as an unreadable link.
				time = Integer.parseInt(requestParameters.get("itdTimeHour")+requestParameters.get("itdTimeMinute"));
			}
			if (requestParameters.containsKey("itdDate")) {
				date = Integer.parseInt(requestParameters.get("itdDate"));
			}
			else if (requestParameters.containsKey("itdDateDay") && requestParameters.containsKey("itdDateMonth") && requestParameters.containsKey("itdDateYear")) {
				// Year, month and day strings are joined in that order before parsing, in the same
				// way as the time pair above.
				date = Integer.parseInt(requestParameters.get("itdDateYear")+requestParameters.get("itdDateMonth")+requestParameters.get("itdDateDay"));
			}
			} catch (NumberFormatException e) {
				onError(getResources().getString(R.string.sharingurl_error));
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;
				return;
			}
			routingHistory.setTimestamp(DateTimeHelper.getStamp(date, time));
			
			// Each of the three preferences is taken from the link or removed when the link lacks
			// it, so a shared trip does not inherit these settings from earlier use.
			if (requestParameters.containsKey("usePseudoRouting"))
				ProfileManager.getInstance().getPrefs().edit().putString("usePseudoRouting", requestParameters.get("usePseudoRouting")).commit();
			else
				ProfileManager.getInstance().getPrefs().edit().remove("usePseudoRouting").commit();
			
			if (requestParameters.containsKey("useElevationData"))
				ProfileManager.getInstance().getPrefs().edit().putString("useElevationData", requestParameters.get("useElevationData")).commit();
			else
				ProfileManager.getInstance().getPrefs().edit().remove("useElevationData").commit();
			
			if (requestParameters.containsKey("cycleSpeed"))
				ProfileManager.getInstance().getPrefs().edit().putString("cycleSpeed", requestParameters.get("cycleSpeed")).commit();
			else
				ProfileManager.getInstance().getPrefs().edit().remove("cycleSpeed").commit();
			
			
			// The progress dialog appears before the chain starts so that its cancel button can
			// abort the stop-finder and trip requests.
			onTripCalculationStarted();
			routingPanel.initUI();
			fireSharedURLStopFinderRequest(parametersToResolve,requestParameters);
		}
		else {
			String errorMsg = getResources().getString(R.string.sharingurl_error);
			onError(errorMsg);
			GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
			calculationPending = false;
		}
	}
	
	/**
	 * Request code 23 matches the one used in onRoutingHistoryClicked. The selected index, -1 if
	 * absent, is checked against the stored last trips before that connection's origin,
	 * destination and, when configured, its vias are written into the panel.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 23 && data!= null) {
			int index = data.getExtras().getInt("com.ixvatro.RoutingHistoryActivity.SelectedItem", -1);
			if (index > -1) {
				ArrayList<Connection> connections = ProfileManager.getInstance().getLastTrips();
				if (index < connections.size()) {
					Connection con = connections.get(index);
					Odv origin = con.getOrigin();
					Odv destination = con.getDestination();
					routingPanel.setOrigin(origin);
					routingPanel.setDestination(destination);
					if (AppConfig.getInstance().Routing_Show_Vias_In_History) {
						List<Odv> vias = con.getVias();
						if (vias!= null) {
							routingPanel.setVias(vias);
						}
					}
				}
			}
		}	
	}

	/**
	 * Back navigation by screen: results lead to the panel; details lead to the panel after a
	 * favourite and to the results otherwise. On the map it is blocked with a message while Hermes
	 * runs. After a favourite it leads to the panel when Map_Recalculate_onMap is set or the trip
	 * is a cycle trip, and otherwise to details when the result page is enabled. Otherwise a cycle
	 * trip leads to the results, if they are enabled and a request date exists, or else to the
	 * panel; another trip leads to details or the panel; no trip leads to the panel. On the panel
	 * the activity's default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (currentState == STATE_ROUTING_RESULT) {
			switchToPanel();
		}
		else if (currentState == STATE_DETAILS_PAGE) {
			if (comingFromFavoriteTab) {
				switchToPanel();
			}
			else {
				switchToRoutingResults();
			}
		}
		else if (currentState == STATE_MAP) {
			if (getCycleCommonApp().isHermesRunning()) {
				Toast.makeText(this, R.string.hermes_is_running_warning,
						Toast.LENGTH_SHORT).show();
				// Returning here skips the reset below, so comingFromFavoriteTab survives a
				// blocked back press.
				return;
			}
			if (comingFromFavoriteTab) {
				if (AppConfig.getInstance().Map_Recalculate_onMap) {
					switchToPanel();
				}
				else if (shownTrip.isCycleTrip()) {
					switchToPanel();
				}
				else if (routingResultPageEnabled) {
					switchToRoutingResultDetails();
				}
			}
			else {
				if (shownTrip != null && shownTrip.isCycleTrip()) {
					if (routingResultPageEnabled && routingController.getRequestDate() != null) {
						switchToRoutingResults();
					}
					else {
						switchToPanel();
					}
				}
				else if (shownTrip != null && !shownTrip.isCycleTrip()) {
					if (routingResultPageEnabled) {
						switchToRoutingResultDetails();
					}
					else {
						switchToPanel();
					}
				}
				else {
					switchToPanel();
				}
			}
		}
		else { 
			super.onBackPressed();
		}
		// Cleared after each handled back press, so the favourite routes above apply to one step
		// only.
		comingFromFavoriteTab = false;
	}
	
	/**
	 * The panel handles the click first, then the controller starts the calculation and finally
	 * updates its history.
	 */
	@Override
	public void onCalculateButtonClicked(View view) {
		routingPanel.onCalculateButtonClicked(view);
		routingController.calculateTrips(true);
		routingController.updateHistory();
	}
	
	/**
	 * Only the outer layout and the result-page setting are prepared here; the screens are built
	 * in onResume, which calls switchToPanel because currentState starts as STATE_PANEL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkTTSReturnCode(1);
		
		setContentView(R.layout.tabbed_routing_activity);

		routingResultPageEnabled = AppConfig.getInstance().RoutingActivity_RoutingResultPageEnabled;
	}

	/**
	 * Builds the Hermes turn-off warning, whose confirm button turns Hermes off and repeats the
	 * back press, which is then no longer blocked, and the date-time picker, whose type comes from
	 * AppConfig ("WHEEL" selects the wheel variant). The picker writes a chosen time to the panel
	 * and the history; choosing now stores timestamp -1 with departure semantics.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_ID_HERMES_TURNOFF_WARNING:
			HermesTurningOffWarningDialog dialog = new HermesTurningOffWarningDialog();
			result = dialog.create(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							getCycleCommonApp().turnHermesOff();
							onBackPressed();
						}
					});
			break;
		case DIALOG_ID_DATETIME_PICKER:
			TimePickerDialog timePickerDialog;
			String type = AppConfig.getInstance().Routing_DateTimePickerDialogType;
			
			if (type!=null && type.equals("WHEEL")) {
				// The picker starts at the current time; onPrepareDialog reinitialises the wheel
				// variant from the history each time it is shown.
				timePickerDialog =  new TimePickerDialogWithWheel(this,Long.valueOf(System.currentTimeMillis()),false);
			}
			else {
				timePickerDialog = new TimePickerDialog(this,Long.valueOf(System.currentTimeMillis()), false);
			}
			timePickerDialog.setListener(new TimePickerDialog.TimePickerDialogListener() {
				
				@Override
				public void onTimePickerDialogTimeSelected(Long milliseconds,boolean isArrival) {
					routingPanel.updateTimeDate(milliseconds,isArrival);
					routingPanel.userSelectedDate();
					routingHistory.setTimestamp(milliseconds);
					routingHistory.setArrival(isArrival);
				}

				@Override
				public void onTimePickerDialogNowSelected() {
					routingPanel.updateTimeDate(Calendar.getInstance().getTimeInMillis(),false);
					routingPanel.userSelectedNow();
					// -1 is the value for "now": onPrepareDialog treats it as no stored time and
					// falls back to the current time.
					routingHistory.setTimestamp(-1);
					routingHistory.setArrival(false);
				}
			});
			result = timePickerDialog;
			break;
		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}

    /**
     * Stores the new time and its arrival flag in the history and drops the shown trip, which no
     * longer matches the input.
     */
    @Override
    public void onDateTimeChanged(long newTime, boolean isArrival) {
    	routingHistory.setTimestamp(newTime);
        routingHistory.setArrival(isArrival);
        shownTrip = null;
    }

    
	@Override
	public void onDateTimeViewClicked(View view) {
		showDialog(DIALOG_ID_DATETIME_PICKER);
	}

	/**
	 * Can be called from request threads, so the work is posted to the UI thread; the progress
	 * dialog is dismissed before the long toast shows the error.
	 */
	@Override
	public void onError(final String error) {
		this.runOnUiThread(new Runnable() {

			public void run() {
				if (dialog != null)
					dialog.dismiss();
				Toast.makeText(TabbedRoutingActivity.this, error,
						Toast.LENGTH_LONG).show();
			}
		});
	}

    /**
     * Records the origin mode for the result handling in onNewTripsCalculated and passes it to the
     * controller as the mode of stop 0, the origin.
     */
    @Override
    public void onMotTypeChanged(int mot) {
    	originMot = mot;
    	routingController.setMot(0,originMot);
        shownTrip = null;
    }

	
	
	/**
	 * Handles results on the UI thread. An empty list shows no_trip_found when originMot is 107
	 * and no_public_transport_trip_found otherwise. Otherwise the first trip becomes shownTrip,
	 * and the result page shows it when enabled; if not, the map opens directly. With the map,
	 * when the origin or any via uses mode 102, the legs are checked and a hint dialog appears if
	 * none of them has a mode below 99.
	 */
	@Override
	public void onNewTripsCalculated(final List<Trip> calculatedTrips) {
	
        
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                shownTrip = null;
                
                if (dialog != null && dialog.isShowing())
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
					}

                if (calculatedTrips.isEmpty()) {
                    if (originMot == 107)
                        Toast.makeText(getApplicationContext(),
                        		R.string.no_trip_found, Toast.LENGTH_LONG)
                                .show();
                  
                    else  {
                        Toast.makeText(getApplicationContext(),
                        		R.string.no_public_transport_trip_found, Toast.LENGTH_LONG)
                                .show();
                    }
                    
                    
                } else {
                    // Assumes the controller delivers CyclePath instances; a plain Trip here would
                    // fail the cast.
                    shownTrip = (CyclePath) calculatedTrips.get(0);
                    
                    if (!routingResultPageEnabled) {
	                    switchToMap();
	                    boolean viaParTripWasPT = false;
	                    for (ViaStop via : routingHistory.getVias()) {
	                        if (via.mot == 102) {
	                        	viaParTripWasPT = true;
	                            break;
	                        }
	                    }
	                    
	                    // This return only leaves the posted runnable; without a 102 mode on
	                    // origin or vias the map stays without a hint.
	                    if (!(originMot == 102 || viaParTripWasPT)) {
	                        return;
	                    }
	                    
	
	                    boolean noPublicTransport = true;
	                    for (PartialTrip pt : shownTrip.getPartialTrips()) {
	                        // A leg with mode below 99 clears noPublicTransport; only when no leg
	                        // does is the no_public_transport_bike_faster dialog shown.
	                        if (pt.getMot() < 99) {
	                            noPublicTransport = false;
	                            break;
	                        }
	                    }
	
	                    if (noPublicTransport) {
	                        CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(
	                                TabbedRoutingActivity.this);
	                        builder.setMessage(R.string.no_public_transport_bike_faster);
	                        builder.setCloseButtonText(R.string.ok);
	                        dialog = builder.create();
	                        dialog.show();
	                        return;
	                    }                
                    }else {
                    	switchToRoutingResults();
                    }
                }
            }
        });
    }    	
    /**
     * Releases what the screens and requests hold: the download button is detached only in the map
     * state, map, controller and panel are paused, any trip calculation is aborted and both Hermes
     * listeners are removed. Shared-URL requests are aborted and their URL dropped so onResume
     * does not restart them, and the dialog is dismissed.
     */
    @Override
	protected void onPause() {
		super.onPause();
		
		if (currentState == STATE_MAP && downloadButton != null) {
			downloadButton.setCyclePath(getCycleCommonApp(), null);	
		}
		
		if (cycleMapController != null)
			cycleMapController.onPause();
		if (cycleMap != null)
			cycleMap.onPause();
		if (routingPanel != null)
			routingPanel.onPause();
		if (routingController != null)
			routingController.abortTripCalculation();

		getCycleCommonApp().removeHermesListener(this);
		getCycleCommonApp().removeHermesListener(cycleMapController);

		if (currentSharingStopFinderRequest != null) {
			currentSharingStopFinderRequest.abort();
			currentSharingStopFinderRequest = null;
			GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
		}
		
		if (sharingURLTripRequest != null) {
			sharingURLTripRequest.abort();
			sharingURLTripRequest = null;
			GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
		}
		
		
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException ex) {
			}
		}
		calculationPending = false;
		
	}

	/**
	 * Runs before each showDialog; only the wheel picker is reinitialised, with the history
	 * timestamp or the current time when the timestamp is -1, together with the arrival flag.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case DIALOG_ID_DATETIME_PICKER:
			String type = AppConfig.getInstance().Routing_DateTimePickerDialogType;
			
			if (type!=null && type.equals("WHEEL")) {
				TimePickerDialogWithWheel tpdww = (TimePickerDialogWithWheel) dialog;
				Calendar cal = Calendar.getInstance();
				long ms = routingHistory.getTimestamp();
				if (ms != -1)
					cal.setTimeInMillis(ms);
				tpdww.init(Long.valueOf(cal.getTimeInMillis()),routingHistory.isArrival());
			}
			break;
		}
	}

	/**
	 * Fills the progress dialog message from the requesting_trips_template resource by replacing
	 * $TIME$, $FROM$ and $TO$; an origin or destination of the current-position type is shown with
	 * the current_position label instead of its full name. It reads the dialog field, so
	 * onTripCalculationStarted must have been called first; both post to the UI thread in call
	 * order.
	 */
	@Override
	public void onRequestStarted(final long departureTime, final Odv origin,
			final Odv destination) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String template = getString(R.string.requesting_trips_template);
				String time = DateTimeHelper.getTimeString(departureTime,
						getString(R.string.timeformat));
				
				String originName = origin.getFullName();
				String destinationName = destination.getFullName();

				if (Odv.TYPE_ODV_CURRENT_POSITION.equals(origin.getType()))
					originName = getString(R.string.current_position);
				if (Odv.TYPE_ODV_CURRENT_POSITION.equals(destination.getType()))
					destinationName = getString(R.string.current_position);
				
				template = template.replace("$TIME$", time).replace("$FROM$", originName)
						.replace("$TO$", destinationName);

				View view = dialog.findViewById(R.id.message);
				((TextView) view).setText(template);
			}
		});

	}

	
	/**
	 * Syncs the shown trip with storage and reads values other screens left in GlobalDataManager:
	 * a point picked on the map, a favourite path, an origin and destination pair with optional
	 * vias, or a sharing URL. It then rebuilds the screen for currentState and registers for
	 * Hermes messages while Hermes runs.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MDVLogger.d("TabbedRouting", "oneResume");
		updateActionbar();
		if (shownTrip != null) {
			// The stored flag is read again from the database so that the save action shows the
			// current state.
			CyclePath fromStorage = getCycleCommonApp().getDBHelper().getCyclePath(shownTrip.getId());
			if (fromStorage != null)
				shownTrip.setLocallyStored(fromStorage.getLocallyStored());
			else
				shownTrip.setLocallyStored(CyclePath.LOCALLY_STORED_NO);
		}
		
		try {
			Odv odvFromMap = (Odv) GlobalDataManager.getInstance()
					.getGlobalValue("SelectedOdvFromMap");
			if (odvFromMap != null) {
				// A point picked on the map always brings back the panel so the changed input is
				// visible.
				currentState = STATE_PANEL;
				// The first tag decides the role; a via is added with mode 107 and a duration of
				// 10*1000 ms, 10 s.
				String tag = odvFromMap.getTags().get(0);

				if ("TAG_ORIGIN".equals(tag)) {
					routingHistory.setOrigin(odvFromMap);
				} else if ("TAG_VIA".equals(tag)) {
					routingHistory.addStop(odvFromMap,
							107, 10*1000);
				} else if ("TAG_DESTINATION".equals(tag)) {
					routingHistory.setDestination(odvFromMap);
				}

				// The value is removed from the global store so it is applied once, and a copy is
				// recorded as a recently used point.
				odvFromMap = odvFromMap.copy();
				GlobalDataManager.getInstance().removeGlobalValue(
						"SelectedOdvFromMap");
				ProfileManager.getInstance().updateLastOdv(odvFromMap);
				shownTrip = null;
			}
			// For a favourite path, the control list is built from the origin, then each leg
			// endpoint whose place name starts with '$', tagged TAG_VIA, and then the destination;
			// the index of each leg whose origin is such a via goes to the trip's via indices.
			// Example: legs A→$B and $B→C give [A, $B, $B, C] and via index 1.
			CyclePath favoriteCyclePath = (CyclePath) GlobalDataManager.getInstance().getGlobalValue(TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH);
			if (favoriteCyclePath != null) {
				comingFromFavoriteTab = true;
				GlobalDataManager.getInstance().removeGlobalValue(TabbedFavorites.GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH);
				shownTrip = favoriteCyclePath;
				if (controlList == null)
					controlList = new ArrayList<Odv>();
				else
					controlList.clear();
				controlList.add(shownTrip.getOrigin());
				List<PartialTrip> partialTrips = shownTrip.getPartialTrips();
				for (PartialTrip pt : partialTrips) {
					String placeName = pt.getOrigin().getPlaceName();
					if (!placeName.equals("") && placeName.charAt(0) == '$') {
						pt.getOrigin().addTag("TAG_VIA");
						controlList.add(pt.getOrigin());
						shownTrip.getViaIndices().add(shownTrip.getPartialTrips().indexOf(pt));
					}
					placeName = pt.getDestination().getPlaceName();
					if (!placeName.equals("") && placeName.charAt(0) == '$') {
						pt.getDestination().addTag("TAG_VIA");
						controlList.add(pt.getDestination());
					}
				}
				controlList.add(shownTrip.getDestination());
				routingHistory.setOrigin(shownTrip.getOrigin());
				routingHistory.setDestination(shownTrip.getDestination());
				
				// Cycle trips open the map and other trips open details when the result page is
				// enabled; switchToPanel runs first when no controller exists because switchToMap
				// reads the via stops from routingController.
				if (routingResultPageEnabled) {
					if (shownTrip.isCycleTrip()) {
						if (routingController == null)
							switchToPanel();
						switchToMap();
					}
					else
						switchToRoutingResultDetails();
				}
				else {
					if (routingController == null)
						switchToPanel();
					switchToMap();
				}
			}
			// An origin and destination pair starts a new calculation: the history is reset and
			// filled with the origin, its mode parsed from a string, the destination and the vias,
			// using 10*1000 ms when a via's duration is 0.
			if (GlobalDataManager.getInstance().hasGlobalValue("Origin")
					&& GlobalDataManager.getInstance().hasGlobalValue(
							"Destination")) {
				routingHistory.clear();
				routingHistory.setOrigin((Odv) GlobalDataManager.getInstance()
						.getGlobalValue("Origin"));
				routingHistory.setOriginMotFromString((String) GlobalDataManager
						.getInstance().getGlobalValue("OriginMot"));
				routingHistory.setDestination((Odv) GlobalDataManager
						.getInstance().getGlobalValue("Destination"));
				if (GlobalDataManager.getInstance().hasGlobalValue("Vias")) {
					List<ViaStop> vias = (List<ViaStop>) GlobalDataManager
							.getInstance().getGlobalValue("Vias");
					for (ViaStop via : vias) {
						long interchangeDuration = 10*1000L;
						if (via.interchangeDuration != 0)
							interchangeDuration = via.interchangeDuration;
						routingHistory.addStop(via.stop, via.mot, interchangeDuration);
					}
				}
				calculationPending = true;
			}
			// A sharing URL also sets calculationPending; switchToPanel then resolves it through
			// handleSimpleSharedTripURL.
			if (GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall"))
				calculationPending=true;
		} catch (Exception e) {
			e.printStackTrace();
			GlobalDataManager.getInstance().removeGlobalValue(
					"SelectedOdvFromMap");
			ErrorReporter.getInstance().handleException(e);
		}
			// In the panel state the panel is rebuilt, which also starts a pending calculation. In
			// the map state the map controller is registered again; a pending calculation goes to
			// the panel, a favourite rebuilds the map, and otherwise the existing map resumes with
			// the shown trip.
			if (currentState == STATE_PANEL) {
				switchToPanel();
			} else if (currentState == STATE_MAP) {
				addHermesListener(cycleMapController);
				if (calculationPending)
					switchToPanel();
				else if (comingFromFavoriteTab) 
					switchToMap();
				else if (cycleMapController != null) {
					cycleMap.onResume(shownTrip);
					cycleMapController.onResume();
				}
		}
		
		
		// Registration only happens while Hermes runs; onSomethingHappened removes it once the
		// destination is reached.
		if (getCycleCommonApp().isHermesRunning())
			getCycleCommonApp().addHermesListener(this);
		
	}

    /**
     * Code 23 is checked in onActivityResult, which applies the chosen connection.
     */
    @Override
    public void onRoutingHistoryClicked(){
        Intent intent = new Intent(this,RoutingHistoryActivity.class);
		startActivityForResult(intent, 23);
    }

    @Override
    public void onRoutingOptionsChanged(RoutingOptions routingOptions) {
        shownTrip = null;
    }

    /**
     * The map must be built first, because switchToMap creates the cycleMap that is then zoomed to
     * a copy of the chosen point.
     */
    @Override
    public void onRoutingResultDetailsPartialTripClicked(PartialTrip pt, Odv odv) {
    	switchToMap();
    	cycleMap.updateViewportAtInterchangeZoomLevel(odv.copy());
    }

	
	/**
	 * On DESTINATION_REACHED, Hermes is turned off, the action bar is rebuilt on the UI thread so
	 * it no longer offers the turn-off button, and this listener unregisters itself.
	 */
	@Override
	public void onSomethingHappened(HermesListener.MessageHeaders msg, Object... data) {
		if (msg.equals(HermesListener.MessageHeaders.DESTINATION_REACHED)) {
			getCycleCommonApp().turnHermesOff();
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateActionbar();
				}
			});

			getCycleCommonApp().removeHermesListener(this);
		}
	}

	
	/**
	 * The dialog is configured on the calling thread but created and shown on the UI thread, and
	 * it is not shown while the activity is finishing. Cancel aborts the controller calculation
	 * and any shared-URL request, drops the URL and the pending flag, and with
	 * Map_Recalculate_onMap reports the interruption to the one-map activity when Map_UseOneMap is
	 * set and that activity is calculating, otherwise to this activity.
	 */
	@Override
	public void onTripCalculationStarted() {
		final CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
		builder.setTitle(getString(R.string.requesting_trips));
		builder.setMessage(R.string.please_wait);
		builder.setCloseButtonText(R.string.cancel);
		builder.setShowProgress(true);
		builder.setOnCloseButtonListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				routingController.abortTripCalculation();
				
				if (sharingURLTripRequest != null) {
					sharingURLTripRequest.abort();
					sharingURLTripRequest = null;
				}
				if (currentSharingStopFinderRequest != null) {
					currentSharingStopFinderRequest.abort();
					currentSharingStopFinderRequest = null;
				}
				GlobalDataManager.getInstance().removeGlobalValue("SharingURLToCall");
				calculationPending = false;
				
				if (AppConfig.getInstance().Map_Recalculate_onMap) {
					// Assumes the parent activity is a MainScreen; the cast fails otherwise.
					TabbedMyPlaceActivity myPlaceActivity = ((MainScreen) getParent()).oneMapActivity;

					if (AppConfig.getInstance().Map_UseOneMap
							&& myPlaceActivity != null
							&& myPlaceActivity.isCalculatingOnMap)
						myPlaceActivity.recalculationInterrupted();
					else
						recalculationInterrupted();
				}
				// This is the DialogInterface passed to the listener, not the dialog field.
				dialog.dismiss();
			}
		});
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TabbedRoutingActivity.this.dialog = builder.create();
				if (!isFinishing())
					TabbedRoutingActivity.this.dialog.show();
			}
		});
	}

	/**
	 * A selected trip is wrapped in a CyclePath; cycle trips open the map, other trips open
	 * details only when the result page is enabled and otherwise leave the screen unchanged.
	 */
	@Override
    public void onTripSelected(Trip trip) {
		CyclePath cp = new CyclePath(trip, getApplicationContext());
        shownTrip = cp;
		if (shownTrip.isCycleTrip())
			switchToMap();
		else {
			if (routingResultPageEnabled)
				switchToRoutingResultDetails();
		}
    }

	/**
	 * Any via change makes the shown trip outdated.
	 */
	@Override
	public void onViaOdvChanged(int index, Odv odv, int odvMot, long interchangeDuration) {
		shownTrip = null;
	}
	
	/**
	 * Only the value 102 changes the button background, to the carry-bike image; other values
	 * leave the current image as it is.
	 */
	public void setOriginMot(int originMot) {
		ImageButton motButton = (ImageButton) findViewById(R.id.routing_activity_mot_selection);

		if (originMot == 102) {
			motButton.setBackgroundResource(R.drawable.routing_panel_motbutton_carrybike);
		}
	}
	

	/**
	 * Walks the direct LinearLayout rows of the routing panel and sets the visibility of each
	 * child whose String tag starts with "remove_via", such as "remove_via3"; other children and
	 * non-row views are left alone.
	 */
	private void setVisibilityOfRemoveViaButtons(int visibleState) {
		RelativeLayout routingPanel = (RelativeLayout) findViewById(R.id.routing_activity_routing_panel);
		for (int i = 0; i < routingPanel.getChildCount(); i++) {
			View view = routingPanel.getChildAt(i);
			if (view instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) view;
				for (int j = 0; j < row.getChildCount(); j++) {
					View child = row.getChildAt(j);
					if (child.getTag() instanceof String
							&& (((String)child.getTag()).startsWith(TabbedRoutingActivity.TAG_REMOVE_VIA_BUTTON)))
						child.setVisibility(visibleState);
				}
			}
		}
	}

	
	/**
	 * Opens the map: hides the keyboard, rebuilds the action bar, stops the date-time updates,
	 * replaces the content with the map layout and builds a new map and controller at display
	 * size, after pausing and unregistering the previous ones. With a shown trip the control
	 * points are origin, controller vias and destination, and the trip is shown and published as
	 * SelectedTrip; without one the map shows the entered origin, destination and vias.
	 */
	protected void switchToMap() {
		currentState = STATE_MAP;
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow needs a window token, so focus and token are checked first.
		if (inputManager != null && getCurrentFocus()!= null && getCurrentFocus().getWindowToken() != null)
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

		updateActionbar();
		
		if (dateTimeUpdateHandler != null) {
			dateTimeUpdateHandler.removeCallbacks(dateTimeRunnable, null);
			dateTimeUpdateHandler = null;
		}
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.routing_activity_content);
		contentLayout.removeAllViews();
        
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		inflater.inflate(R.layout.tabbed_map_routing, contentLayout);
        int w = getWindowManager().getDefaultDisplay().getWidth();
        int h = getWindowManager().getDefaultDisplay().getHeight();
        
        if (cycleMap != null) {
        	getCycleCommonApp().removeHermesListener(cycleMapController);
        	cycleMap.onPause();
        }
        cycleMap = null;
        cycleMapController = null;
        
        cycleMap = new CycleMap(true, this);
		cycleMap.onCreate(getCycleCommonApp().getDBHelper(),getApplicationContext(), contentLayout, w, h);
        cycleMapController = new CycleMapController(cycleMap, this,getApplicationContext(),
        		getCycleCommonApp());
        cycleMapController.init(contentLayout);
        cycleMapController.setTripStripeViewEnabled(AppConfig.getInstance().Map_ShowTripStripeView);
        // The controlList field is applied first; with a shown trip the local list built below
        // replaces it.
        if (controlList != null)
        	cycleMapController.setControlList(controlList);

        getCycleCommonApp().addHermesListener(cycleMapController);
        if (shownTrip != null) {
        	List<Odv> controlList = new ArrayList<Odv>();
        	controlList.add(shownTrip.getOrigin());
        	if(routingController.getViaStops() != null)
        		for(Odv odv:routingController.getViaStops())
        			controlList.add(odv);
        	controlList.add(shownTrip.getDestination());
        	cycleMapController.setControlList(controlList);
        	
            if(!(shownTrip instanceof CyclePath)) {
            	 shownTrip = new CyclePath(shownTrip, getApplicationContext());
            }
            cycleMap.onResume(shownTrip);
           		// SelectedTrip is one of the values switchToPanel removes after starting a pending
           		// calculation.
           		GlobalDataManager.getInstance().saveGlobalValue(
				"SelectedTrip", shownTrip);
        }
        else {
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
        	cycleMap.zoomToPointsInInterchangeLayer(5);
        }
        initMapContextMenu(cycleMap);
	}
	
	/**
	 * Sets the state and action bar before cleanupViews, then inflates the result list and wires
	 * listener and controller before initUI builds its content.
	 */
	protected void switchToRoutingResults() {
        currentState = STATE_ROUTING_RESULT;
        updateActionbar();
        
        cleanupViews();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.routing_activity_content);
        contentLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.tabbed_routing_resultpage, contentLayout);
		        
        routingResultPage = (RoutingResultPage) contentLayout.findViewById(R.id.tabbed_routing_resultpage);
        routingResultPage.setListener(this);
        routingResultPage.setRoutingController(routingController);
        routingResultPage.initUI();
	}
	
	/**
	 * Same sequence as the result list, but the details page also receives shownTrip as its
	 * selected trip.
	 */
	protected void switchToRoutingResultDetails() {
		currentState = STATE_DETAILS_PAGE;
        updateActionbar();
        
        cleanupViews();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.routing_activity_content);
        contentLayout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.tabbed_routing_detailspage, contentLayout);

        routingResultDetailsPage = (RoutingResultDetailsPage) contentLayout.findViewById(R.id.tabbed_routing_details_page);
        routingResultDetailsPage.setRoutingController(routingController);
        routingResultDetailsPage.setSelectedTrip(shownTrip);
        routingResultDetailsPage.setListener(this);
        
        
	}

	
	/**
	 * Opens the input panel. A new RoutingController is created each time, with recent points read
	 * from and written to the database. With a calculation pending it gets a fresh history and
	 * then either resolves a shared URL or starts the calculation and drops the hand-off values.
	 * Otherwise it reuses routingHistory and the panel shows the controller's origin and
	 * destination, falling back to the history's.
	 */
	protected void switchToPanel() {
        
		currentState= STATE_PANEL;
        updateActionbar();

        cleanupViews();
        
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.routing_activity_content);
		contentLayout.removeAllViews();
        
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.tabbed_routing_panel, contentLayout);
		
		viaContainerIDs.clear();

        // Only what routingHistory carries survives from the previous controller, since this one
        // replaces it.
        routingController = new RoutingController(getApplicationContext(), 
                new IRecentOdvsProvider(){

                    @Override
                    public void updateLastOdv(Odv selectedOdv) {
                        getCycleCommonApp().getDBHelper().updateLastOdv(selectedOdv);
                    }

                    @Override
                    public ArrayList<Odv> getLastOdvs() {
                        return getCycleCommonApp().getDBHelper().getLastOdvs();
                    }
                    
                });
		
		if (calculationPending) {
			routingHistory = new RoutingHistory();
			routingController.setRoutingHistory(routingHistory);
			routingController.setOriginInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_origin_input));
			routingController.setDestinationInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_destination_input));
			routingController.setCalculationButton((Button) findViewById(R.id.routing_activity_calculate));
            routingController.setTripRequestListener(this);

            routingPanel = (RoutingPanel) contentLayout
                    .findViewById(R.id.routing_activity_routing_panel);
            routingPanel.setListener(this);
            routingPanel.setRoutingController(routingController);
            routingPanel.setUIThreadActivity(this);

            // When the BfR routing panel class is present, the controller
            // is initialised with the panel.
            Class panelClass = null;
            try {
                panelClass = Class
                        .forName("com.ixvatro.bayernnetz.ui.BfRRoutingPanel");
            } catch (ClassNotFoundException e) {
            }

            if (panelClass != null) {
                routingController.init(routingPanel);
            } else {
                routingController.init();
            }
			
			if (GlobalDataManager.getInstance().hasGlobalValue("SharingURLToCall")) {
				handleSimpleSharedTripURL();
			}
			else {
				routingPanel.initUI();
				// initUI runs before the calculate click so the panel shows the handed-over input
				// while the calculation starts.
				routingController.clickCalculateButton();
				calculationPending = false;
				// Removing the hand-off values keeps the next onResume from setting
				// calculationPending again for the same request.
				GlobalDataManager.getInstance().removeGlobalValue("Origin");
				GlobalDataManager.getInstance().removeGlobalValue("OriginMot");
				GlobalDataManager.getInstance().removeGlobalValue("Destination");
				GlobalDataManager.getInstance().removeGlobalValue("DateTime");
				GlobalDataManager.getInstance().removeGlobalValue("Trips");
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");
				GlobalDataManager.getInstance().removeGlobalValue("Vias");
			}
			
		}
		else {
			routingController.setRoutingHistory(routingHistory);
			routingController.setOriginInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_origin_input));
			routingController.setDestinationInput((AutoCompleteTextViewWithIcon) findViewById(R.id.routing_activity_destination_input));
			routingController.setCalculationButton((Button) findViewById(R.id.routing_activity_calculate));
            routingController.setTripRequestListener(this);

            routingPanel = (RoutingPanel) contentLayout
                    .findViewById(R.id.routing_activity_routing_panel);
            routingPanel.setListener(this);
            routingPanel.setRoutingController(routingController);
            routingPanel.setUIThreadActivity(this);
            routingPanel.setOriginMot(originMot);

            // When the BfR routing panel class is present, the controller
            // is initialised with the panel.
            Class panelClass = null;
            try {
                panelClass = Class
                        .forName("com.ixvatro.bayernnetz.ui.BfRRoutingPanel");
            } catch (ClassNotFoundException e) {
            }

            if (panelClass != null) {
                routingController.init(routingPanel);
            } else {
                routingController.init();
            }
			
						
			
		// The controller's origin is preferred; the history value is the fallback when the
		// controller has none.
		if (routingController.getOrigin() != null) {
				routingPanel.setOrigin(routingController.getOrigin());
			}
			else {
				routingPanel.setOrigin(routingHistory.getOrigin());
			}
			if (routingController.getDestination() != null) {
				routingPanel.setDestination(routingController.getDestination());
			}
			else {
				routingPanel.setDestination(routingHistory.getDestination());
			}
        	routingPanel.initUI();
		}
    

	}

	
	
	/**
	 * Rebuilds the action bar from scratch. While Hermes runs it shows only a turn-off button.
	 * Otherwise the map with a shown trip gets a "more" button opening a popup menu, the panel
	 * gets a map button if configured, and the details page gets map and save buttons.
	 */
	protected void updateActionbar() {
		getActionBarController().clear();
		
		if (getCycleCommonApp().isHermesRunning()) {
			Button hermesButton = new Button(getApplicationContext());
			hermesButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
			hermesButton.setText(R.string.hermes_turn_off);
			hermesButton.setSingleLine(true);
			hermesButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checked again on click because Hermes may have stopped after this button was
					// built.
					if (getCycleCommonApp().isHermesRunning()) {
						getCycleCommonApp().turnHermesOff();
						updateActionbar();
					}
					
				}
			});
			getActionBarController().addAction(hermesButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
			hermesButton.setPadding(5, 0, 5, 0);
			
		}
		else { 
			if (currentState == STATE_MAP) {
				if (shownTrip != null) {
					
					// The popup lists, in order: change (if configured), save, elevation profile
					// (if a button is generated), share (if a shortener base URL and a current
					// request URL exist) and the Hermes toggle, each followed by a separator
					// except the last.
					final Button moreButton = new Button(getApplicationContext());
					moreButton.setText(R.string.more_button);
					moreButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
					if (AppConfig.getInstance().ActionBar_MoreActionHasIndicator)
						moreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.routing_panel_options_arrow_down, 0);
					moreButton.setCompoundDrawablePadding(5);

					moreButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Menu rows are 33 dp tall, converted to pixels for the layout params.
							int itemHeigth = UIHelper.convertDpToPixel(33, getApplicationContext());
							LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeigth);
							
							final CustomPopupWindow tp = new CustomPopupWindow(moreButton);
							
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							final LinearLayout ll = new LinearLayout(getApplicationContext());
							ll.setLayoutParams(params);
							ll.setOrientation(LinearLayout.VERTICAL);
							ll.setBackgroundResource(R.drawable.background_list);
							ll.setPadding(5, 5, 5, 5);
							tp.setContentView(ll);
							
							Button changeButton = new Button(getApplicationContext());
							changeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							changeButton.setText(R.string.change);
							changeButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									tp.dismiss();
									// Going back to the panel is blocked while Hermes runs, as in
									// onBackPressed.
									if (getCycleCommonApp().isHermesRunning()) {
										Toast.makeText(TabbedRoutingActivity.this, R.string.hermes_is_running_warning, Toast.LENGTH_SHORT).show();
									}
									else {
										switchToPanel();
									}
									
								}
							});
							changeButton.setBackgroundResource(R.drawable.list_item_background);
							changeButton.setLayoutParams(itemParams);
							changeButton.setPadding(10, 0, 10, 0);
							changeButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
			 				
							
							Button saveButton = generateDownloadActionbarButton(shownTrip,tp);
							saveButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							saveButton.setBackgroundResource(R.drawable.list_item_background);
							saveButton.setLayoutParams(itemParams);
							saveButton.setPadding(10, 0, 10, 0);
							saveButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));		
							
							Button elevationButton = generateElevationProfileButton(shownTrip, tp);
							
							if (elevationButton != null) {
								elevationButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								elevationButton.setBackgroundResource(R.drawable.list_item_background);
								elevationButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
								elevationButton.setPadding(10, 0, 10, 0);
								elevationButton.setLayoutParams(itemParams);
							}
							
							Button shareButton = null;
							if (AppConfig.getInstance().Sharing_UrlShortener_BaseUrl != null
									&& shownTrip != null 
									&& routingController.getCurrentTripRequestURL() != null
									&& !routingController.getCurrentTripRequestURL().equals("")) {
								shareButton = new Button(getApplicationContext());
								shareButton.setText(R.string.share);
								shareButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								shareButton.setBackgroundResource(R.drawable.list_item_background);
								shareButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
								shareButton.setPadding(10, 0, 10, 0);
								shareButton.setLayoutParams(itemParams);
								shareButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if (tp != null)
												tp.dismiss();
											// The short URL is requested from the shortener base
											// URL followed by the current trip request URL; the
											// response text and the shown trip go to the e-mail
											// sharing provider, and an IOException or abort shows
											// error_sharing on the UI thread.
											HttpRequest.request(AppConfig.getInstance().Sharing_UrlShortener_BaseUrl+routingController.getCurrentTripRequestURL(), new IHttpListener() {
												
												@Override
												public void onResponseReceived(HttpRequest request) {
													try {
														CycleShortURLSharingEmailProvider provider = new CycleShortURLSharingEmailProvider(request.getResponseAsString());
														ArrayList<Trip> tripList = new ArrayList<Trip>();
														tripList.add(shownTrip);
														provider.setContext(TabbedRoutingActivity.this);
														provider.setTrips(tripList);
														provider.share();
													} catch (IOException e) {
														MDVLogger.e("Sharing", "Error during sharing", e);
														runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																Toast.makeText(TabbedRoutingActivity.this, R.string.error_sharing, Toast.LENGTH_LONG).show();
															}
														});
													}
												}
												
												@Override
												public void onContentUpdate(HttpRequest request) {
												}
												
												@Override
												public void onAborted(HttpRequest request) {
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															Toast.makeText(TabbedRoutingActivity.this, R.string.error_sharing, Toast.LENGTH_LONG).show();
														}
													});
												}
											});
											
										}
									});
							}
							
							Button hermesButton = new Button(getApplicationContext());
							hermesButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
							hermesButton.setBackgroundResource(R.drawable.list_item_background);
							hermesButton.setTextColor(getResources().getColor(R.color.actionbar_overflow_action_textcolor));
							hermesButton.setLayoutParams(itemParams);
							hermesButton.setPadding(10, 0, 10, 0);
							// For a trip that is not a cycle trip, the touch listener consumes
							// ACTION_UP to show an information dialog; returning true there keeps
							// the click listener below from running.
							if (!TabbedRoutingActivity.this.shownTrip.isCycleTrip()) {
								hermesButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.error_notify, 0, 0, 0);
								hermesButton.setOnTouchListener(new View.OnTouchListener() {
										
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											if (event.getAction() == MotionEvent.ACTION_UP) {
												HermesNotEnabledInformationDialog dlg = new HermesNotEnabledInformationDialog(TabbedRoutingActivity.this);
												dlg.show();
												return true;
											}
											return false;
										}
									}
										);
							}
							if (getCycleCommonApp().isHermesRunning())
								hermesButton.setText(R.string.hermes_turn_off);
							else
								hermesButton.setText(R.string.hermes_turn_on);
							// The toggle turns Hermes off when it runs and otherwise opens the
							// settings dialog for the shown trip.
							hermesButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									tp.dismiss();
									if (getCycleCommonApp().isHermesRunning()) {
										getCycleCommonApp().turnHermesOff();
									}
									else {
										HERMESSettingDialog hsd;
										try {
	
											hsd = new HERMESSettingDialog(TabbedRoutingActivity.this);
											
											// On dismiss this activity registers for Hermes
											// messages and rebuilds the action bar, which then
											// reflects whether Hermes was started.
											hsd.show(getCycleCommonApp(), new DialogInterface.OnDismissListener() {
												
													@Override
													public void onDismiss(DialogInterface arg0) {
														getCycleCommonApp().addHermesListener(TabbedRoutingActivity.this);
														updateActionbar();
														
													}
												},
												shownTrip);
										} catch (Exception e) {
											e.printStackTrace();
											ErrorReporter.getInstance().handleException(e);
										}
									}
								}
							});
						
							// Separators are one pixel tall, and each one needs its own ImageView
							// because a view can have only one parent.
							LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

							final ImageView separator = new ImageView(getApplicationContext());
							separator.setBackgroundColor(0xFFC1C1C1);
							separator.setLayoutParams(sepParams);

							final ImageView separator2 = new ImageView(getApplicationContext());
							separator2.setBackgroundColor(0xFFC1C1C1);
							separator2.setLayoutParams(sepParams);
							
							final ImageView separator3 = new ImageView(getApplicationContext());
							separator3.setBackgroundColor(0xFFC1C1C1);
							separator3.setLayoutParams(sepParams);

							final ImageView separator4 = new ImageView(getApplicationContext());
							separator4.setBackgroundColor(0xFFC1C1C1);
							separator4.setLayoutParams(sepParams);
							
							// The change entry and its separator are added only when AppConfig
							// enables going back to the panel.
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
	
							// The popup uses a right margin of 13 dp converted to pixels.
							int marginRight = UIHelper.convertDpToPixel(13, getApplicationContext());
							tp.setMargins(5, marginRight);
							
							tp.showDropDown();
						}
					});					
					getActionBarController().addAction(moreButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
				}
			}
			else if (currentState == STATE_PANEL) {
				if (AppConfig.getInstance().Actionbar_SupportMapButtonOnRoutingPanel) {
					Button mapButton = new Button(getApplicationContext());
					mapButton.setText(R.string.map);
					mapButton.setPadding(10, 0, 10, 0);
					mapButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							 switchToMap();
						}
					});

					getActionBarController().addAction(mapButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
				}
			}
			if (currentState == STATE_DETAILS_PAGE) {


				
				Button mapButton = generateMapActionbarButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 switchToMap();
						}
				});

				adjustTextSize(mapButton);
		
				getActionBarController().addAction(mapButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
				// With letter-based points, via endpoints get the "$" prefix before the save
				// button is built.
				if (AppConfig.getInstance().Map_ShowLetterBased_Points) {
					addDefiningCharacterToVia();
				}
				
				// The save button sits in the action bar here, so no popup is passed to close.
				Button saveButton = generateDownloadActionbarButton(shownTrip, null);
				adjustTextSize(saveButton);
				getActionBarController().addAction(saveButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
		}
		}
	}

	/**
	 * Default behavior is empty. For special layout adaption of action bar
	 * buttons use this empty method in your subclass.
	 * 
	 * @param mapButton
	 */
	public void adjustTextSize(Button mapButton) {

		
	}

	/**
	 * A new origin makes the shown trip outdated.
	 */
	@Override
	public void onOriginChanged(Odv origin) {
		shownTrip = null;
	}

	/**
	 * A new destination makes the shown trip outdated.
	 */
	@Override
	public void onDestinationChanged(Odv destination) {
		shownTrip = null;
	}
	/**
	 * Prefixes "$" to the additional name of every origin or destination whose first tag is
	 * TAG_VIA. A name that already starts with "$" is left as it is, so "Berg" becomes "$Berg"
	 * once, although updateActionbar calls it on every refresh in the details state.
	 */
	public void addDefiningCharacterToVia() {
		// TAG_VIA tags are added in onResume for '$' endpoints of a favourite; only endpoints
		// whose first tag is TAG_VIA are changed here.
		List<PartialTrip> partialTrips = shownTrip.getPartialTrips();
				for (PartialTrip pt : partialTrips) {
					List<String> tags = pt.getOrigin().getTags();
					if (tags != null && tags.size() > 0
							&& tags.get(0).equals("TAG_VIA")) {
						String add = pt.getOrigin().getAdditionalName();
						if (add == null || !add.startsWith("$"))
							pt.getOrigin().setAdditionalName("$"+add);
					}
					tags = pt.getDestination().getTags();
					if (tags != null && tags.size() > 0
							&& tags.get(0).equals("TAG_VIA")) {
						String add = pt.getDestination().getAdditionalName();
						if (add == null || !add.startsWith("$"))
							pt.getDestination().setAdditionalName("$"+add);
					}
				}
			}


	public CycleMap getCycleMap() {
		return cycleMap;
	}

	public CycleMapController getCycleMapController() {
		return cycleMapController;
	}	
	
	public RoutingController getRoutingController() {
		return routingController;
	}
	public CyclePath getShownTrip() {
		return shownTrip;
	}
	
	public int getCurrentState() {
		return currentState;
	}
	
	/**
	 * Only changes the field; onResume later rebuilds the screen for the panel and map states.
	 */
	public void setCurrentState(int state) {
		currentState = state;
	}
		
}
