/*
 * Settings screen that shows stored profile settings as preference widgets and writes them back
 * when the screen is left. onCreate inflates the layout and looks up each widget by key. A field
 * stays null when the layout has no such key, so every loader and saver checks for null first.
 * onResume runs the load methods, which copy stored values into the widgets and attach change
 * listeners. Most listeners set the new value themselves and return false, so the framework does
 * not apply it. onPause clears the whole profile preference file and rebuilds it from the widgets
 * through the save methods, so any key a saver does not write is gone afterwards.
 */
package com.ixvatro.template;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.Window;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.AppConfig.EfaConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.SecretLockPreference;
import com.ixvatro.common.util.SecretLockPreference.UnlockListener;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.common.util.storage.ICache;
import com.ixvatro.common.util.storage.MapTilesCache;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.dialog.EfaSignInDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Settings extends PreferenceActivity
{
	private ListPreference positioningMode;
	private ListPreference walkSpeed;
	private ListPreference walkDuration;
	private CheckBoxPreference useProxFootSearch;
	private ListPreference routeType;
	private ListPreference lineRestriction;
	private CheckBoxPreference useRealtime;
	private CheckBoxPreference bikeTakeAlong;
	private ListPreference cyclePathType;
	/**
	 * Cycle options that are enabled only while cyclePathType is CUSTOM_ROUTE; onCreate fills it
	 * through addCusomCyclePathPreference, and the cyclePathType listener toggles them.
	 */
	private final List<Preference> customCyclePathOptions = new ArrayList<Preference>();
	private CheckBoxPreference preferThemedCyclePath;	
	private CheckBoxPreference preferMainCyclePath;
	private CheckBoxPreference preferLeastTrafficCyclePath;
	private CheckBoxPreference preferPavedCyclePath;
	private CheckBoxPreference preferSenicCyclePath;
	private EditTextPreference averageCyclingSpeed; 
	private CheckBoxPreference preferFlatCyclePath; 
	private ListPreference cycleType;
	private ListPreference cycleDuration;
	/**
	 * "trITDepMOT_<n>" checkboxes found by loadMOTOptions; saveMOTOptions turns the checked one
	 * into a single "trITDepMOT" value.
	 */
	private final ArrayList<CheckBoxPreference> feederOptions = new ArrayList<CheckBoxPreference>();
	/**
	 * Rebuilt on each loadMobilityRestrictions call, and read by saveMobilityRestrictions to
	 * decide which keys to store.
	 */
	private final ArrayList<CheckBoxPreference> mobilityRestrictions = new ArrayList<CheckBoxPreference>();
	/**
	 * "exclMOT_<i>" checkboxes, where checked means the mode is allowed; rebuilt on each
	 * loadMOTOptions call.
	 */
	private final ArrayList<CheckBoxPreference> motOptions = new ArrayList<CheckBoxPreference>();
	/**
	 * Three nested train tiers (all trains, no ICE, only regional) that loadMOTOptions derives
	 * from lineRestriction and exclMOT_0, and saveMOTOptions maps back to 400, 401 or 403.
	 */
	private CheckBoxPreference motTrainAll;
	private CheckBoxPreference motTrainNoICE;
	private CheckBoxPreference motTrainOnlyRegional;	
	private CheckBoxPreference googleAnalytics;
	private CheckBoxPreference appCache;
	private EditTextPreference clearHistory;
	private PreferenceCategory versionGroup;
	private ListPreference efaSystems;
	private SecretLockPreference debugSwitch;
	/**
	 * Created by TicketingManager in onCreate only when ticketing is enabled; while it is null,
	 * loadTicketingOptions and saveTicketingOptions do nothing.
	 */
	private List<PreferenceCategory> ticketingSystems;
	
	/**
	 * Skips nulls, so the list holds only widgets that exist in the inflated layout and the enable
	 * loops never meet a null.
	 */
	private void addCusomCyclePathPreference(Preference pref) {
		if (pref != null){
			customCyclePathOptions.add(pref);
		}
	}	
	
	/**
	 * Empty hook that a subclass can override.
	 */
	protected void enableDebugMenu() {
		
	}
	
	/**
	 * Must run before the findPreference lookups in onCreate, because those only find widgets that
	 * have already been inflated; a subclass can override it to inflate a different layout.
	 */
	protected void initUI() 
	{
		addPreferencesFromResource(R.xml.settings);	
	}

	protected void loadCycleOptions() 
	{
		// Each loader reads the profile preferences from ProfileManager, not the activity's
		// default preferences, because onPause saves everything there.
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		if (bikeTakeAlong != null) 
		{			
			boolean takeBike = prefs.getBoolean("bikeTakeAlong", false);
			bikeTakeAlong.setChecked(takeBike);
		}		
		if (cycleType != null) 
		{
			// The AppConfig default is turned into a string by concatenation, because
			// ListPreference values are strings.
			String type = prefs.getString("cycleType", ""+AppConfig.getInstance().Settings_DefaultCycleType); 
			cycleType.setValue(type);
			cycleType.setSummary(cycleType.getEntry());			
			cycleType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					cycleType.setValue((String)newValue);	
					cycleType.setSummary(cycleType.getEntry());
					return false;
				}				
			});
		}
		if (cycleDuration != null) 
		{
			// Stored as an int, but the list holds strings; for example 30 becomes the value "30"
			// and the summary "30" followed by the localized word for minutes.
			int duration = prefs.getInt("trITMOTvalue101", AppConfig.getInstance().Settings_DefaultMaxCycleTime);
			cycleDuration.setValue(""+duration);			
			cycleDuration.setSummary(duration + " " + I18n.get("Minutes"));	
			cycleDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					cycleDuration.setValue((String)newValue);	
					cycleDuration.setSummary(newValue + " " + I18n.get("Minutes"));
					return false;
				}				
			});
		}
		if (cyclePathType != null) 
		{
			// The path type lives in ProfileManager's state preferences, so the clear in onPause
			// does not remove it; when it is absent, EPIC_ROUTE is used.
			String type = ProfileManager.getInstance().getStatePreference("cyclePathType");
			if (type == null){
				type = "EPIC_ROUTE";
			}
			cyclePathType.setValue(type);
			cyclePathType.setSummary(cyclePathType.getEntry());
			cyclePathType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					String newValueS = (String)newValue;
					cyclePathType.setValue(newValueS);					
					cyclePathType.setSummary(cyclePathType.getEntry());
					for (Preference pref : customCyclePathOptions){
						// The comparison ignores case, so "custom_route" also enables the custom
						// options.
						pref.setEnabled(newValueS.equalsIgnoreCase("CUSTOM_ROUTE"));
					}
					return false;
				}				
			});
			// Sets the starting enabled state, since the listener only runs on a later change.
			for (Preference pref : customCyclePathOptions){
				pref.setEnabled(cyclePathType.getValue().equalsIgnoreCase("CUSTOM_ROUTE"));
			}
		}
		if (preferThemedCyclePath != null) 
		{
			// "prefHikePath" is the same key onCreate used to find this checkbox.
			preferThemedCyclePath.setChecked(prefs.getBoolean("prefHikePath", false));
		}
		if (preferMainCyclePath != null) 
		{
			preferMainCyclePath.setChecked(prefs.getBoolean(preferMainCyclePath.getKey(), false));
		}
		if (preferLeastTrafficCyclePath != null) 
		{
			preferLeastTrafficCyclePath.setChecked(prefs.getBoolean(preferLeastTrafficCyclePath.getKey(), false));
		}
		if (preferPavedCyclePath != null) 
		{
			preferPavedCyclePath.setChecked(prefs.getBoolean(preferPavedCyclePath.getKey(), false));
		}
		if (preferSenicCyclePath != null) 
		{
			preferSenicCyclePath.setChecked(prefs.getBoolean(preferSenicCyclePath.getKey(), false));
		}		
		if (averageCyclingSpeed != null) {
			// The speed is kept as the text string, with "15" as the default, and is shown as "15
			// km/h".
			String speed = prefs.getString(averageCyclingSpeed.getKey(), "15");
			averageCyclingSpeed.setText(speed);			
			averageCyclingSpeed.setSummary(speed + " km/h");
			averageCyclingSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					String s = (String)newValue;
					averageCyclingSpeed.setText(s);	
					averageCyclingSpeed.setSummary(s + " km/h");
					return false;
				}				
			});
		}
		if (preferFlatCyclePath != null) 
		{
			// Stored as a string factor: "0" means flat paths are preferred (checked), and "100",
			// also the default, means they are not; saveCycleOptions writes the same two strings.
			String factor = prefs.getString(preferFlatCyclePath.getKey(), "100");
			preferFlatCyclePath.setChecked(factor.equals("0"));
		}
	}	
	
	protected void loadEFAOptions(){
		
		ProfileManager.getInstance().getPrefs();
		
		if (efaSystems != null){
			
			// Selects the active EFA key from ProfileManager, and the summary then shows the
			// matching entry label.
			String value = ProfileManager.getInstance().getActiveEfaKey();			
			efaSystems.setValue(value);			
			efaSystems.setSummary(efaSystems.getEntry());			
			
			efaSystems.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{									
					efaSystems.setValue((String)newValue);					
					efaSystems.setSummary(efaSystems.getEntry());		
					
					// Switches the active EFA right away instead of waiting for onPause. If the
					// new configuration needs basic HTTP authentication, a sign-in dialog for that
					// key opens.
					ProfileManager.getInstance().setActiveEfaKey((String)newValue);
					
					if (ProfileManager.getInstance().getActiveEfa().requiresBasicHTTPAuthentication){
						
						EfaSignInDialog signInDialog = new EfaSignInDialog(Settings.this, (String)newValue);
						signInDialog.show();						
					}
					return false;
				}				
			});
		}		
	}
	
	protected void loadJourneySearchOptions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		if (routeType != null) 
		{
			// Loaded here, but saveMOTOptions also writes lineRestriction; because
			// saveJourneySearchOptions runs later in onPause, this list's value replaces the tier
			// value whenever the list exists.
			String type = prefs.getString("routeType", AppConfig.getInstance().Settings_DefaultRouteType); 
			routeType.setValue(type);
			routeType.setSummary(routeType.getEntry());			
			routeType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{					
					routeType.setValue((String)newValue);					
					routeType.setSummary(routeType.getEntry());
					return false;
				}				
			});
		}
		if (lineRestriction != null) 
		{
			String type = prefs.getString("lineRestriction", ""+AppConfig.getInstance().Settings_DefaultLineRestriction);
			lineRestriction.setValue(type);							
			lineRestriction.setSummary(lineRestriction.getEntry());			
			lineRestriction.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					lineRestriction.setValue((String)newValue);					
					lineRestriction.setSummary(lineRestriction.getEntry());					
					return false;
				}				
			});
		}		
		if (useRealtime!=null) {						
			// Only the first EfaConfig's UseRealtime default is used because of the break; with no
			// configs the checkbox is left as it is.
			for (EfaConfig efaConfig : AppConfig.getInstance().EfaConfigs.values()){
				
				// Realtime is stored as int 1 or 0, matching what saveJourneySearchOptions writes.
				boolean realTime = (prefs.getInt("useRealtime", efaConfig.UseRealtime ? 1 : 0) == 1);				
				useRealtime.setChecked(realTime);
				break;
			}
		}
	}
	
	protected void loadMiscPreferences()
	{
		if (googleAnalytics != null) 
		{
			// A missing state preference leaves analytics unchecked; only the exact string "true"
			// checks it.
			String enabled = ProfileManager.getInstance().getStatePreference("GoogleAnalytics.Enabled");
			if (enabled == null) {
				googleAnalytics.setChecked(false);	
			}
			else {
				
				googleAnalytics.setChecked(enabled.equals("true"));	
			}			
		}
		if (clearHistory!=null){
			
			// The EditTextPreference serves as a confirmation dialog with a custom layout.
			// Confirming it fires the change listener, which clears the history and shows a toast.
			clearHistory.setDialogLayoutResource(R.layout.delet_history_dialog);
			clearHistory.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{				
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					ProfileManager.getInstance().clearHistory();	
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							Toast toast = Toast.makeText(getApplicationContext(), I18n.get("HistoryCleared"), Toast.LENGTH_LONG);
							toast.show();
						}
						
					});
					// Returns true, unlike the other listeners, so the framework accepts the
					// dialog's change.
					return true;
				}
			});
		}
		if (appCache != null) 
		{
			String enabled = ProfileManager.getInstance().getStatePreference("AppCache.Enabled");
			if (enabled == null) {				
				appCache.setChecked(false);
			}
			else {
				
				// When the cache is enabled, a size task fills the summary. If MapTilesCache is
				// already registered, the task runs without arguments and measures all external
				// storage; otherwise a new MapTilesCache is registered and measured on its own.
				boolean check = enabled.equals("true");
				if (check){
					
					if (ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class)){
						
						new CacheSizeTask().execute();						
					}
					else {
						
						MapTilesCache mtc = new MapTilesCache();
						ExternalStorageManager.getInstance().initCache(mtc);				
						new CacheSizeTask().execute(mtc);
					}
				}
				appCache.setChecked(check);					
			}		
			
			appCache.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{				
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					// A fresh MapTilesCache is made on every change; it is registered only when
					// none is registered yet, and it is used in the branches where the cache was
					// not registered before.
					final MapTilesCache mtc = new MapTilesCache();
					
					boolean registered = ExternalStorageManager.getInstance().isCacheRegistered(MapTilesCache.class);
					if (!registered){
						
						ExternalStorageManager.getInstance().initCache(mtc);
					}
					
					
					boolean value = (Boolean)newValue;									
					if (!value){
						
						// If the cache was registered before, the whole external storage is
						// cleared, and storage is marked absent once clearing finishes.
						if (registered){									
							
							ExternalStorageManager.getInstance().clear(new IGenericProgressListener() {
								
								@Override
								public void onStarted() {}
								
								@Override
								public void onProgress(long entriesDone, long entriesTotal) {}
								
								@Override
								public void onFinished(boolean ok, String message) {															
									
									ExternalStorageManager.getInstance().setExternalStoragePresent(false);
								}
							});
						}
						else {
							
							// Otherwise only this cache is cleaned, on a background thread.
							// onPostExecute then marks storage absent and refreshes the size on
							// the UI thread.
							AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() 
							{
								@Override
								protected Void doInBackground(Void... params) {
									
									mtc.forceCleanCache();										
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									
									ExternalStorageManager.getInstance().setExternalStoragePresent(false);							
									new CacheSizeTask().execute(mtc);
									
								}
								
							};
							task.execute();																					
						}											
					}
					else {
						
						// Enabling marks external storage present and refreshes the size shown,
						// using the same registered/unregistered split as when loading.
						ExternalStorageManager.getInstance().setExternalStoragePresent(true);		
						
						if (registered){
							
							new CacheSizeTask().execute();						
						}
						else {													
							new CacheSizeTask().execute(mtc);
						}
					}
					
					// The checkbox is set by hand because the listener returns false.
					appCache.setChecked(value);					
					return false;
				}
			});
		}
	}
	
	protected void loadMobilityRestrictions() 
	{
		// Cleared first so repeated onResume calls do not add the same checkbox twice.
		mobilityRestrictions.clear();		
		
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		final CheckBoxPreference noStairs = (CheckBoxPreference)findPreference("noSolidStairs");
		if (noStairs != null) 
		{
			mobilityRestrictions.add(noStairs);
			// A missing key counts as false, which matches saveMobilityRestrictions storing only
			// checked restrictions.
			noStairs.setChecked(prefs.getBoolean(noStairs.getKey(), false));			
			// The summary depends on the checked state, so it is set here for the initial value
			// and again in the listener on each change.
			if (noStairs.isChecked()){
				noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
			}
			else {
				noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
			}
			noStairs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{									
					noStairs.setChecked((Boolean)newValue);					
					if (noStairs.isChecked()){
						noStairs.setSummary(R.string.restriction_no_solid_stairs_summary_checked);
					}
					else {
						noStairs.setSummary(R.string.restriction_no_solid_stairs_summary);
					}
					return false;
				}				
			});
		}
		
		final CheckBoxPreference noEscalators = (CheckBoxPreference)findPreference("noEscalators");
		if (noEscalators != null) 
		{
			mobilityRestrictions.add(noEscalators);
			noEscalators.setChecked(prefs.getBoolean(noEscalators.getKey(), false));
			
			if (noEscalators.isChecked()){
				noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
			}
			else {
				noEscalators.setSummary(R.string.restriction_no_escalators_summary);
			}
			noEscalators.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{	
					noEscalators.setChecked((Boolean)newValue);					
					if (noEscalators.isChecked()){
						noEscalators.setSummary(R.string.restriction_no_escalators_summary_checked);
					}
					else {
						noEscalators.setSummary(R.string.restriction_no_escalators_summary);
					}
					
					return false;
				}				
			});
		}
		
		final CheckBoxPreference noElevators = (CheckBoxPreference)findPreference("noElevators");
		if (noElevators != null) 
		{
			mobilityRestrictions.add(noElevators);
			noElevators.setChecked(prefs.getBoolean(noElevators.getKey(), false));
			
			if (noElevators.isChecked()){
				
				noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
			}
			else {
				noElevators.setSummary(R.string.restriction_no_elevators_summary);
			}
			noElevators.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{					
					noElevators.setChecked((Boolean)newValue);					
					if (noElevators.isChecked()){
						noElevators.setSummary(R.string.restriction_no_elevators_summary_checked);
					}
					else {
						noElevators.setSummary(R.string.restriction_no_elevators_summary);
					}
					return false;
				}				
			});
		}
		
		final CheckBoxPreference wheelchair = (CheckBoxPreference)findPreference("wheelchair");
		if (wheelchair != null) 
		{
			mobilityRestrictions.add(wheelchair);
			wheelchair.setChecked(prefs.getBoolean(wheelchair.getKey(), false));
			if (wheelchair.isChecked()){
				wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
			}
			else {
				wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary);
			}
			wheelchair.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{										
					wheelchair.setChecked((Boolean)newValue);					
					if (wheelchair.isChecked()){
						
						wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary_checked);
					}
					else {
						wheelchair.setSummary(R.string.restriction_need_wheelchair_access_summary);
					}					
					return false;
				}				
			});
		}
	}
	
	protected void loadMOTOptions() 
	{
		motOptions.clear();
		
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		String s = prefs.getString("lineRestriction", ""+AppConfig.getInstance().Settings_DefaultLineRestriction);
		// Defaults to 400 (all trains) when the stored string is not a number.
		int lineRestriction = 400;
		try {
			
			lineRestriction = Integer.parseInt(s);
		}
		catch (Exception e) {}
		
		String key = "exclMOT_0_all";
		motTrainAll = (CheckBoxPreference)findPreference(key);
		if (motTrainAll != null) 
		{
			motTrainAll.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{					 
					// Checking a broader tier also checks the narrower ones; unchecking a narrower
					// tier, in the listeners below, unchecks the broader ones.
					boolean isChecked = ((Boolean)newValue).booleanValue();
					motTrainAll.setChecked(isChecked);					
					if (isChecked) 
					{
						if (motTrainNoICE != null) {
							
							motTrainNoICE.setChecked(true);
						}						
						if (motTrainOnlyRegional != null) {
							
							motTrainOnlyRegional.setChecked(true);
						}
					}										
					return false;
				}				
			});
			try 
			{
				// getInt throws ClassCastException when the key holds a different type, so the
				// catch treats that case as allowed. Examples: lineRestriction 401 leaves this
				// tier unchecked; exclMOT_0 = 1 unchecks all three tiers.
				boolean haltesExcluded = ((prefs.getInt("exclMOT_0", 0) == 1) || (lineRestriction != 400));
				motTrainAll.setChecked(!haltesExcluded);
			}
			catch (Exception e) 
			{
				motTrainAll.setChecked(true);
			}
		}		
		
		key = "exclMOT_0_noICE";
		motTrainNoICE = (CheckBoxPreference)findPreference(key);
		if (motTrainNoICE != null) 
		{
			motTrainNoICE.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{					 
					boolean isChecked = ((Boolean)newValue).booleanValue();
					motTrainNoICE.setChecked(isChecked);	
					
					if (isChecked) 
					{
						if (motTrainOnlyRegional != null) {
							
							motTrainOnlyRegional.setChecked(true);
						}						
					}
					else {
						
						if (motTrainAll != null) {
							
							motTrainAll.setChecked(false);
						}
					}
					return false;
				}				
			});
			try 
			{
				// Checked for 400 and 401, so with 403 only the regional tier stays checked.
				boolean haltesExcluded = ((prefs.getInt("exclMOT_0", 0) == 1) || (lineRestriction > 401));
				motTrainNoICE.setChecked(!haltesExcluded);
			}
			catch (Exception e) 
			{
				motTrainNoICE.setChecked(true);
			}
		}		

		key = "exclMOT_0_onlyRegional";
		motTrainOnlyRegional = (CheckBoxPreference)findPreference(key);
		if (motTrainOnlyRegional != null) 
		{
			motTrainOnlyRegional.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{					 
					boolean isChecked = ((Boolean)newValue).booleanValue();
					motTrainOnlyRegional.setChecked(isChecked);					
					if (!isChecked)
					{
						if (motTrainNoICE != null) {
							
							motTrainNoICE.setChecked(false);
						}						
						if (motTrainAll != null) {
							
							motTrainAll.setChecked(false);
						}
					}										
					return false;
				}				
			});
			try 
			{
				// Checked for any restriction up to 403, and unchecked only when exclMOT_0 is 1 or
				// the value is above 403.
				boolean noAllExcluded = ((prefs.getInt("exclMOT_0", 0) == 1) || (lineRestriction > 403));
				motTrainOnlyRegional.setChecked(!noAllExcluded);
			}
			catch (Exception e) 
			{
				motTrainOnlyRegional.setChecked(true);
			}
		}		
				
		// Restores the nesting after loading: an allowed broader tier forces the narrower tiers
		// on.
		if ((motTrainAll != null) && motTrainAll.isChecked()) {
			
			motTrainNoICE.setChecked(true);
			motTrainOnlyRegional.setChecked(true);
		}
		else 
		{
			if ((motTrainNoICE != null) && motTrainNoICE.isChecked()) {
				
				motTrainOnlyRegional.setChecked(true);
			}
		}
		// Scans "exclMOT_0" to "exclMOT_109" and keeps only the keys the layout contains. Each is
		// read with its own key, where 1 means excluded and the box is unchecked.
		for (int i = 0; i < 110; i++) 
		{
			key = "exclMOT_" + i;
			CheckBoxPreference cb = (CheckBoxPreference)findPreference(key);
			if (cb != null) 
			{
				motOptions.add(cb);
				try 
				{
					boolean haltesExcluded = (prefs.getInt(key, 0) == 1);
					cb.setChecked(!haltesExcluded);
				}
				catch (Exception e) 
				{
					cb.setChecked(true);
				}
			}
		}
		// Only the feeder whose number equals the stored "trITDepMOT" string is checked; for
		// example "102" checks trITDepMOT_102, and the default "100" checks trITDepMOT_100.
		for (int i = 100; i < 110; i++) 
		{
			key = "trITDepMOT_" + i;
			CheckBoxPreference cb = (CheckBoxPreference)findPreference(key);
			if (cb != null) 
			{
				cb.setChecked(false);
				feederOptions.add(cb);
				try 
				{
					String val = prefs.getString("trITDepMOT", "100");
					if ((val != null) && val.equals("" + i)) {
						cb.setChecked(true);
					}
				}
				catch (Exception e) 
				{
					cb.setChecked(false);
				}				
			}
		}
	}

	protected void loadPositioningOptions() {
		
		// Positioning uses ProfileManager's internal preferences, so the clear of the profile
		// preferences in onPause does not affect it.
		SharedPreferences prefs = ProfileManager.getInstance(getApplicationContext()).getInternalPrefs();
		if (positioningMode != null) 
		{
			String speed = prefs.getString("positioningMode", "POSITIONING_LOW_POWER");
			positioningMode.setValue(speed);
			positioningMode.setSummary(positioningMode.getEntry());
			positioningMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					positioningMode.setValue((String)newValue);	
					positioningMode.setSummary(positioningMode.getEntry());
					return false;
				}				
			});
		}		
	}

	private void loadTicketingOptions() 
	{		
		if (ticketingSystems != null) 
		{
			TicketingManager.getInstance().loadSettings(ticketingSystems);
		}
	}	
	
	protected void loadVersion()
	{
		if (versionGroup != null)
		{
			// Removing the children first stops the debug switch and EFA list from being added
			// again on each resume.
			versionGroup.removeAll();
			String v = (String)GlobalDataManager.getInstance().getGlobalValue("Version");
			if (v!=null)
			{
				versionGroup.setTitle("v" + v);
			}
			else {
				
				versionGroup.setTitle("unknown");
			}
		}
		if (debugSwitch!=null){
			
			// The debug switch is placed inside the version group, which therefore must exist when
			// debugSwitch does.
			versionGroup.addPreference(debugSwitch);			
			debugSwitch.setListener(new UnlockListener(){

				@Override
				public void onUnlocked() {
					
					//debug preference
					efaSystems.setEnabled(true);					
					
					// Builds two parallel arrays in the map's key iteration order: each label is
					// the config's Label and each value is its key, so entry i always matches
					// config i.
					String[] labels = new String[AppConfig.getInstance().EfaConfigs.size()]; 
					String[] values = new String[labels.length]; 
					
					int i=0;										
					Iterator<String> it = AppConfig.getInstance().EfaConfigs.keySet().iterator();
					while (it.hasNext()) {
												
						String key = it.next();
						EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(key);
						
						labels[i] = efa.Label;
						values[i] = key;
						i++;						
					}
					efaSystems.setEntries(labels);
					efaSystems.setEntryValues(values);
					
					versionGroup.addPreference(efaSystems);
					
					// Reloading the EFA options selects the active key in the now-filled list and
					// attaches its change listener.
					loadEFAOptions();
					GlobalDataManager.getInstance().saveGlobalValue("CLIENT_DEBUG_MODE", "true");
					
				}

				@Override
				public void onError() {}					
			});			
		}
	}

	protected void loadWalkOptions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		if (walkSpeed != null) 
		{
			// Walking speed defaults to "normal" when nothing is stored.
			String speed = prefs.getString("changeSpeed", "normal");
			walkSpeed.setValue(speed);
			walkSpeed.setSummary(walkSpeed.getEntry());
			walkSpeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					walkSpeed.setValue((String)newValue);	
					walkSpeed.setSummary(walkSpeed.getEntry());
					return false;
				}				
			});
		}
		if (walkDuration != null) 
		{
			// Stored as an int; the default 10 shows "10" followed by the localized word for
			// minutes.
			int duration = prefs.getInt("trITMOTvalue100", 10);
			walkDuration.setValue(""+duration);			
			walkDuration.setSummary(duration + " " + I18n.get("Minutes"));	
			walkDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() 
			{
				public boolean onPreferenceChange(Preference preference, Object newValue) 
				{
					walkDuration.setValue((String)newValue);	
					walkDuration.setSummary(newValue + " " + I18n.get("Minutes"));
					return false;
				}				
			});
		}
		if (useProxFootSearch != null) 
		{
			boolean bProxFootSearch = prefs.getBoolean("useProxFootSearch", AppConfig.getInstance().Settings_DefaultUseProxFootSearch);			
			useProxFootSearch.setChecked(bProxFootSearch);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Requested before super.onCreate, so it comes before any content is added, as Android
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
				
		initUI();

		// Each lookup casts the result, so a key bound to a different preference type in the
		// layout fails here; a missing key gives null.
		positioningMode = (ListPreference)findPreference("positioningMode");		
		walkSpeed = (ListPreference)findPreference("changeSpeed");
		walkDuration = (ListPreference)findPreference("trITMOTvalue100");
		useProxFootSearch = (CheckBoxPreference)findPreference("useProxFootSearch");
		routeType = (ListPreference)findPreference("routeType");
		lineRestriction = (ListPreference)findPreference("lineRestriction");
		useRealtime=(CheckBoxPreference)findPreference("useRealtime");
		bikeTakeAlong = (CheckBoxPreference)findPreference("bikeTakeAlong");				
		cyclePathType = (ListPreference)findPreference("cyclePathType");
		preferThemedCyclePath = (CheckBoxPreference)findPreference("prefHikePath");
		// Each custom cycle option is also registered for enable and disable control by
		// cyclePathType.
		addCusomCyclePathPreference(preferThemedCyclePath);
		preferMainCyclePath = (CheckBoxPreference)findPreference("useSignedRoute");
		addCusomCyclePathPreference(preferMainCyclePath);
		preferLeastTrafficCyclePath = (CheckBoxPreference)findPreference("usePseudoRouting");
		addCusomCyclePathPreference(preferLeastTrafficCyclePath);
		preferPavedCyclePath = (CheckBoxPreference)findPreference("preferAsphaltTracks");
		addCusomCyclePathPreference(preferPavedCyclePath);
		preferSenicCyclePath = (CheckBoxPreference)findPreference("preferGreenTracks");
		addCusomCyclePathPreference(preferSenicCyclePath);
		averageCyclingSpeed = (EditTextPreference)findPreference("cycleSpeed");
		addCusomCyclePathPreference(averageCyclingSpeed);
		preferFlatCyclePath = (CheckBoxPreference)findPreference("elevFac");
		addCusomCyclePathPreference(preferFlatCyclePath);
		
		cycleType = (ListPreference)findPreference("cycleType");
		cycleDuration = (ListPreference) findPreference("trITMOTvalue101");
		versionGroup = (PreferenceCategory)findPreference("versionGroup");
		googleAnalytics = (CheckBoxPreference)findPreference("googleAnalytics");
		clearHistory = (EditTextPreference)findPreference("clearHistory");
		appCache = (CheckBoxPreference)findPreference("appCache");
		efaSystems = (ListPreference)findPreference("efaKey");		
		debugSwitch = (SecretLockPreference)findPreference("debugSwitch");
		
		if (TicketingManager.getInstance().isTicketingEnabled()) 
		{
			ticketingSystems = TicketingManager.getInstance().createPreferenceCategories(this, getPreferenceScreen());
			if (ticketingSystems != null)
			{
				for (int i=0; i<ticketingSystems.size(); i++)
				{
					PreferenceCategory ticketingSystem = ticketingSystems.get(i);
					// Ticketing categories get orders 50, 51 and so on, and the version group gets
					// 100, so the version group stays below them.
					ticketingSystem.setOrder(50+i);
				}
				versionGroup.setOrder(100);
			}
		}
		String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
		// Analytics starts only for a non-empty tracking ID; onDestroy stops it.
		if ((analyticsUA != null) && (analyticsUA.length() > 0)) 
		{
			StateManager.getInstance().startGoogleAnalytics(analyticsUA, getApplication());
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		StateManager.getInstance().stopGoogleAnalytics();
		
	}
	
	@Override
	protected void onPause()
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		// The whole profile preference file is wiped before saving, so only keys the save methods
		// write again survive. Unchecked cycle path options and mobility restrictions therefore
		// end up absent, which the loaders read as false.
		prefs.edit().clear().commit();
		
		savePositioningOptions();
		saveMOTOptions();
		saveWalkOptions();
		saveMobilityRestrictions();
		saveJourneySearchOptions();
		saveCycleOptions();
		saveEFAOptions();
		saveMiscPreferences();
		saveTicketingOptions();
		
		// Hands the rebuilt preferences to ProfileManager after every saver has written its part.
		ProfileManager.getInstance().commitCurrentPreferences();
		
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Loaders run after super.onResume, so the widgets show the stored values each time the
		// screen returns, not only when it is first created.
		loadPositioningOptions();
		loadMOTOptions();
		loadWalkOptions();
		loadMobilityRestrictions();
		loadJourneySearchOptions();
		loadCycleOptions();
		loadMiscPreferences();
		loadEFAOptions();
		loadTicketingOptions();
		loadVersion();
		
		// Reports the "Settings" state to StateManager on each resume.
		StateManager.getInstance().changeToState("Settings");
	}

	protected void saveCycleOptions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();		
		if (bikeTakeAlong != null) 
		{
			prefs.edit().putBoolean("bikeTakeAlong", bikeTakeAlong.isChecked()).commit();
		}		
		if (cycleType != null) 
		{
			prefs.edit().putString("cycleType", cycleType.getValue()).commit();
		}
		if (cycleDuration != null) 
		{
			// Requires the list value to be a decimal string, as loadCycleOptions sets it, for
			// example "30" becomes 30.
			int duration = Integer.parseInt(cycleDuration.getValue());
			prefs.edit().putInt("trITMOTvalue101", duration).commit();
		}
		if (cyclePathType != null) 
		{
			ProfileManager.getInstance().setStatePreference("cyclePathType", cyclePathType.getValue());
		}
		if (preferThemedCyclePath != null) 
		{
			if (preferThemedCyclePath.isChecked()) {
				prefs.edit().putBoolean(preferThemedCyclePath.getKey(), true).commit();
			} 
			else {
				prefs.edit().remove(preferThemedCyclePath.getKey());
			}				
		}
		if (preferMainCyclePath != null) 
		{
			if (preferMainCyclePath.isChecked()) {
				prefs.edit().putBoolean(preferMainCyclePath.getKey(), true).commit();
			} 
			else {
				prefs.edit().remove(preferMainCyclePath.getKey());
			}			
		}
		if (preferLeastTrafficCyclePath != null) 
		{
			if (preferLeastTrafficCyclePath.isChecked()) {
				prefs.edit().putBoolean(preferLeastTrafficCyclePath.getKey(), true).commit();
			} 
			else {
				prefs.edit().remove(preferLeastTrafficCyclePath.getKey());
			}				
		}
		if (preferPavedCyclePath != null) 
		{
			if (preferPavedCyclePath.isChecked()) {
				prefs.edit().putBoolean(preferPavedCyclePath.getKey(), true).commit();
			} 
			else {
				prefs.edit().remove(preferPavedCyclePath.getKey());
			}				
		}
		if (preferSenicCyclePath != null) 
		{
			if (preferSenicCyclePath.isChecked()) {
				prefs.edit().putBoolean(preferSenicCyclePath.getKey(), true).commit();
			} 
			else {
				prefs.edit().remove(preferSenicCyclePath.getKey());
			}				
		}
		if (averageCyclingSpeed != null) 
		{
			prefs.edit().putString(averageCyclingSpeed.getKey(), averageCyclingSpeed.getText()).commit();
		}
		if (preferFlatCyclePath != null) 			
		{
			// Writes the flat-path factor as "0" when checked and "100" when not, the strings
			// loadCycleOptions expects.
			if (preferFlatCyclePath.isChecked()) {
				prefs.edit().putString(preferFlatCyclePath.getKey(), "0").commit();				
			} 
			else {
				prefs.edit().putString(preferFlatCyclePath.getKey(), "100").commit();
			}
		}
	}
	
	protected void saveEFAOptions(){
		
		ProfileManager.getInstance().getPrefs();
		
		if (efaSystems != null) 
		{
			// Saves the list's current key as the active EFA; the listener may already have set
			// it.
			ProfileManager.getInstance().setActiveEfaKey(efaSystems.getValue());
		}
	}

	protected void saveJourneySearchOptions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		if (routeType != null) 
		{
			prefs.edit().putString("routeType", routeType.getValue()).commit();
		}
		if (lineRestriction != null) 
		{
			prefs.edit().putString("lineRestriction", lineRestriction.getValue()).commit();
		}
		if (useRealtime!=null) 
		{			
			if (useRealtime.isChecked()) {
				
				// Written as int 1 or 0 so that getInt in loadJourneySearchOptions reads it back.
				prefs.edit().putInt("useRealtime", 1).commit();
			} 
			else {
				
				prefs.edit().putInt("useRealtime", 0).commit();
			}								
		}													
	}

	protected void saveMiscPreferences()
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		// One editor collects all misc changes, and the single commit at the end writes them
		// together.
		SharedPreferences.Editor editor = prefs.edit();
		if (googleAnalytics != null) 
		{
			editor.putBoolean(googleAnalytics.getKey(), googleAnalytics.isChecked());
			if (googleAnalytics.isChecked()){
				
				// The analytics checkbox sets two state preferences to the same value,
				// Offline.Departures.Enabled and GoogleAnalytics.Enabled.
				ProfileManager.getInstance().setStatePreference("Offline.Departures.Enabled", "true");
				ProfileManager.getInstance().setStatePreference("GoogleAnalytics.Enabled", "true");
			}
			else {
				
				ProfileManager.getInstance().setStatePreference("Offline.Departures.Enabled", "false");
				ProfileManager.getInstance().setStatePreference("GoogleAnalytics.Enabled", "false");
			}
		}
		if (appCache != null) 
		{
			editor.putBoolean(appCache.getKey(), appCache.isChecked());
			if (appCache.isChecked()){				 
				ProfileManager.getInstance().setStatePreference("AppCache.Enabled", "true");
			}
			else {
				
				ProfileManager.getInstance().setStatePreference("AppCache.Enabled", "false");
			}
		}
		editor.commit();
	}

	protected void saveMobilityRestrictions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		for (CheckBoxPreference cb : mobilityRestrictions) {
			
			if (cb.isChecked()){
				
				// Only checked restrictions are stored (always true); unchecked ones are removed,
				// which the loader reads as false.
				editor.putBoolean(cb.getKey(), cb.isChecked());
			}
			else {
				
				editor.remove(cb.getKey());
			}
		}
		
		editor.commit();
	}

	protected void saveMOTOptions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if ((motTrainAll != null) || (motTrainNoICE != null) || (motTrainOnlyRegional != null)) 
		{
			// Maps the tiers back to lineRestriction, checking the broadest first: all gives
			// "400", no ICE gives "401", only regional gives "403". With none checked, exclMOT_0
			// is set to 1 and lineRestriction is left unchanged.
			if ((motTrainAll != null) && motTrainAll.isChecked()) 
			{
				editor.remove("exclMOT_0");
				editor.putString("lineRestriction", "400");
			}
			else 
			{
				if ((motTrainNoICE != null) && motTrainNoICE.isChecked()) 
				{					
					editor.remove("exclMOT_0");
					editor.putString("lineRestriction", "401");
				}
				else 
				{					
					if ((motTrainOnlyRegional != null) && motTrainOnlyRegional.isChecked()) 
					{
						editor.remove("exclMOT_0");
						editor.putString("lineRestriction", "403");
					}			
					else { 
						
						editor.putInt("exclMOT_0", 1);
					}
				}
			}
		}
		for (CheckBoxPreference cb : motOptions) 
		{
			// The localized string for the checkbox key is split on ';' into one or more
			// preference keys; each is set to 1 when the box is unchecked and removed when it is
			// checked.
			String[] mots = I18n.get(cb.getKey()).split(";");
			for (int i = 0; i < mots.length; i++) 
			{
				if (!cb.isChecked()) {
					editor.putInt(mots[i], 1);
				}
				else {
					editor.remove(mots[i]);
				}
			}
		}
		boolean feederChosen = false;
		for (CheckBoxPreference cb : feederOptions) 
		{
			// A key like "trITDepMOT_102" splits into the base "trITDepMOT" and "102". The base
			// key is removed until a checked feeder is found; each checked feeder writes its
			// number, so with several checked the last one wins, and with none the key stays
			// removed.
			String[] cols = cb.getKey().split("_");
			if (cols.length == 2) 
			{
				if (!feederChosen) {
					editor.remove(cols[0]);
				}
				if (cb.isChecked()) {
					editor.putString(cols[0], cols[1]);
					feederChosen = true;
				}
			}
		}		
		editor.commit();
	}

	protected void savePositioningOptions() {
		if ((positioningMode != null) ) {			
			
			// Written to the internal preferences, matching loadPositioningOptions.
			ProfileManager.getInstance().getInternalPrefs().edit().putString("positioningMode", positioningMode.getValue()).commit();
		}	
	
	}	

	protected void saveTicketingOptions() 
	{		
		if (ticketingSystems != null) 
		{
			SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
			// Runs after the clear in onPause, so TicketingManager has to write all its keys into
			// the profile preferences again.
			TicketingManager.getInstance().saveSettings(ticketingSystems, prefs);
		}
	}	
	
	protected void saveWalkOptions() 
	{
		SharedPreferences prefs = ProfileManager.getInstance().getPrefs();
		if (walkSpeed != null) 
		{
			prefs.edit().putString("changeSpeed", walkSpeed.getValue()).commit();
		}
		if (walkDuration != null) 
		{
			int duration = Integer.parseInt(walkDuration.getValue());
			prefs.edit().putInt("trITMOTvalue100", duration).commit();
		}
		if (useProxFootSearch != null) 
		{			
			prefs.edit().putBoolean("useProxFootSearch", useProxFootSearch.isChecked()).commit();
		}
	}
	
	/**
	 * Computes a cache size in the background and shows it in megabytes in the appCache summary on
	 * the UI thread.
	 */
	private class CacheSizeTask extends AsyncTask<ICache, Void, Long> {
		 
		
		@Override
		protected Long doInBackground(ICache... params) {
			
			// With no argument it returns the manager's size(true) unchanged. With a cache it
			// divides that cache's size() by 1,000,000, so for example 25,000,000 becomes 25.
			if (params == null || params.length == 0){
				
				return Long.valueOf(ExternalStorageManager.getInstance().size(true));
			}
			else {
				
				return Long.valueOf(params[0].size()/1000000L);
			}
		}

		@Override
		protected void onPostExecute(Long result){
					
			// Adds the result to the base summary, for example " (25 MB)".
			String summary= getResources().getString(R.string.app_cache_summary) + " (" + result + " MB)";
			appCache.setSummary(summary);				
		}
	}
}
