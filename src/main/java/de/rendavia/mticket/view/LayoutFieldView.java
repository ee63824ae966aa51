package de.rendavia.mticket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.gson.ValidatorDeserializer;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.LayoutFieldViewInterface;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.fieldtype.FieldTypeDisplay;
import de.rendavia.mticket.view.fieldtype.FieldTypeFixed;
import de.rendavia.mticket.view.fieldtype.FieldTypeNothing;
import de.rendavia.mticket.view.fieldtype.FieldTypePayment;
import de.rendavia.mticket.view.fieldtype.FieldTypeSubProduct;
import de.rendavia.mticket.view.validator.RequiredForOthersValidator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeMultipleSubProduct;
import de.rentero.mobile.android.mvv.R;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Main representation of a field (e.g. EditText with Headline and Validator)
 */

public class LayoutFieldView extends InflationView implements LayoutFieldViewInterface {

    public static final String TAG = LayoutFieldView.class.getSimpleName();
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_EMPTY_VALUE = "empty_value";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_FALSE = "false";
    private static final String KEY_NO = "no";
    /**
     * The basic Model
     */
    protected BaseLayoutField mModel;

    /**
     * The current LayoutBlock
     */
    protected LayoutBlockView mLayoutBlock;

    /**
     * Null when the block is not placed in a ProductFragment.
     */
    protected BaseProduct mProduct;
    /**
     * The two representations of this field
     */
    protected FieldType mFieldType;
    protected ViewType mViewType;

    /**
     * Stays false when there is no ViewType or it returns no view. The block then leaves this
     * field out.
     */
    protected boolean hasView;
    /**
     * Listener which will notify if Price should refresh
     */
    private OnRefreshPriceListener mRefreshPriceListener;
    /**
     * if this field is a required field
     */
    protected boolean required;
    /**
     * used if this field has a default value
     */
    protected boolean defaultValueEmpty;
    /**
     * Get the active OnClickListener of this Field
     */
    private OnClickListener mAdditionalClickListener;

    public LayoutFieldView(Context context) {
        super(context);
    }

    /**
     * Creates the Fieldview in its specific layout
     *
     * @param context
     * @param model   Model this view is bounding to
     * @param block   Parent Inflation View of this view
     */
    public LayoutFieldView(Context context, BaseLayoutField model, LayoutBlockView block, BaseProduct product) {
        super(context);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(parms);

        this.setOrientation(LinearLayout.VERTICAL);

        mProduct = product;

        // Create
        mModel = model;

        // only one side needs to attach = responsibility
        mModel.setFieldViewInterface(this);

        LogCat.v(TAG, "------------");
        LogCat.v(TAG, "Name: " + this.getModelName() + "  Label: " + this.getModelLabel() + "  Type: " + this.getModelType() + "  Content: "
                + this.getModelContent().toString());

        // Both read only the model content, so they can run before the block and the types are
        // set.
        this.setRequired(mModel);
        this.setDefaultValue(mModel);

        mLayoutBlock = block;

        // Runs after mLayoutBlock is assigned, so the field and view types created here can
        // already reach getBlock().
        this.setTypes(mModel.getType());

        if (mViewType != null) {
            View v = mViewType.getView();
            if (v != null) {
                this.hasView = true;
                this.addView(v);

                // view has a divider at the end, only show it if it is intented to be visible
                View divider = v.findViewById(R.id.rentero_layout_field_divider);
                if (divider != null) {
                    // The divider is shown when there is no product or the product is visible.
                    // Otherwise the visibility from the layout is kept.
                    if (product == null || (product != null && product.isVisible())) {
                        // show divider
                        divider.setVisibility(VISIBLE);
                    }
                }
            } else {
                this.hasView = false;
            }
        }

        LogCat.v(TAG, "FieldTyp: " + mFieldType.getClass().getSimpleName() + " ViewTyp: " + (mViewType != null ? mViewType.getClass().getSimpleName() : "null"));

    }

    /**
     * Registers the OnRefreshPriceListener and forwards it to the ViewType if it is a ViewTypeMultipleSubProduct.
     *
     * @param listener
     */
    public void setOnRefreshPriceListener(OnRefreshPriceListener listener) {
        mRefreshPriceListener = listener;
        // Only ViewTypeMultipleSubProduct receives the listener directly. Other view types reach
        // it through triggerRefreshPriceListener.
        if (mViewType instanceof ViewTypeMultipleSubProduct) {
            ((ViewTypeMultipleSubProduct) mViewType).setOnRefreshPriceListener(listener);
        }
    }

