/*
 * Appends a management group after the account group holding only a backend child, built the same
 * way as in the MVV structure.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.BackendInfoChild;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rentero.mobile.android.mvv.R;

public class InfoStructureSBahnMuc extends InfoStructureBase {

    /**
     * This value is identical to the MVV and MVG values; class names still separate them when
     * serialized.
     */
    private static final long serialVersionUID = -3795791369580996801L;

    public InfoStructureSBahnMuc(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);

        InfoGroup managment = new InfoGroup(R.string.info_struct_group_management);
        BackendInfoChild backend = new BackendInfoChild(R.string.info_struct_backend, false);
        managment.addChilren(backend);

        this.addGroups(managment);
    }

}
