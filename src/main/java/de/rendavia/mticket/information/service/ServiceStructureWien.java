/*
 * Builds a fixed three-group menu. The journey and parking groups each hold one app-store link,
 * and the web group holds two in-app web pages. The login listener is only forwarded to the base
 * constructor, which does nothing with it, so this structure contains no login entry.
 */
package de.rendavia.mticket.information.service;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rendavia.mticket.information.child.MarketInfoChild;
import de.rendavia.mticket.information.child.WebViewInfoChild;
import de.rentero.mobile.android.mvv.R;

/**
 * This class represents the information menu structure for a specific
 * VU.
 *
 * @see ServiceStructureBase
 */
public class ServiceStructureWien extends ServiceStructureBase {

    private static final long serialVersionUID = -3885349369116156464L;

    public ServiceStructureWien(LoginInfoChild.LoginInfoChildListener mListener) {
        super(mListener);

        /* Group: Journey */
        InfoGroup groupJourney = new InfoGroup(R.string.service_struct_group_journey);
        // MarketInfoChild opens these market: URIs through an ACTION_VIEW intent.
        MarketInfoChild child1 = new MarketInfoChild(
                R.string.service_struct_q_app,
                R.drawable.png_logo_qando,
                "market://details?id=com.fluidtime.qando");
        groupJourney.addChilren(child1);

        /* Group: Parking */
        InfoGroup groupParking = new InfoGroup(R.string.service_struct_group_parking);

        MarketInfoChild child7 = new MarketInfoChild(
                R.string.service_struct_wipark,
                R.drawable.png_logo_wipark,
                "market://details?id=com.ilogs.restmycar.wipark");
        groupParking.addChild(child7);


        /* Group: Web */
        InfoGroup groupWeb = new InfoGroup(R.string.service_struct_group_web);

        // Both URLs contain "://", so WebViewInfoChild keeps them unchanged and does not prefix
        // the active backend's host.
        WebViewInfoChild child9 = new WebViewInfoChild(
                R.string.service_struct_wl,
                R.drawable.png_logo_wl,
                "http://www.wienerlinien.at/eportal/");

        WebViewInfoChild child10 = new WebViewInfoChild(
                R.string.service_struct_vor,
                R.drawable.png_logo_vor,
                "http://www.vor.at/");

        groupWeb.addChilren(child9, child10);

        // The groups are appended in this order, which is the order the resulting list holds them.
        addGroups(groupJourney, groupParking, groupWeb);
    }

}
