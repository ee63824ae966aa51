package com.ixvatro.cycleCommon.model;

import java.io.Serializable;

/**
 * A titled section of an official cycle path's description.
 */
@SuppressWarnings("serial")
public class Description implements Serializable {

	private final String title;
	private final String text;

	public Description(String title, String text) {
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
