/*
 * String constants grouped in nested classes by where each key or value belongs, such as field
 * attributes, body keys, field kinds, date settings, view kinds and personalization field names.
 * The classes hold constants only, and their meaning comes from the code that compares against
 * them. Those comparisons are exact strings, so case, spelling and spaces must match the data as
 * they stand.
 */
package de.rendavia.ticketkauf.helper;

// this class contains all key values used while parsing etc
public class EosKeys {
    /**
     * Attribute names shared by many field kinds; TYPE, VALUE, REQUIRED and READONLY repeat in
     * FieldContent with the same strings, so either constant matches the same key.
     */
    public static class Common {

        public static final String DEFAULT = "default";
        public static final String NAME = "name";
        public static final String VALUE = "value";
        public static final String TYPE = "type";
        public static final String EMPTY_LABEL = "empty_label";
        public static final String EMPTY_VALUE = "empty_value";
        public static final String KEY = "key";
        public static final String MIN = "min";
        public static final String MAX = "max";
        public static final String FALSE = "false";
        public static final String NO = "no";
        public static final String REQUIRED = "required";
        public static final String READONLY = "readonly";
        public static final String DONE_URL = "done_url";
        public static final String REDIRECT_URL = "redirect_url";
        public static final String PRODUCT_ID = "product_id";
        public static final String FIELD = "field";
        public static final String PRINT = "print";
    }

    public static class Error {

        /**
         * Key under which an error code is read.
         */
        public static final String ERROR_CODE = "error_code";
    }

    public static class Body {

        /**
         * Date pattern: year, month and day joined by dashes, a space, then hours, minutes and
         * seconds joined by colons; yyyy takes four digits and HH a 24-hour value.
         */
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final String FIELDS = "fields";
        public static final String SUBPRODUCTS = "subproducts";
        public static final String PERSONALIZATION = "personalization";
        public static final String ZONES = "zones";
        /**
         * VALIDATION_DATE and ZONES share their strings with FieldTypeFixed.DATE and
         * FieldTypeFixed.ZONES, so one key can be matched through either class.
         */
        public static final String VALIDATION_DATE = "validation_date";
    }

    /**
     * Field kind strings; FIXED and SUBPRODUCT have companion classes FieldTypeFixed and
     * FieldTypeSubproduct holding keys for those kinds.
     */
    public static class FieldType {

        public static final String CUSTOMER_CONSENT = "customer_consent";
        public static final String DISPLAY = "display";
        public static final String FIXED = "fixed";
        public static final String SUBPRODUCT = "subproduct";
        public static final String PAYMENT_PROPERTY = "payment_property";
        public static final String PERSONALIZATION_PROPERTY = "personalization_property";
        public static final String ACCOUNT_ERROR = "account_field";
    }

    public static class FieldTypeFixed {

        public static final String PRODUCT = "product";
        public static final String DESTINATION = "destination";
        public static final String LOCATION = "location";
        public static final String PERSON_NUMBER = "person_number";
        public static final String ZONES = "zones";
        public static final String VIA = "via";
        public static final String DATE = "validation_date";
        public static final String QUANTITY = "quantity";
        public static final String SWITCH = "personalization_switch";
    }

    public static class FieldTypeSubproduct {

        public static final String SELECTION_MODE = "selection_mode";
        public static final String SUBPRODUCT_LIST = "subproduct_list";
    }

    public static class FieldContent {

        public static final String ERROR_MESSAGES = "error_messages";
        /**
         * VALIDATORS and ERROR_MESSAGES name entries inside one field's content, beside its type,
         * value and flags.
         */
        public static final String VALIDATORS = "validators";
        public static final String DEFAULT = "defualt";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String EQUAL_TO_FIELD = "equal_to_field";
        public static final String KEYBOARD_TYPE = "keyboard_type";
        public static final String HIDDEN = "hidden";
        public static final String TICKET_ROLE = "ticket_role";
        public static final String REQUIRED = "required";
        public static final String READONLY = "readonly";
    }

