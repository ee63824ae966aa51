package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * A journey the user keeps as a favourite, under a name of their own; a pinned one stays on top.
 */
public class FavoriteConnection extends Connection {

	private String alias;
	private boolean pinned = false;

	public FavoriteConnection() {
	}

	public FavoriteConnection(long id, Odv origin, Odv destination, String alias, boolean pinned) {
		super(id, origin, destination);
		this.alias = alias;
		this.pinned = pinned;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
}
