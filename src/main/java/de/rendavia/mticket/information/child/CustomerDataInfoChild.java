package de.rendavia.mticket.information.child;

import android.support.v4.app.Fragment;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;

/**
 * This class is a {@link InfoChild InfoChild} which presents the customer data.
 *
 * With execution, a {@link CustomerDataFragment CustomerDataFragment} is shown.
 *
 * @see InfoChild
 */
public class CustomerDataInfoChild extends InfoChild {

    /**
     * Passed with setTargetFragment so the calling menu fragment can recognise results from
     * CustomerDataFragment.
     */
    public static final int REQUEST_CODE_INFO_CHILD = 1;

    public CustomerDataInfoChild(int name, int icon, boolean requiresLogin) {
        super(name, icon, requiresLogin);
    }

    @Override
    public void onAction(Fragment fragment) {
        // The transaction goes through RenteroActivity's fragment manager. Any other host throws
        // IllegalStateException.
        if (!(fragment.getActivity() instanceof RenteroActivity)) {
            throw new IllegalStateException("couldn't perform Action without RenteroActivity");
        }
        RenteroActivity renteroActivity = (RenteroActivity) fragment.getActivity();
        CustomerDataFragment cdf = new CustomerDataFragment();
        cdf.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        renteroActivity.getEosFragmentManager().performFragmentTransaction(cdf, null, true, CustomerDataFragment.TAG);
    }
}
