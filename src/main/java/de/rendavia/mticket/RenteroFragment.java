/*
 * Drives the ticket purchase flow as the concrete host fragment, routing service callbacks to the
 * matching screen. A price and validity answer leads to product errors, a customer data form,
 * payment selection or summary, or straight to the purchase. The purchase answer leads to a
 * browser step, errors on the summary or product screen, or on success a stored ticket tab,
 * cleared purchase screens and notified library listeners. Purchase state is shared through the
 * PURCHASE_IN_PROGRESS preference and the singleton request bodies ProductPriceRequestBody and
 * ProductPurchaseRequestBody. onPause and onSaveInstanceState lock the fragment manager, and
 * onResume unlocks it and replays any deferred transaction.
 */
package de.rendavia.mticket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Preferences.PrefLabel;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.purchase.PurchaseLoginFragment;
import de.rendavia.mticket.fragment.login.purchase.confirm.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.information.InfoGroupInfoFragment;
import de.rendavia.mticket.information.InfoGroupServiceFragment;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.showpurchases.ShowPurchaseFragment;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.ticketkauf.customerdata.CustomerDataGetResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.helper.EosConstants;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.cookie.Cookie;

public class RenteroFragment extends RenteroBaseFragment {
	public static final String TAG = RenteroFragment.class.getSimpleName();
	/**
	 * Request code matched in onActivityResult to recognise the contact picker result.
	 */
	public static final int CONTACT_PICKER_REQUESTCODE = 102;
	public static final int RenteRo_ACTIVITY_RECREATE = 195935983;
	public static final String SUMMARY_RESULT = "Summary_result";

	/**
	 * Holds the cookie delivered with the latest purchase response via setShopCookie.
	 */
	private Cookie mCookie;

	private CustomErrorDialog mDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Set when removeFragments fails after a successful purchase; onResume retries the removal
	 * once and resets it.
	 */
	private boolean mRemoveFragements = false;

	// Listener for reacting to back press
	private static OnBackPressedListener mBackPressListener;
	private OnBackPressedListener mLocalBackPressedListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
		// fragment.
		setHasOptionsMenu(true);

