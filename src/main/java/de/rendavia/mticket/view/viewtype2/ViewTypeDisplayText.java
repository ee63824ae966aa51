/*
 * Shows a read-only label and text taken from a layout field, rendering the text as HTML when the
 * content's html entry is true. onCreateView inflates the display layout into a DisplayViewHolder
 * and fills in the label and the text. It then hides whichever column stayed empty, using two
 * flags that the fill steps set. Later values and states arrive through onUpdateValueInView, and
 * the field adds nothing to the JSON request.
 */
package de.rendavia.mticket.view.viewtype2;

import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rentero.mobile.android.mvv.R;

/**
 * This ViewType displays text, which has to be in the "text" entry of the content of the {@see BaseLayoutField}.
 * If the content's "html" entry is true, the text is rendered as HTML.
 * A possible key-value pair could be: <br \>
 * "text":"You may only purchase 6 tickets at once.",
 */
public class ViewTypeDisplayText extends ViewType {

    protected static final String TEXT = "text";
    protected static final String HTML = "html";
    /**
     * Both flags are set by setLabel and setDisplayText and read by optimizeLayout, so those two
     * must run first, as onCreateView does.
     */
    protected boolean exisitsLabel = false;
    protected boolean existsValue = false;

    /**
     * Default constructor
     *
     * @param fieldView
     * @param type
     */
    public ViewTypeDisplayText(LayoutFieldView fieldView, FieldType type) {
        super(fieldView, type, true);
    }

