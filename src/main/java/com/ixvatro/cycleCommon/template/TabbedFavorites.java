/*
 * Runs a screen with three states kept in currentState: a menu (0), a list of saved cycle paths or
 * own routes (1), and an offline map download page (2). Each state is drawn by inflating its own
 * layout into the routing_activity_content container. Menu entries set listType and call
 * switchToList, which builds the list through CyclePathListsHelper and registers the list's
 * CyclePathCursorAdapter for download events; onPause and switchToMenu unregister it. The Edit
 * action in the action bar toggles inEditMode, in which row taps collect cycle path ids in
 * checkboxes for a batch delete or a single rename. Tapping a row outside edit mode stores the
 * path in GlobalDataManager and starts MainScreen with an action naming the tab to show.
 */
package com.ixvatro.cycleCommon.template;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.map.tiles.TileManager;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.controllers.CyclePathListsHelper;
import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.DownloadState;
import com.ixvatro.cycleCommon.ui.ContextMenuEditCyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.OfflineMapDownload;
import com.ixvatro.cycleCommon.ui.dialogs.BatchDeletionDialog;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.acra.ErrorReporter;

public class TabbedFavorites extends CyclepathsListBaseActivity{
	/**
	 * Key under which a tapped own route is stored in GlobalDataManager before MainScreen is
	 * started, so the receiving tab can read it back.
	 */
	public static String GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH = "TabbedFavorites.selectedCyclePath";
	/**
	 * Key for a tapped saved official cycle path; kept separate from the own-route key so each
	 * receiving tab reads only its kind of path.
	 */
	public static String GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH = "TabbedFavorites.selectedOfficialCyclePath";
	private CyclePathListsHelper cyclePathListsHelper;

