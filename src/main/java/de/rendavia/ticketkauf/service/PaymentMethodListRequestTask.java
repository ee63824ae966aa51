/*
 * Fetches the user's stored payment methods on a background thread and hands the HTTP status and
 * parsed list to a callback on the UI thread. The constructor builds the request from the auth
 * string. doInBackground runs performRequest, which parses the body only on an OK status and keeps
 * it in a field for deliverResult to read. The running flag is true from construction until
 * delivery or cancellation, so it already reads true before execute is called.
 */
package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.PaymentMethodListRequest;

public class PaymentMethodListRequestTask extends AsyncTask<Void, Void, HttpResponseStatus>
{

	private static final String TAG = PaymentMethodListRequestTask.class.getSimpleName();

	private boolean running;

	private PaymentMethodListRequest request;

	private PaymentMethodListCallback listener;

	/**
	 * Set only in performRequest after an OK reply, so it stays null on failure, on an exception
	 * or when the task was cancelled mid-request.
	 */
	private PaymentMethodListResponse response;

	/**
	 * Interface for the listener to deliver the data
	 */
	public interface PaymentMethodListCallback
	{
		public void onPaymentMethodListResult(HttpResponseStatus status, PaymentMethodListResponse response);
	}

	/**
	 * Constructor
	 * 
	 * @param callback the listener to deliver the result
	 */
	public PaymentMethodListRequestTask(String auth, PaymentMethodListCallback callback)
	{
		LogCat.v("PaymentMethodListRequestTask", "constructor");
		listener = callback;
		request = new PaymentMethodListRequest(auth);
		running = true;
	}

	@Override
	protected void onCancelled()
	{
		running = false;
		super.onCancelled();
	}

	public boolean isRunning()
	{
		return running;
	}

	@Override
	protected HttpResponseStatus doInBackground(Void... arg0)
	{
		return this.performRequest(arg0);
	}

	@Override
	protected void onPostExecute(HttpResponseStatus respStatus)
	{
		this.deliverResult(respStatus);
	}

	/**
	 * Perform the http request
	 * 
	 * @param arg
	 */
	protected HttpResponseStatus performRequest(Void... arg)
	{
		HttpResponseStatus responseStatus = new HttpResponseStatus();
		responseStatus.setStatusCode(HttpResponseStatus.UNKNOWN_ERROR);
		try
		{
			request.execute();

			// If the task was cancelled while the request ran, parsing is skipped and AsyncTask
			// calls onCancelled instead of onPostExecute, so the listener is not notified.
			if (!isCancelled())
			{
				if (request.getStatusCode() == HttpResponseStatus.OK)
					response = request.parseResponse();
			}

		}
		catch (Exception e)
		{
			LogCat.stackTrace(TAG, e.getMessage(), e);
		}
		finally
		{
			// request is assigned in the constructor and never cleared, so the request's own
			// status replaces the UNKNOWN_ERROR placeholder here, even after an exception.
			if (this.request != null)
				responseStatus = request.getResponseStatus();
		}

		return responseStatus;
	}

	/**
	 * Post the result to the UI Thread
	 * 
	 * @param responseStatus
	 */
	protected void deliverResult(HttpResponseStatus responseStatus)
	{
		listener.onPaymentMethodListResult(responseStatus, response);

		super.onPostExecute(responseStatus);
		// Cleared only after the listener returns, so isRunning still reports true inside the
		// callback.
		running = false;
	}
}
