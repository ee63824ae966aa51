package de.rendavia.mticket.view.edittext.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;

/**
 * This is a specific {@link AutoCompleteEditText}, which holds an
 * autocompletion url
 * 
 * 
 * @param <T>
 * @param <R>
 */
public abstract class UrlBasedAutoCompleteEditText<T, R extends AutoCompleteResult<T>> extends
        AutoCompleteEditText<T, R> {

    private String mUrl;

    public UrlBasedAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This is assigned after the superclass constructor has run setup, so the URL is still
        // unset while setup and createAdapter run.
        mUrl = null;
    }

    public UrlBasedAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUrl = null;
    }

    public UrlBasedAutoCompleteEditText(Context context, LayoutInflater inflater, String url) {
        super(context, inflater);
        // The URL is available only after construction, not inside setup or createAdapter.
        mUrl = url;
    }

    /**
     * This method returns the autocompletion url
     * 
     * @return<String> the autocompletion url
     */
    public String getAutoCompleteUrl() {
        return mUrl;
    }

    /**
     * This method sets the autocompletion url
     * 
     * @param url the url to set
     */
    public void setAutoCompleteUrl(String url) {
        mUrl = url;
    }

}
