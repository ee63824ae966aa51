/*
 * A map point (Odv) that carries an id and a URL. The URL serves as its description, which is
 * flagged as interactive, and a null name or URL is reported as an empty string.
 */
package com.ixvatro.cycleCommon.model;

import com.ixvatro.efa.basic.Odv;

public class CyclePathPoint extends Odv {

	long id = -1;
	String url = "";
	
	public CyclePathPoint() {
		super();
	}
	
	public CyclePathPoint(long id) {
		super();
		this.id = id;
	}

	@Override
	public String getDescription() {

		return url == null?"":url;
	}
	
	public void setUrl(String link) {
		this.url = link;
	}

	public String getUrl() {
		return url;
	}
	
	@Override
	public boolean descriptionIsInteractive() {
		return true;
	}
	
	/**
	 * The result is the raw coordinates joined as "x,y".
	 */
	public String getCoords() {
		return String.valueOf(coordX)+","+String.valueOf(coordY);
	}
	
	/**
	 * Because copy() reads the name through this override, a null name becomes "" in the copy.
	 */
	@Override
	public String getName() {
		return super.getName()==null?"":super.getName();
	}

	/**
	 * Copies the inherited Odv fields together with the id and url.
	 */
	@Override
	public Odv copy() {
		CyclePathPoint newOdv = new CyclePathPoint(id);
		newOdv.setUrl(url);
		newOdv.setCoordX(getCoordX());
		newOdv.setCoordY(getCoordY());
		newOdv.setID(getID());
		newOdv.setMapName(getMapName());
		newOdv.setName(getName());
		newOdv.setOmc(getOmc());
		newOdv.setPlaceID(getPlaceID());
		newOdv.setPlaceName(getPlaceName());
		newOdv.setPoolIndex(getPoolIndex());
		newOdv.setPlannedTime(getPlannedTime());
		newOdv.setType(getType());
		return newOdv;
		
	}

}
