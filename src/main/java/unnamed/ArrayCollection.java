package unnamed;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A read-only collection view of an array.
 */
public final class ArrayCollection<T> extends AbstractCollection<T> {
    public final int kind;
    public final T[] values;

    public ArrayCollection(int kind, T[] values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public final int size() {
        return values.length;
    }

    @Override
    public final Iterator<T> iterator() {
        return Arrays.asList(values).iterator();
    }
}
