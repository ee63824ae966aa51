/*
 * Appends contact, info and legal groups, in that order, after the account group. Every web view
 * child here takes a path starting with /mobile.php instead of a full address, and the contact
 * group also holds an email feedback child.
 */
package de.rendavia.mticket.information.structure;

import de.rendavia.mticket.information.InfoGroup;
import de.rendavia.mticket.information.child.EmailInfoChild;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rendavia.mticket.information.child.WebViewInfoChild;
import de.rentero.mobile.android.mvv.R;

public class InfoStructureWien extends InfoStructureBase {

    private static final long serialVersionUID = 2961065921346007558L;

    public InfoStructureWien(LoginInfoChild.LoginInfoChildListener listener) {
        super(listener);

        // Group -> contact
        InfoGroup contact = new InfoGroup(R.string.info_struct_group_contact);
        WebViewInfoChild contactChild = new WebViewInfoChild(R.string.info_struct_contact,
                "/mobile.php/cms/contact/1");
        // The template uses Formatter-style positional placeholders: %1$s fills both receiver and
        // subject and %2$s only the subject, so formatting it needs at least two arguments; each
        // field ends with a semicolon.
        EmailInfoChild feedback = new EmailInfoChild(R.string.info_struct_feedback,
                "receiver=%1$s;subject=Feedback Android %1$s %2$s;");
        contact.addChilren(contactChild, feedback);

        // Group -> infos
        InfoGroup info = new InfoGroup(R.string.info_struct_group_info);
        // The six info pages differ only in their title resource and the page segment of the path.
        WebViewInfoChild purchase = new WebViewInfoChild(R.string.info_struct_purchase, "/mobile.php/cms/page/206.0/1");
        WebViewInfoChild terms = new WebViewInfoChild(R.string.info_struct_terms, "/mobile.php/cms/page/191.0/1");
        WebViewInfoChild city = new WebViewInfoChild(R.string.info_struct_city, "/mobile.php/cms/page/194.0/1");
        WebViewInfoChild students = new WebViewInfoChild(R.string.info_struct_students, "/mobile.php/cms/page/192.0/1");
        WebViewInfoChild card = new WebViewInfoChild(R.string.info_struct_card, "/mobile.php/cms/page/193.0/1");
        WebViewInfoChild faq = new WebViewInfoChild(R.string.info_struct_faq, "/mobile.php/cms/page/208.0/1");
        info.addChilren(purchase, terms, city, students, card, faq);

        // Group -> legal
        InfoGroup legal = new InfoGroup(R.string.info_struct_group_legal);
        // The four legal pages each point at a distinct cms section rather than a numbered page.
        WebViewInfoChild general = new WebViewInfoChild(R.string.info_struct_general,
                "/mobile.php/cms/terms_conditions/1");
        WebViewInfoChild privacy = new WebViewInfoChild(R.string.info_struct_privacy,
                "/mobile.php/cms/privacy_policy/1");
        WebViewInfoChild notice = new WebViewInfoChild(R.string.info_struct_notice,
                "/mobile.php/cms/legal_information/1");
        WebViewInfoChild site = new WebViewInfoChild(R.string.info_struct_site, "/mobile.php/cms/legal_notice/1");
        legal.addChilren(general, privacy, notice, site);

        // Adding all three in one call keeps the final order account, contact, info, legal.
        this.addGroups(contact, info, legal);
    }

}