    public OnRefreshPriceListener getOnRefreshPriceListener() {
        return mRefreshPriceListener;
    }

    /**
     * notifies registered listener
     */
    public void triggerRefreshPriceListener() {
        // Without a listener, a refresh request is only logged and otherwise dropped.
        if (mRefreshPriceListener != null) {
            LogCat.v(TAG, "triggerRefreshPriceListener()");
            mRefreshPriceListener.onRefreshPrice();
        } else {
            LogCat.v(TAG, "rRefreshPriceListener = NULL");
        }
    }


    /**
     * Listener to refresh the price
     */
    public interface OnRefreshPriceListener {

        public void onRefreshPrice();

    }

    public interface OnRefreshZoneFieldCountListener {
        public void onRefreshZoneFieldCount(BaseProduct subProduct);
    }


    /**
     * Determines if this field provides an default-value. If "empty_value=false" then a default value is given.
     *
     * @param model
     */
    private void setDefaultValue(BaseLayoutField model) {
        // Boolean.valueOf is true only for "true" in any letter case. "yes", "1" or a missing key
        // all leave defaultValueEmpty false, so hasDefaultValue() returns true.
        String b;
        if (model.getContent().containsKey(KEY_EMPTY_VALUE)) {
            b = model.getContent().get(KEY_EMPTY_VALUE).toString();
            defaultValueEmpty = Boolean.valueOf(b);
        } else {
            defaultValueEmpty = false;
        }
    }

    // set both types of the Field (Field= &lt;data&gt;, View= &lt;layout&gt;)
    protected void setTypes(String type) {
        // type must not be null. Unknown values fall back to FieldTypeNothing instead of throwing,
        // so one unexpected type does not stop the whole block from building.
        if (type.equals("fixed")) {
            mFieldType = new FieldTypeFixed(this);
        } else if (type.equals("subproduct")) {
            mFieldType = new FieldTypeSubProduct(this);
        } else if (type.equals("personalization_property") || type.equals("customer_consent") || type.equals("account_field")) {
            mFieldType = new FieldTypeDefault(this);
        } else if (type.equals("payment_property")) {
            mFieldType = new FieldTypePayment(this);
        } else if (type.equals("display")) {
            mFieldType = new FieldTypeDisplay(this);
        } else {
            // don't throw exception
            LogCat.w(TAG, "no FieldType found for type: " + type);
            mFieldType = new FieldTypeNothing(this);
        }
        if (mFieldType != null) {
            mViewType = mFieldType.getViewType();
        }
    }

    /**
     * Determines if this field is a required field
     */
    protected void setRequired(BaseLayoutField model) {

        // required field can be explicitly/implicitly defined
        if (mModel.getContent().containsKey(KEY_REQUIRED)) {

            // if this field provides a required field, its value is set here
            String s;
            // Lowercased with a fixed locale so "FALSE" and "No" compare reliably on every device.
            // Every other value, such as "0" or "", counts as required.
            s = mModel.getContent().get(KEY_REQUIRED).toString();
            s = s.toLowerCase(Locale.ENGLISH);

            // check if this string has one of the specific values, which can be interpreted and any is a boolean
            if (s.equals(KEY_FALSE) || s.equals(KEY_NO)) {
                required = false;
            } else {
                required = true;
            }
        }
        // fixed fields (except the product) and payment properties are implicitly required
        else if (mModel.getType() != null && mModel.getType().equals("fixed") && !mModel.getName().equals("product")
                || mModel.getType().equals("payment_property")) {
            required = true;
        } else {
            // otherwise an error_code=required marks this field as a required field
            if (mModel.getContent().containsKey(KEY_ERROR_CODE)) {
                // Only a content value equal to the exact string "required" marks the field. Any
                // other error_code leaves it optional.
                required = mModel.getContent().get(KEY_ERROR_CODE).equals(KEY_REQUIRED);
            } else {
                required = false;
            }
        }
    }

