package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureVvs extends ServiceStructureBase {

	private static final long serialVersionUID = -4321546260475442796L;

	/**
	 * Adds no groups, so this menu is as empty as the base one.
	 */
	public ServiceStructureVvs(LoginInfoChild.LoginInfoChildListener mListener) {
		super(mListener);
		//NOP
	}

}
