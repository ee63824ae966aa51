/*
 * Builds a vertical block from a BaseLayoutBlock: an optional styled headline with a divider, one
 * LayoutFieldView per field that has a view, then an optional hint text below the fields. The
 * constructor links the model back to this view through setBlockViewInterface, builds the field
 * views with createViewList and finally notifies the OnViewCreatedListeners. Because that
 * notification runs inside the constructor, it reaches only listeners registered while the block
 * is being built; later calls to addOnViewCreatedListener are not notified by the constructor. The
 * field views are kept in mViewList, which backs getFieldViews, iteration and the bulk enable and
 * disable calls.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.LayoutBlockViewInterface;
import de.rendavia.mticket.view.fieldtype.FieldTypeDisplay;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayoutBlockView extends InflationView implements LayoutBlockViewInterface, Iterable<LayoutFieldView> {

    /**
     * Model
     */
    protected BaseLayoutBlock mLayoutModel;

    /**
     * Contains the View representation
     */
    protected ArrayList<LayoutFieldView> mViewList;

    /**
     * The Fragment this Block is placed in
     */
    protected Fragment mFragment;

    /**
     * List of listener to call when view is created completly
     */
    protected ArrayList<OnViewCreatedListener> mViewCreatedListeners;

    /**
     * Generates a inflated Block with its fields
     *
     * @param context
     * @param layoutBlock   the model of this Block
     * @param currentFragment the Fragment where this Block is placed in
     */
    public LayoutBlockView(Context context, BaseLayoutBlock layoutBlock, Fragment currentFragment) {
        super(context);

        // The same params object is reused further down when a headline-less block gets a bottom
        // margin, so it must stay the block's layout params.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(parms);
        // Created before createViewList runs, so the list already exists if listeners are
        // registered while the field views are being built.
        mViewCreatedListeners = new ArrayList<LayoutBlockView.OnViewCreatedListener>();
        setOrientation(LinearLayout.VERTICAL);

        mLayoutModel = layoutBlock;
        mFragment = currentFragment;

        // Padding of 5 on top and bottom and 10 on the sides, converted through EosViewUtils, is
        // shared by the headline and the hint.
        int pad_topbot = EosViewUtils.convertPixToDip(5, getContext());
        int pad_leftright = EosViewUtils.convertPixToDip(10, getContext());

        //Headline and Line
        String headline = mLayoutModel.getHeadline();
        // An empty headline is treated like a missing one, so no headline view and no divider are
        // added.
        if (headline != null && !headline.equals("")) {
            TextView tv_headline = new TextView(context);

            tv_headline.setTextSize(15);
            tv_headline.setShadowLayer(2, -1, 1, Color.BLACK);
            tv_headline.setTextColor(EosViewUtils.getThemeColor(context, R.attr.rentero_block_headline));

            tv_headline.setPadding(pad_leftright, pad_topbot, pad_leftright, pad_topbot);
            tv_headline.setTypeface(Typeface.DEFAULT_BOLD);
            tv_headline.setGravity(Gravity.LEFT);

            tv_headline.setText(headline);
            tv_headline.setBackgroundDrawable(EosViewUtils.getThemeDrawable(context, R.attr.rentero_layout_block_background));
            addView(tv_headline);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View divider = inflater.inflate(R.layout.rentero_divider, null);
            addView(divider);
        } else if (layoutBlock.isLayoutBlockVisible()) {
            // This block is visible but no headline is set. => margin under this block
            int margin_bot = EosViewUtils.convertPixToDip(20, getContext());
            // A visible block without a headline gets a bottom margin of 20 instead, to keep it
            // apart from the next block; the params are set again so the changed margin takes
            // effect.
            parms.bottomMargin = margin_bot;
            setLayoutParams(parms);
        }

        // this allows the product fragment to interact with this block
        layoutBlock.setBlockViewInterface(this);

        // Fill block with Views
        this.createViewList(context, layoutBlock);

        // Added after createViewList, so the hint appears below all field views.
        String hint = mLayoutModel.getHintText();
        if (hint != null && !hint.equals("")) {
            TextView tv_hint = new TextView(context);

            tv_hint.setTextColor(EosViewUtils.getThemeColor(context, R.attr.rentero_text_disabled));
            tv_hint.setPadding(pad_leftright, pad_topbot, pad_leftright, pad_topbot);
            tv_hint.setGravity(Gravity.LEFT);

            tv_hint.setText(hint);
            addView(tv_hint);
        }

        this.handleViewCreatedListeners();

    }

    /**
     * Creates a list of view to be displayed
     *
     * @param context
     * @param layoutBlock
     */
    protected void createViewList(Context context, BaseLayoutBlock layoutBlock) {

        // Sized by the total field count, though filtered fields are not kept; e.g. 4 fields where
        // one is a display field inside a ProductFragment give 3 views.
        mViewList = new ArrayList<LayoutFieldView>(layoutBlock.getFields().size());
        for (BaseLayoutField field : mLayoutModel.getFields()) {
            // getProduct is null unless the fragment is a ProductFragment, and a null product lets
            // the field show its divider.
            LayoutFieldView lfv = new LayoutFieldView(context, field, this, this.getProduct());

            // filter out display field of the product fragment
            if (lfv.hasView()) {
                // Display fields are dropped only inside a ProductFragment; in any other fragment
                // every field with a view is kept.
                if (!(mFragment instanceof ProductFragment) ||
                        !(lfv.getFieldType() instanceof FieldTypeDisplay)) {
                    // attach / register
                    field.setFieldViewInterface(lfv);
                    mViewList.add(lfv);
                    this.addView(lfv);
                }
            }
        }
    }

    public ArrayList<LayoutFieldView> getViewList() {
        return mViewList;
    }

    @Override
    protected void init() {
        super.init();
    }


    @Override
    public BaseLayoutBlock getModel() {
        return mLayoutModel;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LayoutFieldView> getFieldViews() {
        return this.mViewList;
    }

    public FragmentActivity getFragmentActivity() {
        return getFragment().getActivity();
    }


    /**
     * Returns the BaseProduct of the current ProductFragment
     *
     * @return null if there is no current Product
     */
    public BaseProduct getProduct() {
        // Any fragment that is not a ProductFragment, including null, gives null.
        if (mFragment instanceof ProductFragment) {
            return ((ProductFragment) mFragment).getProduct();
        } else {
            return null;
        }
    }

    /**
     * Applies the same margin to all four sides and reapplies the params so the layout picks them
     * up.
     */
    protected void setMargin(int i, LinearLayout.LayoutParams parms) {
        parms.topMargin = i;
        parms.rightMargin = i;
        parms.bottomMargin = i;
        parms.leftMargin = i;
        setLayoutParams(parms);
    }

    /**
     * @param listener
     */
    public void addOnViewCreatedListener(OnViewCreatedListener listener) {
        mViewCreatedListeners.add(listener);
    }

    public boolean removeOnViewCreatedListener(OnViewCreatedListener listener) {
        return mViewCreatedListeners.remove(listener);
    }

    /**
     * Calls each listener in registration order, passing this block.
     */
    protected void handleViewCreatedListeners() {
        for (OnViewCreatedListener l : mViewCreatedListeners) {
            l.onViewCreated(this);
        }
    }

    /**
     * This Listener will be notified if this LayoutBlockView is created (inflated, initiated) completly.
     */
    public interface OnViewCreatedListener {
        public void onViewCreated(LayoutBlockView layoutBlockView);
    }

    public void disableLayoutFieldViews() {
        // Does nothing while mViewList is unset.
        if (mViewList != null) {
            for (LayoutFieldView lfv : mViewList) {
                lfv.disableView();
            }
        }
    }

    public void enableLayoutFieldViews() {
        if (mViewList != null) {
            for (LayoutFieldView lfv : mViewList) {
                lfv.enableView();
            }
        }
    }

    @Override
    public Iterator<LayoutFieldView> iterator() {
        // Only the kept field views are iterated, not the headline, divider or hint.
        return this.mViewList.iterator();
    }
}
