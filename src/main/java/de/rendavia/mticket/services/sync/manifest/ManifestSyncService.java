/*
 * Runs a manifest sync: it fetches the manifest changed since the last sync, works out which
 * products to delete and download, downloads them into the database, and stores manifest settings
 * in preferences before recording the sync time. Static start, stop, isRunning and
 * getResultReceiver let callers control the service. start refuses to launch while it is running
 * and keeps the started intent in a static field until onDestroy clears it. The static
 * completeRefresh flag, set by each start call, decides whether products are wiped and fully
 * reloaded.
 */
package de.rendavia.mticket.services.sync.manifest;

import android.content.Context;
import android.content.Intent;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.Preferences;
import de.rendavia.mticket.common.Preferences.PrefLabel;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.productlist.BaseManifest;
import de.rendavia.mticket.peer.manifest.ManifestPeer;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.ticketkauf.productlist.view.ManifestRequest;
import de.rendavia.ticketkauf.productlist.view.ProductRequest;

import java.util.List;

public class ManifestSyncService extends SyncService {
	public static final String TAG = ManifestSyncService.class.getSimpleName();

	private static Intent sIntent;
	private static boolean completeRefresh;
	private static long start_timestamp;

	public static boolean start(Context context, ServiceResultReceiver resultReceiver, boolean completeRefresh) {
		// The flag is stored even when the service is already running, so a running sync that has
		// not yet reached findProductIdsToDownload uses the new value.
		ManifestSyncService.completeRefresh = completeRefresh;

		if (!ManifestSyncService.isRunning(context)) {
			LogCat.v(TAG, ManifestSyncService.class.getSimpleName() + " starting now");
			// Read at the end of handleIntent to log how long the sync took.
			start_timestamp = System.currentTimeMillis();
			sIntent = new Intent(context, ManifestSyncService.class);
			sIntent.putExtra(RESULT_RECEIVER, resultReceiver);
			context.startService(sIntent);
			return true;
		} else {
			LogCat.v(TAG, ManifestSyncService.class.getSimpleName() + " already running");
			return false;
		}

	}

	public static ServiceResultReceiver getResultReceiver() {
		// Returns the receiver from the last started intent, or null once onDestroy has cleared
		// that intent.
		return sIntent != null && sIntent.getExtras() != null && sIntent.getExtras().containsKey(RESULT_RECEIVER)
				? (ServiceResultReceiver) sIntent.getExtras().get(RESULT_RECEIVER) : null;
	}

	public static boolean isRunning(Context context) {
		return isRunning(context, ManifestSyncService.class.getName());
	}

	public static void stop(Context context) {
		if (sIntent != null) {
			// Does nothing when no intent has been started in this process or after onDestroy has
			// run.
			context.stopService(sIntent);
		}
	}

	public ManifestSyncService() {
		super(TAG, PrefLabel.LAST_MANIFEST_SYNC);
	}

	@Override
	protected String getServiceName() {
		return TAG;
	}

	@Override
	protected void handleIntent(Intent intent) throws Exception {
		ServiceUtils.clearDataIfNecessary(getApplicationContext());

		ManifestPeer manifestAdap = new ManifestPeer(getApplicationContext(), mDatabaseProvider);
		// The last sync time, -1 on the first run, is passed to the request; mSyncRequest stays
		// set while the request runs so a thrown exception can report its response.
		mSyncRequest = ManifestRequest.create(getApplicationContext(), getLastSyncDate(), manifestAdap);

		BaseManifest manifest = (BaseManifest) mSyncRequest.execute();
		// Cleared once the request returns so that a later failure does not report this response.
		mSyncRequest = null;

		if (manifest != null) {
			ProductPeer prodAdap = new ProductPeer(getApplicationContext(), mDatabaseProvider);
			List<Integer> productIds = findProductIdsToDownload(manifest, prodAdap);

			downloadProducts(productIds, prodAdap);

			saveAnonymousType(manifest);

			saveDefaultPaymentMethodSettable(manifest);

			saveKeepInvalidTicketsInSeconds(manifest);

			// The sync time is stored only when a manifest arrived and every earlier step
			// succeeded; a null manifest leaves it unchanged, so the next run asks from the same
			// time.
			super.handleIntent(intent);

		} else {
			LogCat.e(TAG, "Returned " + BaseManifest.class.getSimpleName() + " object is null");
		}

		LogCat.v(TAG, TAG + " finished. Required time: " + (System.currentTimeMillis() - start_timestamp) + "ms");
	}

