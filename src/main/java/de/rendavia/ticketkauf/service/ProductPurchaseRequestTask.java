/*
 * Submits a product purchase on a background thread and delivers the HTTP status, parsed purchase
 * response and server cookie to a callback on the UI thread. Unlike the sibling tasks it keeps no
 * running flag and never checks for cancellation. The request object is built inside
 * performRequest, on the background thread, from the stored auth, body and context. A cookie
 * passed to the constructor is sent with the request and then replaced by the one the request
 * returns.
 */
package de.rendavia.ticketkauf.service;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.requestclient.ProductPurchaseRequest;

import org.apache.http.cookie.Cookie;

public class ProductPurchaseRequestTask extends AsyncTask<Void, Void, HttpResponseStatus>
{

	private ProductPurchaseCallback listener;
	private Cookie cookie;
	private ProductPurchaseResponse response;
	private Context context;
	private ProductPurchaseRequestBody requestBody;
	private String auth;

	/**
	 * Interface for the listener to deliver the data
	 */
	public interface ProductPurchaseCallback
	{
		public void onProductPurchaseResult(HttpResponseStatus status, ProductPurchaseResponse response,
				Cookie serverCookie);
	}

	public ProductPurchaseRequestTask(Context context0, ProductPurchaseRequestBody requestBody,
			ProductPurchaseCallback listener, String auth, Cookie cookie)
	{
		this.auth = auth;
		this.context = context0;
		this.requestBody = requestBody;
		this.listener = listener;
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

	protected HttpResponseStatus performRequest(Void... params)
	{
		HttpResponseStatus respStatus = new HttpResponseStatus();
		respStatus.setStatusCode(HttpResponseStatus.UNKNOWN_ERROR);
		// Created here rather than in the constructor, so each run builds a fresh request; an
		// exception from this line escapes the try and no result is delivered.
		ProductPurchaseRequest request = new ProductPurchaseRequest(auth, requestBody, context);
		try
		{
			if (cookie != null)
			{
				request.setCookie(cookie);
			}

			request.execute();
			// Only reached if execute returns normally; on an exception the constructor's cookie
			// is what the listener receives.
			cookie = request.getShopCookie();

			if (request.getStatusCode() == HttpResponseStatus.OK)
			{
				response = request.parseResponse();
			}
		}
		catch (Exception e)
		{
			// No logging here; reset runs and the finally block still takes the request's status.
			request.reset();
		}
		finally
		{
			// request is a local assigned before the try, so this test always passes and the
			// UNKNOWN_ERROR placeholder is always replaced.
			if (request != null)
				respStatus = request.getResponseStatus();
		}
		return respStatus;
	}

	protected void deliverResult(HttpResponseStatus respStatus)
	{
		// response is null unless the status was OK and parsing succeeded.
		listener.onProductPurchaseResult(respStatus, response, cookie);

		super.onPostExecute(respStatus);
	}

}
