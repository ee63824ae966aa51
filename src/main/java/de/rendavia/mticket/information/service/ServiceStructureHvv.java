package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureHvv extends ServiceStructureBase {

    private static final long serialVersionUID = 5301077199466912785L;

    /**
     * Adds no groups, so this menu is as empty as the base one.
     */
    public ServiceStructureHvv(LoginInfoChild.LoginInfoChildListener mListener) {
        super(mListener);
    }

}
