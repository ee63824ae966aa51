package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureMvg extends ServiceStructureBase {

    private static final long serialVersionUID = 4335457451760150199L;

    /**
     * Adds no groups, so this menu is as empty as the base one.
     */
    public ServiceStructureMvg(LoginInfoChild.LoginInfoChildListener mListener) {
        super(mListener);
    }

}
