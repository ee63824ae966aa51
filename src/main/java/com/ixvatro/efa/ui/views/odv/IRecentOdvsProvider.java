package com.ixvatro.efa.ui.views.odv;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Keeps the places used last, which suggestion lists offer before anything is typed.
 */
public interface IRecentOdvsProvider {
	void updateLastOdv(Odv odv);

	/**
	 * A new list, newest first, that the caller may change.
	 */
	ArrayList<Odv> getLastOdvs();
}
