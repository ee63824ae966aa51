/*
 * Adds the image of the elevation profile above the figures of the parent dialog. addContent adds
 * the image view first, but only when the path has elevation data with an image path. It then lets
 * the parent add its rows below the image.
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.template.CycleCommonActivity;
import com.ixvatro.cycleCommon.util.storage.ImageLoader;

/**
 * The elevation figures of a cycle path below the image of its profile
 * (CyclePaths_ElevationProfileImagesBaseUrl + the profile's image path).
 */
public class ElevationProfileImageDialog extends ElevationProfileDialog {

	public ElevationProfileImageDialog(CycleCommonActivity activity, CyclePath cyclePath) {
		super(activity, cyclePath);
	}

	@Override
	protected void addContent(LinearLayout content) {
		if (cyclePath.getElevationData() != null && cyclePath.getElevationData().getElevationUrl() != null) {
			ImageView image = new ImageView(activity);
			image.setAdjustViewBounds(true);
			// The image fills the width, and its height follows from its bounds because
			// setAdjustViewBounds is on.
			content.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// The image is fetched through an ImageLoader with the app's image cache; its address
			// is the configured base URL followed by the image path.
			new ImageLoader(activity, activity.getCycleCommonApp().getImagesCache()).displayImage(
					AppConfig.getInstance().CyclePaths_ElevationProfileImagesBaseUrl + cyclePath.getElevationData().getElevationUrl(), image, 0,
					null);
		}
		super.addContent(content);
	}
}
