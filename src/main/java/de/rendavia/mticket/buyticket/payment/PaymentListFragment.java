/*
 * Shows the user's payment methods as expandable groups of categories and lets them pick one, add
 * one, set one as default or remove one. If the arguments carry a payment list, that list is shown
 * and a click chooses a payment for the purchase summary; otherwise the fragment runs standalone,
 * fetches the list from the service and treats each click as adding a payment. Every successful
 * add, remove or set-default callback starts a new list request, which shows the big progress bar
 * until onPaymentListAvailable or onErrorOccured hides it. The list listener is registered in
 * onCreateView and cleared in onDestroyView.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosExpandableListView;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodListResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.helper.EosConstants;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

public class PaymentListFragment extends BasePaymentFragment implements ExpandableListView.OnChildClickListener, EosInterfaces.OnPaymentMethodListListener {

    public static final String TAG = PaymentListFragment.class.getSimpleName();
    
    /** Payment list */
    public static final String KEY_PAYMENT_LIST = "payment_list";
    
    
    /**
     * Request code given to the PaymentParameterFragment transaction; onActivityResult reacts only
     * to results that carry this code together with RESULT_OK.
     */
    private static final int REQUESTCODE_PAYPARAMETER = 251973;

    /* Indices for the context menu shown for a payment */
    private static final int KEY_MENU_ADD = 0;
    private static final int KEY_MENU_SET_DEFAULT = 1;
    private static final int KEY_MENU_REMOVE = 2;

    /** Determines whether this fragment is started directly. */
    private boolean calledStandalone;



    private EosExpandableListView mPaymentListView;
    private PaymentCategorieCreator mCategorieCreator;
    /**
     * Filled only by categorizePayments, from either the argument list or a list response; it
     * stays null in standalone mode until the first response arrives.
     */
    private ArrayList<PaymentCategorie> mCategories;
    private PaymentListAdapter mPaymentAdapter;

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private View mEmptyView;

    /**
     * Set when the parameter screen returns OK. When onActivityCreated then runs, it skips its own
     * list request and only hides the progress bar. It clears the flag afterwards, so only that
     * one creation is affected.
     */
    private boolean returningFormPaymentParameters = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The creator is built before super.onCreate and needs mActivity to be set by then;
        // onCreateView later sets its standalone mode.
        mCategorieCreator = new PaymentCategorieCreator(mActivity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The intent action tells which change the parameter screen made. All three known actions
        // lead to the same list reload, so the list shows the server's new state; an unknown or
        // null action changes nothing.
        if (requestCode == REQUESTCODE_PAYPARAMETER && resultCode == Activity.RESULT_OK) {
            LogCat.v(TAG, " onActivityResult()");
            returningFormPaymentParameters = true;

            String action = data.getAction();
            if (action != null) {
                Bundle bundle = data.getExtras();
                Payment pay = null;
                if (bundle != null && bundle.containsKey("payment.object")) {
                    pay = (Payment) bundle.get("payment.object");
                }
                // If a payment action occured, a new list request will
                // be called and the progress bar shown.
                if (action.equals("de.rentero.mobile.android.payment.added")) {
                    LogCat.v(TAG, "onActivityResult()" + pay.getName() + "(" + getId() + ") added");
                    executePaymentMethodListRequest();
                }

                if (action.equals("de.rentero.mobile.android.payment.removed")) {
                    LogCat.v(TAG, "onActivityResult()" + pay.getName() + "(" + getId() + ") removed");
                    executePaymentMethodListRequest();
                }

                if (action.equals("de.rentero.mobile.android.payment.setdefault")) {
                    LogCat.v(TAG, "onActivityResult()" + pay.getName() + "(" + getId() + ") set as default");
                    executePaymentMethodListRequest();
                }
            }
        }
        // The base class receives every result, including the ones with other codes or a cancelled
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mService.setOnPaymentMethodListListener(this);

        /* Check if a payment list has been passed as argument and
         * therefore choose which payments have to be shown.
         */
        if (getArguments() != null && getArguments().containsKey(KEY_PAYMENT_LIST)) {
            LogCat.v(TAG, "standalone == false");
            // In purchase mode the passed list is sorted into categories right away, so the
            // adapter created below starts with data and no request is needed.
            calledStandalone = false;
            mCategorieCreator.setCalledStandalone(false);
            @SuppressWarnings("unchecked")
            ArrayList<Payment> payments = getArguments().getParcelableArrayList(KEY_PAYMENT_LIST);
            categorizePayments(payments);
        } else {
            LogCat.v(TAG, "standalone == true");
            calledStandalone = true;
            mCategorieCreator.setCalledStandalone(true);
        }

        // Create payment adapter only if it hasn't been created yet.
        if (mPaymentAdapter == null) {
            // The adapter is kept across view recreation; later lists reach it through
            // updateCategories instead of through a new adapter.
            mPaymentAdapter = new PaymentListAdapter(getActivity(), mCategories);
        }
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_paymentlist, container, false);
        mProgressBar = (ProgressBar) v.findViewById(R.id.rentero_progressbar_big_bar);
        mProgressText = (TextView) v.findViewById(R.id.rentero_progressbar_big_text);

        mEmptyView = v.findViewById(R.id.rentero_paymentlist_empty);

        mPaymentListView = (EosExpandableListView) v.findViewById(R.id.rentero_payment_list_exp_view);

        mPaymentListView.setAdapter(mPaymentAdapter);
        mPaymentListView.setOnChildClickListener(this);
        // Enables the long-press menu that onCreateContextMenu builds for child rows.
        registerForContextMenu(mPaymentListView);
        mPaymentListView.setEmptyView(mEmptyView);
        // The adapter must already be set, because the group count comes from it.
        expandAllPaymentGroups();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogCat.v(TAG, " onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        setNavigation();
        // Standalone mode loads the list from the service. Purchase mode already has its data from
        // the arguments, so only the progress UI is reset.
        if (calledStandalone && !returningFormPaymentParameters) {
            executePaymentMethodListRequest();
        } else {
            hideBigProgressBar();
        }
        returningFormPaymentParameters = false;
    }

    /**
     * Expands all groups (payment categories) of the {@link #mPaymentListView}
     */
    private void expandAllPaymentGroups() {
        // Also called after each list update so that refreshed groups open as well.
        for (int i = 0; i < mPaymentAdapter.getGroupCount(); i++) {
            mPaymentListView.expandGroup(i);
        }
    }

    /**
     * Splits payment methods into categories
     *
     * @param payments
     *            - List of available payment methods
     */
    private void categorizePayments(ArrayList<Payment> payments) {
        // A null or empty list shows an error dialog and leaves an empty category list. The
        // adapter and getPaymentList then work with zero groups instead of null.
        if (payments != null && payments.size() != 0) {
            mCategories = mCategorieCreator.setPayments(payments);
        } else {
            new CustomErrorDialog(mActivity, R.string.error_no_payment_methods).show();
            // Set an empty list when no payment methods are available
            mCategories = new ArrayList<PaymentCategorie>();
        }
    }

    private void setNavigation() {
        mNavigationController.triggerProgressBar(false);
        mNavigationController.setHeadline(getActivity().getString(R.string.headline_payment_list));
        mNavigationController.hideButtons();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The chosen id and its additional-step flag are written to the shared
        // ProductPurchaseRequestBody before branching, so the later purchase request carries them
        // whichever path is taken.
        Payment payment = (Payment) mPaymentAdapter.getChild(groupPosition, childPosition);
        LogCat.v(TAG, "onChildClick: Payment " + payment.getName() + "(" + payment.getId() + ")");

        ProductPurchaseRequestBody.getInstance().setPaymentId(payment.getId());
        ProductPurchaseRequestBody.getInstance().setPaymentAdditionalStep(payment.hasAdditionalStep());
        // Standalone mode always adds. In purchase mode, a payment that can be stored but isn't
        // stored yet is added first; any other payment goes straight to the summary. Example: in
        // purchase mode a stored card opens the summary, while an unstored storable one starts an
        // add.
        if (calledStandalone || (payment.isStorableStandalone() && !payment.isStored())) {
            addPayment(payment);
        } else {
            showSummaryFragment(payment);
        }
        return true;
    }

    private void addPayment(Payment payment) {
        LogCat.v(TAG, "addPayment(): Payment " + payment.getName() + "(" + payment.getId() + ")");
        // Payments with layout blocks need user input, so they open the parameter screen, whose
        // result comes back through onActivityResult. Others are added at once by the base class
        // request, answered in onPaymentAddInfoAvailable.
        if (payment.hasLayoutBlocks()) {
            showPaymentParameterFragment(payment);
        } else {
            PaymentMethodAddRequestBody requestBody = new PaymentMethodAddRequestBody(payment.getId());
            super.executePaymentAddRequest(requestBody);
        }
    }

    private void showPaymentParameterFragment(Payment payment) {
        LogCat.v(TAG, "showPaymentParameterFragment: Payment " + payment.getName() + "(" + payment.getId() + ")");
        Bundle args = new Bundle();
        args.putParcelable("payment_parameter", payment);
        // Passing this fragment with the request code routes the parameter screen's result back to
        // onActivityResult.
        mFragmentManager.performFragmentTransaction(new PaymentParameterFragment(), this, REQUESTCODE_PAYPARAMETER, args, true, EosFragmentManager.KEY_PAYMENT_PARAMETER);
    }

    /**
     * Leads to SummaryFragment after choosing a payment method from
     * PaymentListFragment.
     *
     * @param payment - chosen payment method
     */
    private void showSummaryFragment(Payment payment) {
        SummaryFragment sumFrag = mFragmentManager.getSummaryFragment();
        // An existing summary is updated with the choice and the flattened list, then the back
        // stack is popped to it. Otherwise a new summary gets this fragment's own arguments
        // bundle, now also holding the payment and list. Without arguments only an error is logged
        // and nothing happens.
        if (sumFrag != null) {
            sumFrag.setPayment(payment);
            sumFrag.setPaymentList(getPaymentList());
            mFragmentManager.popBackStack(SummaryFragment.TAG);
        } else if (getArguments() != null) {
            Bundle args = getArguments();
            args.putParcelable("payment", payment);
            args.putParcelableArrayList(PaymentListFragment.KEY_PAYMENT_LIST, getPaymentList());
            mFragmentManager.performFragmentTransaction(new SummaryFragment(), args, true, EosFragmentManager.KEY_SUMMARY);
        } else {
            LogCat.e(TAG, "Arguments missing to perform FragmentTransaction to " + SummaryFragment.TAG);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // Only child rows get a menu; a long press on a group header adds no items. Example: with
        // a settable default, a stored payment that isn't the default offers set default and
        // remove, while an unstored storable one offers only add.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            Payment payment = (Payment) mPaymentAdapter.getChild(group, child);

            if (payment != null) {
                menu.setHeaderTitle(R.string.context_menu_options);
                if (payment.isStorableStandalone() && !payment.isStored()) {
                    menu.add(0, KEY_MENU_ADD, 0, R.string.context_menu_add);
                }
                if (ServiceUtils.isDefaultPaymentMethodSettable(mActivity) && payment.isStored() && !payment.isDefault()) {
                    menu.add(0, KEY_MENU_SET_DEFAULT, 1, R.string.context_menu_set_default);
                }
                if (payment.isStored()) {
                    menu.add(0, KEY_MENU_REMOVE, 2, R.string.context_menu_remove);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuItem.getMenuInfo();

        int groupPos = 0;
        int childPos = 0;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        // A position that isn't a child leaves both indices at 0, so the payment read below is the
        // first child of the first group.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        }
        Payment payment = (Payment) mPaymentAdapter.getChild(groupPos, childPos);
        // The menu item ids are the KEY_MENU constants used in onCreateContextMenu; any other id
        // goes to the base class.
        switch (menuItem.getItemId()) {
            case KEY_MENU_ADD:
                addPayment(payment);
                break;
            case KEY_MENU_SET_DEFAULT:
                executePaymentSetAsDefaultRequest(payment);
                break;
            case KEY_MENU_REMOVE:
                executePaymentRemoveRequest(payment);
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }
        return handled;
    }

    // Methods regarding progress bar

    public void showBigProgressBar(int resid) {
        // The list and the empty view are both hidden so that only the spinner and its text show
        // while loading.
        mPaymentListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setText(resid);
        mProgressText.setVisibility(View.VISIBLE);
    }

    public void hideBigProgressBar() {
        // Only the list is made visible again; mEmptyView is not touched here.
        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        mPaymentListView.setVisibility(View.VISIBLE);
    }


    private void executePaymentMethodListRequest() {
        LogCat.v(TAG, " executePaymentMethodListRequest()");
        // Both the navigation spinner and the big progress bar are shown. The service answers in
        // onPaymentListAvailable, or in onErrorOccured if the request fails.
        mNavigationController.triggerProgressBar(true);
        showBigProgressBar(R.string.progress_paymentlist_load);
        // payment method list request
        mService.sendMessageToService(EosConstants.MSG_PERFORM_PAYMENT_METHOD_LIST_REQUEST);
    }

    /**
     * Callback method to receive payment list from the service
     *
     * @param paymentList - available payment list
     */
    @Override
    public void onPaymentListAvailable(PaymentMethodListResponse paymentList) {
        LogCat.v(TAG, "onPaymentListAvailable");
        // A null response keeps the current categories, but the progress UI is still cleared so
        // the screen doesn't stay in its loading state.
        if (paymentList != null) {
            categorizePayments(paymentList.getPaymentMethods());
            // The adapter's categories are replaced in place, and groups are then expanded again
            // for the new data.
            mPaymentAdapter.updateCategories(mCategories);
            expandAllPaymentGroups();
        }
        mNavigationController.triggerProgressBar(false);
        hideBigProgressBar();
    }

    @Override
    public void onPaymentAddInfoAvailable(PaymentMethodAddResponse response, Cookie cookie) {
        // The progress dialog is dismissed whatever the response holds; a null response does
        // nothing else.
        dismissProgressDialog();
        if (response != null) {

            if (response.hasErrors()) {
                // Only global errors that have a message are gathered, each followed by a newline;
                // field errors are left out. Example: global errors "A" and "B" give "A\nB\n". If
                // none qualify, the dialog shows an empty message.
                String error_msg = "";
                for (ValidationError error : response.getErrors()) {
                    if (error.isGlobalError() && error.hasErrorMessage()) {
                        error_msg += error.getErrorMessage() + "\n";
                    }
                }
                new CustomErrorDialog(mActivity, error_msg).show();
            } else {
                super.onPaymentAddInfoAvailable(response, cookie);
                // After the base class handles a successful add, the list is reloaded only when
                // the response carries no browser data.
                if (!response.hasBrowserData()) {
                    executePaymentMethodListRequest();
                }
            }
        }
    }

    @Override
    public void onPaymentRemoveInfoAvailable(Payment payment) {
        LogCat.v(TAG, "onPaymentRemoveInfoAvailable");
        // The base class handles the removal first, then the list is reloaded to show it.
        super.onPaymentRemoveInfoAvailable(payment);
        executePaymentMethodListRequest();
    }

    @Override
    public void onPaymentSetDefaultInfoAvailable(Payment payment) {
        LogCat.v(TAG, "onPaymentSetDefaultInfoAvailable");
        // The base class handles the change first, then the list is reloaded so the new default
        // shows.
        super.onPaymentSetDefaultInfoAvailable(payment);
        executePaymentMethodListRequest();
    }

    private ArrayList<Payment> getPaymentList() {
        // Flattens the categories in order into one new list; used to give the summary the full
        // set of payments.
        ArrayList<Payment> result = new ArrayList<Payment>();
        for (PaymentCategorie cat : mCategories) {
            result.addAll(cat.getPayments());
        }
        return result;
    }

    @Override
    public void onErrorOccured(HttpResponseStatus status) {
        super.onErrorOccured(status);
        // After the base class handles the error, the list is shown again instead of the progress
        // bar.
        hideBigProgressBar();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending list request and unregisters, so no list callback reaches
        // this fragment after its views are gone.
        if (mService != null) {
            mService.cancelTask(EosConstants.MSG_PERFORM_PAYMENT_METHOD_LIST_REQUEST);
            mService.setOnPaymentMethodListListener(null);
        }

        super.onDestroyView();
    }

}