    @Override
    protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField field) {
        LinearLayout layoutField = (LinearLayout) inflater.inflate(R.layout.rentero_layoutfield_display, getFieldView(), false);
        DisplayViewHolder stub = new DisplayViewHolder(layoutField);

        // Order matters here: optimizeLayout decides visibility from the flags that the two calls
        // before it set.
        setLabel(stub, field);
        setDisplayText(stub, field);
        optimizeLayout(stub);

        return stub;
    }

    /**
     * A null or empty label leaves exisitsLabel false, so optimizeLayout can drop the label
     * column.
     */
    protected void setLabel(ViewTypeViewHolder stub, BaseLayoutField field) {
        //Set Label if it's defined
        if (field.getLabel() != null) {
            if (field.getLabel().length() > 0 ) {
                stub.setLabelText(field.getLabel());
                exisitsLabel = true;
            }
        }
    }

    protected void setDisplayText(ViewTypeViewHolder stub, BaseLayoutField field) {
        //Set Text-value if it's defined
        if (field.getContent().containsKey(TEXT) && field.getContent().get(TEXT) != null) {
            Object obj_text = field.getContent().get(TEXT);
            if (obj_text != null){
                stub.setValueText(obj_text.toString());
                existsValue = true;
            }
        }
    }

    protected void optimizeLayout(ViewTypeViewHolder stub) {
        // With a label only, the value view is hidden; with text only, the label is hidden and the
        // value is left-aligned; with both or neither, the layout stays as inflated.
        if(exisitsLabel && !existsValue) {
            //Hide Value field. It's not needed and would generate an unneccesary line break.
            stub.setValueVisibility(View.GONE);
        } else if(existsValue && !exisitsLabel) {
            //Optimize layout to use only 1 column
            stub.setLabelVisibility(View.GONE);
            TextView textView = (TextView) stub.getRootView().findViewById(R.id.rentero_layout_field_value);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
    }

    @Override
    protected void onViewClick(ViewTypeViewHolder v) {
        //Nothing has to happen.
    }

    @Override
    protected String getDefaultValueFromContent() {
        // A "text" entry that is present but null yields the empty string; only a missing entry
        // falls back to getDefaultValue.
        String defaultValue = "";

        if (getModelContent().containsKey(TEXT)) {
            Object obj_text = getModelContent().get(TEXT);
            if (obj_text != null){
                defaultValue = obj_text.toString();
            }
        } else {
            defaultValue = getDefaultValue();
        }
        return defaultValue;
    }

    /**
     * Display-only fields add no property to the request block.
     */
    @Override
    public JsonObject getJsonValue(JsonObject requestBlock, boolean force) {
        //Nothing has to happen.
        return requestBlock;
    }

    @Override
    public void setValue(String string) {
        // The new text goes straight to the current view holder as a value update.
        onUpdateValueInView((ViewTypeViewHolder)getView(), string, STATE_VALUE);
    }

    @Override
    public void onUpdateValueInView(ViewTypeViewHolder stub, String string, int updateState) {
        // Only the first matching state bit is handled, checked in the order value, error,
        // enabled, disabled, so a combined value and error update shows just the value.
        if ((updateState & STATE_VALUE) != 0) {

            boolean isHTML = false;
            if (getModelContent().containsKey(HTML)) {
                Object obj_html = getModelContent().get(HTML);
                if (obj_html != null){
                    // Boolean.valueOf gives true only for "true" in any letter case, so any other
                    // entry, including a number, keeps the text plain.
                    isHTML = Boolean.valueOf(obj_html.toString());
                }
            }
            if (isHTML) {
                stub.setValueText(Html.fromHtml(string));
            } else {
                stub.setValueText(string);
            }

            // A value update also resets the text color and hides any error shown before.
            stub.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text));
            stub.setErrorText(null);
            stub.setErrorVisibility(View.GONE);
        } else if ((updateState & STATE_ERROR) != 0) {
            stub.setErrorText(string);
            stub.setErrorVisibility(View.VISIBLE);
        } else if ((updateState & STATE_ENABLED) != 0) {
            // Enabled and disabled updates only switch the value color between the normal and the
            // disabled theme color.
            stub.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text));
        } else if ((updateState & STATE_DISABLED) != 0) {
            stub.setValueTextColor(EosViewUtils.getThemeColor(getContext(), R.attr.rentero_text_disabled));
        }
    }

    /**
     * The holder keeps the four text views of rentero_layoutfield_display, looked up once when it
     * is created.
     */
    public static class DisplayViewHolder implements ViewTypeViewHolder {
        private final TextView mLabelView;
        private final TextView mValueView;
        private final TextView mDescriptionView;
        private final TextView mErrorView;

        private final ViewGroup mRootView;

        /**
         * All four views are looked up by id once here, so the root has to come from
         * rentero_layoutfield_display, or findViewById returns null and the setters fail later.
         */
        public DisplayViewHolder(ViewGroup viewLayout) {
            mRootView = viewLayout;
            mLabelView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_label);
            mValueView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_value);
            mDescriptionView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_description);
            mErrorView = (TextView) mRootView.findViewById(R.id.rentero_layout_field_error);
        }

        @Override
        public ViewGroup getRootView() {
            return mRootView;
        }

        @Override
        public void setLabelText(CharSequence text) {
            mLabelView.setText(text);
        }

        @Override
        public void setLabelTextColor(int color) {
            mLabelView.setTextColor(color);
        }

        @Override
        public void setLabelVisibility(int visibility) {
            mLabelView.setVisibility(visibility);
        }

        @Override
        public void setValueText(CharSequence text) {
            mValueView.setText(text);
        }

        @Override
        public void setValueTextInputType(int inputType) {
            mValueView.setInputType(inputType);
        }

        @Override
        public void setValueTextColor(int color) {
            mValueView.setTextColor(color);
        }

        @Override
        public void setValueVisibility(int visibility) {
            mValueView.setVisibility(visibility);
        }

        @Override
        public void setDescriptionText(CharSequence text) {
            mDescriptionView.setText(text);
        }

        @Override
        public void setDescriptionColor(int color) {
            mDescriptionView.setTextColor(color);
        }

        @Override
        public void setDescriptionVisibility(int visibility) {
            mDescriptionView.setVisibility(visibility);
        }

        @Override
        public void setErrorText(CharSequence text) {
            mErrorView.setText(text);
        }

        @Override
        public void setErrorTextColor(int color) {
            mErrorView.setTextColor(color);
        }

        @Override
        public void setErrorVisibility(int visibility) {
            mErrorView.setVisibility(visibility);
        }
    }
}
