/*
 * Holds one selectable option: a key, a display value and, optionally, a semester type id and
 * settings for an extra input field. Options come from plain strings or from a content map whose
 * keys are the constants below. The map form requires key and value and builds the Field settings.
 * Once text for the extra field is set on the choice, both string forms append it: the value
 * string joins key and text with the delimiter, and the user string puts the text in parentheses
 * after the display value.
 */
package de.rendavia.mticket.view.viewtype2.content;

import java.util.Map;

public class Choice {
    public static final String DELIMETER = "|";
    /**
     * Content key of the choice key.
     */
    public static final String KEY_KEY = "key";
    /**
     * Content key of the choice value.
     */
    public static final String KEY_VALUE = "value";
    /**
     * This key is used to define an optional text for the first additional field.
     */
    public static final String KEY_LABEL = "field2_label";
    /**
     * This key is used to define an optional integer as maximum length for the first additional field.
     */
    public static final String KEY_LEN = "field2_length";
    /**
     * This key is used to define an optional RegEx which should be used for validating the first additional field.
     */
    public static final String KEY_PATTERN = "field2_pattern";
    /**
     * This key is used to define an optional text for the hint text label of the first additional field.
     */
    public static final String KEY_HINT = "field2_hint";
    /**
     * This key is used to define an optional semester type id.
     */
    public static final String KEY_SEMESTER = "semester_type_id";
    private final String key;
    private final String value;
    private final Field mField;
    private final int semester_type_id;
    private String mSelectedFieldValue;

    /**
     * The single-string form uses the same text as both key and display value.
     */
    public Choice(String keyVal) {
        this(keyVal, keyVal);
    }

    /**
     * Plain choices have no extra field and a semester type id of 0.
     */
    public Choice(String key, String value) {
        this.key = key;
        this.value = value;
        this.mField = null;
        this.semester_type_id = 0;
    }

    public Choice(Map<String, Object> choiceContents) {
        if (!choiceContents.containsKey(KEY_KEY)) {
            throw new IllegalArgumentException("choiceContents must contain a key!");
        }
        // String.valueOf turns a non-string key such as a number into text, and a null entry into
        // "null".
        this.key = String.valueOf(choiceContents.get(KEY_KEY));
        if (!choiceContents.containsKey(KEY_VALUE)) {
            throw new IllegalArgumentException("choiceContents must contain a value!");
        }
        this.value = String.valueOf(choiceContents.get(KEY_VALUE));
        Integer lengthObj = null;
        if (choiceContents.containsKey(KEY_LEN)) {
            // The length must be stored as an Integer; an absent or null entry becomes 0.
            lengthObj = (Integer) choiceContents.get(KEY_LEN);
        }
        if (lengthObj == null) {
            lengthObj = 0;
        }
        int length = lengthObj;
        String label = null;
        String hint = null;
        String pattern = null;
        if (choiceContents.containsKey(KEY_LABEL)) {
            label = (String) choiceContents.get(KEY_LABEL);
        }
        if (choiceContents.containsKey(KEY_HINT)) {
            hint = (String) choiceContents.get(KEY_HINT);
        }
        if (choiceContents.containsKey(KEY_PATTERN)) {
            pattern = (String) choiceContents.get(KEY_PATTERN);
        }
        // Map choices always get a Field, but hasField reports it only when the label is
        // non-blank.
        mField = new Field(length, label, hint, pattern);

        if (choiceContents.containsKey(KEY_SEMESTER)) {
            // The semester type id must be stored as an Integer, otherwise the cast throws.
            this.semester_type_id = (int) choiceContents.get(KEY_SEMESTER);
        } else {
            this.semester_type_id = 0;
        }
    }

    public void setSelectedFieldValue(String fieldValue) {
        mSelectedFieldValue = fieldValue;
    }

    public String getSelectedFieldValue() {
        return mSelectedFieldValue;
    }

    /**
     * A blank label counts as no field, because Field stores it as null.
     */
    public boolean hasField() {
        return this.mField != null && this.mField.field2_label != null;
    }

    public Field getField() {
        return this.mField;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getSemesterTypeId() {
        return semester_type_id;
    }

    /**
     * Key "A" with field text "12" gives "A|12"; without field text the result is just "A".
     */
    public String toValueString() {
        return getSelectedFieldValue() != null
                ? getKey() + DELIMETER + getSelectedFieldValue() : getKey();
    }


    /**
     * Value "Student" with field text "12" gives "Student(12)".
     */
    public String toUserString() {
        return getSelectedFieldValue() != null
                ? getValue() + '(' + getSelectedFieldValue() + ')' : getValue();
    }

    public static class Field {
        private final int field2_length;
        private final String field2_label;
        private final String field2_hint;
        private final String field2_pattern;

        /**
         * Label, hint and pattern are trimmed, and blank ones are stored as null, so callers only
         * need to test for null; the length is kept as given.
         */
        public Field(int length, String label, String hint, String pattern) {
            this.field2_length = length;
            if (label != null) {
                label = label.trim();
                if (label.length() > 0) {
                    this.field2_label = label;
                } else {
                    this.field2_label = null;
                }
            } else {
                this.field2_label = null;
            }
            if (hint != null) {
                hint = hint.trim();
                if (hint.length() > 0) {
                    this.field2_hint = hint;
                } else {
                    this.field2_hint = null;
                }
            } else {
                this.field2_hint = null;
            }
            if (pattern != null) {
                pattern = pattern.trim();
                if (pattern.length() > 0) {
                    this.field2_pattern = pattern;
                } else {
                    this.field2_pattern = null;
                }
            } else {
                this.field2_pattern = null;
            }
        }

        public String getHint() {
            return this.field2_hint;
        }

        public String getLabel() {
            return this.field2_label;
        }

        public int getLength() {
            return this.field2_length;
        }

        public String getPattern() {
            return this.field2_pattern;
        }
    }
}
