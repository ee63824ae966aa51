/*
 * Appends a management group with a payment child and a personal data child after the account
 * group; the helper picks it for the name Rentero.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.CustomerDataInfoChild;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rendavia.mticket.information.child.PaymentInfoChild;
import de.rentero.mobile.android.mvv.R;

/**
 * Basic Dashboard Structure for applications with platform based payment
 *
 */
public class InfoStructureRentero extends InfoStructureBase {

    private static final long serialVersionUID = -379579136932342343L;

    public InfoStructureRentero(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);

        // Group -> management
        InfoGroup managment = new InfoGroup(R.string.info_struct_group_management);
        // Both children take 0 and true; InfoStructureMvg states it uses the same arguments, so
        // changing them here leaves the two structures different.
        PaymentInfoChild payment = new PaymentInfoChild(R.string.info_struct_payment, 0, true);
        CustomerDataInfoChild personal = new CustomerDataInfoChild(R.string.info_struct_personal_data, 0, true);
        managment.addChilren(payment, personal);
        this.addGroups(managment);
    }

}
