/*
 * Holds what a disruption report refers to as a type plus JSON data, and compares references by
 * both fields, with two nulls counting as equal, so equal references hash alike.
 */
package com.ixvatro.efa.social.disruptions.data;

import java.io.Serializable;

/**
 * What a disruption report refers to: its type ("Line", "Note" or "Stop") and the object as JSON.
 */
public class Reference implements Serializable {
	private String type;
	private String data;

	public Reference() {
	}

	public Reference(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Reference))
			return false;
		Reference r = (Reference) o;
		return (type == null ? r.type == null : type.equals(r.type)) && (data == null ? r.data == null : data.equals(r.data));
	}

	@Override
	public int hashCode() {
		// Matches equals: null fields count as 0, so a reference with null type and null data
		// hashes to 0.
		return (type == null ? 0 : type.hashCode()) * 31 + (data == null ? 0 : data.hashCode());
	}
}
