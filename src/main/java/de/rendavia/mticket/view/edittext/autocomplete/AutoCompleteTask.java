package de.rendavia.mticket.view.edittext.autocomplete;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;

/**
 * This is a base implementation of an AsyncTask, which can be used to do
 * autocompletion on a server ground
 * 
 * 
 * @param <Result> this is the result type
 */
public abstract class AutoCompleteTask<Result extends AutoCompleteResult<?>> extends AsyncTask<String, Void, Result> {

    public interface OnAutoCompleteTaskRunningListener<T> {

        void onAutoCompleteStarted();

        void onAutoCompleteStopped(AutoCompleteResult<T> result);

        void onAutoCompleteCancelled();
    }

    private Context mContext;
    /**
     * The listener is not generic here, so any OnAutoCompleteTaskRunningListener is accepted.
     */
    private OnAutoCompleteTaskRunningListener mRunningListener;
    private Result mResult;
    private int mDelayTime;

    public AutoCompleteTask(Context c, int delayTime) {
        mContext = c;
        mDelayTime = delayTime;
    }

    public void setOnAutoCompleteTaskRunningListener(OnAutoCompleteTaskRunningListener listener) {
        mRunningListener = listener;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * After cancel, AsyncTask calls this instead of onPostExecute, so listeners get
     * onAutoCompleteCancelled and never onAutoCompleteStopped.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mRunningListener != null) {
            mRunningListener.onAutoCompleteCancelled();
        }
    }

    @Override
    protected Result doInBackground(String... params) {
        // wait for the given delay after the last keystroke before the
        // autocompletion starts
        try {
            // cancel(true) interrupts this sleep, so a task replaced by a newer keystroke never
            // reports onAutoCompleteStarted.
            Thread.sleep(mDelayTime);
            if (mRunningListener != null) {
                mRunningListener.onAutoCompleteStarted();
            }
        } catch (Exception e) {
            // do nothing, do not inform of the task, because it is already
            // cancelled
        }
        return null;
    }

    /**
     * This runs only for tasks that were not cancelled, and it passes a null result on as well.
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        mResult = result;
        if (mRunningListener != null) {
            mRunningListener.onAutoCompleteStopped(result);
        }
    }

    protected Result getResult() {
        return mResult;
    }

}
