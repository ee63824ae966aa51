/*
 * Reads a whole changelog stream, parses it as JSON and keeps the required app version, the data
 * version and the changesets sorted by version. The outcome goes to the optional listener, on the
 * calling thread. After a parse, getMostRecentChangesets returns the changesets newer than a local
 * version. A parse that fails partway keeps the fields it had set so far.
 */
package com.ixvatro.cycleCommon.util.update;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.model.Changeset;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the cycle-path changelog, a JSON object:
 * {"requiredAppVersion": 20000000, "dataVersion": 3,
 *  "changesets": [{"version": 1, "updated": [101], "removed": []}, ...]}
 * and tells the listener when it is done.
 */
public class ChangelogParser {

	private IGenericProgressListener listener;
	/**
	 * Set by a failed parse and not cleared by a later successful one.
	 */
	private Throwable lastError = null;
	private String requiredAppVersion = null;
	private String dataVersion = null;
	/**
	 * Kept sorted by version, so getMostRecentChangesets returns its result oldest first.
	 */
	private final List<Changeset> changesets = new ArrayList<Changeset>();

	public void setListener(IGenericProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Parses the changelog on the calling thread; the listener's onFinished tells whether it could
	 * be read.
	 */
	public void parseChangelog(InputStream in) {
		if (listener != null) {
			listener.onStarted();
		}
		boolean successful = false;
		try {
			byte[] data = HttpRequest.readStreamToArray(in);
			if (data == null) {
				throw new IllegalArgumentException("changelog not readable");
			}
			JSONObject changelog = new JSONObject(new String(data, "UTF-8"));
			// A missing key, or one that can't be read as a number, sends the parse to the catch;
			// the number is kept as decimal text, so 20000000 becomes "20000000".
			requiredAppVersion = String.valueOf(changelog.getLong("requiredAppVersion"));
			dataVersion = String.valueOf(changelog.getLong("dataVersion"));
			// Cleared, so a second parse replaces the list instead of adding to it.
			changesets.clear();
			JSONArray list = changelog.getJSONArray("changesets");
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Changeset changeset = new Changeset(item.getInt("version"));
				// optJSONArray gives null for a missing key, which addIds skips, so either list
				// may be left out.
				addIds(item.optJSONArray("updated"), changeset.getUpdated());
				addIds(item.optJSONArray("removed"), changeset.getRemoved());
				changesets.add(changeset);
			}
			// Sorts by ascending version: versions 3, 1, 2 become 1, 2, 3.
			Collections.sort(changesets, new Comparator<Changeset>() {
				@Override
				public int compare(Changeset a, Changeset b) {
					return Integer.compare(a.getVersion(), b.getVersion());
				}
			});
			successful = true;
		} catch (Exception e) {
			// Any exception (JSON, encoding or the unreadable stream) becomes a failed result.
			lastError = e;
		}
		if (listener != null) {
			// On failure the message is the exception's toString.
			listener.onFinished(successful, successful ? null : String.valueOf(lastError));
		}
	}

	private static void addIds(JSONArray ids, List<String> to) throws org.json.JSONException {
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				to.add(String.valueOf(ids.getLong(i)));
			}
		}
	}

	public Throwable getLastError() {
		return lastError;
	}

	public String getRequiredAppVersion() {
		return requiredAppVersion;
	}

	public String getDataVersion() {
		return dataVersion;
	}

	/**
	 * The changesets newer than the local data version, oldest first; all of them when there is no
	 * local version (or it is no number).
	 */
	public List<Changeset> getMostRecentChangesets(String localDataVersion) {
		// With no usable local version, MIN_VALUE lets every changeset pass the comparison below.
		int local = Integer.MIN_VALUE;
		if (localDataVersion != null) {
			try {
				// " 2 " trims to 2, so of versions 1, 2 and 3 only 3 is returned.
				local = Integer.parseInt(localDataVersion.trim());
			} catch (NumberFormatException e) {
				local = Integer.MIN_VALUE;
			}
		}
		List<Changeset> result = new ArrayList<Changeset>();
		for (Changeset changeset : changesets) {
			// Strictly greater: a changeset equal to the local version is left out.
			if (changeset.getVersion() > local) {
				result.add(changeset);
			}
		}
		return result;
	}
}
