/*
 * Feeds an expandable list with categories as groups and their products as children, both taken
 * from a category-to-products map whose insertion order sets the display order. The constructor
 * and notifyDataSetChanged build a group list from the map keys and a parallel list of product
 * lists. Both iterate the same key set, so group position i and child list i refer to the same
 * category. Row and header views are inflated only when no recycled view is passed in.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.product.BaseCategory;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ProductListAdapter extends BaseExpandableListAdapter {

	private Context mContext;

	/**
	 * This map is the source for both cached lists; change it and then call notifyDataSetChanged
	 * to rebuild them.
	 */
	protected LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> products;

	protected LinkedList<BaseCategory> mGroups;

	protected List<List<BaseProduct>> mChilderen;


	public ProductListAdapter(Context context, LinkedHashMap<BaseCategory, LinkedList<BaseProduct>> relationMap) {
		this.mContext = context;
		this.products = relationMap;

		this.mGroups = getGroups();
		mChilderen = getChilderen();
	}

	/**
	 * Returns a List of Categories to display
	 */
	protected LinkedList<BaseCategory> getGroups() {
		return new LinkedList<BaseCategory>(products.keySet());
	}

	/**
	 * Returns a List of Childeren for each BaseCategory
	 */
	protected List<List<BaseProduct>> getChilderen() {
		LinkedList<List<BaseProduct>> childeren = new LinkedList<List<BaseProduct>>();

		for (BaseCategory c : getGroups()) {
			// Each category's products are copied into a new ArrayList, so later changes to the
			// map's lists appear only after notifyDataSetChanged.
			ArrayList<BaseProduct> prodList = new ArrayList<BaseProduct>(products.get(c));
			childeren.add(prodList);
		}
		return childeren;
	}


	@Override
	public void notifyDataSetChanged() {
		// The existing list objects are cleared and refilled rather than replaced, so anything
		// holding mGroups or mChilderen sees the rebuilt contents before the base class notifies
		// observers.
		mGroups.clear();
		mGroups.addAll(getGroups());

		mChilderen.clear();
		mChilderen.addAll(getChilderen());

		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChilderen.get(groupPosition).size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids come from product ids, which hasStableIds relies on, while group ids are just
		// positions.
		return getChild(groupPosition, childPosition).getProductId();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public BaseCategory getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public BaseProduct getChild(int groupPosition, int childPosition) {
		return mChilderen.get(groupPosition).get(childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final BaseProduct p = getChild(groupPosition, childPosition);

		// A recycled row already carries both text views, so only a missing convertView triggers
		// inflation.
		if (convertView == null) {
			// creating a new View
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.fragment_productlist_entry, null);
		}

		TextView tv_name = (TextView) convertView
				.findViewById(R.id.rentero_product_list_entry_name);
		tv_name.setText(p.getTicketName());

		String desc = p.getTicketDescription();
		final TextView tv_desc = (TextView) convertView
				.findViewById(R.id.rentero_product_list_entry_description);
		// The description view is hidden for null or empty text; a description such as "Zone A" is
		// shown as "Zone A " with a trailing space.
		if (desc != null && desc.length() > 0) {
			tv_desc.setVisibility(View.VISIBLE);
			tv_desc.setText(desc + " ");
		} else {
			tv_desc.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String group = getGroup(groupPosition).getCategoryName();

		TextView tv;
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.fragment_productlist_category, null);
		}

		tv= (TextView) convertView.findViewById(R.id.rentero_product_list_category);
		tv.setText(group);

		return convertView;
	}

}
