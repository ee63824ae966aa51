package com.ixvatro.common.map.tooltip;

/**
 * One line of a tooltip that can be tapped on its own (e.g. "as origin").
 */
public class TooltipItem {

	private final String text;

	public TooltipItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
