package com.ixvatro.cycleCommon.ui;

/**
 * Asks for the edit menu (delete, rename) of a listed cycle path.
 */
public interface ContextMenuEditCyclePath {

	/**
	 * @param cyclePathID row id of the cycle path
	 */
	void onClicked(long cyclePathID);
}
