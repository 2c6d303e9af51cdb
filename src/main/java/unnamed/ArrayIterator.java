package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over a Collection2 when kind is 0, and over an Object array for any other
 * kind. remove always throws.
 */
public class ArrayIterator implements Iterator {
	public final int kind;

	public final Object source;
	public int index;

	public ArrayIterator(int kind, Object source) {
		this.kind = kind;
		this.source = source;
	}

	@Override
	public final boolean hasNext() {
		switch (this.kind) {
			case 0 :
				return this.index < ((Collection2) this.source).getSize();
			default :
				return this.index < ((Object[]) this.source).length;
		}
	}

	@Override
	public final Object next() {
		switch (this.kind) {
			case 0 :
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Collection2 collection2 = (Collection2) this.source;
				int i = this.index;
				this.index = i + 1;
				return collection2.get(i);
			default :
				try {
					Object[] objArr = (Object[]) this.source;
					int i2 = this.index;
					this.index = i2 + 1;
					return objArr[i2];
				} catch (ArrayIndexOutOfBoundsException e) {
					// Undoes the increment so that after a failed next() the position and
					// hasNext() stay as they were.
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
