/*
 * A base class holding one mutable int value, set at construction.
 */
package unnamed;

public class IndexedBase {
    public int value;

    public IndexedBase(int initialValue) {
        this.value = initialValue;
    }
}
