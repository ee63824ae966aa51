/*
 * Shared base for the app's fragments: it requires a RenteroActivity host, restores the price and
 * purchase request singletons from saved state, and wires up services, navigation and error
 * display. onAttach must run before onCreateView, because setup reads the fragment manager,
 * service helper and navigation controller from mActivity and then calls the subclass's
 * setNavigation. Service results arrive through onReceiveResult, where errors open at most one
 * CustomErrorDialog at a time. onSaveInstanceState writes the singletons that onCreate reads back.
 */
package de.rendavia.mticket.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment implements ServiceResultReceiver.Receiver {

    protected RenteroActivity mActivity;
    protected EosFragmentManager mFragmentManager;
    protected ServiceResultReceiver mResultReceiver;
    protected RenteroMobileServiceConnectionHelper mService;
    protected NavigationViewController mNavigationController;
    protected DatabaseProvider mDatabaseProvider;
    protected SharedPreferences mSharedPreferences;

    /**
     * Kept so showErrorDialog can tell whether a dialog is already on screen.
     */
    private CustomErrorDialog mErrorDialog;

    public abstract String getFragmentTag();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once, because every later step uses mActivity as a RenteroActivity.
        if (activity instanceof RenteroActivity) {
            mActivity = (RenteroActivity) activity;
        } else {
            throw new RuntimeException("Activity must be of Type " + RenteroActivity.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, so the request singletons are
        // refilled from the parcels onSaveInstanceState stored.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ProductPriceRequestBody.TAG)) {
                // get the body representation
                String bodyAsString = ((ProductPriceRequestBody)savedInstanceState.getParcelable(ProductPriceRequestBody.TAG)).getBodyAsString();

                // get the the product calculated price
                double productCalculatedPrice = ((ProductPriceRequestBody)savedInstanceState.getParcelable(ProductPriceRequestBody.TAG)).getPrice();

                // rebuild the JsonObject from the string
                if (bodyAsString != null) {
                    // The body was parcelled as a string, so it is parsed back into a JsonObject
                    // before it is set on the singleton.
                    JsonParser parser = new JsonParser();
                    JsonObject bodyAsJsonObject = parser.parse(bodyAsString).getAsJsonObject();
                    ProductPriceRequestBody.getInstance().setBody(bodyAsJsonObject);
                }

                // A price of zero or less is not copied, which leaves whatever price the singleton
                // already holds.
                if (productCalculatedPrice > 0) {
                    ProductPriceRequestBody.getInstance().setPrice(productCalculatedPrice);
                }

            }

            if (savedInstanceState.containsKey(ProductPurchaseRequestBody.TAG)) {

                // Both field maps come from the same parcel and replace the singleton's maps.
                HashMap<String, String> consentFields = ((ProductPurchaseRequestBody)savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG)).getCostumterConsentFields();
                HashMap<String, String> paymentFields = ((ProductPurchaseRequestBody)savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG)).getPaymentFields();

                ProductPurchaseRequestBody.getInstance().setCustomerConsentFields(consentFields);
                ProductPurchaseRequestBody.getInstance().setPaymentFields(paymentFields);

            }

        }

        mDatabaseProvider = DatabaseProvider.getInstance(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment implementation returns null, so no view comes back unless a subclass
        // supplies one; setup runs here because mActivity is set by now.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setup();
        return v;
    }


    protected void setup() {
        mFragmentManager = mActivity.getEosFragmentManager();
        mService = RenteroMobileServiceConnectionHelper.getInstance(mActivity);


        // The Handler binds to the looper of the thread running onCreateView, so service results
        // come back on that thread.
        mResultReceiver = new ServiceResultReceiver(new Handler(), this);
        mNavigationController = new NavigationViewController(mActivity);

        setNavigation();
    }

    protected abstract void setNavigation();

    /**
     * Returns true if any arguments are attached.
     */
    protected boolean hasArguments() {
        return getArguments() != null;
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only error results are handled, and a bundle without response_code is reported with
        // status -1.
        if (resultCode == BaseHttpService.ServiceResult.ERROR.key) {
            int responseCode = -1;
            if(resultData.containsKey("response_code")){
                responseCode = resultData.getInt("response_code");
            }
            showErrorDialog(new HttpResponseStatus(responseCode));
        }
    }

    protected void showErrorDialog(HttpResponseStatus status) {

        // Show errorDialog if there is no one
        if (mErrorDialog == null || !mErrorDialog.isShowing()) {
            mErrorDialog = new CustomErrorDialog(mActivity, status);
        } else {
            return;
        }

        // Any exception from show is printed and swallowed rather than passed to the caller.
        try {
            mErrorDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Context getContext() {
        // getActivity is null while the fragment isn't attached, so callers get null before attach
        // and after detach.
        return getActivity();
    }

    @Override
    public void onDetach() {
        if (mResultReceiver != null) {
            // Drops the receiver's reference to this fragment so results arriving after detach
            // don't reach it.
            mResultReceiver.setReceiver(null);
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a visible fragment writes the singletons; a hidden one leaves them out of its
        // bundle, so onCreate has nothing to restore.
        if(isVisible()) {
            outState.putParcelable(ProductPurchaseRequestBody.TAG, ProductPurchaseRequestBody.getInstance());
            outState.putParcelable(ProductPriceRequestBody.TAG, ProductPriceRequestBody.getInstance());
        }
        super.onSaveInstanceState(outState);
    }
}
