package de.rendavia.mticket.information.child;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * This abstract class represents a child in the information menu.
 * Actions according clicking on a  item should implemented for listener at
 * {@link InfoChild#onAction(Fragment fragment) onAction(Fragment)}.
 *
 * Following subclasses are available:
 *
 * - {@link BackendInfoChild BackendInfoChild} which shows a dialog with
 *      available backends for change.
 *
 * - {@link CustomerDataInfoChild CustomerDataInfoChild} which shows the
 *      customer data.
 *
 * - {@link EmailInfoChild EmailInfoChild} which starts an e-mail client.
 *
 * - {@link LoginInfoChild LoginInfoChild} which triggers login or logout
 *      through a listener.
 *
 * - {@link MarketInfoChild MarketInfoChild} used open a link to
 *      get some application from app stores
 *
 * - {@link PaymentInfoChild PaymentInfoChild} which shows a payment list.
 *
 * - {@link WebViewInfoChild WebViewInfoChild} which shows a website.
 *      (link parameter without "://" is prefixed by the active backend's protocol and host)
 */

public abstract class InfoChild {

    /**
     * String resource id for the label. It is not final so subclasses can switch the label.
     */
    protected int name;
    /**
     * Stays null until init is called. Subclasses reading it in onAction rely on init running
     * first.
     */
    protected Context mContext;
    private final boolean requiresLogin;
    /**
     * Drawable resource id. 0 means no icon, which is what hasIcon checks.
     */
    private final int icon;

    public InfoChild(int name) {
        this(name, false);
    }

    /**
     * The second int is the icon resource. requiresLogin defaults to false.
     */
    public InfoChild(int name, int res) {
        this(name, res, false);
    }

    public InfoChild(int name, boolean requiresLogin) {
        // Constructors without an icon pass 0, so hasIcon returns false.
        this(name, 0, requiresLogin);
    }

    public InfoChild(int name, int icon, boolean requiresLogin) {
        this.name = name;
        this.requiresLogin = requiresLogin;
        this.icon = icon;
    }

    public int getName() {
        return name;
    }

    public String getName(Context ctx) {
        return ctx.getString(name);
    }

    public boolean requiresLogin() {
        return requiresLogin;
    }

    public int getIcon() {
        return icon;
    }

    public boolean hasIcon() {
        return icon != 0;
    }

    /**
     * Called before the child is shown. Overrides refresh state from the context and must call
     * super first.
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * Called on click with the fragment hosting the menu.
     */
    public abstract void onAction(Fragment fragment);
}
