package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Lists {
    /**
     * A new list holding the elements of collection in its iteration order.
     */
    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }
}
