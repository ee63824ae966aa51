/*
 * POST request asking the active backend to start a password reset for a username. The body is the
 * JSON object {"username": name}, and the reply body is read by Gson into a
 * ForgotPasswordResponse.
 */
package de.rendavia.ticketkauf.password_forgot;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpPostRequest2;
import de.rendavia.ticketkauf.backend.BackendManager;

public class ForgotPasswordRequest extends HttpPostRequest2<ForgotPasswordResponse>
{

    private static String makeJSONRequestFromUsername(final String username)
    {
        JsonObject json = new JsonObject();
        json.addProperty("username", username);
        return json.toString();
    }

    public ForgotPasswordRequest(Context context, String username)
    {
        super(context, BackendManager.getActiveBackend().getCustomerForgotPasswordUri(), makeJSONRequestFromUsername(username));
    }

    @Override
    protected ForgotPasswordResponse createResponseObject(BaseHttpResponse response)
    {
        // Gson fills the response's message field from a member named message and ignores other
        // members.
        return new Gson().fromJson(response.getResponseBody(), ForgotPasswordResponse.class);
    }

}
