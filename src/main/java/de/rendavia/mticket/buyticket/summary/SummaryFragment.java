/*
 * Shows the purchase summary step: product name, summary text, total price, the chosen payment
 * method and input blocks for that payment's layout blocks plus any customer consent blocks.
 * Payment, payment list, summary and consent blocks come from the fragment arguments, then saved
 * state overrides them in onCreateView before the views are built. On buy, field values are read
 * through a FlaggedFieldHandler as grouped JSON, turned into maps and written into the shared
 * ProductPurchaseRequestBody singleton, which is sent to the service. Service replies arrive in
 * onProductValidityInfoAvailable, which either re-sends the last body or returns to the product
 * step. Field values are snapshotted in onStop and written back in onStart.
 */
package de.rendavia.mticket.buyticket.summary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentLogoMapper;
import de.rendavia.mticket.buyticket.payment.PaymentLogoView;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.view.FlaggedFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;
import de.rendavia.ticketkauf.helper.EosConstants;
import de.rentero.mobile.android.mvv.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SummaryFragment extends Fragment implements BrowserInteractionFragment.OnBrowserInteractionDoneListener,
		  EosInterfaces.OnProductValidityInfoAvailableListener {

	
	/**
	 * Also used as the bundle key for the saved field-state JSON string in onSaveInstanceState and
	 * onCreateView.
	 */
	public static final String TAG = SummaryFragment.class.getSimpleName();
	
	// argument keys for bundle
	public static final String KEY_SUMMARY = "summary_result";
	/**
	 * These keys are shared by the fragment arguments, the saved instance state and the arguments
	 * passed on to PaymentListFragment.
	 */
	public static final String KEY_PAYMENT = "payment";
	public static final String KEY_PAYMENT_LIST = "payment_list";
	public static final String KEY_CUSTOMER_CONSENT = "customer_consent";

	// keys for json values hashmaps 
	private final static String JSON_KEY_PAYMENT = "payment_method";
	/**
	 * Together with JSON_KEY_PAYMENT, names a top-level group in the field handler's JSON;
	 * getPurchaseRequestBody maps each group to payment or consent fields.
	 */
	private final static String JSON_KEY_CONSENT = "customer_consent";
	
	/**
	 * Snapshot of the field values as JSON, taken in onStop or parsed from saved state; fillFields
	 * writes it back into the fields.
	 */
	private JsonObject mState;
	/**
	 * True from onStop until the next onStart; while true, onSaveInstanceState reuses mState
	 * instead of reading the fields again.
	 */
	private boolean mStateCreated = false;
	
	/**
	 * fragment root view
	 */
	private View mRootView;
	
	private RenteroActivity mActivity;
	
	private SummaryResult mSummaryResult;
	
	private Payment mPayment;
	
	/**
	 * Handed on to PaymentListFragment so another payment can be picked; setPaymentList replaces
	 * it only with a non-null list.
	 */
	private ArrayList<Payment> mPaymentList = new ArrayList<Payment>();
	
	private ArrayList<BaseLayoutBlock> mCustomerConsent = new ArrayList<BaseLayoutBlock>();
	
	/**
	 * Views for the payment blocks followed by the consent blocks, in display order; rebuilt by
	 * every inflateLayoutBlocks call and given to the field handler.
	 */
	private ArrayList<LayoutBlockView> mLayoutBlocks = new ArrayList<LayoutBlockView>();
	
	/**
	 * Null until inflateLayoutBlocks runs, which is why getJsonValues and buyProducts check it.
	 */
	private FlaggedFieldHandler mFieldHandler;
	
	private NavigationViewController mNavigationController;
	
	private RenteroMobileServiceConnectionHelper mService;
	
	/**
	 * list of all ValidationErrors that e.g. came with a PurchaseResponse
	 */
	private ArrayList<ValidationError> mValidationErrors;
	
	/**
	 * valid payment request body that was executed
	 */
	private ProductPurchaseRequestBody mLastProductPurchaseRequestBody;

	
	/**
	 * Required empty public constructor
	 */
	public SummaryFragment() {
		// Required empty constructor
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The navigation controller, purchase dialog and fragment manager all come from
		// RenteroActivity, so any other host fails right away.
		if (activity instanceof RenteroActivity) {
			mActivity = (RenteroActivity) activity;
		} else {
			throw new RuntimeException("Activity must be of Type "
									   + RenteroActivity.class.getSimpleName());
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only arguments are read here; saved state is applied later in onCreateView and wins over
		// these values.
		if (getArguments() != null) {
			if(getArguments().containsKey(KEY_PAYMENT)) {
				mPayment = getArguments().getParcelable(KEY_PAYMENT);
			}

			// A missing summary leaves mSummaryResult as it was instead of setting it to null.
			SummaryResult summaryTemp = getArguments().getParcelable(KEY_SUMMARY);
			if (summaryTemp != null) {
				LogCat.v(TAG, "getArg suumary: " + summaryTemp);
				mSummaryResult = summaryTemp;
			}

			if(getArguments().containsKey(KEY_PAYMENT_LIST)) {
				mPaymentList  = getArguments().getParcelableArrayList(KEY_PAYMENT_LIST);
			}

			if(getArguments().containsKey(KEY_CUSTOMER_CONSENT)) {
				mCustomerConsent = getArguments().getParcelableArrayList(KEY_CUSTOMER_CONSENT);
			}

		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LogCat.v(TAG, "onCreateView");

		mService = RenteroMobileServiceConnectionHelper.getInstance(getActivity());

		// The root view must exist before the init helpers below, since they all look up views in
		// it.
		mRootView = inflater.inflate(R.layout.fragment_summary, container, false);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(TAG)) {
				try {
					JsonParser parser = new JsonParser();
					// Only JsonParseException is caught; on that failure mState keeps its earlier
					// value and fillFields then does nothing.
					mState = (JsonObject) parser.parse(savedInstanceState.getString(TAG));
				} catch (JsonParseException e) {
					LogCat.e(TAG, "Parsing mState String to JsonObject failed!" + e.getMessage());
				}
			}

			if (savedInstanceState.containsKey(KEY_SUMMARY)) {
				mSummaryResult = savedInstanceState.getParcelable(KEY_SUMMARY);
			}
			if(savedInstanceState.containsKey(KEY_PAYMENT)) {
				mPayment = savedInstanceState.getParcelable(KEY_PAYMENT);
			}
			if(savedInstanceState.containsKey(KEY_PAYMENT_LIST)) {
				mPaymentList  = savedInstanceState.getParcelableArrayList(KEY_PAYMENT_LIST);
			}
			if(savedInstanceState.containsKey(KEY_CUSTOMER_CONSENT)) {
				mCustomerConsent  = savedInstanceState.getParcelableArrayList(KEY_CUSTOMER_CONSENT);

			}
			// restore request bodies before the fields are added
			if (savedInstanceState.containsKey(ProductPriceRequestBody.TAG)) {
				// The singleton bodies are restored here because initPurchaseSummary reads the
				// total price from the purchase body and setNavigation reads its additional-step
				// flag.
				String body = ((ProductPriceRequestBody) savedInstanceState.getParcelable(
							  ProductPriceRequestBody.TAG)).getBodyAsString();
				double price = ((ProductPriceRequestBody) savedInstanceState.getParcelable(
							   ProductPriceRequestBody.TAG)).getPrice();
				if (body != null) {
					ProductPriceRequestBody.getInstance().setBody(
							  new JsonParser().parse(body).getAsJsonObject());
				}
				// A price of 0 or less is not copied, so the singleton keeps whatever price it
				// already holds.
				if (price > 0) {
					ProductPriceRequestBody.getInstance().setPrice(price);
				}
			}
			if (savedInstanceState.containsKey(ProductPurchaseRequestBody.TAG)) {
				// Both field maps from the saved purchase body are copied into the live singleton.
				HashMap<String, String> customer_consent = 
						((ProductPurchaseRequestBody) savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG))
						.getCostumterConsentFields();
				HashMap<String, String> payment = 
						((ProductPurchaseRequestBody) savedInstanceState.getParcelable(ProductPurchaseRequestBody.TAG))
						.getPaymentFields();

				ProductPurchaseRequestBody.getInstance().setCustomerConsentFields(customer_consent);
				ProductPurchaseRequestBody.getInstance().setPaymentFields(payment);
			}
		}

		// inflateLayoutBlocks iterates mPayment's layout blocks, so a payment must have come from
		// the arguments or saved state by this point.
		initPurchaseSummary();
		initPaymentNameAndLogo();
		inflateLayoutBlocks();

		return mRootView;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setNavigation();
	}
	

	@Override
	public void onStart() {
		super.onStart();

		// Pending server validation errors are applied after the saved values are filled;
		// resetting the flag makes later saves read the fields live.
		fillFields();
		showErrors();

		mStateCreated = false;
	}
	
	/**
	 * A null payment is ignored; otherwise the header is redrawn and all blocks are recreated, so
	 * values typed into the old blocks are dropped. Needs mRootView, so it only works after
	 * onCreateView.
	 */
	public void setPayment(Payment payment) {
		if (null != payment) {
			mPayment = payment;
			initPaymentNameAndLogo();
			inflateLayoutBlocks();
		}
	}
	
	public void setPaymentList(ArrayList<Payment> paymentList) {
		if (null != paymentList) {
			mPaymentList = paymentList;
		}
	}
	
	/**
	 * Each header view is optional and skipped when absent; with no payment nothing is changed.
	 * Tapping the header opens the payment list.
	 */
	protected void initPaymentNameAndLogo() {
		RelativeLayout paymentlayout = (RelativeLayout) mRootView.findViewById(R.id.rentero_payment_headline);
		PaymentLogoView paymentlogo = (PaymentLogoView) mRootView.findViewById(R.id.rentero_payment_headline_logo);
		TextView paymentname = (TextView) mRootView.findViewById(R.id.rentero_payment_headline_name);
		TextView paymenthint = (TextView) mRootView.findViewById(R.id.rentero_payment_headline_hint);
		ImageView paymentedit = (ImageView) mRootView.findViewById(R.id.rentero_payment_headline_edit);

		if (mPayment != null) {
			if (paymentlayout != null) {
				paymentlayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPaymentList();
					}
				});
			}

			if (paymentlogo != null) {
				int logo_resid = PaymentLogoMapper.getLogoResourceId(mActivity, mPayment);
				// A resource id of 0 means the mapper has no logo for this payment, so the logo
				// view is hidden.
				if (logo_resid != 0) {
					paymentlogo.setPaymentLogo(logo_resid);
					paymentlogo.setDefault(mPayment.isDefault());
				} else {
					paymentlogo.setVisibility(View.GONE);
				}
			}

			if (paymentname != null) {
				paymentname.setText(mPayment.getName());
			}

			if (paymenthint != null) {
				// The hint is shown only for a stored payment with a non-empty hint text; any
				// other case hides it.
				if (mPayment.isStored() &&
					mPayment.getHintText() != null &&
					mPayment.getHintText().length() > 0) {
						paymenthint.setText(mPayment.getHintText());
						paymenthint.setVisibility(View.VISIBLE);
					} else {
						paymenthint.setVisibility(View.GONE);
					}
			}

			if (paymentedit != null) {
				paymentedit.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	
	/**
	 * Clearing both the area and the list first keeps repeated calls, such as from setPayment,
	 * from duplicating blocks.
	 */
	protected void inflateLayoutBlocks() {
		// get inflation area from layout...
		LinearLayout mInflationArea = (LinearLayout) mRootView.findViewById(R.id.rentero_summary_payment_parameter_inflation_area);
		mInflationArea.removeAllViews();
		mLayoutBlocks.clear();
		
		// add payment layout blocks to inflation area
		for (BaseLayoutBlock block : mPayment.getLayoutBlocks()) {
			LayoutBlockView lbv = new LayoutBlockView(getActivity(), block, this);
			mLayoutBlocks.add(lbv);
			mInflationArea.addView(lbv);
		}
		
		// add customer Consent parameters
		if (mCustomerConsent != null &&
			!mCustomerConsent.isEmpty()) {
			
			for (BaseLayoutBlock block : mCustomerConsent) {
				LayoutBlockView lbv = new LayoutBlockView(getActivity(), block, this);
				mLayoutBlocks.add(lbv);
				mInflationArea.addView(lbv);
			}

		}
		
		// The handler is built fresh over the new block views and covers both payment and consent
		// fields by ORing the two flags.
		mFieldHandler = new FlaggedFieldHandler(mActivity, mLayoutBlocks, null,
				FlaggedFieldHandler.FIELD_FLAG_PAYMENT | FlaggedFieldHandler.FIELD_FLAG_CUSTOMER_CONSENT);
	}
	
	
	public void fillFields() {
		// Without a snapshot nothing is filled; mFieldHandler is expected to exist because
		// onCreateView built it.
		if (mState != null && mState.isJsonObject()) {
			mFieldHandler.fillFields(mState);
		}
	}
	
	
	public void setNavigation() {
		mNavigationController = mActivity.getNavigationController();
		mNavigationController.enableButton();
		mNavigationController.triggerProgressBar(false);
		mNavigationController.setHeadline(getActivity().getString(R.string.headline_summary));		
		String buttonText = getString(R.string.header_button_buy);
		boolean additional_step_follows = ProductPurchaseRequestBody.getInstance().hasPaymentAdditionalStep();
		boolean stayLoggedIn = Preferences.readBoolean(
				  getActivity(), 
				  Preferences.PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN,
				  false);
		// The buy label stays only when the stay-logged-in preference is true and no additional
		// payment step follows. For example stayLoggedIn true and additional step false gives buy;
		// stayLoggedIn false or an additional step gives confirm.
		if (!stayLoggedIn ||
			 additional_step_follows) {
			buttonText = getString(R.string.header_button_confirm);
		}
		mNavigationController.updateButton(buttonText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buyProducts();
					}
				});
	}
	
	
	protected void showPaymentList() {
		// Summary, payment list and consent blocks are passed on so the list fragment has what a
		// new summary needs.
		Bundle args = new Bundle();
		args.putParcelable(KEY_SUMMARY, mSummaryResult);
		args.putParcelableArrayList(KEY_PAYMENT_LIST, mPaymentList);
		args.putParcelableArrayList(KEY_CUSTOMER_CONSENT, mCustomerConsent);
		
		mActivity.getEosFragmentManager().performFragmentTransaction(
				new PaymentListFragment(), args, true, PaymentListFragment.TAG);		
	}

	
	/**
	 * helper to handle purchase information
	 */
	private void initPurchaseSummary() {
		// Views of the current Fragment
		TextView mTicketName = (TextView) mRootView.findViewById(R.id.rentero_summary_ticketname);
		TextView mSummary = (TextView) mRootView.findViewById(R.id.rentero_summary_ticketsummary);
		TextView mPrice = (TextView) mRootView.findViewById(R.id.rentero_summary_price);

		// setText of the Views
		if (mSummaryResult != null) {
			mTicketName.setText(mSummaryResult.getProductName());
			// The summary text is whatever SummaryResult.toString returns; the price below is set
			// even when there is no summary.
			mSummary.setText(mSummaryResult.toString());
		}
		mPrice.setText(ProductPurchaseRequestBody.getInstance().getTotalPriceAsString(Locale.getDefault()));
	}
	
	
	/**
	 * Returns an empty JSON object when no field handler exists yet; ignoreLocalErrors is passed
	 * straight to the handler.
	 */
	private JsonObject getJsonValues(boolean ignoreLocalErrors) {
		JsonObject json = new JsonObject();
		if (mFieldHandler != null) {
			LogCat.v(TAG, "getJsonValues mFieldHandler NOT null");
			json = mFieldHandler.getFieldValuesAsJson(json, ignoreLocalErrors);
		}
		LogCat.v(TAG, "getJsonValues " + json.toString());
		return json;
	}
	
	private HashMap<String, HashMap<String, String>> getValueHashMap(boolean ignoreLocalErrors) {
		HashMap<String, HashMap<String, String>> result =
				new HashMap<String, HashMap<String, String>>();

		JsonObject json = getJsonValues(ignoreLocalErrors);

		if (json != null) {
			Gson gson = new Gson();
			// Turns JSON such as {"payment_method":{"iban":"x"},"customer_consent":{"agb":"true"}}
			// into a map of two inner maps keyed by group name.
			Type listType = new TypeToken<HashMap<String, HashMap<String, String>>>(){}.getType();
			result = gson.fromJson(json, listType);
		}
		result.toString();

		return result;
	}
	
	private ProductPurchaseRequestBody getPurchaseRequestBody() {
		// Local errors are not ignored here; buyProducts has already checked that none are
		// present.
		HashMap<String, HashMap<String, String>> result = getValueHashMap(false);

		ProductPurchaseRequestBody.getInstance().setPaymentId(mPayment.getId());
		// A group missing from the JSON yields a null map from get, which is stored as is.
		ProductPurchaseRequestBody.getInstance().setPaymentFields(result.get(JSON_KEY_PAYMENT));
		ProductPurchaseRequestBody.getInstance().setCustomerConsentFields(result.get(JSON_KEY_CONSENT));

		return ProductPurchaseRequestBody.getInstance();
	}
	
	private void executeProductPurchaseRequest(ProductPurchaseRequestBody requestBody) {
		// Registering this fragment first makes the service reply reach
		// onProductValidityInfoAvailable here rather than the activity.
		mService.setOnProductValidityInfoAvailableListener(SummaryFragment.this);
		mActivity.triggerPurchaseDialog(true);
		Preferences.saveBoolean(getActivity(), Preferences.PrefLabel.PURCHASE_IN_PROGRESS, true);
		// The singleton is kept as the body to re-send after a reply or a browser interaction.
		mLastProductPurchaseRequestBody = ProductPurchaseRequestBody.getInstance();

		mService.sendMessageToService(EosConstants.MSG_PERFORM_PRODUCT_PURCHASE, mLastProductPurchaseRequestBody);

		// The button stays disabled until setErrors or enableButton re-enables it.
		mNavigationController.disableButton();
	}
	
	private void buyProducts() {
		// Nothing is sent when the handler is missing or reports local errors; hasLocalErrors is
		// called with true.
		if(mFieldHandler != null &&
		   !mFieldHandler.hasLocalErrors(true)) {
			executeProductPurchaseRequest(getPurchaseRequestBody());
		}
	}
	
	/**
	 * Errors are only stored and the button re-enabled; they reach the fields on the next onStart
	 * through showErrors.
	 */
	public void setErrors(ArrayList<ValidationError> errors) {
		enableButton();		
		mValidationErrors = errors;
	}
	
	public void showErrors() {
		if (mValidationErrors != null &&
			mFieldHandler != null) {
			mFieldHandler.setErrors(mValidationErrors);
		}		
	}


	public void enableButton() {
		if (mNavigationController != null) {
			mNavigationController.enableButton();
		}
	}	
	
	@Override
	public void onProductValidityInfoAvailable(ProductPriceResponse response) {
		
		LogCat.v(TAG, "onProductValidityInfoAvailable");
		mActivity.triggerPurchaseDialog(false);
		
		// On a null or failed response the listener goes back to the activity and the flow returns
		// to ProductFragment if it is on the back stack, otherwise all fragments are removed.
		if (response == null ||
			response.hasErrors()) {
			mService.setOnProductValidityInfoAvailableListener(mActivity);
			ProductFragment prod = mActivity.getEosFragmentManager().getProductFragment();

			if (prod != null) {
				LogCat.w(TAG, "hasErrors returning to "+ prod.getClass().getSimpleName());
				mActivity.getEosFragmentManager().popBackStack(ProductFragment.TAG);
			} else {
				LogCat.w(TAG, ProductFragment.TAG + " not in backStack. Buy process needs to start all over again" );
				mActivity.getEosFragmentManager().removeFragments();
			}

		} else {
			LogCat.v(TAG, "executeProductPurchaseRequest again");
			// A response without errors leads to the same purchase being sent again with the
			// stored body.
			executeProductPurchaseRequest(mLastProductPurchaseRequestBody);
		}	
	}


	@Override
	public void onBrowserInteractionDone() {
		// remove BrowserInteractionFragment from backStack
		mActivity.getEosFragmentManager().popBackStack(EosFragmentManager.KEY_SUMMARY);
		if (mLastProductPurchaseRequestBody != null) {
			executeProductPurchaseRequest(mLastProductPurchaseRequestBody);
		}
	}
	
	@Override
	public void onStop() {
		// Local errors are ignored so incomplete input is still kept; errors are cleared so they
		// are not shown again on the next start.
		mState = getJsonValues(true);
		mStateCreated = true;
		mValidationErrors = null;
		
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		String mStateString = null;
		// After onStop the snapshot is used; otherwise the current field values are read now.
		if (mStateCreated && mState != null) {
			mStateString = mState.toString();
		} else {
			mStateString = getJsonValues(true).toString();
		}
		
		outState.putString(TAG, mStateString);
		outState.putParcelable(KEY_SUMMARY, mSummaryResult);
		outState.putParcelable(KEY_PAYMENT, mPayment);
		outState.putParcelableArrayList(KEY_PAYMENT_LIST, mPaymentList);
		outState.putParcelableArrayList(KEY_CUSTOMER_CONSENT, mCustomerConsent);

		// Both singleton bodies are saved so onCreateView can put them back into the singletons
		// after recreation.
		outState.putParcelable(ProductPurchaseRequestBody.TAG,
							   ProductPurchaseRequestBody.getInstance());

		outState.putParcelable(ProductPriceRequestBody.TAG,
							   ProductPriceRequestBody.getInstance());		
	}
}
