package de.rendavia.mticket.information.child;

import android.support.v4.app.Fragment;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;

/**
 * This class is a {@link InfoChild InfoChild} which presents the payment list.
 *
 * With execution, the payment fragment is shown.
 *
 * @see InfoChild
 */
public class PaymentInfoChild extends InfoChild {

    public PaymentInfoChild(int name, int icon, boolean requiresLogin) {
        super(name, icon, requiresLogin);
    }

    @Override
    public void onAction(Fragment fragment) {
        // The list is pushed through RenteroActivity's fragment manager. Any other host throws
        // IllegalStateException.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform action without RenteroActivity!");
        }
        RenteroActivity act = ((RenteroActivity) fragment.getActivity());
        // The fragment is registered under KEY_PAYMENTLIST.
        act.getEosFragmentManager().performFragmentTransaction(
                new PaymentListFragment(),
                null,
                true,
                EosFragmentManager.KEY_PAYMENTLIST
        );
    }

}
