/*
 * Rewrites a URL's host into ASCII form and rebuilds the URI around it, with helpers that extract
 * a host and its second-level label. Host extraction tries URL first and URI second. The
 * conversion uses java.net.IDN or Punycode.encode depending on the SDK level.
 */
package de.rendavia.mticket.common;

import android.annotation.SuppressLint;
import android.os.Build;

import de.rendavia.ticketkauf.productlist.view.DecodeException;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class UriHelper {

	public static String TAG = UriHelper.class.getSimpleName();

	@SuppressLint("NewApi")
    public static URI getPunyCodeUri(final String url) {
		LogCat.v(TAG, "getPunyCodeUri for url " + url);
		try {
			final URI uri = new URI(url);
			String host = getHost(url);
			LogCat.v(TAG, "host: " + host);

			String hostPuny;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				final String domain = getDomainName(url);
				LogCat.v(TAG, "domain:" + domain);
				hostPuny = host;
				if (!isAsciiDomainName(domain)) {
					try {
						final String domainPuny = "xn--"
								+ Punycode.encode(domain);
						LogCat.v(TAG, "domainPuny:" + domainPuny);
						hostPuny = getHost(url).replace(domain, domainPuny);
					} catch (final DecodeException e) {
						LogCat.v(TAG, "PunycodeException for domain " + domain
								+ ": " + e.getMessage());
					}
				}
			} else {
				hostPuny = IDN.toASCII(host);
			}
			// Port, path, query and fragment come from the parsed URI. A syntax error anywhere
			// returns null instead of a URI.
			final URI newUri = new URI(uri.getScheme(), uri.getUserInfo(),
					hostPuny, uri.getPort(), uri.getPath(), uri.getQuery(),
					uri.getFragment());
			LogCat.v(TAG, "newURL: " + newUri.toString());
			return newUri;

		} catch (final URISyntaxException e) {
			LogCat.v(TAG, "URISyntaxException for url " + url + ": "
					+ e.getMessage());
		}

		return null;
	}


	/**
	 * Falls back to URI parsing when URL rejects the string, for example because of an unknown
	 * scheme. Returns an empty string if neither parser yields a host.
	 */
	public static String getHost(final String urlString) {
		String host = "";
		try {
			URL url;
			url = new URL(urlString);
			host = url.getHost();
		} catch (final MalformedURLException e) {
			LogCat.v(TAG, "MalformedURLException for url " + urlString + ": "
					+ e.getMessage());
			try {
				final String uriHost = new URI(urlString).getHost();
				if (uriHost != null) {
					host = uriHost;
				}
			} catch (final URISyntaxException e2) {
				LogCat.v(TAG, "URISyntaxException for url " + urlString + ": "
						+ e2.getMessage());
			}
		}
		return host;
	}

	public static boolean isAsciiDomainName(final String domain) {
		if (domain.matches("[-a-zA-Z0-9]+")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops the last label and returns the one before it: a.b.example.com gives example,
	 * example.com gives example, and localhost gives localhost.
	 */
	public static String getDomainName(final String inUrl) {
		String url = getHost(inUrl);
		int lastDot = url.lastIndexOf(".");
		String subStr = lastDot > -1 ? url.substring(0, lastDot) : url;
		final int secondLastDot = subStr.lastIndexOf(".");
		if (secondLastDot > -1) {
			return subStr.substring(secondLastDot + 1);
		} else {
			return subStr;
		}
	}

}
