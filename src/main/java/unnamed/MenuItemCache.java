package unnamed;

import java.util.HashMap;

/**
 * The wrappers BroadcastMenuBase made, keyed by the item they wrap.
 */
public final class MenuItemCache extends HashMap {
    public MenuItemCache(int initialCapacity) {
        super(initialCapacity);
    }
}
