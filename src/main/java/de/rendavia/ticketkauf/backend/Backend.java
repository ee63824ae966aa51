/*
 * Describes one shop backend and builds each shop call's URI by joining protocol, host, API path
 * and a fixed call path. Built-in backends pass name, role, protocol, host and theme to the
 * protected constructor. Other backends are filled by Gson through the no-argument constructor, so
 * the field initializers supply defaults for keys a file leaves out. themeId is transient and
 * therefore stays 0 for those backends. Equality and hash code depend on the name alone.
 * HtaccessData pairs a realm with a username and password for the host.
 */
package de.rendavia.ticketkauf.backend;

import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * One shop backend: where its calls go (protocol, host and the path of its shop API), its theme and
 * the flags that switch its features. The built-in backends are subclasses; others are read from a
 * file by {@link BackendLoader}, with the same field names as keys.
 */
public class Backend {

    /** The path of every shop call below the API path. */
    private static final String MANIFEST = "manifest";
    private static final String PRODUCTS = "products";
    private static final String TICKET_SYNC = "tickets/sync";
    private static final String TICKETS = "tickets";
    private static final String PRODUCT_PRICE = "product/price";
    private static final String PRODUCT_PURCHASE = "product/purchase";
    private static final String PAYMENT_METHOD_LIST = "payment_methods/list";
    private static final String PAYMENT_METHOD_ADD = "payment_methods/add";
    private static final String PAYMENT_METHOD_REMOVE = "payment_methods/remove";
    private static final String PAYMENT_METHOD_SET_DEFAULT = "payment_methods/set_default";
    private static final String CUSTOMER_DATA_FIELDS = "customer/fields";
    private static final String CUSTOMER_DATA_SAVE = "customer/save";
    private static final String CUSTOMER_FORGOT_PASSWORD = "customer/forgot_password";
    private static final String CRASH_REPORT = "crash_report";

    private String name;
    @SerializedName("vu_role")
    private String vuRole;
    /** Scheme including "://", e.g. "https://". */
    private String protocol = "https://";
    private String host;
    /** Path of the shop API on the host, starting and ending with "/". */
    @SerializedName("api_path")
    private String apiPath = "/mobile.php/api/";
    /** Style of the library's screens for this backend (0: the default theme). */
    private transient int themeId;
    @SerializedName("report_crash")
    private boolean reportCrash = true;
    @SerializedName("logging_enabled")
    private boolean loggingEnabled = false;
    @SerializedName("show_additional_favorite_infos")
    private boolean showAdditionalFavoriteInfos = true;
    @SerializedName("sort_ticket_zones")
    private boolean sortTicketZones = true;
    @SerializedName("verify_certificates")
    private boolean verifyCertificates = true;
    @SerializedName("webview_registration")
    private boolean usesWebviewRegistration = false;
    @SerializedName("webview_registration_path")
    private String webviewRegistrationPath = "/mobile.php/customer/register";
    @SerializedName("webview_registration_done_path")
    private String webviewRegistrationDonePath = "/mobile.php/customer/register_done";
    @SerializedName("webview_registration_key_username")
    private String webviewRegistrationKeyUsername = "username";
    @SerializedName("navigation_logo_action")
    private String navigationLogoAction = "NONE";
    @SerializedName("navigation_start_app_package")
    private String navigationStartAppPackageName = "";
    private List<HtaccessData> htaccess = new ArrayList<HtaccessData>();

    /**
     * Used by Gson. Fields absent from the file keep the defaults set above, and name and host
     * stay null unless given.
     */
    protected Backend() {
    }

    /**
     * For built-in backends. apiPath, the feature flags, the webview paths and the htaccess list
     * keep their field defaults.
     */
    protected Backend(String name, String vuRole, String protocol, String host, int themeId) {
        this.name = name;
        this.vuRole = vuRole;
        this.protocol = protocol;
        this.host = host;
        this.themeId = themeId;
    }

    private URI uri(String call) {
        // Plain concatenation: protocol must end in "://", host must carry no slash, and apiPath
        // must start and end with "/". URI.create throws IllegalArgumentException if the joined
        // text is not a valid URI.
        return URI.create(protocol + host + apiPath + call);
    }

