/*
 * Loads a server-defined customer data form, lets the user fill it in and sends it back, returning
 * the resulting credentials to the target fragment. When the view is created, the form is rebuilt
 * from saved values, from the arguments, or from a new get request. The get listener stores the
 * response in the arguments and builds one block view per layout block, with a FlaggedFieldHandler
 * over them. A button click validates the fields locally, serializes them to JSON and sends them.
 * The send listener then shows field errors, an address suggestion dialog or a server message, or
 * finishes. The JSON in mCustomerDataSendRequestJson is shared by onPause, onClick and
 * onItemClick, so a chosen suggestion patches the last data sent.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.view.FlaggedFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.customerdata.CustomerDataGetResponse;
import de.rendavia.ticketkauf.customerdata.CustomerDataSendResponse;
import de.rendavia.ticketkauf.customerdata.Suggestion;
import de.rendavia.ticketkauf.customerdata.SuggestionOption;
import de.rendavia.ticketkauf.customerdata.SuggestionOptionParameter;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rendavia.ticketkauf.requestclient.CustomerDataGetRequest;
import de.rendavia.ticketkauf.requestclient.CustomerDataSendRequest;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.service.RequestTask;
import de.rendavia.ticketkauf.service.TaskResult;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerDataFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = CustomerDataFragment.class.getSimpleName();

	/**
	 * Argument key for the loaded layout response. The get listener writes it, and handleArguments
	 * reads it so a recreated view can rebuild the form without a new request.
	 */
	public static final String KEY_CUSTOMER_DATA = "customer_data";
	/**
	 * Argument key for a parcelable list of validation errors. handleArguments applies them only
	 * after the form has been built, because setErrors needs mFieldHandler.
	 */
	public static final String KEY_VALIDATION_ERRORS = "errors";
	/**
	 * Error code that, when it is the only error in a send response that also carries suggestions,
	 * opens the suggestion dialog instead of marking fields.
	 */
	private static final String ADDRESS_SUGGESTION = "address_suggestion";

	/**
	 * Extra keys for the result intent that finishCustomerDataFragment hands to the target
	 * fragment.
	 */
	public static final String ARG_USERNAME = "customerUsername";
	public static final String ARG_PASSWORD = "customerPassword";

	private RenteroActivity mActivity;

	/**
	 * Holds one view per layout block, in response order. mFieldHandler is built over this same
	 * list, and scrollToErrorField relies on its indices.
	 */
	private List<LayoutBlockView> mBlockViews = new ArrayList<LayoutBlockView>();

	private LinearLayout mInflationArea;
	private ScrollView mScrollView;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private ProgressDialog mProgressDialog;
	private SuggestionAdapter mSuggestionAdapter;

	private AlertDialog mSuggestionDialog;

	private FlaggedFieldHandler mFieldHandler;

	/**
	 * Only send requests are stored here; get requests are not, so onPause can cancel only a
	 * running send.
	 */
	private RequestTask<?> mRequestTask;
	/**
	 * Holds the form values as JSON. It is captured on submit and in onPause, refilled into fields
	 * after the view is recreated, and patched by suggestion options before a resend.
	 */
	private JsonObject mCustomerDataSendRequestJson;

	private CustomerDataGetResponse mCustomerData;

	private NavigationViewController	mNavigationController;

	public CustomerDataFragment() {
		super();

		// An empty bundle is set up front so the get listener can always store the loaded data in
		// the arguments.
		setArguments(new Bundle());
	}

	@Override
	public void onAttach(final Activity activity) {

		// Any host other than RenteroActivity is rejected, because navigation and error handling
		// go through it.
		if (!(activity instanceof RenteroActivity)) {
			throw new IllegalArgumentException("Activity which starts CustomerDataFragment must be RenteroActivity!");
		}

		mActivity = (RenteroActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		// createDataSendRequestJson never returns null, so every later onViewCreated takes the
		// restore path instead of reloading.
		mCustomerDataSendRequestJson = createDataSendRequestJson();
		// Undoes the busy state set by executeCustomerDataSendRequest. Because
		// triggerProgressDialog toggles, calling it while a dialog exists dismisses that dialog.
		if (mRequestTask != null && mRequestTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRequestTask.cancel(true);
			if (mProgressDialog != null) {
				triggerProgressDialog();
			}
			mNavigationController.triggerProgressBar(false);
			mNavigationController.enableButton();
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Rebuilds from the retained mCustomerData and saved values, else from the arguments; only
		// when neither applies is a fresh get request started.
		if (mCustomerDataSendRequestJson != null) {
			recomputeBlockViews();
		}
		else if (!handleArguments()) {
			executeCustomerDataGetRequest();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// init navigation
		mNavigationController = mActivity.getNavigationController();
		mNavigationController.setHeadline(R.string.customer_data_title);

		final View v = inflater.inflate(R.layout.fragment_account, container, false);

		mScrollView = (ScrollView) v.findViewById(R.id.rentero_account_scrollview);
		mInflationArea = (LinearLayout) v.findViewById(R.id.rentero_account_inflation_area);
		mProgressBar = (ProgressBar) v.findViewById(R.id.rentero_progressbar_big_bar);
		mProgressText = (TextView) v.findViewById(R.id.rentero_progressbar_big_text);

		// update and disable navigation button
		mNavigationController.enableButton();
		// The button label and headline depend on the stored login flag. The button stays disabled
		// until form data is available, and handleArguments, recomputeBlockViews or the get
		// listener enables it.
		String btnText;
		if( Preferences.readBoolean( getActivity(), Preferences.PrefLabel.CUSTOMER_LOGGED_IN, false)) {
			btnText = getString( R.string.change_sign);
			mNavigationController.setHeadline(R.string.customer_data_logged_in_title);
		} else {
			btnText = getString( R.string.sign_up);
		}
		mNavigationController.updateButton( btnText, this);
		mNavigationController.disableButton();


		return v;
	}

	/**
	 * Swaps the scrolling form for a full-size spinner showing the given string resource;
	 * hideBigProgressBar reverses this.
	 */
	public void showBigProgressBar(final int mProgressTextID) {
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressText.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.GONE);
		mProgressText.setText(mProgressTextID);
	}

	public void hideBigProgressBar() {
		mProgressBar.setVisibility(View.GONE);
		mProgressText.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * A single adapter is reused across suggestion dialogs, and onItemClick reads items from this
	 * field. A null suggestion keeps the previous content.
	 */
	public SuggestionAdapter getSuggestionAdapter(final Suggestion suggestion) {
		if (mSuggestionAdapter == null) {
			mSuggestionAdapter = new SuggestionAdapter(mActivity, suggestion);
		}

		if (suggestion != null) {
			mSuggestionAdapter.setSuggestion(suggestion);
		}

		return mSuggestionAdapter;
	}

	/**
	 * Handle changes to LayoutBlocks and refactor ui
	 */
	private void recomputeBlockViews() {
		// Views are created anew so they attach to the current mInflationArea. The field handler
		// is then rebuilt over them with the customer and consent flags.
		if (mCustomerData != null) {
			mBlockViews.clear();
			for (final BaseLayoutBlock block : mCustomerData.getLayoutBlocks()) {
				final LayoutBlockView blockView = new LayoutBlockView(mActivity, block, this);
				mBlockViews.add(blockView);
			}

			mInflationArea.removeAllViewsInLayout();
			for (final LayoutBlockView view : mBlockViews) {
				mInflationArea.addView(view);
			}
			mInflationArea.invalidate();
			mFieldHandler = new FlaggedFieldHandler(mActivity, mBlockViews, null,
					FlaggedFieldHandler.FIELD_FLAG_CUSTOMER | FlaggedFieldHandler.FIELD_FLAG_CUSTOMER_CONSENT);
			mNavigationController.enableButton();
		}
		// Saved values are refilled whenever a handler and JSON exist, even if no new layout was
		// built in this call.
		if(mFieldHandler != null && mCustomerDataSendRequestJson != null) {
			mFieldHandler.fillFields(mCustomerDataSendRequestJson);
		}
	}

	/**
	 * The big spinner stays up until mCustomerDataGetListener hides it.
	 */
	private void executeCustomerDataGetRequest() {
		mNavigationController.triggerProgressBar(true);
		showBigProgressBar(R.string.progress_customerdata_load);
		final CustomerDataGetRequest req = new CustomerDataGetRequest(mActivity);
		executeRequest(req, mCustomerDataGetListener);
	}

	private void executeCustomerDataSendRequest(final JsonObject json) {
		mNavigationController.triggerProgressBar(true);
		mNavigationController.disableButton();
		triggerProgressDialog();
		final CustomerDataSendRequest req = new CustomerDataSendRequest(mActivity, json);
		mRequestTask = executeRequest(req, mCustomerDataSendListener);
	}

	/**
	 * Acts as a toggle: it shows a dialog when none exists and dismisses an existing one. Calls
	 * must therefore be paired: the send request shows it, and the send listener or onPause
	 * dismisses it.
	 */
	private void triggerProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(mActivity, getString(R.string.dialog_progress_wait_title),
					getString(R.string.dialog_grogress_wait_message_customer_data));
		} else {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private <T> RequestTask<T> executeRequest(final BaseHttpRequest<T> request,
			final RequestTask.OnRequestResultListener<T> listener) {
		final RequestTask<T> task = new RequestTask<T>(listener);
		task.execute(request);
		return task;
	}

	private boolean handleArguments() {
		final Bundle arguments = getArguments();
		boolean handled = false;

		// If the arguments lack the key, mCustomerData keeps any value retained from earlier,
		// which still counts as handled.
		if (arguments != null && arguments.containsKey(KEY_CUSTOMER_DATA)) {
			mCustomerData = (CustomerDataGetResponse) arguments.get(KEY_CUSTOMER_DATA);
		}

		if (mCustomerData != null) {
			mNavigationController.enableButton();
			recomputeBlockViews();
			if (arguments.containsKey(KEY_VALIDATION_ERRORS)) {
				final ArrayList<ValidationError> errors = arguments.getParcelableArrayList(KEY_VALIDATION_ERRORS);
				setErrors(errors);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Shown when the get request yields no response. Confirming retries the request, while
	 * cancelling or backing out pops the back stack.
	 */
	private void showRecieveCustomerDataDialog() {
		new AlertDialog.Builder(mActivity).setTitle(R.string.customer_data_get_error_title)
		.setMessage(R.string.customer_data_get_error_msg).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				mActivity.getEosFragmentManager().popBackStack();
			}
		})

		.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				executeCustomerDataGetRequest();
			}
		})

		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				mActivity.getEosFragmentManager().popBackStack();
			}
		}).show();
	}

	/**
	 * Shows the server's message; confirming finishes with the username and password from the same
	 * response.
	 */
	private void showCustomerInfoMessage(final CustomerDataSendResponse response) {
		new AlertDialog.Builder(mActivity).setMessage(response.getMessage())

		.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				finishCustomerDataFragment(response.getUsername(), response.getPassword());
			}
		}).show();
	}

	/**
	 * Handle validation errors from response
	 */
	public void setErrors(final List<ValidationError> errors) {

		// Requires mFieldHandler, so it may only be called after recomputeBlockViews has built the
		// form.
		mFieldHandler.setErrors(errors);
		scrollToErrorField();
	}

	private void finishCustomerDataFragment(final String username, final String pass) {
		// Delivers RESULT_OK with the credentials by calling the target's onActivityResult
		// directly. The fragment pops itself whether or not a target exists.
		if (getTargetFragment() != null) {
			Intent intent = new Intent();
			intent.putExtra(ARG_USERNAME, username);
			intent.putExtra(ARG_PASSWORD, pass);
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
		getFragmentManager().popBackStack();
	}

	private void buildSuggestionList(final Suggestion suggestion) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(suggestion.getTitle());

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// The dialog lists the options through the shared adapter, with this fragment as the click
		// listener, so a selection lands in onItemClick.
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);

		TextView desc = (TextView) ll.findViewById(R.id.suggestion_dialog_description);
		desc.setText(suggestion.getDescription());

		final ListView lv = (ListView) ll.findViewById(R.id.suggestion_dialog_list);
		final SuggestionAdapter adapter = getSuggestionAdapter(suggestion);
		lv.setOnItemClickListener(this);
		lv.setAdapter(adapter);
		builder.setView(ll);

		mSuggestionDialog = builder.show();
	}

	@Override
	public void onClick(final View v) {
		// The request is sent only when local validation passes. The JSON is kept so a later
		// suggestion choice can patch and resend it.
		if (!mFieldHandler.hasLocalErrors(true)) {
			mCustomerDataSendRequestJson = createDataSendRequestJson();
			executeCustomerDataSendRequest(mCustomerDataSendRequestJson);
		} else {
			scrollToErrorField();
		}
	}

	private void scrollToErrorField() {

		LogCat.d(TAG, "Scroll to Field: ");
		final LayoutFieldView firstErrorField = mFieldHandler.getFirstErrorField();
		if (firstErrorField != null) {
			// The scroll offset is the field's bottom within its parent plus the heights of all
			// preceding block views. For example, bottom 120 in block 2 with blocks 0 and 1 of
			// heights 300 and 250 gives 670.
			final int errorFieldHighest = firstErrorField.getBottom();
			final int blockIndex = mFieldHandler.getLayoutBlockIndexByField(firstErrorField);
			int upTo = errorFieldHighest;
			for (int i = 0; i < blockIndex; i++) {
				upTo += mFieldHandler.getBlockView(i).getHeight();
			}
			LogCat.d(TAG, "first Error Field: " + firstErrorField + " at height: " + upTo);
			mScrollView.scrollTo(0, upTo);
		} else {
			LogCat.d(TAG, "but no Error Field Found!");
		}

	}

	/**
	 * Create a JSON which can be accepted by the web as request
	 */
	private JsonObject createDataSendRequestJson() {
		// Returns an empty object rather than null when no form has been built.
		JsonObject result = new JsonObject();
		if (mFieldHandler != null) {
			result = mFieldHandler.getFieldValuesAsJson(new JsonObject(), false);
		}
		return result;
	}

	/**
	 * Handles {@code OnRequestResultListener} of customer data sending request
	 */
	private final RequestTask.OnRequestResultListener<CustomerDataSendResponse> mCustomerDataSendListener = new RequestTask.OnRequestResultListener<CustomerDataSendResponse>() {
		@Override
		public void onRequestResult(final TaskResult<CustomerDataSendResponse> result) {
			// A result arriving while the fragment is hidden is dropped; onPause has already reset
			// the progress dialog and button.
			if (!isVisible()) {
				return;
			}

			// Dismisses the progress dialog that executeCustomerDataSendRequest opened.
			triggerProgressDialog();
			mNavigationController.triggerProgressBar(false);
			mNavigationController.enableButton();

			// Checked in order: errors, then suggestions, then a message; only a response with
			// none of these finishes immediately.
			if (result.getResponseObject() != null) {
				final CustomerDataSendResponse response = result.getResponseObject();
				if (response.hasErrors()) {
					final List<ValidationError> errors = response.getErrors();

					// A single address_suggestion error with suggestions present opens the choice
					// dialog. Any other error set is shown on the fields.
					if (errors.size() == 1 && errors.get(0).getErrorCode().equals(ADDRESS_SUGGESTION)
							&& response.getSuggestions() != null) {
						buildSuggestionList(response.getSuggestions());
					} else {
						setErrors(errors);
					}
				} else if (response.hasSuggestions()) {
					buildSuggestionList(response.getSuggestions());
				}

				else if (response.hasMessage()) {
					showCustomerInfoMessage(response);
				}
				else {
					finishCustomerDataFragment(response.getUsername(), response.getPassword());
				}
			} else if (result.getResponse() != null) {
				mActivity.onErrorOccured(result.getResponse().getHttpResponseStatus());
			} else {
				final String unknownError = getActivity().getString(R.string.error_unknown_try_again);
				Toast.makeText(mActivity, unknownError, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final SuggestionOption item = mSuggestionAdapter.getItem(position);

		// Each parameter overwrites a value only when both its request block and property already
		// exist in the saved JSON; unknown names are ignored.
		for (final SuggestionOptionParameter parameter : item.getParameters()) {
			if (mCustomerDataSendRequestJson.has(parameter.getRequestBlockName())) {
				JsonObject block = mCustomerDataSendRequestJson.get(parameter.getRequestBlockName()).getAsJsonObject();
				if (block.has(parameter.getName())) {
					block.addProperty(parameter.getName(), parameter.getValue());
				}
			}
		}
		// The patched JSON is resent immediately, which opens a new progress dialog, before the
		// suggestion dialog is closed.
		executeCustomerDataSendRequest(mCustomerDataSendRequestJson);
		dismissSuggestionDialog();
	}

	private void dismissSuggestionDialog() {
		if (mSuggestionDialog != null) {
			mSuggestionDialog.dismiss();
			mSuggestionDialog = null;
		}
	}

	/**
	 * Handles {@code OnRequestResultListener} of user customer data request
	 */
	private final RequestTask.OnRequestResultListener<CustomerDataGetResponse> mCustomerDataGetListener =
		new RequestTask.OnRequestResultListener<CustomerDataGetResponse>() {
		@Override
		public void onRequestResult(final TaskResult<CustomerDataGetResponse> result) {
			// Results for a hidden fragment are dropped, so the spinner and button state stay
			// unchanged.
			if (isVisible()) {
				hideBigProgressBar();
				mNavigationController.triggerProgressBar(false);

				if (result.getResponse() != null) {
					final HttpResponseStatus status = result.getResponse().getHttpResponseStatus();
					// On OK, the response is stored both in the field and in the arguments so
					// later view recreations can skip the request. Any other status shows an error
					// dialog whose button pops this fragment.
					if (status.getStatusCode() == HttpResponseStatus.OK) {
						mNavigationController.enableButton();
						mCustomerData = result.getResponseObject();
						Bundle args = CustomerDataFragment.this.getArguments();
						if( args != null) {
							args.putParcelable( KEY_CUSTOMER_DATA, mCustomerData);
						}
						recomputeBlockViews();
					} else {
						final CustomErrorDialog dialog = new CustomErrorDialog(mActivity, status);
						dialog.setOnClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								getFragmentManager().popBackStack();
							}
						});

						dialog.show();
					}
				} else {
					showRecieveCustomerDataDialog();
				}

				if (result.getResponse() != null
						&& result.getResponse().getHttpResponseStatus().getStatusCode() == HttpResponseStatus.OK) {
				}
				if (result.getResponseObject() == null) {
				}

			}
		}
	};

}
