/*
 * A single step that ProcessingUtils.process runs, turning a path, a context and flags into a
 * result.
 */
package unnamed;

import android.content.Context;

/**
 * One request of the list ProcessingUtils.process works through.
 */
public abstract class FetchRequest {
    public abstract Object fetch(String path, Context context, int flags);
}
