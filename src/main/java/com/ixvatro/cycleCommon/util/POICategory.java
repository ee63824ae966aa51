package com.ixvatro.cycleCommon.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of points of interest that the map shows or hides together, by their drawing classes.
 */
public class POICategory {

	private int index;
	private String name;
	private final List<String> drawingClasses = new ArrayList<String>();
	private boolean visible = true;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The drawing classes of the category; callers add to this list.
	 */
	public List<String> getDrawingClasses() {
		return drawingClasses;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
