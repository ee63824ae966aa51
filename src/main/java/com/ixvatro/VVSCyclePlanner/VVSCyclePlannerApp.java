/*
 * Application class that installs VVSAppConfig, seeds a default map preference, builds the
 * five-tab bar and supplies the VVS cycle path updater and presenter. The rest of the code reads
 * settings through AppConfig.getInstance, so configuration is installed before any inherited
 * start-up work runs.
 */
package com.ixvatro.VVSCyclePlanner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.TabHost;

import com.ixvatro.VVSCyclePlanner.controllers.VVSCyclePathPresenter;
import com.ixvatro.VVSCyclePlanner.controllers.VVSCyclePathsUpdater;
import com.ixvatro.common.util.AndroidHelper;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclepathPresenter;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.template.InfoPage;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.cycleCommon.template.TabbedFavorites;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;
import com.ixvatro.efa.profile.ProfileManager;

public class VVSCyclePlannerApp extends CycleCommonApp
{
	
	 /**
	  * Passes the current version code as oldVersion, along with whether the connection is
	  * non-WIFI, then starts an update check against the changelog URL that VVSAppConfig set.
	  */
	 protected void initCyclePathsUpdater()
	 {
		 int oldVersion = getVersionCode();
		 cyclePathsUpdater = new VVSCyclePathsUpdater(this, ProfileManager.getInstance(), dbHelper, oldVersion, AndroidHelper.nonWIFIConnection(getApplicationContext()));
		 cyclePathsUpdater.checkForUpdates(AppConfig.getInstance().CyclePaths_ChangelogUrl);
	 }

	 
		@Override
		public void initTabbar(TabHost mTabHost)
		{
			Resources res = getResources(); // Resource object to get Drawables
			// Reassigned before each tab; every spec keeps the Intent it was given, so replacing
			// the variable does not affect tabs already added.
			Intent intent;  // Reusable Intent for each tab

			// Create an Intent to launch an Activity for the tab (to be reused)
			intent = new Intent().setClass(this, VVSTabbedRoutingActivity.class);

			// Initialize a TabSpec for each tab and add it to the TabHost
			TabHost.TabSpec spec = mTabHost.newTabSpec("routing").setIndicator("Routing", res.getDrawable(android.R.drawable.star_on))
			              .setContent(intent);
			mTabHost.addTab(spec);
		    


            // Create an Intent to launch an Activity for the tab (to be reused)
            intent = new Intent().setClass(this, VVSTabbedCyclePathsActivity.class);

            spec = mTabHost.newTabSpec("BfR").setIndicator("BfR", res.getDrawable(android.R.drawable.star_on))
                          .setContent(intent);
            mTabHost.addTab(spec);
            
            //Aroundme
            
            intent = new Intent().setClass(this, VVSTabbedMyPlaceActivity.class);
            
            spec = mTabHost.newTabSpec("aroundMe").setIndicator("Standort", res.getDrawable(android.R.drawable.star_on))
                    .setContent(intent);
            mTabHost.addTab(spec);
            
            
            intent = new Intent().setClass(this, TabbedFavorites.class);
            
            spec = mTabHost.newTabSpec("myBfR").setIndicator("MyBfR", res.getDrawable(android.R.drawable.star_on))
                            .setContent(intent);
            mTabHost.addTab(spec);
            
			// Do the same for the other tabs
			intent = new Intent().setClass(this, InfoPage.class);

			spec = mTabHost.newTabSpec("settings").setIndicator("Settings", res.getDrawable(android.R.drawable.star_on))
			              .setContent(intent);
			mTabHost.addTab(spec);
		}
		
		@Override
		public void onCreate()
		{
			// Must come before super.onCreate so the inherited start-up code sees VVS settings
			// rather than none.
			AppConfig.init(new VVSAppConfig());
			super.onCreate();


			// Writes the default only when no value is stored, so a selection the user saved
			// earlier is never overwritten; the default is a space-separated list of six entries.
			if (!ProfileManager.getInstance().hasStatePreference("Map.POICategoriesSelection.HiddenCategories"))
			{
				ProfileManager.getInstance().setStatePreference("Map.POICategoriesSelection.HiddenCategories", "0 1 2 3 4 5");
			}
			
		}
		
		@Override
		public int startTabIndex()
		{
			// Index 0 is the first tab added in initTabbar, "routing".
			return 0;
		}
		
		 /**
		  * Factory hook: hands the caller's activity, context, database helper and image loader
		  * straight to a new VVSCyclePathPresenter.
		  */
		 public CyclepathPresenter createCyclePathPresenter(TabbedCyclePathsActivity activity,Context context,CyclePathDBHelper dbHelper, ImageLoader imageLoader)
		 {
			 return new VVSCyclePathPresenter(activity,context,dbHelper,imageLoader);
		 }

		 public boolean showInfoPageContextMenuEntry() { return false; }
		 
}
