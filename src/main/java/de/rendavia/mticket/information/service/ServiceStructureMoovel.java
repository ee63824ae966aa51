package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureMoovel extends ServiceStructureBase {

	private static final long serialVersionUID = -4177783127652019957L;

	/**
	 * Adds no groups, so this menu is as empty as the base one.
	 */
	public ServiceStructureMoovel(LoginInfoChild.LoginInfoChildListener mListener) {
		super(mListener);
		//NOP
	}

}
