/*
 * Low-level I/O helpers: closing a resource without hiding an earlier error, copying streams in 8
 * KiB chunks, and parsing version JSON into VersionInfo.
 */
package unnamed;

import org.json.JSONException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ResourceUtils {
    /** ART profile format versions, by the SDK level that reads them (N, O, O MR1, P, S). */
    public static final byte[] BYTES_API_24 = {'0', '0', '1', 0};
    public static final byte[] BYTES_API_26 = {'0', '0', '5', 0};
    public static final byte[] BYTES_API_27 = {'0', '0', '9', 0};
    public static final byte[] BYTES_API_28 = {'0', '1', '0', 0};
    public static final byte[] BYTES_API_31 = {'0', '1', '5', 0};

    /** Closes the resource; a failure while closing is added to cause when there is one. */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) return;
        // With no earlier error, a close failure reaches the caller as the primary exception.
        if (cause == null) {
            closeable.close();
            return;
        }
        // With an earlier error, a close failure is attached as suppressed, so the caller's
        // original error stays the one thrown.
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    /** Copies everything from input to output, returning the number of bytes copied. */
    public static long copyTo(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0L;
        // Loops until read returns -1 at end of stream; neither stream is flushed or closed here.
        for (int read; (read = input.read(buffer)) >= 0; total += read) {
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Throws JSONException when the text is not a JSON object or has no "version".
     */
    public static VersionInfo parseVersion(String json) throws JSONException {
        return new VersionInfo(json);
    }
}
