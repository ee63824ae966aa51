package de.rendavia.mticket.view.edittext.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.view.edittext.LimitedEntryEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an implementation of a {@link EosAutoCompleteTextView} to easy initialize and use
 * a given AutoCompleterView. In order to use it, an adapter and a autocomplete task need
 * to be provided by sub classes.
 * 
 * 
 * @param <T> this is the type of data that is contained in a list view, provided by an {@link ArrayAdapter}
 * @param <R> this is the type of {@link AutoCompleteResult} that needs to be returned by the {@link AutoCompleteTask}
 */
public abstract class AutoCompleteEditText<T, R extends AutoCompleteResult<T>> extends LimitedEntryEditText implements
        AdapterView.OnItemClickListener, AutoCompleteTask.OnAutoCompleteTaskRunningListener<BaseLocation> {

    /**
     * The AutoCompleter will start after the user entered at least
     * AUTO_COMPLETE_START_LENGTH characters
     */
    protected static final int AUTO_COMPLETE_START_LENGTH = 3;

    /**
     * The autocompletion will start after a delay after the last text of
     * changing
     */
    protected static final int AUTO_COMPLETE_START_DELAY = 500;

    private ArrayList<T> mAdapterContent;
    private AutoCompleteArrayAdapter<T> mAdapter;
    private AutoCompleteTask<? extends R> mAutoCompleteTask;

    public AutoCompleteEditText(Context context, LayoutInflater inflater) {
        super(context, inflater);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This runs during the superclass constructor, so createAdapter is called before subclass
     * fields or constructor bodies are set. Giving these fields initializers would overwrite the
     * values assigned here.
     */
    @Override
    protected void setup(LayoutInflater inflater) {
        super.setup(inflater);
        mAdapterContent = new ArrayList<T>();
        mAdapter = createAdapter(mAdapterContent);
        getEditTextView().setOnItemClickListener(this);
        getEditTextView().setAdapter(mAdapter);
    }

    /**
     * This method notifies the underlying adapter about changed data contents
     * and notifies the listview that data has changed.
     * 
     * @param autoCompleteResult a list of new data contents of the list view
     */
    protected void notifyViewDataChanged(List<T> autoCompleteResult) {
        // The list is filled in place because the adapter and getAdapterContent share this same
        // list object.
        mAdapterContent.clear();
        mAdapterContent.addAll(autoCompleteResult);
        // this enforces the dropdown list to adapt its size
        mAdapter = createAdapter(mAdapterContent);
        getEditTextView().setAdapter(mAdapter);
        getEditTextView().setDropDownHeight(LayoutParams.WRAP_CONTENT);
        getEditTextView().invalidate();
        getEditTextView().showDropDown();
    }

    /**
     * Subclasses can stop this editText from autocompleting
     */
    public void stopAutoCompletion() {
        if (mAutoCompleteTask != null) {
            mAutoCompleteTask.cancel(true);
        }
    }

    /**
     * This is called from the task's background thread, so the view change is posted to the UI
     * thread.
     */
    @Override
    public void onAutoCompleteStarted() {
        post(new Runnable() {

            @Override
            public void run() {
                setProgressBarVisibility(View.VISIBLE);
            }

        });
    }

    /**
     * AsyncTask runs this and onAutoCompleteStopped on the UI thread, so no post is needed.
     */
    @Override
    public void onAutoCompleteCancelled() {
        setProgressBarVisibility(View.GONE);
    }

    @Override
    public void onAutoCompleteStopped(AutoCompleteResult<BaseLocation> result) {
        setProgressBarVisibility(View.GONE);
        dispatchResult((R)result);
    }

    /**
     * A result is handled in one of three ways. A non-empty list fills the dropdown, an empty list
     * calls onEmptyResponse, and a null list calls onInvalidResponse with the response. A null
     * result calls onNullResult.
     */
    private void dispatchResult(R result) {
        if (result != null) {
            List<T> autocompleteResult = result.getAutocompleteResult();
            if (autocompleteResult != null && autocompleteResult.size() > 0) {
                // if there are points in the result, the number of points is
                // greater than 0
                notifyViewDataChanged(result.getAutocompleteResult());
            } else if (autocompleteResult != null && autocompleteResult.size() == 0) {
                // The result does not contain any points, but it is valid
                onEmptyResponse();
            } else {
                // the result holds no list of points
                onInvalidResponse(result.getResponse());
            }
        } else {
            // there is no result at all
            onNullResult();
        }
    }

    /**
     * Subclasses can override this method to get notified about a result
     * without a list of entries.
     * 
     * @param response
     */
    protected void onInvalidResponse(BaseHttpResponse response) {
    }

    /**
     * This method notifies subclasses that the server responded with a valid
     * response, but not results were found.
     */
    protected void onEmptyResponse() {

    }

    /**
     * This method informs the subclass that no result was delivered.
     */
    protected void onNullResult() {

    }

    /**
     * Subclasses can call this method to get a list of the contents in the
     * underlying {@link ArrayAdapter}, everytime something changes here
     * notifyDataChanged should be called if it is not done automatically by the
     * adapter after the change
     * 
     * @return a list of adapter contents
     */
    protected List<T> getAdapterContent() {
        // This returns the live list, not a copy.
        return mAdapterContent;
    }

    /**
     * This is a subclass hook to validate the criteria of a valid text entry
     */
    @Override
    protected boolean isEntryValid(CharSequence entry) {
        // An entry is valid only when it already matches the autocomplete list.
        return autoCompleteListContainsEntry(entry.toString());
    }

    /**
     * This method needs to be called from a subclass, when there was a change
     * in text and a certain condition was met. In this case a listener will be
     * notified
     * 
     * @param text the currently entered text
     * @return <true> if the given text was already contained in the autocomplete list, else <false>
     */
    protected abstract boolean autoCompleteListContainsEntry(String text);

    /**
     * This method can be overridden by a subclass for the creation of an
     * {@link ArrayAdapter} for the AutoCompleteView
     * 
     * @param list
     * @return the created adapter
     */
    protected abstract AutoCompleteArrayAdapter<T> createAdapter(ArrayList<T> list);

    /**
     * Every edit cancels the running task first, so only the latest text can produce a result. For
     * example, "Ma" starts nothing and "Mar" starts a task, unless "Mar" is already in the list.
     */
    @Override
    public void afterTextChanged(Editable s) {
        stopAutoCompletion();
        if (s != null && s.length() >= AUTO_COMPLETE_START_LENGTH && !autoCompleteListContainsEntry(s.toString())) {
            mAutoCompleteTask = createAutoCompleteTask();
            mAutoCompleteTask.setOnAutoCompleteTaskRunningListener(this);
            mAutoCompleteTask.execute(s.toString());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The text comes from the adapter because replaceText in EosAutoCompleteTextView does
        // nothing.
        setText(mAdapter.getStringFromObject(position));
    }

    /**
     * Subclasses can use this to create the {@link AutoCompleteTask} for the
     * given EditText
     * 
     * @return the created {@link AutoCompleteTask}
     */
    protected abstract AutoCompleteTask<? extends R> createAutoCompleteTask();

}
