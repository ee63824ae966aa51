/*
 * Keeps the base structure unchanged, so the only group is the account group with its login child.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.child.LoginInfoChild;

public class InfoStructureVvs extends InfoStructureBase {

    private static final long serialVersionUID = -5835144067854347428L;

    public InfoStructureVvs(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);
    }

}
