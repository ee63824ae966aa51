/*
 * Routes the WebView's navigation and security callbacks for the app's web screens. Mailto links
 * become a chooser for a send intent, and links containing "tel:" are dropped. Every other URL is
 * reloaded in the same view, with URLs ending in "pdf" wrapped in the docs.google.com viewer. HTTP
 * auth challenges are answered from the active backend's credentials for the realm. SSL errors
 * either proceed silently or open a dialog, depending on the active backend's verifyCertificates
 * flag. When a page finishes with a non-empty title, an optional OnTitleLoadListener is told.
 */
package de.rendavia.mticket.fragment.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

import java.net.URI;

public class EosWebViewClient extends WebViewClient {
    private static final String TAG = EosWebViewClient.class.getSimpleName();
    /**
     * Used to resolve strings, build the SSL dialogs and start the mail chooser.
     */
    private Context mContext;
    /**
     * Optional; while null, page titles are not reported.
     */
    private OnTitleLoadListener mListener;

    public EosWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogCat.v(TAG, "URL: " + url);
        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            String mail = "receiver="+(mailTo.getTo() != null ? mailTo.getTo() : "")+";subject="+(mailTo.getSubject() != null ? mailTo.getSubject() : "")+";";
            createEmail(mail);
        } else if (!url.contains("tel:")) {
            view.loadUrl(modifyUrlToShowPdfIfRequired(url));
        }

        // True tells the WebView the URL was handled here, so it never navigates on its own.
        return true;
    }

    /**
     * Only pieces that split into exactly two parts on "=" are used, so a subject "a=b" is ignored
     * and stays empty, and "Hi;there" is cut to "Hi". A later key overrides an earlier one, and
     * missing keys leave empty strings.
     */
    public void createEmail(String data) {
        String address = "";
        String subject = "";

        String[] splitted = data.split(";");
        for (int i = 0; i < splitted.length; i++) {
            String[] temp = splitted[i].split("=");
            if (temp.length == 2) {
                if (temp[0].equals("receiver"))
                    address = temp[1];

                else if (temp[0].equals("subject"))
                    subject = temp[1];
            }
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        // A one-element address array is sent even when the address is empty.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public String modifyUrlToShowPdfIfRequired(String url) {
        if ("pdf".equals(url.substring(url.length() - 3, url.length()))) {
            if (!url.contains("docs.google.com")) {
                url = "http://docs.google.com/gview?embedded=true&url="+url;
            }
        }
        return url;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        LogCat.v(TAG, "onReceivedHttpAuthRequest host: " + host + " realm: " + "\"" + realm + "\"");
        // Credentials come from whichever backend is active when the challenge arrives, looked up
        // by realm.
        Backend backend = BackendManager.getActiveBackend();
        // The backend's credentials go only to the backend's own host.
        if (host.equals(URI.create(backend.getProtocol() + backend.getHost()).getHost())) {
            Backend.HtaccessData data = backend.getHtaccessData(realm);
            handler.proceed(data.getUsername(), data.getPasswort());
        } else {
            // Any other host gets no credentials, and the request ends without proceeding.
            handler.cancel();
        }
    }

    @Override
    @SuppressLint({"Override", "NewApi"})
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        // With verification off, every SSL error is accepted without asking. Otherwise the user
        // decides in showCertDialog while the handler waits.
        if (BackendManager.getActiveBackend().verifyCertificates() == false) {
            handler.proceed();
        } else {
            showCertDialog(error, handler);
        }
    }

    /**
     * The positive button proceeds and the negative button cancels. The neutral button hands this
     * same builder to showCertInfoDialog so the choice can be offered again.
     */
    void showCertDialog(final SslError error, final SslErrorHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ssl_error_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        String message = mContext.getString(R.string.ssl_error_msg_pre) + "\n";
        message += getErrorMessageFromError(error);

        builder.setMessage(message);

        builder.setPositiveButton(R.string.ssl_error_btn_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.proceed();
            }
        });

        builder.setNegativeButton(R.string.ssl_error_btn_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.cancel();
            }
        });

        builder.setNeutralButton(R.string.ssl_error_btn_neutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // Pressing the neutral button closes this dialog, so only the builder is left to
                // recreate it.
                showCertInfoDialog(error, builder);
            }
        });

        builder.show();
    }

    @SuppressLint("NewApi")
    void showCertInfoDialog(SslError error, final AlertDialog.Builder builder){
        AlertDialog.Builder certBuilder = new AlertDialog.Builder(mContext);
        certBuilder.setTitle(R.string.ssl_cert_title);

        final SslCertificate cert = error.getCertificate();
        StringBuilder message = new StringBuilder();
        message.append(getErrorMessageFromError(error)).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_to)).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_cname)).append("\n");
        message.append(cert.getIssuedTo().getCName()).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_oname)).append("\n");
        message.append(cert.getIssuedTo().getOName()).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_uname)).append("\n");
        message.append(cert.getIssuedTo().getUName()).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_by)).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_cname)).append("\n");
        message.append(cert.getIssuedBy().getCName()).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_oname)).append("\n");
        message.append(cert.getIssuedBy().getOName()).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_uname)).append("\n");
        message.append(cert.getIssuedBy().getUName()).append("\n");

        message.append(mContext.getString(R.string.ssl_cert_validity)).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_at)).append("\n");
        message.append(cert.getValidNotBefore()).append("\n");
        message.append(mContext.getString(R.string.ssl_cert_issued_until)).append("\n");
        message.append(cert.getValidNotAfter());

        certBuilder.setMessage(message.toString());
        certBuilder.setCancelable(true);
        certBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                builder.show();
            }
        });

        certBuilder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.show();
            }
        });

        certBuilder.show();
    }

    @SuppressLint("NewApi")
    String getErrorMessageFromError(SslError error) {
        int primaryError = error.getPrimaryError();

        String message;
        switch (primaryError) {
            case SslError.SSL_NOTYETVALID:
                message = mContext.getString(R.string.ssl_error_msg_not_yet_valid);
                break;
            case SslError.SSL_EXPIRED:
                message = mContext.getString(R.string.ssl_error_msg_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                message = mContext.getString(R.string.ssl_error_msg_id_mismatch);
                break;
            case SslError.SSL_UNTRUSTED:
                message = mContext.getString(R.string.ssl_error_msg_untrusted);
                break;
            default:
                message = mContext.getString(R.string.ssl_error_msg_unknown, primaryError);
                break;
        }

        return message;
    }


    /**
     * Implemented by the web fragments so a page's title can replace their headline.
     */
    public interface OnTitleLoadListener {
        public void onTitleLoad(String headline);
    }

    public void setOnTitleLoadListener(OnTitleLoadListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogCat.v(TAG, "onPageStarted");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Missing or empty titles are skipped, so the current headline stays.
        if (mListener != null && view.getTitle() != null && view.getTitle().length() > 0) {
            mListener.onTitleLoad(view.getTitle());
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only logs; the default handling still runs.
        LogCat.v(TAG, "onReceivedError() code: " + errorCode + " " + description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

}
