/*
 * Shows what can be done with an inn. Open web page appears only when the inn is a CyclePathPoint
 * with a non-empty URL; as origin and as destination always appear. Each item added through
 * addAction also appends its action key to actions, so the tapped position finds the key. For
 * origin or destination, a tagged copy of the inn is stored as the global value
 * SelectedOdvFromMap, and MainScreen is started with the action for the routing tab.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.model.CyclePathPoint;
import com.ixvatro.cycleCommon.template.MainScreen;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user can do with a cycle-friendly inn on the map: open its web page, or plan a route
 * from or to it (in the routing tab, like a point chosen on the map).
 */
public class OdvInnInstanceQuickActionsDialog {

	private final Activity activity;

	public OdvInnInstanceQuickActionsDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(final Odv inn) {
		// Any other Odv type has no URL, so it gets only the two route actions.
		final String url = inn instanceof CyclePathPoint ? ((CyclePathPoint) inn).getUrl() : null;
		final List<String> actions = new ArrayList<String>();
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(activity);
		builder.setTitle(inn.getName());
		if (inn.getPlaceName() != null) {
			builder.setSubTitle(inn.getPlaceName());
		}
		if (url != null && url.length() > 0) {
			addAction(builder, actions, "url", R.string.inn_open_website);
		}
		addAction(builder, actions, "TAG_ORIGIN", R.string.as_origin);
		addAction(builder, actions, "TAG_DESTINATION", R.string.as_destination);
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String action = actions.get(which);
				if ("url".equals(action)) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// The tag is added to a copy, not to inn; the key TAG_ORIGIN or
					// TAG_DESTINATION tells the receiver which end the point is.
					Odv point = inn.copy();
					point.addTag(action);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedOdvFromMap", point);
					Intent intent = new Intent(activity.getApplicationContext(), MainScreen.class);
					intent.setAction("com.ixvatro.cycleCommon.change_current_tab_action/routing");
					activity.startActivity(intent);
				}
			}
		});
		builder.setCloseButtonText(R.string.close);
		builder.create().show();
	}

	private void addAction(CustomDialogDesigner.Builder builder, List<String> actions, String action, int text) {
		TextView item = new TextView(activity);
		item.setText(text);
		builder.addListItem(item, true);
		// The item and its key are added together, so which indexes actions correctly.
		actions.add(action);
	}
}
