/*
 * Appends a management group after the account group, holding payment, personal data and backend
 * children; it combines the Rentero children with the backend child that MVV also uses.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.BackendInfoChild;
import de.rendavia.mticket.information.child.CustomerDataInfoChild;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rendavia.mticket.information.child.PaymentInfoChild;
import de.rentero.mobile.android.mvv.R;

public class InfoStructureMvg extends InfoStructureBase {

    /**
     * This is the same value as in the MVV and S-Bahn structures; serialized streams still tell
     * them apart by class name.
     */
    private static final long serialVersionUID = -3795791369580996801L;

    public InfoStructureMvg(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);

        InfoGroup managment = new InfoGroup(R.string.info_struct_group_management);
        // Payment and personal data use the same arguments as in InfoStructureRentero.
        PaymentInfoChild payment = new PaymentInfoChild(R.string.info_struct_payment, 0, true);
        CustomerDataInfoChild personal = new CustomerDataInfoChild(R.string.info_struct_personal_data, 0, true);
        // Built with false, exactly as in the MVV and S-Bahn structures.
        BackendInfoChild backend = new BackendInfoChild(R.string.info_struct_backend, false);
        managment.addChilren(payment, personal, backend);

        this.addGroups(managment);
    }

}
