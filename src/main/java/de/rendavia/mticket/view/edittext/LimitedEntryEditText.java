package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;

/**
 * This class allows validation of a text entry in a EditText view by using the
 * TextWatcher interface
 * 
 * 
 */
public abstract class LimitedEntryEditText extends BaseEditText implements TextWatcher {

    /**
     * This interface can be used to propagate events about valid or invalid text entries
     * 
     * 
     */
    public interface OnEntryInsertedListener {

        /**
         * This method is called when a valid entry was added to the text view
         * 
         * @param entry the currently entered text
         */
        void onValidEntryInserted(String entry);

        /**
         * This method is called when the entered text is not valid
         * 
         * @param entry the currently entered text
         */
        void onInvalidEntryInserted(String entry);

    }

    protected OnEntryInsertedListener mEntryInsertedListener;

    public LimitedEntryEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LimitedEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitedEntryEditText(Context context, LayoutInflater inflater) {
        super(context, inflater);
    }

    @Override
    protected void setup(LayoutInflater inflater) {
        super.setup(inflater);
    }

    /**
     * The watcher is added on attach and removed on detach, so edits made while detached are not
     * reported and it is never added twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getEditTextView().addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getEditTextView().removeTextChangedListener(this);
    }

    /**
     * Sets the given {@link OnEntryInsertedListener}
     * 
     * @param inserter a listener to set
     */
    public void setOnEntryInsertedListener(OnEntryInsertedListener inserter) {
        mEntryInsertedListener = inserter;
    }

    /**
     * This method validates the given text entry string.
     * 
     * @param entry the entry to check for validity
     * @return<true> if the entry is valid, <false> if not
     */
    protected abstract boolean isEntryValid(CharSequence entry);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing so far

    }

    /**
     * Every change reports either valid or invalid to the listener, not only changes in validity.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mEntryInsertedListener != null) {
            if (s != null && isEntryValid(s)) {
                mEntryInsertedListener.onValidEntryInserted(s.toString());
            } else {
                mEntryInsertedListener.onInvalidEntryInserted(s.toString());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing so far
    }
}
