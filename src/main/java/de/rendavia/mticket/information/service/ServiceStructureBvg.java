package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.child.LoginInfoChild;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureBvg extends ServiceStructureBase {

    private static final long serialVersionUID = -998108889587118637L;

    /**
     * Adds no groups, so this menu is as empty as the base one.
     */
    public ServiceStructureBvg(LoginInfoChild.LoginInfoChildListener mListener) {
        super(mListener);
    }
}
