package com.ixvatro.cycleCommon.model;

import java.io.Serializable;

/**
 * A web link of an official cycle path.
 */
@SuppressWarnings("serial")
public class Link implements Serializable {

	private final String title;
	private final String url;

	public Link(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
