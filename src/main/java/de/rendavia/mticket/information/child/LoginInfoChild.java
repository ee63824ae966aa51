package de.rendavia.mticket.information.child;

import android.content.Context;
import android.support.v4.app.Fragment;

import de.rendavia.mticket.common.Session;
import de.rentero.mobile.android.mvv.R;

/**
 * This class is a {@link InfoChild InfoChild} which functions as an extra placeholder for
 * login or logout.
 * If the user is logged in, a logout action will be use, otherwise login.
 *
 * @see InfoChild
 */
public class LoginInfoChild extends InfoChild {

    private LoginInfoChildListener mListener;

    public LoginInfoChild(int name) {
        this(name, null);
    }

    public LoginInfoChild(int name, LoginInfoChildListener mListener) {
        super(name);
        this.mListener = mListener;
    }

    public void setLoginInfoChildListener(LoginInfoChildListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onAction(Fragment fragment) {
        // Without a listener a click does nothing and the label stays as it is.
        if (mListener != null) {
            // The label is set from the session state before the action runs. It may not match
            // after login or logout until init runs again.
            if (Session.isUserLoggedIn(mContext)) {
                name = R.string.logout;
                mListener.logoutUser();
            } else {
                name = R.string.login;
                mListener.loginUser();
            }
        }
    }

    /**
     * The label follows the current session: logout when the user is logged in, login otherwise.
     * super.init must run first because mContext is read.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        if (Session.isUserLoggedIn(mContext)) {
            name = R.string.logout;
        } else {
            name = R.string.login;
        }
    }

    public interface LoginInfoChildListener {
        public void logoutUser();

        public void loginUser();
    }

}
