package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.request.BaseHttpRequest;

/**
 * Runs one request off the main thread. Only params[0] is used.
 */
public class RequestTask<T> extends AsyncTask<BaseHttpRequest<T>, Void, TaskResult<T>> {

    public static final String TAG = RequestTask.class.getSimpleName();


    /**
     * Listener informed about finished request and response.
     *
     * @param <T> the type of the object which will be returned in onRequestResult
     */
    public interface OnRequestResultListener<T> {
        /**
         * Called when the http request has finished
         *
         * @param result the result holding the parsed object (or null) and the response
         */
        void onRequestResult(TaskResult<T> result);
    }


    private OnRequestResultListener<T> mListener;
    private TaskResult<T> mResult;

    public RequestTask(OnRequestResultListener<T> listener) {
        mListener = listener;
    }

    @Override
    protected TaskResult<T> doInBackground(BaseHttpRequest<T>... params) {
        Object obj = null;
        try {
            // Exceptions are logged and swallowed. A TaskResult is still built, with a null object
            // and the request's response, so the listener always gets one.
            obj = params[0].execute();
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "error while executing ", e);
        }
        mResult = new TaskResult<>((T) obj, params[0].getResponse());
        return mResult;
    }

    @Override
    protected void onPostExecute(TaskResult<T> result) {
        // Delivered on the main thread. A cancelled task never reaches the listener.
        if (!isCancelled() && mListener != null) {
            mListener.onRequestResult(result);
        }
    }
}
