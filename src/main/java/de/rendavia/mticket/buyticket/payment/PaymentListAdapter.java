/*
 * Expandable list adapter that shows each payment category as a group and its payments as
 * children. It keeps the category list it was given, for example the list a
 * PaymentCategorieCreator returns. Child rows show a logo, name, optional hint and a default
 * marker. The group header is hidden when there is only one category.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import de.rendavia.ticketkauf.productprice.Payment;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;

public class PaymentListAdapter extends BaseExpandableListAdapter {
    private ArrayList<PaymentCategorie> mCategories;
    private Context mContext;

    public PaymentListAdapter(Context context, ArrayList<PaymentCategorie> categories) {
        mContext = context;
        setCategories(categories);
    }

    private void setCategories(ArrayList<PaymentCategorie> categories) {
        if (categories != null) {
            // The given list object itself is kept, so changes made elsewhere show only once
            // observers are told, as updateCategories does.
            mCategories = categories;
        } else {
            mCategories = new ArrayList<PaymentCategorie>();
        }
    }

    public void updateCategories(ArrayList<PaymentCategorie> categories) {
        setCategories(categories);
        notifyDataSetChanged();
    }

    public void clearCategories() {
        // Empties the held list in place without notifying observers; that list may be the same
        // object the caller passed in.
        mCategories.clear();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // getChild goes through PaymentCategorie.getPayment, which returns null for an
        // out-of-range child position.
        Payment p = (Payment) getChild(groupPosition, childPosition);

        // Recycled rows keep their old contents, so every field below is set, or its visibility
        // set both ways, on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_paymentlist_row, null);
        }

        PaymentLogoView logo_view = (PaymentLogoView) convertView.findViewById(R.id.rentero_payment_logo);
        if (logo_view != null) {
            int res_id = PaymentLogoMapper.getLogoResourceId(mContext, p);
            logo_view.setPaymentLogo(res_id);
            logo_view.setDefault(p.isDefault());
        }

        TextView tv = (TextView) convertView.findViewById(R.id.rentero_payment_name);
        if (tv != null) {
            tv.setText(p.getName());
        }

        tv = (TextView) convertView.findViewById(R.id.rentero_payment_hint);
        if (tv != null) {
            // The hint row appears only for a non-null, non-empty hint; otherwise it is removed
            // from the layout with GONE.
            if ((p.getHintText() != null) && (p.getHintText().length() > 0)) {
                tv.setText(p.getHintText());
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) convertView.findViewById(R.id.rentero_payment_isdefault);
        if (tv != null) {
            if (p.isDefault()) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String group_name = ((PaymentCategorie) getGroup(groupPosition)).getCategorieName();
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_productlist_category, null);
        }

        TextView text_name = (TextView) convertView
                .findViewById(R.id.rentero_product_list_category);
        if (text_name != null) {
            text_name.setText(group_name);

            // With zero or one group the category title is hidden, so a list with only stored
            // payments looks like a flat list.
            if (getGroupCount() <= 1) {
                text_name.setVisibility(View.GONE);
            } else {
                text_name.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mCategories.get(groupPosition).getPayment(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the two positions joined as decimal text, e.g. group 1, child 2 gives "12" and
        // then 12.
        String id_soruce = String.valueOf(groupPosition) + String.valueOf(childPosition);
        return Long.valueOf(id_soruce);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mCategories.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Returning false tells the list view that ids are not stable when the data changes.
        return false;
    }
}
