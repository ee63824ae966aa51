package com.ixvatro.cycleCommon.template;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;

/**
 * A tab that lists cycle paths. Its content (routing_activity_content) takes the list when
 * switchToList is called; the list can have a search box and a line about the update of the
 * cycle path data above it.
 */
public abstract class CyclepathsListBaseActivity extends CycleCommonActivity {

	/** A search box above the list. */
	protected boolean searchBoxEnabled = true;

	/** A line about the update of the cycle path data above the list. */
	protected boolean updateViewsEnabled = true;

	/**
	 * Which paths the list shows: 0 all official ones, 1 the saved official ones, 2 the own
	 * routes.
	 */
	protected int listType = CyclePathDBHelper.LIST_OFFICIAL;

	/**
	 * 0 menu, 1 list, 2 offline map download.
	 */
	protected int currentState = 0;

	protected EditText searchBox;

	protected TextView updateStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbed_routing_activity);
	}

	/**
	 * Puts the list into the content; the subclass fills it.
	 */
	protected void switchToList() {
		currentState = 1;
		LinearLayout content = (LinearLayout) findViewById(R.id.routing_activity_content);
		content.removeAllViews();
		LayoutInflater.from(this).inflate(R.layout.cyclepaths_list, content);

		LinearLayout buttonBar = (LinearLayout) findViewById(R.id.cycle_paths_list_buttonbar);
		buttonBar.setOrientation(LinearLayout.VERTICAL);
		searchBox = null;
		updateStatusView = null;
		if (searchBoxEnabled) {
			searchBox = new EditText(this);
			searchBox.setSingleLine(true);
			searchBox.setHint(R.string.search_cycle_paths_hint);
			searchBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					searchTextChanged(s.toString());
				}
			});
			buttonBar.addView(searchBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (updateViewsEnabled) {
			updateStatusView = new TextView(this);
			updateStatusView.setVisibility(View.GONE);
			buttonBar.addView(updateStatusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		updateActionbar();
	}

	/**
	 * The text of the search box changed.
	 */
	protected void searchTextChanged(String text) {
	}

	void updateActionbar() {
		getActionBarController().clear();
	}
}
