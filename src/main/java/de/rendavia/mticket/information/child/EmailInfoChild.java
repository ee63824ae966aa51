package de.rendavia.mticket.information.child;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.helper.Helper;
import de.rentero.mobile.android.mvv.R;

/**
 * This class is a {@link InfoChild InfoChild} which presents a e-mail programs starts.
 *
 * With execution, a dialog is shown to choose the e-mail program.
 *
 * Note: subject and recipient could be set by the given
 * param emailData as String
 *
 * @see InfoChild
 */
public class EmailInfoChild extends InfoChild {

    /**
     * Format is "key=value" pairs separated by ";". Only the keys receiver and subject are read.
     */
    private final String emailData;

    public EmailInfoChild(int name, String emailData) {
        this(name, emailData, false);
    }

    public EmailInfoChild(int name, String emailData, boolean requiresLogin) {
        super(name, requiresLogin);
        this.emailData = emailData;
    }

    @Override
    public void onAction(Fragment fragment) {
        String receiver = "";
        String subject = "";

        // "receiver=%s;subject=%s %s" gives receiver "%s" and subject "%s %s". Pairs that do not
        // split into exactly two parts are skipped, and so are unknown keys. For a repeated key
        // the last value wins.
        String[] dataArr = emailData.split(";");
        for (int i = 0; i < dataArr.length; i++) {
            String[] tmp = dataArr[i].split("=");
            if (tmp.length == 2) {
                if (tmp[0].equals("receiver")) {
                    receiver = tmp[1];
                } else if (tmp[0].equals("subject")) {
                    subject = tmp[1];
                }
            }
        }

        Activity activity = fragment.getActivity();
        // The feedback URL resource fills the first %s placeholder of receiver.
        String feedbackUrl = activity.getResources().getString(R.string.feedback_url);

        // Complete placeholders
        receiver = String.format(receiver, feedbackUrl);
        String appVersion = Helper.getMobileTicketVersionName(activity);
        String appName = Helper.getMobileTicketAppName(activity);
        // Subject placeholders take the app name first, then the version. "%s %s" becomes "name
        // version".
        subject = String.format(subject, appName, appVersion);

        // Send message
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{receiver});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The chooser lets the user pick a mail app on every send.
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

}
