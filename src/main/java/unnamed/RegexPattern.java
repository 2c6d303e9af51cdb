/*
 * Holds one compiled data URL pattern; DOTALL lets the payload group match across line breaks.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * A data URL: group 1 is the MIME type (may be empty), group 2 the parameters such as ";base64",
 * group 3 the payload.
 */
public final class RegexPattern {
    public final Pattern pattern = Pattern.compile("^data:([^;,]*)((?:;[^;,]*)*),(.*)$", Pattern.DOTALL);
}
