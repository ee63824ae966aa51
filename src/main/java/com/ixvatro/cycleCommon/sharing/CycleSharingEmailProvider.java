package com.ixvatro.cycleCommon.sharing;

/**
 * Mails a calculated cycle route as the full URL of its trip request; the same mail as the
 * short-URL provider, which takes the URL as it is given.
 */
public class CycleSharingEmailProvider extends CycleShortURLSharingEmailProvider {

	public CycleSharingEmailProvider(String requestURL) {
		super(requestURL);
	}
}
