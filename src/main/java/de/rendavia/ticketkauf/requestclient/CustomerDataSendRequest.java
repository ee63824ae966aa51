/*
 * Posts the caller's JSON object, serialized with toString, to the active backend's customer-data
 * save address and parses the reply into a CustomerDataSendResponse with a plain Gson. Stored
 * customer credentials go along only when both username and password are saved.
 */
package de.rendavia.ticketkauf.requestclient;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.customerdata.CustomerDataSendResponse;

/**
 * Handles requests to send customer data.
 *
  */
public class CustomerDataSendRequest extends HttpPostRequest2<CustomerDataSendResponse> {

	public CustomerDataSendRequest(Context context, JsonObject object) {
		super(context, BackendManager.getActiveBackend().getCustomerDataSaveUri(), object.toString());


		String userName = Preferences.readString(context, Preferences.PrefLabel.CUSTOMER_USERNAME, null);
		String pass = Preferences.readString(context, Preferences.PrefLabel.CUSTOMER_PASSWORD, null);
		if (userName != null && pass != null) {
			// Uses the two-string overload here, where the fetch request passes a credentials
			// object.
			setAuthenticationCredentials(userName, pass);
		}
	}

	@Override
	protected CustomerDataSendResponse createResponseObject(BaseHttpResponse response) {
		return new Gson().fromJson(response.getResponseBody(), CustomerDataSendResponse.class);
	}
}