		// Runs only on first creation; on recreation the restored fragments stay and no start
		// screen is pushed.
		if (savedInstanceState == null) {
			// A "data" bundle is handed to RenteroLibrary for routing, which needs the host to be
			// a RenteroActivity or the cast fails. Otherwise ShowPurchaseFragment becomes the root
			// without a back stack entry.
			if (getArguments() != null && getArguments().containsKey("data")) {
				// forward to fragment
				RenteroLibrary.forwardToFragment((RenteroActivity) getActivity(),
						getArguments().getBundle("data"));
			} else {
				forwardToFragment(new ShowPurchaseFragment(), null, false,
						ShowPurchaseFragment.TAG);
			}
		}
	}

	/**
	 * Starts manifest sync. If an unacknowledged purchase attempt exists, a
	 * hint dialog is shown, but only if no progress dialog is showing.
	 */
	@Override
	public void onStart() {
		ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler());
		// Runs every time the fragment starts, so the manifest is synced on each return to the
		// foreground.
		ManifestSyncService.start(getActivity(), resultReceiver, false);

		// check if we have an unacknowledged purchase attempt
		// show retrial hint only if there is no other dialog shown
		if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getActivity())
				&& (mProgressDialog == null || !mProgressDialog.isShowing())
                ) {
			CustomErrorDialog dlg = new CustomErrorDialog(getActivity(),
					getString(R.string.unacknowledged_purchase_hint_title),
					getString(R.string.unacknowledged_purchase_hint));
			dlg.show();
			Preferences.saveBoolean(getActivity(),
					PrefLabel.PURCHASE_IN_PROGRESS, false);
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// a manager state must be restored before doing any fragment
		// transactions
		mFragmentManager.setInstanceStateSaved(false);
		mFragmentManager.redoLastTransactionIfRequired();

		LogCat.v(TAG, "onResume called");

		// remove the fragments a finished purchase could not remove before
		if (mRemoveFragements) {
			mRemoveFragements = false;
			mFragmentManager.removeFragments();
		}
	}

	@Override
	public EosFragmentManager getEosFragmentManager() {
		return mFragmentManager;
	}

	public NavigationViewController getNavigationController() {
		return mNavigationController;
	}


	/**
	 * Allows to set an {@link OnBackPressedListener} which has priority when
	 * back pressed is called. If listener is present and
	 * {@link OnBackPressedListener#onBackPressed()} returns true, that means
	 * back press was exclusively handled by that listener
	 * 
	 * @param listener
	 */
	public void setLocalOnBackPressedListener(OnBackPressedListener listener) {
		mLocalBackPressedListener = listener;
	}

	/**
	 * Always hides the navigation progress bar. Passing true creates and stores a new
	 * ProgressDialog, while false dismisses the stored one if any. The stored dialog also
	 * suppresses the hint in onStart and is dismissed in onDestroy.
	 */
	public void triggerPurchaseDialog(boolean show) {
		mNavigationController.triggerProgressBar(false);
		if (show) {
			String title = this.getResources().getString(R.string.dialog_progress_wait_title);
			String progressMessage = this.getResources().getString(R.string.dialog_progress_wait_purchase);
			mProgressDialog = ProgressDialog.show(getActivity(), title, progressMessage);
		} else if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

	}

	/**
	 * Fills the personalization fields of the product with picked contact data
	 * and restores the back press listener after a scan.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Contact data is used only for RESULT_OK. The library request code restores the back
		// press listener whatever the result.
		switch (requestCode) {
		case CONTACT_PICKER_REQUESTCODE:
			LogCat.v(TAG, "onActivityResult()");
			if (resultCode == Activity.RESULT_OK) {
				ContactDataLoader contactLoader = new ContactDataLoader(data, getActivity());
				HashMap<String, String> contactData = contactLoader.getContactData();
				// An empty map is reported as missing contacts permission. The break leaves only
				// the switch, so super.onActivityResult still runs.
				if (contactData.isEmpty() == true) {
					mDialog = new CustomErrorDialog(getActivity(), getResources()
							.getString(R.string.error_read_contacts_no_authorization));
					mDialog.show();
					break;
				}
				// If no product fragment is registered, the picked contact data is dropped.
				ProductFragment frag = mFragmentManager.getProductFragment();
				if (frag != null) {
					frag.fillPersonalizationFields(contactData);
				}
			}
			break;
        case RenteroLibrary.LIBRARY_REQUEST_CODE:
            RenteroLibrary.restoreOnBackPressedListener();
            break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Options Menu must not be displayed if RenteroActivity is a child
		// activity
		if (getActivity().getParent() == null) {
			inflater.inflate(R.menu.main, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Info, services and buy each push a new fragment under their key when none exists. If one
		// exists but is not visible, the manager pops back to that key. All handled items return
		// true even when their fragment is already visible and nothing happens.
		Fragment f = null;
        Fragment fBuy = null;

		boolean result = true;

		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == R.id.rentero_main_menu_info) {
			f = mFragmentManager.getListInformationFragment();

			if (f == null) {
				mFragmentManager.performFragmentTransaction(
						new InfoGroupInfoFragment(), null, true,
						EosFragmentManager.KEY_INFORMATION);

			} else {
				if (f != null) {
					if (!f.isVisible()) {
						mFragmentManager
								.popBackStack(EosFragmentManager.KEY_INFORMATION);
					}
				}
			}

		} else if (itemId == R.id.rentero_main_menu_services) {
			f = mFragmentManager.getListServicesFragment();

			if (f == null) {
				mFragmentManager
						.performFragmentTransaction(
								new InfoGroupServiceFragment(), null, true,
								EosFragmentManager.KEY_SERVICES);
			} else {
				if (f != null) {
					if (!f.isVisible()) {
						mFragmentManager
								.popBackStack(EosFragmentManager.KEY_SERVICES);
					}
				}

			}

		} else if (itemId == R.id.rentero_main_menu_buy) {
            fBuy = mFragmentManager.getProductListFragment();

			// Buying from scratch first clears the whole stack so the product list sits directly
			// above the root.
			if (fBuy == null) {
				// remove all previous fragments
				mFragmentManager.removeFragments();
				mFragmentManager.performFragmentTransaction(
						new ProductListFragment(), null, true,
						EosFragmentManager.KEY_PRODUCTLIST);
			} else {
				if (fBuy != null) {
					if (!fBuy.isVisible()) {
						mFragmentManager
								.popBackStack(EosFragmentManager.KEY_PRODUCTLIST);
					}
				}

			}
		} else if (itemId == R.id.rentero_main_menu_purchases) {
			// remove all fragments
			mFragmentManager.removeFragments();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onProductValidityInfoAvailable(ProductPriceResponse response) {
		// The price is stored in the request body singleton before the product fragment is
		// checked. If no product fragment exists, the price is kept but no screen changes.
		LogCat.v(TAG, "onProductValidityInfoAvailable id: "+ProductPriceRequestBody.getInstance().getProductId());
		triggerPurchaseDialog(false);

		ProductPriceRequestBody.getInstance().setPrice(response.getPrice());

		Bundle args = new Bundle();

		ProductFragment prodFrag = mFragmentManager.getProductFragment();
		if(prodFrag == null){
			return;
		}
		
		// Views are re-enabled only for a response without validation errors, because the error
		// branch below reports to the same fragment.
		if(response.hasValidationErrors() == false){
			prodFrag.enableViews();
		}
		
		// Checks run in order, so validation errors win over account errors, which win over
		// payment methods. Only a response with none of them starts the purchase directly.
		if (response.hasValidationErrors() == true) {
			LogCat.v(TAG, "hasValidationErrors");
			mFragmentManager.popBackStack(EosFragmentManager.KEY_PRODUCT);
			prodFrag.setErrors(response.getValidationErrors());
					
			
		} else if (response.hasAccountErrors() == true) {
			Fragment frag = new CustomerDataFragment();
			// The target link lets CustomerDataFragment report back to the product fragment with
			// REQUEST_CUSTOMER_DATA_MISSING.
			frag.setTargetFragment(prodFrag, ProductFragment.REQUEST_CUSTOMER_DATA_MISSING);

			args.putParcelableArrayList("errors", response.getAccountErrors());
			args.putParcelable("customer_data", new CustomerDataGetResponse(response.getAccountFields()));
			mFragmentManager.performFragmentTransaction(frag, args, true, CustomerDataFragment.TAG);
		} 
		else if (response.hasPaymentMethods() == true) {
					
			SummaryResult summary = mFragmentManager.getProductFragment().buildSummaryResult();
			args.putParcelable(SUMMARY_RESULT, summary);

			Payment payment = null;
			ArrayList<Payment> mPaymentList = response.getPaymentMethods();
			args.putParcelableArrayList("payment_list", mPaymentList);

			// A single method is chosen automatically; with several, only a default method is
			// chosen. For example, three methods with a default go to the summary, three without
			// one go to the payment list, and an empty list without a default also goes to the
			// payment list.
			if (mPaymentList.size() == 1) {
				payment = mPaymentList.get(0);
			} else {
				if(response.hasDefaultPaymentMethod()){
					payment = response.getDefaultPaymentMethod();
				}
			}
			if (payment != null) {
				ProductPurchaseRequestBody.getInstance().setPaymentId(payment.getId());
				ProductPurchaseRequestBody.getInstance().setPaymentAdditionalStep(payment.hasAdditionalStep());
				// This put replaces the list under "payment_list" with the chosen Payment.
				// SummaryFragment therefore receives one Payment under that key, while
				// PaymentListFragment receives the whole list.
				args.putParcelable("payment_list", payment);
				mFragmentManager.performFragmentTransaction(
						new SummaryFragment(), args, true,
						EosFragmentManager.KEY_SUMMARY);
			} else {
				mFragmentManager.performFragmentTransaction(
						new PaymentListFragment(), args, true,
						EosFragmentManager.KEY_PAYMENTLIST);
			}
		}else{
			//No PaymentMethod, AccountErrors or ValidationErrors
			//Automatically start the Purchase
			mNavigationController.triggerProgressBar(true);
			// The purchase request singleton carries the selections collected earlier, including
			// any payment id set above.
			mServiceHelper.sendMessageToService(EosConstants.MSG_PERFORM_PRODUCT_PURCHASE,ProductPurchaseRequestBody.getInstance());
		}
	}

	@Override
	public void OnProductPurchaseInfoAvailable(
			ProductPurchaseResponse prodPurchase, Cookie cookie) {
		LogCat.v(TAG, "OnProductPurchaseInfoAvailable");

		mNavigationController.triggerProgressBar(false);
		triggerPurchaseDialog(false);
		// The flag is cleared first and set again below only when the purchase continues in the
		// browser or cleanup must be deferred.
		Preferences.saveBoolean(getActivity(),
				PrefLabel.PURCHASE_IN_PROGRESS, false);
		setShopCookie(cookie);

		// Without a browser step the purchase flow is over, even if errors follow, so the
		// confirmation login is dropped unless the user chose to stay logged in.
		if(prodPurchase.requiresBrowserRequest() == false){
			//the purchase flow has been completed, independent of any following error.
			//we will clear  Customer Data and allow a new Login
			Boolean stayLoggedIn = Preferences.readBoolean(getActivity(),
					PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN, false);
			if(!stayLoggedIn){
				Session.logoutPurchaseConfirm(getActivity());				
			}
		}
		
		if (prodPurchase.requiresBrowserRequest() == true) {
			Preferences.saveBoolean(getActivity(),
					PrefLabel.PURCHASE_IN_PROGRESS, true);
			// Both URLs come from the response's browser data map and are passed unchanged to the
			// web fragment.
			String url = (String) prodPurchase.getBrowserData().get("redirect_url");
			String doneUrl = (String) prodPurchase.getBrowserData().get("done_url");

			BrowserInteractionFragment bif = BrowserInteractionFragment.newInstance(url, doneUrl);
			// The summary fragment is registered to receive the browser completion callback.
			bif.setOnBrowserInteractionDoneListener(mFragmentManager.getSummaryFragment());
			mFragmentManager.performFragmentTransaction(bif, null, true, EosFragmentManager.KEY_WEBVIEW);

		} else if (prodPurchase.hasGeneralErrors() == true) {
			LogCat.v(TAG, "hasGeneralErrors()");
			SummaryFragment f = mFragmentManager.getSummaryFragment();
			if (f != null) {
				mFragmentManager.popBackStack(EosFragmentManager.KEY_SUMMARY);
				f.setErrors(prodPurchase.getGeneralErrors());
			}

		} else if (prodPurchase.hasPaymentErrors() == true) {
			SummaryFragment f = mFragmentManager.getSummaryFragment();
			if (f != null) {
				mFragmentManager.popBackStack(EosFragmentManager.KEY_SUMMARY);
				f.setErrors(prodPurchase.getPaymentErrors());
			}
		} else if (prodPurchase.hasProductErrors() == true) {
			ProductFragment f = mFragmentManager.getProductFragment();

			if (f != null) {
				mFragmentManager.popBackStack(EosFragmentManager.KEY_PRODUCT);
				f.setErrors(prodPurchase.getProductErrors());
			}
		} else if (prodPurchase.hasAccountErrors() == true || prodPurchase.hasCustomerConsentErrors()
				|| prodPurchase.hasGeneralErrors() == true || prodPurchase.hasPaymentErrors() == true
				|| prodPurchase.hasProductErrors() == true) {
			// ignore remaining error cases

		} else {
			LogCat.v(TAG, "onProductPurchaseInfoAvailable() OK");
			if (prodPurchase.getOrder() != null
					&& prodPurchase.getOrder().hasTickets()) {

				// set last active tab to future if first ticket of order is
				// valid in future else to current
				if (prodPurchase.getOrder().getFirstTicket()
						.getValidityBegin() != null) {
					long begin = prodPurchase.getOrder().getFirstTicket()
							.getValidityBegin();
					// A start after the current timestamp selects the future tab; an equal or
					// earlier start selects the current tab. For example, begin 1000 against now
					// 900 stores the future tab name.
					if (begin > ServiceUtils
							.getCurrentTimestamp(getActivity())) {
						// set active tab to future (Future purchase)
						Preferences.saveString(getActivity(),
								PrefLabel.LAST_ACTIVE_TAB, getResources().getString(R.string.tab_name_future));
					} else {
						// set active tab to current (Current purchase)
						Preferences.saveString(getActivity(),
								PrefLabel.LAST_ACTIVE_TAB, getResources().getString(R.string.tab_name_current));
					}
				} else {
					// set active tab to current (Current purchase)
					Preferences.saveString(getActivity(),
							PrefLabel.LAST_ACTIVE_TAB,
							getResources().getString(R.string.tab_name_current));
				}

				// remove fragments and fragment state of
				// purchase
				mRemoveFragements = !mFragmentManager.removeFragments();
				// A false result from removeFragments defers cleanup to onResume and marks the
				// purchase as still in progress until then.
				if (mRemoveFragements) {
					LogCat.v(TAG, "OnProductPurchaseInfoAvailable popbackStack false");
					Preferences.saveBoolean(getActivity(), PrefLabel.PURCHASE_IN_PROGRESS, true);
				} else {
					LogCat.v(TAG, "OnProductPurchaseInfoAvailable popbackStack true");
				}

				// notify the library event listeners
				RenteroLibrary.waitForLock();
				RenteroLibrary.lock();
				if (RenteroLibrary.hasLibraryEventListener()) {
					for (RenteroLibraryEventListener l : RenteroLibrary.getLibraryEventListener()) {
						l.onPurchaseFinished();
					}
				}
				RenteroLibrary.releaseLock();

			} else if (mDialog == null || !mDialog.isShowing()) {
				mDialog = new CustomErrorDialog(getActivity(), new HttpResponseStatus(-5));
				mDialog.show();
			}
		}
	}

	/**
	 * Interface for reacting to back press.
	 * 
	 */
	public interface OnBackPressedListener {
		/**
		 * Back press was registered.
		 * 
		 * @return true if back press was handled by this class and false if it
		 *         should be handled by someone else.
		 */
		public boolean onBackPressed();
	}

	public void setShopCookie(Cookie cookie) {
		mCookie = cookie;
	}

	public Cookie getShopCookie() {
		return mCookie;
	}

	@Override
	public void onUserAuthentificationRequired() {
		mNavigationController.triggerProgressBar(false);
		LogCat.v(TAG, "intent for Login Activity");
		// The last message sent to the service is passed to the login fragment, with a new-login
		// message as fallback when none was sent.
		Message msg = mServiceHelper.getLastMessage();
		if (msg == null) {
			msg = Message.obtain(null,	EosConstants.MSG_NEW_LOG_IN);
		}
		Fragment f = PurchaseLoginFragment.newInstance(msg);
		mFragmentManager.performFragmentTransaction(f, null, true, EosFragmentManager.KEY_LOGIN);
	}

	@Override
	public void onUserAuthentificationConfirmationRequired() {
		Preferences.saveBoolean(getActivity(), PrefLabel.PURCHASE_IN_PROGRESS, false);
		mNavigationController.triggerProgressBar(false);
		triggerPurchaseDialog(false);

		LogCat.v(TAG, "intent for Confirmation Login Activity");
		// Unlike onUserAuthentificationRequired, there is no fallback here, so a null last message
		// is passed on as is.
		Message msg = mServiceHelper.getLastMessage();
		Fragment f = PurchaseConfirmationLoginFragment.newInstance(msg);
		mFragmentManager.performFragmentTransaction(f, null, true, EosFragmentManager.KEY_LOGIN);
	}

	@Override
	public void onErrorOccured(HttpResponseStatus status) {
		// Restores the controls a pending request disabled, including the product views when that
		// screen is visible.
		mNavigationController.enableButton();
		mNavigationController.triggerProgressBar(false);
		if(mFragmentManager != null){
			if(mFragmentManager.getProductFragment() != null && mFragmentManager.getProductFragment().isVisible()){
				mFragmentManager.getProductFragment().enableViews();
			}
		}

		triggerPurchaseDialog(false);

		// Only one error dialog is shown at a time. A pending unacknowledged purchase shows the
		// retry hint instead of the status.
		if (mDialog == null || !mDialog.isShowing()) {
			if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getActivity())) {
				mDialog = new CustomErrorDialog(getActivity(), getString(R.string.unacknowledged_purchase_hint_title),
						getString(R.string.unacknowledged_purchase_hint));
				mDialog.show();
			} else {
				mDialog = new CustomErrorDialog(getActivity(), status);
				mDialog.show();
			}
		}

		if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getActivity())) {
			// retry, purchase is not in progress anymore
			Preferences.saveBoolean(getActivity(),
					PrefLabel.PURCHASE_IN_PROGRESS, false);
		}
	}

    /**
     * OnClick handler showing the product list.
     *
     * @param target
     */
    public void customButtonHandler(View target) {
        // Always pushes a new product list, without the existence check the menu path makes.
        mFragmentManager.performFragmentTransaction(
                new ProductListFragment(), null, true,
                EosFragmentManager.KEY_PRODUCTLIST);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogCat.v(TAG, "onSaveInstanceState called");
		// In case we lose focus, lock fragment manager from performing
		// transactions
		mFragmentManager.setInstanceStateSaved(true);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		LogCat.v(TAG, "onPause called");
		// In case we lose focus, lock fragment manager from performing
		// transactions
		mFragmentManager.setInstanceStateSaved(true);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Dialogs are dismissed so they do not outlive the activity. The service connection is
		// unbound and all three sync services are stopped.
		super.onDestroy();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mServiceHelper.unbindRenteroMobileService();

		// shutdown all sync services
		ManifestSyncService.stop(getActivity());
		TicketSyncService.stop(getActivity());
		TicketDownloadService.stop(getActivity());
	}

}
