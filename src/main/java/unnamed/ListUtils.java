/*
 * Generic list helpers: taking a prefix of an iterable and joining items with a separator.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    /** The first count items (all of them when there are fewer). */
    public static <T> List<T> take(Iterable<? extends T> items, int count) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            // The check runs after the next item has been fetched, so the iterator advances once
            // past count. A count of 0 or less gives an empty list.
            if (result.size() >= count) break;
            result.add(item);
        }
        return result;
    }

    /** joinToString with only the separator given; prefix and defaultsMask are the default-argument leftovers. */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, int defaultsMask) {
        StringBuilder builder = new StringBuilder();
        String before = "";
        // The separator goes before every item except the first, so [1, 2, 3] with ", " gives "1,
        // 2, 3". No items give "".
        for (Object item : items) {
            builder.append(before).append(item);
            before = separator.toString();
        }
        return builder.toString();
    }
}
