/*
 * Default field handler that picks a ViewType from the "type" entry in the field's content map and
 * lazily parses the "choices" entry into Choice objects. Parsing the choices also fills a map from
 * each choice key to its semester type id. That map exists only after getSingleChoices has run
 * once, so the semester lookup returns null until then.
 */
package de.rendavia.mticket.view.fieldtype;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtype2.ViewType;
import de.rendavia.mticket.view.viewtype2.ViewTypeCheckbox;
import de.rendavia.mticket.view.viewtype2.ViewTypeCheckboxURL;
import de.rendavia.mticket.view.viewtype2.ViewTypeDate;
import de.rendavia.mticket.view.viewtype2.ViewTypeDialogSingleChoice;
import de.rendavia.mticket.view.viewtype2.ViewTypeNothing;
import de.rendavia.mticket.view.viewtype2.ViewTypeNumber;
import de.rendavia.mticket.view.viewtype2.ViewTypePassword;
import de.rendavia.mticket.view.viewtype2.ViewTypeText;
import de.rendavia.mticket.view.viewtype2.content.Choice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldTypeDefault extends FieldType {

    public static final String                  TAG                  = FieldTypeDefault.class.getSimpleName();
    /**
     * Maps Choice key to semester type id as a string; it stays null until a choice with a
     * non-zero id is parsed.
     */
    protected           LinkedHashMap<String, String> mSemesterTypeForUni;
    protected final static String               KEY_CONTENT_TYPE     = "type";
    protected static final String               KEY_KEY              = "key";
    protected static final String               KEY_SINGLE_CHOICE    = "choices";
    protected static final String               KEY_VALUE            = "value";
    protected static final String               TYPE_CHECKBOX        = "checkbox";
    protected static final String               TYPE_CHOICE          = "choice";
    protected static final String               TYPE_NUMBER          = "number";
    protected static final String               TYPE_TEXT            = "text";
    protected final static String               TYPE_DATE            = "date";
    protected static final String               TYPE_PASSWORD        = "password";
    protected static final String               TYPE_CHECKBOX_URL    = "checkbox_url";
    protected              List<Choice>         mChoices;
    protected              boolean              required;

    public FieldTypeDefault(final LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * Only an exact match on the content's "type" string selects a view; an unknown type or a
     * missing key yields ViewTypeNothing instead of null.
     */
    @Override
    public ViewType createViewType(final BaseLayoutField fieldModel) {
        final ViewType viewType;
        if (fieldModel.getContent().containsKey(KEY_CONTENT_TYPE)) {
            final String type = (String) fieldModel.getContent().get(KEY_CONTENT_TYPE);

            if (type.equals(TYPE_TEXT)) {
                viewType = new ViewTypeText(mFieldView, this);
            } else if (type.equals(TYPE_DATE)) {
                viewType = new ViewTypeDate(mFieldView, this);
            } else if (type.equals(TYPE_CHOICE)) {
                viewType = new ViewTypeDialogSingleChoice(mFieldView, this);
            } else if (type.equals(TYPE_NUMBER)) {
                viewType = new ViewTypeNumber(mFieldView, this);
            } else if (type.equals(TYPE_CHECKBOX_URL)) {
                // The explicit "checkbox_url" type always gets the URL checkbox.
                viewType = new ViewTypeCheckboxURL(mFieldView, this);
            } else if (type.equals(TYPE_CHECKBOX)) {
                // A plain "checkbox" becomes a URL checkbox as well when the content also carries
                // a "url" entry; otherwise it is a simple checkbox.
                if (fieldModel.getContent().containsKey("url")) {
                    viewType = new ViewTypeCheckboxURL(mFieldView, this);
                } else {
                    viewType = new ViewTypeCheckbox(mFieldView, this);
                }
            } else if (type.equals(TYPE_PASSWORD)) {
                viewType = new ViewTypePassword(mFieldView, this);
            } else {
                viewType = new ViewTypeNothing(mFieldView, this);
            }
        } else {
            viewType = new ViewTypeNothing(mFieldView, this);
        }
        return viewType;
    }

    /**
     * Parsing runs only while mChoices is null, and initSingleChoices assigns an empty list first,
     * so later calls return the cached list even when nothing could be parsed.
     */
    @Override
    public List<Choice> getSingleChoices() {
        if (mChoices == null) {
            initSingleChoices();
        }
        return mChoices;
    }

    /**
     * Builds mChoices from the content's "choices" list, where each element is a map handed to the
     * Choice constructor.
     */
    protected void initSingleChoices() {
        try {
            // Assigned before reading the content so callers get an empty list, not null, when
            // "choices" is absent or is not a List.
            mChoices = new ArrayList<>();
            final Object content = getModel().getContent().get(KEY_SINGLE_CHOICE);
            if (content instanceof List<?>) {
                @SuppressWarnings("unchecked") final List<Map<String, Object>> list = (List<Map<String, Object>>) content;
                for (final Map<String, Object> choiceItem : list) {
                    // A choice whose map is rejected with IllegalArgumentException is logged and
                    // skipped, and the remaining items are still parsed.
                    try {
                        final Choice choice = new Choice(choiceItem);
                        mChoices.add(choice);
                        saveSemesterTypeForUni(choice);
                    } catch (IllegalArgumentException e) {
                        LogCat.w(TAG, "could not deserialze Choice!");
                        LogCat.stackTrace(TAG, "Reason: ", e);
                    }
                }
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "Exception while initializing Single Choices", e);
        }
    }

    /**
     * Records the semester type id for a choice under its key; choices with id 0 are not stored,
     * and a repeated key overwrites the earlier entry.
     */
    protected void saveSemesterTypeForUni(final Choice choice) {
        // do we have a type? --> 0 will be returned if there is no type
        if (choice.getSemesterTypeId() != 0) {
            if (mSemesterTypeForUni == null) {
                mSemesterTypeForUni = new LinkedHashMap<>();
            }
            // The id is stored as text, so a choice with key "A" and id 2 becomes the entry "A" ->
            // "2".
            mSemesterTypeForUni.put(choice.getKey(), choice.getSemesterTypeId() + "");
        }
    }

    /**
     * This method will return the semester type id of an uni, if a semester type is given
     * @param key is the name of the uni. {@link Choice#getKey()}
     * @return the semester type when it is given, else an null
     */
    public String getSemesterTypeForUniIfPossible(final String key) {
        return mSemesterTypeForUni != null ? mSemesterTypeForUni.get(key) : null;
    }

}
