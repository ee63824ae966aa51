package de.rendavia.mticket.fragment.web.register;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * This {@link RegistrationDoneUrlParser} provides the possibility to parse the url which is called by the backend as the
 * registration was finished. Extracted information can be accessed by getters
 */
public class RegistrationDoneUrlParser {

    /**
     * The parsed url
     */
    private URL mUrl;

    /**
     * Constructor. Checks if the given url is the done url and fails if not.
     * 
     * @param url which shall be parsed
     * @throws MalformedURLException malformed url
     * @throws UnknownRegistrationDoneUrlException if the given url is not the done url
     */
    public RegistrationDoneUrlParser(String url) throws MalformedURLException, UnknownRegistrationDoneUrlException {
        mUrl = new URL(url);
        if (!mUrl.getPath().equals(BackendManager.getActiveBackend().getWebviewRegistrationDonePath())) {
            throw new UnknownRegistrationDoneUrlException(url);
        }
    }

    /**
     * @return the username which was given by the registration form
     * @throws UsernameNotFoundInUrlException if no username was found
     */
    public String getUsername() throws UsernameNotFoundInUrlException {
        // The query is split into key/value pairs, and the username key name comes from the active
        // backend.
        String query = mUrl.getQuery();
        HashMap<String, String> params = ConvertUtils.urlQueryToHashMap(query);
        if (!params.containsKey(BackendManager.getActiveBackend().getWebviewRegistrationKeyUsername())) {
            throw new UsernameNotFoundInUrlException(mUrl.toString());
        }

        // containsKey is checked first, so a missing key raises the checked exception. The value
        // is URL-decoded, for example %40 becomes '@'.
        return URLDecoder.decode(params.get(BackendManager.getActiveBackend().getWebviewRegistrationKeyUsername()));
    }

    /**
     * Thrown if the parsed url does not contain a username.
     */
    class UsernameNotFoundInUrlException extends Exception {

        /**
         * Serial UID
         */
        private static final long serialVersionUID = -8581719545381032036L;

        /**
         * @param url the url without a username
         */
        public UsernameNotFoundInUrlException(String url) {
            super("The url called after the registration does not contain an username: " + url);
        }

    }

    /**
     * Thrown if an unknown url was parsed, the url was not the register done url.
     */
    class UnknownRegistrationDoneUrlException extends Exception {

        /**
         * Serial Uid
         */
        private static final long serialVersionUID = -8825488614473094659L;

        /**
         * @param url the unknown url
         */
        public UnknownRegistrationDoneUrlException(String url) {
            super("The url called within theregistration process differs from the done url stored in the app: "
                    + url);
        }

    }
}
