/*
 * Builds a command URL that reuses the session and request ids of an earlier trip answer instead
 * of sending points. It parses the answer with ElevationRequestResponseHandler in place of the
 * trip handler. Start, abort and listener signalling come from TripRequest, which calls the
 * overridden generateUrl and readResponse. The trip list therefore stays empty, and the result is
 * read from getElevationData.
 */
package com.ixvatro.efa.http.trip;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequestResponseHandler;

/**
 * Asks the EFA for the elevation profile of a calculated trip: a command on the trip answer's
 * session ("ElevationProfile:<position of the trip>"). The answer fills getElevationData().
 */
public class TripRequestCommandElevationProfile extends TripRequest {

	private final String sessionId;
	private final String requestId;
	private final int resultIndex;
	/**
	 * Default pixel sizes of the full image and of its small version, sent as
	 * imageWidth/imageHeight and imageWidthO/imageHeightO.
	 */
	private int imageWidth = 345;
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	private final ElevationData elevationData = new ElevationData();

	public TripRequestCommandElevationProfile(String sessionId, String requestId, int resultIndex) {
		super();
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.resultIndex = resultIndex;
	}

	/**
	 * Sizes of the profile image and of its small version; a negative size is not sent.
	 */
	public void setSize(int width, int height, int widthScaled, int heightScaled) {
		imageWidth = width;
		imageHeight = height;
		imageWidthScaled = widthScaled;
		imageHeightScaled = heightScaled;
	}

	@Override
	public String generateUrl() {
		StringBuilder url = new StringBuilder(getEndpoint("XML_TRIP_REQUEST2"));
		url.append("language=").append(I18n.usedLanguage);
		url.append("&sessionID=").append(HttpRequest.encode(String.valueOf(sessionId)));
		url.append("&requestID=").append(HttpRequest.encode(String.valueOf(requestId)));
		// resultIndex is the trip's 1-based position in the earlier answer, as
		// TripRequest.readResponse assigns it. For index 2 the encoded command is
		// "ElevationProfile:2".
		url.append("&command=").append(HttpRequest.encode("ElevationProfile:" + resultIndex));
		url.append("&imageFormat=PNG");
		if (imageWidth >= 0)
			url.append("&imageWidth=").append(imageWidth);
		if (imageHeight >= 0)
			url.append("&imageHeight=").append(imageHeight);
		if (imageWidthScaled >= 0)
			url.append("&imageWidthO=").append(imageWidthScaled);
		if (imageHeightScaled >= 0)
			url.append("&imageHeightO=").append(imageHeightScaled);
		// The trailing & lets the permanent parameter string be appended directly.
		url.append("&addYAxis=1&");
		if (getPermanentAdditionalParameterString() != null)
			url.append(getPermanentAdditionalParameterString());
		return url.toString();
	}

	@Override
	protected boolean readResponse(byte[] data) {
		// A false result makes TripRequest set PARSE_ERROR and report onAborted.
		return HttpRequest.parseXmlResponse(data, new ElevationRequestResponseHandler(elevationData));
	}

	public ElevationData getElevationData() {
		return elevationData;
	}
}
