/*
 * Runs each FetchRequest in list order against the same path, context and flags, and returns their
 * values in that order inside a ProcessResult with code 0.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ProcessingUtils {
    /**
     * Fetches every request in order; the result (code 0) holds their values in that order. A
     * failing request throws to the caller.
     */
    public static ProcessResult process(String path, Context context, List requests, int flags) {
        ArrayList values = new ArrayList(requests.size());
        for (Object request : requests) {
            // Each element must be a FetchRequest, or the cast throws before any result exists.
            values.add(((FetchRequest) request).fetch(path, context, flags));
        }
        ProcessResult result = new ProcessResult(0);
        result.value = values;
        return result;
    }
}
