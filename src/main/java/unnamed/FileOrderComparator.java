/*
 * Sorts files oldest first, either by name alone or by modification time with the name breaking
 * ties.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * Oldest first. Kind 0 orders by name (names start with the creation time), kind 1 by
 * lastModified with the name breaking ties.
 */
public final class FileOrderComparator implements Comparator {
    public final int kind;

    public FileOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object left, Object right) {
        File leftFile = (File) left;
        File rightFile = (File) right;
        // Any kind other than 1 sets order to 0, which falls straight through to the name
        // comparison.
        int order = kind == 1 ? Long.compare(leftFile.lastModified(), rightFile.lastModified()) : 0;
        // Example: with kind 1, two files modified at 100 fall back to their names, so
        // "1700_a.json" sorts before "1701_b.json".
        return order != 0 ? order : leftFile.getName().compareTo(rightFile.getName());
    }
}
