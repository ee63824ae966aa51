/*
 * Base fragment for screens that add, remove or set a default payment method through the mobile
 * service helper. Subclasses call the execute methods, which show a blocking progress dialog and
 * send a message to the service. The service answers through the listener callbacks registered in
 * onCreateView, which close the dialog and then show a result dialog or pass errors to the
 * activity. An add response with browser data opens a browser fragment, and when that fragment
 * finishes, the last add request is sent again. The shared price and purchase request bodies go
 * into the saved state and are restored from it in onCreateView.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonParser;

import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;
import de.rendavia.ticketkauf.helper.EosConstants;
import de.rentero.mobile.android.mvv.R;

import java.util.HashMap;

import org.apache.http.cookie.Cookie;

public abstract class BasePaymentFragment extends Fragment implements EosInterfaces.OnPaymentMethodEditListener, EosInterfaces.OnErrorOccuredListener,
        BrowserInteractionFragment.OnBrowserInteractionDoneListener {

    private static final String TAG = BasePaymentFragment.class.getSimpleName();
    /**
     * Set in onCreateView, not onAttach, so this field and mNavigationController are null before
     * the view is created; showProgressDialog and dismissProgressDialog depend on
     * mNavigationController.
     */
    protected EosFragmentManager mFragmentManager;
    protected RenteroActivity mActivity;
    protected NavigationViewController mNavigationController;
    protected RenteroMobileServiceConnectionHelper mService;
    /**
     * Replaced on every executePaymentAddRequest call so that onBrowserInteractionDone can resend
     * the same request after the browser step.
     */
    private PaymentMethodAddRequestBody mLastAddRequestBody;

    /**
     * Holds only the dialog from the latest showProgressDialog call; that is the only one
     * dismissProgressDialog can close.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must be a RenteroActivity; any other activity fails at attach time.
        if (activity instanceof RenteroActivity) {
            mActivity = (RenteroActivity) activity;
        } else {
            throw new RuntimeException("Activity must be of Type " + RenteroActivity.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogCat.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Runs after onAttach has set mActivity, so getInstance receives the attached activity;
        // onCreateView needs mService to be set.
        mService = RenteroMobileServiceConnectionHelper.getInstance(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes this fragment the receiver of payment-edit results and errors each time its view
        // is created; onDestroyView undoes both registrations.
        mService.setOnPaymentMethodEditListener(this);
        mService.setOnErrorOccuredListener(this);

        LogCat.v(TAG, "onCreateView");
        // The keys exist only if the fragment was visible when its state was saved, because
        // onSaveInstanceState writes them only in that case.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ProductPriceRequestBody.TAG)) {
                // The saved body comes back as a string and is parsed into a JsonObject before it
                // is set on the shared price request singleton.
                String body = savedInstanceState.<ProductPriceRequestBody>getParcelable(ProductPriceRequestBody.TAG).getBodyAsString();
                double price = savedInstanceState.<ProductPriceRequestBody>getParcelable(ProductPriceRequestBody.TAG).getPrice();

                if (body != null) {
                    ProductPriceRequestBody.getInstance().setBody(new JsonParser().parse(body).getAsJsonObject());
                }

                // A price of 0.0 or less counts as unset, and the singleton keeps its current
                // price.
                if (price > 0.0) {
                    ProductPriceRequestBody.getInstance().setPrice(price);
                }
            }

            if (savedInstanceState.containsKey(ProductPurchaseRequestBody.TAG)) {
                // The restored consent and payment field maps are written into the purchase
                // request singleton, so later purchase requests see the values from before the
                // restart.
                HashMap<String, String> customer_consent = savedInstanceState.<ProductPurchaseRequestBody>getParcelable(ProductPurchaseRequestBody.TAG).getCostumterConsentFields();
                HashMap<String, String> payment = savedInstanceState.<ProductPurchaseRequestBody>getParcelable(ProductPurchaseRequestBody.TAG).getPaymentFields();

                ProductPurchaseRequestBody.getInstance().setCustomerConsentFields(customer_consent);
                ProductPurchaseRequestBody.getInstance().setPaymentFields(payment);
            }

        }
        mFragmentManager = mActivity.getEosFragmentManager();
        mNavigationController = mActivity.getNavigationController();
        // Returns null, so this base builds no view of its own; its work here is listener
        // registration, state restore and field setup.
        return null;
    }

    protected void executePaymentAddRequest(PaymentMethodAddRequestBody body) {
        // The dialog is shown before the message is sent, so the response callbacks always have a
        // dialog to dismiss.
        showProgressDialog(R.string.dialog_progress_wait_payment_add);
        mService.sendMessageToService(EosConstants.MSG_PERFORM_PAYMENT_METHOD_ADD_REQUEST, body);
        mLastAddRequestBody = body;
    }

    protected void executePaymentRemoveRequest(Payment payment) {
        showProgressDialog(R.string.dialog_progress_wait_payment_remove);
        mService.sendMessageToService(EosConstants.MSG_PERFORM_PAYMENT_METHOD_REMOVE_REQUEST, payment);
    }

    protected void executePaymentSetAsDefaultRequest(Payment payment) {
        showProgressDialog(R.string.dialog_progress_wait_payment_setdefault);
        mService.sendMessageToService(EosConstants.MSG_PERFORM_PAYMENT_METHOD_SET_DEFAULT_REQUEST, payment);
    }

    /**
     * Switches on the navigation progress bar and shows a modal dialog with the shared wait title
     * and the message from the given string resource.
     */
    private void showProgressDialog(int res_id) {
        mNavigationController.triggerProgressBar(true);
        String title = getResources().getString(R.string.dialog_progress_wait_title);
        String message = getResources().getString(res_id);
        mProgressDialog = ProgressDialog.show(mActivity, title, message);
    }

    protected void dismissProgressDialog() {
        mNavigationController.triggerProgressBar(false);
        // The null check allows this to run when no dialog was ever shown, as happens in
        // onDestroyView.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onPaymentAddInfoAvailable(PaymentMethodAddResponse response, Cookie cookie) {
        LogCat.v(TAG, "onPaymentAddInfoAvailable");
        dismissProgressDialog();
        if (response != null) {
            if (response.hasBrowserData()) {
                // The cookie from the add response is passed to the activity before the browser
                // fragment opens.
                mActivity.setShopCookie(cookie);
                LogCat.v(TAG, "onPaymentAddInfoAvailable hasBrowerData !");
                HashMap<String, String> browser_map = response.getBrowser();
                // Both URLs are required; if either is missing, only an error is logged and the
                // user gets no dialog.
                if (browser_map.containsKey("redirect_url") && browser_map.containsKey("done_url")) {
                    String redirect_url = response.getBrowser().get("redirect_url");
                    String done_url = response.getBrowser().get("done_url");
                    BrowserInteractionFragment fragment = BrowserInteractionFragment.newInstance(redirect_url, done_url);
                    fragment.setOnBrowserInteractionDoneListener(this);
                    mFragmentManager.performFragmentTransaction(fragment, null, true, EosFragmentManager.KEY_WEBVIEW);
                } else {
                    LogCat.e(TAG, "BrowserData doesn't contain redirect_url and / or done_url");
                }
            } else {
                Payment p = response.getPaymentMethod();
                // A method with a non-empty hint gets a second formatted sentence added after a
                // space; a null or empty hint leaves only the first sentence.
                String result = String.format(getResources().getString(R.string.info_payment_method_added), p.getName());
                if ((p.getHintText() != null) && (p.getHintText().length() > 0)) {
                    result += " " + String.format(getResources().getString(R.string.info_payment_method_added_details), p.getHintText());
                }
                CustomInfoDialog dialog = new CustomInfoDialog(mActivity, R.string.info, result);
                dialog.show();
            }
        }
    }

    @Override
    public void onBrowserInteractionDone() {
        // Returns to the payment list entry in the back stack, then resends the remembered add
        // request, which shows the progress dialog again and waits for a new add response.
        mFragmentManager.popBackStack(EosFragmentManager.KEY_PAYMENTLIST);
        if (mLastAddRequestBody != null) {
            executePaymentAddRequest(mLastAddRequestBody);
        }
    }

    @Override
    public void onPaymentRemoveInfoAvailable(Payment payment) {
        LogCat.v(TAG, "onPaymentRemoveInfoAvailable");
        dismissProgressDialog();
        String payment_removed = getResources().getString(R.string.info_payment_method_removed);
        // The dialog title reuses the context menu label, and the message is formatted with the
        // removed method's name.
        CustomInfoDialog dialog = new CustomInfoDialog(mActivity, R.string.context_menu_remove, String.format(payment_removed, payment.getName()));
        dialog.show();
    }

    @Override
    public void onPaymentSetDefaultInfoAvailable(Payment payment) {
        LogCat.v(TAG, "onPaymentSetDefaultInfoAvailable");
        dismissProgressDialog();
        String payment_default = getResources().getString(R.string.info_payment_method_set_default);
        CustomInfoDialog dialog = new CustomInfoDialog(mActivity, R.string.context_menu_set_default, String.format(payment_default, payment.getName()));
        dialog.show();
    }

    @Override
    public void onErrorOccured(HttpResponseStatus responseStatus) {
        LogCat.v(TAG, "onErrorOccured");
        dismissProgressDialog();
        mNavigationController.triggerProgressBar(false);
        // Local dialog and progress bar are cleared first, then the activity handles the error
        // status.
        mActivity.onErrorOccured(responseStatus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fragment that is not visible writes nothing, so the restore in onCreateView finds no
        // keys and leaves the singletons as they are.
        if (this.isVisible()) {
            outState.putParcelable(ProductPurchaseRequestBody.TAG, ProductPurchaseRequestBody.getInstance());
            outState.putParcelable(ProductPriceRequestBody.TAG, ProductPriceRequestBody.getInstance());
        }
    }

    @Override
    public void onDestroyView() {
        LogCat.v(TAG, "onDestroyView");
        dismissProgressDialog();
        if (mService != null) {
            mService.setOnPaymentMethodEditListener(null);
            // Error callbacks are handed back to the activity, so errors that arrive after this
            // view is gone still reach a handler.
            mService.setOnErrorOccuredListener(mActivity);
        }
        super.onDestroyView();
    }
}
