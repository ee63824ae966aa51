/*
 * Builds and shows the offline-map dialog. It has one checkbox row per zoom level from the string
 * arrays, a row with the total size still to download, a download button, a delete-all button and
 * a close button. Whether a level is stored comes from the profile state preference
 * "saved_zoomlevel" plus its index, which is read afresh each time rather than cached. Tapping an
 * unstored row checks every level up to it and recomputes the total. The download button fetches
 * up to the highest checked unstored level through a TileManager, while delete-all removes tiles
 * on a background thread after a confirmation; dismissing either progress dialog calls
 * refreshDialog to resync the rows.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

public class DownloadZoomlevelSelectionDialog
{

	private TextView downloadSizeTextView;
	/**
	 * Row views in zoom-level order; index i here matches index i of both string arrays and of
	 * listTextViewsChecked.
	 */
	List<TextView> listTextViews = new ArrayList<TextView>();
	/**
	 * Per-row checked flag kept in step with listTextViews; the tap handler and refreshDialog
	 * rewrite it, and the download button reads it to pick the highest level to fetch.
	 */
	List<Boolean> listTextViewsChecked = new ArrayList<Boolean>();
	/**
	 * Total size of checked but unstored levels, in the units of the file-size array, rounded to
	 * two decimals; it is 0.0 when the dialog first opens, so the size row starts out showing
	 * "0.0".
	 */
	double downloadSize = 0.0d;

	/**
	 * Used for resources, dialogs and threads; the download and delete paths cast it to Activity,
	 * so those paths throw ClassCastException for any other kind of Context.
	 */
	Context context;

	public DownloadZoomlevelSelectionDialog(Context context)
	{
		this.context = context;
	}

	public void show()
	{
		// Create Offline Map Download Dialog
		CustomDialogDesigner.Builder offlineMapDownloadBuilder = new CustomDialogDesigner.Builder(context);
		offlineMapDownloadBuilder.setTitle(R.string.dialog_offline_map_title);
		offlineMapDownloadBuilder.setSubTitle(R.string.dialog_offline_map_subtitle);

		// List Items
		String[] zoomlevelNames = context.getResources().getStringArray(R.array.offline_map_zoomlevel_names);
		String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);

		// The file-size array must have at least as many entries as the names array, or the lookup
		// by i throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < zoomlevelNames.length; i++)
		{
			TextView textView = new TextView(context);

			String zoomlevelentry = context.getResources().getString(R.string.dialog_offline_map_entry);
			zoomlevelentry = zoomlevelentry.replace("$ZOOMLEVELNAME$", zoomlevelNames[i]).replace("$FILESIZE$", zoomlevelFileSizes[i]);

			textView.setText(zoomlevelentry);

			Boolean saved = false;
			// A missing preference counts as not stored; otherwise Boolean.valueOf gives true only
			// for the text "true", ignoring case.
			if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
				saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));

			// Stored levels open with the green checked icon and unstored ones with the empty box,
			// so the initial checked flags equal the stored state.
			if(saved)
				offlineMapDownloadBuilder.addListItem(textView, R.drawable.check_box_on_green, true, false);
			else
				offlineMapDownloadBuilder.addListItem(textView, R.drawable.check_box_off, true, true);

			listTextViews.add(textView);
			listTextViewsChecked.add(saved);
		}

		// Additional Content: File Size Info View
		downloadSizeTextView = new TextView(context);

		// Same template and placeholder as the tap handler and refreshDialog use, so all three
		// render the size the same way.
		String text = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
		text = text.replace("$FILESIZE$", String.valueOf(downloadSize));
		downloadSizeTextView.setText(text);

		// The size row is added after all level rows, so the level rows keep indexes 0 to n-1.
		offlineMapDownloadBuilder.addListItem(downloadSizeTextView, 0, true, false);

		// List of OnClickListeners
		OnClickListener downloadListOnClickListener = new DialogInterface.OnClickListener()
		{
			// which is the tapped row's index, and a tap on a stored level changes nothing.
			// Otherwise the selection becomes cumulative: with level 0 stored and levels 1, 2 and
			// 3 not, tapping row 2 marks rows 1 and 2 for download, keeps row 0 green and clears
			// row 3.
			public void onClick(DialogInterface dialog, int which)
			{
				CustomDialogDesigner ccd = (CustomDialogDesigner) dialog;

				Boolean saved = false;
				if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which) != null)
					saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which));

				if(!saved)
				{
					String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
					// Recomputed from scratch on each tap rather than adjusted, so an earlier
					// selection never adds to the new total.
					downloadSize = 0.0d;
					for(int i = 0; i < zoomlevelFileSizes.length; i++)
					{
						saved = false;
						if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
							saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));

						if(i <= which)
						{
							if(!saved)
							{
								ccd.updateListItem(i, R.drawable.check_box_download_on);
								listTextViewsChecked.set(i, true);
							}
							else
							{
								ccd.updateListItem(i, R.drawable.check_box_on_green);
								listTextViewsChecked.set(i, true);
							}
						}
						else if(i > which)
						{
							if(!saved)
							{
								ccd.updateListItem(i, R.drawable.check_box_off);
								listTextViewsChecked.set(i, false);
							}
							else
							{
								ccd.updateListItem(i, R.drawable.check_box_on_green);
								listTextViewsChecked.set(i, true);
							}
						}

						// Only levels still to be fetched count; for example sizes "2.5" and
						// "4.75" for rows 1 and 2 give 7.25. A size entry that is not a number
						// makes Double.valueOf throw NumberFormatException.
						if(!saved && listTextViewsChecked.get(i))
						{
							downloadSize += Double.valueOf(zoomlevelFileSizes[i]);
						}
					}

					// Rounds to two decimals: 3.456 becomes 345.6, rounds to 346 and yields 3.46.
					downloadSize = Math.round(downloadSize * 100) / 100.0d;

					String text = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
					text = text.replace("$FILESIZE$", String.valueOf(downloadSize));
					downloadSizeTextView.setText(text);
				}
			}
		};
		offlineMapDownloadBuilder.setOnClickListener(downloadListOnClickListener);

		// Additional Content: Download Button
		final Button downloadButton = new Button(context);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The container_margin dimension in pixels, truncated to int, is used for the left, top
		// and right margins, with no bottom margin.
		int five = (int) context.getResources().getDimension(R.dimen.container_margin);
		layoutParams.setMargins(five, five, five, 0);

		downloadButton.setText(context.getString(R.string.download));
		downloadButton.setTextColor(context.getResources().getColorStateList(R.drawable.button_highlighted_textcolor));
		// Scaled pixels, so the button text follows the user's font scale.
		downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		downloadButton.setLayoutParams(layoutParams);
		downloadButton.setBackgroundResource(R.drawable.button_highlighted_background);

		offlineMapDownloadBuilder.setAdditionalContentView(downloadButton);

		// Positive Button
		offlineMapDownloadBuilder.setPositiveButton(R.string.delete_all, 0, new DialogInterface.OnClickListener()
		{
			// Delete-all does not remove tiles itself but opens a yes/no confirmation; this
			// handler's dialog parameter is the main list, which the later refresh targets.
			public void onClick(DialogInterface dialog, int which)
			{
				// Create Are You Sure Dialog
				CustomDialogDesigner.Builder areYouSureBuilder = new CustomDialogDesigner.Builder(context);
				areYouSureBuilder.setMessage(R.string.are_you_sure);

				// Additional Content: Are You Sure Description
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				int px = (int) context.getResources().getDimension(R.dimen.container_margin);
				// Left margin is twice the container margin, right margin once.
				params.setMargins(px * 2, 0, px, 0);

				TextView areYouSureDescription = new TextView(context);
				areYouSureDescription.setLayoutParams(params);
				areYouSureDescription.setText(R.string.process_takes_time);
				areYouSureBuilder.setAdditionalContentView(areYouSureDescription);

				areYouSureBuilder.setPositiveButton(R.string.yes, new OnClickListener()
				{

					public void onClick(DialogInterface areYouSureDialog, int which)
					{
						// The confirmation is closed before the deletion starts.
						areYouSureDialog.dismiss();

						String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
						final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
						// The alternate base URL is used only when one is configured and the
						// density is 211 to 299 or at least 420; so 240 or 480 dpi uses it, while
						// 160 or 320 dpi keeps the default URL.
						if(AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null
								&& ((metrics.densityDpi > 210 && metrics.densityDpi < 300) || metrics.densityDpi >= 420))
						{
							mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
						}

						String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
						final TileManager manager = new TileManager(context, mapBaseUrl, mapExtension, null, true, "map");
						manager.setContext(context);

						Activity act = (Activity) context;

						act.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ProgressDialog progressDialog = new ProgressDialog(context);
								// Unlike the download progress dialog, this one can be cancelled
								// with back, which fires onCancel to abort the deletion;
								// cancelling also dismisses it, so the list is refreshed either
								// way.
								progressDialog.setCancelable(true);
								progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface progressDialog)
									{
										// dialog here is the main offline-map dialog captured from
										// the delete-all handler, not the progress dialog.
										refreshDialog(dialog);

									}
								});
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										manager.abortMapTileDeletion();
									}
								});
								progressDialog.setMessage(context.getString(R.string.deleting));
								progressDialog.show();

								// Deletion runs off the UI thread so the spinner can be shown
								// while tiles are removed; the progress dialog is handed to the
								// manager.
								Thread t = new Thread(new Runnable()
								{
									public void run()
									{
										// Calculate max zoomlevel
										int max = 0;
										// Largest configured persistent zoom level; max starts at
										// 0, so an empty list or a list of only negative levels
										// passes 0.
										for(int zl : AppConfig.getInstance().CyclePath_PersistentZoomLevels)
										{
											if(zl > max)
												max = zl;
										}

										manager.deleteOfflineMapTilesUntilZoomlevel(max, progressDialog);
									}
								});
								t.start();
							}
						});
					}
				});
				areYouSureBuilder.setNegativeButton(R.string.no, new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				areYouSureBuilder.create().show();
			}
		});

		// Negative Button
		offlineMapDownloadBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		// Created before the download listener is attached, because that listener captures it for
		// refreshDialog.
		final CustomDialogDesigner dialog = offlineMapDownloadBuilder.create();

		// Download Button Listener
		downloadButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				int index = -1;

				// With no rows nothing happens, not even the toast.
				if(listTextViews.size() > 0)
				{
					// Scans from the last row down, so index ends at the highest checked level
					// that is not yet stored; stored rows are skipped even though they are
					// checked.
					for(int i = listTextViews.size() - 1; i >= 0; i--)
					{
						Boolean saved = false;
						if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
							saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));

						if(listTextViewsChecked.get(i) && !saved)
						{
							index = i;
							break;
						}
					}

					if(index != -1)
					{
						final int finalIndex = index;
						Activity act = (Activity) context;
						// A click handler already runs on the UI thread, so runOnUiThread runs
						// this block at once.
						act.runOnUiThread(new Runnable()
						{
							public void run()
							{
								String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
								final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
								if(AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null
										&& ((metrics.densityDpi > 210 && metrics.densityDpi < 300) || metrics.densityDpi >= 420))
								{
									mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
								}

								String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
								final TileManager manager = new TileManager(context, mapBaseUrl, mapExtension, null, true, "map");
								manager.setContext(context);

								// Progress Dialog
								ProgressDialog progressDialog = new ProgressDialog(context);
								progressDialog.setMax(100);
								// Back and outside touches cannot close it; the Cancel button
								// added below dismisses it and aborts the download.
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									public void onDismiss(DialogInterface progressDialog)
									{
										refreshDialog(dialog);
									}
								});
								progressDialog.setButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										manager.abortMapTileDownload();
									}
								});
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setMessage("");
								progressDialog.setProgress(0);
								progressDialog.show();

								// Passes the row index as the target; with rows 0 to 2 checked and
								// unstored, finalIndex is 2.
								manager.downloadMapTilesUntilZoomlevel(finalIndex, progressDialog);
							}
						});
					}
					else
					{
						// Reached when nothing is checked or every checked level is already
						// stored.
						Toast.makeText(context, R.string.offline_map_downloadnotstarted, Toast.LENGTH_LONG).show();
					}
				}
			}

		});

		dialog.show();
	}

	/**
	 * Resyncs every row with the stored state after a download or deletion. Both index branches
	 * act the same way: saved levels become green and checked, unsaved levels become off and
	 * unchecked. Whenever the size is recomputed it is therefore 0, and if every level is saved
	 * it is reset to 0 as well.
	 */
	private void refreshDialog(DialogInterface dialog)
	{
		CustomDialogDesigner ccd = (CustomDialogDesigner) dialog;
		downloadSize = 0.0d;
		// The outer loop runs once per row and the inner loop rewrites every row each time, so the
		// work grows with the square of the row count.
		for(int which = 0; which < listTextViews.size(); which++)
		{
			Boolean saved = false;
			if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which) != null)
				saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + which));

			if(!saved)
			{
				String[] zoomlevelFileSizes = context.getResources().getStringArray(R.array.offline_map_zoomlevel_filesizes);
				downloadSize = 0.0d;
				for(int i = 0; i < zoomlevelFileSizes.length; i++)
				{
					saved = false;
					if(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null)
						saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));

					if(i <= which)
					{
						if(saved)
						{
							ccd.updateListItem(i, R.drawable.check_box_on_green);
							listTextViewsChecked.set(i, true);
						}
						else
						{
							ccd.updateListItem(i, R.drawable.check_box_off);
							listTextViewsChecked.set(i, false);
						}
					}
					else if(i > which)
					{
						if(saved)
						{
							ccd.updateListItem(i, R.drawable.check_box_on_green);
							listTextViewsChecked.set(i, true);
						}
						else
						{
							ccd.updateListItem(i, R.drawable.check_box_off);
							listTextViewsChecked.set(i, false);
						}
					}

					if(!saved && listTextViewsChecked.get(i))
					{
						downloadSize += Double.valueOf(zoomlevelFileSizes[i]);
					}
				}

				downloadSize = Math.round(downloadSize * 100) / 100.0d;
			}
			// The size text is rewritten on every pass of the outer loop, so the last pass decides
			// what is shown.
			String text = context.getResources().getString(R.string.dialog_offline_map_filesizeinfo);
			text = text.replace("$FILESIZE$", String.valueOf(downloadSize));
			downloadSizeTextView.setText(text);
		}
	}
}
