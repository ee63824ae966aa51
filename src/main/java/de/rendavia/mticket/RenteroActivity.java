/*
 * Hosts the ticket purchase screens. On creation it loads the backends, asks the user to pick one
 * when several exist and none is saved, and applies that backend's theme. It ends any sessions the
 * user did not ask to keep, then shows either a forwarded fragment or the purchases list. Service
 * callbacks for price checks, purchase results, login requests and errors are routed to fragments
 * through the inherited mFragmentManager, mNavigationController and mServiceHelper. The
 * PURCHASE_IN_PROGRESS preference, the static back-press listener and the instance-state-saved
 * flag (set in onSaveInstanceState and onPause, cleared in onResume) are shared across these
 * paths.
 */
package de.rendavia.mticket;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendLoader;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.customerdata.CustomerDataGetResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.productpurchase.ProductPurchaseResponse;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.helper.EosConstants;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.cookie.Cookie;

/**
 * starting activity
 * <p/>
 * shows my purchases view
 */
public class RenteroActivity extends RenteroFragmentActivity {

	/* Restart Code for restarting activity with new BackendManager Settings */
	public static final int RenteRo_ACTIVITY_RECREATE = 195935983;

	public static final String TAG = RenteroActivity.class.getSimpleName();

	/**
	 * Request code matched in onActivityResult; the picked contact's data is loaded into the
	 * product fragment's personalization fields.
	 */
	public final static int CONTACT_PICKER_REQUESTCODE = 102;

	/**
	 * Set after a successful purchase when removeFragments() returned false. onResume clears it
	 * and retries the removal once fragment transactions are allowed again.
	 */
	private boolean mRemoveFragements = false;
	
	// Save Cookie from TicketKaufNachverfolgbarkeit
	private Cookie mCookie;

	/**
	 * Last error dialog shown. The purchase result and error callbacks check isShowing on it
	 * before creating another, so they do not stack a second dialog on top.
	 */
	private CustomErrorDialog mDialog;

	/**
	 * Per-instance listener that onBackPressed asks first; returning true consumes the press.
	 */
	private OnBackPressedListener mLocalBackPressedListener;

	/**
	 * Only created by triggerPurchaseDialog(true). onStart reads it to hold back the
	 * unacknowledged-purchase hint while a purchase is running, and onDestroy dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The instance listener and the static listener both use this. For the instance listener, true
	 * means the press is handled. For the static listener, true means the activity may finish.
	 */
	public static interface OnBackPressedListener {
		/**
		 * Check if it should be allowed to close the Activity
		 * 
		 * @return true if it is allowed to close the Activity
		 */
		public boolean onBackPressed();
	}

