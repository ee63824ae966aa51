/*
 * Base text field. A click copies the committed value into the dialog editor. The editor is a
 * BaseEditText, prefilled with the value and given an input type from the model's "keyboard_type".
 * getJsonValue writes the value as a plain property. Subclasses change the editor by overriding
 * createDialogView.
 */
package de.rendavia.mticket.view.viewtype2;

import android.app.AlertDialog;
import android.view.LayoutInflater;

import com.google.gson.JsonObject;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.BaseEditText;
import de.rendavia.mticket.view.fieldtype.FieldType;

import java.util.HashMap;

public class ViewTypeText extends ViewTypeCustomAlertDialog {

    public final static String TAG = ViewTypeText.class.getSimpleName();

    /**
     * Maps the model's "keyboard_type" string to an Android input type; "numbertext" gets the
     * plain text class, and unknown keys leave the editor's input type as created.
     */
    public static final HashMap<String, Integer> KEYBOARD_INPUT_MAP = new HashMap<>();

    static {
        KEYBOARD_INPUT_MAP.put("text", android.text.InputType.TYPE_CLASS_TEXT); // 1
        KEYBOARD_INPUT_MAP.put("numbertext", android.text.InputType.TYPE_CLASS_TEXT); // 1
        KEYBOARD_INPUT_MAP.put("number", android.text.InputType.TYPE_CLASS_NUMBER); // 2
        KEYBOARD_INPUT_MAP.put("phone", android.text.InputType.TYPE_CLASS_PHONE); // 3
        KEYBOARD_INPUT_MAP.put("email", android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | android.text.InputType.TYPE_CLASS_TEXT); // 33
        KEYBOARD_INPUT_MAP.put("url",
                android.text.InputType.TYPE_TEXT_VARIATION_URI | android.text.InputType.TYPE_CLASS_TEXT); // 17

    }

    public ViewTypeText(LayoutFieldView layoutFieldView, FieldType fieldType) {
        super(layoutFieldView, fieldType);
    }

    @Override
    public AlertDialog createDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = super.createDialog(builder);
        return dialog;
    }

    @Override
    public String getDialogOutput() {
        return getCreatedDialogView().getText();
    }

    /**
     * Narrows the parent's dialog view; a dialog view that is not a TextContainerViewHolder throws
     * ClassCastException here.
     */
    @Override
    public TextContainerViewHolder getCreatedDialogView() {
        return (TextContainerViewHolder) super.getCreatedDialogView();
    }

    @Override
    public BaseEditText createDialogView(LayoutInflater inflater) {
        BaseEditText eti = new BaseEditText(getContext(), inflater);
        if (getValue() != null) {
            eti.setText(getValue());
        }
        String keyboardInput = (String) getModelContent().get("keyboard_type");
        if(keyboardInput != null) {
            Integer inputValue = KEYBOARD_INPUT_MAP.get(keyboardInput);
            if( inputValue != null) {
                eti.setInputType(inputValue);
            }
        }
        return eti;
    }


    @Override
    public void onViewClick(ViewTypeViewHolder v) {
        // Resets the editor to the committed value before the parent opens the dialog, dropping
        // text left from an earlier cancelled edit.
        getCreatedDialogView().setText(getValue());
        super.onViewClick(v);
    }

    @Override
    public JsonObject getJsonValue(JsonObject requestBlock, boolean ignoreError) {
        // A disabled field, or one with an error while ignoreError is false, adds nothing to the
        // request block.
        if (!enabled || ignoreError == false && hasError()) {
            return requestBlock;
        } else {
            return addPropertyToRequestBlock(requestBlock, getValue());
        }
    }
}
