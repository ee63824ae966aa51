/*
 * Asks the server to make one payment method the default, on a background thread, and reports the
 * result to a callback on the UI thread. The constructor hands the payment and auth string to the
 * request. performRequest executes it and, on an OK status only, stores the payment returned by
 * the request. deliverResult passes that payment and the status to the listener. The running flag
 * stays true from construction until delivery or cancellation.
 */
package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.PaymentMethodSetDefaultRequest;

public class PaymentMethodSetDefaultRequestTask extends AsyncTask<Void, Void, HttpResponseStatus>
{

	private static final String TAG = PaymentMethodSetDefaultRequestTask.class.getSimpleName();

	private boolean running;

	private PaymentMethodSetDefaultRequest request;

	private PaymentMethodSetDefaultCallback listener;

	/**
	 * Only set from the request after an OK reply; the payment given to the constructor is not
	 * kept here, so failures deliver null.
	 */
	private Payment payment;

	/**
	 * Interface for the listener to deliver the data
	 */
	public interface PaymentMethodSetDefaultCallback
	{
		public void onPaymentMethodDefaultSet(HttpResponseStatus status,  Payment payment);
	}

	/**
	 * Constructor
	 * 
	 * @param callback the listener to deliver the result
	 */
	public PaymentMethodSetDefaultRequestTask(Payment payment, String auth, PaymentMethodSetDefaultCallback callback)
	{
		LogCat.v("PaymentMethodSetDefaultRequestTask", "constructor");
		listener = callback;
		request = new PaymentMethodSetDefaultRequest(payment,auth);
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

			// When cancelled during the request, no payment is taken and AsyncTask routes to
			// onCancelled, so the listener never hears about this call.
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
			// Because request is set once in the constructor, the status always comes from the
			// request, overriding the UNKNOWN_ERROR placeholder even after an exception.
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
		listener.onPaymentMethodDefaultSet(responseStatus, payment);

		super.onPostExecute(responseStatus);
		// Cleared after the listener returns, so isRunning still reads true inside the callback.
		running = false;
	}
}