    public URI getManifestUri() {
        return uri(MANIFEST);
    }

    public URI getProductUri() {
        return uri(PRODUCTS);
    }

    public URI getSyncUri() {
        return uri(TICKET_SYNC);
    }

    public URI getTicketURI() {
        return uri(TICKETS);
    }

    public URI getProductPriceUri() {
        return uri(PRODUCT_PRICE);
    }

    public URI getProductPurchaseUri() {
        return uri(PRODUCT_PURCHASE);
    }

    public URI getPaymentMethodListUri() {
        return uri(PAYMENT_METHOD_LIST);
    }

    public URI getPaymentMethodAddUri() {
        return uri(PAYMENT_METHOD_ADD);
    }

    public URI getPaymentMethodRemoveUri() {
        return uri(PAYMENT_METHOD_REMOVE);
    }

    public URI getPaymentMethodSetDefaultUri() {
        return uri(PAYMENT_METHOD_SET_DEFAULT);
    }

    public URI getCustomerDataFieldsUri() {
        return uri(CUSTOMER_DATA_FIELDS);
    }

    public URI getCustomerDataSaveUri() {
        return uri(CUSTOMER_DATA_SAVE);
    }

    public URI getCustomerForgotPasswordUri() {
        return uri(CUSTOMER_FORGOT_PASSWORD);
    }

    /**
     * Returns a URI like the other call getters.
     */
    public URI getCrashReportUrl() {
        return uri(CRASH_REPORT);
    }

    public String getName() {
        return name;
    }

    public String getVuRole() {
        return vuRole;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getThemeId() {
        return themeId;
    }

    public boolean reportCrash() {
        return reportCrash;
    }

    public boolean isLoggingEnabeled() {
        return loggingEnabled;
    }

    public boolean showAdditionalFavoriteInfos() {
        return showAdditionalFavoriteInfos;
    }

    public boolean sortTicketZones() {
        return sortTicketZones;
    }

    public boolean verifyCertificates() {
        return verifyCertificates;
    }

    public boolean usesWebviewRegistration() {
        return usesWebviewRegistration;
    }

    public String getWebviewRegistrationUrl() {
        return protocol + host + webviewRegistrationPath;
    }

    /**
     * Only the path, without protocol and host, unlike the registration URL.
     */
    public String getWebviewRegistrationDonePath() {
        return webviewRegistrationDonePath;
    }

    public String getWebviewRegistrationKeyUsername() {
        return webviewRegistrationKeyUsername;
    }

    public String getNavigationLogoAction() {
        return navigationLogoAction;
    }

    public String getNavigationStartAppPackageName() {
        return navigationStartAppPackageName;
    }

    public List<HtaccessData> getHtaccessData() {
        return htaccess;
    }

    /**
     * The htaccess credentials for the given realm; empty ones when the backend has none for it.
     */
    public HtaccessData getHtaccessData(String realm) {
        // The first entry with a matching realm wins. Entries with a null realm never match, and a
        // null argument matches no entry.
        for (HtaccessData data : htaccess) {
            if (data.getRealm() != null && data.getRealm().equals(realm)) {
                return data;
            }
        }
        // The fallback is not stored in the list, so each miss returns a new object with an empty
        // username and password.
        return new HtaccessData(realm, "", "");
    }

    /** Backends are the same when they have the same name. */
    @Override
    public boolean equals(Object o) {
        // Compares names only; backends with the same name but different hosts or flags count as
        // equal.
        return o instanceof Backend && name != null && name.equals(((Backend) o).name);
    }

    @Override
    public int hashCode() {
        // Equal names give equal hashes, which keeps this consistent with equals.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * Credentials for a password-protected (htaccess) realm of the backend's host.
     */
    public static class HtaccessData {
        private String realm;
        private String username;
        private String password;

        public HtaccessData(String realm, String username, String password) {
            this.realm = realm;
            this.username = username;
            this.password = password;
        }

        public String getRealm() {
            return realm;
        }

        public String getUsername() {
            return username;
        }

        public String getPasswort() {
            return password;
        }

        public Credentials getCredentials() {
            // Builds new Apache HttpClient credentials from the stored username and password on
            // each call.
            return new UsernamePasswordCredentials(username, password);
        }
    }
}
