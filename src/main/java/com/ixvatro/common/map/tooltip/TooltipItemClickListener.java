package com.ixvatro.common.map.tooltip;

/**
 * Also told when one of a tooltip's items is tapped.
 */
public interface TooltipItemClickListener extends TooltipListener {
	void onTooltipItemClicked(Tooltip source, TooltipItem tooltipItem, int index);
}
