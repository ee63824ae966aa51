/*
 * Copies the HTTP client's cookie named "shop" into the WebView cookie store. A constructor either
 * picks that cookie from a list, wraps a given cookie, or parses a "shop=value" string. Running
 * the task then calls onPreExecute, doInBackground and onPostExecute in that order: the first
 * fetches the CookieManager and clears session cookies when a shop cookie exists, the second waits
 * one second, and the last writes the cookie string and syncs.
 */
package de.rendavia.mticket.request;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import de.rendavia.ticketkauf.backend.BackendManager;

import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SyncShopCookie extends AsyncTask<Void, List<Cookie>, Boolean> {

    public static final String HEADER_FIELD_COOKIE = "shop";

    List<Cookie> mCookies;

    Cookie mShopCookie;

    CookieManager mCookieManager;

    @Override
    protected void onPreExecute() {
            mCookieManager = CookieManager.getInstance();

            if (mShopCookie != null) {
                mCookieManager.removeSessionCookie();
            }
            super.onPreExecute();
        }

    public SyncShopCookie(Cookie shopCookie) {
            mShopCookie = shopCookie;
        }

    public SyncShopCookie(String cookie_string) {
            mShopCookie = getShopCookie(cookie_string);
        }

    public SyncShopCookie(List<Cookie> cookies) {
            mCookies = cookies;
            mShopCookie = getShopCookie();
        }

    private Cookie getShopCookie() {
            if (mCookies != null) {
                Iterator<Cookie> iterator = mCookies.iterator();
                Cookie cookie;
                // Returns the first cookie named shop, or null once the iterator runs out.
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    } else {
                        cookie = iterator.next();
                    }
                } while (!cookie.getName().equals(HEADER_FIELD_COOKIE));
                return cookie;
            } else {
                return null;
            }
        }

    private Cookie getShopCookie(String cookieString) {
        Cookie cookie = null;

        if (cookieString.length() > 0) {
            // Example: "shop=abc" splits into two parts and becomes a cookie for the active
            // backend host; "shop=a=b" gives three parts and "sid=abc" the wrong name, so both
            // yield null, as does an empty string.
            String[] cookie_parts = cookieString.split("=");
            if (cookie_parts.length == 2 && cookie_parts[0].equals(HEADER_FIELD_COOKIE)) {
                cookie = new BasicClientCookie(cookie_parts[0], cookie_parts[1]);
                ((BasicClientCookie) cookie).setDomain(BackendManager.getActiveBackend().getHost());
            }
        }
        return cookie;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
            // The pause separates clearing session cookies in onPreExecute from setting the new
            // cookie in onPostExecute.
            SystemClock.sleep(1000L);
            return Boolean.FALSE;
        }

    @Override
    protected void onPostExecute(Boolean result) {
            if (mShopCookie != null) {
                String cookie_string = (new StringBuilder())
                                    .append(mShopCookie.getName()).append("=")
                                    .append(mShopCookie.getValue()).append("; domain=")
                                    .append(mShopCookie.getDomain()).toString();
                // With value abc, the string becomes "shop=abc; domain=" followed by the cookie's
                // domain, which also serves as the URL argument.
                mCookieManager.setCookie(mShopCookie.getDomain(), cookie_string);
                CookieSyncManager.getInstance().sync();
            }
        }

}
