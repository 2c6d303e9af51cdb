/*
 * Hands out the elements of a source one at a time, using index as the position of the next
 * element. The kind given at construction fixes how source is read, and the cast in hasNext and
 * next relies on source matching that kind. Each successful next advances index by one.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.collections.AbstractList;

/**
 * Read-only iterator over an AbstractList when kind is 0, and over an Object array for any other
 * kind. remove always throws.
 */
public class ArrayIterator implements Iterator {
	public final int kind;

	public final Object source;
	/**
	 * Starts at 0 and always points at the element the next call to next will return.
	 */
	public int index;

	public ArrayIterator(int kind, Object source) {
		this.kind = kind;
		this.source = source;
	}

	@Override
	public final boolean hasNext() {
		switch (this.kind) {
			case 0 :
				return this.index < ((AbstractList) this.source).getSize();
			default :
				return this.index < ((Object[]) this.source).length;
		}
	}

	@Override
	public final Object next() {
		switch (this.kind) {
			case 0 :
				// The list branch checks first, so a failed call throws without moving index.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				AbstractList list = (AbstractList) this.source;
				int listIndex = this.index;
				this.index = listIndex + 1;
				return list.get(listIndex);
			default :
				try {
					Object[] array = (Object[]) this.source;
					int arrayIndex = this.index;
					// index advances before the read. If the read overruns, the catch below steps
					// it back. For example, with length 3 and index 3, index goes to 4 and then
					// back to 3, so repeated calls keep failing the same way.
					this.index = arrayIndex + 1;
					return array[arrayIndex];
				} catch (ArrayIndexOutOfBoundsException e) {
					this.index--;
					throw new NoSuchElementException(e.getMessage());
				}
		}
	}

	@Override
	public final void remove() {
		switch (this.kind) {
			case 0 :
				throw new UnsupportedOperationException("Operation is not supported for read-only collection");
			default :
				throw new UnsupportedOperationException("Operation is not supported for read-only collection");
		}
	}
}
