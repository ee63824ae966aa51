package com.ixvatro.cycleCommon.model;

import java.io.Serializable;

/**
 * A region (town or district) that an official cycle path passes.
 */
@SuppressWarnings("serial")
public class Region implements Serializable {

	private final String name;

	public Region(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
