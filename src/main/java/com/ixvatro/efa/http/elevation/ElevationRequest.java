/*
 * Builds and sends an elevation-profile GET request for one path and parses the XML reply into an
 * ElevationData object. start builds the URL from the active profile's configuration and the
 * current image sizes, marks the request active and sends it with itself as listener. When the
 * reply arrives, a response handler fills elevationData and the HTTP return code is copied over.
 * The outer listener then receives this request, so it can call getElevationData.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

public class ElevationRequest extends HttpGetRequest implements IHttpListener {

	/**
	 * These sizes are sent as imageWidth, imageHeight, imageWidthO and imageHeightO; a negative
	 * value leaves that parameter out. Change them with setSize before start.
	 */
	private int imageWidth = 345;
	private int imageHeight = 400;
	private int imageWidthScaled = 345;
	private int imageHeightScaled = 42;
	String pathId = "-1";
	ElevationData elevationData = new ElevationData();
	private final IHttpListener listener;
	private ElevationRequestResponseHandler handler;
	
	public ElevationRequest(IHttpListener listener, String pathId) {
		super();
		this.listener = listener;
		this.pathId = pathId;
	}

	@Override
	public String generateUrl() {
		StringBuffer retVal = new StringBuffer();
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		
		// Falls back to BaseUrl when no elevation-specific URL is configured. One of the two must
		// be set, because url is dereferenced next.
		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if (url ==null)
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		 if (!url.endsWith("/"))
			 url += "/";
		 
		 retVal.append(url);
		 // With the default sizes and pathId "7", the query ends in
		 // &imageWidth=345&imageHeight=400&imageWidthO=345&imageHeightO=42&addYAxis=1&pathId=7.
		 retVal.append("XML_ELEVATION_REQUEST?");
		 retVal.append("language="+I18n.usedLanguage + "&");
		 retVal.append("command=ElevationProfile%3A1");
		 retVal.append("&imageFormat=PNG");
		 if (imageWidth >=0)
			 retVal.append("&imageWidth=").append(imageWidth);
		 if (imageHeight >=0)
			 retVal.append("&imageHeight=").append(imageHeight);
		 if (imageWidthScaled >=0)
			 retVal.append("&imageWidthO=").append(imageWidthScaled);
		 if (imageHeightScaled >=0)
			 retVal.append("&imageHeightO=").append(imageHeightScaled);
		 retVal.append("&addYAxis=1");
		 retVal.append("&pathId=").append(pathId);
	     
		
		// The & is added here, so configured extra parameters should not start with one.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_AdditionalParameters;
		if (permanentParameters != null) {
			retVal.append("&").append(permanentParameters);
		}
		 return retVal.toString();
	}

	@Override
	public String getBaseUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String retVal = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if (retVal ==null)
			retVal = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		return retVal;
	}
	
	public ElevationData getElevationData(){
		return elevationData;
	}
	
	public void onAborted(HttpRequest request) {
		if (listener != null) {
			listener.onAborted(request);
		}
		
	}

	public void onContentUpdate(HttpRequest request) {
		// not used
	}

	public void onResponseReceived(HttpRequest request) {
		// A reply that arrives while the request is inactive is dropped, and the listener is not
		// called.
		if (this.isActive()) {
			handler = new ElevationRequestResponseHandler(elevationData);
			byte[] array = HttpRequest.readStreamToArray(
					request.getInputStream());
			HttpRequest.parseXmlResponse(array, handler);

			this.setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onResponseReceived(this);
			}
		}
	}

	public void setSize(int width, int height, int widthScaled, int heightScaled){
		imageWidth = width;
		imageHeight = height;
		imageWidthScaled = widthScaled;
		imageHeightScaled = heightScaled;
	}
	
	/**
	 * setActive must come before sending, or onResponseReceived would ignore the reply.
	 */
	public void start() {
		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, this);

	}
}
