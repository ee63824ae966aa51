/*
 * Shows the products stored in the local database, grouped by category, in an expandable
 * pull-to-refresh list. onCreateView gives the adapter an empty map and starts ProductListDBTask,
 * which reads the category-to-product relations on a background thread, refills that same map on
 * the UI thread and expands every group. Pulling the list starts ManifestSyncService with a
 * ServiceResultReceiver, and onReceiveResult then either reloads from the database or shows an
 * error dialog. onStart reattaches to a sync that is already running, and onDestroyView detaches
 * the receiver and cancels the load task.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseCategory;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.CategoryProductRelationPeer;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.pulltorefresh.PullToRefreshBase;
import de.rendavia.mticket.view.pulltorefresh.PullToRefreshExpandableListView;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rendavia.ticketkauf.requestclient.HttpResponseStatus;
import de.rendavia.ticketkauf.service.RenteroMobileServiceConnectionHelper;
import de.rentero.mobile.android.mvv.R;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Shows products grouped by category. Pull-to-refresh starts a manifest sync, and the list is
 * reloaded from the database once the sync reports back. The host must be a RenteroActivity.
 */
public class ProductListFragment extends Fragment implements ExpandableListView.OnChildClickListener,
		PullToRefreshBase.OnRefreshListener, ServiceResultReceiver.Receiver {

	private ProductListAdapter mProdListAdapter;
	private PullToRefreshExpandableListView mProdListView;
	/**
	 * The adapter is given this instance, so onPostExecute refills it in place rather than
	 * assigning a new map. Being a LinkedHashMap, it keeps groups in the order getSortedRelations
	 * returned them.
	 */
	private LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> mProducts;
	private TextView mProgressText;
	private ProgressBar mProgressBar;
	private RenteroActivity mActivity;

	/**
	 * Holds only the most recent load task, so that onDestroyView can cancel it.
	 */
	private AsyncTask<Void, Void, LinkedHashMap<BaseCategory, LinkedList<BaseProduct>>> mProductListDBTask;
	public static final String TAG = ProductListFragment.class.getSimpleName();
	/**
	 * Routes sync results to onReceiveResult. It is created in onRefresh or taken from a running
	 * service in bindResultReceiver.
	 */
	private ServiceResultReceiver mResultReceiver;

	private RenteroMobileServiceConnectionHelper mServiceHelper;
	private NavigationViewController mNavigationController;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Rejected here because later code uses mActivity for the navigation controller, the
		// fragment manager, the error listener and the error dialog.
		if (!(activity instanceof RenteroActivity)) {
			final String exceptionString = "Activity must be of Type " + RenteroActivity.class.getSimpleName();
			throw new RuntimeException(exceptionString);
		}
		mActivity = (RenteroActivity) activity;
	}

	@Override
	public void onCreate(final Bundle saved) {
		super.onCreate(saved);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Depends on mActivity, which onAttach set before the view is created.
		mNavigationController = mActivity.getNavigationController();
		mServiceHelper = RenteroMobileServiceConnectionHelper.getInstance(mActivity);
		mServiceHelper.setOnErrorOccuredListener(mActivity);
		ProductPriceRequestBody.free();
		ProductPurchaseRequestBody.free();
		final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_productlist, container, false);

		mProdListView = (PullToRefreshExpandableListView) v.findViewById(R.id.rentero_product_list_exp_view);
		mProdListView.setDisableScrollingWhileRefreshing(true);
		mProdListView.setOnRefreshListener(this);

		mProgressBar = (ProgressBar) v.findViewById(R.id.rentero_progressbar_big_bar);
		mProgressText = (TextView) v.findViewById(R.id.rentero_progressbar_big_text);

		mProdListView.getAdapterView().setOnChildClickListener(this);

		/*
		 * Setup Last Updated label
		 */
		mProdListView.setLastUpdated(getUpdatedAtString());

		// Starts empty each time the view is built, so the list shows nothing until the load task
		// finishes.
		mProducts = new LinkedHashMap<BaseCategory, LinkedList<BaseProduct>>();
		mProdListAdapter = new ProductListAdapter(getActivity(), mProducts);
		mProdListView.getAdapterView().setAdapter(mProdListAdapter);

		// Returns at once, and the big progress bar hides the list until the task's onPostExecute
		// runs.
		loadProductsFromDB();

		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setNavigation();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void setNavigation() {
		mNavigationController.triggerProgressBar(false);
		mNavigationController.setHeadline(R.string.headline_tickets);
		// Replaces the navigation image button's handler so that it opens the favorites list.
		mNavigationController.updateImageButton(R.drawable.png_favorites, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mActivity.getEosFragmentManager().performFragmentTransaction(
						new FavoriteProductListFragment(), null, true,
						EosFragmentManager.KEY_FAVORITE_PRODUCTLIST);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding happens before showRefreshStatus, so that a sync started earlier still delivers
		// its finish event to this fragment.
		bindResultReceiver();
		showRefreshStatus();
		/*
		 * Setup Last Updated label
		 */
		mProdListView.setLastUpdated(getUpdatedAtString());
	}

	/**
	 * Chooses among three cases. If the sync is running and is the first one, the list's own
	 * refresh indicator is triggered. If it is running but is not the first, the navigation
	 * progress bar is shown instead. If no sync runs, the list is marked complete with the current
	 * last-updated label.
	 */
	public void showRefreshStatus() {
		if (ManifestSyncService.isRunning(getActivity().getApplicationContext())) {
			if (ServiceUtils.isFirstManifestSync(getActivity().getApplicationContext())) {
				mNavigationController.triggerProgressBar(false);
				mProdListView.triggerOnRefreshManually();
			} else {
				mNavigationController.triggerProgressBar(true);
			}
		} else {
			mProdListView.onRefreshComplete(getUpdatedAtString());
			mNavigationController.triggerProgressBar(false);
		}
	}

	/**
	 * Asks the ManifestSyncService for its Result Receiver, if there is one,
	 * to catch sync finished events.
	 */
	public void bindResultReceiver() {
		// When this returns null, this fragment gets no sync events until the next pull starts one
		// through onRefresh.
		mResultReceiver = ManifestSyncService.getResultReceiver();
		if (mResultReceiver != null) {
			mResultReceiver.setReceiver(this);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/*
		 * Reinitialize the OnRefresh Listener so that the display time can get
		 * refreshed
		 */
		mProdListView.setOnRefreshListener(this);
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
			final int childPosition, final long id) {

		final Bundle args = new Bundle();

		// The row id the expandable list reports for the tapped child is handed on as product_id.
		args.putLong("product_id", id);

		mActivity.getEosFragmentManager().performFragmentTransaction(new ProductFragment(), args, true,
				EosFragmentManager.KEY_PRODUCT);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public void onRefresh() {
		LogCat.v(TAG, "onRefresh");
		// The Handler is created on the calling thread, so results are posted back to the UI
		// thread, where onReceiveResult touches views.
		mResultReceiver = new ServiceResultReceiver(new Handler(), this);
		ManifestSyncService.start(getActivity().getApplicationContext(), mResultReceiver, true);
	}

	@Override
	public void onReceiveResult(final int resultCode, final Bundle resultData) {
		/*
		 * This is called by the ManifestSyncService because of a finished sync
		 * so the List can be reloaded with the new data
		 */
		mProdListView.onRefreshComplete(getUpdatedAtString());
		mNavigationController.triggerProgressBar(false);
		// Any result code other than ERROR counts as success and triggers a reload.
		if (resultCode != BaseHttpService.ServiceResult.ERROR.key) {
			loadProductsFromDB();
		} else {
			// A load that found no products while the sync ran leaves the big progress bar
			// visible, so it is hidden before the dialog appears.
			hideBigProgressBar();

			// If the bundle has no response_code, -5 is passed on to HttpResponseStatus unchanged.
			int responseCode = -5;

			if (resultData.containsKey("response_code")) {
				responseCode = resultData.getInt("response_code");
			}

			HttpResponseStatus httpStatus = new HttpResponseStatus(responseCode);
			// The exception text is attached only when the active backend has logging enabled.
			if (BackendManager.getActiveBackend().isLoggingEnabeled()) {
				if (resultData.containsKey("exception")) {
					httpStatus.setDetailedMessage(resultData.getString("exception"));
				}
			}

			CustomErrorDialog dlg = new CustomErrorDialog(mActivity, httpStatus);
			dlg.show();
		}
	}

	/**
	 * Loads the Products from the Database in the background and stores them
	 * in <code>mProducts</code>.
	 */
	public void loadProductsFromDB() {
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		mProductListDBTask = new ProductListDBTask();
		mProductListDBTask.execute((Void) null);
	}

	public void showBigProgressBar(final int resid) {
		mProdListView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressText.setText(resid);
		mProgressText.setVisibility(View.VISIBLE);
	}

	public void hideBigProgressBar() {
		mProgressBar.setVisibility(View.GONE);
		mProgressText.setVisibility(View.GONE);
		mProdListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the last manifest sync time
	 * 
	 * @return String which contains the last-updated text
	 */
	public String getUpdatedAtString() {
		// For a recorded sync time, the label reads the last-updated text, a space, then the time
		// as two-digit day, two-digit month, four-digit year and the 24-hour hours:minutes.
		Calendar updateTime = Calendar.getInstance();
		String lastUpdatedLabel;
		final long time = ServiceUtils.getLastManifestSyncDate(getActivity().getApplicationContext());
		// A negative stored value is treated as no sync ever, while zero still formats as a time.
		if (time >= 0) {
			updateTime.setTimeInMillis(time);

			lastUpdatedLabel = getResources().getString(R.string.last_updated_at)
					+ " "
					+ String.format("%td.%tm.%tY %tR", updateTime, updateTime, updateTime, updateTime);
		} else {
			lastUpdatedLabel = getResources().getString(R.string.never_updated);
		}

		return lastUpdatedLabel;
	}

	@Override
	public void onDestroyView() {
		// Detaching means a sync that finishes later calls no methods on views that are gone.
		if (mResultReceiver != null) {
			mResultReceiver.setReceiver(null);
		}
		if (mProductListDBTask != null) {
			// Once cancelled, AsyncTask does not call onPostExecute, so the discarded map is never
			// used.
			mProductListDBTask.cancel(true);
		}
		super.onDestroyView();
	}

	public class ProductListDBTask extends
			AsyncTask<Void, Void, LinkedHashMap<BaseCategory, LinkedList<BaseProduct>>> {

		private final String TAG = ProductListDBTask.class.getSimpleName();
		/**
		 * Set in onPreExecute so that onPostExecute can log how long the load took.
		 */
		private long start_timestamp;

		@Override
		protected void onPreExecute() {
			showBigProgressBar(R.string.progress_productlist_load);
			LogCat.v(TAG, TAG + " starting now");
			start_timestamp = System.currentTimeMillis();
		}

		@Override
		protected LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> doInBackground(final Void... params) {

			// Runs on a worker thread, and the provider is closed once the relations have been
			// read.
			DatabaseProvider dbProvider = DatabaseProvider.getInstance(getActivity().getApplicationContext());
			CategoryProductRelationPeer peer = new CategoryProductRelationPeer(getActivity().getApplicationContext(),
					dbProvider);

			LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> sortedRelations = peer.getSortedRelations();

			dbProvider.close();
			return sortedRelations;
		}

		@Override
		protected void onPostExecute(final LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> result) {
			/*
			 * If the resultset is just empty and the Manifest is being synced..
			 * then just wait.
			 */
			if (result.size() == 0 && ManifestSyncService.isRunning(mActivity)) {
				// An empty result during a sync is not shown as an empty list. The sync message
				// stays up, and onReceiveResult reloads when the sync finishes.
				LogCat.v(TAG, "No products and Manifest is syncing");
				showBigProgressBar(R.string.progress_productlist_sync);
			} else {
				LogCat.v(TAG, "Products loaded succesfully");
				hideBigProgressBar();
				// Cleared and refilled in place, so the adapter's map and mProducts stay the same
				// object before notifyDataSetChanged.
				mProducts.clear();
				mProducts.putAll(result);

				mProdListAdapter.notifyDataSetChanged();
				// Every group is expanded, so all products are visible without tapping a category.
				if (mProdListAdapter != null && mProdListView.getAdapterView() != null) {
					for (int i = 0; i < mProdListAdapter.getGroupCount(); i++) {
						((ExpandableListView) mProdListView.getAdapterView()).expandGroup(i);
					}
				}
			}
			// The elapsed time is measured from start_timestamp in onPreExecute to the end of this
			// method.
			LogCat.v(TAG, TAG + " finished. Required time: " + (System.currentTimeMillis() - start_timestamp)
					+ "ms");
		}

	}

}
