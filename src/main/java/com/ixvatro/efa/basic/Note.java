/*
 * Represents a service note with header, text, priority, validity window, links and the lines it
 * concerns, and offers static helpers that rank or filter note lists by priority. getPriorityLevel
 * maps priority strings to levels 1 (veryLow) through 5 (veryHigh). getMostImportantNote builds on
 * it directly, while getNotes and hasNotes use it through hasMinimumPriority. equals compares
 * appearance, priority, provider, header, reference link and text, but not lines, links or
 * validity.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

public class Note implements Serializable {
	public static String MINIMUM_ALERT_PRIORITY = "veryLow";

	/**
	 * Inner, non-static class, so each Link instance is tied to an enclosing Note.
	 */
	public class Link implements Serializable {
		private String label;
		private String url;

		public String getLabel() {
			return label;
		}

		public String getUrl() {
			return url;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setUrl(String url) {
			this.url = url;
		}

	}

	/**
	 * Returns null for a null or empty list. A later note replaces the pick only when its level is
	 * strictly higher, so on ties the earliest stays; example levels [3, 5, 5] pick the first 5.
	 */
	public static Note getMostImportantNote(ArrayList<Note> notes) {
		Note ret = null;
		if (notes == null)
			return null;
		for (Note n : notes) {
			if (ret == null) {
				ret = n;
				continue;
			}

			if (getPriorityLevel(ret.getPriority()) >= getPriorityLevel(n.getPriority()))
				continue;

			ret = n;
		}
		return ret;
	}

	public static ArrayList<Note> getNotes(ArrayList<Note> notes, String level) {
		ArrayList<Note> ret = new ArrayList<Note>();
		if (notes == null)
			return ret;
		for (Note n : notes) {
			if (!hasMinimumPriority(n, level))
				continue;
			ret.add(n);
		}
		return ret;
	}

	/**
	 * Unknown strings give -1, which is below every known level.
	 */
	public static int getPriorityLevel(String priority) {
		int ret = -1;
		if (priority.equals("veryLow"))
			ret = 1;
		else if (priority.equals("low"))
			ret = 2;
		else if (priority.equals("normal"))
			ret = 3;
		else if (priority.equals("high"))
			ret = 4;
		else if (priority.equals("veryHigh"))
			ret = 5;
		return ret;
	}

	/**
	 * An unknown minimum gives -1, so every note passes. Example: minimum "low" (2) against a note
	 * with an empty priority, read as normal (3), returns true.
	 */
	public static boolean hasMinimumPriority(Note note, String minimumPriority) {
		int minLevel = getPriorityLevel(minimumPriority);

		// notes without a priority count as "normal"
		String np = "normal";
		if (note.getPriority() != null && note.getPriority().length() > 0)
			np = note.getPriority();
		int current = getPriorityLevel(np);
		return current >= minLevel;
	}

	/**
	 * Stops at the first note that meets the minimum; returns false for a null or empty list.
	 */
	public static boolean hasNotes(ArrayList<Note> notes, String minimumPriority) {

		boolean ret = false;
		if (notes == null)
			return ret;
		for (Note note : notes) {
			if (Note.hasMinimumPriority(note, minimumPriority)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	private String appearance = null;
	private final ArrayList<Line> concernedLines = new ArrayList<Line>();
	/**
	 * header, referenceLink and text start as empty strings, which lets equals call equals on them
	 * without a null check while they stay unset.
	 */
	private String header = "";
	private final ArrayList<Link> links = new ArrayList<Link>();
	private Odv location = null;
	private String mapSymbolType = null;
	/**
	 * The default priority, so a fresh note ranks as level 3.
	 */
	private String priority = "normal";
	private String provider = null;
	private String referenceLink = "";
	private String text = "";
	/**
	 * validFrom and validUntil stay -1 until they are set.
	 */
	private long validFrom = -1L;
	private long validUntil = -1L;

	public void addConcernedLine(Line line) {
		concernedLines.add(line);
	}

	/**
	 * For appearance, priority and provider, both sides must be null or both non-null and equal;
	 * the first two checks of each group reject a null on only one side.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Note))
			return false;
		Note note = (Note) obj;
		if (!(getAppearance() != null || note.getAppearance() == null))
			return false;
		if (!(getAppearance() == null || note.getAppearance() != null))
			return false;
		if (!(getAppearance() == null || note.getAppearance() == null || getAppearance().equals(note.getAppearance())))
			return false;

		if (!(getPriority() != null || note.getPriority() == null))
			return false;
		if (!(getPriority() == null || note.getPriority() != null))
			return false;
		if (!(getPriority() == null || note.getPriority() == null || getPriority().equals(note.getPriority())))
			return false;

		if (!(getProvider() != null || note.getProvider() == null))
			return false;
		if (!(getProvider() == null || note.getProvider() != null))
			return false;
		if (!(getProvider() == null || note.getProvider() == null || getProvider().equals(note.getProvider())))
			return false;

		if (!getHeader().equals(note.getHeader()))
			return false;
		if (!getReferenceLink().equals(note.getReferenceLink()))
			return false;
		if (!getText().equals(note.getText()))
			return false;
		return true;
	}

	public String getAppearance() {
		return appearance;
	}

	public ArrayList<Line> getConcernedLines() {
		return concernedLines;
	}

	public String getHeader() {
		return header;
	}

	public ArrayList<Link> getLinks() {
		return links;
	}

	public Odv getLocation() {
		return location;
	}

	public String getMapSymbolType() {
		return mapSymbolType;
	}

	public String getPriority() {
		return priority;
	}

	public String getProvider() {
		return provider;
	}

	public String getReferenceLink() {
		return referenceLink;
	}

	public String getText() {
		return text;
	}

	public long getValidFrom() {
		return validFrom;
	}

	public long getValidUntil() {
		return validUntil;
	}

	/**
	 * True when some concerned line matches both name and direction exactly; every concerned
	 * line's name and direction are dereferenced, so they must be set.
	 */
	public boolean isLineConcerned(String name, String dir) {
		for (Line l : this.getConcernedLines()) {
			if (!l.getName().equals(name))
				continue;
			if (!l.getDirection().equals(dir))
				continue;
			return true;
		}
		return false;
	}

	public void setAppearance(String app) {
		appearance = app;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setLocation(Odv location) {
		this.location = location;
	}

	public void setMapSymbolType(String type) {
		mapSymbolType = type;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setReferenceLink(String link) {
		referenceLink = link;
	}

	public void setText(String txt) {
		text = txt;
	}

	public void setValidFrom(long vf) {
		validFrom = vf;
	}

	public void setValidUntil(long validUntil) {
		this.validUntil = validUntil;
	}

}
