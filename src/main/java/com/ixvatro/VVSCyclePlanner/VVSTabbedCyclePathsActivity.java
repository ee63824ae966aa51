/*
 * Shows a cycle path's elevation profile inside a tabbed list/map activity. When the map control
 * bar reports the elevation button, it reveals the profile panel, fills in the statistics and
 * fetches the profile image and the y-axis image. Official paths use an elevation request keyed by
 * the path's official ID. Other paths use a trip request built from the path's session ID, request
 * ID and result index plus the active profile's EFA configuration. loadImage and the request
 * listeners share the isOutOfMemory flag, and each listener clears it after reporting. Pausing
 * closes the panel and frees the image, and switching to the list frees the image.
 */
package com.ixvatro.VVSCyclePlanner;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.map.layer.PointLayer;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.http.elevation.ElevationRequest;
import com.ixvatro.efa.http.trip.TripRequestCommandElevationProfile;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

public class VVSTabbedCyclePathsActivity extends TabbedCyclePathsActivity implements CycleMapController.ElevationButtonOnControlBarDelegate
{
    int                     shownRouteOnBar = -1;
    
    /**
     * The pattern forces one digit before and exactly one after the point, e.g. 12.345 becomes
     * "12.3" and 0.04 becomes "0.0".
     */
    DecimalFormat           decimalFormat   = new DecimalFormat("#0.0");
	

	protected int topElevationProfileHeight;
	private LinearLayout topProfile;
	
	protected int finalElevationGraphicWidth;
	protected int finalElevationGraphicHeight;
	/**
	 * loadImage sets this on an OutOfMemoryError, and the elevation listener sets it on any
	 * exception; both listeners read it and reset it to false.
	 */
	protected boolean isOutOfMemory;

	private MainScreen mainScreen;
	
    /**
     * Holds the most recently decoded image; cleanElevationProfileImage drops the reference so the
     * bitmap can be collected.
     */
    private Drawable elevationDrawable;
    
    /**
     * Holds the last request started by either startElevationRequest or startTripRequest.
     */
    HttpGetRequest runningRequest = null;
    
    protected boolean mapControlsAreVisible =  true;
	
	protected ImageView iconPoint;
	/**
	 * Tag of the tooltip point on the map's interchange layer, used by closeElevationprofile to
	 * remove it.
	 */
	public static final String ELEVATION_PROFILE_CLICK_TAG = "ELEVATION_PROFILE_CLICK_TAG";
	
	protected ImageView elevationXY;
	protected ImageView elevationProfilePic;
	protected boolean firstTime = true;
	
	private Odv 					shownElevationProfilePoint;
	PointLayer.TooltipDialogDelegate mDelegate; 
	private View 					touchBike;
	private LinearLayout 			layout;
	private RelativeLayout 			rl;
	private RelativeLayout 			elevationPointer;
	private double 					routeLength;
	
	List<Trip> calculatedTrips;
	Trip selectedTrip;
	
	ElevationData elevationData;
	private ImageView closeElevationProfileButton;
	private ImageView downArrowButton;
	private ImageView upArrowButton;
	
