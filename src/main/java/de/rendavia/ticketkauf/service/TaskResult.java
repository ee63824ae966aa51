/*
 * Holds the result that RequestTask builds after a request runs, in final fields: the parsed
 * object, which is null if execution threw, next to the raw response.
 */
package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.BaseHttpResponse;

public class TaskResult<T> implements RequestTaskResult<T> {

    private final T mResultObj;
    private final BaseHttpResponse mRawResponse;

    public TaskResult(T resultObj, BaseHttpResponse resp) {
        mResultObj = resultObj;
        mRawResponse = resp;
    }

    @Override
    public BaseHttpResponse getResponse() {
        return mRawResponse;
    }

    @Override
    public T getResponseObject() {
        return mResultObj;
    }
}
