/*
 * Integer codes for messages, dialogs, request codes and results. No two values in the class are
 * equal, so any of them can appear in one switch without clashing.
 */
package de.rendavia.ticketkauf.helper;

// this class contains all message keys needed for Activity communication etc.
public class EosConstants {

    /**
     * Connection and session codes run from 20 to 29; no constant here uses 30.
     */
    public static final int MSG_LOOK_FOR_CONNECTION = 20;
    public static final int MSG_UNREGISTER = 21;

    public static final int MSG_CONNECTION_UNAVAILABLE = 22;
    public static final int MSG_NEW_LOG_IN = 23;
    public static final int MSG_LOGGED_IN = 24;
    public static final int MSG_DATABASE_ONLY = 25;
    public static final int MSG_ERROR_OCCURRED = 26;
    public static final int MSG_WRONG_AUTH_DETECTED = 27;
    public static final int MSG_WRONG_CONFIRM_AUTH_DETECTED = 28;
    public static final int MSG_WRONG_USER_AGENT = 29;

    /**
     * Product and payment codes run from 31 to 46, skipping 35. PERFORM codes are mostly followed
     * by their AVAILABLE code, such as 39 then 40; the two price requests share 33, and validation
     * at 34 pairs with 36.
     */
    public static final int MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITHOUT_AUTHENTICATION = 31;
    public static final int MSG_PERFORM_PRODUCT_PRICE_REQUEST_WITH_AUTHENTICATION = 32;
    public static final int MSG_PRODUCT_PRICE_AVAILABLE = 33;
    public static final int MSG_PERFORM_PRODUCT_VALIDATION = 34;
    public static final int MSG_PRODUCT_VALIDITY_INFO_AVAILABLE = 36;
    public static final int MSG_PERFORM_PRODUCT_PURCHASE = 37;
    public static final int MSG_PRODUCT_PURCHASE_INFO_AVAILABLE = 38;
    public static final int MSG_PERFORM_PAYMENT_METHOD_LIST_REQUEST = 39;
    public static final int MSG_PAYMENT_METHOD_LIST_INFO_AVAILABLE = 40;
    public static final int MSG_PERFORM_PAYMENT_METHOD_ADD_REQUEST = 41;
    public static final int MSG_PAYMENT_METHOD_ADD_INFO_AVAILABLE = 42;
    public static final int MSG_PERFORM_PAYMENT_METHOD_REMOVE_REQUEST = 43;
    public static final int MSG_PAYMENT_METHOD_REMOVE_INFO_AVAILABLE = 44;
    public static final int MSG_PERFORM_PAYMENT_METHOD_SET_DEFAULT_REQUEST = 45;
    public static final int MSG_PAYMENT_METHOD_SET_DEFAULT_INFO_AVAILABLE = 46;

    public static final int MSG_CLEAR = 70;

    public static final int MSG_PERFORM_CUSTOMER_DATA_REQUEST = 80;
    public static final int MSG_SEND_CUSTOMER_DATA_ = 81;

    /**
     * Dialog ids 0 and 1 lie below every other value here, while request codes 51 to 52 and result
     * codes 60 to 62 fall between the message ranges.
     */
    public static final int DIALOG_FIRST_TIME = 0;
    public static final int DIALOG_ASK_FOR_CREATE_ACCOUNT = 1;

    public static final int REQUEST_CODE_LOGIN = 51;
    public static final int REQUEST_CODE_REGISTER = 52;

    public static final int RESULT_CODE_HTTP_ERROR_RESULT = 60;
    public static final int RESULT_CODE_CANCELLED = 61;
    public static final int RESULT_LOGGED_IN = 62;
}
