package com.ixvatro.efa.content;

import com.ixvatro.common.contacts.ContactManager;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.point.StopFinderRequest;

import java.util.ArrayList;

/**
 * Streams stop finder suggestions to the listener and gives each a matchQuality to sort by,
 * according to sortBy. Matching contact addresses go through the same path before the server
 * request starts.
 */
public class OdvSuggestHelper implements IHttpListener, LiveUpdateListener {
    private StopFinderRequest stopFinderRequest;

    private final OdvSuggestListener listener;

    private final Odv odvSuggestSearchPoint = new Odv();

    private String lastSearchString;

    private String sortBy;

    public OdvSuggestHelper(OdvSuggestListener listener) {
        this.listener = listener;
        // Only "CLIENT_GUESS" and "ADDRESSES_FIRST" change matchQuality. Any other configured
        // value keeps the server's quality.
        this.sortBy = AppConfig.getInstance().OdvSuggest_SortedBy;
        if (this.sortBy == null) {
            this.sortBy = "CLIENT_GUESS"; // default to client side sorting
        }
    }

    /**
     * Nulling the field makes late callbacks of the aborted request fail the identity checks, so
     * they are dropped.
     */
    public void abort() {
        if (this.stopFinderRequest != null) {
            this.stopFinderRequest.abort();
            this.stopFinderRequest = null;
        }
    }

    /**
     * Replaces the server's quality outright: addresses get 1000, POIs 1 and stops 0. Other types
     * keep the value they came with.
     */
    private void adjustMatchQualityForAddressesFirst(Odv odvSuggest) {
        if (odvSuggest.getType().equals(Odv.TYPE_ODV_STREET)) {
            // we always want addresses, so this should be the top
            odvSuggest.setMatchQuality(1000);

        } else if (odvSuggest.getType().equals(Odv.TYPE_ODV_POI)) {
            // POIs come after the addresses
            odvSuggest.setMatchQuality(1);

        } else if (odvSuggest.getType().equals(Odv.TYPE_ODV_STOP)) {
            // stops come last
            odvSuggest.setMatchQuality(0);
        }
    }

    /**
     * Adds to the server's quality rather than replacing it. Example: a stop 5 km away whose name
     * starts with the typed text gains 100 + 100 + 100 = 300, while a POI 50 km away with another
     * name gains 25. A distance of 0 or below gets no bonus, and exactly 10000 falls into the
     * 25-point band.
     */
    private void adjustMatchQualityForClientGuess(Odv odvSuggest) {
        // nearby results get more points
        int distanceToPoint = odvSuggestSearchPoint.distanceTo(odvSuggest);
        if (distanceToPoint > 0) {
            if (distanceToPoint < 10000) {
                // distance of less then 10 kms get 100 points
                odvSuggest.setMatchQuality(odvSuggest.getMatchQuality() + 100);

            } else if (distanceToPoint < 100000) {
                // distance of less then 100 kms get 25 points
                odvSuggest.setMatchQuality(odvSuggest.getMatchQuality() + 25);
            }
        }

        if (odvSuggest.getName().toUpperCase().startsWith(lastSearchString.toUpperCase())) {
            // match of first letters also get 100 points
            odvSuggest.setMatchQuality(odvSuggest.getMatchQuality() + 100);
        }

        if (odvSuggest.getType().equals(Odv.TYPE_ODV_STOP) || odvSuggest.getType().equals(Odv.TYPE_ODV_ANY_STOP)) {
            // and stops / stations get 100 points
            odvSuggest.setMatchQuality(odvSuggest.getMatchQuality() + 100);
        }
    }

