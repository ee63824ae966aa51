/*
 * Lists the map types that have a map configuration and marks the stored one with a checked box. A
 * tap stores the chosen type and switches the map to it at once. The types list is filled in step
 * with the list items, so the tapped position indexes into it.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CycleMapController;
import com.ixvatro.cycleCommon.template.CycleCommonApp;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.ui.CycleMap;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the map type (street map, city map, aerial) among those the app has a
 * configuration for. The choice is shown at once and kept (preference prefs_key_map_type).
 */
public class MapTypeSwitchDialog {

	private static final String MAP_TYPE = "prefs_key_map_type";

	private final Activity activity;
	private final CycleMap cycleMap;

	public MapTypeSwitchDialog(Activity activity, CycleMap cycleMap, CycleMapController controller) {
		this.activity = activity;
		this.cycleMap = cycleMap;
	}

	public void show() {
		// A missing preference counts as map.
		String current = ProfileManager.getInstance().getMyPreferences().getString(MAP_TYPE, "map");
		final List<String> types = new ArrayList<String>();
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(R.string.map_type_title);
		// allTypes and names are parallel arrays: the same index gives a type and its label.
		String[] allTypes = { "map", "sat", "hyb" };
		int[] names = { R.string.mapview, R.string.satelliteview, R.string.hybridview };
		for (int i = 0; i < allTypes.length; i++) {
			// A type without a configuration is skipped both as an item and in types, which keeps
			// their positions aligned; e.g. with no sat configuration, tapping the second item
			// picks hyb.
			if (CycleCommonApp.getMapConfig(allTypes[i]) == null) {
				continue;
			}
			types.add(allTypes[i]);
			TextView item = new TextView(activity);
			item.setText(names[i]);
			builder.addListItem(item, allTypes[i].equals(current) ? R.drawable.check_box_on_green : R.drawable.check_box_off, true, true);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String type = types.get(which);
				ProfileManager.getInstance().getMyPreferences().edit().putString(MAP_TYPE, type).commit();
				cycleMap.setMapType(type, true);
			}
		});
		builder.setCloseButtonText(R.string.close);
		builder.create().show();
	}
}
