/*
 * Holds an EFA line identity split into fields (net, branch, line id, extension, direction,
 * project) plus a name, a number and a means-of-transport type. setFromEfaID parses a
 * colon-separated id into these fields, and getEfaLineID assembles them back into the
 * net:branchline:ext:dir:proj pattern. equals compares only id, name and direction.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class Line implements Serializable {

	/**
	 * Positions of the fields inside the colon-separated EFA line id, as read by setFromEfaID.
	 */
	public static final int LINEID_DIRECTION_INDEX = 3;
	public static final int LINEID_LINE_EXT_INDEX = 2;
	public static final int LINEID_LINEID_INDEX = 1;
	public static final int LINEID_PROJECT_INDEX = 4;
	public static final int LINEID_SUBNET_INDEX = 0;
	/**
	 * Marks a mot type that has not been set; it is the default value of motType.
	 */
	public static final int UNDEFINED_MOT = Integer.MAX_VALUE;

	private String branch;
	private String direction;
	private String extension;
	private String id;
	private int motType = UNDEFINED_MOT;
	private String name;
	private String net;
	private String number;
	private String project;

	/**
	 * Each of id, name and direction must either be null on both sides or be equal; a null on only
	 * one side gives false. It overloads Object.equals, so it is chosen only for arguments
	 * statically typed Line.
	 */
	public boolean equals(Line line) {
		if (line == null)
			return false;
		if (!(id == null || line.id == null || id.equals(line.id)))
			return false;
		if (!((id == null && line.id == null) || (id != null && line.id != null)))
			return false;

		if (!(name == null || line.name == null || name.equals(line.name)))
			return false;
		if (!((name == null && line.name == null) || (name != null && line.name != null)))
			return false;

		if (!(direction == null || line.direction == null || direction.equals(line.direction)))
			return false;
		if (!((direction == null && line.direction == null) || (direction != null && line.direction != null)))
			return false;

		return true;
	}

	public String getBranch() {
		return branch;
	}

	public String getDirection() {
		return direction;
	}

	public String getId() {
		return id;
	}

	public int getMotType() {
		return motType;
	}

	public String getName() {
		return name;
	}

	public String getNet() {
		return net;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMotType(int motType) {
		this.motType = motType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public String getEfaLineID() {
		// Example: with net "a", id "12" and every other field null, the result is "a:12:::";
		// branch and id are joined with no separator between them.
		String retVal = "<net>:<branch><line>:<lineExt>:<dir>:<proj>";

		if (this.getNet() != null)
			retVal = retVal.replaceAll("<net>", this.getNet());

		if (this.getBranch() != null)
			retVal = retVal.replaceAll("<branch>", this.getBranch());

		if (this.getId() != null)
			retVal = retVal.replaceAll("<line>", this.getId());

		if (this.getExtension() != null)
			retVal = retVal.replaceAll("<lineExt>", this.getExtension());

		if (this.getDirection() != null)
			retVal = retVal.replaceAll("<dir>", this.getDirection());

		if (this.getProject() != null)
			retVal = retVal.replaceAll("<proj>", this.getProject());

		// substitute any remaining element in the pattern with an empty string
		retVal = retVal.replaceAll("<net>", "");
		retVal = retVal.replaceAll("<branch>", "");
		retVal = retVal.replaceAll("<line>", "");
		retVal = retVal.replaceAll("<lineExt>", "");
		retVal = retVal.replaceAll("<dir>", "");
		retVal = retVal.replaceAll("<proj>", "");

		return retVal;
	}

	public void setFromEfaID(String efaLineID) {
		// String.split drops trailing empty fields, so "a:12:::" yields only two columns and
		// nothing is set; any id with fewer than five fields leaves the object unchanged.
		String cols[] = efaLineID.split(":");
		if (cols.length >= 5) {
			// The line column is split after its second character, so "1234" gives id "12" and
			// branch "34"; the column needs at least two characters.
			String idPart = cols[LINEID_LINEID_INDEX];
			setBranch(idPart.substring(2, idPart.length()));
			setId(idPart.substring(0, 2));
			setDirection(cols[LINEID_DIRECTION_INDEX]);
			setExtension(cols[LINEID_LINE_EXT_INDEX]);
			setNet(cols[LINEID_SUBNET_INDEX]);
			setProject(cols[LINEID_PROJECT_INDEX]);
		}
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
