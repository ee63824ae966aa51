/*
 * Provides a form field whose dialog holds a set of zone input fields, configured from a map of
 * zone settings. The constructor reads the model's content map, which sets the field count,
 * required count, lengths, content type and visibility. It also registers a validator that
 * compares the number of validly filled zone fields with the required count. createDialogView
 * builds the ZoneCompoundView from these settings; when the product changes,
 * onRefreshZoneFieldCount rereads that product's map, re-inflates the fields and carries the old
 * text over. The value is kept as a comma-separated zone string, setValue also accepts a JSON
 * array, and getJsonValue turns the string back into a JSON array for the request.
 */
package de.rendavia.mticket.view.viewtype2;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rendavia.mticket.view.validator.ValidatorImpl;
import de.rendavia.ticketkauf.helper.ReflectionHelper;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ViewTypeZone extends ViewTypeCustomAlertDialog
        implements LayoutFieldView.OnRefreshZoneFieldCountListener, ZoneCompoundView.OnZoneFieldsModifiedListener {
    public final static String NAME_ZONES = "zones";
    private static final String TAG = ViewTypeZone.class.getSimpleName();
    private boolean zone_hidden = false;
    /**
     * Zone settings written by handleZoneContent; zone_hidden and zone_number are overwritten on
     * every read, while the other settings keep their previous value when their key is absent from
     * the map.
     */
    private int zone_number = 0;
    private int zone_number_required = 0;
    private String zone_content_type = "";
    private int zone_min_length = 0;
    private int zone_max_length = 100;
    /**
     * Product whose zone settings were last applied; a refresh for a product with the same id
     * keeps the current fields.
     */
    private BaseProduct mProduct;
    private String customLabelText = null;
    /**
     * Created at most once, on the first positive click with too few fields filled, so the hint
     * appears at most once per instance.
     */
    private CustomErrorDialog customDialog = null;

    public ViewTypeZone(final LayoutFieldView field, final FieldType type) {
        super(field, type);

        // Receive settings for this view type from content map
        handleZoneContent(getModelContent(), true);
        final String msg = getContext().getString(R.string.validator_zone);
        getValidators().addValidator(new ZoneValidator(msg, this));
    }

    @Override
    protected String getDefaultValue() {
        // Falls back to the default choice text when no custom label text is set.
        return null != customLabelText ? customLabelText : getContext().getString(
                R.string.choice_default_value);
    }

    @Override
    public String getDialogOutput() {
        // The output is the text the compound view composes from its zone fields.
        return getCreatedDialogView().getText();
    }

    @Override
    public ZoneCompoundView createDialogView(LayoutInflater inflater) {
        ZoneCompoundView zoneCompound = new ZoneCompoundView(getContext());
        // No window is passed at creation; the refresh path passes the dialog's window when it
        // re-inflates the fields.
        zoneCompound.inflateZoneFields(null, zone_number_required, zone_number, zone_min_length, zone_max_length,
                zone_content_type);
        // As listener, this class lets the compound view switch the field's visibility and enable
        // or disable the positive button.
        zoneCompound.setOnZoneFieldsModifiedListener(this);
        return zoneCompound;
    }

    @Override
    public ZoneCompoundView getCreatedDialogView() {
        return (ZoneCompoundView) super.getCreatedDialogView();
    }

    public void setUpHintZoneDialog() {
        final String title = getContext().getResources().getString(R.string.field_zones_required_title);
        String template = getContext().getResources().getString(R.string.field_zones_required);

        // The template is filled with the total zone count, e.g. a zone_number of 3 puts "3" into
        // its placeholder.
        String msg = String.format(template, String.valueOf(zone_number));
        customDialog = new CustomErrorDialog(getContext(), title, msg);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        LogCat.v(TAG, "onClick");
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                ArrayList<String> zones = new ArrayList<String>();
                // The fields go back to the stored value, dropping the edits. Whitespace is removed
                // before splitting, so "1, 2" becomes ["1", "2"].
                String zoneString = getValue() != null ? getValue().replaceAll("\\s+", "") : "";
                if (zoneString.length() > 0) {
                    String[] zonesArr = zoneString.split(",");
                    Collections.addAll(zones, zonesArr);
                }
                getCreatedDialogView().setText(zones, true);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (getCreatedDialogView() != null) {
                    zoneString = getCreatedDialogView().getText();
                    int numberOfZoneFieldsValid = getCreatedDialogView().getValidZoneFieldContent().size();
                    // Empty text leaves the stored value untouched. The hint compares valid fields
                    // with the total zone_number, not the required count, so 2 valid fields out of
                    // 3 show the hint even when only 1 is required.
                    if (zoneString.length() > 0) {
                        setValue(zoneString, false);
                        if (numberOfZoneFieldsValid < zone_number) {
                            // not all fields were entered, show hint once
                            if (null == customDialog) {
                                setUpHintZoneDialog();
                                customDialog.show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The base handler runs after the zone-specific handling for every button.
        super.onClick(dialog, which);
    }

    @Override
    public void onRefreshZoneFieldCount(BaseProduct product) {
        // The error is cleared on every call, even when no rebuild follows.
        resetError();

        if (null != product) {
            // A call for the same product id as the last applied product keeps the current fields
            // and their contents.
            if (mProduct != null && mProduct.getProductId() == product.getProductId()) {
                LogCat.v(TAG, "onRefreshZoneFieldCount NO refresh required");
                LogCat.v(TAG, "Called by " + ReflectionHelper.getCallingClass() + "." + ReflectionHelper.getCallingMethodName());
            } else {
                LogCat.v(TAG, "onRefreshZoneFieldCount refresh for product id  " + product.getProductId() + " " + product.getTicketName());

                // The text is captured before the fields are removed so that it can be written
                // into the new fields afterwards.
                final String old_value = getCreatedDialogView().getText();
                // Update zone field content map and zone field count
                handleZoneContent(product.getZoneLayoutFieldContent(), false);
                // re-inflate zone field(s)
                getCreatedDialogView().removeAllViews();
                // This path needs the dialog and its created view to exist already, since both are
                // dereferenced here.
                getCreatedDialogView()
                        .inflateZoneFields(getDialog().getWindow(), zone_number_required, zone_number, zone_min_length,
                                zone_max_length, zone_content_type);
                // Update label caption
                setLabel(findLabelText(product));
                // Old text is restored only when the new product has at least one zone; it goes
                // through this class's setValue, so the composed text is stored.
                if (null != old_value && old_value.length() > 0 && zone_number > 0) {
                    LogCat.v(TAG, "setting old value: " + old_value);
                    getCreatedDialogView().setText(old_value);
                    setValue(getCreatedDialogView().getText());
                }
                // Recorded last, so only a fully applied refresh makes the next call with the same
                // id a no-op.
                mProduct = product;
            }
        }
    }

    /**
     * A non-empty label in the product's zone content map wins over the zone layout field's own
     * label; with no product, the model's label is used.
     */
    private String findLabelText(BaseProduct subproduct) {
        String result;

        if (null != subproduct) {
            Map<String, Object> content = subproduct.getZoneLayoutFieldContent();
            if (content.containsKey(ZoneKey.LABEL.key) && content.get(ZoneKey.LABEL.key).toString().length() > 0) {
                result = (String) content.get(ZoneKey.LABEL.key);
            } else {
                result = subproduct.getZoneLayoutField().getLabel();
            }
        } else {
            result = getModel().getLabel();
        }
        return result;
    }

    @Override
    public void setLabel(String text) {
        super.setLabel(text);
        // Keeps the dialog title in step with the field label.
        getDialog().setTitle(text);
    }

    /**
     * Keys of the zone content map
     */
    public enum ZoneKey {
        HIDDEN("hidden"), NUMBER("number"), NUMBER_REQUIRED("number_required"), LABEL("label"),
        CONTENT_TYPE("content_type"), MIN_LENGTH("min_length"), MAX_LENGTH("max_length");

        public String key;

        ZoneKey(String key) {
            this.key = key;
        }
    }

    /**
     * Reads the zone settings from the given content map and stores them locally.
     *
     * @param content
     *                    Zone field content map
     */
    private void handleZoneContent(Map<String, Object> content, boolean ignoreHiddenEmptyZones) {
        if (null != content) {
            LogCat.v(TAG, "handleZoneContent content: " +
                    content.toString() +
                    " ignoreHiddenEmptyZones: " +
                    ignoreHiddenEmptyZones);

            // A missing hidden key means hidden and a missing number means 0, so a map without
            // these keys hides the field.
            boolean hidden = true;
            int number = 0;

            if (content.containsKey(ZoneKey.HIDDEN.key)) {
                // The map must hold a Boolean here and Integer values for the numeric keys,
                // otherwise the cast throws ClassCastException.
                hidden = (boolean) content.get(ZoneKey.HIDDEN.key);
            }
            if (content.containsKey(ZoneKey.NUMBER.key)) {
                number = (int) content.get(ZoneKey.NUMBER.key);
            }

            zone_hidden = hidden;
            zone_number = number;

            if (content.containsKey(ZoneKey.NUMBER_REQUIRED.key)) {
                zone_number_required = (int) content.get(ZoneKey.NUMBER_REQUIRED.key);
            }

            if (content.containsKey(ZoneKey.CONTENT_TYPE.key)) {
                zone_content_type = (String) content.get(ZoneKey.CONTENT_TYPE.key);
            }

            if (content.containsKey(ZoneKey.MIN_LENGTH.key)) {
                zone_min_length = (int) content.get(ZoneKey.MIN_LENGTH.key);
            }

            if (content.containsKey(ZoneKey.MAX_LENGTH.key)) {
                zone_max_length = (int) content.get(ZoneKey.MAX_LENGTH.key);
            }
            // Visibility is recomputed from the values just stored.
            handelZoneFieldVisibility();
        }
    }

    /**
     * Shows the field only if zones are not hidden and their number is not 0.
     */
    private void handelZoneFieldVisibility() {
        LogCat.v(TAG, "handelZoneFieldVisibility()");
        if (!zone_hidden && zone_number != 0) {
            getFieldView().setVisibility(View.VISIBLE);
        } else {
            getFieldView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewClick(ViewType.ViewTypeViewHolder v) {
        super.onViewClick(v);
        resetError();
        // zone fields are otherwise only validated on text change
        getCreatedDialogView().notifyListeners();
    }

    @Override
    public void onZoneFieldQuantityEmpty() {
        // Overrides the visibility that was derived from the content map.
        getFieldView().setVisibility(View.GONE);
    }

    @Override
    public void onZoneFieldQuantityNotEmpty() {
        getFieldView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onZoneFieldsFilledCorrectly() {
        // The null checks cover calls that arrive before the dialog or its button exists.
        if (getDialog() != null && getDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public void onZoneFieldsFilledNotCorrectly() {
        if (getDialog() != null && getDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public void setValue(String message) {
        LogCat.v(TAG, "setValue: " + message);
        // Empty input, or a field with no zones, stores the default choice text instead.
        if (null != message && message.length() > 0 && zone_number > 0) {
            try {
                // A JSON array such as ["1","2"] is loaded into the zone fields and their composed
                // text is stored. Any other JSON value, or text that does not parse, is stored
                // unchanged.
                JsonElement json_root = new JsonParser().parse(message);
                if (json_root.isJsonArray()) {
                    LogCat.v(TAG, "setValue is JSONArray");
                    JsonArray jArr = json_root.getAsJsonArray();
                    List<String> zones = new ArrayList<String>();
                    for (JsonElement elem : jArr) {
                        zones.add(elem.getAsString());
                    }
                    getCreatedDialogView().setText(zones, false);
                    setValue(getCreatedDialogView().getText(), true);
                } else {
                    super.setValue(message);
                }
            } catch (JsonSyntaxException e) {
                super.setValue(message);
            }
        } else {
            LogCat.v(TAG, "setValue use default");
            super.setValue(getResources().getString(R.string.choice_default_value));
        }

    }

    @Override
    public JsonObject getJsonValue(JsonObject json, boolean ignoreLocalErrors) {
        // A hidden field adds nothing to the request.
        if (getFieldView().getVisibility() != View.GONE) {
            // Only add the zones if local errors are ignored or there is no error
            if (ignoreLocalErrors || !ignoreLocalErrors && !hasError()) {
                JsonArray jsonZones = new JsonArray();

                // Text "1, 2" becomes the array ["1","2"]; empty text adds no element and returns
                // json unchanged.
                String zoneString = getCreatedDialogView().getText().replaceAll("\\s+", "");
                if (zoneString.length() > 0) {
                    String[] zones = zoneString.split(",");
                    for (int i = 0; i < zones.length; i++) {
                        jsonZones.add(new Gson().toJsonTree(zones[i]));
                    }
                    json = addJsonElementToRequestBlock(json, jsonZones);
                }
            }
        }
        return json;
    }

    public class ZoneValidator extends ValidatorImpl {
        public ZoneValidator(final String msg, final ViewTypeZone viewType) {
            super(msg);
        }

        @Override
        public boolean onValidate(final ViewType type, final List<LayoutBlockView> blocks) {
            // A hidden field or zero required zones always passes.
            if (ViewTypeZone.this.getFieldView().getVisibility() == View.GONE || zone_number_required == 0) {
                LogCat.v(TAG, "invisible or 0 zones");
                return true;
            }

            // Otherwise at least zone_number_required fields need valid content, e.g. 2 required
            // with 1 valid fails.
            if (getCreatedDialogView().getValidZoneFieldContent().size() < zone_number_required) {
                return false;
            }

            return true;
        }
    }
}
