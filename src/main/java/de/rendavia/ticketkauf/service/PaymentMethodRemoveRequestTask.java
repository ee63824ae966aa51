/*
 * Asks the server to remove one payment method, running the request on a background thread and
 * reporting the outcome to a callback on the UI thread. The constructor passes the payment and
 * auth string straight into the request. performRequest executes it and, on an OK status, takes
 * the payment back from the request for deliverResult to pass on. The running flag is true from
 * construction until delivery or cancellation.
 */
package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.PaymentMethodRemoveRequest;

public class PaymentMethodRemoveRequestTask extends AsyncTask<Void, Void, HttpResponseStatus>
{

	private static final String TAG = PaymentMethodRemoveRequestTask.class.getSimpleName();

	private boolean running;

	private PaymentMethodRemoveRequest request;

	private PaymentMethodRemoveCallback listener;

	/**
	 * Not the constructor argument: filled only from the request after an OK reply. The listener
	 * therefore receives null whenever removal failed or threw.
	 */
	private Payment payment;

	/**
	 * Interface for the listener to deliver the data
	 */
	public interface PaymentMethodRemoveCallback
	{
		public void onPaymentMethodRemoved(HttpResponseStatus status, Payment payment);
	}

	/**
	 * Constructor
	 * 
	 * @param callback the listener to deliver the result
	 */
	public PaymentMethodRemoveRequestTask(Payment payment, String auth, PaymentMethodRemoveCallback callback)
	{
		LogCat.v("PaymentMethodRemoveRequestTask", "constructor");
		listener = callback;
		request = new PaymentMethodRemoveRequest(payment,auth);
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

			// A cancel during the request leaves payment null; AsyncTask then calls onCancelled
			// rather than onPostExecute, so no callback fires.
			if (!isCancelled())
			{
				if (request.getStatusCode() == HttpResponseStatus.OK)
				{
					payment = request.getPayment();
				}
			}
		}
		catch (Exception e)
		{
			LogCat.stackTrace(TAG, e.getMessage(), e);
		}
		finally
		{
			// request is never null here, so the returned status always comes from the request,
			// replacing the UNKNOWN_ERROR placeholder even when execute threw.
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
		listener.onPaymentMethodRemoved(responseStatus, payment);

		super.onPostExecute(responseStatus);
		// Reset after the callback, so isRunning is still true while the listener handles the
		// result.
		running = false;
	}
}
