/*
 * Requests product prices on a background thread and delivers the shop cookie, HTTP status and
 * parsed prices to a callback on the UI thread. A caller may set a cookie before execute;
 * performRequest sends it, executes the request, then replaces it with the cookie the request
 * reports, so a later call can reuse the session. Credentials are applied to the request at
 * construction or through setAuth, which must happen before execute. The validationRequest flag is
 * only echoed back so the listener can tell why it asked.
 */
package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.ProductPriceRequest;

import org.apache.http.cookie.Cookie;

public class ProductPriceRequestTask extends AsyncTask<Void, Void, HttpResponseStatus>
{

	public static final String TAG = ProductPriceRequestTask.class.getSimpleName();

	/**
	 * Holds the cookie to send before the request and the shop cookie returned after it; if
	 * execute throws, the caller's cookie stays unchanged.
	 */
	private Cookie cookie;

	private boolean running;

	private ProductPriceRequest request;

	private ProductPriceCallback listener;

	private ProductPriceResponse response;

	private boolean validationRequest;

	/**
	 * Interface for the listener to deliver the data
	 */
	public interface ProductPriceCallback
	{
		public void onProductPriceResult(Cookie shopCookie, HttpResponseStatus status, ProductPriceResponse response,
				boolean validationRequest0);
	}

	/**
	 * Constructor
	 * 
	 * @param callback
	 *            the listener to deliver the result
	 */
	public ProductPriceRequestTask(ProductPriceRequestBody reqBody, ProductPriceCallback callback)
	{
		// An empty auth string skips credentials, so this variant sends the request without them
		// and marks it as not a validation request.
		this(reqBody, callback, "", false);
	}

	/**
	 * Constructor
	 * 
	 * @param callback
	 *            the listener to deliver the result
	 */
	public ProductPriceRequestTask(ProductPriceRequestBody reqBody, ProductPriceCallback callback, String auth,
			boolean validationReq)
	{
		listener = callback;
		validationRequest = validationReq;

		request = new ProductPriceRequest(reqBody);
		// Both null and empty auth leave the request without credentials.
		if (auth != null && auth.length() > 0)
			setAuth(auth);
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

	public void setAuth(String auth)
	{
		request.setCredentialsFromString(auth);
	}

	public void setCookie(Cookie cookie)
	{
		this.cookie = cookie;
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
			if (cookie != null)
			{
				request.setCookie(cookie);
			}

			// Checking before execute lets a cancel issued before the thread started skip the
			// network call entirely.
			if (!isCancelled())
			{
				request.execute();
				cookie = request.getShopCookie();
			}

			// The && short-circuits, so a cancelled task never reads the status code or parses a
			// body, leaving response null.
			if (!isCancelled() && request.getStatusCode() == HttpResponseStatus.OK)
				response = request.parseResponse();

		}
		catch (Exception e)
		{
			// The exception is not logged; the request is reset and its status is still read in
			// finally.
			request.reset();
		}
		finally
		{
			if (this.request != null)
				responseStatus = request.getResponseStatus();
		}

		return responseStatus;
	}

	/**
	 * Post the result to the UI Thread
	 * 
	 * @param respStatus
	 */
	protected void deliverResult(HttpResponseStatus respStatus)
	{
		// validationRequest is returned unchanged, and cookie is whatever the request reported, or
		// the previous one if execute failed.
		listener.onProductPriceResult(cookie, respStatus, response, validationRequest);

		super.onPostExecute(respStatus);
		running = false;
	}
}
