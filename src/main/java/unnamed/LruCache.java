package unnamed;

import java.util.LinkedHashMap;

/**
 * A map kept in least-recently-used order: get and put move an entry to the end.
 */
public class LruCache extends LinkedHashMap {
	public LruCache(int initialCapacity) {
		super(initialCapacity, 0.75f, true);
	}
}
