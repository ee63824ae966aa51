/*
 * Formats a price in euros using the currency layout of the given locale, falling back to the
 * device default locale when it is null.
 */
package de.rendavia.mticket.common;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class FormatUtils {
    private static final String CURRENCY_CODE = "EUR";

    public static String formatPrice(double price, Locale locale) {
        NumberFormat formatter;


        if (locale == null){
            formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        }else{
            formatter = NumberFormat.getCurrencyInstance(locale);
        }

        // The locale only sets separators and symbol position, so 12.5 under Locale.GERMANY gives
        // 12,50 €.
        formatter.setCurrency(Currency.getInstance(CURRENCY_CODE));

        return formatter.format(price);
    }
}
