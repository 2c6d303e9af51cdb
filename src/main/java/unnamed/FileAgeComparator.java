/*
 * Sorts files newest first by their modification time.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Newest lastModified first.
 */
public final class FileAgeComparator implements Comparator {
    public final int kind;

    public FileAgeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object left, Object right) {
        // Swapping the arguments reverses the order. With left at 200 and right at 100,
        // Long.compare(100, 200) is -1, so left comes first. Long.compare also avoids the overflow
        // that subtracting longs can cause.
        return Long.compare(((File) right).lastModified(), ((File) left).lastModified());
    }
}
