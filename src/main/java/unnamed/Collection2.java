package unnamed;

/**
 * A read-only indexed collection, walked by ArrayIterator kind 0.
 */
public abstract class Collection2 {
	public abstract int getSize();

	public abstract Object get(int index);
}
