/*
 * Turns a list of generic maps from JSON parsing into Validator objects, choosing the validator
 * class by each map's "type" entry and reading that type's parameters from further keys. Maps
 * without a type are skipped silently. Maps whose type is unknown, or whose values are missing or
 * of the wrong kind, throw inside the loop and are logged and skipped, so one bad entry never
 * stops the remaining ones from being read.
 */
package de.rendavia.mticket.gson;

import com.google.gson.JsonParseException;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.RegexFormatter;
import de.rendavia.mticket.view.validator.DateValidator;
import de.rendavia.mticket.view.validator.EqualToValidator;
import de.rendavia.mticket.view.validator.MaxDateValidator;
import de.rendavia.mticket.view.validator.MaxLengthValidator;
import de.rendavia.mticket.view.validator.MaxValueValidator;
import de.rendavia.mticket.view.validator.MinDateValidator;
import de.rendavia.mticket.view.validator.MinLengthValidator;
import de.rendavia.mticket.view.validator.MinValueValidator;
import de.rendavia.mticket.view.validator.RegexValidator;
import de.rendavia.mticket.view.validator.RequiredForOthersValidator;
import de.rendavia.mticket.view.validator.RequiredValidator;
import de.rendavia.mticket.view.validator.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deserialize Validator from maps
 */
public class ValidatorDeserializer {

    /**
     * Map field names
     */
    public static final String FIELD_TYPE = "type";

    /**
     * Field
     */
    public static final String FIELD_MESSAGE = "message";

    /**
     * Field
     */
    public static final String FIELD_PATTERN = "pattern";

    /**
     * Field
     */
    public static final String FIELD_MIN = "min";

    /**
     * Field
     */
    public static final String FIELD_MAX = "max";

    /**
     * Field
     */
    public static final String FIELD_MIN_LENGTH = "min_length";

    /**
     * Field
     */
    public static final String FIELD_MAX_LENGTH = "max_length";

    /**
     * Field
     */
    public static final String FIELD_EQUAL_TO_FIELD = "field";

    /**
     * Types
     */
    public static final String TYPE_REQUIRED = "required";

    /**
     * Types
     */
    public static final String TYPE_REQUIRED_FOR_OTHERS = "required_for_others";

    /**
     * Types
     */
    public static final String TYPE_REGEXP = "regexp";

    /**
     * Types
     */
    public static final String TYPE_MIN_LENGTH = "min_length";

    /**
     * Types
     */
    public static final String TYPE_MAX_LENGTH = "max_length";

    /**
     * Types
     */
    public static final String TYPE_MIN = "min";

    /**
     * Types
     */
    public static final String TYPE_MAX = "max";

    /**
     * Types
     */
    public static final String TYPE_MIN_DATE = "min_date";

    /**
     * Types
     */
    public static final String TYPE_MAX_DATE = "max_date";

    /**
     * Types
     */
    public static final String TYPE_EQUAL_TO_FIELD = "equal_to_field";

    /**
     * Log TAG
     */
    public static final String TAG = ValidatorDeserializer.class.getSimpleName();

    /**
     * @param maps {@link List} of {@link Map} representing Validators
     * @return list of validators; maps that could not be deserialized are skipped
     * @throws JsonParseException
     */
    public static ArrayList<Validator> deserialize(List<Map<String, Object>> maps) throws JsonParseException {
        // Capacity equals the input size, the upper bound, since each map yields at most one
        // validator.
        ArrayList<Validator> ret = new ArrayList<Validator>(maps.size());

        Iterator<Map<String, Object>> it = maps.iterator();
        Map<String, Object> map = null;
        Validator validator = null;

        while (it.hasNext()) {
            try {
                validator = null;
                map = it.next();
                // Logged before parsing so a failing entry can be matched with its error line from
                // the catch below.
                LogCat.d(TAG, "deserializing: " + map.toString());

                if (map.containsKey(FIELD_TYPE)) {
                    // The cast throws if the type value is not a String, and a null type makes the
                    // equals calls below throw; either way the catch skips the map.
                    String validatorType = (String) map.get(FIELD_TYPE); // known from required, required_for_others, regexp etc
                    // Null when the map has no message; it is passed to the validator as it is.
                    String msg = (String) map.get(FIELD_MESSAGE);

                    /* generate correct validator */
                    if (validatorType.equals(TYPE_REQUIRED)) {
                        validator = new RequiredValidator(msg);
                    } else if (validatorType.equals(TYPE_REQUIRED_FOR_OTHERS)) {
                        validator = new RequiredForOthersValidator(msg);
                    } else if (validatorType.equals(TYPE_REGEXP)) {
                        String rawPattern = (String) map.get(FIELD_PATTERN);
                        // The pattern arrives in delimited PHP form. For example, "/^[a-z]+$/i"
                        // becomes a case-insensitive Java Pattern for ^[a-z]+$.
                        validator = new RegexValidator(msg, RegexFormatter.createPatternFromPHP(rawPattern));
                    } else if (validatorType.equals(TYPE_MIN_LENGTH)) {
                        // The unboxing cast requires an Integer. Any other number type, such as a
                        // Double, or a missing key throws, and the map is skipped.
                        int minLen = (Integer) map.get(FIELD_MIN_LENGTH);
                        validator = new MinLengthValidator(msg, minLen);
                    } else if (validatorType.equals(TYPE_MAX_LENGTH)) {
                        int maxLen = (Integer) map.get(FIELD_MAX_LENGTH);
                        validator = new MaxLengthValidator(msg, maxLen);
                    } else if (validatorType.equals(TYPE_MIN)) {
                        int min = (Integer) map.get(FIELD_MIN);
                        validator = new MinValueValidator(msg, min);
                    } else if (validatorType.equals(TYPE_MAX)) {
                        int max = (Integer) map.get(FIELD_MAX);
                        validator = new MaxValueValidator(msg, max);
                    } else if (validatorType.equals(TYPE_MIN_DATE)) {
                        Date d;
                        // Date bounds reuse the "min" and "max" keys of the numeric bounds, not
                        // keys named after their own type.
                        String minDate = (String) map.get(FIELD_MIN);
                        // A string that does not match the server date format makes parse throw,
                        // which skips this map.
                        d = DateValidator.SERVER_DATE_FORMAT.parse(minDate);
                        validator = new MinDateValidator(msg, d);
                    } else if (validatorType.equals(TYPE_MAX_DATE)) {
                        String maxDate = (String) map.get(FIELD_MAX);
                        Date d = DateValidator.SERVER_DATE_FORMAT.parse(maxDate);
                        validator = new MaxDateValidator(msg, d);
                    } else if (validatorType.equals(TYPE_EQUAL_TO_FIELD)) {
                        // Name of the other field whose value must match; a missing key gives
                        // null.
                        String equalToFieldName = (String) map.get(FIELD_EQUAL_TO_FIELD);
                        validator = new EqualToValidator(msg, equalToFieldName);
                    } else {
                        // Thrown only to reach the catch below, which logs it; this throw never
                        // leaves the method.
                        throw new JsonParseException("unknown Validator Type: " + validatorType);
                    }

                    if (validator != null) {
                        ret.add(validator);
                    }
                }
            } catch (Exception e) {
                // Catching Exception per element lets the loop continue with the next map.
                LogCat.stackTrace(TAG, "error while deserialising Validator : " + map.toString(), e);
            }
        }

        // May be shorter than the input, or empty, when maps were skipped.
        return ret;
    }
}
