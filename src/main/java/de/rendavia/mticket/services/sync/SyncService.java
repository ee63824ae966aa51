/*
 * Base for services that sync data and keep the time of the last successful sync in a preference
 * chosen by the subclass. A subclass does its work and then calls handleIntent here, which stores
 * the current time. A missing value marks the first sync. On failure, the response and status code
 * of any sync or download request still held in the fields are added to the reply.
 */
package de.rendavia.mticket.services.sync;

import android.content.Intent;
import android.os.Bundle;

import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Preferences.PrefLabel;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.util.Calendar;

public abstract class SyncService extends BaseHttpService {

	private PrefLabel mPrefLabel;
	protected BaseHttpRequest<?> mSyncRequest;
	protected BaseHttpRequest<?> mDownloadRequest;

	public SyncService(String name, PrefLabel sharedPrefSyncDateLabel) {
		super(name);
		mPrefLabel = sharedPrefSyncDateLabel;
	}

	@Override
	protected void handleIntent(Intent intent) throws Exception {
		Calendar currentTime = ServiceUtils.getCurrentCalendar(getApplicationContext());
		updateLastSyncDateOnSharedPrefs(currentTime);
	}

	/**
	 * True when no sync time has been stored, because readLong then falls back to -1.
	 */
	protected boolean isFirstSync() {
		return getLastSyncDate() < 0;
	}

	protected long getLastSyncDate() {
		return Preferences.readLong(getApplicationContext(), mPrefLabel, -1L);
	}

	protected void updateLastSyncDateOnSharedPrefs(Calendar calendar) {
		Preferences.saveLong(getApplicationContext(), mPrefLabel, calendar.getTimeInMillis());
	}

	@Override
	protected Bundle doInCaseofException(Exception e, Bundle resultData) {
		// ManifestSyncService sets each field to null once its request returns, so a non-null
		// field means the exception came while that request ran. If both are set, the download's
		// response and code are written last and win.
		if (mSyncRequest != null && mSyncRequest.getResponse() != null) {
			resultData.putParcelable(RESPONSE, mSyncRequest.getResponse());
			int code = mSyncRequest.getResponse().getHttpResponseStatus().getStatusCode();
			resultData.putInt(RESPONSE_CODE, code);
		}
		if (mDownloadRequest != null && mDownloadRequest.getResponse() != null) {
			resultData.putParcelable(RESPONSE, mDownloadRequest.getResponse());
			int code = mDownloadRequest.getResponse().getHttpResponseStatus().getStatusCode();
			resultData.putInt(RESPONSE_CODE, code);
		}

		return super.doInCaseofException(e, resultData);
	}

}
