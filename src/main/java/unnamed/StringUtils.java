/*
 * Text helpers over String and CharSequence. Except isNullOrEmpty and the two parse methods, they
 * throw NullPointerException on null text. isBlank and trim share one whitespace test, so they
 * agree on what is blank.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Kotlin text helpers (kotlin.text) under plain names; blank and trim use Kotlin's whitespace. */
public final class StringUtils {

    /**
     * A char counts as blank when either Java test accepts it, so the no-break space U+00A0, which
     * Character.isWhitespace rejects, is still trimmed.
     */
    private static boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /**
     * Empty text counts as blank; the loop stops at the first non-whitespace char.
     */
    public static boolean isBlank(CharSequence text) {
        for (int index = 0; index < text.length(); index++) {
            if (!isWhitespace(text.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Scans inward from both ends; all-whitespace text ends with start equal to end and gives an
     * empty sequence, e.g. "  ab\t" gives "ab".
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) start++;
        while (end > start && isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    /**
     * Strips trailing chars found in chars; with no chars nothing is removed, e.g. trimEnd("a//",
     * '/') gives "a".
     */
    public static String trimEnd(String text, char... chars) {
        int end = text.length();
        while (end > 0 && new String(chars).indexOf(text.charAt(end - 1)) >= 0) end--;
        return text.substring(0, end);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        // The ignoreCase path lowercases both sides with Locale.ROOT, so the result does not
        // depend on the device locale.
        return ignoreCase
                ? text.toString().toLowerCase(Locale.ROOT).contains(other.toString().toLowerCase(Locale.ROOT))
                : text.toString().contains(other);
    }

    public static boolean containsChar(CharSequence text, char ch) {
        return text.toString().indexOf(ch) >= 0;
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        // A suffix longer than text gives a negative offset, and regionMatches then returns false
        // instead of throwing.
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    public static String substringBefore(String text, char delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * Returns missing when the delimiter is absent, and "" when it is the last char, e.g. "a/b/c"
     * gives "c".
     */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        int index = text.lastIndexOf(delimiter);
        return index < 0 ? missing : text.substring(index + 1);
    }

    /** Splits on any of the chars and keeps empty parts, e.g. "a//b" gives [a, , b]. */
    public static List<String> split(String text, char... delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < text.length(); index++) {
            if (new String(delimiters).indexOf(text.charAt(index)) >= 0) {
                parts.add(text.substring(start, index));
                start = index + 1;
            }
        }
        // The part after the last delimiter is always added, so "" gives [""] and "a," gives [a,
        // ].
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * Null, empty, non-numeric or out-of-range text all raise NumberFormatException in parseLong
     * and so give null.
     */
    public static Long toLongOrNull(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same rule at int width, so "2147483648" gives null.
     */
    public static Integer toIntOrNull(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