    public void onAborted(HttpRequest request) {
        if (request == this.stopFinderRequest) {
            if (listener != null) {

                // Codes with no matching header are shown as the bare number. && binds tighter
                // than ||, so TIMEOUT alone is enough to get the 4xx header.
                String errorMessage = "" + request.getReturnCode();
                if (request.getReturnCode() == HttpRequest.NO_CONNECTION) {
                    errorMessage = I18n.get("Error_NoConnectionToServer.Header");
                } else if (request.getReturnCode() == HttpRequest.PARSE_ERROR) {
                    errorMessage = I18n.get("Error_Parsing.Header");
                } else if (request.getReturnCode() == HttpRequest.TIMEOUT || request.getReturnCode() >= 400 && request.getReturnCode() < 500) {
                    errorMessage = I18n.get("Error_Http4xx.Header");
                } else if (request.getReturnCode() >= 500) {
                    errorMessage = I18n.get("Error_Http5xx.Header");
                }
                listener.onOdvSuggestError(this.lastSearchString, errorMessage);
            }
        }
    }

    public void onContentUpdate(HttpRequest request) {
        // ignore this here
    }

    public void onContentUpdate(Object source, Object newContent) {
        if (source == this.stopFinderRequest) {
            if (listener != null) {

                // Contacts arrive here with stopFinderRequest as the source, so they are scored
                // the same way as server results.
                Odv odv = (Odv) newContent;

                // set matchQuality to be used for sorting
                if (sortBy != null && sortBy.equals("CLIENT_GUESS")) {
                    adjustMatchQualityForClientGuess(odv);

                } else if (sortBy != null && sortBy.equals("ADDRESSES_FIRST")) {
                    adjustMatchQualityForAddressesFirst(odv);
                }

                this.listener.onOdvSuggestNewMatch(lastSearchString, odv);
            }
        }
    }

    public void onResponseReceived(HttpRequest request) {
        if (request == this.stopFinderRequest) {
            if (listener != null) {
                listener.onOdvSuggestFinished();
            }
        }
    }

    public void prepareForSearch() {

        Odv currOdv = GlobalDataManager.getInstance().getCurrentOdv();

        // Reset first so that coordinates from an earlier search are not reused. When no position
        // is known yet, the listener fills them in later, and only suggestions scored after that
        // get distance points.
        odvSuggestSearchPoint.setCoords(-1, -1);

        if (currOdv.hasValidCoordinates()) {
            // current position is still valid
            odvSuggestSearchPoint.setCoords(currOdv.getCoordX(), currOdv.getCoordY());

        } else {
            // no current position available, so we have to trigger one single request to get one
            GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
                @Override
                public void onUpdatesStopped() {
                    // nothing, we'll suggest stuff anyway
                }

                @Override
                public void onNewCurrentOdv(Odv currentOdv) {
                    // fill in fresh coordinates
                    odvSuggestSearchPoint.setCoords(currentOdv.getCoordX(), currentOdv.getCoordY());

                    // remove ourself since we really only need a single position
                    GlobalDataManager.getInstance().removeLocationListener(this);
                }
            }, 500);
        }
    }

    private ContactManager contactManager = null;
    /**
     * lastSearchString must be set before the contacts are fed in, because scoring and the
     * listener calls use it. Contacts always reach the listener before any server result.
     */
    public void requestMatches(String input) {
        abort();

        this.lastSearchString = input;

        stopFinderRequest = new StopFinderRequest(input, this);

        if (contactManager != null) {
            ArrayList<Odv> matchingContacts = contactManager.getMatchingContactAddresses(input);
            for (Odv odvContact : matchingContacts) {
                this.onContentUpdate(stopFinderRequest, odvContact);
            }
        }

        // limit short queries to 10 results
        if (input.length() < 3) {
            // Inputs of 0 to 2 characters are capped at 10 results. Longer inputs use the
            // request's own limit.
            stopFinderRequest.setMaxNumberOfResults(10);
        }

        stopFinderRequest.setLiveListener(this);

        stopFinderRequest.start();
    }

    public void setContactManager(ContactManager contactManager) {
        this.contactManager = contactManager;
    }

    public static interface OdvSuggestListener {
        void onOdvSuggestNewMatch(String query, Odv odvSuggest);

        void onOdvSuggestFinished();

        void onOdvSuggestError(String query, String message);
    }
}
