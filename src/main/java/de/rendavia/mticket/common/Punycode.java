/*
 * Encodes a label by copying its basic characters (below 128) first and then writing each other
 * character, in ascending order, as a variable-length base-36 number. That number tells a decoder
 * how far to move its insertion state. encode drives the loop, digit turns a value into a letter
 * or figure, and adapt recomputes the bias after each insertion so later numbers use thresholds
 * that fit their size.
 */
package de.rendavia.mticket.common;

import de.rendavia.ticketkauf.productlist.view.DecodeException;

/**
 * Punycode (RFC 3492) for internationalised domain labels, for systems whose java.net.IDN is
 * missing.
 */
public final class Punycode {

    private static final int BASE = 36;
    private static final int T_MIN = 1;
    private static final int T_MAX = 26;
    private static final int SKEW = 38;
    private static final int DAMP = 700;
    private static final int INITIAL_BIAS = 72;
    private static final int INITIAL_N = 128;

    private Punycode() {
    }

    /**
     * Encodes one label, e.g. "bücher" to "bcher-kva" (without the "xn--" prefix).
     *
     * @throws DecodeException when the result would overflow
     */
    public static String encode(String input) throws DecodeException {
        int n = INITIAL_N;
        int delta = 0;
        int bias = INITIAL_BIAS;
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) < INITIAL_N) {
                output.append(input.charAt(i));
            }
        }
        // basic counts the copied characters and handled counts those already encoded, so the loop
        // ends once every char is handled.
        int basic = output.length();
        int handled = basic;
        // With no basic characters copied, no delimiter is written and the output starts directly
        // with digits.
        if (basic > 0) {
            output.append('-');
        }
        while (handled < input.length()) {
            // m becomes the smallest char not yet handled.
            int m = Integer.MAX_VALUE;
            for (int i = 0; i < input.length(); i++) {
                int c = input.charAt(i);
                if (c >= n && c < m) {
                    m = c;
                }
            }
            // Checks that (m - n) * (handled + 1) still fits beside delta before adding it.
            if (m - n > (Integer.MAX_VALUE - delta) / (handled + 1)) {
                throw new DecodeException(DecodeException.overflowMessage);
            }
            delta += (m - n) * (handled + 1);
            n = m;
            for (int i = 0; i < input.length(); i++) {
                int c = input.charAt(i);
                // Each smaller char already handled moves the insertion position one further.
                if (c < n && ++delta == 0) {
                    throw new DecodeException(DecodeException.overflowMessage);
                }
                if (c == n) {
                    int q = delta;
                    // Thresholds t run from T_MIN to T_MAX, shifted by bias, and a digit below t
                    // ends the number. For "bücher", ü (252) gives delta (252-128)*6 + 1 = 745,
                    // written as "kva".
                    for (int k = BASE; ; k += BASE) {
                        int t = k <= bias ? T_MIN : k >= bias + T_MAX ? T_MAX : k - bias;
                        if (q < t) {
                            break;
                        }
                        output.append(digit(t + (q - t) % (BASE - t)));
                        q = (q - t) / (BASE - t);
                    }
                    output.append(digit(q));
                    // The first adaptation divides by DAMP rather than 2.
                    bias = adapt(delta, handled + 1, handled == basic);
                    delta = 0;
                    handled++;
                }
            }
            delta++;
            n++;
        }
        return output.toString();
    }

    private static int adapt(int delta, int numPoints, boolean first) {
        delta = first ? delta / DAMP : delta / 2;
        delta += delta / numPoints;
        int k = 0;
        // Each division by 35 adds one BASE, until delta is at most 455.
        while (delta > ((BASE - T_MIN) * T_MAX) / 2) {
            delta /= BASE - T_MIN;
            k += BASE;
        }
        return k + (BASE - T_MIN + 1) * delta / (delta + SKEW);
    }

    private static char digit(int d) {
        // 0-25 become 'a'-'z' and 26-35 become '0'-'9'.
        return (char) (d < 26 ? 'a' + d : '0' + d - 26);
    }
}
