package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureIvb extends ServiceStructureBase {

	private static final long serialVersionUID = 7319277036376358168L;

	/**
	 * Adds no groups, so this menu is as empty as the base one.
	 */
	public ServiceStructureIvb(LoginInfoChild.LoginInfoChildListener mListener) {
		super(mListener);
		//NOP
	}

}