	private RelativeLayout topElevationProfileLayout;
	private RelativeLayout elevationProfileMainLayout;
	private ScrollView downElevationProfileLayout;
	private int windowHeight;
	private DisplayMetrics displayMetrics;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires this activity to be hosted inside a MainScreen; switchToMapTab writes
        // to this reference.
        mainScreen = (MainScreen) getParent();
    }	    
	

	@Override
	protected void switchToMap(Odv targetPoint){
    	Log.e("KA", "CyclePaths: " + selectedCyclePath.getTitle());
    	exitListState();
    	cleanupViews();
    	switchToMapTab();
    }

		
	@Override
    protected void onPause()
    {
		// Closes the panel and releases the bitmap before the superclass pause, so a paused
		// activity keeps no large image.
		closeElevationprofile();
		cleanElevationProfileImage();
		
		super.onPause();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	
	private void closeElevationprofile(){
		// Only the main layout is null-checked; the pointer, arrows and scroll view are assumed to
		// be set whenever it is.
		if (elevationProfileMainLayout != null){
			elevationPointer.removeView(touchBike);
			elevationProfileMainLayout.setVisibility(LinearLayout.GONE);
			// Returns the arrows and the details area to their collapsed state, so the next
			// opening starts folded.
			downArrowButton.setVisibility(View.VISIBLE);
			upArrowButton.setVisibility(View.GONE);
			downElevationProfileLayout.setVisibility(View.GONE);
			
			
			// close Tooltip
			if (shownElevationProfilePoint != null){
		        cycleMap.getInterchangeLayer().removePointWithTag(ELEVATION_PROFILE_CLICK_TAG);
			}		
			
		}
	}
	

	/**
	 * Sets TextViews, so every caller reaches it on the UI thread: directly, via runOnUiThread, or
	 * via AsyncTask.onPostExecute. A null argument falls back to the path's stored data; if that
	 * is also null, the log line below throws.
	 */
	protected void showElevationInformation(ElevationData elevationDat){
			
			if (elevationDat != null){
				elevationData = elevationDat;
			} else {
				elevationData = selectedCyclePath.getElevationData();
			}
			
			Log.e("KA", "and elevation data " + elevationData.getElevationUrl());
			
	        String cpLength = selectedCyclePath.getLength();
	        
	        // A missing or empty length becomes "0.0" so the parse below has a number to work
	        // with.
	        if (cpLength == null || cpLength.length() == 0)
	      	  cpLength = "0.0";
	        
			
			 int id;
			 
                    
             TextView tv = (TextView) downElevationProfileLayout.findViewById(R.id.length);
             try
             {
           	  // Takes the larger of the path's stated length and the elevation data length scaled
           	  // by 0.001, e.g. "12.3" and 15000 give 15.0, shown as "15.0 km". A non-numeric
           	  // length falls into the catch and is shown as it is.
           	  routeLength = Math.max( Double.valueOf(cpLength).doubleValue(), 0.001 * elevationData.getLength());
           	  tv.setText( decimalFormat.format( routeLength ) + " km" );
             }
             catch(Exception ex)             	
             {
           	  tv.setText( cpLength );
             }

             //== set some elevation information
             
             id = getResources().getIdentifier("maxHeight", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( String.valueOf((int)elevationData.getMaxHeightMeters()) + " m" );
             }

             id = getResources().getIdentifier("minHeight", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( String.valueOf((int)elevationData.getMinHeightMeters()) + " m" );
             }

              id = getResources().getIdentifier("originHeight", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( String.valueOf((int)elevationData.getOrigHeightMeter()) + " m" );
             }

             id = getResources().getIdentifier("destinationHeight", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( String.valueOf((int)elevationData.getDestHeightMeter()) + " m" );
             }

             
             id = getResources().getIdentifier("totalIncline", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 // The metre value is scaled to kilometres with one decimal, e.g. 1234 becomes
            	 // "1.2 km".
            	 tv1.setText( decimalFormat.format(elevationData.getTotalInclineMeter()*0.001)  + " km" );
             }

             id = getResources().getIdentifier("totalDecline", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( decimalFormat.format(elevationData.getTotalDeclineMeters()*0.001) + " km" );
             }

             id = getResources().getIdentifier("maxIncline", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( String.valueOf((int)elevationData.getMaxInclinePercent()) + " %" );
             }

             id = getResources().getIdentifier("maxDecline", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText( String.valueOf((int)elevationData.getMaxDeclinePercent()) + " %" );
             }
             

             id = getResources().getIdentifier("totalUpward", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);            	
            	 tv1.setText( String.valueOf((int)elevationData.getTotalUpwardMeters()) + " m");
             }

             id = getResources().getIdentifier("totalDownward", "id", getPackageName());
             if (id > 0)
             {
            	 TextView tv1 = (TextView) downElevationProfileLayout.findViewById(id);
            	 tv1.setText(String.valueOf((int)elevationData.getTotalDownwardMeters()) + " m");
             }
               
	}
	
    /**
     * Returns the whole file as a string, or null if opening or reading fails; the stream is
     * closed in the finally block whether or not reading succeeded.
     */
    protected String readFromFile(File file){
    	FileInputStream in = null;
    	String jsonStr = null;
    	try {
			in = new FileInputStream(file);
			jsonStr = TextHelper.readFully(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		return jsonStr;    	
    }
    
    
///////////////////////////////////// server requests //////////////////////////
	protected void startElevationRequest()
	{
		// The listener stores the data, posts the text update to the UI thread, then loads the
		// profile and axis images in place.
		ElevationRequest request = new ElevationRequest(new IHttpListener()
		{
			public void onResponseReceived(final HttpRequest request)
			{						
				Runnable callShowInfo;
				try
				{									
					String baseUrl = AppConfig.getInstance().CyclePaths_ImagesBaseUrl;
					
					final ElevationData theElevData = ((ElevationRequest) request).getElevationData();
					
					elevationData = theElevData;
					
					callShowInfo = new Runnable() {
						public void run() {
									showElevationInformation(theElevData);
									
								}
							};

						
						
					
					
					// The URL is built before the null check; a null elevation URL concatenates as
					// the text "null", which is why the check below also compares against that
					// string.
					String url = baseUrl +	theElevData.getElevationUrl();
					
					runOnUiThread(callShowInfo);
					
					elevationProfilePic = (ImageView) topProfile.findViewById(R.id.elevationProfile);

				
					// With no image URL, only a message replaces the waiting text and no image
					// load is attempted.
					if ( theElevData.getElevationUrl() == null ||  theElevData.getElevationUrl().equals("null")) {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								TextView waiting = (TextView) topProfile.findViewById(R.id.waitingView);
								waiting.setText(R.string.no_elevation_data_available);
								
							}
						});
					}
					else {
						
						loadImage(url,elevationProfilePic);						
						String urlY = baseUrl + theElevData.getDdYAxisImage();						
						elevationXY = (ImageView) topProfile.findViewById(R.id.axeY);
						loadImage(urlY, elevationXY);
						
					}
					
				}
				catch (OutOfMemoryError er ){
					// Any failure sets the flag, so the finally block clears both images and shows
					// the "too big" message. The finally block also runs when loadImage set the
					// flag without throwing.
					isOutOfMemory = true;
					return;
				} 
				catch (Exception e)
				{
					isOutOfMemory = true;
					e.printStackTrace();
					return;
				}
				finally{
					if (isOutOfMemory){
						Log.e("KA","Out of memory from cyclepaths");
						isOutOfMemory = false;
							// Reset before posting, so the next response starts with a clear flag.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if (elevationXY != null)
										elevationXY.setImageDrawable(null);
									elevationProfilePic.setImageDrawable(null);
									TextView waiting = (TextView) topProfile.findViewById(R.id.waitingView);
									waiting.setText(R.string.elevation_image_too_big);									
								}
							});
					}
				}
			}
			
			public void onContentUpdate(HttpRequest request)
			{}
			
			public void onAborted(HttpRequest request)
			{
			}
			
		}, String.valueOf(selectedCyclePath.getOfficialID()));
				
		
		// The image width is 16 pixels per kilometre and at least 90% of the display width. The
		// cast truncates the length before multiplying, e.g. 7.8 km gives 112, which a 1080-pixel
		// display raises to 972, while 80 km gives 1280 and stays.
		int size = (int) selectedCyclePath.getLengthInKM() * 16;
		Display display = getWindowManager().getDefaultDisplay();
		if (size < (display.getWidth() * 0.9)) {
			size = (int) (display.getWidth() * 0.9);
		}
		

		displayMetrics = getResources().getDisplayMetrics();
		// The size is set only at densities up to 1.5; on denser screens the request keeps
		// whatever size it has by default.
		if ( displayMetrics.density <= 1.5)
			request.setSize(size, 300, 250, 42);
		
		
		request.start();
		
		runningRequest = request;
	}

	
	private void startTripRequest()
	{
		
		// Names an already calculated route by session, request and result index rather than by
		// official ID.
		TripRequestCommandElevationProfile tr = new TripRequestCommandElevationProfile(	selectedCyclePath.getSessionId(),
																						selectedCyclePath.getRequestId(),
																						selectedCyclePath.getResultIndex());
		
		int size = (int) selectedCyclePath.getLengthInKM() * 16;
		Display display = getWindowManager().getDefaultDisplay();
		if (size < (display.getWidth() * 0.9))
		{
			size = (int) (display.getWidth() * 0.9);
		}
				
		// Unlike the elevation request, the size is set regardless of screen density.
		tr.setSize(size, 300, 250, 42);
		
		
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();
				
		// Looks up the configuration of the active profile's EFA key; the code below dereferences
		// it without a null check.
		AppConfig.EfaConfig efaConfig = AppConfig.getInstance().EfaConfigs.get( activeEfaKey );
		
		// A trip-specific base URL takes precedence over the general one.
		if(efaConfig.TripRequest_BaseUrl != null)
		{
			tr.setBaseUrl(efaConfig.TripRequest_BaseUrl);
		}
		else
		{
			tr.setBaseUrl(efaConfig.BaseUrl);
		}
		
		// The configured extra parameters are attached to the request.
		tr.setPermanentAdditionalParameterString(efaConfig.TripRequestCommandElevationProfile_AdditionalParameters);
		
		tr.setListener(new IHttpListener()
		{
			public void onResponseReceived(HttpRequest request)
			{
				try
				{
					
					final ElevationData elevData = ((TripRequestCommandElevationProfile) request).getElevationData();
					
					// The background step does nothing; the task exists so onPostExecute runs
					// showElevationInformation on the main thread. Image loading below continues
					// without waiting for it.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						protected void onPostExecute(Void result) {

							showElevationInformation(elevData);
						};
					}.execute();
									
					// Non-official paths take their images from a different base URL than official
					// ones.
					String baseUrl = AppConfig.getInstance().ElevationProfile_InofficialBaseURL;
					String url = baseUrl + elevData.getElevationUrl();
					loadImage(url, (ImageView) topProfile.findViewById(R.id.elevationProfile));
					
					// Checked after the profile image: if it ran out of memory, the axis image is
					// skipped and the "too big" message shown.
					if (isOutOfMemory){
						isOutOfMemory = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView waiting = (TextView) topProfile.findViewById(R.id.waitingView);
								waiting.setText(R.string.elevation_image_too_big);
							}
						});
						return;
					}
					String urlY = baseUrl + elevData.getDdYAxisImage();
					loadImage(urlY, (ImageView) topProfile.findViewById(R.id.axeY));					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView waiting = (TextView) topProfile.findViewById(R.id.waitingView);
							waiting.setText(R.string.no_elevation_data_available);
						}
					});
				}
			}
			
			public void onContentUpdate(HttpRequest request) 
			{}

			public void onAborted(HttpRequest request)
			{
			}
			
		});
		
		tr.start();
		
		runningRequest = tr;
	}
	

	
