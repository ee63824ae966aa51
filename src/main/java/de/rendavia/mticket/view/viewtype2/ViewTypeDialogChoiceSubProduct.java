/*
 * Single-choice field whose choice keys are sub-product ids. Picking a choice loads that product
 * through ProductPeer, inflates its layout fields below the field row and wraps them in a
 * ProductFieldHandler, which then serialises, fills, validates and summarises them. The value
 * travels as a JSON object with a "product_id" entry plus the sub-fields, read back by
 * setValue(String). mFieldViews, mProductFieldHandler and mSubProductInflationArea are shared by
 * inflation and clearing. mLastChoosen keeps a repeated pick from rebuilding the fields, and a
 * refresh listener is told the new product or null.
 */
package de.rendavia.mticket.view.viewtype2;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductPeer;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.SummaryResult;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.fieldtype.FieldTypeDisplay;
import de.rendavia.mticket.view.viewtype2.content.Choice;
import de.rendavia.ticketkauf.productprice.ValidationError;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewTypeDialogChoiceSubProduct extends ViewTypeDialogSingleChoice
{

    public static final String TAG            = ViewTypeDialogChoiceSubProduct.class.getSimpleName();
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_SUBPRODUCT = "subproducts";

    private LayoutFieldView.OnRefreshZoneFieldCountListener   mOnRefreshZoneFieldCountListener;

    private ArrayList<LayoutFieldView> mFieldViews = new ArrayList<LayoutFieldView>();
    private ProductFieldHandler        mProductFieldHandler;
    public LinearLayout                mSubProductInflationArea;
    /**
     * Choice applied by the last setValue(Choice); a pick equal to it skips rebuilding, so values
     * typed into sub-fields survive.
     */
    private Choice                     mLastChoosen;


    public ViewTypeDialogChoiceSubProduct(LayoutFieldView fieldView, FieldType fieldType)
    {
        super(fieldView, fieldType);
        // A field with a default value starts on the first choice, sent as a {"product_id": key}
        // string through setValue(String).
        if (getFieldView().hasDefaultValue())
        {
            LogCat.v(TAG, "hasDefaultValue");
            List<Choice> choices = getChoices();
            if (choices.size() > 0)
            {
                JsonObject jObj = new JsonObject();
                jObj.addProperty(KEY_PRODUCT_ID, choices.get(0).getKey());
                setValue(jObj.toString());
            }
        }
    }


    @Override
    protected String getDefaultValue()
    {
        // An "empty_label" entry in the model content wins over the required-field placeholder;
        // the base default is used only when neither applies.
        if (getModelContent().containsKey("empty_label"))
        {
            return getModelContent().get("empty_label").toString();
        }
        else if (getFieldView().isRequired())
        {
            return getContext().getResources().getString(R.string.choice_default_value);
        }
        return super.getDefaultValue();
    }


    /**
     * Re-applies the first choice after storing the listener, so that the new listener receives
     * the refresh when that choice differs from the last one chosen.
     */
    public void setOnRefreshZoneFieldCountListener(LayoutFieldView.OnRefreshZoneFieldCountListener listener)
    {
        mOnRefreshZoneFieldCountListener = listener;
        // propagate refresh
        if (getFieldView().hasDefaultValue() && getChoices().size() > 0)
        {
            JsonObject jObj = new JsonObject();
            jObj.addProperty(KEY_PRODUCT_ID, getChoices().get(0).getKey());
            setValue(jObj.toString());
        }
    }


    @Override
    protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField field)
    {
        ViewTypeViewHolder holder = super.onCreateView(inflater, field);
        mSubProductInflationArea =
                (LinearLayout) inflater.inflate(R.layout.rentero_layoutfield_subproduct,
                        holder.getRootView(),
                        false);
        // Hidden until a sub-product is chosen; inflateSubProductFields and clearSelection use it,
        // so onCreateView must run before a choice is applied.
        mSubProductInflationArea.setVisibility(View.GONE);
        holder.getRootView().addView(mSubProductInflationArea);

        return holder;
    }


    @Override
    public void onClick(DialogInterface dialog, int selectedIndex)
    {
        // DialogInterface button constants are negative, so they never clash with list indices,
        // which are 0 or more. Example: with three choices, index 2 selects the third and an index
        // of 3 or more is ignored.
        switch (selectedIndex)
        {
            case DialogInterface.BUTTON_NEUTRAL:
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                clearSelection(true);
                // refresh Zone and Count after subproduct deselection
                if (mOnRefreshZoneFieldCountListener != null)
                {
                    mOnRefreshZoneFieldCountListener.onRefreshZoneFieldCount(null);
                }
                break;
            default:
                if (selectedIndex < getChoices().size())
                {
                    Choice choice = getChoices().get(selectedIndex);
                    // if there are further fields to fill, we open new dialog
                    if (choice != null && choice.hasField())
                    {
                        showField2Dialog(choice);
                    }
                    else
                    {
                        setValue(choice);
                    }
                }
        }
    }


    @Override
    public void setValue(Choice choice)
    {
        // Fields are rebuilt only for a new non-null choice. Its key must parse as an int or
        // valueOf throws, and getProductById must return a product for that id.
        if (choice != null && !choice.equals(mLastChoosen))
        {
            final int subProdId = Integer.valueOf(choice.getKey());
            BaseProduct p = ProductPeer.getProductById(getContext(), subProdId);

            LogCat.v(TAG, "onClick ViewTypeDialogChoiceSubProduct, subProdId = " + p.getProductId());

            inflateSubProductFields(p);
            getFieldType().setRequired();

            if (mOnRefreshZoneFieldCountListener != null)
            {
                mOnRefreshZoneFieldCountListener.onRefreshZoneFieldCount(p);
            }
        }
        // The base selection is updated even for null or unchanged choices, and mLastChoosen then
        // mirrors what the base class reports as selected.
        super.setValue(choice);

        mLastChoosen = getSelectedChoice();
    }


    /**
     * inflates subproduct infos in subproduct area
     *
     * @param subProduct to inflate
     */
    protected void inflateSubProductFields(BaseProduct subProduct)
    {
        //first unset old subproduct, but without changing chosen value
        clearSelection(false);

        // make subproduct area visable
        mSubProductInflationArea.setVisibility(View.VISIBLE);

        // Every field of every block gets a LayoutFieldView, but only those with a view and not of
        // display type are shown and collected.
        List<BaseLayoutBlock> blocks = subProduct.getLayoutBlocks();
        for (BaseLayoutBlock b : blocks)
        {
            for (BaseLayoutField f : b.getFields())
            {
                LayoutFieldView lfv =
                        new LayoutFieldView(getContext(), f, getFieldView().getBlock(), subProduct);
                if (lfv.hasView())
                {
                    LogCat.v(TAG, "inflateSubProductFields for " + lfv.getModelLabel());
                    // display fields are not added to the subproduct area
                    if (!(lfv.getFieldType() instanceof FieldTypeDisplay))
                    {
                        LinearLayout layout = (LinearLayout) lfv.findViewById(R.id.rentero_layout_field_root);
                        layout.setBackgroundDrawable(getContext().getResources()
                                .getDrawable(R.drawable.xml_background_layout_field_transparent));

                        mSubProductInflationArea.addView(lfv);
                        mFieldViews.add(lfv);
                    }
                }
            }
        }

        // The handler is built over the fields collected in mFieldViews, with the sub-product id
        // and the field's price listener. getJsonValue, setValue(String), setError and fillSummary
        // use it only while it is non-null.
        mProductFieldHandler =
                new ProductFieldHandler(mFieldViews,
                        getContext(),
                        true,
                        subProduct.getProductId(),
                        getFieldView().getOnRefreshPriceListener());
    }


    /**
     * Removes the inflated subproduct fields.
     *
     * @param setToZero use this if you want to unselect the subproduct, too. Pass false if you want to
     *                  keep the selection (eg. to switch subfields)
     */
    protected void clearSelection(boolean setToZero)
    {
        // Also resets the required flag set by setValue(Choice). With setToZero, setValue(null)
        // passes the null to the base class without rebuilding anything.
        mSubProductInflationArea.removeAllViews();
        mSubProductInflationArea.setVisibility(View.GONE);
        mFieldViews.clear();
        getFieldType().resetRequired();
        mProductFieldHandler = null;
        if (setToZero)
        {
            setValue((Choice) null);
        }
    }


    /**
     * get Json Value (including subproducts), but not the whole product!
     */
    @Override
    public JsonObject getJsonValue(JsonObject root, boolean ignoreLocalErrors)
    {
        // The error test reduces to ignoreLocalErrors or no error; when it fails, or no
        // sub-product is chosen, root is returned unchanged.
        if (enabled && mProductFieldHandler != null
                && (ignoreLocalErrors || (!ignoreLocalErrors && !hasError())))
        {
            JsonObject jsonSubProd = new JsonObject();
            root = addJsonElementToRequestBlock(root,
                    mProductFieldHandler.getFieldValuesAsJson(jsonSubProd, ignoreLocalErrors));
        }
        return root;
    }


    @Override
    public void setValue(String message)
    {
        try
        {
            // An empty JSON object means no choice and changes nothing. Otherwise, for
            // {"product_id": "12", ...}, the choice keyed "12" is selected, then the same object
            // fills the new sub-fields. A null or malformed message or a missing key is only
            // logged, and an unknown id is skipped.
            if (!message.equals("{}"))
            {
                JsonObject jObj = new JsonParser().parse(message).getAsJsonObject();
                String subProdId = jObj.get(ViewTypeDialogChoiceSubProduct.KEY_PRODUCT_ID).getAsString();

                Choice choiceByKey = getChoiceByKey(subProdId);
                if (choiceByKey != null)
                {
                    setValue(choiceByKey);

                    if (mProductFieldHandler != null)
                    {
                        mProductFieldHandler.fillFields(jObj);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogCat.stackTrace(TAG, "setValue failed!", e);
        }
    }


    /**
     * returns chosen subproduct id or MIN_INT if nothing is chosen
     */
    public int getChosenProductId()
    {
        // The selected key must parse as an int, or valueOf throws NumberFormatException.
        if (getSelectedChoice() != null && getSelectedChoice().getKey() != null)
        {
            return Integer.valueOf(getSelectedChoice().getKey());
        }
        else
        {
            return Integer.MIN_VALUE;
        }

    }


    @Override
    public void setError(String message)
    {
        try
        {
            // A message that parses as a JSON object is read as one ValidationError for the
            // sub-fields and, with no handler, has no effect. Any other message makes the parse or
            // getAsJsonObject throw and goes to the base setError.
            JsonObject jObj = new JsonParser().parse(message).getAsJsonObject();
            ValidationError error = new Gson().fromJson(jObj, ValidationError.class);
            List<ValidationError> errorList = new ArrayList<ValidationError>();
            errorList.add(error);

            if (mProductFieldHandler != null)
            {
                mProductFieldHandler.setErrors(errorList);
            }

        }
        catch (Exception e)
        {
            super.setError(message);
        }
    }


    @Override
    public void fillSummary(Map<String, Object> map)
    {
        // Sub-product entries are put after the base entries, so a key present in both takes the
        // sub-product value.
        super.fillSummary(map);
        if (mProductFieldHandler != null)
        {
            SummaryResult summResult = mProductFieldHandler.buildSummaryResult();
            map.putAll(summResult.getValues());
        }
    }


    /**
     * Sub-fields are disabled before the field itself; enableView mirrors this order when
     * enabling.
     */
    public void disableView()
    {
        if (mFieldViews != null && mFieldViews.size() > 0)
        {
            for (LayoutFieldView fieldView : mFieldViews)
            {
                fieldView.disableView();
            }
        }
        super.setViewEnabled(false);
    }


    public void enableView()
    {
        if (mFieldViews != null && mFieldViews.size() > 0)
        {
            for (LayoutFieldView fieldView : mFieldViews)
            {
                fieldView.enableView();
            }
        }
        super.setViewEnabled(true);
    }


}
