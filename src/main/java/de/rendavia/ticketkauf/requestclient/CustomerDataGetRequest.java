/*
 * Posts an empty JSON object to the active backend's customer-data fields address and turns the
 * reply into a CustomerDataGetResponse. Saved customer credentials are attached when present.
 * Fields typed as BaseLayoutBlock in the reply are built by BaseLayoutBlockDeserializer.
 */
package de.rendavia.ticketkauf.requestclient;

import android.content.Context;

import com.google.gson.GsonBuilder;

import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.customerdata.CustomerDataGetResponse;
import de.rendavia.ticketkauf.productlist.view.BaseLayoutBlockDeserializer;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Handles requests to fetch saved customer data.
 *
 */
public class CustomerDataGetRequest extends HttpPostRequest2<CustomerDataGetResponse> {

	public CustomerDataGetRequest(Context context) {
		super(context, BackendManager.getActiveBackend().getCustomerDataFieldsUri(), "{}");

		String userName = Preferences.readString(context, Preferences.PrefLabel.CUSTOMER_USERNAME, null);
		String pass = Preferences.readString(context, Preferences.PrefLabel.CUSTOMER_PASSWORD, null);
		// Credentials are attached only when both username and password are stored; otherwise the
		// request goes out without them.
		if (userName != null && pass != null) {
			setAuthenticationCredentials(new UsernamePasswordCredentials(userName, pass));
		}
	}

	@Override
	protected CustomerDataGetResponse createResponseObject(BaseHttpResponse response) {
		// A fresh Gson is built for each response, with the custom block deserializer registered
		// before parsing.
		CustomerDataGetResponse cd = new GsonBuilder()
				.registerTypeAdapter(BaseLayoutBlock.class, new BaseLayoutBlockDeserializer())
				.create().fromJson(response.getResponseBody(), CustomerDataGetResponse.class);
		return cd;
	}
}
