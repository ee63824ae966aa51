/*
 * Chained open, el and close calls append to one buffer; el escapes &, < and >, writing characters
 * above 0xFF as numeric references.
 */
package standin.efa;

import java.nio.charset.StandardCharsets;

/** Writes the stand-in EFA server's XML answers, in ISO-8859-1 (other characters as references). */
final class Xml {

    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");

    Xml open(String tag) {
        sb.append('<').append(tag).append('>');
        return this;
    }

    Xml close(String tag) {
        sb.append("</").append(tag).append('>');
        return this;
    }

    /** An element with text. */
    Xml el(String tag, Object text) {
        open(tag);
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c > 0xFF) {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return close(tag);
    }

    /** A list of name/value attributes: {@code <attrs><attr><n/><v/></attr>…</attrs>}. */
    Xml attrs(java.util.Map<String, String> attributes) {
        open("attrs");
        for (java.util.Map.Entry<String, String> a : attributes.entrySet()) {
            open("attr").el("n", a.getKey()).el("v", a.getValue()).close("attr");
        }
        return close("attrs");
    }

    byte[] bytes() {
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
