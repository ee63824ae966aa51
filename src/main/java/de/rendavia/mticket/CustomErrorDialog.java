/*
 * Error dialog with the alert icon, whose title and message either come from the caller or are
 * chosen from an HTTP response status. For a status, the constructor maps the code to a pair of
 * string resources and appends the detailed message in parentheses when there is one; the base
 * class applies both when the dialog is created. showUnhandledErrorDialog separately builds a
 * plain dialog listing validation error messages one per line.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rentero.mobile.android.mvv.R;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;

public class CustomErrorDialog extends CustomDialog {

    /**
     * Handled together with the default branch in processHttpResponseStatus.
     */
    public static final int UNKNOWN_ERROR = -1;

    /**
     * Builds and shows the dialog in one step from a response status.
     */
    public static void show(Context c, HttpResponseStatus httpResponseState) {
        final CustomErrorDialog dlg = new CustomErrorDialog(c, httpResponseState);
        dlg.show();
    }

    /**
     * Only the context-only base constructor runs here, so no button listener is set unless
     * setOnClickListener is called.
     */
    public CustomErrorDialog(Context context, HttpResponseStatus httpResponseState) {
        super(context);
        processHttpResponseStatus(httpResponseState);
    }

    public CustomErrorDialog(Context context, String title, String message) {
        super(context, title, message);
    }

    public CustomErrorDialog(Context context, int title, int message) {
        super(context, title, message);
    }

    /**
     * Falls back to the generic error title when only a message is given.
     */
    public CustomErrorDialog(Context context, String message) {
        super(context, message);
        mTitle = getStringFromRes(context, R.string.error);
    }

    public CustomErrorDialog(Context context, int message) {
        this(context, getStringFromRes(context, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The icon must be set before super.onCreate, which applies the stored title, message and
        // button.
        setIcon(android.R.drawable.ic_dialog_alert);
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills mTitle and mMessage from the status code and needs the context set by super(context)
     * to load strings. Most network and client codes share the network title and differ only in
     * message, 409 and 410 share the outdated-version title, and any unlisted code, including
     * UNKNOWN_ERROR, gets the unknown-error pair.
     */
    private void processHttpResponseStatus(HttpResponseStatus httpResponseState) {

        int statusCode = httpResponseState.getStatusCode();

        LogCat.v("CustomErrorDialog", "Code: " + statusCode + " - " + httpResponseState.getStatusCodeMessage());
        LogCat.v("CustomErrorDialog", "Msg: " + httpResponseState.getDetailedMessage());

        switch(statusCode) {
            // network unreachable
            case HttpResponseStatus.NETWORK_UNREACHABLE:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_network_unreachable);
                break;
            // no http response
            case HttpResponseStatus.NETWORK_NO_HTTP_RESPONSE:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_network_no_http_response);
                break;
            // connection timeout
            case HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_network_connection_timeout);
                break;
            // no internet
            case HttpResponseStatus.NETWORK_NO_INTERNET:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_network_no_internet);
                break;
            // Bad request on client side, usually json request is invalid or fields were missing
            case HttpURLConnection.HTTP_BAD_REQUEST:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_request_structure_wrong);
                break;
            // on wrong authentication token
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                mTitle = getStringFromRes(getContext(), R.string.error_wrong_auth_title);
                mMessage = getStringFromRes(getContext(), R.string.error_wrong_auth);
                break;
            // page not found
            case HttpURLConnection.HTTP_NOT_FOUND:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_not_found);
                break;
            // inform to update app
            case HttpURLConnection.HTTP_CONFLICT:
                mTitle = getStringFromRes(getContext(), R.string.error_app_version_outdated_title);
                mMessage = getStringFromRes(getContext(), R.string.error_app_version_outdated);
                break;
            // inform to update os
            case HttpURLConnection.HTTP_GONE:
                mTitle = getStringFromRes(getContext(), R.string.error_app_version_outdated_title);
                mMessage = getStringFromRes(getContext(), R.string.error_os_version_outdated);
                break;
            ///////////////////////
            // Error on server side
            ///////////////////////

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                mTitle = getStringFromRes(getContext(), R.string.error_network_unreachable_title);
                mMessage = getStringFromRes(getContext(), R.string.error_internal_server_error);
                break;
            // on maintenance
            case HttpURLConnection.HTTP_UNAVAILABLE:
                mTitle = getStringFromRes(getContext(), R.string.error_system_maintenance_title);
                mMessage = getStringFromRes(getContext(), R.string.error_system_maintenance);
                break;
            // For example a 403 status lands here and shows the unknown-error title and message.
            case UNKNOWN_ERROR:
            default:
                mMessage = getStringFromRes(getContext(), R.string.error_unknown_error_occured);
                mTitle = getStringFromRes(getContext(), R.string.error_unknown_error_occured_title);
        }

        // Append detailed message
        if(httpResponseState.getDetailedMessage() != null
                && httpResponseState.getDetailedMessage().trim().length() > 0) {
            // Reached only for a detail that is not blank after trimming, so message "X" with
            // detail "timeout" becomes "X (timeout)".
            mMessage += " (" + httpResponseState.getDetailedMessage() + ")";
        }
    }

    /**
     * Joins the errors' messages with newlines and no trailing newline; an empty list gives an
     * empty message. A plain AlertDialog.Builder is used, so no icon is set and the button has no
     * listener.
     */
    public static void showUnhandledErrorDialog(
            final Context context, final List<ValidationError> errorList) {

        StringBuilder msg = new StringBuilder();

        for (Iterator<ValidationError> iter = errorList.iterator(); iter.hasNext(); ) {
            ValidationError next = iter.next();
            msg.append(next.getErrorMessage());
            // A separator is added only when another error follows, so three errors give two line
            // breaks.
            if (iter.hasNext()) {
                msg.append("\n");
            }
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.error);
        builder.setMessage(msg.toString());
        builder.setPositiveButton(R.string.dialog_set, null);

        builder.show();
    }
}
