/*
 * Base for intent services that run one HTTP-backed job per intent on the service's worker thread
 * and report the outcome to a ResultReceiver carried in that intent. onCreate loads the stored
 * customer credentials and the database provider. onHandleIntent calls the subclass's
 * handleIntent, maps any thrown exception to an ERROR result with details in the reply bundle,
 * closes the database in doFinally, and then sends the result. Every reply bundle starts with the
 * subclass's service name under SERVICE_NAME.
 */
package de.rendavia.mticket.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.database.DatabaseProvider;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.HttpHostConnectException;

public abstract class BaseHttpService extends IntentService {

    // reply constants
    public static final String SERVICE_NAME = "service_name";
    public static final String RESPONSE_CODE = "response_code";
    public static final String RESPONSE = "response";
    public static final String EXCEPTION = "exception";

    /**
     * Extra key under which callers put the ResultReceiver; getReceiver reads it back from the
     * intent.
     */
    protected static final String RESULT_RECEIVER = "result_receiver";
    /**
     * Built once per service instance in onCreate from stored preferences; both parts are empty
     * strings when nothing is stored.
     */
    protected UsernamePasswordCredentials mAuthenticationCredits;
    protected DatabaseProvider mDatabaseProvider;

    /**
     * Result codes sent to the receiver; ServiceResultReceiver compares the incoming resultCode
     * against these keys.
     */
    public enum ServiceResult {
        OK(1), PROGRESS(0), ERROR(-1);
        public int key = 0;

        ServiceResult(int key) {
            this.key = key;
        }
    }

    /**
     * Asks ActivityManager for all running services and matches them by fully qualified class
     * name; an empty list gives false.
     */
    protected static boolean isRunning(Context context, String serviceClassName) {

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                ActivityManager.RunningServiceInfo service = services.get(i);
                ComponentName serviceName = service.service;
                if (serviceName.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    public BaseHttpService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        String userName = Preferences.readString(getApplicationContext(), Preferences.PrefLabel.CUSTOMER_USERNAME, "");
        String password = Preferences.readString(getApplicationContext(), Preferences.PrefLabel.CUSTOMER_PASSWORD, "");

        mAuthenticationCredits = new UsernamePasswordCredentials(userName, password);
        mDatabaseProvider = DatabaseProvider.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Starts as OK and changes only when handleIntent throws.
        ServiceResult result = ServiceResult.OK;
        Bundle resultData = getServiceResultBundle();

        try {
            handleIntent(intent);
        } catch (UnknownHostException e) {
            result = ServiceResult.ERROR;
            // Network and TLS failures set RESPONSE_CODE to 0, so the receiver reports a status
            // built from 0 instead of the unknown-error status it uses when no code is present; a
            // subclass's doInCaseofException may still replace this code.
            resultData.putInt(RESPONSE_CODE, 0);
            doInCaseofException(e, resultData);
        } catch (HttpHostConnectException e) {
            result = ServiceResult.ERROR;
            resultData.putInt(RESPONSE_CODE, 0);
            doInCaseofException(e, resultData);
        } catch (SocketException e) {
            result = ServiceResult.ERROR;
            resultData.putInt(RESPONSE_CODE, 0);
            doInCaseofException(e, resultData);
        } catch (SSLHandshakeException e) {
            result = ServiceResult.ERROR;
            resultData.putInt(RESPONSE_CODE, 0);
            doInCaseofException(e, resultData);
        } catch (SSLPeerUnverifiedException e) {
            result = ServiceResult.ERROR;
            resultData.putInt(RESPONSE_CODE, 0);
            doInCaseofException(e, resultData);
        } catch (Exception e) {
            result = ServiceResult.ERROR;
            doInCaseofException(e, resultData);
        } finally {
            // Runs before sendResult, so the database is closed before the receiver learns the
            // result.
            doFinally();
        }

        sendResult(intent, result, resultData);
    }

    protected abstract void handleIntent(Intent intent) throws Exception;

    protected abstract String getServiceName();

    /**
     * Called after each intent and again in onDestroy, so close can run more than once per service
     * instance.
     */
    protected void doFinally() {
        mDatabaseProvider.close();
    }

    /**
     * Adds the exception message under EXCEPTION; subclasses override this to add response details
     * first and then call it.
     */
    protected Bundle doInCaseofException(Exception e, Bundle resultData) {
        if (e != null) {
            e.printStackTrace();
            resultData.putString(EXCEPTION, e.getMessage());
        }
        return resultData;
    }

    /**
     * Returns the receiver carried by the given intent, or null if it carries none. Each intent
     * reports to its own receiver.
     */
    protected ResultReceiver getReceiver(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(RESULT_RECEIVER)) {
            return (ResultReceiver) bundle.get(RESULT_RECEIVER);
        }

        return null;
    }

    protected Bundle getServiceResultBundle() {
        Bundle b = new Bundle();
        b.putString(SERVICE_NAME, getServiceName());

        return b;
    }

    protected void sendResult(Intent intent, ServiceResult serviceResult, Bundle extraParams) {
        // No result is sent when the intent carries no receiver.
        if (getReceiver(intent) != null) {
            getReceiver(intent).send(serviceResult.key, extraParams);
        }
    }

    @Override
    public void onDestroy() {
        doFinally();
        super.onDestroy();
    }

}
