/*
 * Small string helpers for reading JSON fields and building code messages.
 */
package unnamed;

import org.json.JSONObject;

public final class Formatter {

    /** The value at key as text; "" when the key is missing or JSON null (never the text "null"). */
    public static String optString(JSONObject object, String key) {
        // isNull is true for a missing key and for JSONObject.NULL, so both give "" rather than
        // "null".
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    /** A string template: prefix followed by the code, e.g. "MainFrame HTTP 404". */
    public static String formatCode(int code, String prefix) {
        // Plain concatenation adds no separator, so prefix must carry its own trailing space.
        return prefix + code;
    }
}
