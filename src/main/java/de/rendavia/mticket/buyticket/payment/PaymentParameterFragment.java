/*
 * Shows the input fields of one payment method passed in the arguments under KEY and lets the user
 * save it as new, or remove a stored one or make it the default. onCreate reads the Payment, and
 * onCreateView builds one LayoutBlockView per layout block and wraps them all in a
 * DefaultFieldHandler. That handler then collects values, refills them and shows validation
 * errors. The save action sends an add request, and the base class's callbacks report the outcome
 * to the target fragment through finishPaymentParameterFragment. Field values are captured in
 * onStop and refilled when the view is recreated, which relies on the retained instance.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.view.DefaultFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.ticketkauf.paymentmethod.PaymentMethodAddResponse;
import de.rendavia.ticketkauf.productprice.Payment;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.requestbody.PaymentMethodAddRequestBody;
import de.rentero.mobile.android.mvv.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class PaymentParameterFragment extends BasePaymentFragment {
	
	/**
	 * Action strings set on the result Intent so the target fragment can tell which outcome
	 * occurred.
	 */
	public static final String ACTION_PAYMENT_ADDED = "de.rentero.mobile.android.payment.added";
	public static final String ACTION_PAYMENT_SETDEFAULT = "de.rentero.mobile.android.payment.setdefault";
	public static final String ACTION_PAYMENT_REMOVED = "de.rentero.mobile.android.payment.removed";
	public static final String ACTION_PAYMENT_NONE = "de.rentero.mobile.android.payment.none";
	/**
	 * Extra key under which the affected Payment is put; it is left out when no payment is given,
	 * as with ACTION_PAYMENT_NONE.
	 */
	public static final String EXTRA_PAYMENT = "payment.object";
	
	/**
	 * Key under which the field handler nests field values in its JSON; getValueHashMap reads back
	 * only this member.
	 */
	private static final String JSON_KEY_PAYMENT = "payment_method";
	
	public static final String TAG = PaymentParameterFragment.class.getSimpleName();
	public static final String KEY = "payment_parameter";
	
	/**
	 * One view per layout block in payment order; this same list is handed to the field handler.
	 */
	private ArrayList<LayoutBlockView> mLayoutBlocks = new ArrayList<LayoutBlockView>();
	
	/**
	 * Values captured in onStop; because the instance is retained, they survive view recreation
	 * and are refilled in onCreateView.
	 */
	private HashMap<String, String> mSavedState;
	/**
	 * Kept so setErrors() can apply them again once the field handler exists.
	 */
	private ArrayList<ValidationError> mValidationErrors; 
	private Payment mPayment;
	private DefaultFieldHandler mFieldHandler;
	
	private View mRootView;
	
	// -----------------------------------
	// Override Methods
	// -----------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this argument mPayment stays null, yet onCreateView and the button setup
		// dereference it, so callers must supply it.
		if (getArguments() != null && getArguments().containsKey(KEY)) {
			this.mPayment = getArguments().getParcelable(KEY);
		}
		// Retaining the instance keeps mPayment, mSavedState and mValidationErrors across
		// configuration changes.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.fragment_paymentparameter, container, false);
		initPaymentNameAndLogo();
		LinearLayout mInflationArea = (LinearLayout)mRootView.findViewById(R.id.rentero_payment_parameter_inflation_area);
		for (BaseLayoutBlock block : this.mPayment.getLayoutBlocks()) {
			LayoutBlockView lbv = new LayoutBlockView(getActivity(), block, this);
			// A stored payment is only viewed, so every editable field is hidden and only
			// read-only fields remain.
			if (this.mPayment.isStored()) {
				for (LayoutFieldView lvf : lbv.getViewList()) {
					if (!lvf.isReadOnly()) {
						lvf.setVisibility(View.GONE);
					}
				}
			} 
			mLayoutBlocks.add(lbv);
			mInflationArea.addView(lbv);
		}
		
		// Created only after all blocks exist; until then fillFields, getJsonValues and setErrors
		// skip the handler.
		mFieldHandler = new DefaultFieldHandler(getActivity(), mLayoutBlocks, null, JSON_KEY_PAYMENT);
		initRemoveButton();
		initSetAsDefaultButton();
		// Non-null only after an earlier onStop, so the first creation shows empty fields.
		if (mSavedState != null) {
			fillFields(this.mSavedState);
		}
		// Reapplies errors that arrived through setErrors(list) while no view existed.
		setErrors();
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setNavigation();
	}
	
	
	// -----------------------------------
	// Helper Methods
	// -----------------------------------
	
	public void fillFields(HashMap<String, String> map) {
		// The flat map is turned into a JSON object, e.g. {a=1} becomes {"a":"1"}, and handed to
		// the field handler.
		LogCat.v(TAG, "fillFields Map: " + map.toString());
		if (mFieldHandler != null) {
			JsonObject values = new Gson().toJsonTree(map).getAsJsonObject();
			LogCat.v(TAG, "fillFields Json: " + values.toString());
			mFieldHandler.fillFields(values);
		}
	}
	
	private void setNavigation() {
		mNavigationController.triggerProgressBar(false);
		mNavigationController.setHeadline(getActivity().getString(R.string.headline_payment_parameter));
		// Only an unsaved payment gets a save button; stored ones use the remove and default
		// buttons instead.
		if (!this.mPayment.isStored()) {
			mNavigationController.enableButton();
			String buttonText = getString(R.string.header_button_save);
			mNavigationController.updateButton(buttonText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addPayment();
				}
			});
		}
	}

	public void initPaymentNameAndLogo() {
		PaymentLogoView paymentlogo = (PaymentLogoView)mRootView.findViewById(R.id.rentero_payment_headline_logo);
		TextView paymentname = (TextView)mRootView.findViewById(R.id.rentero_payment_headline_name);
		TextView paymenthint = (TextView)mRootView.findViewById(R.id.rentero_payment_headline_hint);
		ImageView paymentedit = (ImageView)mRootView.findViewById(R.id.rentero_payment_headline_edit);
		if (this.mPayment != null) {
			if (paymentlogo != null) {
				// A result of 0 means no logo resource was found, so the logo view is hidden.
				int logo_resid = PaymentLogoMapper.getLogoResourceId(this.mActivity, this.mPayment); 
				if (logo_resid != 0) {
					paymentlogo.setPaymentLogo(logo_resid);
					paymentlogo.setDefault(mPayment.isDefault());
				} else {
					paymentlogo.setVisibility(View.GONE);
				}
			}
			if (paymentname != null) {
				paymentname.setText(this.mPayment.getName());
			}
			if (paymenthint != null) {
				paymenthint.setVisibility(View.GONE);
			}
			if (paymentedit != null) {
				paymentedit.setVisibility(View.GONE);
			}
		}
	}
	
	private void initRemoveButton() {
		Button but_remove = (Button)mRootView.findViewById(R.id.rentero_payment_parameter_remove); 
		if (but_remove != null) {
			if (this.mPayment.isStored()) {
				// The theme colour is multiplied onto the button's existing background to tint it.
				int color = EosViewUtils.getThemeColor(this.mActivity, R.attr.rentero_payment_button_remove_filter);
				but_remove.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				but_remove.setVisibility(View.VISIBLE);
				but_remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executePaymentRemoveRequest(mPayment);
					}
				});			
			} else {
				but_remove.setVisibility(View.GONE);
			}			
		}
	}

	private void initSetAsDefaultButton() {
		Button but_default = (Button)mRootView.findViewById(R.id.rentero_payment_parameter_set_default); 
		if (but_default != null) {
			// Shown only when the service allows choosing a default, the payment is stored and it
			// is not already the default.
			if (ServiceUtils.isDefaultPaymentMethodSettable(this.mActivity) && this.mPayment.isStored() && !this.mPayment.isDefault()) {
				int color = EosViewUtils.getThemeColor(this.mActivity, R.attr.rentero_payment_button_setdefault_filter);
				but_default.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				but_default.setVisibility(View.VISIBLE);
				but_default.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executePaymentSetAsDefaultRequest(mPayment);
					}
				});		
			} else {
				but_default.setVisibility(View.GONE);
			}
		}
	}
	
	private JsonObject getJsonValues(boolean ignoreLocalErrors) {
		JsonObject json = new JsonObject();
		if (mFieldHandler != null) {
			// The flag is passed straight through; the handler decides whether fields failing
			// local checks are included.
			json = mFieldHandler.getFieldValuesAsJson(json, ignoreLocalErrors);
		}
		LogCat.v(TAG, "getJsonValues" + json.toString());
		return json;
	}
	
	private HashMap<String, String> getValueHashMap(boolean ignoreLocalErrors) {
		HashMap<String, String> result = new HashMap<String, String>();
		JsonObject json = getJsonValues(ignoreLocalErrors);
		// Without a handler or without the payment key, an empty map is returned rather than null.
		if (json != null && json.has(JSON_KEY_PAYMENT)) {
			Gson gson = new Gson();
			Type listType = new TypeToken<HashMap<String, String>>(){}.getType();
		    result = (HashMap<String, String>)gson.fromJson(json.get(JSON_KEY_PAYMENT), listType);
		}
		return result;
	}
	
	private void addPayment() {
		if (mFieldHandler != null) {
			// Validation comes before disabling the button, so invalid input leaves it usable;
			// onPaymentAddInfoAvailable or setErrors(list) enable it again.
			if (!this.mFieldHandler.hasLocalErrors(true)) {
				mNavigationController.disableButton();
				// The flag is false here because the fields already passed the local check above.
				PaymentMethodAddRequestBody requestBody = new PaymentMethodAddRequestBody(this.mPayment.getId(), getValueHashMap(false));
				executePaymentAddRequest(requestBody);
			}
		}
	}
		
	// -----------------------------------
	// Payment Callbacks
	// -----------------------------------
	
	@Override
	public void onPaymentAddInfoAvailable(PaymentMethodAddResponse paymentMethodAddResponse, Cookie paymentCookie) {
		LogCat.v(TAG, "onPaymentAddInfoAvailable");
		// The button and dialog are reset before the response is inspected, so a null response
		// only restores the UI.
		mNavigationController.enableButton();
		dismissProgressDialog();
		if (paymentMethodAddResponse != null) {
			if (paymentMethodAddResponse.hasErrors()) {
				LogCat.v(TAG, "onPaymentAddInfoAvailable has Errors !");
				// Server-side errors are shown on the fields and the fragment stays open for
				// correction.
				this.mFieldHandler.setErrors(paymentMethodAddResponse.getErrors());
			} else {
				super.onPaymentAddInfoAvailable(paymentMethodAddResponse, paymentCookie);
				finishPaymentParameterFragment(ACTION_PAYMENT_ADDED, paymentMethodAddResponse.getPaymentMethod(), true);
			}
		}
	}
	
	@Override
	public void onPaymentRemoveInfoAvailable(Payment payment) {
		super.onPaymentRemoveInfoAvailable(payment);
		finishPaymentParameterFragment(ACTION_PAYMENT_REMOVED, payment, true);
	}
	
	@Override
	public void onPaymentSetDefaultInfoAvailable(Payment payment) {
		super.onPaymentSetDefaultInfoAvailable(payment);
		finishPaymentParameterFragment(ACTION_PAYMENT_SETDEFAULT, payment, true);
	}
	
	/**
	 * Reports directly to the target fragment's onActivityResult, always with RESULT_OK; only the
	 * action string distinguishes the outcome.
	 */
	private void finishPaymentParameterFragment(String action, Payment payment, boolean popBacKStack) {
    	if (getTargetFragment() != null) {
    		Intent intent = new Intent();
    		intent.setAction(action);
    		if (payment != null) {
    			intent.putExtra(EXTRA_PAYMENT, payment);
    		}
    		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    	}
		if (popBacKStack) {
			mFragmentManager.popBackStack();
		}
	}
	
    /**
     * Re-enables the save button so the user can retry, and stores the errors so a later view
     * recreation shows them again.
     */
    public void setErrors(ArrayList<ValidationError> validationErrors) {
    	if (mNavigationController != null) {
    		mNavigationController.enableButton();
    	}
		this.mValidationErrors = validationErrors;
		setErrors();
	}
    
    public void setErrors() {
    	if (this.mValidationErrors != null && mFieldHandler != null) {
    		mFieldHandler.setErrors(this.mValidationErrors);
    	}
    }
    
	// -----------------------------------
	// Overridden Lifecycle Methods
	// -----------------------------------
    
	@Override
	public void onStop() {
		LogCat.v(TAG, "onStop()");
		// Local errors are ignored here so that partly entered or invalid values are kept too.
		this.mSavedState = getValueHashMap(true);
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		LogCat.v(TAG, "onDestroyView()");
		// Reports ACTION_PAYMENT_NONE without popping; this also runs when the view is destroyed
		// after a finish that already popped the back stack.
		finishPaymentParameterFragment(ACTION_PAYMENT_NONE, null, false);
		super.onDestroyView();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	LogCat.v(TAG, "onSaveInstanceState");   	
    	// Each field value is copied into the bundle as a string under its own key.
    	HashMap<String, String> result = getValueHashMap(true);
        for (Map.Entry<String, String> entry : result.entrySet()) {
        	outState.putString(entry.getKey(), entry.getValue());
        }
        LogCat.v(TAG, "onSaveInstanceState" + outState.toString());
        super.onSaveInstanceState(outState);
    }
	
    
}
