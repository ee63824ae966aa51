/*
 * Binds each control in the private- and public-transport settings panels to a stored preference,
 * reading the stored value when a panel is shown and writing it back on each click, selection or
 * edit. Each panel switch first calls the base class and then runs the matching init methods. Most
 * controls take their preference key from the view's tag, and init throws if a tag is missing. The
 * four cycle path type views act as one choice: a click stores the clicked view's tag as a state
 * preference, and updateCyclePathType re-checks the views and enables the custom-route controls
 * only when the custom type is chosen.
 */
package com.ixvatro.VVSCyclePlanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixvatro.VVSCyclePlanner.R;
import com.ixvatro.VVSCyclePlanner.VVSTabbedRoutingActivity;
import com.ixvatro.cycleCommon.template.TabbedSettings;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class VVSTabbedSettings extends TabbedSettings {

	/**
	 * The four cycle path type views, rebuilt on each initCyclepathType call; updateCyclePathType
	 * walks this list to check only the view whose tag matches the stored type.
	 */
	List<CheckedTextView> cyclePathType = new ArrayList<CheckedTextView>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
	
		Intent data = new Intent(this, VVSTabbedRoutingActivity.class);
		// Returns result code 10 to the starting activity and closes this one; the intent only
		// names the routing activity as its component.
		setResult(10, data);
		finish();
		
	}
	
	
	/**
	 * No menu in the tabbed settings.
	 * Show private transport options instead.
	 */
	@Override
	protected void switchToMenu() {
		switchToPrivateTransportOptions();
	}
	
	@Override
	protected void switchToPrivateTransportOptions() {
		super.switchToPrivateTransportOptions();
		
		// initCyclepathType runs first and sets the enabled state of the boolean, climb and speed
		// controls; the later init calls set only values and listeners, so that state stays as
		// set.
		initCyclepathType();
		initCheckBoxPreferences();
		initAvoidClimbs();
		initCycleSpeed();
		initMotOptions();
		initRouteType();
	}
	
	@Override
	protected void switchToPublicTransportOptions() {
		super.switchToPublicTransportOptions();
		
		// The public panel has only the mode and route type controls, so the cycle-specific init
		// methods are not run here.
		initMotOptions();
		initRouteType();
	}

	private void initRouteType() {
		final String[] values = getResources().getStringArray(R.array.route_type_values);
		
		final Spinner routeType = (Spinner) findViewById(R.id.settings_routetype);
		final String key = (String) routeType.getTag();
		if (key == null) {
			throw new IllegalStateException("CheckedTextView must have set a tag!");
		}
		
		// Nothing stored falls back to the first entry of values; a stored value matching no entry
		// leaves the spinner's selection as it was.
		String type = ProfileManager.getInstance().getPrefs().getString(key, values[0]);
		
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			if (value.equals(type)) {
				routeType.setSelection(i);
			}
		}

		// pos indexes values directly, so the spinner's entries must be in the same order as
		// route_type_values.
		routeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				String value = values[pos];
				
				ProfileManager.getInstance().getPrefs().edit().putString(key, value).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Prepare GUI elements for the selection of mot options.
	 */
	private void initMotOptions() {

		LinearLayout ll = (LinearLayout) findViewById(R.id.settings_public_transport);

		// Only CheckedTextView children are bound; any other child in the layout is skipped.
		for (int i = 0; i < ll.getChildCount(); i++) {
			final View child = ll.getChildAt(i);

			
			if (child instanceof CheckedTextView) {
				final CheckedTextView ctv = (CheckedTextView) child;
				// set initial state

				
				final String key = (String) child.getTag();
				if (key == null) {
					throw new IllegalStateException("CheckedTextView must have set a tag!");
				}
				
				// Storage is inverted here: a mode shows checked while its key is absent, and
				// unchecking stores 1.
				ctv.setChecked(!ProfileManager.getInstance().getPrefs().contains(key));
				
				ctv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						
						// Toggle comes first so isChecked already reports the new state when
						// choosing to remove or store the key.
						ctv.toggle();
						
						
						if (ctv.isChecked()) {
							ProfileManager.getInstance().getPrefs().edit().remove(key).commit();
						}
						else {
							ProfileManager.getInstance().getPrefs().edit().putInt(key, 1).commit();
						}
						
					}
				});
			}
		}
	}

	private void initCycleSpeed() {
		final EditText cycleSpeed = (EditText) findViewById(R.id.settings_cycleSpeed);
		
		final String key = (String) cycleSpeed.getTag();
		if (key == null) {
			throw new IllegalStateException("CheckedTextView must have set a tag!");
		}
		
		// The speed is stored as text with default "15"; the text is set before the watcher is
		// added, so the initial fill is not written back.
		cycleSpeed.setText(ProfileManager.getInstance().getPrefs().getString(key, "15"));
		
		cycleSpeed.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				
				// Each edit writes the whole text as typed, so clearing the field stores an empty
				// string.
				ProfileManager.getInstance().getPrefs().edit().putString(key, input).commit();
			}
		});
	}

	
	private void initAvoidClimbs() {
		
		final CheckedTextView ctv = (CheckedTextView) findViewById(R.id.settings_elevFac);
		
		final String key = (String) ctv.getTag();
		if (key == null) {
			throw new IllegalStateException("CheckedTextView must have set a tag!");
		}
		
		// Checked means climbs are avoided and stores "0"; unchecked stores "100".
		ctv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ctv.toggle();
				
				
				if (ctv.isChecked()) {
					ProfileManager.getInstance().getPrefs().edit().putString(key, "0").commit();
				}
				else {
					ProfileManager.getInstance().getPrefs().edit().putString(key, "100").commit();
				}
				
			}
		});
		
		// With no stored value the default "100" applies, so the box starts unchecked.
		ctv.setChecked(ProfileManager.getInstance().getPrefs().getString(key, "100").equals("0"));
	}

	/**
	 * Prepare GUI elements for boolean preferences (which can be selected|unselected).
	 */
	private void initCheckBoxPreferences() {

		final LinearLayout ll = (LinearLayout) findViewById(R.id.settings_bool_prefs);

		for (int i = 0; i < ll.getChildCount(); i++) {
			final View v = ll.getChildAt(i);
			
			if (v instanceof CheckedTextView) {
				final CheckedTextView ctv = (CheckedTextView) v;

				// set initial state
				final String key = (String) v.getTag();
				if (key == null) {
					throw new IllegalStateException("CheckedTextView must have set a tag!");
				}
				// An absent key reads as false, and unchecking removes the key instead of storing
				// false, so absent and false mean the same.
				boolean checked = ProfileManager.getInstance().getPrefs().getBoolean(key, false);
				
				ctv.setChecked(checked);

				// displays the toggle and updates the shared preferences
				ctv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ctv.toggle();

						if (ctv.isChecked()) {
							
							ProfileManager.getInstance().getPrefs().edit().putBoolean(key, true)
								.commit();
							
						} else {
							
							ProfileManager.getInstance().getPrefs().edit().remove(key)
								.commit();
							
						}

					}
				});
			}
		}
	}
	
	protected void initCyclepathType() {
		
		// Cleared first so repeated switches to this panel don't leave stale views in the list.
		cyclePathType.clear();
		
		CheckedTextView ctv = (CheckedTextView)findViewById(R.id.settings_epic_cyclepath_type);
		
		// One listener class is shared by all four views; the clicked view's tag becomes the
		// stored type, and String.valueOf turns a null tag into "null".
		class ClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				CheckedTextView ctv = (CheckedTextView)v;
				ProfileManager.getInstance().setStatePreference("cyclePathType", String.valueOf(ctv.getTag()));
				
				updateCyclePathType();
			}
			
		}
		
		ctv.setOnClickListener(new ClickListener());
		cyclePathType.add(ctv);
		
		ctv = (CheckedTextView)findViewById(R.id.settings_fast_cyclepath_type);
		
		ctv.setOnClickListener(new ClickListener());
		cyclePathType.add(ctv);
		
		ctv = (CheckedTextView)findViewById(R.id.settings_competitive_cyclepath_type);
		
		ctv.setOnClickListener(new ClickListener());
		cyclePathType.add(ctv);
		
		ctv = (CheckedTextView)findViewById(R.id.settings_custom_cyclepath_type);
		
		ctv.setOnClickListener(new ClickListener());
		cyclePathType.add(ctv);
		
		// Syncs the checked state with the stored type once the listeners are attached.
		updateCyclePathType();
	}
	
	protected void updateCyclePathType() {
		// With no stored type, EPIC_ROUTE is used; the match uses equals on the tag, so a tag must
		// be a String equal to the stored text.
		String type = ProfileManager.getInstance().getStatePreference("cyclePathType");
		if (type == null) {
			type = "EPIC_ROUTE";
		}
		
		for (CheckedTextView ctv : cyclePathType) {
			ctv.setChecked(type.equals(ctv.getTag()));
			
			// Only the custom type's checked state decides whether the custom-route controls are
			// enabled.
			if (ctv.getId() == R.id.settings_custom_cyclepath_type) {
				updateCustomRouteSuvViewsState(ctv.isChecked());
			}
		}
	}
	
	/**
	 * Enables or disables every child of the boolean preference list together with the climb and
	 * speed controls.
	 */
	private void updateCustomRouteSuvViewsState(boolean enabled) {
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.settings_bool_prefs);
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			
			v.setEnabled(enabled);
		}
		
		CheckedTextView ctv = (CheckedTextView) findViewById(R.id.settings_elevFac);
		ctv.setEnabled(enabled);
		
		EditText cycleSpeed = (EditText) findViewById(R.id.settings_cycleSpeed);
		cycleSpeed.setEnabled(enabled);
	}
}