//////////////////////////////////////// helper methods //////////////////////////////////////////////////////////////////
	
	protected void loadImage(String url, final ImageView img) throws Exception
	{
		// Decodes synchronously on the calling thread and only posts the view update to the view's
		// thread. An OutOfMemoryError returns without posting and signals only through
		// isOutOfMemory; other exceptions propagate to the caller.
		try{
			elevationDrawable = new BitmapDrawable(getResources(), ImageHelper.loadBitmap(url));
		}
		catch (OutOfMemoryError er ){
			er.printStackTrace();
			isOutOfMemory  = true;
			return;
		}
		// The final local captures this load's drawable, since the field can be cleared or
		// replaced before the posted runnable runs.
		final Drawable loadedDrawable = elevationDrawable;
		 
		if (elevationDrawable != null ){ 
			img.post(new Runnable()
			{
				public void run() {
					img.setImageDrawable(loadedDrawable);
				}
			});	
		}
    }
	

	/**
	 * Opens the URL's content as a stream and decodes it into a drawable, closing the stream even
	 * when decoding throws.
	 */
	public static Drawable loadImageFromWeb(String url) throws Exception
	{
		InputStream is = (InputStream) new URL(url).getContent();
		Drawable d;
		try {
			d = Drawable.createFromStream(is, "src name");
		} finally {
			is.close();
		}
		return d;
	}

	/**
	 * Same as loadImageFromWeb but reads from a local file.
	 */
	public static Drawable loadImageFromFile(File file) throws Exception
	{
		FileInputStream fis = new FileInputStream(file);
		Drawable d;
		try {
			d = Drawable.createFromStream(fis, "src name");
		} finally {
			fis.close();
		}
		return d;
	}
    
	
	@Override
	public void elevationButtonClicked()
	{		
		// Shows the panel first, fills statistics from cached data when the path already has some,
		// then fetches fresh data, which refills them when it arrives.
		elevationProfileMainLayout.setVisibility(View.VISIBLE);
		
		
        if (selectedCyclePath.getElevationData() != null){
    		showElevationInformation(null); 
    	}
		
		// Official paths are requested by official ID; all others by their stored trip request.
		if (selectedCyclePath.isOfficialCyclePath()){
			startElevationRequest();
		} else {
			startTripRequest();
		}
	}	
	
	
	@Override
	protected void switchToList() {
		// Frees the bitmap before the superclass switches to the list.
		cleanElevationProfileImage();
		super.switchToList();
	}
	
	
	private void cleanElevationProfileImage(){
		// Skipped until an image view has been looked up by a response; System.gc only asks for
		// collection.
		if(elevationProfilePic!=null){
			elevationDrawable=null;
			elevationProfilePic.setImageDrawable(null);
			System.gc();
		}
	}
	

    private void switchToMapTab()
    {   	
    	// Records this activity and the route selection on the hosting screen before starting it
    	// with the map-tab action.
    	mainScreen.comingActivity = this;
    	
    	mainScreen.isRouteSelected = true;
    	  
    	mainScreen.mapState = 1; 
    	  
		Intent intent = new Intent(getApplicationContext(), MainScreen.class);
		
        intent.setAction("com.ixvatro.cycleCommon.change_officialCyclePaths_tab_action/map");
        startActivity(intent);
    }
    

	/**
	 * Exposes the current path and presenter to callers outside the activity.
	 */
	public CyclePath getSelectedCyclePath() {
		return selectedCyclePath;
	}

	public CyclepathPresenter getCyclePathPresenter() {
		return cyclepathPresenter;
	}

}
