/*
 * Reads capture groups from a regex match held in a Response.
 */
package unnamed;

import java.util.regex.Matcher;

/**
 * The group texts of a match; a group that took no part gives "".
 */
public final class MatchGroupValues {
    public final Response match;

    public MatchGroupValues(Response match) {
        this.match = match;
    }

    public final Object get(int index) {
        // match.value must hold a Matcher that has matched. A group index the pattern lacks throws
        // IndexOutOfBoundsException.
        String group = ((Matcher) match.value).group(index);
        return group == null ? "" : group;
    }
}
