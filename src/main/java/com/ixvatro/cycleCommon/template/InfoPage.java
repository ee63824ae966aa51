/*
 * Fills the info screen once, when it is created. The version line takes the installed package's
 * versionName in place of $VERSION$. The feedback entry opens a mail chooser addressed from
 * AppConfig, and each part is hidden when its data is missing.
 */
package com.ixvatro.cycleCommon.template;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.cycleCommon.R;

/**
 * Information about the app: its version, and a mail to the support with the user's feedback.
 */
public class InfoPage extends CycleCommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which find nothing without
		// it.
		setContentView(R.layout.info_page);

		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.info_page_version)).setText(getString(R.string.info_page_version).replace("$VERSION$", version));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version line is hidden instead of being filled.
			findViewById(R.id.info_page_version).setVisibility(View.GONE);
		}

		// A null address means the feedback entry is hidden and gets no click handling.
		final String supportEmail = AppConfig.getInstance().HelpForm_SupportEmail;
		View feedback = findViewById(R.id.info_page_feedback);
		if (supportEmail == null) {
			feedback.setVisibility(View.GONE);
		} else {
			feedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_SENDTO with a mailto URI targets apps that handle mailto links. The
					// subject header is read at tap time and added only when configured.
					Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
					if (AppConfig.getInstance().HelpForm_SupportEmail_Header != null) {
						mail.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getInstance().HelpForm_SupportEmail_Header);
					}
					startActivity(Intent.createChooser(mail, getString(R.string.info_page_feedback)));
				}
			});
		}
	}
}
