/*
 * Builds a list of info groups whose constructor puts an account group with one login child, wired
 * to the listener, first; subclasses call it and then append their own groups.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;

/**
 * Provides DashBoardGroups for Logging in.
 *
 */

public class InfoStructureBase extends ArrayList<InfoGroup> {

    private static final long serialVersionUID = 7999353742062310511L;

    public InfoStructureBase(LoginInfoChild.LoginInfoChildListener listener) {
        // Group -> account
        InfoGroup account = new InfoGroup(R.string.info_struct_group_account);
        LoginInfoChild loginChild = new LoginInfoChild(R.string.info_struct_login, listener);
        account.addChild(loginChild);
        this.add(account);
    }

    /**
     * Appends in argument order after the existing entries; a call with no arguments adds nothing.
     */
    public void addGroups(InfoGroup... groups) {
        for (InfoGroup group : groups) {
            this.add(group);
        }
    }

}
