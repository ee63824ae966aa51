/*
 * Adds no groups, so the result holds only the account group with its login child from the base.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.child.LoginInfoChild;

public class InfoStructureIvb extends InfoStructureBase {

    private static final long serialVersionUID = -3555621403547048511L;

    public InfoStructureIvb(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);
    }

}
