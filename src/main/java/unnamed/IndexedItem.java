/*
 * Final subclass of IndexedBase that passes its initial value unchanged to the superclass
 * constructor.
 */
package unnamed;

public final class IndexedItem extends IndexedBase {
    public IndexedItem(int initialValue) {
        super(initialValue);
    }
}
