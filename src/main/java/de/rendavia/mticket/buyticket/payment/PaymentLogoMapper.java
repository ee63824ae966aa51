package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.ticketkauf.productprice.Payment;

import java.util.HashMap;

/**
 * Maps logo views for displayed payment methods.
 * 
 */
public class PaymentLogoMapper {

	private static final String TAG = PaymentLogoMapper.class.getSimpleName();

	private static final String PAYMENT_PREFIX = "payment_logo_";

	private static final String AMEX = "amex";
	private static final String DINERS = "diners";
	private static final String DUMMY = "dummy";
	private static final String ELV = "elv";
	private static final String EPS = "eps";
	private static final String GIROPAY = "giropay";
	private static final String JCB = "jcb";
	private static final String MAESTRO = "maestro";
	private static final String MASTERCARD = "mastercard";
	private static final String PAYBOX = "paybox";
	private static final String PAYPAL = "paypal";
	private static final String SEPA = "sepa";
	private static final String VISA = "visa";

	/**
	 * Shared by all callers and keyed by drawable name, including misses stored as 0, so a failed
	 * lookup is never repeated.
	 */
	private static HashMap<String, Integer> mCache = new HashMap<String, Integer>();

    /**
     * Retrieves the logo of a given payment. If a resource matching the payment type exists
     * use it; otherwise use the payment method instead.
     *
     * @param context the context
     * @param payment the given payment
     * @return the logo, or null if the resource was not found
     */
	public static Drawable getLogo(Context context, Payment payment) {
		int id = getLogoResourceId(context, payment);
		Drawable result = null;
		try {
			// An id of 0 (no matching drawable) throws NotFoundException here, so null is
			// returned.
			result = context.getResources().getDrawable(id);
		} catch (Resources.NotFoundException e) {
			LogCat.e(TAG, "Drawable resource (id: " + id + ") for " + payment.getName() + " not found!");
		}
		return result;
	}

    /**
     * Retrieves the logo of a given payment. If a resource matching the payment type exists
     * use it; otherwise use the payment method instead.
     *
     * @param context the context
     * @param payment the given payment
     * @return the resource ID of the logo
     */
	public static int getLogoResourceId(Context context, Payment payment) {
		String drawableName;
		// The type is tried first and the method only when the type matches no logo. Both must be
		// non-null, because contains is called on them.
		if (getDrawableName(payment.getType()).length() > 0) {
			drawableName = getDrawableName(payment.getType());
		} else {
			// If the method matches nothing either, the empty name is looked up; that gives 0 and
			// is cached.
			drawableName = getDrawableName(payment.getMethod());
		}

		int result;

		if (mCache.containsKey(drawableName)) {
			result = mCache.get(drawableName);
		} else {
			result = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
			mCache.put(drawableName, result);
		}
		return result;

	}

    /**
     * Retrieves the drawable name of the logo for a payment method identifier
     *
     * @param type the type to find the logo for
     * @return the drawable name of the logo, or an empty string if none matches
     */
	private static String getDrawableName(String type) {
		String drawableName = "";
		// The first case-sensitive substring match wins, so order matters. "sepa_elv" gives "elv",
		// because ELV is tested before SEPA.
		if (type.contains(AMEX)) {
			drawableName = AMEX;
		} else if (type.contains(DINERS)) {
			drawableName = DINERS;
		} else if (type.contains(DUMMY)) {
			drawableName = DUMMY;
		} else if (type.contains(ELV)) {
			drawableName = ELV;
		} else if (type.contains(EPS)) {
			drawableName = EPS;
		} else if (type.contains(GIROPAY)) {
			drawableName = GIROPAY;
		} else if (type.contains(JCB)) {
			drawableName = JCB;
		} else if (type.contains(MAESTRO)) {
			drawableName = MAESTRO;
		} else if (type.contains(MASTERCARD)) {
			drawableName = MASTERCARD;
		} else if (type.contains(PAYBOX)) {
			drawableName = PAYBOX;
		} else if (type.contains(PAYPAL)) {
			drawableName = PAYPAL;
		} else if (type.contains(SEPA)) {
			drawableName = SEPA;
		} else if (type.contains(VISA)) {
			drawableName = VISA;
		}
		// The prefix is added only on a match, e.g. "paypal_express" becomes
		// "payment_logo_paypal". No match stays empty, so callers can test the length.
		if (drawableName.length() > 0) {
			drawableName = PAYMENT_PREFIX + drawableName;
		}
		return drawableName;
	}

}
