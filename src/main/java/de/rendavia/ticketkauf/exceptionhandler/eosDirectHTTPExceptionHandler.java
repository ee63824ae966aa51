/*
 * Reports uncaught exceptions by posting the stack trace as JSON to the active backend's crash
 * report URL. uncaughtException returns at once when the backend turns reporting off. Otherwise it
 * prints the trace into a string, wraps it in a CrashReport, serializes it with Gson, and sends it
 * with a User-Agent built by getUserAgent from package and device data. It does not pass the
 * exception on itself, so that is left to a caller such as the composite handler.
 */
package de.rendavia.ticketkauf.exceptionhandler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import com.google.gson.Gson;

import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.requestclient.HttpClientProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class eosDirectHTTPExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext;

    public eosDirectHTTPExceptionHandler(Context context) {

        mContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // first test if we want to report crash events
        if (!BackendManager.getActiveBackend().reportCrash())
            return;

        // Sending crash report over HTTP //

        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);

        try {

            ex.printStackTrace(printWriter);

            // get stack trace
            String stacktrace = result.toString();
            printWriter.close();

            // build crash report object
            CrashReport crashReport = new CrashReport();
            // Gson skips null fields by default, so after wrapping the body holds only the report,
            // e.g. {"crashReport":{"report":"..."}}.
            crashReport.setReportHeadline(null);
            crashReport.setReport(stacktrace);
            crashReport.setUserMessage(null);
            crashReport.setUserMail(null);

            // JSON encode crash report object
            Gson gson = new Gson();
            String json = gson.toJson(crashReport);

            // create httpClient
            DefaultHttpClient httpClient = HttpClientProvider.getHttpClient();
            // create post method
            HttpPost httpPost = new HttpPost(BackendManager.getActiveBackend().getCrashReportUrl());
            // add headers
            httpPost.setHeader("User-Agent", getUserAgent());
            // add application/json string entity (the JSON encoded crash report object) to http request
            json = "{\"crashReport\":" + json + "}";

            StringEntity entity = new StringEntity(HttpClientProvider.convertData(json));
            httpPost.setEntity(entity);
            // The crash may occur on the main thread, where a StrictMode policy can forbid network
            // access; the current policy is copied with network permitted just before the request.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
            httpClient.execute(httpPost);

        } catch (Exception e) {

            // Any Exception while building or sending the report is only printed, so it does not
            // escape the handler.
            e.printStackTrace();
        }
    }

    private String getUserAgent() {

        String userAgentString = "";
        String packageNameString = "";
        String packageVersionString = "";

        try {

            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

            // On success the agent starts with a space, then the package name, a slash and the
            // version name; if the package is not found both stay empty and the string begins at "
            // (Android: ".
            packageNameString = " " + packageInfo.packageName + "/";
            packageVersionString = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        userAgentString += packageNameString;
        userAgentString += packageVersionString;

        userAgentString += " (Android: ";

        userAgentString += Build.VERSION.RELEASE + "; ";
        userAgentString += Build.MANUFACTURER + "; ";
        userAgentString += Build.MODEL + "; ";

        userAgentString += Build.VERSION.INCREMENTAL + ")";

        return userAgentString;
    }
}
