package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/**
 * A place the user keeps as a favourite, under a name of their own.
 */
public class FavoriteOdv extends Odv {

	private String alias;

	public FavoriteOdv() {
	}

	public FavoriteOdv(Odv odv, String alias) {
		odv.copyInto(this);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public Odv copy() {
		return new FavoriteOdv(this, alias);
	}
}
