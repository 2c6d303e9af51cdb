/*
 * A byte output stream that grows in memory and lets callers read its backing array directly,
 * without the copy that toByteArray makes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy (valid up to size()).
 */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public ExposedByteArrayOutputStream(int size) {
        super(size);
    }

    /**
     * Returns the live internal array. A later write that grows the stream replaces buf with a new
     * array, so fetch it again after writing.
     */
    public final byte[] buffer() {
        return buf;
    }
}
