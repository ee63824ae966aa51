/*
 * Adds nothing to the base, so only the account group with its single login child is returned.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.child.LoginInfoChild;

public class InfoStructureMoovel extends InfoStructureBase {

    private static final long serialVersionUID = 1277896095128709947L;

    public InfoStructureMoovel(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);
    }

}
