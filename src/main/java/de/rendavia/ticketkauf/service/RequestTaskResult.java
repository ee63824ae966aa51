/*
 * Pairs a parsed response object with its raw HTTP response.
 */
package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.BaseHttpResponse;

public interface RequestTaskResult<T> {
    BaseHttpResponse getResponse();
    T getResponseObject();
}
