/*
 * Checks RegexFormatter.createPatternFromPHP on three inputs: a trailing i modifier makes the
 * pattern ignore case, no modifier keeps it case-sensitive, and a pattern without slash delimiters
 * is used as it stands.
 */
package de.rendavia.mticket.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/** The form validators turn the backend's PHP patterns into Java patterns. */
public class RegexFormatterTest {

    @Test
    public void delimitersAndModifiersOfPhpPatterns() {
        Pattern caseless = RegexFormatter.createPatternFromPHP("/^[a-z]+$/i");
        assertTrue(caseless.matcher("ABC").matches());
        Pattern plain = RegexFormatter.createPatternFromPHP("/^[a-z]+$/");
        assertFalse(plain.matcher("ABC").matches());
        Pattern undelimited = RegexFormatter.createPatternFromPHP("^\\d{5}$");
        assertTrue(undelimited.matcher("70173").matches());
    }
}