    /**
     * if this field is a required field
     *
     * @return
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * if this field is a required field for all others
     *
     * @return
     */
    public boolean isRequiredForOthers() {
        // Validators are deserialized again on every call. A missing "validators" entry means the
        // field is not required for others.
        List<Map<String, Object>> rawValidators = (List<Map<String, Object>>) this.getModelContent().get("validators");
        if (rawValidators != null) {
            ValidatorList valiList = new ValidatorList();
            valiList.addValidator(ValidatorDeserializer.deserialize(rawValidators));
            if (valiList.getValidatorByClass(RequiredForOthersValidator.class) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forces the field to be required until resetRequired() recomputes the flag from the model
     * content.
     */
    public void setRequired() {
        required = true;
    }

    /**
     * reset this required field
     */
    public void resetRequired() {
        this.setRequired(this.getModel());
    }

    /**
     * If this field provides means like a default value (e.g. TransMod List)
     *
     * @return
     */
    public boolean hasDefaultValue() {

        // True unless the content contains an empty_value that parses as true.
        return !defaultValueEmpty;

    }

    /**
     * sets this field to an error state (mostly visualized by red color)
     *
     * @param s
     */
    @Override
    public void setError(String s) {
        this.getViewType().setError(s);
    }

    /**
     * set a specific String
     *
     * @param value
     */
    public void setValue(String value) {
        this.getViewType().setValue(value);
    }

    /**
     * returns a Json which Key is the model name and Value this Field
     *
     * @param jsonRawProduct
     * @param ignoreLocalError if true do not check if local error is set
     * @return
     */
    public JsonObject getJsonValue(JsonObject jsonRawProduct, boolean ignoreLocalError) {
        return this.getViewType().getJsonValue(jsonRawProduct, ignoreLocalError);
    }

    /**
     * Something with this Field may needs to get displayed, providing a view
     *
     * @return
     */
    public boolean hasView() {
        return this.hasView;
    }

    /**
     * Enhances the setOnClickListener with an additional listener.
     * Therefore, the additional listener can be retrieved by getOnClickListener().
     * NULL will act as Placeholder;
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept so getOnClickListener can return it. Passing null clears both the
        // view's listener and the stored one.
        super.setOnClickListener(l);
        this.mAdditionalClickListener = l;
    }

    /**
     * Get the OnClickListener which is applied on this Layoutviewfield (not field of belonging viewtype!).
     * If not applied = NULL
     *
     * @return
     */
    public OnClickListener getOnClickListener() {
        return this.mAdditionalClickListener;
    }

    @Override
    public BaseLayoutField getModel() {
        return mModel;
    }

    public String getModelName() {
        return this.getModel().getName();
    }

    public String getModelType() {
        return this.getModel().getType();
    }

    public String getModelLabel() {
        return this.getModel().getLabel();
    }

    public String getModelDescription() {
        return this.getModel().getDescription();
    }

    public Map<String, Object> getModelContent() {
        return this.getModel().getContent();
    }

    @Override
    public LayoutBlockView getBlock() {
        return mLayoutBlock;
    }

    @Override
    public LayoutInflater getInflater() {
        // Delegates to the owning block, so it needs a field view that was built with a block.
        return getBlock().getInflater();
    }

    public FieldType getFieldType() {
        return mFieldType;
    }


    @Override
    public ViewType getViewType() {
        return mViewType;
    }

    public void disableView() {
        this.mViewType.setViewEnabled(false);
    }

    public void enableView() {
        this.mViewType.setViewEnabled(true);
    }

    /**
     * Check if the field is read only
     *
     * @return
     */
    public boolean isReadOnly() {
        return this.mViewType.isReadOnly();
    }

    public LayoutBlockView getLayoutBlockView() {
        return this.mLayoutBlock;
    }

    /**
     * append your own informations to your ViewTypes if needed
     *
     * @param arr_summary
     */
    public void fillSummary(Map<String, Object> arr_summary) {
        this.mViewType.fillSummary(arr_summary);
    }

    @Override
    public BaseProduct getProduct() {
        return this.mProduct;
    }

    /**
     * Determines if a local error is present
     *
     * @return
     */
    public boolean hasLocalError(boolean showLocalError, List<LayoutBlockView> layoutBlockViews) {
        // the children are only validated if the input itself is valid
        return !this.mViewType.validateInput(showLocalError, showLocalError, layoutBlockViews)
                || !this.mViewType.validateChilds(showLocalError);
    }

    /**
     * Set the child field values from input field values, e.g. personalization or customer consent;
     *
     * @param formFieldValues
     */
    public void setChildFieldValues(JsonObject formFieldValues) {
        this.getViewType().setChildFieldValues(formFieldValues);
    }

    /**
     * Disable error handling for this field
     */
    public void resetError() {
        this.getViewType().resetError();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
        sb.append("( ").append("ViewType-> ").append(mViewType.toString())
                .append(", ").append("FieldType->").append(mFieldType.toString()).append(" )");
        return sb.toString();
    }
}
