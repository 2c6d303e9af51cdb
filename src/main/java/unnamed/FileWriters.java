/*
 * File helpers for writing text, copying files recursively and deleting files recursively. Copying
 * streams each regular file through ResourceUtils.copyTo. Deleting walks depth first so that
 * directories are empty by the time they are removed.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class FileWriters {
    public static void writeText(OutputStream output, String text, Charset charset) throws IOException {
        output.write(text.getBytes(charset));
    }

    /**
     * Copies a file, or a directory with everything under it, to target.
     */
    public static void copyFile(File source, File target) throws IOException {
        // A directory is recreated under target and each child is copied under the same name. The
        // result of mkdirs is not checked, so a failure shows up later when a child's output
        // stream cannot be opened.
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            // listFiles returns null when the directory cannot be read; throwing stops a partial
            // copy from looking complete.
            if (children == null) {
                throw new IOException("cannot list " + source);
            }
            for (File child : children) {
                copyFile(child, new File(target, child.getName()));
            }
            return;
        }
        // The parent chain is created first so that the FileOutputStream can open. An existing
        // target is truncated and overwritten.
        target.getParentFile().mkdirs();
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            ResourceUtils.copyTo(input, output);
        }
    }

    /**
     * Deletes a file, or a directory with everything under it. True when nothing is left.
     */
    public static boolean deleteFile(File file) {
        // listFiles is null for plain files, so the recursion stops there. Children go first
        // because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // A file that was already gone counts as success. If a child could not be removed, the
        // parent's delete fails and the result is false.
        return file.delete() || !file.exists();
    }
}
