/*
 * Feeds a fixed JSON changelog through ChangelogParser and checks what ChangesetProcessor derives
 * from the chosen changesets against a list of saved path ids. parse attaches a listener that
 * appends each onFinished result to the finished list. The changesets in CHANGELOG are listed as
 * versions 3, 1, 2, and the expected results only hold if they are applied in version order.
 */
package com.ixvatro.cycleCommon.util.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.model.Changeset;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The changelog of the cycle-path data and what the updater takes from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CyclePathChangelogTest {

	/**
	 * Traced in version order: 1 updates 101, 102 and 103; 2 updates 102 and 104 and removes 103;
	 * 3 updates 101 and removes 102.
	 */
	private static final String CHANGELOG = "{\"requiredAppVersion\": 20000000, \"dataVersion\": 3, \"changesets\": ["
			+ "{\"version\": 3, \"updated\": [101], \"removed\": [102]},"
			+ "{\"version\": 1, \"updated\": [101, 102, 103], \"removed\": []},"
			+ "{\"version\": 2, \"updated\": [102, 104], \"removed\": [103]}]}";

	/**
	 * JUnit creates a new instance for each test method, so each test sees only the results of its
	 * own parse calls.
	 */
	private final List<Boolean> finished = new ArrayList<Boolean>();

	private ChangelogParser parse(String text) {
		ChangelogParser parser = new ChangelogParser();
		parser.setListener(new IGenericProgressListener() {
			@Override
			public void onStarted() {
			}

			@Override
			public void onProgress(long progress, long total) {
			}

			@Override
			public void onFinished(boolean successful, String error) {
				finished.add(successful);
			}
		});
		// The assertions right after parse rely on the listener having fired before parseChangelog
		// returns.
		parser.parseChangelog(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return parser;
	}

	@Test
	public void changesetsNewerThanTheLocalDataUpdateOnePathAndRemoveAnother() {
		ChangelogParser parser = parse(CHANGELOG);
		assertEquals(Arrays.asList(true), finished);
		// Numeric JSON values are read back as strings.
		assertEquals("20000000", parser.getRequiredAppVersion());
		assertEquals("3", parser.getDataVersion());
		// A null local version selects every changeset; "2" below selects only the newer ones,
		// here the single version 3.
		assertEquals(3, parser.getMostRecentChangesets(null).size());

		List<Changeset> newer = parser.getMostRecentChangesets("2");
		assertEquals(1, newer.size());
		// The second argument holds the saved path ids: 101 is saved and updated, while 102 is
		// saved and removed.
		ChangesetProcessor processor = new ChangesetProcessor(newer, Arrays.asList("101", "102"));
		processor.process();
		assertEquals(Arrays.asList("101"), new ArrayList<String>(processor.getUpdatedCyclePathIds()));
		assertEquals(Arrays.asList("102"), toList(processor.getRemoved()));
		assertEquals(1, processor.numberOfUpdatedCyclePaths());
		// the saved path that changes keeps its tiles under its old row: critical
		assertEquals(Arrays.asList("101"), new ArrayList<String>(processor.getCritical()));
	}

	@Test
	public void laterChangesetsWinOverEarlierOnes() {
		// from scratch: 103 removed in 2 after its update in 1, 102 updated in 2 and removed in 3
		ChangesetProcessor processor = new ChangesetProcessor(parse(CHANGELOG).getMostRecentChangesets(null),
				Arrays.asList("104"));
		processor.process();
		// In list order, version 2 would be applied last and leave 102 updated; applied by
		// version, 3 removes 102 and 2 removes 103 after 1 updated it.
		assertEquals(Arrays.asList("101", "104"), sorted(processor.getUpdatedCyclePathIds()));
		assertEquals(Arrays.asList("102", "103"), sorted(toList(processor.getRemoved())));
		// Only saved paths are critical: 104 is saved and updated, while 101 is updated but not
		// saved.
		assertEquals(Arrays.asList("104"), new ArrayList<String>(processor.getCritical()));

		// A version 4 changeset that updates 103 again overrides its removal in version 2.
		Changeset back = new Changeset(4);
		back.getUpdated().add("103");
		List<Changeset> withReturn = new ArrayList<Changeset>(parse(CHANGELOG).getMostRecentChangesets(null));
		withReturn.add(back);
		processor = new ChangesetProcessor(withReturn, new ArrayList<String>());
		processor.process();
		assertTrue(processor.getUpdatedCyclePathIds().contains("103"));
		assertFalse(toList(processor.getRemoved()).contains("103"));
	}

	@Test
	public void unreadableChangelogFailsWithItsError() {
		// With only dataVersion present, the parse fails, which is reported through
		// onFinished(false) and getLastError.
		ChangelogParser parser = parse("{\"dataVersion\": 3}");
		assertEquals(Arrays.asList(false), finished);
		assertNotNull(parser.getLastError());
	}

	private static List<String> toList(Iterable<String> ids) {
		List<String> list = new ArrayList<String>();
		for (String id : ids) {
			list.add(id);
		}
		return list;
	}

	private static List<String> sorted(java.util.Collection<String> ids) {
		List<String> list = new ArrayList<String>(ids);
		java.util.Collections.sort(list);
		return list;
	}
}
