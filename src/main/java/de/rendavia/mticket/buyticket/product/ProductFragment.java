/*
 * Shows a ticket product's configuration form and gets its price and validation from a background
 * service helper. onCreate loads the product from the arguments. It either looks up a product id
 * or matches a library product to a local one, whose values are written into the shared
 * ProductPriceRequestBody singleton; otherwise it returns to the product list. onCreateView
 * inflates one LayoutBlockView per layout block and hands them to a ProductFieldHandler, and
 * onActivityCreated fills the fields from the singleton's body. Once onViewCreated has set
 * inflationReady, onStart and every field refresh send a price request, and the continue button
 * sends a validation request. Replies come back through the listener callbacks. Each request body
 * is rebuilt by getRequestBody, which frees and recreates the shared singletons.
 */
package de.rendavia.mticket.buyticket.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryProduct;
import de.rendavia.mticket.RenteroLibraryProductMatcher;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.ticketkauf.helper.EosInterfaces;
import de.rendavia.ticketkauf.helper.JsonHelper;
import de.rendavia.ticketkauf.productprice.ProductPriceResponse;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;
import de.rendavia.ticketkauf.helper.EosConstants;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Field views call onRefreshPrice, and the service helper calls the price and validity callbacks.
 * The service listeners are registered in onCreateView and cleared in onDestroyView.
 */
