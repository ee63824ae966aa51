/*
 * Chooses a structure subclass by exact, case-sensitive comparison of the name and returns it as a
 * List of InfoGroups, whose first group is the account group from the base constructor. Names that
 * match no branch fall back to the base structure alone.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.LoginInfoChild;

import java.util.List;

/**
 * Helper Class to get the Main Structure of the Vu context depending on the Vus role
 *
 */
public class InfoStructureHelper {

    /**
     * @param vuName VU.name..
     * @param listener LoginInfoChildListener..
     * @return The Main Structure of the Dashboard Context
     */
    public static final List<InfoGroup> getInfoGroupsForVuRole(String vuName,
            LoginInfoChild.LoginInfoChildListener listener) {
        InfoStructureBase infos;
        // The name must not be null, since equals is called on it; a null name throws
        // NullPointerException before any branch or the fallback is reached.
        if (vuName.equals("WL")) {
            infos = new InfoStructureWien(listener);
        } else if (vuName.equals("IVB")) {
            infos = new InfoStructureIvb(listener);
        } else if (vuName.equals("HVV")) {
            infos = new InfoStructureHvv(listener);
        } else if (vuName.equals("BVG")) {
            infos = new InfoStructureBvg(listener);
        } else if (vuName.equals("VVS")) {
            infos = new InfoStructureVvs(listener);
        } else if (vuName.equals("moovel")) {
            infos = new InfoStructureMoovel(listener);
        } else if (vuName.equals("SSB")) {
            infos = new InfoStructureSsb(listener);
        } else if (vuName.equals("MVG")) {
            infos = new InfoStructureMvg(listener);
        } else if (vuName.equals("MVV")) {
            infos = new InfoStructureMvv(listener);
        } else if (vuName.equals("SBahnMuc")) {
            infos = new InfoStructureSBahnMuc(listener);
        } else if (vuName.equals("Rentero")) {
            infos = new InfoStructureRentero(listener);
        } else {
            // Fallback
            infos = new InfoStructureBase(listener);
        }

        return infos;

    }

}
