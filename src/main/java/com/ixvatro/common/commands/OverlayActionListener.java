package com.ixvatro.common.commands;

import com.ixvatro.common.ui.views.OverlayView;

/**
 * Told by an overlay view when it wants to be closed and when one of its commands was triggered.
 */
public interface OverlayActionListener {
	void onCloseOverlay(OverlayView view);

	void onCommandTriggered(OverlayView source, Command command);
}