	/**
	 * Handed to the list helper with every list build; its callback has an empty body, so checkbox
	 * changes in rows do not alter the selection.
	 */
	CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
		}
	};

	/**
	 * Ids of the cycle paths selected in edit mode, kept sorted by the TreeSet. It is shared with
	 * the list helper, cleared whenever edit mode is left or a batch action finishes, and read by
	 * the rename and delete buttons.
	 */
	Set<Long> checkboxes = new TreeSet<Long>();
	
	/**
	 * Row-level menu trigger passed to the list helper: it loads the full path by id from the
	 * database and opens the same delete/rename menu as a long press on an own route.
	 */
	private ContextMenuEditCyclePath contextMenuEditCyclePathListener = new ContextMenuEditCyclePath() {
		
		@Override
		public void onClicked(long cyclePathID) {
			CyclePath cyclePath = getCycleCommonApp().getDBHelper().getCyclePath(cyclePathID);
			showEditCyclePathContextMenu(cyclePath);
		}
	};
	
	/**
	 * Callbacks the list rows use for resume, pause and cancel of a path download; each one goes
	 * through the app object so the download state stays in one place.
	 */
	private CyclePathDownloader.CyclePathDownloadUserActions cyclePathDownloadUserActions = new CyclePathDownloader.CyclePathDownloadUserActions() {
		
		@Override
		public void onResumeAction(CyclePath cp) {
			// At most two downloads may run at once: with 0 or 1 active the resume goes ahead, and
			// with 2 or more the user only gets a toast.
			if (CyclePathDownloader.getActiveDownloads() < 2) {
				ListView listView = (ListView) findViewById(R.id.list);
				getCycleCommonApp().resumeDownload(cp);
				if (listView != null) {
					CyclePathCursorAdapter cyclePathCursorAdapter = (CyclePathCursorAdapter)listView.getAdapter();
					if (cyclePathCursorAdapter != null) {
						// Registers the adapter again so the resumed download's progress reaches
						// the list rows.
						getCycleCommonApp().addDownloadListener(cyclePathCursorAdapter);
					}
				}
			} else { // too much downloads currently
				// Posted to the UI thread because a Toast must be shown there, whatever thread
				// calls onResumeAction.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TabbedFavorites.this, getResources().getString(R.string.toomany_active_downloads), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
		@Override
		public void onPauseAction(CyclePath cp, IGenericProgressListener listener) {
			getCycleCommonApp().pauseDownload(cp, listener);
		}
		
		@Override
		public void onCancelAction(CyclePath cp) {
			// Cancelling only changes the list once it finishes; the listener's start and progress
			// callbacks are ignored.
			getCycleCommonApp().cancelDownload(cp, new IGenericProgressListener() {

				@Override
				public void onStarted() {
				}

				@Override
				public void onProgress(long current, long total) {
				}

				@Override
				public void onFinished(boolean successfull, String error) {
					MDVLogger.v("CycleCommonActivity", "CyclePathDownloadUserActions#onFinished " + successfull);
					// On a failed cancel the list is left as it was, since the row is still
					// present.
					if (successfull) {
						ListView listView = (ListView) findViewById(R.id.list);
						if (listView != null) {
							CyclePathCursorAdapter cyclePathCursorAdapter = (CyclePathCursorAdapter)listView.getAdapter();
							if (cyclePathCursorAdapter != null) {
								// reload list and repaint
								cyclePathCursorAdapter.getCursor().requery();
								// When the cancel removed the last row, the Edit action is taken
								// off the action bar because there is nothing left to edit.
								if (cyclePathCursorAdapter.getCount() == 0) {
									getActionBarController().clear();
								}
								listView.invalidate();
							}
						}
					}
				}
			});
		}
	};
	
	/**
	 * True while the list is in multi-select mode. The Edit button toggles it; leaving the list,
	 * emptying it or resuming the activity resets it to false.
	 */
	private boolean inEditMode = false;
	
	/**
	 * Turns off two base-class features before onCreate runs, because this screen supplies its own
	 * menu and title instead.
	 */
	public TabbedFavorites() {
		searchBoxEnabled = false;
		updateViewsEnabled = false;
	}
	
	/**
	 * Registering the adapter returns the downloads already running; passing that map to the
	 * adapter lets rows show progress for downloads that began before the list was built.
	 */
	private void addDownloadListener() {
		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null) {
			CyclePathCursorAdapter cyclePathCursorAdapter = (CyclePathCursorAdapter)listView.getAdapter();
			Map<CyclePath, DownloadState> currentDownloads = getCycleCommonApp().addDownloadListener(cyclePathCursorAdapter);
			cyclePathCursorAdapter.setCurrentDownloads(currentDownloads);
		}
	}
	
    /**
     * Shows the page title in place of the list button bar, choosing its text by listType.
     */
    private void addTitleView()
    {
    	LinearLayout buttonBar = (LinearLayout)findViewById(R.id.cycle_paths_list_buttonbar);
    	// INVISIBLE still takes up layout space, so the height and margins are also set to zero to
    	// collapse the bar fully.
    	buttonBar.setVisibility(View.INVISIBLE);
    	((RelativeLayout.LayoutParams)buttonBar.getLayoutParams()).height = 0;
    	((RelativeLayout.LayoutParams)buttonBar.getLayoutParams()).setMargins(0, 0, 0, 0);	
		
    	TextView tv = (TextView)findViewById(R.id.cycle_paths_pagetitle);
        tv.setVisibility(View.VISIBLE);
        if (listType == CyclePathDBHelper.LIST_OWN) { // own cycle routes
        	tv.setText(R.string.my_saved_cyclepaths);
        } else if (listType == CyclePathDBHelper.LIST_SAVED_OFFICIAL) { // saved official cycle paths
    		tv.setText(R.string.my_cyclepaths);
    	}
    }
	
	/**
	 * Edit-mode tap handler: toggles the tapped path in checkboxes, updates the delete/rename bar,
	 * and rebinds that bar's button listeners.
	 */
	private void editModeItemClickListener(AdapterView<?> parent, int position) {
	    CyclePathCursorAdapter adapter = (CyclePathCursorAdapter)parent.getAdapter();
	    long cyclePathID = adapter.getItemId(position);
	    // Paths that are still downloading cannot be selected, so a tap on them does nothing at
	    // all, and the adapter is not even notified.
	    if (!adapter.cyclePathIsDownloading(cyclePathID)) {
	    	// Toggle: a second tap on the same row removes its id. For example, tapping ids 5, 7
	    	// and then 5 again leaves {7}.
	    	if (checkboxes.contains(cyclePathID)) {
	    		checkboxes.remove(cyclePathID);
	    	} else {
	    		checkboxes.add(cyclePathID);
	    	}
	    	
	        RelativeLayout deleteView = (RelativeLayout)findViewById(R.id.cycle_paths_delete_view);
	        Button batchRenameButton = (Button)findViewById(R.id.cycle_paths_rename_button); 
	    	if (deleteView != null) {
	    		// The bar is hidden with an empty selection and shown otherwise; the rename button
	    		// then depends on how many paths are chosen and what kind they are.
	    		if (checkboxes.isEmpty()) {
			        deleteView.setVisibility(View.GONE);
		        } else {
		        	deleteView.setVisibility(View.VISIBLE);
		        	
		        	// Rename Cyclepath Button must hide if multiple selected
		        	if (checkboxes.size() > 1) {
		        		batchRenameButton.setVisibility(View.GONE);
		        	} else if (checkboxes.size() == 1) {
		        		// With exactly one id selected, the path is loaded so that rename is
		        		// offered only when the path is not an official one.
		        		CyclePath cyclePath = getCycleCommonApp().getDBHelper().getCyclePath(checkboxes.iterator().next());
		        		if (!cyclePath.isOfficialCyclePath()) {
		        			// show on personal cyclepaths and routes not possible to rename an official cyclepath
		        			batchRenameButton.setVisibility(View.VISIBLE);
		        		} else {
		        			batchRenameButton.setVisibility(View.GONE);
		        		}
		        	} else {
		        		// Not reached in practice, because an empty selection takes the branch
		        		// above; the rename button stays hidden anyway.
		        		batchRenameButton.setVisibility(View.GONE);
		        	}
		        }
	    	}

	    	// The listener is bound again on every tap and replaces the previous one. The click
	    	// reads the first selected id, which is the only one whenever the button is visible.
	    	batchRenameButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final CyclePath cyclePath = getCycleCommonApp().getDBHelper().getCyclePath(checkboxes.iterator().next());
	        		// open rename dialog
		    		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(TabbedFavorites.this);
			        builder.setTitle(R.string.rename);
			        LinearLayout layout = new LinearLayout(TabbedFavorites.this);
			    	TabbedFavorites.this.getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
			    	builder.setContentView(layout);
			    	final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
			    	// The dialog starts with the current title so the user can edit it rather than
			    	// retype it.
			    	rename.setText(cyclePath.getTitle());
			    	
			        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	dialog.dismiss();
			            	// The new title is set on the loaded object, and renameCyclePath then
			            	// persists it and refreshes the list.
			            	cyclePath.setTitle(rename.getText().toString());
		        			renameCyclePath(cyclePath);
			            }
			        });
			        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                dialog.dismiss();
			            }
			        });
			        
			        builder.create().show();
				}
			});
	        
	    	Button batchDeleteButton = (Button)findViewById(R.id.cycle_paths_delete_button); 
	    	batchDeleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			
					// Deletion of the whole selection is delegated to BatchDeletionDialog; this
					// screen reacts only when it reports that it has finished.
					BatchDeletionDialog dialog = new BatchDeletionDialog(TabbedFavorites.this, getCycleCommonApp().getDBHelper());
					dialog.show(checkboxes, new IGenericProgressListener() {

						@Override
						public void onStarted() {
						}

						@Override
						public void onProgress(long current, long total) {
						}

						@Override
						public void onFinished(boolean successful, String error) {
							// The finish callback may come from any thread, so the list and views
							// are updated on the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									ListView listView = (ListView) findViewById(R.id.list);
									if (listView != null && listView.getAdapter() != null) {
										// The selection is cleared before the requery, so ids of
										// deleted rows cannot stay selected.
										checkboxes.clear();
										findViewById(R.id.cycle_paths_delete_view).setVisibility(View.GONE);
										((CyclePathCursorAdapter)listView.getAdapter()).getCursor().requery();
										// If the batch removed every row, edit mode is left and
										// the list is rebuilt in normal mode with the action bar
										// refreshed.
										if (listView.getAdapter().getCount() == 0) {
											inEditMode = false;
											updateActionbar();
											switchToList(inEditMode);
										}
									}
								}
							});
						}
					});	
				}
			});
	    	
	    	((CyclePathCursorAdapter)parent.getAdapter()).notifyDataSetChanged();
	    }
	}	
	
	/**
	 * From the list (state 1) or the map download page (state 2), Back returns to the menu instead
	 * of leaving the activity; only from the menu does the default behaviour run.
	 */
	@Override
	public void onBackPressed()
	{
		// list (1) or map download (2) go back to the menu
		if (currentState == 1 || currentState == 2)
		{
			switchToMenu();
		}
		else
		{
			super.onBackPressed();
		}
	}	

	
	/**
	 * The activity always starts on the menu state; switchToMenu inflates its content into the
	 * base layout created by super.onCreate.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    
    	switchToMenu();
    }

	/**
	 * Refreshes whatever the current state shows, because downloads or deletions may have changed
	 * while the activity was paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (currentState == 1) { // list
			// The Edit action is rebuilt first, since the row count may have changed while paused.
			updateActionbar();
			// reload list content
			ListView list = (ListView) findViewById(R.id.list);
			((CyclePathCursorAdapter)list.getAdapter()).getCursor().requery();
			list.invalidate();
			// Re-registers the adapter that onPause unregistered.
			addDownloadListener();
			// leave edit mode and reload the list
			if (inEditMode) {
				inEditMode = !inEditMode;
				checkboxes.clear();
				switchToList(inEditMode);
			}
		} else if (currentState == 0) { // menu
			// Errors while refreshing the menu texts are printed and sent to ACRA's ErrorReporter
			// instead of ending the activity.
			try {
				updateStatusMessages();
			} catch (Exception ex) {
				ex.printStackTrace();
				ErrorReporter.getInstance().handleException(ex);
			}
		} else if (currentState == 2) { // map download
			
		}
	}

	/**
	 * Unregisters the list adapter so it gets no download events while the activity is not in the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		removeDownloadListener();
	}
	
	/**
	 * Deletes one cycle path behind a modal progress dialog, using CyclePathRemover with the path
	 * as its only argument.
	 */
	protected void removeCyclePath(final CyclePath cyclePath) {
		// open process dialog
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(TabbedFavorites.this);
        builder.setTitle(cyclePath.getTitle());
        builder.setShowProgress(true);
        builder.setMessage(R.string.deleting);
        final Dialog dialog = builder.create();
    	dialog.show();
    	
		CyclePathRemover cpr = new CyclePathRemover(getCycleCommonApp().getDBHelper(), new IGenericProgressListener(){
		
			@Override
			public void onStarted() {
			}
		
			@Override
			public void onProgress(long current, long total) {
			}
			
			@Override
			public void onFinished(boolean successful, String error) {
				// Progressbar ausblenden
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// close process dialog
						dialog.dismiss();

						ListView list = (ListView) findViewById(R.id.list);
						if (list != null) {
							((CyclePathCursorAdapter)list.getAdapter()).getCursor().requery();
							list.invalidate();
							// With no rows left, edit mode and the selection are reset and the
							// action bar is emptied, because the Edit action has nothing to act
							// on.
							if (list.getAdapter().getCount() == 0) {
								if (inEditMode) {
									inEditMode = !inEditMode;
									checkboxes.clear();
								}
								getActionBarController().clear();
							}
						}
					}
				});
			}
		}, getApplicationContext());
		
		cpr.execute(new CyclePath[] {cyclePath});
	}
	
	/**
	 * Counterpart of addDownloadListener; it does nothing when no list view is currently inflated,
	 * such as on the menu page.
	 */
	protected void removeDownloadListener() {
		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null) {
			CyclePathCursorAdapter cyclePathCursorAdapter = (CyclePathCursorAdapter)listView.getAdapter();
			getCycleCommonApp().removeDownloadListener(cyclePathCursorAdapter);
		}
	}
	
	/**
	 * Persists the path under its new title, then refreshes the list the same way a batch delete
	 * does.
	 */
	private void renameCyclePath(CyclePath cyclePath) {
		getCycleCommonApp().getDBHelper().insertOrUpdateCyclePath(cyclePath);

		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null && listView.getAdapter() != null) {
			// The selection is cleared and the delete bar hidden, since the rename was started
			// from a one-item selection that is now done.
			checkboxes.clear();
			findViewById(R.id.cycle_paths_delete_view).setVisibility(View.GONE);
			((CyclePathCursorAdapter) listView.getAdapter()).getCursor().requery();
			// An empty list after requery leaves edit mode and clears the action bar; otherwise
			// edit mode stays on.
			if (listView.getAdapter().getCount() == 0) {
				if (inEditMode) {
					inEditMode = !inEditMode;
				}
				getActionBarController().clear();
			}
		}		
	}	
	
	/**
	 * Menu for one own route. "Delete" is always item 0, and "Rename" is added as item 1 only for
	 * paths that are not official, so which == 1 can arrive only for own paths.
	 */
	private void showEditCyclePathContextMenu(final CyclePath cyclePath) {
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this);
		builder.setTitle(cyclePath.getTitle());
		
		TextView tv = new TextView(getApplicationContext());
		tv.setText(R.string.delete);
		tv.setPadding(10, 0, 0, 10);
		builder.addListItem(tv, true);
		
		if (!cyclePath.isOfficialCyclePath()) {
			TextView renameTv = new TextView(getApplicationContext());
			renameTv.setText(R.string.rename);
			renameTv.setPadding(10, 0, 0, 10);
			builder.addListItem(renameTv, true);
		}
		
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The item index decides the action, matching the order in which the items were
				// added above.
				if (which == 0 /*delete*/) {
					removeCyclePath(cyclePath);
				} else if (which == 1 /*rename*/) {
					// open rename dialog
		    		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(TabbedFavorites.this);
			        builder.setTitle(R.string.rename);
			        LinearLayout layout = new LinearLayout(TabbedFavorites.this);
			    	TabbedFavorites.this.getLayoutInflater().inflate(R.layout.rename_cyclepath, layout);
			    	builder.setContentView(layout);
			    	final EditText rename = (EditText)layout.findViewById(R.id.rename_cycle_path_edittext);
			    	rename.setText(cyclePath.getTitle());
			    	
			        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	dialog.dismiss();
			            	cyclePath.setTitle(rename.getText().toString());
		        			renameCyclePath(cyclePath);
			            }
			        });
			        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener(){
			            @Override
			            public void onClick(DialogInterface dialog, int which)
			            {
			                dialog.dismiss();
			            }
			        });
			        
			        builder.create().show();
				}
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Moves to the menu state and resets the list state. The adapter is unregistered, edit mode
	 * and selection are cleared, and the action bar is emptied, because updateActionbar adds an
	 * action only in the list state.
	 */
	private void switchToMenu() {
		currentState = 0; // menu
		removeDownloadListener();
		
		inEditMode = false;
		checkboxes.clear();
		updateActionbar();
		
		// The container is emptied before inflating so the previous page's views do not stay next
		// to the menu.
		LinearLayout layout = (LinearLayout)findViewById(R.id.routing_activity_content);
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_favorites_menu, layout);
		
		TextView myCyclePaths = (TextView)findViewById(R.id.owncyclepaths_menu_my_cyclepaths);
		myCyclePaths.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each menu entry sets listType before switchToList, which chooses the list
				// builder from it.
				listType = CyclePathDBHelper.LIST_SAVED_OFFICIAL; // saved official cycle paths
				switchToList(inEditMode);
			}
		});
		
		TextView myCycleRoutes = (TextView)findViewById(R.id.owncyclepaths_menu_my_routes);
		myCycleRoutes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listType = CyclePathDBHelper.LIST_OWN; // own cycle routes
				switchToList(inEditMode);
			}
		});		
		
		// These icons are optional: getIdentifier returns 0 when no drawable has that name, and
		// then the entry keeps its default look. The right-hand arrow is set only together with
		// the left icon.
		int resId = getResources().getIdentifier("favourites_menu_cyclepaths_entry", "drawable", getPackageName());
		if (resId > 0) {
			myCyclePaths.setCompoundDrawablesWithIntrinsicBounds(resId, 0, R.drawable.arrow_right, 0);
		}
		
		resId = getResources().getIdentifier("favourites_menu_routing_entry", "drawable", getPackageName());
		if (resId > 0) {
			myCycleRoutes.setCompoundDrawablesWithIntrinsicBounds(resId, 0, R.drawable.arrow_right, 0);
		}
		
		// The pending-download notice and the storage summary are filled in once the menu views
		// exist.
		try {
			updateStatusMessages();
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorReporter.getInstance().handleException(ex);
		}
		
		// The map download entry is looked up by name and wired only when the inflated layout
		// defines that id.
		resId = getResources().getIdentifier("owncyclepaths_menu_downloadMaps", "id", getPackageName());
		if (resId > 0) {
			TextView downloadMaps = (TextView)findViewById(resId);
			downloadMaps.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchToMapDownload();
				}
			});
		}
	}
		
	/**
	 * Builds the list for the current listType with the given edit mode; the list helper is
	 * created on first use and reused after that.
	 */
	protected void switchToList(boolean editMode) {
		super.switchToList();
		
		if (cyclePathListsHelper == null) {
			cyclePathListsHelper = new CyclePathListsHelper();
		}
		if (listType == CyclePathDBHelper.LIST_OWN) {
			switchToOwnCycleRoutesList(editMode);
		} else if (listType == CyclePathDBHelper.LIST_SAVED_OFFICIAL) {
			switchToSavedOfficialCyclepathsList(editMode);
		}
		
		// Registered after the list is built, so the adapter that receives download events is the
		// one now shown.
		addDownloadListener();
		
		ListView listView = (ListView) findViewById(R.id.list);
		if (listView != null && listView.getAdapter() != null) {
			// An empty list has its action bar refreshed again here, which leaves it with no Edit
			// action.
			if (listView.getAdapter().getCount() == 0) {
				updateActionbar();
			}
		}
	}
	
	/**
	 * Shows the offline map page: zoom levels to choose, a size estimate, and buttons to download
	 * or delete stored map tiles.
	 */
	protected void switchToMapDownload() {
		currentState = 2; // map download
		updateActionbar();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.routing_activity_content);
		layout.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_favorites_mapdownload, layout);
		
		// OfflineMapDownload supplies one view per zoom level with its checked state and writes
		// its size estimate into the given text view.
		final OfflineMapDownload omd = new OfflineMapDownload(this, (TextView)layout.findViewById(R.id.mapdownload_estimate_size));
		
		// insert zoom levels
		LinearLayout zoomLevelList = (LinearLayout)layout.findViewById(R.id.mapdownload_zoomlevel_list);
		// A full-width, 1-pixel-high line is added after each zoom level row as a separator; every
		// separator shares these layout params.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		for (TextView tv : omd.getZoomLevelViews()) {
			zoomLevelList.addView(tv);
			ImageView separator = new ImageView(this);
			separator.setBackgroundColor(0xFFC1C1C1); // #C1C1C1
			separator.setLayoutParams(params);
			zoomLevelList.addView(separator);
		}

		Button downloadButton = (Button)layout.findViewById(R.id.download_maps_button);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (omd.getZoomLevelViews().size() > 0)
				{
					// find highest set level
					int index = -1;
					// Scans from the highest zoom index down and takes the first level that is
					// checked and not recorded as saved under "saved_zoomlevel" plus its index.
					// For example, with three levels checked as true, true, false and
					// saved_zoomlevel1 set to "true", index 2 is unchecked, index 1 is saved, and
					// index 0 is picked.
					for (int i=omd.getZoomLevelViews().size()-1; i>=0; i--)
					{
						boolean saved = false;
						// A missing preference counts as not saved; a present one is parsed with
						// Boolean.valueOf, so any text other than "true" also counts as not saved.
						if (ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i) != null) {
							saved = Boolean.valueOf(ProfileManager.getInstance().getStatePreference("saved_zoomlevel" + i));
						}
						if (omd.getZoomLevelCheckedStates().get(i) == true && saved == false)
						{
							index = i;
							break;
						}
					}
					
					// Nothing checked, or every checked level already saved, leaves index at -1
					// and only shows a toast.
					if (index == -1)
					{
						Toast.makeText(TabbedFavorites.this, R.string.offline_map_downloadnotstarted, Toast.LENGTH_LONG).show();
						
					}
					else
					{
						// open Dialog and start download 
						final int i = index;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
								DisplayMetrics metrics = getResources().getDisplayMetrics();
								
								// The hdpi tile URL is used when it is configured and densityDpi
								// is above 210 and below 300, or is 420 or more. For example, 240
								// and 480 use it, while 160 and 320 keep the default URL.
								if (AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null && ((metrics.densityDpi > 210 && metrics.densityDpi < 300)  || metrics.densityDpi >= 420))
								{
									mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
								}
								String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
								// A new TileManager is built for each download with the chosen
								// base URL and the layer 1 extension.
								final TileManager manager = new TileManager(TabbedFavorites.this, mapBaseUrl, mapExtension, null, true, "map");
								manager.setContext(TabbedFavorites.this);
								
								final ProgressDialog progressDialog = new ProgressDialog(TabbedFavorites.this);
								// The progress dialog runs from 0 to 100 and cannot be dismissed
								// by Back or by touching outside; only its Cancel button stops the
								// tile download.
								progressDialog.setMax(100);
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface progressDialog) {
										// Whichever way the dialog closes, the zoom level views
										// are refreshed so their saved state matches what was
										// downloaded.
										omd.refreshViews();
									}
								});
								progressDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										manager.abortMapTileDownload();
									}
								});
								
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setMessage("");
								progressDialog.setProgress(0);
								progressDialog.show();
								
								// Downloads tiles up to the picked zoom index, and the manager
								// reports its progress through the dialog.
								manager.downloadMapTilesUntilZoomlevel(i, progressDialog);
							}
						});
					}
				}
			}
		});
	
		Button deleteButton = (Button)layout.findViewById(R.id.delete_maps_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// are you sure -> this process takes a long duration
				CustomDialogDesigner.Builder areYouSureBuilder = new CustomDialogDesigner.Builder(TabbedFavorites.this);
				areYouSureBuilder.setMessage(R.string.are_you_sure);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				int px = (int)getResources().getDimension(R.dimen.container_margin);
				params.setMargins(px*2, 0, px, 0);
				TextView areYouSureDescription = new TextView(TabbedFavorites.this);
				areYouSureDescription.setLayoutParams(params);
				areYouSureDescription.setText(R.string.process_takes_time);
				areYouSureBuilder.setAdditionalContentView(areYouSureDescription);
				areYouSureBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface areYouSureDialog, int which) {
						areYouSureDialog.dismiss();
						
						String mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl;
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						// The same density rule as for downloading picks the tile URL, so deletion
						// addresses the same tile set that was downloaded.
						if (AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi != null && ((metrics.densityDpi > 210 && metrics.densityDpi < 300)  || metrics.densityDpi >= 420))
						{
							mapBaseUrl = AppConfig.getInstance().Map_Layer1_BaseUrl_Hdpi;
						}
						
						String mapExtension = AppConfig.getInstance().Map_Layer1_Extension;
						final TileManager manager = new TileManager(TabbedFavorites.this, mapBaseUrl, mapExtension, null, true, "map");
						manager.setContext(TabbedFavorites.this);
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ProgressDialog progressDialog = new ProgressDialog(TabbedFavorites.this);
								// Unlike the download dialog, this one can be cancelled with Back,
								// which aborts the deletion through the cancel listener.
								progressDialog.setCancelable(true);
								progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
									@Override
									public void onDismiss(DialogInterface progressDialog) {
										omd.refreshViews();
									}
								});
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										manager.abortMapTileDeletion();
									}
								});
								progressDialog.setMessage(getString(R.string.deleting));
								progressDialog.show();
							
								final ProgressDialog progressDialogFinal = progressDialog;
								// Deletion runs on its own thread so the UI thread stays free
								// while the progress dialog is showing.
								Thread t = new Thread(new Runnable() {
									
									@Override
									public void run() {
										// The deletion limit is the largest persistent zoom level
										// in AppConfig, starting from 0. For example, {12, 14, 16}
										// gives 16, and an empty array gives 0.
										int max = 0;
										for (int zl : AppConfig.getInstance().CyclePath_PersistentZoomLevels) {
											if (zl > max) {
												max = zl;
											}
										}
										manager.deleteOfflineMapTilesUntilZoomlevel(max, progressDialogFinal);
									}
								});
								t.start();
							}
						});
					}
				});
				areYouSureBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();	
					}
				});
				areYouSureBuilder.create().show();
			}
		});
	}
	
	/**
	 * Builds the own-routes list. A tap selects in edit mode and otherwise opens the route, a long
	 * press opens the delete/rename menu, and checkboxes is shared with the helper.
	 */
	protected void switchToOwnCycleRoutesList(final boolean editMode) {
		addTitleView();
		cyclePathListsHelper.changeDisplayedData(getCycleCommonApp(), cyclePathDownloadUserActions, 0, 
				CyclePathDBHelper.LIST_OWN,
				null, false, (ListView)findViewById(R.id.list),
				new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				// Reads the field rather than the editMode argument, so the check follows the
				// current state of edit mode.
				if (inEditMode) {
		        	editModeItemClickListener(parent, position);
		        } else {
		        	Object cyclePath = parent.getAdapter().getItem(position);
		        	
		        	// With the single-map setting the route opens on the map tab, and the parent
		        	// MainScreen is told which activity it came from; otherwise it opens on the
		        	// routing tab.
		        	if (AppConfig.getInstance().Map_UseOneMap) {
		        		GlobalDataManager.getInstance().saveGlobalValue(GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH, cyclePath);
			        	Intent intent = new Intent(getApplicationContext(), MainScreen.class);
			        	intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/map");
			        	((MainScreen)getParent()).comingActivity = TabbedFavorites.this;
			        	startActivity(intent);
		        	} else {
		        		GlobalDataManager.getInstance().saveGlobalValue(GLOBAL_DATA_MANAGER_KEY_SELECTED_CYCLEPATH, cyclePath);
			        	Intent intent = new Intent(getApplicationContext(), MainScreen.class);
			        	intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");
			        	startActivity(intent);
		        	}
		        }
			}

		}, editMode, new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				CyclePath cyclePath = (CyclePath)parent.getAdapter().getItem(position);
				showEditCyclePathContextMenu(cyclePath);
				return true;
			}

		}, contextMenuEditCyclePathListener, checkChangeListener, checkboxes);
		
		// The no-data view is shown by the ListView whenever the adapter has no rows. Its text is
		// replaced only when the optional string resource exists.
		ListView list = (ListView)findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data)); // empty view if result is 0
		int resId = getResources().getIdentifier("saved_cycle_paths_list_empty_own", "string", getPackageName());
		if (resId > 0) {
			TextView tv = (TextView)findViewById(R.id.cycle_paths_no_data);
			tv.setText(resId);
		}
		updateActionbar();
	}
	
	/**
	 * Builds the saved official paths list, with the same tap handling as the own-routes list but
	 * with a long-press menu that offers only deletion.
	 */
	protected void switchToSavedOfficialCyclepathsList(boolean editMode) {
		addTitleView();
		cyclePathListsHelper.changeDisplayedData(getCycleCommonApp(), cyclePathDownloadUserActions, 0, 
				CyclePathDBHelper.LIST_SAVED_OFFICIAL,
				null, false, (ListView)findViewById(R.id.list),
				new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Uses the editMode value captured when this list was built; every switch of edit
				// mode rebuilds the list through switchToList, so the value matches at that point.
				if (editMode) {
		        	editModeItemClickListener(parent, position);
		        } else {
		        	// With the single-map setting the path opens on the map tab; otherwise it
		        	// opens on the official cycle paths tab, and in both cases it is stored under
		        	// the official key.
		        	if (AppConfig.getInstance().Map_UseOneMap) {
		        		Object cyclePath = parent.getAdapter().getItem(position);
			        	GlobalDataManager.getInstance().saveGlobalValue(GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH, cyclePath);
			        	Intent intent = new Intent(getApplicationContext(), MainScreen.class);
			        	intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/map");
			        	((MainScreen)getParent()).comingActivity = TabbedFavorites.this;
			        	startActivity(intent);
		        	} else {
		        		Object cyclePath = parent.getAdapter().getItem(position);
			        	GlobalDataManager.getInstance().saveGlobalValue(GLOBAL_DATA_MANAGER_KEY_SELECTED_OFFICIAL_CYCLEPATH, cyclePath);
		        		Intent intent = new Intent(getApplicationContext(), MainScreen.class);
		        		intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/officialCyclePaths");
		        		startActivity(intent);
		        	}
		        }
			}
		}, editMode, new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CyclePath cyclePath = (CyclePath)parent.getAdapter().getItem(position);
				CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(TabbedFavorites.this);
				builder.setTitle(cyclePath.getTitle());
				
				TextView tv = new TextView(getApplicationContext());
				tv.setText(R.string.delete);
				builder.addListItem(tv, true);
				
				// The menu has a single entry, so any click deletes the path.
				builder.setOnClickListener(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
							
						removeCyclePath(cyclePath);
					}
				});
				builder.create().show();
				return true;
			}

		}, contextMenuEditCyclePathListener, checkChangeListener, checkboxes);
		
		ListView list = (ListView)findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.cycle_paths_no_data)); // empty view if result is 0
		int resId = getResources().getIdentifier("saved_cycle_paths_list_empty_official", "string", getPackageName());
		if (resId > 0) {
			TextView tv = (TextView)findViewById(R.id.cycle_paths_no_data);
			tv.setText(resId);
		}
		updateActionbar();
	}
		
	/**
	 * Always empties the action bar first. Only in the list state with at least one row does it
	 * add the Edit button, whose selected look mirrors inEditMode.
	 */
	@Override
	void updateActionbar() {
		getActionBarController().clear();

		if (currentState == 1) { // list
			final ListView listView = (ListView) findViewById(R.id.list);
			if (listView != null && listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
				Button editButton = new Button(this.getApplicationContext());
				editButton.setText(R.string.edit);
				editButton.setSelected(inEditMode);
				editButton.setTextColor(getResources().getColor(R.color.actionbar_action_textcolor));
				editButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CyclePathCursorAdapter cyclePathCursorAdapter = (CyclePathCursorAdapter)listView.getAdapter();
						boolean pendingDownloads = false;
						// Edit mode is blocked while a download shown in this list is below 100
						// percent. Download states for paths that are not among the adapter's rows
						// are skipped, so a download in the other list does not block this one.
						Iterator<DownloadState> iter = cyclePathCursorAdapter.getCurrentDownloadStates().iterator();
						while (iter.hasNext()) {
							DownloadState ds = iter.next();
							boolean downloadStateIsRelevant = false;
							for (int i = 0; i < cyclePathCursorAdapter.getCount(); i++) {
								if (ds.getCyclePathId() == cyclePathCursorAdapter.getItemId(i)) {
									downloadStateIsRelevant = true;
									break;
								}
							}
							
							if (ds.progressPercent() < 100 && downloadStateIsRelevant) {
								pendingDownloads = true;
								break;
							}
						}
						
						if (!pendingDownloads) {
							// Flips the flag; leaving edit mode clears the selection, and either
							// way the list is rebuilt to show or hide selection.
							inEditMode = (inEditMode ? !inEditMode : true);
							if (!inEditMode) {
								checkboxes.clear();
							}
						    switchToList(inEditMode);
						} else {
							Toast.makeText(TabbedFavorites.this, getResources().getString(R.string.finish_downloads_first), Toast.LENGTH_LONG).show();
						}
					}
				});
				getActionBarController().addAction(editButton, LinearLayout.LayoutParams.WRAP_CONTENT, false);
			}
		}
	}
	
	/**
	 * Fills the menu's notice and storage texts. The notice comes from the downloader's pending
	 * count, and the storage summary is queried off the UI thread.
	 */
	private void updateStatusMessages() {
		// update infotext for pendingDownloads
		int noOfDownloads = CyclePathDownloader.pendingDownloads();
		String noticeText = null;
		// No notice for 0 pending downloads, the singular text for 1, and for more the plural text
		// with $AMOUNT$ replaced. For example, 3 gives the plural text with "3".
		if (noOfDownloads == 1) {
			noticeText = getString(R.string.favorites_menu_notice_one_pending_download);
		} else if (noOfDownloads > 1) {
			noticeText = getString(R.string.favorites_menu_notice_pending_downloads);
			noticeText = noticeText.replace("$AMOUNT$", String.valueOf(noOfDownloads));
		}
		TextView noticeTextView = (TextView)findViewById(R.id.owncyclepaths_menu_notice_text);
		if (noticeTextView != null) {
			if (noticeText == null) {
				noticeTextView.setVisibility(View.GONE);
			} else {
				noticeTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(noticeText);
			}
		}
		
		// update info about storage, number, size overall
		AsyncTask<Void, Void, TwoReturnValues<Integer, Long>> task = new AsyncTask<Void, Void, TwoReturnValues<Integer, Long>>() {

			@Override
			protected TwoReturnValues<Integer, Long> doInBackground(Void... params) {
				// The count and total size of stored paths come from the database in the
				// background, so the menu does not wait for the query.
				return getCycleCommonApp().getDBHelper().numberOfStoredCyclePahtsAndSize();
			}
			
			@Override
			protected void onPostExecute(TwoReturnValues<Integer, Long> result) {
				// The result is applied only if the screen is still on the menu when the query
				// ends, because the summary view belongs to the menu layout.
				if (currentState == 0) { // menu
					TextView storedCyclePathsInfoView = (TextView)findViewById(R.id.owncyclepaths_menu_stored_cycle_paths_information);
					if (storedCyclePathsInfoView != null) {
						int amount = result.firstValue;
						if (amount == 0) {
							storedCyclePathsInfoView.setText(R.string.saved_cycle_paths_list_empty);
						} else if (amount == 1) {
							// The size is turned into whole decimal megabytes by dividing by 1000
							// twice and truncating. For example, 2,500,000 gives 2.
							int megaBytes =  (int)((float)result.secondValue / 1000f / 1000f);
							String text = getString(R.string.stored_cycle_paths_information_one_cyclepath);
							text = text.replace("$SIZE$", String.valueOf(megaBytes));
							storedCyclePathsInfoView.setText(text);
						} else {
							int megaBytes =  (int)((float)result.secondValue / 1000f / 1000f);
							String text = getString(R.string.stored_cycle_paths_information);
							text = text.replace("$AMOUNT$", String.valueOf(amount));
							text = text.replace("$SIZE$", String.valueOf(megaBytes));
							storedCyclePathsInfoView.setText(text);
						}
					}
				}
			}
		};
		task.execute();
	}
}
