package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */

public class ServiceStructureSsb extends ServiceStructureBase {

    private static final long serialVersionUID = 4399958417968225012L;

    /**
     * Adds no groups, so this menu is as empty as the base one.
     */
    public ServiceStructureSsb(LoginInfoChild.LoginInfoChildListener mListener) {
        super(mListener);
    }

}