public class ProductFragment extends Fragment implements LayoutFieldView.OnRefreshPriceListener,
		EosInterfaces.OnProductPriceAvailableListener, EosInterfaces.OnProductValidityInfoAvailableListener {

	public static final String NAME = "name";

	/**
	 * Argument key for a long product id, which onCreate reads with getLong and looks up through
	 * ProductPeer.
	 */
	public static final String KEY = "product_id";

	public static final String BUY_FROM_INFO = "buy_from_info";

	public static final String IS_PROD_PRICE_LISTENER = "is_prod_price_listener";

	protected RenteroMobileServiceConnectionHelper mService;
	protected RenteroActivity mActivity;
	protected ProductFieldHandler mFieldHandler;
	protected ArrayList<LayoutBlockView> mLayoutBlocks;
	protected BaseProduct mProduct;
	protected View mRootView;
	protected NavigationViewController mNavigationController;
	protected LayoutInflater mInflater;
	protected List<ValidationError> mErrors;

	/**
	 * False from the start of onCreateView until onViewCreated; getPrice sends nothing while it is
	 * false.
	 */
	protected boolean inflationReady = false;

	protected LinearLayout mInflationLayout;

	/**
	 * True only when onCreate took the library-product path; setValidityHint shows its dialog only
	 * in that case.
	 */
	private boolean calledWithLibraryProduct;

	public static final String TAG = ProductFragment.class.getSimpleName();

	/**
	 * onActivityResult reacts only to this request code, and only together with RESULT_OK.
	 */
	public static final int REQUEST_CUSTOMER_DATA_MISSING  = 3478;

	@Override
	public void onAttach(Activity activity) { // save the Activity as an Object of
												// RenteroActivity for
		// convenience
		super.onAttach(activity);
		// A retained instance keeps mProduct and showValidityHint across configuration changes,
		// while the view is rebuilt through onCreateView.
		setRetainInstance(true);
		if (activity instanceof RenteroActivity) {
			mActivity = (RenteroActivity) activity;
		} else {
			// All later code relies on mActivity being a RenteroActivity.
			throw new RuntimeException("Activity must be of Type " + RenteroActivity.class.getSimpleName());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogCat.v(TAG, "onActivityResult");

		// When customer data comes back, a non-empty username is stored in the session first, so
		// the repeated validation runs with it.
		if (requestCode == REQUEST_CUSTOMER_DATA_MISSING && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				String newUsername = data.getExtras().getString("customerUsername");
				if(newUsername != null && newUsername.length() > 0) {
					LogCat.v(TAG, "onActivityResult() username was changed to: " + newUsername);
					Session.updateUsername(getActivity(), newUsername);
				}
			}

			// Validate product again, so we might be able to continue now
			validateProduct();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null means the preference has not been read yet. It becomes false once the hint is
	 * dismissed, so a rebuilt view of this instance does not show the hint again.
	 */
	private Boolean showValidityHint = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		LogCat.v(TAG, "onCreate");
		super.onCreate(icicle);

		Bundle args = getArguments();
		calledWithLibraryProduct = false;

		if (args != null) {
			if (args.containsKey(KEY)) {
				long product_id = args.getLong(KEY);
				mProduct = ProductPeer.getProductById(getActivity().getApplicationContext(), product_id);
			} else if (args.containsKey(RenteroLibrary.LIBRARY_PRODUCT)) {
				// Both singletons are freed before the library product's id, location, zones,
				// validation date and sub-products are written, so no values from an earlier
				// product remain.
				ProductPriceRequestBody.free();
				ProductPurchaseRequestBody.free();
				calledWithLibraryProduct = true;

				RenteroLibraryProduct libProduct = args.getParcelable(RenteroLibrary.LIBRARY_PRODUCT);
				RenteroLibraryProductMatcher matcher = new RenteroLibraryProductMatcher(mActivity);
				// If no local product matches, mProduct stays null and the list is shown;
				// onCreateView then builds only the root view and the favorite button.
				if (matcher.isExistingProduct(libProduct)) {
					mProduct = matcher.getProduct();
					ProductPriceRequestBody.getInstance().setProductId(String.valueOf(mProduct.getProductId()));
					ProductPriceRequestBody.getInstance().setLocation(libProduct.getLocation());

					if (libProduct.getZones() != null) {
						ProductPriceRequestBody.getInstance().setZones(libProduct.getZones());
					}

					ProductPriceRequestBody.getInstance().setValidationDate(libProduct.getValidityBegin());
					if (matcher.hasSubProducts()) {
						ProductPriceRequestBody.getInstance().setSubProducts(matcher.getSubProductHashMap());
					}
					// Reset so that setValidityHint reads the stored preference again for this
					// product.
					showValidityHint = null;
				} else {
					LogCat.e(TAG, "RenteroLibraryProduct \"" + libProduct.getTicketName() + "\" is not a local product");
					showProductListFragment();
				}
			} else {
				// Without a usable argument the same fallback applies: mProduct stays null and the
				// fragment navigates back to the product list.
				LogCat.e(TAG, TAG + " needs an Argument with key \"" + KEY + "\"" + " which has a productId or or an Argument with the key \"" + RenteroLibrary.LIBRARY_PRODUCT + "\" which has a "
						+ RenteroLibraryProduct.class.getSimpleName() + " object");
				showProductListFragment();
			}
		} else {
			LogCat.e(TAG, TAG + " needs an Argument with key \"" + KEY + "\"" + " which has a productId or or an Argument with the key \"" + RenteroLibrary.LIBRARY_PRODUCT + "\" which has a "
					+ RenteroLibraryProduct.class.getSimpleName() + " object");
			showProductListFragment();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
		super.onCreateView(inflater, container, args);
		LogCat.v(TAG, "onCreateView");
		inflationReady = false;

		// Registers this fragment for price and validity replies; onDestroyView sets both
		// listeners back to null.
		mService = RenteroMobileServiceConnectionHelper.getInstance(mActivity);
		mService.setOnProductPriceAvailableListener(this);
		mService.setOnProductValidityInfoAvailableListener(this);

		mNavigationController = mActivity.getNavigationController();

		// Depends on mProduct and calledWithLibraryProduct from onCreate, and runs on every view
		// creation, guarded by showValidityHint.
		setValidityHint();

		mInflater = inflater;

		mRootView = mInflater.inflate(R.layout.fragment_product, container, false);

		setFavoriteButton();

		if (mProduct != null) {
			setCommonProdInfo();
			mInflationLayout = (LinearLayout) mRootView.findViewById(R.id.rentero_product_inflation_area);

			// inflate all Layoutblocks
			mLayoutBlocks = new ArrayList<LayoutBlockView>(mProduct.getLayoutBlocks().size());

			for (BaseLayoutBlock block : mProduct.getLayoutBlocks()) {
				LayoutBlockView lbv = new LayoutBlockView(getActivity(), block, this);
				mLayoutBlocks.add(lbv);
				mInflationLayout.addView(lbv);
			}
			// restore body and price from the saved ProductPriceRequestBody
			if (args != null && args.containsKey(ProductPriceRequestBody.TAG)) {
				String body = args.<ProductPriceRequestBody> getParcelable(ProductPriceRequestBody.TAG).getBodyAsString();
				double price = args.<ProductPriceRequestBody> getParcelable(ProductPriceRequestBody.TAG).getPrice();
				if (body != null) {
					ProductPriceRequestBody.getInstance().setBody(new JsonParser().parse(body).getAsJsonObject());
				}
				if (price > 0) {
					ProductPriceRequestBody.getInstance().setPrice(price);
				}
			}

			// Created after every block has been added, so the handler sees all fields.
			mFieldHandler = new ProductFieldHandler(mLayoutBlocks, getActivity(), mProduct.getProductId(), this);
		}
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setNavigation();

		if (mFieldHandler != null) {
			// The handler fills from a clone, so changes it makes to the JSON do not alter the
			// singleton's body.
			JsonObject json = JsonHelper.clone(ProductPriceRequestBody.getInstance().getBodyAsJsonObject());
			mFieldHandler.fillFields(json);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Reapplies errors given earlier through setErrors(List) to the new field views; after
		// onDestroyView mErrors is null, so nothing is reapplied.
		setErrors();
		inflationReady = true;
	}

	@Override
	public void onStart() {
		LogCat.v(TAG, "onStart()");
		// The clear message reaches the service before getPrice sends a fresh price request.
		mService.sendMessageToService(EosConstants.MSG_CLEAR);
		super.onStart();
		getPrice();
	}

	private void showProductListFragment() {
		LogCat.v(TAG, "showProductListFragment()");
		// Returns to an existing list fragment on the back stack, or pushes a new one if none
		// exists.
		final EosFragmentManager mFragmentManager = mActivity.getEosFragmentManager();
		ProductListFragment prodListFrag = mFragmentManager.getProductListFragment();
		if (prodListFrag != null) {
			mFragmentManager.popBackStack(ProductListFragment.TAG);
		} else {
			mFragmentManager.performFragmentTransaction(new ProductListFragment(), null, true, ProductListFragment.TAG);
		}
	}

	private void setValidityHint() {
		LogCat.v(TAG, "setValidityHint");
		// show hint for right now or today products on product access from library
		if (calledWithLibraryProduct && mProduct != null) {
			// determine validity data of the product
			ValidationDateSlider validDate = new ValidationDateSlider(mActivity, null, mProduct.getValidationDateContent());

			// show hint only if user has not deactivated it
			if (showValidityHint == null) {
				// Defaults to true, so the hint appears until the user chooses the never-again
				// button.
				showValidityHint = Preferences.readBoolean(getActivity().getApplicationContext(), Preferences.PrefLabel.SHOW_VALIDITY_HINT, true);
			}

			String validityInterval = validDate.getInterval();
			int daysInFuture = validDate.getRawDaysInFuture();
			int daysInPast = validDate.getRawDaysInPast();

			// if the user wants to buy something valid right now or today, show a hint about starting the validity
			if (validityInterval != null && showValidityHint && (validityInterval.equals("Sofort") || validityInterval.equals("Tag") && daysInFuture == 0 && daysInPast == 0)) {
				String title = mActivity.getResources().getString(R.string.validity_hint_title);
				String message = mActivity.getResources().getString(R.string.validity_hint);
				String customButton = mActivity.getResources().getString(R.string.validity_button);
				CustomErrorDialog dialog = new CustomErrorDialog(mActivity, title, message);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogCat.v(TAG, "validityHint: " + which);
						switch (which) {
							// Hides the hint for this instance only; nothing is stored.
							case AlertDialog.BUTTON_POSITIVE: // I get it
								showValidityHint = false;
								break;

							// Also persists false, so the preference read above returns false from
							// then on.
							case AlertDialog.BUTTON_NEGATIVE: // Never show this again
								showValidityHint = false;
								Preferences.saveBoolean(getActivity().getApplicationContext(), Preferences.PrefLabel.SHOW_VALIDITY_HINT, false);
								break;
						}
					}
				};
				dialog.setOnClickListener(listener);
				// The negative button gets the custom label but shares the listener that handles
				// both choices.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, customButton, listener);
				dialog.show();
			}
		}
	}

	public BaseProduct getProduct() {
		return mProduct;
	}

	private void getPrice() {
		if (inflationReady && mFieldHandler != null) {
			// A price request is sent with or without local errors. Only the message code differs:
			// the one without authentication with errors, the one with it without.
			boolean hasLocalErrors = mFieldHandler.hasLocalErrors(false);

			// deny the personalization switch fields
			ProductPriceRequestBody pprb = getRequestBody(false, FieldHandler.DENY_PERSONALIZATION_SWITCH);

			if (pprb != null) {
				// The progress bar and the disabled button stay until onProductPriceAvailable
				// switches them back.
				mNavigationController.triggerProgressBar(true);
				mNavigationController.disableButton();
				if (hasLocalErrors) {
					mService.sendMessageToService(EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITHOUT_AUTHENTICATION, pprb);
				} else {
					mService.sendMessageToService(EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITH_AUTHENTICATION, pprb);
				}
			}
		}
	}

	// sends a Message to the Service with the userdata to be validated;
	private void validateProduct() {

		if (mFieldHandler != null) {

			// With local errors nothing is sent. Otherwise the views are disabled and the
			// validation request goes out. The button comes back through the validity reply, and
			// the field views come back through enableViews.
			if (mFieldHandler.hasLocalErrors(true)) {
				LogCat.v(TAG, "validateProduct() hasLocalErrors = true");
			} else {
				LogCat.v(TAG, "validateProduct() hasLocalErrors = false");

				// deny the personalization switch fields
				ProductPriceRequestBody pprb = getRequestBody(false, FieldHandler.DENY_PERSONALIZATION_SWITCH);
				if (pprb != null) {
					mNavigationController.triggerProgressBar(true);
					disableViews();
					mService.sendMessageToService(EosConstants.MSG_PERFORM_PRODUCT_VALIDATION, pprb);
				}
			}
		}
	}

	// sets the prodinfo which are common to all products
	private void setCommonProdInfo() {
		TextView name = (TextView) mRootView.findViewById(R.id.rentero_prod_name);
		name.setText(mProduct.getTicketName());

		TextView description = (TextView) mRootView.findViewById(R.id.rentero_prod_desc);

		// The description view is hidden when the detailed text is null or empty.
		if (mProduct.getTicketDescriptionDetailed() != null && mProduct.getTicketDescriptionDetailed().length() > 0) {
			description.setVisibility(View.VISIBLE);
			description.setText(mProduct.getTicketDescriptionDetailed());
		} else {
			description.setVisibility(View.GONE);
		}
	}

	private void setFavoriteButton() {
		Button favoriteButton = (Button) mRootView.findViewById(R.id.rentero_favorite_button);
		// The button background is multiplied with a theme color.
		favoriteButton.getBackground().setColorFilter(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_favorite_button_filter), PorterDuff.Mode.MULTIPLY);
		favoriteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveFavoritesDialog();

			}
		});
	}

	private void saveFavoritesDialog() {
		// No dialog opens without a product.
		if (mProduct != null)
			saveFavoritesDialog(mProduct.getTicketName());
	}

	private void saveFavoritesDialog(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.fav_prod_save_title));
		builder.setMessage(getActivity().getString(R.string.fav_prod_save_text));

		final EditText input = new EditText(getActivity());
		input.setText(name);
		builder.setView(input);

		builder.setPositiveButton(getActivity().getString(R.string.dialog_set), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// If the fragment is detached, the dialog only closes and nothing is saved.
				if (getActivity() == null) {
					((AlertDialog) dialog).dismiss();
				} else {
					DatabaseProvider dbProvider = DatabaseProvider.getInstance(getActivity().getApplicationContext());
					FavoritePeer peer = new FavoritePeer(getActivity().getApplicationContext(), dbProvider);
					// The configuration is saved with the validation date fields denied. This call
					// also frees and rebuilds the request-body singletons and clears cookies.
					JsonObject prodConfig = getRequestBody(false, FieldHandler.DENY_VALIDATION_DATE).getBodyAsJsonObject();
					LogCat.v(TAG, "proConfig: " + prodConfig.toString());

					SummaryResult sumRes = mFieldHandler.buildSummaryResult(BaseFavorite.DENIED_FAVORITE_NAMES);

					String name = input.getText().toString();
					// A duplicate name is not saved; the name-exists dialog reopens this dialog
					// with that name so the user can change it.
					if (!peer.nameExists(name)) {
						peer.save(mProduct.getProductId(), name, prodConfig.toString(), sumRes.toJsonObject().toString());
						dialog.dismiss();
						showFavoriteSavedSuccessfulDialog(name);
					} else {
						showFavoriteNameExistsDialog(name);
					}

					// The database provider is closed after every save attempt, whether the name
					// was new or taken.
					dbProvider.close();
				}
			}
		});
		builder.setNegativeButton(getActivity().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		final Dialog dialog = builder.create();

		// When the input gains focus, the soft keyboard is forced visible for this dialog window.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog.show();
		EosViewUtils.setKeyboardFocusAndCursorToEnd(input);
	}

	private void showFavoriteNameExistsDialog(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Its button reopens the save dialog, prefilled with the rejected name.
		builder.setTitle(R.string.fav_prod_name_exists_title).setMessage(getString(R.string.fav_prod_name_exists, name)).setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveFavoritesDialog(name);
			}
		});
		builder.show();
	}

	private void showFavoriteSavedSuccessfulDialog(final String name) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.favorite_dialog_saved_successful_title);
		adb.setMessage(getString(R.string.favorite_dialog_saved_successful_msg, name));
		adb.setCancelable(false);
		adb.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}

	private void setNavigation() {
		mNavigationController.setHeadline(R.string.ticket_single);
		// The price label stays blank until onProductPriceAvailable sets it; the continue button
		// runs validateProduct.
		mNavigationController.setPrice("");
		mNavigationController.updateButton(getString(R.string.header_button_continue), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateProduct();
			}
		});
	}

	/**
	 * The same as {@link #getRequestBody(boolean, Map)}, but without denied fields.
	 *
	 * @param ignoreLocalErrors Whether or not to ignore local errors.
	 */
	public ProductPriceRequestBody getRequestBody(final boolean ignoreLocalErrors) {
		// An empty map denies no fields.
		return getRequestBody(ignoreLocalErrors, Collections.<String,List<String>>emptyMap());
	}

	/**
	 * Calls the field handler to create a new body for the requests.
	 *
	 * @param ignoreLocalErrors: Whether or not to ignore local errors.
	 * @param deniedFields: See {@link ProductFieldHandler#getFieldValuesAsJson(JsonObject, boolean, Map)}
	 * @return the request body, or null if no field values could be built
	 */
	public ProductPriceRequestBody getRequestBody(final boolean ignoreLocalErrors, final Map<String,List<String>> deniedFields) {
		// The sub-product is deleted on the old instance, then both singletons are freed, and
		// getInstance below supplies the instance that is returned. Values written in onCreate are
		// therefore replaced by the field values. WebView cookies are cleared on every call.
		ProductPriceRequestBody.getInstance().deleteSubProduct();
		ProductPriceRequestBody.free();
		ProductPurchaseRequestBody.free();
		CookieSyncManager.createInstance(getActivity().getApplicationContext());
		CookieManager.getInstance().removeAllCookie();

		JsonObject json = new JsonObject();

		// Without a field handler, the body is an empty JsonObject.
		if (mFieldHandler != null) {
			json = mFieldHandler.getFieldValuesAsJson(json, ignoreLocalErrors, deniedFields);
		}

		// A null result from the field handler yields null; getPrice and validateProduct then send
		// nothing.
		if (json != null) {
			ProductPriceRequestBody ret = ProductPriceRequestBody.getInstance();
			ret.setBody(json);
			return ret;
		} else {
			return null;
		}

	}

	@Override
	public void onProductPriceAvailable(ProductPriceResponse prodPrice) {
		mNavigationController.triggerProgressBar(false);
		mNavigationController.enableButton();

		// A price of exactly 0.0 with validation errors leaves the label blank. A price of 0.0
		// without errors is still shown, formatted for the default locale.
		if (prodPrice.getPrice() == 0.00 && prodPrice.hasValidationErrors()) {
			// don't show price if there are only validation errors
			mNavigationController.setPrice("");
		} else {
			mNavigationController.setPrice(prodPrice.getPriceAsString(Locale.getDefault()));
		}

		// The price is stored on the singleton, which is also where onCreateView restores a saved
		// price.
		ProductPriceRequestBody.getInstance().setPrice(prodPrice.getPrice());
	}

	@Override
	public void onProductValidityInfoAvailable(ProductPriceResponse validityData) {
		// A validity reply updates the price display the same way before it is passed on to the
		// activity.
		onProductPriceAvailable(validityData);
		mActivity.onProductValidityInfoAvailable(validityData);
	}

	private void disableViews() {
		if (mNavigationController != null) {
			mNavigationController.disableButton();
		}
		if (mLayoutBlocks != null) {
			for (LayoutBlockView block : mLayoutBlocks) {
				block.disableLayoutFieldViews();
			}
		}
	}

	public void enableViews() {
		if (mNavigationController != null) {
			mNavigationController.enableButton();
		}
		if (mLayoutBlocks != null) {
			for (LayoutBlockView block : mLayoutBlocks) {
				block.enableLayoutFieldViews();
			}
		}
	}

	/**
	 * Views are enabled first, since the validation request in validateProduct left them disabled.
	 */
	public void setErrors(List<ValidationError> errors) {
		enableViews();
		mErrors = errors;
		setErrors();
	}

	public void setErrors() {
		LogCat.v(TAG, "setErrors");

		// Errors are kept in mErrors even without a handler; onViewCreated applies them later
		// through this method.
		if (mErrors != null && mFieldHandler != null) {
			mFieldHandler.setErrors(mErrors);
		}
	}

	public void fillPersonalizationFields(HashMap<String, String> values) {
		// Gson turns the map's keys into JSON property names for the handler.
		JsonObject json = new Gson().toJsonTree(values).getAsJsonObject();
		mFieldHandler.fillPersonalizationFields(json);
	}

	@Override
	public void onDestroyView() {
		if (mService != null) {
			// Pending unauthenticated price and validation tasks are cancelled, and the listeners
			// are cleared so replies do not reach a destroyed view.
			mService.cancelTask(EosConstants.MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITHOUT_AUTHENTICATION);
			mService.cancelTask(EosConstants.MSG_PERFORM_PRODUCT_VALIDATION);
			mService.setOnProductPriceAvailableListener(null);
			mService.setOnProductValidityInfoAvailableListener(null);
		}
		// Errors belong to the view and are dropped with it.
		mErrors = null;
		super.onDestroyView();
	}

	@Override
	public void onRefreshPrice() {
		// A field change triggers a new price request under getPrice's guards.
		getPrice();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only while visible; passing true ignores local errors, so a partly filled form is still
		// saved for onCreateView to restore.
		if (isVisible()) {
			outState.putParcelable(ProductPriceRequestBody.TAG, getRequestBody(true));
		}
	}

	public SummaryResult buildSummaryResult() {
		// Returns null when no field handler was created, for example when no product was loaded.
		return mFieldHandler != null ? mFieldHandler.buildSummaryResult() : null;
	}
}
