/*
 * Receives results from the services and passes them to two optional callbacks. The raw Receiver
 * sees every code and bundle. The OnServiceFinishedListener gets finished, progress or failed
 * events decoded from the ServiceResult keys. As with any ResultReceiver, the callbacks run on the
 * Handler given to the constructor.
 */
package de.rendavia.mticket.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;

public class ServiceResultReceiver extends ResultReceiver {

    private OnServiceFinishedListener mOnServiceFinishedListener;
    private Receiver mReceiver;

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setOnServiceFinishedListener(OnServiceFinishedListener onServiceFinishedListener) {
        mOnServiceFinishedListener = onServiceFinishedListener;
    }

    public ServiceResultReceiver(Handler handler, Receiver receiver) {
        this(handler);
        mReceiver = receiver;
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The raw receiver is called first, for every code, before the listener is consulted.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }

        if (mOnServiceFinishedListener != null) {
            // Codes other than the three ServiceResult keys reach only the raw receiver.
            if (resultCode == BaseHttpService.ServiceResult.OK.key) {

                String serviceName = null;
                if (resultData != null && resultData.containsKey(BaseHttpService.SERVICE_NAME)) {
                    serviceName = resultData.getString(BaseHttpService.SERVICE_NAME);
                }

                // serviceName is null when the bundle is null or lacks SERVICE_NAME.
                mOnServiceFinishedListener.onServiceFinished(serviceName);
            } else if (resultCode == BaseHttpService.ServiceResult.PROGRESS.key) {
                mOnServiceFinishedListener.onServiceProgressed();
            } else if (resultCode == BaseHttpService.ServiceResult.ERROR.key) {

                // A RESPONSE_CODE entry becomes the reported status, such as the 0 set for network
                // failures or an HTTP status added by a sync service; without one, the exception
                // message is logged and an unknown-error status is reported.
                if (resultData.containsKey(BaseHttpService.RESPONSE_CODE)) {
                    int replyCode = resultData.getInt(BaseHttpService.RESPONSE_CODE);
                    HttpResponseStatus statusLine = new HttpResponseStatus(replyCode);
                    mOnServiceFinishedListener.onServiceFailed(statusLine);
                } else {
                    if (resultData.containsKey(BaseHttpService.EXCEPTION)) {
                        LogCat.e("RenteRo", "Exception in service: " + resultData.getString(BaseHttpService.EXCEPTION));
                    }
                    mOnServiceFinishedListener.onServiceFailed(new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR));
                }
            }
        }
    }

    /**
     * Implemented by callers that only need the decoded outcome, not the raw bundle.
     */
    public interface OnServiceFinishedListener {

        public void onServiceFinished(String serviceName);

        public void onServiceFailed(HttpResponseStatus statusLine);

        public void onServiceProgressed();
    }

    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }
}
