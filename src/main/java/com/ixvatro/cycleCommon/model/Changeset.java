package com.ixvatro.cycleCommon.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One data version of the cycle-path changelog: the official ids of the paths that it added or
 * changed, and of those it removed.
 */
public class Changeset {

	private final int version;
	private final List<String> updated = new ArrayList<String>();
	private final List<String> removed = new ArrayList<String>();

	public Changeset(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public List<String> getUpdated() {
		return updated;
	}

	public List<String> getRemoved() {
		return removed;
	}
}
