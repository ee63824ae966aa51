package de.rendavia.mticket.autocomplete;

import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.List;

/**
 * What an autocomplete request brought: the suggestions, and the HTTP response they came from.
 *
 * @param <T> type of one suggestion
 */
public interface AutoCompleteResult<T> {

    /** The suggestions, or null when the answer could not be read. */
    List<T> getAutocompleteResult();

    BaseHttpResponse getResponse();
}
