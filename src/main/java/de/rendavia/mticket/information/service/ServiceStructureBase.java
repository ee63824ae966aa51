package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.LoginInfoChild;

import java.util.ArrayList;

/**
 * This class represents the basic menu structure of the information menu.
 *
 * @see InfoGroup
 */
public class ServiceStructureBase extends ArrayList<InfoGroup> {

    private static final long serialVersionUID = 7999353742062310511L;

    /**
     * Adds no groups, so the base menu is empty. Subclasses add their groups in their constructor.
     */
    public ServiceStructureBase(LoginInfoChild.LoginInfoChildListener mListener) {
    }

    /**
     * Groups are appended in argument order, and that order is the menu order.
     */
    public void addGroups(InfoGroup... infoGroups) {
        for (InfoGroup group : infoGroups) {
            add(group);
        }
    }

}
