/*
 * Shows the favorites stored in the database as a list. A tap reopens a favorite's product with
 * its saved request fields, and a long press deletes one after confirmation. onAttach captures the
 * host activity, onCreateView then takes its fragment manager and navigation controller and loads
 * the favorites, and onActivityCreated sets the headline through that controller. The loaded list
 * is shared with the adapter, so deletions remove from it directly and then refresh the adapter
 * and the footer hint.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.ticketkauf.requestbody.ProductPriceRequestBody;
import de.rendavia.ticketkauf.requestbody.ProductPurchaseRequestBody;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;

public class FavoriteProductListFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	public static final String NAME = "name";
	private ListView mFavProdListView;
	private FavoriteProductListAdapter mFavProdListAdapter;
	private RenteroActivity mActivity;
	private LinearLayout mFooterLayout;
	/**
	 * This is the same list object the adapter was built with, so removing from it changes what
	 * the adapter shows once notifyDataSetChanged is called.
	 */
	private ArrayList<BaseFavorite> mFavorites;
	private NavigationViewController mNavigationController;
	private EosFragmentManager mFragmentManager;
	public static final String TAG = FavoriteProductListFragment.class
			.getSimpleName();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a RenteroActivity because onCreateView takes the fragment manager and
		// navigation controller from it.
		if (activity instanceof RenteroActivity)
			this.mActivity = (RenteroActivity) activity;
		else
			throw new RuntimeException("Activity must be of Type MainActivity");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentManager = mActivity.getEosFragmentManager();
		mNavigationController = mActivity.getNavigationController();

		// The sub product is removed from the current price body before free is called, and both
		// request bodies are freed each time the list view is built.
		ProductPriceRequestBody.getInstance().deleteSubProduct();

		ProductPriceRequestBody.free();
		ProductPurchaseRequestBody.free();

		RelativeLayout v = (RelativeLayout) inflater.inflate(
				R.layout.fragment_favoritelist, container, false);
		mFavProdListView = (ListView) v
				.findViewById(R.id.rentero_favorite_product_list_view);
		mFooterLayout = (LinearLayout) v
				.findViewById(R.id.rentero_bottom_control_bar);

		DatabaseProvider dbProvider = DatabaseProvider
				.getInstance(getActivity().getApplicationContext());
		FavoritePeer adap = new FavoritePeer(getActivity()
				.getApplicationContext(), dbProvider);

		// Favorites are read before the provider is closed below, and the returned list is what
		// the adapter displays.
		mFavorites = adap.getFavorites();

		dbProvider.close();

		// The list view id is passed as the text view resource id, but the overridden getView
		// inflates its own row layout and never reads it.
		mFavProdListAdapter = new FavoriteProductListAdapter(getActivity(),
				R.id.rentero_favorite_product_list_view, mFavorites);

		mFavProdListView.setAdapter(mFavProdListAdapter);
		mFavProdListView.setOnItemClickListener(this);
		mFavProdListView.setOnItemLongClickListener(this);
		// This runs after the adapter is set because the footer text depends on the adapter's
		// count.
		setFooterText();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This belongs here because mNavigationController is assigned in onCreateView, which runs
		// before this callback.
		setNavigation();
	}

	private void setNavigation() {
		mNavigationController.setHeadline(R.string.headline_favorites);
		mNavigationController.triggerProgressBar(false);
		mNavigationController.hideButtons();
	}

	/**
	 * The footer hint is picked from the adapter count: with three favorites the delete hint is
	 * shown, and with zero the no-favorites hint.
	 */
	private void setFooterText() {
		TextView tv = (TextView) mFooterLayout
				.findViewById(R.id.rentero_fav_prod_footer_text);
		if (mFavProdListAdapter.getCount() > 0) {
			tv.setText(getActivity().getResources().getString(
					R.string.fav_prod_delete_hint));
		} else {
			tv.setText(getActivity().getResources().getString(
					R.string.fav_prod_no_favs_hint));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductPriceRequestBody.free();
		ProductPurchaseRequestBody.free();

		// The favorite's stored JSON field string is parsed and set as the body of the price
		// request instance obtained after freeing.
		JsonObject json = new JsonParser().parse(
				mFavProdListAdapter.getItem(position).getFavoriteJsonFields())
				.getAsJsonObject();

		ProductPriceRequestBody p = ProductPriceRequestBody.getInstance();
		p.setBody(json);

		Bundle args = new Bundle();
		// ProductFragment receives the favorite's product id under the product_id key, and the
		// transaction is added with the product key.
		args.putLong("product_id", Long.valueOf(mFavProdListAdapter
				.getItem(position).getFavoriteProductId()));

		mFragmentManager.performFragmentTransaction(new ProductFragment(),
				args, true, EosFragmentManager.KEY_PRODUCT);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		Dialog d = createDeleteConfirmDialog(mFavProdListAdapter.getItem(position),
				position);
		d.show();
		// Returning true consumes the long press, so the item click handler does not also run for
		// it.
		return true;
	}

	public Dialog createDeleteConfirmDialog(BaseFavorite f,
			final int itemToDelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String deleteConfirmText = mActivity.getResources().getString(
				R.string.fav_prod_delete_confirm);
		// The confirm text is a format string whose placeholder receives the favorite's name.
		deleteConfirmText = String.format(deleteConfirmText,
				f.getFavoriteName());
		builder.setMessage(deleteConfirmText);

		builder.setPositiveButton(getActivity().getString(R.string.dialog_set),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DatabaseProvider dbProvider = DatabaseProvider
								.getInstance(getActivity()
										.getApplicationContext());
						FavoritePeer adap = new FavoritePeer(getActivity()
								.getApplicationContext(), dbProvider);

						// The row is deleted from the database first, using the position captured
						// when the dialog was created. It is then removed from the in-memory list
						// at that same position so both stay aligned.
						adap.delete(mFavorites.get(itemToDelete));

						dbProvider.close();

						mFavorites.remove(itemToDelete);
						mFavProdListAdapter.notifyDataSetChanged();
						// The footer is refreshed because deleting the last favorite switches it
						// to the no-favorites hint.
						setFooterText();

					}
				});
		builder.setNegativeButton(getActivity().getString(
				R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		return builder.create();
	}
}
