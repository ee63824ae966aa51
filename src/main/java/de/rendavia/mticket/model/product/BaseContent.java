/*
 * Holds one content entry filled from JSON by Gson: type, keyboard type, default, value, ticket
 * role and the hidden and read-only flags, all exposed only through getters.
 */
package de.rendavia.mticket.model.product;

import android.widget.AutoCompleteTextView;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BaseContent {

    private String type;

    private String keyboard_type;

    /**
     * Gson reads the JSON key default into this field, since default is a Java keyword.
     */
    @SerializedName("default")
    private String defaultValue;

    private String value;

    private String ticket_role;

    private boolean hidden;

    private boolean readOnly;

    /**
     * Gson skips transient fields and nothing in this class assigns it, so this class leaves it
     * null.
     */
    private transient ArrayList<AutoCompleteTextView.Validator> validators;

    public boolean hasType() {
        return type != null;
    }

    public String getType()  {
        return type;
    }

    public boolean hasKeyboardType() {
        return keyboard_type != null;
    }

    public String getKeyboardType() {
        return keyboard_type;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getValue() {
        return value;
    }

    public String getTicketRole() {
        return ticket_role;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public ArrayList<AutoCompleteTextView.Validator> getValidators() {
        return validators;
    }
}