    /**
     * Input kind strings; TEXT and NUMBER equal ViewType.TEXT and ViewType.NUMBER, so which class
     * applies depends on the key the string was read under.
     */
    public static class InputType {

        public static final String TEXT = "text";
        public static final String NUMBER = "number";
        public static final String EMAIL = "email";
        public static final String PHONE = "phone";
        public static final String URL = "url";
        public static final String NUMBERTEXT = "numbertext";
    }

    public static class ValidationDateContent {

        /**
         * Keys of a validation date's settings; DATE_MIN and MINIMUM_DATE, and likewise DATE_MAX
         * and MAXIMUM_DATE, are distinct strings and so name different keys.
         */
        public static final String INTERVAL = "interval";
        public static final String DATE_MIN = "date_min";
        public static final String DATE_MAX = "date_max";
        public static final String MINIMUM_DATE = "minimum_date";
        public static final String MAXIMUM_DATE = "maximum_date";
        public static final String CALENDRICAL_PERIOD_DUE_DATE = "calendrical_period_due_date";
        public static final String SEMESTER_TYPE = "semester_type";
        public static final String SEMESTERTICKET_IN_SEMESTER = "semesterticket_in_semester";
        public static final String SEMESTERTICKET_IN_BREAK = "semesterticket_in_break";
        public static final String SEMESTERTICKET = "semesterticket";
        public static final String DAYS_IN_FUTURE = "days_in_future";
        public static final String DAYS_IN_PAST = "days_in_past";
        public static final String DEFAULT_TIME = "default_time";
        public static final String WEEKDAY_BLACKLIST = "weekday_blacklist";
    }

    /**
     * Case differs across these values: SEMESTER is all lowercase while the others start with a
     * capital, and ZEITPUNKT_VIERTEL contains a space, so exact matches must keep both.
     */
    public static class ValidationDateInterval {

        public static final String SOFORT = "Sofort";
        public static final String TAG = "Tag";
        public static final String WOCHE = "Woche";
        public static final String MONAT = "Monat";
        public static final String SEMESTER = "semester";
        public static final String ZEITPUNKT = "Zeitpunkt";
        public static final String ZEITPUNKT_VIERTEL = "Zeitpunkt Viertel";
    }

    /**
     * Personalization field names, each a lowercase key with underscores between words.
     */
    public static class PersonalizationFieldNames {

        public static final String COUNTRY = "country";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String STREET = "street";
        public static final String STREET_NUMBER = "street_number";
        public static final String POSTAL_CODE = "postal_code";
        public static final String CITY = "city";
        public static final String BIRTHDAY = "birthday";
    }

    /**
     * View kind strings; CHECKBOX and CHECKBOX_URL are separate kinds, and CHOICE and CHECKBOX
     * have further strings in ViewTypeChoice and ViewTypeCheckbox.
     */
    public static class ViewType {

        public static final String TEXT = "text";
        public static final String NUMBER = "number";
        public static final String DATE = "date";
        public static final String PASSWORD = "password";
        public static final String CHOICE = "choice";
        public static final String CHECKBOX = "checkbox";
        public static final String CHECKBOX_URL = "checkbox_url";
    }

    public static class ViewTypeChoice {

        /**
         * SINGLE and MULTIPLE are value strings and CHOICES a key name, kept together in one
         * class.
         */
        public static final String SINGLE = "single";
        public static final String MULTIPLE = "multiple";
        public static final String CHOICES = "choices";
    }

    public static class ViewTypeCheckbox {

        public static final String CHECKED = "checked";
        /**
         * URL here is "url", the same string as InputType.URL.
         */
        public static final String URL = "url";
    }

    public static class ViewTypeText {

        public static final String AUTOCOMPLETE_URL = "autocomplete_url";
    }
}
