/*
 * Builds one clickable TextView per offline-map zoom level from two parallel string-array
 * resources, names and sizes, and keeps a parallel list of checked flags. Whether a level is
 * already saved comes from state preferences keyed "saved_zoomlevel" plus its index, and saved
 * levels show a green box and count as checked. Clicking an unsaved level checks every level up to
 * it, unchecks unsaved levels above it, and writes the total size of the checked unsaved levels
 * into the optional size TextView. Index i in both lists, both arrays and the preference key all
 * refer to the same level.
 */
package com.ixvatro.cycleCommon.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 *Handles the dialog for download a offline map.
 *
 */
public class OfflineMapDownload {
	private final Context context;

	private TextView downloadSizeTextView;	
	/**
	 * Filled in the same order as the resource arrays, so list index equals zoom-level index.
	 */
	List<TextView> listTextViews = new ArrayList<TextView>();
	List<Boolean> listTextViewsChecked = new ArrayList<Boolean>();
	/**
	 * Sum of the checked, unsaved level sizes, in the units of the size array, rounded to two
	 * decimals.
	 */
	double downloadSize = 0;
	
	/**
	 * Handles the dialog for download a offline map.
	 */
	public OfflineMapDownload(Context context, TextView downloadSizeTextView) {
		this.context = context;
		this.downloadSizeTextView = downloadSizeTextView;
		initTextViews();
	}

	public TextView getDownloadSizeTextView() {
		return downloadSizeTextView;
	}

	public List<Boolean> getZoomLevelCheckedStates()
	{
		return listTextViewsChecked;
	}

	public List<TextView> getZoomLevelViews()
	{
		return listTextViews;
	}

	private void initTextViews() {
		String[] zoomlevelNames = context.getResources().getStringArray(R.array.offline_map_zoomlevel_names);
		// Indexed with the names array's positions, so it needs at least as many entries, and a
		// click parses each entry with Double.valueOf, so every entry must be numeric.
		String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int padding = (int) context.getResources().getDimension(R.dimen.container_margin);
		int px = UIHelper.convertDpToPixel(6, context);
		for(int i = 0; i < zoomlevelNames.length; i++)
		{
			final TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setLayoutParams(params);
			textView.setBackgroundResource(R.drawable.list_item_background);
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			textView.setTextColor(Color.BLACK);
			textView.setIncludeFontPadding(false);
			textView.setMinHeight((int)context.getResources().getDimension(R.dimen.listItemHeight));
			textView.setCompoundDrawablePadding(px);
			String zoomlevelentry = context.getResources().getString(R.string.dialog_offline_map_entry);
			zoomlevelentry = zoomlevelentry.replace("$ZOOMLEVELNAME$", zoomlevelNames[i]).replace("$FILESIZE$", zoomlevelFileSizes[i]);
			textView.setText(zoomlevelentry);
			boolean saved = false;
			// A missing preference counts as not saved; Boolean.valueOf yields true only for
			// "true", ignoring case.
			if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
			{
				saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));
			}

			if(saved)
			{
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0,0);
			}
			else
			{
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0,0);
			}

			textView.setOnClickListener(
				    new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {

							// indexOf finds the level because each view is added exactly once, in
							// level order.
							int which = listTextViews.indexOf(v);

							// Clicking an already saved level changes nothing, because the whole
							// update sits under !saved.
							boolean saved = false;
							if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which) != null)
							{
								saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which));
							}

							// select every zoom level up to the clicked one and sum up the size of the unsaved ones
							if(!saved)
							{
								String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
								downloadSize = 0;
								for(int i = 0; i < zoomlevelFileSizes.length; i++)
								{
									saved = false;
									if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
									{
										saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));
									}

									// Example: level 0 saved, levels 1 to 3 unsaved, click on
									// level 2: level 0 stays green, levels 1 and 2 get the
									// download box, level 3 is cleared, and the size is sizes[1] +
									// sizes[2].
									if(i <= which)
									{
										if(!saved)
										{
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_download_on, 0, 0,0);
											listTextViewsChecked.set(i, true);
										}
										else
										{
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0,0);
											listTextViewsChecked.set(i, true);
										}
									}
									else if(i > which)
									{
										if(!saved)
										{
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0,0);
											listTextViewsChecked.set(i, false);
										}
										else
										{
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
											listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0,0);
											listTextViewsChecked.set(i, true);
										}
									}

									if(!saved)
									{
										if(listTextViewsChecked.get(i))
										{
											downloadSize += Double.valueOf(zoomlevelFileSizes[i]);
										}
									}
									listTextViews.get(i).postInvalidate();
								}
								// Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235,
								// and gives 12.35.
								downloadSize = Math.round(downloadSize * 100.0) / 100.0;

								if(downloadSizeTextView != null)
								{
									String text = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
									text = text.replace("$FILESIZE$", String.valueOf(downloadSize));
									downloadSizeTextView.setText(text);
								}
							}
				        }
				    }
				);

			listTextViews.add(textView);
			// A level starts checked only if it is already saved, so nothing unsaved counts toward
			// the size yet.
			listTextViewsChecked.add(saved);
		}

		// At construction downloadSize is still 0, since nothing has been summed.
		if(downloadSizeTextView != null)
		{
			String text = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
			text = text.replace("$FILESIZE$", String.valueOf(downloadSize));
			downloadSizeTextView.setText(text);
			downloadSizeTextView.setPadding(padding, padding, padding, padding);
		}
	}

	/**
	 * Resets the selection to saved levels only: for any unsaved level, the inner pass clears
	 * every unsaved box, so nothing unsaved is checked and the size shown is 0; if every level is
	 * saved, the size stays at its starting 0.
	 */
	public void refreshViews() {
		downloadSize = 0;
		for(int which = 0; which < listTextViews.size(); which++)
		{
			boolean saved = false;
			if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which) != null)
			{
				saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which));
			}

			if(!saved)
			{
				String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
				downloadSize = 0;
				for(int i = 0; i < zoomlevelFileSizes.length; i++)
				{
					saved = false;
					if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
					{
						saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));
					}

					// Both branches set the same boxes, unsaved to off and saved to green, so the
					// split at which has no effect here.
					if(i <= which)
					{
						if(!saved)
						{
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0,0);
							listTextViewsChecked.set(i, false);
						}
						else
						{
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0,0);
							listTextViewsChecked.set(i, true);
						}
					}
					else if(i > which)
					{
						if(!saved)
						{
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_off, 0, 0,0);
							listTextViewsChecked.set(i, false);
						}
						else
						{
							listTextViews.get(i).setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_box_on_green, 0, 0,0);
							listTextViewsChecked.set(i, true);
						}
					}

					if(!saved)
					{
						if(listTextViewsChecked.get(i))
						{
							downloadSize += Double.valueOf(zoomlevelFileSizes[i]);
						}
					}
				}
				downloadSize = Math.round(downloadSize * 100.0) / 100.0;
			}

			if(downloadSizeTextView != null)
			{
				String text = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
				text = text.replace("$FILESIZE$", String.valueOf(downloadSize));
				downloadSizeTextView.setText(text);
			}
		}
	}
}
