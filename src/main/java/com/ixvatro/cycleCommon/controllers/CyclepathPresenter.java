package com.ixvatro.cycleCommon.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.TabbedCyclePathsActivity;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

/**
 * Details page of an official cycle path (layout cyclepath_details). The app creates it through
 * CycleCommonApp.createCyclePathPresenter; a subclass may show other details in
 * switchToDescription.
 */
public class CyclepathPresenter {

	protected View root = null;
	protected Context context;
	protected CyclePath cyclePath = null;

	public CyclepathPresenter(TabbedCyclePathsActivity callback, Context context,
			CyclePathDBHelper dbHelper, ImageLoader imageLoader) {
		this.context = context;
	}

	/**
	 * @return the page with the details of the path
	 */
	public View showCyclePath(CyclePath cyclePath) {
		this.cyclePath = cyclePath;
		root = LayoutInflater.from(context).inflate(R.layout.cyclepath_details, null);
		switchToDescription();
		return root;
	}

	/**
	 * Fills the page with the path's title and description.
	 */
	protected void switchToDescription() {
		LinearLayout container = (LinearLayout) root.findViewById(R.id.cycle_path_details_container);
		container.removeAllViews();
		int margin = (int) context.getResources().getDimension(R.dimen.container_margin);
		TextView title = new TextView(context);
		title.setText(cyclePath.getTitle());
		title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		title.setPadding(margin, margin, margin, margin);
		container.addView(title);
		TextView description = new TextView(context);
		description.setText(cyclePath.getDescription());
		description.setPadding(margin, 0, margin, margin);
		container.addView(description);
	}

	/**
	 * Back from the map that a place of the page was shown on: the page is shown again.
	 */
	public void onActivityResult() {
		if (root != null)
			switchToDescription();
	}
}
