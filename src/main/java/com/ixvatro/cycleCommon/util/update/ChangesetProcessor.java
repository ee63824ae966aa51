package com.ixvatro.cycleCommon.util.update;

import com.ixvatro.cycleCommon.model.Changeset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sums up changesets, oldest first: a path that a later changeset removes is no longer updated,
 * and one that a later changeset brings back is no longer removed. The critical paths are the
 * updated ones that the user saved: their stored tiles belong to the old row.
 */
public class ChangesetProcessor {

	private final List<Changeset> changesets;
	private final Collection<String> savedOfficialIds;
	private final Set<String> updated = new LinkedHashSet<String>();
	private final Set<String> removed = new LinkedHashSet<String>();
	private final List<String> critical = new ArrayList<String>();

	/**
	 * @param changesets oldest first
	 * @param savedOfficialIds official ids of the paths stored for offline use
	 */
	public ChangesetProcessor(List<Changeset> changesets, Collection<String> savedOfficialIds) {
		this.changesets = changesets;
		this.savedOfficialIds = savedOfficialIds;
	}

	public void process() {
		updated.clear();
		removed.clear();
		critical.clear();
		for (Changeset changeset : changesets) {
			for (String id : changeset.getUpdated()) {
				removed.remove(id);
				updated.add(id);
			}
			for (String id : changeset.getRemoved()) {
				updated.remove(id);
				removed.add(id);
			}
		}
		for (String id : updated) {
			if (savedOfficialIds != null && savedOfficialIds.contains(id)) {
				critical.add(id);
			}
		}
	}

	public Iterable<String> getRemoved() {
		return removed;
	}

	public Collection<String> getUpdatedCyclePathIds() {
		return updated;
	}

	public long numberOfUpdatedCyclePaths() {
		return updated.size();
	}

	public Collection<String> getCritical() {
		return critical;
	}
}
