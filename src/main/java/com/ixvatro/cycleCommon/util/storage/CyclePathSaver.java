/*
 * An AsyncTask that stores one cycle path locally and queues its download with the app, then shows
 * a toast on the UI thread when it is done. In the background it loads any missing partial trips,
 * marks the path as partially stored and writes it through the app's DB helper. For paths that are
 * not official, it also writes the partial paths, starts an elevation-profile request and swaps
 * the thumbnail. The request's listener runs later and writes an elevation XML file and two images
 * into a versioned "customTrips" folder. The cyclePath field is set in doInBackground and read
 * later by that listener, so each instance serves a single path.
 */
package com.ixvatro.cycleCommon.util.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationResponseCreator;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class CyclePathSaver extends AsyncTask<CyclePath, Integer, Void>
{
	/**
	 * Names the version subfolder under "cyclepaths". Field initializers run before the
	 * constructor body, so baseDir is built with this value of 1.
	 */
	protected int VERSION = 1;
	private CycleCommonApp app;
	private boolean saveNow;
	private File baseDir;
	private CyclePath cyclePath;
	
	public CyclePathSaver(CycleCommonApp app, boolean saveNow)
	{
		this.app = app;
		this.saveNow = saveNow;
		// Example: with an external files dir of ".../files", baseDir becomes
		// ".../files/cyclepaths/1".
		baseDir = new File(new File(this.app.getApplicationContext().getExternalFilesDir(null), "cyclepaths"), "" + VERSION);
	}

	@Override
	protected Void doInBackground(CyclePath... params)
	{
		// Each further path is saved by a saver of its own, which keeps it for its elevation request.
		for (int i = 1; i < params.length; i++)
			new CyclePathSaver(app, saveNow).doInBackground(params[i]);
		// Kept in a field because the elevation listener reads it after this method has returned.
		cyclePath = params[0];
		MDVLogger.d("CyclePathSaver", "Saving cycle path: " + cyclePath.getOfficialID() + " " + cyclePath.getTitle());
		// Partial trips are loaded before the insert, so the stored row and
		// insertPartialCyclePaths see them.
		if (!cyclePath.isPartialTripsLoaded()) {
			this.app.getDBHelper().loadPartialTrips(cyclePath);
		}
		// The save-later flag is the inverse of saveNow. It is set before the write so the
		// database row carries it.
		cyclePath.setSaveLater(!saveNow);
		cyclePath.setLocallyStored(CyclePath.LOCALLY_STORED_PARTIAL);
		this.app.getDBHelper().insertOrUpdateCyclePath(cyclePath);
		
		if( !cyclePath.isOfficialCyclePath() ){
			app.getDBHelper().insertPartialCyclePaths(cyclePath);
			startTripRequest();
	
			// replace triptypeimages
			final int resId = app.getResources().getIdentifier("triptype_takebikealong", "drawable", app.getPackageName());
			// A cycle trip takes precedence over partial public transport when both flags are
			// true.
			if (resId > 0 && cyclePath.isCycleTrip() ) {
				cyclePath.setThumbUri("triptype_cycle");
			}
			else if( resId > 0 && cyclePath.isPartialPublicTransport() ){
				cyclePath.setThumbUri("triptype_takebikealong");
			}
		}
		
		// Runs for official and non-official paths alike; the saveNow flag is passed on.
		this.app.enqueueDownload(cyclePath, saveNow);
		return null;
	}


	/**
	 * Runs on the UI thread after doInBackground. The message text depends only on saveNow.
	 */
	protected void onPostExecute(Void result) {
		if (saveNow) {
			Toast.makeText(app, R.string.download_toast_now, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(app, R.string.download_toast_save_later, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Saves a image file to the customTrips folder
	 * @param file URL to the image
	 * @param filename name of the file
	 * @throws Exception
	 */
	private void saveImage(String file, String filename) throws Exception {
		// This is the same folder that the elevation listener writes into.
		File dir = new File(baseDir, "customTrips");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		Bitmap b = null;
		URL url = new URL(file);

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		InputStream is = null;
		byte[] d;
		try {
			con.setDoInput(true);
			con.connect();
			is = con.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is, 8190);

			// Reads the whole response one byte at a time into a growable buffer that starts with
			// a capacity of 50.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			d = baf.toByteArray();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			con.disconnect();
		}

		try {
			// decodeByteArray yields null for undecodable bytes, and an OutOfMemoryError is
			// swallowed. In either case b stays null and no file is written.
			b = BitmapFactory.decodeByteArray(d, 0, d.length);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (b != null) {
			// Example: the filename "42_elevation" gives "customTrips/42_elevation.png".
			File f = new File(dir, filename+".png");
			if (!f.exists()) {
				f.createNewFile();
			}
			ImageHelper.saveBitmap(f, b);
		}
	}


	private void startTripRequest(){
		// save pic and elevation
			TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(cyclePath.getSessionId(), cyclePath.getRequestId(), cyclePath.getResultIndex());
			// The cast binds to getLengthInKM() before the multiplication. Example: 12.7 km gives
			// 12 × 16 = 192. On a 1080-pixel-wide display the minimum is 972, so the width is
			// raised to 972.
			int width = (int) cyclePath.getLengthInKM()* 16;
			if( width < CycleCommonActivity.displayWidth * 0.9){
				width = (int)(CycleCommonActivity.displayWidth * 0.9);
			}
			tr.setSize(width , 400, 345, 42);
			
			String efaKey = ProfileManager.getInstance().getActiveEfaKey();
			AppConfig.EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get(efaKey);
			// The trip-request base URL takes precedence, and the general BaseUrl is used only
			// when it is null.
			if( efaConfig.TripRequest_BaseUrl != null){
				tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
			}
			else{
				tr.setBaseUrl(efaConfig.BaseUrl);
			}
			tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);
			
			// Writes "<id>.elevation" first and then the two images. Any exception is caught and
			// only printed, so a failed first image also skips the axis image.
			tr.setListener(new IHttpListener() {
				
				@Override
				public void onResponseReceived(HttpRequest request)
				{
					try {
						File dir = new File(baseDir, "customTrips");
						dir.mkdirs();
						ElevationData data = ((TripRequestCommandElevationProfile)request).getElevationData();
						ElevationResponseCreator elev = new ElevationResponseCreator(data);
						String text = elev.toXml().toString();
						File f = new File(dir, cyclePath.getId()+".elevation");
						writeToFile(f, text);
						
						// save images
						String imagesUrl = AppConfig.getInstance().ElevationProfile_InofficialBaseURL;
						
						// The image URL is the configured base followed by the relative path that
						// the elevation data supplies.
						String file = imagesUrl + data.getElevationUrl();
						saveImage(file, cyclePath.getId()+"_elevation");
						
						file = imagesUrl+ data.getDdYAxisImage();
						saveImage(file, cyclePath.getId()+"_elevationaxis");
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onContentUpdate(HttpRequest request) {}
				@Override
				public void onAborted(HttpRequest request) {}
			});
			// doInBackground does not wait for the response; it continues straight to
			// enqueueDownload.
			tr.start();
	}

	
	/**
	 * Returns false only when opening or writing throws. A failure while closing is printed, and
	 * the method still returns true.
	 */
	protected boolean writeToFile(File f,String text) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(f);
            writer.write(text);
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		return true;
    }
}
