/*
 * Renders each favorite as a row showing its name and, only when the active backend allows it, a
 * summary built from that favorite. A row is inflated from the row layout only when no recycled
 * view arrives through convertView.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;

public class FavoriteProductListAdapter extends ArrayAdapter<BaseFavorite> {

	public static final String NAME = "name";
	private Context mContext;
	private ArrayList<BaseFavorite> mFavoriteConfigurationsProducts;

	public FavoriteProductListAdapter(Context context, int textViewResourceId,
			ArrayList<BaseFavorite> configs) {
		super(context, textViewResourceId, configs);
		mContext = context;
		mFavoriteConfigurationsProducts = configs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The summary is built for every row, even though it is displayed only when the backend
		// check below passes.
		BaseFavorite item = getItem(position);
		SummaryResult result = SummaryResult.fromBaseFavorite(item);

		View v = convertView;

		// Only a fresh row needs inflating; a recycled view already holds both text views.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.fragment_favoritelist_row, null);
		}

		TextView tt = (TextView) v.findViewById(R.id.rentero_tvChild);
		if (tt != null) {
			tt.setText(item.getFavoriteName());
		}

		// The additional information is only shown if the active backend
		// allows it.
		TextView additionalInfos = (TextView) v
				.findViewById(R.id.rentero_tv_description);
		// Visibility is set on every call because a recycled row may still show the state of an
		// earlier binding.
		int visibility = View.GONE;
		if (BackendManager.getActiveBackend().showAdditionalFavoriteInfos()) {
			visibility = View.VISIBLE;
			additionalInfos.setText(result.getSummaryString());
		}
		additionalInfos.setVisibility(visibility);

		return v;
	}

}
