/*
 * Adds one general group after the base account group, with a single web view child for the terms
 * and conditions page.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rendavia.mticket.information.child.WebViewInfoChild;
import de.rentero.mobile.android.mvv.R;

public class InfoStructureHvv extends InfoStructureBase {

    private static final long serialVersionUID = -7981260969076418619L;

    public InfoStructureHvv(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);

        // Group -> terms
        InfoGroup terms = new InfoGroup(R.string.info_struct_general);
        // Uses a full address on its own host rather than a relative path, and shares the group's
        // title resource.
        WebViewInfoChild webview_terms = new WebViewInfoChild(R.string.info_struct_general,
                "https://shop.hvv.de/mobile.php/cms/terms_conditions/1");
        terms.addChilren(webview_terms);
        this.addGroups(terms);
    }

}
