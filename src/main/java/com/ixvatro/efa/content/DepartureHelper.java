/*
 * Runs departure searches for a stop and passes the results to one listener. Each search method
 * builds a DepartureRequest from the origin, the time, the active EFA config and extra parameters,
 * starts it and arms a timeout timer. Live updates append each Departure to the shared list and
 * forward it, and the final response sorts the list and reports completion. Starting any search
 * aborts the current request and clears the list, and only callbacks from the current request are
 * acted on. The retry methods reuse the stored origin and time plus the previous request's
 * parameters, so a plain search must come first; in alternatives mode, an empty result starts the
 * next relaxed retry.
 */
package com.ixvatro.efa.content;

import android.content.Context;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DepartureHelper implements IHttpListener, LiveUpdateListener {
    /**
     * The current request, replaced on every search; callbacks are matched against it by identity
     * so that results from replaced requests are ignored.
     */
    private DepartureRequest departureRequest = null;

    /**
     * Filled by live updates, cleared at the start of every search and sorted in place when the
     * response arrives.
     */
    private final ArrayList<Departure> departures = new ArrayList<Departure>();

    /**
     * Set to true when a request starts; cleared on response or abort, but only while a listener
     * is present.
     */
    private boolean isRequestRunning = false;

    /**
     * With a null listener, departures are neither collected nor reported.
     */
    private DepartureListenerListener listener = null;

    /**
     * One timer per request; startTimeoutTimer cancels the previous one before creating the next.
     */
    private Timer timeoutTimer;

    // the start / restart parameters
    private Odv lastOrigin;

    /**
     * Holds the resolved time: a timestamp of -1 is replaced by the clock reading at search time,
     * so retries reuse that moment.
     */
    private long lastTimestamp;

    private boolean lastIsArrival = false;

    // we use this flag to fire multiple requests automatically so the user does not have to
    private String settingsAlternativesMode = null; // can have the modes: null, WalkDuration, MOTs, MobilityRestrictions

    public DepartureHelper(Context parentContext, DepartureListenerListener listener) {
        this.listener = listener;
    }

    /**
     * True if any of the four accessibility keys holds the string "true" on the current request;
     * "false" or any other value does not count. The alternatives chain uses this to decide
     * whether those keys can be dropped.
     */
    public boolean areMobilityOptionsEnabled() {
        if (departureRequest != null) {
            HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
            for (String key : parameters.keySet()) {
                String value = parameters.get(key);

                if (key.equals("noSolidStairs") || key.equals("noEscalators") || key.equals("noElevators") || key.equals("wheelchair")) {
                    if (value.equals("true")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the presence of a key with the exclMOT_ prefix counts, whatever its value.
     */
    public boolean areMOTsExcluded() {
        if (departureRequest != null) {
            HashMap<String, String> parameters = departureRequest.getAdditionalParameters();
            for (String key : parameters.keySet()) {
                if (key.startsWith("exclMOT_")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads from the current request, so a search must have been started first.
     */
    public long getLastServerContact() {
        return this.departureRequest.getLastServerContact();
    }

    public String getSettingsAlternativesMode() {
        return settingsAlternativesMode;
    }

    public boolean isRequestRunning() {
        return isRequestRunning;
    }

    /**
     * A missing or non-numeric trITMOTvalue100 makes parseInt throw and yields false. For example,
     * "45" gives true, while "60", the value that requestDeparturesWithLongerWalks sets, gives
     * false.
     */
    public boolean isShortWalkDurationSet() {
        if (departureRequest != null) {
            HashMap<String, String> parameters = departureRequest.getAdditionalParameters();

            try {
                String trItmOTvalue100Str = parameters.get("trITMOTvalue100");
                int walkDuration = Integer.parseInt(trItmOTvalue100Str);

                if (walkDuration < 60) {
                    return true;
                }
            } catch (Exception e) {
                // ok, no problem
            }
        }
        return false;
    }

    /**
     * Stops the timer and reports the request's return code, but only for the current request, so
     * aborting a replaced request stays silent.
     */
    public void onAborted(HttpRequest request) {
        if (request == departureRequest) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            if (listener != null) {
                isRequestRunning = false;
                listener.onDepartureError(request.getReturnCode());
            }
        }
    }

    public void onContentUpdate(HttpRequest request) {
        // ignore this here
    }

    /**
     * Each live Departure cancels the timeout because data is arriving, then is appended to the
     * list and forwarded at once; other content types are ignored.
     */
    public void onContentUpdate(Object source, Object newContent) {
        if (newContent instanceof Departure) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }

            if (listener != null) {

                Departure dep = (Departure) newContent;
                this.departures.add(dep);
                listener.onNewDeparture(dep);
            }
        }
    }

    /**
     * Only the current request is handled; a response from a replaced request changes nothing.
     */
    public void onResponseReceived(HttpRequest request) {
        if (request == departureRequest) {
            if (listener != null) {
                isRequestRunning = false;

                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }


                // An empty result in alternatives mode starts the next relaxed retry instead of
                // finishing. WalkDuration moves on to dropping MOT exclusions if any exclMOT_ key
                // exists, otherwise to dropping mobility options; MOTs moves on to dropping
                // mobility options. For example, longer walks with an exclMOT_ key that still
                // return nothing switch the mode to MOTs. The checks read the request that just
                // finished, and when no relaxation is left, the empty list is reported as
                // finished.
                if (settingsAlternativesMode != null && departures.size() == 0) {
                    if (settingsAlternativesMode.equals("WalkDuration")) {
                        if (areMOTsExcluded()) {

                            // user had request for MOTs, but no positive results
                            settingsAlternativesMode = "MOTs";
                            requestDeparturesWithAllMOTs();
                        // onDepartureRequestFinished() will be fired from this request
                        return;

                        } else if (areMobilityOptionsEnabled()) {

                            // user had request for no stairs/elevators/escalators, but no positive results
                            settingsAlternativesMode = "MobilityRestrictions";
                            requestDeparturesWithoutMobilityOptions();
                        // onDepartureRequestFinished() will be fired from this request
                        return;
                    }

                    } else if (settingsAlternativesMode.equals("MOTs")) {
                        if (areMobilityOptionsEnabled()) {

                            // user had request for MOTs AND no stairs/elevators/escalators, but no positive results
                            settingsAlternativesMode = "MobilityRestrictions";
                            requestDeparturesWithoutMobilityOptions();
                        // onDepartureRequestFinished() will be fired from this request
                        return;
                    }
                    }
                }

                // Orders the collected departures by realtime departure time, earliest first,
                // before completion is reported.
                Collections.sort(departures, new Comparator<Departure>() {
                    @Override
                    public int compare(Departure first, Departure second) {
                        long this_depart = first.getRealtimeDepartureTime();
                        long that_date = second.getRealtimeDepartureTime();
                        return (int) (this_depart - that_date);
                    }
                });

                // Success always reports result code 0; failures go through onDepartureError
                // instead.
                listener.onDepartureRequestFinished(0);
            }
        }
    }

    /**
     * Plain search: aborts any running request, ends any alternatives chain, stores the restart
     * parameters and adds the active profile's departure parameters.
     */
    public void requestDepartures(Odv origin, long timestamp, boolean isArrival) {
        if (departureRequest != null) {
            departureRequest.abort();
        }

        // a normal search does not continue an earlier alternatives chain
        settingsAlternativesMode = null;

        departures.clear();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // store for later restarts
        lastOrigin = origin;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;

        // The request itself still gets the raw timestamp; only the stored restart time is
        // resolved, so a retry made minutes later still searches from the original moment.
        if (lastTimestamp == -1) {
            // -1 stands for "now"
            lastTimestamp = System.currentTimeMillis();
        }

        this.departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);

        // Writes the profile's settings into the request's parameter map, which the later retries
        // copy and filter.
        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());

        this.isRequestRunning = true;
        this.departureRequest.start();

        startTimeoutTimer();
    }

    /**
     * Retry without any exclMOT_ key, keeping every other parameter of the previous request.
     */
    public void requestDeparturesWithAllMOTs() {
        // The retry needs both a previous request, for its parameters, and a stored origin.
        if (departureRequest == null || lastOrigin == null) {
            throw new IllegalStateException("No normal departure request was calculated previously!");
        }

        if (departureRequest != null) {
            departureRequest.abort();
        }

        departures.clear();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // take over the previous parameters
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // create new request, take over filter, and submit
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        // Uses the stored, already resolved time rather than a new clock reading.
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // Building a fresh map leaves the removed keys out entirely rather than blanking them.
        HashMap<String, String> newParams = new HashMap<String, String>();
        for (String paramName : params.keySet()) {
            if (paramName.startsWith("exclMOT_") == false) {
                // keep only if it's not a mot exclusion
                newParams.put(paramName, params.get(paramName));
            }
        }

        departureRequest.setAdditionalParameters(newParams);

        this.isRequestRunning = true;
        this.departureRequest.start();

        startTimeoutTimer();
    }

    /**
     * Entry point of the alternatives chain: setting WalkDuration mode makes an empty result
     * trigger further retries from onResponseReceived.
     */
    public void requestDeparturesWithDifferentSettings() {
        this.settingsAlternativesMode = "WalkDuration";
        requestDeparturesWithLongerWalks();
    }

    /**
     * Keeps every parameter except trITMOTvalue100, which is set to "60". It does not change
     * settingsAlternativesMode itself.
     */
    public void requestDeparturesWithLongerWalks() {
        if (departureRequest == null || this.lastOrigin == null) {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }

        if (departureRequest != null) {
            departureRequest.abort();
        }

        departures.clear();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // take over the previous parameters
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // create new request, take over filter, and submit
        departureRequest = new DepartureRequest(this.lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // take over old params, adjust walk duration
        HashMap<String, String> newParams = new HashMap<String, String>();
        for (String paramName : params.keySet()) {
            if (paramName.equals("trITMOTvalue100") == false) {
                // keep all but the walk duration
                newParams.put(paramName, params.get(paramName));
            }
        }

        // set new walk duration
        newParams.put("trITMOTvalue100", "60");

        departureRequest.setAdditionalParameters(newParams);

        this.isRequestRunning = true;
        this.departureRequest.start();

        startTimeoutTimer();
    }

    /**
     * Drops the four accessibility keys checked by areMobilityOptionsEnabled and keeps the rest.
     * This is the last step of the chain, because onResponseReceived has no retry for
     * MobilityRestrictions mode.
     */
    public void requestDeparturesWithoutMobilityOptions() {
        if (departureRequest == null || lastOrigin == null) {
            throw new IllegalStateException("No normal trip request was calculated previously!");
        }

        if (departureRequest != null) {
            departureRequest.abort();
        }

        departures.clear();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        // take over the previous parameters
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // create new request, take over filter, and submit
        departureRequest = new DepartureRequest(lastOrigin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(lastTimestamp, lastIsArrival);

        // take over params except stairs / escalators elevators / wheelchair
        HashMap<String, String> newParams = new HashMap<String, String>();
        for (String paramName : params.keySet()) {
            if (paramName.equals("noSolidStairs") == false && paramName.equals("noEscalators") == false && paramName.equals("noElevators") == false
                    && paramName.equals("wheelchair") == false) {
                // set the new param
                newParams.put(paramName, params.get(paramName));
            }
        }

        departureRequest.setAdditionalParameters(newParams);

        this.isRequestRunning = true;
        this.departureRequest.start();

        startTimeoutTimer();
    }

    /**
     * Requests departures without the proximity foot search, limited to the given number of departures.
     */
    public void requestDeparturesWithoutProxFootwalk(Odv origin, long timestamp, boolean isArrival, int numberOfDepartures) {
        // Like requestDepartures, but starts from the profile parameters with useProxFootSearch
        // removed and limit replaced, so 5 gives limit "5".
        if (departureRequest != null) {
            departureRequest.abort();
        }

        // store for later restarts
        lastOrigin = origin;
        lastTimestamp = timestamp;
        lastIsArrival = isArrival;

        departures.clear();

        String efaKey = ProfileManager.getInstance().getActiveEfaKey();
        AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);

        this.departureRequest = new DepartureRequest(origin, this);
        departureRequest.setLiveListener(this);
        departureRequest.setUseRealtime(efa.UseRealtime);
        departureRequest.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
        departureRequest.setDepartureTime(timestamp, isArrival);

        ProfileManager.getInstance().addDepartureParameter(departureRequest.getAdditionalParameters());
        HashMap<String, String> params = departureRequest.getAdditionalParameters();

        // take over params except useProxFootSearch and limit
        HashMap<String, String> newParams = new HashMap<String, String>();
        for (String paramName : params.keySet()) {
            if (paramName.equals("useProxFootSearch") == false && paramName.equals("limit") == false) {
                // set the new param
                newParams.put(paramName, params.get(paramName));
            }
        }

        // set new display limit
        newParams.put("limit", "" + numberOfDepartures);

        departureRequest.setAdditionalParameters(newParams);

        this.isRequestRunning = true;
        this.departureRequest.start();

        startTimeoutTimer();
    }

    /**
     * Called after each start. If no live departure, response or abort cancels it within
     * HttpRequest.CONNECTION_TIMEOUT milliseconds, the task aborts the current request and reports
     * -3. The task runs on the Timer's own thread, so that callback arrives off the caller's
     * thread.
     */
    protected void startTimeoutTimer() {
        // a timer of an earlier request must not abort the new one
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
        }
        this.timeoutTimer = new Timer();
        this.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Aborts whichever request is current when the timer fires.
                departureRequest.abort();
                if (listener != null) {
                    listener.onDepartureError(-3);
                }
            }
        }, HttpRequest.CONNECTION_TIMEOUT);
    }

    /**
     * A search ends either in onDepartureRequestFinished with 0 or in onDepartureError with the
     * request's return code, or -3 on timeout. onNewDeparture may fire several times before
     * either.
     */
    public static interface DepartureListenerListener {
        void onNewDeparture(Departure departure);

        void onDepartureRequestFinished(int resultCode);

        void onDepartureError(int returnCode);
    }
}
