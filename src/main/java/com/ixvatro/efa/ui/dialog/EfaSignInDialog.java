/*
 * Builds a two-field dialog whose OK button installs a process-wide java.net.Authenticator that
 * answers the configured host's challenges with the typed name and password.
 */
package com.ixvatro.efa.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.common.util.AppConfig;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Asks for the user name and password of an EFA system that needs HTTP sign-in; from then on the
 * requests to its host answer the server's sign-in challenge with them.
 */
public class EfaSignInDialog extends AlertDialog {

	private final String efaKey;
	private final EditText user;
	private final EditText password;

	public EfaSignInDialog(Context context, String efaKey) {
		super(context);
		this.efaKey = efaKey;
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		// Without a config for the key, the key itself becomes the title.
		setTitle(efa != null ? efa.Label : efaKey);
		LinearLayout fields = new LinearLayout(context);
		fields.setOrientation(LinearLayout.VERTICAL);
		user = new EditText(context);
		user.setHint("Benutzername");
		password = new EditText(context);
		password.setHint("Passwort");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fields.addView(user);
		fields.addView(password);
		setView(fields);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				signIn(user.getText().toString(), password.getText().toString());
			}
		});
		// A null listener makes Cancel only dismiss the dialog, so no authenticator is installed.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}

	void signIn(final String name, final String secret) {
		AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaKey);
		final String host;
		// A missing config or a malformed base URL lands in the catch, and the sign-in then does
		// nothing.
		try {
			host = new URL(efa.BaseUrl).getHost();
		} catch (Exception e) {
			return;
		}
		// setDefault replaces any earlier default for the whole process, so signing in to another
		// system drops these credentials.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Hosts are compared ignoring case, and a challenge from any other host gets null,
				// meaning no credentials.
				if (host.equalsIgnoreCase(getRequestingHost()))
					return new PasswordAuthentication(name, secret.toCharArray());
				return null;
			}
		});
	}
}
