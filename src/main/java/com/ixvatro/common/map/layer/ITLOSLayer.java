/*
 * Tiled layer whose tile addressing depends on a reference time read from a JSON validity file.
 * When a response arrives, the time is set on a MapBrokerTileStorageFormatter and the tile manager
 * is reset so tiles are fetched again. Caches are removed at construction. Heartbeats reload the
 * validity file while the layer is visible and the interval has elapsed.
 */
package com.ixvatro.common.map.layer;

import android.content.Context;
import android.view.View;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.tiles.ITiletStorageFormatter;
import com.ixvatro.common.map.tiles.MapBrokerTileStorageFormatter;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ITLOSLayer extends TiledLayer {
	
	private String validityUrl;
	/**
	 * Reload interval in milliseconds: 60,000, i.e. one minute.
	 */
	public long validityUpdateInterval = 1000*60;
	private long lastValidityUpdate = -1;
	
	public ITLOSLayer(Context context, View parent, MapConfiguration config, String baseUrl, String extension, String type, boolean fadeInEffect){
		super(context, parent, config, baseUrl, extension, false, type, fadeInEffect, false);	
		tileManager.removeCaches();
		setClearBeforeDrawing(false);
		validityUrl = AppConfig.getInstance().Map_IT_LOS_ValidityFile;
		loadValidityPeriod();
	}

	protected void loadValidityPeriod(){
		HttpGetRequest.request(validityUrl, new IHttpListener() {
			
			@Override
			public void onResponseReceived(HttpRequest request) {
				try {
					ITiletStorageFormatter tsf = tileManager.getTileStorageFormatter();
					if (tsf instanceof MapBrokerTileStorageFormatter){
						((MapBrokerTileStorageFormatter)tsf).setReferenceTime(-1);
					}

					String s = request.getResponseAsString();
					 
					JSONObject obj = new JSONObject(s);
					String time = obj.getJSONObject("defaultInterval").getString("referenceTime");
					
					// The pattern has no zone, so the time is read in the default time zone of the
					// SimpleDateFormat.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date refTime = df.parse(time);
					
					if (tsf instanceof MapBrokerTileStorageFormatter){
						((MapBrokerTileStorageFormatter)tsf).setReferenceTime(refTime.getTime());
					}
					forceTileRefresh();
					
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onContentUpdate(HttpRequest hr) {
			}
			
			@Override
			public void onAborted(HttpRequest hr) {
			}
		});
		// Stamped when the request is issued, not when it answers, so a failing request is not
		// retried before the interval passes.
		lastValidityUpdate = DateTimeHelper.now();
	}

	protected void forceTileRefresh(){
		
		tileManager.reset();
		setNeedsRepaint();
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		super.onHeartbeat(sinceLastHeartbeat);
		if (isVisible()){
			long diff = DateTimeHelper.now() - lastValidityUpdate;
			// A negative difference, from the clock going backwards, also triggers a reload.
			if (diff < 0 || diff > validityUpdateInterval){
				loadValidityPeriod();
			}
		}
	}
}
