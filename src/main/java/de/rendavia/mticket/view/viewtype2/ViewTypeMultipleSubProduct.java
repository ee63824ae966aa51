/*
 * Embeds the layout fields of another product, named by "product_id" in the model content, inside
 * this one field. onCreateView loads that product and builds a LayoutFieldView for each of its
 * fields that has a view and is not a display field. It then gives that list to a
 * ProductFieldHandler, which fillSummary, getJsonValue, validateChilds, setError and setValue all
 * go through. The handler is made in onCreateView or setOnRefreshPriceListener, so these methods
 * depend on one of those having run. setValue keeps the raw JSON string for getValue and pushes
 * its contents into the sub-fields.
 */
package de.rendavia.mticket.view.viewtype2;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeDisplay;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewTypeMultipleSubProduct extends ViewType {

    /**
     * Model key whose value, converted with toString, names the embedded product.
     */
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_SUBPRODUCT = "subproducts";


    // Hosts the product fields of the subproduct
    protected LinearLayout mSubProductInflationArea;
    /**
     * Last string passed to setValue, returned unchanged by getValue, including "{}".
     */
    private String mRawValue;

    // Model
    protected String mProductId;
    protected ArrayList<LayoutFieldView> mFieldViews;
    protected ProductFieldHandler mProductFieldHandler;

    public ViewTypeMultipleSubProduct(LayoutFieldView layoutFieldView, FieldType fieldType) {
        super(layoutFieldView, fieldType);
    }

    public String getProductId() {
        if (mProductId == null) {
            // Cached once found; while the key is absent the field stays null and the lookup
            // repeats on each call.
            mProductId = getModelContent().containsKey(KEY_PRODUCT_ID) ? getModelContent().get(KEY_PRODUCT_ID).toString() : null;
        }
        return mProductId;
    }

    @Override
    protected void onViewClick(ViewTypeViewHolder v) {
        // No click action
    }

    public ArrayList<LayoutFieldView> getFieldViews() {
        if (this.mFieldViews == null) {
            // Created on first use so onCreateView can add through getFieldViews, while other
            // methods null-check mFieldViews directly.
            mFieldViews = new ArrayList<>(5);

        }
        return mFieldViews;
    }

    @Override
    protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        if (getProductId() == null) {
            // Without a product id no view is built and mProductFieldHandler stays unset.
            return null;
        }
        final LinearLayout subProductLayout = (LinearLayout) inflater
                .inflate(R.layout.rentero_layoutfield_subproduct_multiple, getFieldView(), false);

        // The cached id string is parsed to a long, e.g. "42" loads product 42.
        BaseProduct product = ProductPeer.getProductById(getContext(),
                Long.valueOf(mProductId));
        for (BaseLayoutBlock layoutBlock : product.getLayoutBlocks()) {
            for (BaseLayoutField layoutField : layoutBlock.getFields()) {
                LayoutFieldView layoutFieldView = new LayoutFieldView(getContext(),
                        layoutField,
                        getFieldView().getBlock(), product);
                // Only fields that have a view and are not FieldTypeDisplay are shown and handed
                // to the handler.
                if (layoutFieldView.hasView() && !(layoutFieldView.getFieldType() instanceof FieldTypeDisplay)) {
                    LinearLayout layoutToBeSet = (LinearLayout) layoutFieldView
                            .findViewById(R.id.rentero_layout_field_root);
                    // Each sub-field's root layout gets the transparent field background.
                    layoutToBeSet.setBackgroundDrawable(getContext().getResources().getDrawable(
                            R.drawable.xml_background_layout_field_transparent));
                    subProductLayout.addView(layoutFieldView);
                    getFieldViews().add(layoutFieldView);
                }
            }
        }
        // The handler gets the same list instance that getFieldViews filled, plus the
        // refresh-price listener of this field's view.
        mProductFieldHandler = new ProductFieldHandler(mFieldViews, getContext(), true, product.getProductId(), getFieldView().getOnRefreshPriceListener());
        // The holder only supplies the sub-product layout as root; every label, value, error and
        // description setter is empty, so such updates have no effect on this field.
        return new ViewTypeViewHolder() {
            @Override
            public ViewGroup getRootView() {
                return subProductLayout;
            }

            @Override
            public void setErrorText(CharSequence errorText) {

            }

            @Override
            public void setValueText(CharSequence text) {

            }

            @Override
            public void setErrorTextColor(int colorResId) {

            }

            @Override
            public void setValueTextColor(int colorResId) {

            }

            @Override
            public void setValueVisibility(int visibility) {

            }

            @Override
            public void setValueTextInputType(int inputType) {

            }

            @Override
            public void setErrorVisibility(int visibility) {
            }

            @Override
            public void setLabelText(CharSequence labelText) {
            }

            @Override
            public void setLabelTextColor(int colorResId) {
            }

            @Override
            public void setLabelVisibility(int visibility) {
            }

            @Override
            public void setDescriptionText(CharSequence descriptionText) {
            }

            @Override
            public void setDescriptionColor(int colorResId) {
            }

            @Override
            public void setDescriptionVisibility(int visibility) {
            }
        };
    }

    @Override
    public void fillSummary(Map<String, Object> map) {
        // Copies the handler's summary values into the map; null values leave the map as it is.
        SummaryResult results = mProductFieldHandler.buildSummaryResult();
        if (results.getValues() != null) {
            map.putAll(results.getValues());
        }

    }


    @Override
    public JsonObject getJsonValue(JsonObject requestBlock, boolean ignoreError) {
        if (mProductFieldHandler != null) {
            // Sub-field values are collected into a fresh object and nested under this field in
            // the request block; without a handler the block is returned unchanged.
            JsonObject jsonObject = new JsonObject();
            jsonObject = mProductFieldHandler.getFieldValuesAsJson(jsonObject, ignoreError);
            return addJsonElementToRequestBlock(requestBlock, jsonObject);
        }
        return requestBlock;
    }


    @Override
    public String getValue() {
        return mRawValue;
    }

    @Override
    public boolean validateChilds(boolean showErrors) {
        // Valid when the handler reports no local errors; showErrors is passed through to it.
        return !mProductFieldHandler.hasLocalErrors(showErrors);
    }

    @Override
    public void setError(String remoteError) {
        JsonParser jsonParser = new JsonParser();
        // The remote error must be a JSON object; it becomes one ValidationError, handed to the
        // handler as a single-element list.
        JsonObject jObj = jsonParser.parse(remoteError).getAsJsonObject();
        Gson gson = new Gson();
        ValidationError error = gson.fromJson(jObj, ValidationError.class);
        List<ValidationError> errorList = new ArrayList<>();
        errorList.add(error);
        mProductFieldHandler.setErrors(errorList);
    }

    @Override
    public void resetError() {
    }


    public int getChosenProductId() {
        // Parses the cached id string, e.g. "42" gives 42.
        return Integer.valueOf(mProductId);
    }

    @Override
    public void setValue(String msg) {
        mRawValue = msg;
        // "{}" is kept as the raw value but not pushed into the sub-fields.
        if (msg.equals("{}")) {
            return;
        }
        JsonParser jsonParser = new JsonParser();
        JsonObject jObj = jsonParser.parse(msg).getAsJsonObject();

        // Values set before a handler exists are only kept in mRawValue and not filled into
        // fields.
        if (mProductFieldHandler != null) {
            mProductFieldHandler.fillFields(jObj);

        }
    }


    /**
     * Disables each sub-field first, then this field.
     */
    public void disableView() {
        if (mFieldViews != null && mFieldViews.size() > 0) {
            for (LayoutFieldView v : mFieldViews) {
                v.disableView();
            }
        }
        super.setViewEnabled(false);
    }

    public void enableView() {
        if (mFieldViews != null && mFieldViews.size() > 0) {
            for (LayoutFieldView v : mFieldViews) {
                v.enableView();
            }
        }
        super.setViewEnabled(true);
    }

    public void setOnRefreshPriceListener(LayoutFieldView.OnRefreshPriceListener onRefreshPriceListener) {
        // Replaces the handler with a new one bound to the same field views and the given
        // listener, with the product id parsed from mProductId.
        mProductFieldHandler = new ProductFieldHandler(mFieldViews, getContext(), true, Integer.valueOf(mProductId), onRefreshPriceListener);
    }

    @Override
    public void onUpdateValueInView(ViewTypeViewHolder holder, String updatedValue, int state) {
        // Forwards the update, with this field's holder, to each sub-field's own view type.
        if (mFieldViews != null) {
            for (LayoutFieldView layoutFieldView : mFieldViews) {
                layoutFieldView.getViewType().onUpdateValueInView(holder, updatedValue, state);
            }
        }
    }

}
