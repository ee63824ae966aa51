/*
 * Loads a cycle path with two requests in sequence. The elevation request runs first, and only its
 * response starts a NetPathRequest for currentDownload. The path from the second response gets the
 * elevation data attached before the caller's listener is notified. An abort of either request is
 * passed straight to the listener, and content updates are ignored. createCyclePathRequest builds
 * a single NetPathRequest with no elevation step.
 */
package com.ixvatro.VVSCyclePlanner.controllers;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathsUpdater;
import com.ixvatro.cycleCommon.efa.http.CyclePathRequest;
import com.ixvatro.cycleCommon.efa.http.NetPathRequest;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.http.elevation.ElevationRequest;
import com.ixvatro.efa.profile.ProfileManager;

public class VVSCyclePathsUpdater extends CyclePathsUpdater {

	public VVSCyclePathsUpdater(CycleCommonApp app, ProfileManager profileManager, CyclePathDBHelper dbHelper, int appVersion, boolean nonWifiConnection)
	{
		super(app, profileManager, dbHelper, appVersion, nonWifiConnection);
	}

	protected CyclePathRequest createCyclePathRequest(IHttpListener cyclePathRequestListener)
	{
		return new NetPathRequest(cyclePathRequestListener, currentDownload);
	}

	@Override
	protected void executeCyclePathRequest(final IHttpListener listener)
	{
		final ElevationRequest elevationRequest=new ElevationRequest(new IHttpListener()
		{
			@Override
			public void onResponseReceived(final HttpRequest elevationRequest)
			{
				// The path request is created only inside the elevation response. If the elevation
				// request is aborted, no path request is ever made.
				final NetPathRequest netpathRequest=new NetPathRequest(new IHttpListener()
				{
					@Override
					public void onResponseReceived(HttpRequest request)
					{
						CyclePath cp=((CyclePathRequest)request).getCyclePath();
						// The elevation data is attached here so the presenter can read heights
						// and incline from the path.
						cp.setElevationData(((ElevationRequest)elevationRequest).getElevationData());
						listener.onResponseReceived(request);
					}

					@Override
					public void onContentUpdate(HttpRequest request){}

					@Override
					public void onAborted(HttpRequest request)
					{
						listener.onAborted(request);
					}
				}, currentDownload);

				netpathRequest.start();
			}

			@Override
			public void onContentUpdate(HttpRequest request){}

			@Override
			public void onAborted(HttpRequest request)
			{
				listener.onAborted(request);
			}
		}, currentDownload);

		// Starting this request triggers the whole chain.
		elevationRequest.start();
	}
}
