/*
 * Holds one instruction of a leg as a mutable bean: action texts, a place name, optional
 * attributes, distances before and after it, a position and an image URL; each setter only stores
 * its value and each getter returns it.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One instruction of a walking or cycling leg, e.g. "turn right into X after 120 m".
 */
public class TurnInstruction implements Serializable {
	/**
	 * action and manAction start as empty strings, while locationName, attributes and imageURL
	 * start as null.
	 */
	private String action = "";
	private String manAction = "";
	private String locationName = null;
	private HashMap<String, String> attributes = null;
	/**
	 * Metres covered from this instruction to the next one.
	 */
	private float distance = 0;
	/**
	 * Metres from the previous instruction to this one.
	 */
	private float distanceTo = 0;
	/**
	 * Both coordinates stay -1 until a setter gives them a value.
	 */
	private float x = -1;
	private float y = -1;
	private String imageURL = null;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getManAction() {
		return manAction;
	}

	public void setManAction(String manAction) {
		this.manAction = manAction;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistanceTo() {
		return distanceTo;
	}

	public void setDistanceTo(float distanceTo) {
		this.distanceTo = distanceTo;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	@Override
	public String toString() {
		// Shows only action, location name and distance; manAction, distanceTo, coordinates,
		// attributes and image URL are left out.
		return "TurnInstruction [action=" + action + ", location=" + locationName + ", distance=" + distance + "]";
	}
}
