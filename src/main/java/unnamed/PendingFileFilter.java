/*
 * Picks regular files ending in ".json"; the kind value does not change the result.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the report files under files/client-errors (kind 0 when capping, 1 when uploading).
 */
public final class PendingFileFilter implements FileFilter {
    public final int kind;

    public PendingFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        // The suffix check is case-sensitive, and directories named "x.json" are rejected by
        // isFile.
        return file.isFile() && file.getName().endsWith(".json");
    }
}
