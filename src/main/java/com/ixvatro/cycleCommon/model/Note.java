package com.ixvatro.cycleCommon.model;

import java.io.Serializable;

/**
 * A titled note on an official cycle path, such as a closure.
 */
@SuppressWarnings("serial")
public class Note implements Serializable {

	private final String title;
	private final String text;

	public Note(String title, String text) {
		this.title = title;
		this.text = text;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
