package de.rendavia.mticket.helper;

import java.util.regex.Pattern;

/**
 * This class transforms Regex Patterns that are taken from the backend
 *
 */
public class RegexFormatter {

    /**
     * Regex pattern from backend has the following form: /.../isum, where "..." is the regular expression and isum flags
     */
    public static final Pattern REGEX_TRANSFROM_PATTERN = Pattern.compile("^/(.+)/([isum]*)$", Pattern.DOTALL);

    /**
     * Creates a {@link Pattern} from a PHP pattern. 
     * Ignores any PHP modifiers except i => Pattern.CASE_INSENSITIVE and m => Pattern.MULTILINE
     * 
     * @param rawPattern PHP pattern 
     * @return Java {@link Pattern} from PHP pattern
     */
    public static Pattern createPatternFromPHP(String rawPattern) {
        // For example, "/^[a-z]+$/i" gives "^[a-z]+$" with modifiers "i". Text before the first
        // '/' is dropped, and text after the last '/' is only scanned for modifier letters. With
        // no '/', a single '/', or only a leading '/', the whole string is used as the pattern.
        int firstDelim = rawPattern.indexOf("/");
        int lastDelim = rawPattern.lastIndexOf("/");

        String trimmedPattern;
        String modifiers = "";
        if (lastDelim > 0 && firstDelim != lastDelim) {
            // get the pattern between the first and the last delimiter
            trimmedPattern = rawPattern.substring(firstDelim + 1, lastDelim);
            
            // the last delimiter exists
            // but there could be modifiers behind it
            if (rawPattern.length() > lastDelim) {
                // A trailing '/' yields no modifiers.
                modifiers = rawPattern.substring(lastDelim + 1);
            }
        } else {
            // no delimiters
            // the entire string is the pattern
            trimmedPattern = rawPattern;
        }

        int options = 0;

        // Modifiers are checked with contains, so their order and repetition do not matter, and
        // unknown letters are ignored.
        if (modifiers.contains("i")) {
            // i option matches case-insensitive
            options |= Pattern.CASE_INSENSITIVE;
        }
        
        // Not translated, so '.' does not match line breaks here as it would in PHP with s.
        if (modifiers.contains("s")) {
            // s modifier is ignored
        }
        
        if (modifiers.contains("u")) {
            // u modifier is ignored
        }

        if (modifiers.contains("m")) {
            // make $ and ^ match before and after new line characters
            options |= Pattern.MULTILINE;
        }

        // Pattern.compile throws PatternSyntaxException for syntax Java does not accept.
        return Pattern.compile(trimmedPattern, options);
    }
}