	private List<Integer> findProductIdsToDownload(BaseManifest manifest, ProductPeer prodAdap) {
		List<Integer> result;

		// A full refresh wipes all stored products and downloads every product the manifest lists.
		if (completeRefresh || isFirstSync()) {
			LogCat.v(TAG, "complete refresh or first sync");
			prodAdap.deleteAllProducts();
			result = manifest.getAllProducts();
		} else {
			// DELETED PRODUCTS on dashboard
			List<Integer> prodsFromManifest = manifest.getAllProducts();
			List<Integer> prodsInDBToDelete = prodAdap.getAllProductIds();
			// Leaves the products that are stored locally but no longer listed in the manifest.
			prodsInDBToDelete.removeAll(prodsFromManifest);

			// NEW PRODUCTS on dashboard and MODIFIED PRODUCTS on dashboard
			List<Integer> prodsFromManifestToSync = manifest.getAllProducts();
			List<Integer> prodIdsInDB = prodAdap.getAllProductIds();
			// Leaves the manifest products that are not yet stored locally.
			prodsFromManifestToSync.removeAll(prodIdsInDB);

			// MODIFIED PRODUCTS on dashboard without products for deleting in
			// DB (stored in prodsInDBToDelete)
			result = manifest.getProductsUpdated();
			// Example: stored {1,2,3}, manifest {2,3,4}, updated {3}. The delete list starts as
			// {1}, the new list is {4}, the result becomes {3,4}, and the delete list grows to
			// {1,3,4}, so updated products are removed before being downloaded again.
			prodsFromManifestToSync.removeAll(result);

			result.addAll(prodsFromManifestToSync);

			prodsInDBToDelete.addAll(result);

			if (prodsInDBToDelete.size() > 0) {
				LogCat.v(TAG, "prodsInDBToDelete: " + prodsInDBToDelete.toString());
				prodAdap.deleteProductsById(prodsInDBToDelete);
			}
		}

		return result;
	}

	private void downloadProducts(List<Integer> productIds, ProductPeer prodAdap) throws Exception {
		// A null or empty list skips the download; mDownloadRequest is set only while the download
		// runs, as with the sync request.
		if (productIds != null && productIds.size() > 0) {
			LogCat.v(TAG, "downloadProducts: " + productIds.toString());

			mDownloadRequest = ProductRequest.create(getApplicationContext(), productIds, prodAdap);
			mDownloadRequest.execute();
			mDownloadRequest = null;

		}

	}

	/**
	 * Both keys receive the same manifest value.
	 */
	private void saveKeepInvalidTicketsInSeconds(BaseManifest manifest) {
		Preferences.saveInteger(getApplicationContext(), PrefLabel.KEEP_CURRENT_TICKETS_SEC,
				manifest.getKeepInvalidTicketsInSeconds());
		Preferences.saveInteger(getApplicationContext(), PrefLabel.KEEP_INVALID_TICKETS_SEC,
				manifest.getKeepInvalidTicketsInSeconds());
	}

	private void saveDefaultPaymentMethodSettable(BaseManifest manifest) {
		Preferences.saveBoolean(getApplicationContext(), PrefLabel.DEFAULT_PAYMENT_METHOD_SETTABLE,
				manifest.isDefaultPaymentMethodSettable());
	}

	private void saveAnonymousType(BaseManifest manifest) {
		// A null anonymous type leaves any stored value in place.
		if (manifest.getAnonymousType() != null) {
			Preferences.saveString(getApplicationContext(), PrefLabel.ANONYMOUS_TYPE, manifest.getAnonymousType());
		}
	}

	@Override
	public void onDestroy() {
		// Clearing the static intent lets getResultReceiver and stop see that no run is active.
		sIntent = null;
		super.onDestroy();
	}

}
