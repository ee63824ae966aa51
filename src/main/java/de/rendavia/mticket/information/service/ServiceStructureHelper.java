/*
 * Picks the information menu structure for a company reference name and passes the login listener
 * to its constructor. The name is checked against a fixed chain of codes, and any unmatched value
 * falls back to ServiceStructureBase.
 */
package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.LoginInfoChild;

import java.util.List;

/**
 * This helper class instantiates for the VU-specific menu structure.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureHelper {

    public static final List<InfoGroup> getInfoGroupsForVuRole(String vuRefName, LoginInfoChild.LoginInfoChildListener mListener) {
        // Comparisons are exact and case-sensitive, so "wl" gets the base structure. A null
        // vuRefName throws NullPointerException.
        return vuRefName.equals("WL") ? new ServiceStructureWien(mListener)           // WienerLinien
                : vuRefName.equals("IVB") ? new ServiceStructureIvb(mListener)
                : vuRefName.equals("HVV") ? new ServiceStructureHvv(mListener)
                : vuRefName.equals("BVG") ? new ServiceStructureBvg(mListener)
                : vuRefName.equals("VVS") ? new ServiceStructureVvs(mListener)
                : vuRefName.equals("moovel") ? new ServiceStructureMoovel(mListener)
                : vuRefName.equals("SSB") ? new ServiceStructureSsb(mListener)
                : vuRefName.equals("MVG") ? new ServiceStructureMvg(mListener)
                : new ServiceStructureBase(mListener);
    }

}
