/*
 * Carries a status code together with a short status message and a longer detailed message, and
 * can be passed between Android components as a Parcelable. Codes from 200 upward mirror HTTP
 * answers, while -1 to 3 mark client-side failures where no usable HTTP status exists. The parcel
 * layout is one int followed by two strings; writeToParcel writes it, and the private constructor
 * that CREATOR calls reads it back in the same order.
 */
package de.rendavia.ticketkauf.requestclient;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Representation of the HTTP response status sent by the server.
 *
 */
public class HttpResponseStatus implements Parcelable {

	/* HTTP Status Codes */
	public static final int OK = 200;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int NOT_FOUND = 404;
	public static final int OUTDATED_APP_VERSION = 409;
	public static final int OUTDATED_OS_VERSION = 410;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int SYSTEM_MAINTENANCE = 503;

	/* Internal Status Codes */
	public static final int UNKNOWN_ERROR = -1;
	/**
	 * Zero is a real code here, so a status of 0 means an unreachable network rather than an unset
	 * value.
	 */
	public static final int NETWORK_UNREACHABLE = 0;
	public static final int NETWORK_NO_HTTP_RESPONSE = 1;
	public static final int NETWORK_CONNECTION_TIMEOUT = 2;
	public static final int NETWORK_NO_INTERNET = 3;


	private int status_code;
	/**
	 * Both messages default to an empty string rather than null; the setters accept any value,
	 * null included.
	 */
	private String status_code_msg = "";
	private String detailed_message = "";

	/**
	 * Generates a default response status with the status int -1
	 */
	public HttpResponseStatus() {
		this.setStatusCode(UNKNOWN_ERROR);
	}

	public HttpResponseStatus(final int statusCode) {
		this.setStatusCode(statusCode);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; changing one side without the other
	 * misreads the parcel.
	 */
	private HttpResponseStatus(Parcel in) {
		this.status_code = in.readInt();
		this.status_code_msg = in.readString();
		this.detailed_message = in.readString();
	}

	public int getStatusCode() {
		return this.status_code;
	}

	public void setStatusCode(final int status_code) {
		this.status_code = status_code;
	}

	public String getStatusCodeMessage() {
		return this.status_code_msg;
	}

	public void setStatusCodeMessage(final String status_code_msg) {
		this.status_code_msg = status_code_msg;
	}

	public String getDetailedMessage() {
		return this.detailed_message;
	}

	public void setDetailedMessage(final String detailed_message) {
		this.detailed_message = detailed_message;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status_code);
		dest.writeString(status_code_msg);
		dest.writeString(detailed_message);
	}


	public static final Creator<HttpResponseStatus> CREATOR = new Creator<HttpResponseStatus>() {
		@Override public HttpResponseStatus createFromParcel(Parcel source) {
			return new HttpResponseStatus(source);
		}

		@Override public HttpResponseStatus[] newArray(int size) {
			return new HttpResponseStatus[size];
		}
	};
}