	/**
	 * Gets called on creation of Activity
	 * 
	 * @param savedInstanceState
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Load Backends from outside APK, if existing
		BackendLoader.loadBackends(this);

		// Allow multiple chooseable Backends, if not selected yet
		if (!BackendManager.isActiveBackendSelected(this) && BackendManager.getBackendCount() > 1) {
			// Shown only when no backend is saved and more than one exists. The dialog is
			// asynchronous, so onCreate carries on below with whatever backend is active at that
			// moment.
			BackendManager.getChooseBackendDialog(this, getString(R.string.dialog_backend_choice), false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped item's position, used directly as an index into
					// getBackends().
					BackendManager.saveActiveBackend(RenteroActivity.this, (Backend) BackendManager.getBackends().get(which));
					dialog.dismiss();
					// Recreating runs onCreate again, so loadActiveBackend and setTheme pick up
					// the newly saved backend.
					recreateActivity();
				}
			}).show();
		}
		// Runs whether or not the chooser dialog was shown.
		BackendManager.loadActiveBackend(this);
		// Must come before super.onCreate so that any views inflated there already use the
		// backend's theme.
		setTheme(BackendManager.getActiveThemeId(this));

		super.onCreate(savedInstanceState);

		// Two independent sessions, the normal login and the purchase-confirmation login. Each is
		// dropped at startup unless its stay-logged-in setting is on.
		if (!Session.shouldUserStayLoggedIn(this) && Session.isUserLoggedIn(this)) {
			Session.logout(this);
		}
		if (!Session.shouldUserStayLoggedInPurchaseConfirm(this) && Session.isUserLoggedInPurchaseConfirm(this)) {
			Session.logoutPurchaseConfirm(this);
		}

		// Only on first creation; after a restore the fragment manager brings the previous
		// fragments back, so forwarding again would add a second set.
		if (savedInstanceState == null) {
			// A "data" bundle in the intent extras is handed to RenteroLibrary, which opens the
			// requested fragment; without it the purchases list is the start screen.
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("data")) {
				RenteroLibrary.forwardToFragment(this, getIntent().getExtras().getBundle("data"));
			} else {
				forwardToFragment(new ShowPurchaseFragment(), null, false, ShowPurchaseFragment.TAG);
			}
		}
		// getActionBar needs API 11. The up arrow is turned off because this is the start screen.
		if (Build.VERSION.SDK_INT >= 11) {
			if (getActionBar() != null) {
				// android 3.0+
				if (getActionBar().isShowing()) {
					LogCat.v(TAG, "API " + Build.VERSION.SDK_INT + " and ActionBar isShowing. setDisplayHomeAsUpEnabled now");
					getActionBar().setDisplayHomeAsUpEnabled(false);
				}
			}
		}

	}


	/**
	 * Function for recreating the Activity. May be used, if the initial
	 * BackendManager Configuration does not match the desired means
	 */
	@SuppressLint("NewApi")
	public void recreateActivity() {
		// When started for a result, the caller is left to restart this activity. It gets
		// RenteRo_ACTIVITY_RECREATE as the result code.
		if (getCallingActivity() != null) {
			// If created within another Activity, returning result to Parent
			setResult(RenteRo_ACTIVITY_RECREATE);
			finish();
			return;
		}
		// recreate() requires API 11 and is not used when this activity is embedded in a parent
		// activity; both of those cases take the manual restart below.
		if (Build.VERSION.SDK_INT >= 11 && getParent() == null) {
			// API 11+
			recreate();
			return;
		} else {
			// Older Devices
			Intent intent = getIntent();
			// The transition override before and after finish, plus FLAG_ACTIVITY_NO_ANIMATION,
			// keeps the restart from showing any animation.
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			// The same intent is reused, so a "data" extra survives. The new instance gets a null
			// savedInstanceState and forwards to that fragment again.
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		// get manifest update requestet
		ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler());
		// A manifest sync is started each time the activity becomes visible, with a receiver bound
		// to a Handler on the calling thread.
		ManifestSyncService.start(getApplicationContext(), receiver, false);
		// Show dialog of failed purchase procedures if entries are available.
		// It's the first check of failed purchases as onStart is called
		if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getApplicationContext())) {
			// While the purchase progress dialog is up, the hint is skipped and the flag below is
			// left untouched.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				CustomErrorDialog dlg = new CustomErrorDialog(this, getString(R.string.unacknowledged_purchase_hint_title), getString(R.string.unacknowledged_purchase_hint));
				dlg.show();

				// nach dem alert gleich zurücksetzen, damit es nicht erneut
				// disabled ist
				Preferences.saveBoolean(getApplicationContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);
			}
		}
		// super.onStart runs only after the sync start and the hint check.
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fragment transactions are allowed again here. Any transaction that was held back while
		// state was saved is replayed before the pending removal below.
		mFragmentManager.setInstanceStateSaved(false);
		mFragmentManager.redoLastTransactionIfRequired();
		LogCat.v(TAG, "onResume called");
		// Consumes the flag set by OnProductPurchaseInfoAvailable, so the cleanup happens at most
		// once per purchase.
		if (mRemoveFragements) {
			mRemoveFragements = false;
			mFragmentManager.removeFragments();
		}
	}

	public EosFragmentManager getEosFragmentManager() {
		return mFragmentManager;
	}

	public NavigationViewController getNavigationController() {
		return mNavigationController;
	}

	/**
	 * Replaces any earlier listener; passing null restores the default back handling.
	 */
	public void setLocalOnBackPressedListener(OnBackPressedListener listener) {
		this.mLocalBackPressedListener = listener;
	}

	/**
	 * @param show
	 *            boolean dialog show or dismiss
	 */
	public void triggerPurchaseDialog(boolean show) {
		// The navigation progress bar is always hidden, whether the dialog is being shown or
		// dismissed.
		mNavigationController.triggerProgressBar(false);
		if (show) {
			String title = getResources().getString(R.string.dialog_progress_wait_title);
			String progressMessage = getResources().getString(R.string.dialog_progress_wait_purchase);
			// The new dialog replaces the stored reference; dismissing later affects only the most
			// recently created one.
			mProgressDialog = ProgressDialog.show(this, title, progressMessage);

		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CONTACT_PICKER_REQUESTCODE:
			LogCat.v(TAG, "onActivityResult()");
			if (resultCode == RESULT_OK) {
				// An empty contact map is treated as missing permission to read contacts, and an
				// error dialog is shown instead.
				ContactDataLoader loader = new ContactDataLoader(data, this);
				HashMap<String, String> map = loader.getContactData();
				if (map.isEmpty()) {
					mDialog = new CustomErrorDialog(this, getResources().getString(R.string.error_read_contacts_no_authorization));
					mDialog.show();

				} else {
					// get product fragment bis map to fragment
					ProductFragment frag = mFragmentManager.getProductFragment();
					// If the product screen is no longer present, the contact data is dropped.
					if (frag != null) {
						frag.fillPersonalizationFields(map);
					}
				}
			}
			break;
		case RenteroLibrary.LIBRARY_REQUEST_CODE:
			// resultcode handled in Fragment
			RenteroLibrary.restoreOnBackPressedListener();
			break;
		}

		// super runs for every request code, including both cases above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Initialize the contents of the Activity's standard options menu. You
	 * should place your menu items in to menu.
	 * 
	 * @param menu
	 *            menu appears in the action bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this.getParent() != null) {
		}

		MenuInflater inflater = getMenuInflater();
		// Always inflates the same main menu; returning true lets it be displayed.
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemId = item.getItemId();
		// The home button behaves exactly like the back key, including the listener chain in
		// onBackPressed.
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.rentero_main_menu_info) {
			// Same pattern for information, services and buy. If the fragment is absent, a new one
			// is pushed under its key. If it exists but is hidden, the back stack is popped to it.
			// If it is visible, nothing happens.
			Fragment f = mFragmentManager.getListInformationFragment();
			if (f == null) {
				mFragmentManager.performFragmentTransaction(new InfoGroupInfoFragment(), null, true,
						EosFragmentManager.KEY_INFORMATION);
			} else {
				if (f != null && !f.isVisible()) {
					mFragmentManager.popBackStack(EosFragmentManager.KEY_INFORMATION);
				}
			}
		} else if (itemId == R.id.rentero_main_menu_services) {
			Fragment f = mFragmentManager.getListServicesFragment();
			if (f == null) {
				mFragmentManager.performFragmentTransaction(new InfoGroupServiceFragment(), null, true,
						EosFragmentManager.KEY_SERVICES);
			} else {
				if (f != null && !f.isVisible()) {
					mFragmentManager.popBackStack(EosFragmentManager.KEY_SERVICES);
				}
			}
		} else if (itemId == R.id.rentero_main_menu_buy) {
			Fragment fBuy = mFragmentManager.getProductListFragment();
			if (fBuy == null) {
				// Buying starts from a cleared stack, so earlier screens are not left under the
				// product list.
				mFragmentManager.removeFragments();
				mFragmentManager.performFragmentTransaction(new ProductListFragment(), null, true,
						EosFragmentManager.KEY_PRODUCTLIST);
			} else {
				if (fBuy != null && !fBuy.isVisible()) {
					mFragmentManager.popBackStack(EosFragmentManager.KEY_PRODUCTLIST);
				}
			}

		} else if (itemId == R.id.rentero_main_menu_purchases) {
			// Removing every added fragment brings back the purchases view at the root.
			mFragmentManager.removeFragments();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onProductValidityInfoAvailable(ProductPriceResponse response) {
		// The product id comes from the shared ProductPriceRequestBody singleton, which also
		// stores the returned price for later requests.
		LogCat.v(TAG, "onProductValidityInfoAvailable id: " + ProductPriceRequestBody.getInstance().getProductId());
		triggerPurchaseDialog(false);
		ProductPriceRequestBody.getInstance().setPrice(response.getPrice());
		Bundle args = new Bundle();

		// If the product fragment is gone, nothing beyond the price update and hiding the dialog
		// takes effect.
		ProductFragment prodFrag = mFragmentManager.getProductFragment();

		if (prodFrag != null) {

			if (!response.hasValidationErrors()) {
				prodFrag.enableViews();
			}

			// The branches are checked in priority order: validation errors, then account errors,
			// then payment methods. Only when none apply is the purchase sent at once with message
			// MSG_PERFORM_PRODUCT_PURCHASE.
			if (response.hasValidationErrors()) {
				LogCat.v(TAG, "hasValidationErrors");
				// Pops back to the product screen before the errors are shown on it.
				mFragmentManager.popBackStack(EosFragmentManager.KEY_PRODUCT);

				prodFrag.setErrors(response.getValidationErrors());

			} else if (response.hasAccountErrors()) {
				Fragment frag = new CustomerDataFragment();
				// Targeting the product fragment with REQUEST_CUSTOMER_DATA_MISSING routes the
				// customer data result back there. The args carry the errors and the current
				// account fields for prefilling.
				frag.setTargetFragment(prodFrag, ProductFragment.REQUEST_CUSTOMER_DATA_MISSING);
				args.putParcelableArrayList("errors", response.getAccountErrors());
				args.putParcelable("customer_data", new CustomerDataGetResponse(response
						.getAccountFields()));
				mFragmentManager.performFragmentTransaction(frag, args, true, CustomerDataFragment.TAG);
			} else if (response.hasPaymentMethods()) {
				SummaryResult summary = mFragmentManager.getProductFragment().buildSummaryResult();
				args.putParcelable("summary_result", summary);
				ArrayList<Payment> mPaymentList = response.getPaymentMethods();
				args.putParcelableArrayList("payment_list", mPaymentList);
				if (response.requiresCustomerConsent()) {
					args.putParcelableArrayList("customer_consent", response.getCustomerConsentData());
				}
				Payment payment_preselected = null;
				// A single method is preselected even if a default exists. For example, a list of
				// 1 uses that entry, a list of 3 with a default uses the default, and a list of 3
				// without a default opens PaymentListFragment.
				if (mPaymentList.size() == 1) {
					payment_preselected = mPaymentList.get(0);
				} else if (response.hasDefaultPaymentMethod()) {
					payment_preselected = response.getDefaultPaymentMethod();
				}
				if (payment_preselected != null) {
					// build pay request
					ProductPurchaseRequestBody.getInstance().setPaymentId(payment_preselected.getId());
					ProductPurchaseRequestBody.getInstance().setPaymentAdditionalStep(
							payment_preselected.hasAdditionalStep());
					// add default payment_preselected data to bundle
					args.putParcelable("payment", payment_preselected);
					// load summary screen
					mFragmentManager.performFragmentTransaction(new SummaryFragment(), args, true,
							EosFragmentManager.KEY_SUMMARY);
				} else {
					mFragmentManager.performFragmentTransaction(new PaymentListFragment(), args, true,
							EosFragmentManager.KEY_PAYMENTLIST);
				}

			} else {
				// The progress bar stays on until a purchase result or error callback turns it
				// off.
				mNavigationController.triggerProgressBar(true);
				mServiceHelper.sendMessageToService(EosConstants.MSG_PERFORM_PRODUCT_PURCHASE,
						ProductPurchaseRequestBody.getInstance());
			}
		}
	}

	@Override
	public void OnProductPurchaseInfoAvailable(ProductPurchaseResponse prodPurchase, Cookie cookie) {
		LogCat.v(TAG, "OnProductPurchaseInfoAvailable");
		// Both progress indicators and PURCHASE_IN_PROGRESS are cleared first; the browser branch
		// sets the flag back to true.
		mNavigationController.triggerProgressBar(false);
		triggerPurchaseDialog(false);

		Preferences.saveBoolean(getApplicationContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);

		// Save the Cookies from TicketKaufnachverfolgbarkeit
		setShopCookie(cookie);

		// Rausloggen nach einem Kaufvorgang
		if (!prodPurchase.requiresBrowserRequest()) {
			// Skipped while a browser step is pending, so the confirmation session lasts until
			// that step.
			Boolean stayLoggedIn = Preferences.readBoolean(getApplicationContext(),
					Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN, false);
			if (!stayLoggedIn) {
				Session.logoutPurchaseConfirm(this);
			}
		}

		// A browser step keeps the purchase open. The redirect and done URLs come from the browser
		// data map, and the summary fragment is told when the step completes.
		if (prodPurchase.requiresBrowserRequest()) {
			Preferences.saveBoolean(getApplicationContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, true);
			
			String url = (String) prodPurchase.getBrowserData().get("redirect_url");
			String doneUrl = (String) prodPurchase.getBrowserData().get("done_url");

			BrowserInteractionFragment bif = BrowserInteractionFragment.newInstance(url, doneUrl);
			bif.setOnBrowserInteractionDoneListener(mFragmentManager.getSummaryFragment());

			mFragmentManager.performFragmentTransaction(bif, null, true, EosFragmentManager.KEY_WEBVIEW);
		} else if (prodPurchase.hasGeneralErrors() || prodPurchase.hasPaymentErrors()
				|| prodPurchase.hasCustomerConsentErrors()) {
			// General, payment and consent errors are merged in that order into one list. The list
			// is shown on the summary screen after popping back to it; if that screen is gone,
			// nothing is shown.
			LogCat.v(TAG, "hasGeneralErrors()");
			SummaryFragment f = mFragmentManager.getSummaryFragment();
			if (f != null) {
				ArrayList<ValidationError> mAllErrors = new ArrayList<ValidationError>();
				if (prodPurchase.hasGeneralErrors()) {
					mAllErrors.addAll(prodPurchase.getGeneralErrors());
				}
				if (prodPurchase.hasPaymentErrors()) {
					mAllErrors.addAll(prodPurchase.getPaymentErrors());
				}
				if (prodPurchase.hasCustomerConsentErrors()) {
					mAllErrors.addAll(prodPurchase.getCustomerConsentErrors());
				}
				mFragmentManager.popBackStack(EosFragmentManager.KEY_SUMMARY);
				f.setErrors(mAllErrors);

			}

		} else if (prodPurchase.hasProductErrors()) {
				// Reached only when none of the three error kinds above are present.
				ProductFragment f = mFragmentManager.getProductFragment();
				if (f != null) {
					mFragmentManager.popBackStack(EosFragmentManager.KEY_PRODUCT);
					f.setErrors(prodPurchase.getProductErrors());
				}
		} else if (prodPurchase.hasAccountErrors() || prodPurchase.hasCustomerConsentErrors()
				|| prodPurchase.hasGeneralErrors() || prodPurchase.hasPaymentErrors()
				|| prodPurchase.hasProductErrors()) {

			// remaining errors (account errors) are not handled here

		} else {

			// Tab choice: a first ticket whose validity begins after ServiceUtils' current
			// timestamp opens the future tab. An earlier begin or no begin at all opens the
			// current tab.
			LogCat.v(TAG, "onProductPurchaseInfoAvailable() OK");
			if (prodPurchase.getOrder() != null && prodPurchase.getOrder().hasTickets()) {
				// start new view and set focus on current tab
				if (prodPurchase.getOrder().getFirstTicket().getValidityBegin() != null) {
					long begin = prodPurchase.getOrder().getFirstTicket().getValidityBegin();
					if (begin > ServiceUtils.getCurrentTimestamp(getApplicationContext())) {
						Preferences.saveString(getApplicationContext(), Preferences.PrefLabel.LAST_ACTIVE_TAB, getResources()
								.getString(R.string.tab_name_future));

					} else {
						Preferences.saveString(getApplicationContext(), Preferences.PrefLabel.LAST_ACTIVE_TAB, getResources()
								.getString(R.string.tab_name_current));
					}
				} else {
					Preferences.saveString(getApplicationContext(), Preferences.PrefLabel.LAST_ACTIVE_TAB, getResources()
							.getString(R.string.tab_name_current));
				}

				// Befinden sich nach dem Kauf noch Elements im Backstack (zb: andere Tabs) können diese entfernt
				// werten
				mRemoveFragements = !mFragmentManager.removeFragments();
				
				
				// if no backstack remove call remove fragment on resume ( start
				// intent )
				if (mRemoveFragements) {
					// Removal failed, so onResume will retry it; PURCHASE_IN_PROGRESS is set to
					// true in this case.
					LogCat.v(TAG, "OnProductPurchaseInfoAvailable popbackStack false");
					Preferences.saveBoolean(getApplicationContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, true);
				} else {
					LogCat.v(TAG, "OnProductPurchaseInfoAvailable popbackStack true");
				}
				// Listeners are notified under RenteroLibrary's lock: wait for it, take it, call
				// each onPurchaseFinished, then release it.
				RenteroLibrary.waitForLock();
				RenteroLibrary.lock();
				if (RenteroLibrary.hasLibraryEventListener()) {
					for (RenteroLibraryEventListener l : RenteroLibrary.getLibraryEventListener()) {
						l.onPurchaseFinished();
					}
				}
				RenteroLibrary.releaseLock();
			} else {
				// alert and reset to my purchases
				if (mDialog == null || !mDialog.isShowing()) {
					// An order without tickets is reported through the generic status dialog, but
					// only when no other dialog is showing.
					mDialog = new CustomErrorDialog(this, new HttpResponseStatus(-5));
					mDialog.show();
				}
			}

		}
	}

	/**
	 * Save Cookie to set it for TicketKaufOberflächenAnbindung
	 * 
	 * @param cookie
	 */
	public void setShopCookie(Cookie cookie) {
		// Overwrites the previous cookie, including with null; it is set only from the purchase
		// result callback.
		this.mCookie = cookie;
	}

	/**
	 * Gets Cookie to be set for TicketKaufOberflächenAnbindung
	 * 
	 * @return
	 */
	public Cookie getShopCookie() {
		return this.mCookie;
	}

	@Override
	public void onUserAuthentificationRequired() {
		mNavigationController.triggerProgressBar(false);
		// launch intent to login
		LogCat.v(TAG, "intent for Login Activity");
		// The last service message is given to the login fragment so that the interrupted request
		// can be sent again after login.
		Message msg = mServiceHelper.getLastMessage();
		if (msg == null) {
			// MSG_NEW_LOG_IN is used when the service has no last message, so the login screen always
			// has something to resend.
			msg = Message.obtain(null, EosConstants.MSG_NEW_LOG_IN);
		}
		Fragment f = PurchaseLoginFragment.newInstance(msg);
		mFragmentManager.performFragmentTransaction(f, null, true, EosFragmentManager.KEY_LOGIN);
	}

	@Override
	public void onUserAuthentificationConfirmationRequired() {
		// in case of expired session it could be still set
		Preferences.saveBoolean(getApplicationContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);
		mNavigationController.triggerProgressBar(false);
		triggerPurchaseDialog(false);
		// launch intent to login
		LogCat.v(TAG, "intent for Confirmation Login Activity");
		// Unlike the plain login path there is no fallback here, so a null last message is passed
		// on as it is.
		Message msg = mServiceHelper.getLastMessage();
		Fragment f = PurchaseConfirmationLoginFragment.newInstance(msg);
		// Uses the same KEY_LOGIN back-stack key as the plain login screen.
		mFragmentManager.performFragmentTransaction(f, null, true, EosFragmentManager.KEY_LOGIN);
	}

	@Override
	public void onErrorOccured(HttpResponseStatus status) {
		// The navigation button and the visible product screen are re-enabled so the user can try
		// again.
		mNavigationController.enableButton();
		mNavigationController.triggerProgressBar(false);
		// enable all views of product fragment
		if (mFragmentManager != null && (mFragmentManager.getProductFragment() != null)
				&& mFragmentManager.getProductFragment().isVisible()) {
			mFragmentManager.getProductFragment().enableViews();
		}

		triggerPurchaseDialog(false);

		// At most one dialog from this path. The unacknowledged-purchase hint takes precedence
		// over the HTTP status message.
		if (mDialog == null || !mDialog.isShowing()) {
			if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getApplicationContext())) {
				mDialog = new CustomErrorDialog(this, getString(R.string.unacknowledged_purchase_hint_title),
						getString(R.string.unacknowledged_purchase_hint));
				mDialog.show();
			} else {
				mDialog = new CustomErrorDialog(this, status);
				mDialog.show();
			}
		}
		// reset the purchase flag if an unacknowledged attempt remains
		if (ServiceUtils.hasUnacknowledgedPurchaseAttempt(getApplicationContext())) {
			Preferences.saveBoolean(getApplicationContext(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, false);
		}
	}

	public void customButtonHandler(View target) {
		// Its signature fits a layout onClick handler. Each call pushes a new product list without
		// checking for an existing one, unlike the buy menu item.
		mFragmentManager.performFragmentTransaction(new ProductListFragment(), null, true,
				EosFragmentManager.KEY_PRODUCTLIST);

	}

	/**
	 * Static, so it is shared by all instances and is not tied to any one activity's lifetime.
	 */
	private static OnBackPressedListener mBackPressListener;

	public static void setOnBackPressedListener(OnBackPressedListener listener) {
		mBackPressListener = listener;
	}

	public static OnBackPressedListener getOnBackPressedListener() {
		return mBackPressListener;
	}

	@Override
	public void onBackPressed() {
		// Order: the local listener first (true consumes the press), then a fragment back-stack
		// pop, then the static listener (true finishes the activity), else the default back
		// behaviour. Example: with no local listener and an empty stack, a static listener
		// returning false leaves the activity open.
		if (mLocalBackPressedListener == null || !mLocalBackPressedListener.onBackPressed()) {
			if (!mFragmentManager.popBackStack()) {
				if (mBackPressListener != null) {
					if (mBackPressListener.onBackPressed()) {
						finish();
					}
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogCat.v(TAG, "onSaveInstanceState called");
		// Paired with setInstanceStateSaved(false) and redoLastTransactionIfRequired in onResume.
		mFragmentManager.setInstanceStateSaved(true);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		LogCat.v(TAG, "onPause called");
		// Set on pause as well as in onSaveInstanceState.
		mFragmentManager.setInstanceStateSaved(true);
		super.onPause();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Open dialogs are dismissed so none outlive the activity's window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		// The service binding and the manifest, ticket sync and ticket download services all end
		// with this activity.
		mServiceHelper.unbindRenteroMobileService();

		ManifestSyncService.stop(getApplicationContext());
		TicketSyncService.stop(getApplicationContext());
		TicketDownloadService.stop(getApplicationContext());
	};

}
