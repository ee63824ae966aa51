package com.ixvatro.common.map.tooltip;

/**
 * Told when a map tooltip opens and when it is tapped.
 */
public interface TooltipListener {
	void onTooltipClicked(Tooltip source);

	void onTooltipOpened(Tooltip source);
}
