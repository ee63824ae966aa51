package com.ixvatro.cycleCommon.controllers;

import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ixvatro.cycleCommon.lists.CyclePathCursorAdapter;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.ContextMenuEditCyclePath;
import com.ixvatro.cycleCommon.util.storage.CyclePathDownloader;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

import java.util.Set;

/**
 * Fills a list view with one of the lists of cycle paths.
 */
public class CyclePathListsHelper {

	/**
	 * Shows a list of paths in the list view with a new CyclePathCursorAdapter, in place of the one
	 * it had (which stops listening to the downloads).
	 * 
	 * @param selection the row to show first
	 * @param listType CyclePathDBHelper.LIST_OFFICIAL (all official paths), LIST_SAVED_OFFICIAL or
	 *            LIST_OWN (the saved routes)
	 * @param searchText only the paths whose title holds it; null for all
	 * @param searchDescriptions the search text may also be in the description
	 * @param editMode rows show their selection box, checked for the ids in checked
	 */
	public void changeDisplayedData(CycleCommonApp app, CyclePathDownloader.CyclePathDownloadUserActions userActions,
			int selection, int listType, String searchText, boolean searchDescriptions, ListView listView,
			AdapterView.OnItemClickListener itemClickListener, boolean editMode,
			AdapterView.OnItemLongClickListener itemLongClickListener, ContextMenuEditCyclePath contextMenu,
			CompoundButton.OnCheckedChangeListener checkListener, Set<Long> checked) {
		if (listView.getAdapter() instanceof CyclePathCursorAdapter) {
			CyclePathCursorAdapter old = (CyclePathCursorAdapter) listView.getAdapter();
			app.removeDownloadListener(old);
			old.changeCursor(null);
		}
		Cursor cursor = app.getDBHelper().getCyclePaths(listType, searchText, searchDescriptions);
		CyclePathCursorAdapter adapter = new CyclePathCursorAdapter(listView.getContext(), cursor, app.getDBHelper(),
				new ImageLoader(app, app.getImagesCache()), userActions, editMode, contextMenu, checkListener, checked);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		if (selection > 0 && selection < adapter.getCount()) {
			listView.setSelection(selection);
		}
	}
}
