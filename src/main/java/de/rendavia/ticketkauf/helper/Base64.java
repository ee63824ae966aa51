package de.rendavia.ticketkauf.helper;

/**
 * Decodes the base64 images of ticket templates.
 */
public final class Base64 {

    private Base64() {
    }

    /** @throws IllegalArgumentException when the text is not base64 */
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
