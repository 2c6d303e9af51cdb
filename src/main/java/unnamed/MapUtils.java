/*
 * Builds maps from QueryClause pairs while keeping their order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    /** mapOf: each pair's first is the key, second the value, in the given order. */
    public static Map mapOf(QueryClause... pairs) {
        // Doubling the count keeps the default 0.75 load factor from triggering a rehash: 4 pairs
        // give capacity 8, which holds 6 entries.
        Map map = new LinkedHashMap(pairs.length * 2);
        for (QueryClause pair : pairs) {
            // A repeated key keeps its first position but takes the later value.
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
