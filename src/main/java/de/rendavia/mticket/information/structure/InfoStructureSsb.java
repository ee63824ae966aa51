/*
 * Contributes no groups of its own, so the list holds just the base account group and login child.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.child.LoginInfoChild;

public class InfoStructureSsb extends InfoStructureBase {

    private static final long serialVersionUID = -3231473618343738983L;

    public InfoStructureSsb(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);
    }

}
