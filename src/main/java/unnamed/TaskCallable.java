/*
 * Wraps a call to ProcessingUtils.process so it can run as a Callable, passing along path, context
 * and flags. The mode decides how payload becomes the request list: mode 0 treats payload as a
 * single FetchRequest, and every other mode treats it as a ready List.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class TaskCallable implements Callable {
    public final int mode;
    public final String path;
    public final Context context;
    public final Object payload;
    public final int flags;

    public TaskCallable(String path, Context context, Object payload, int flags, int mode) {
        this.mode = mode;
        this.path = path;
        this.context = context;
        this.payload = payload;
        this.flags = flags;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                // In mode 0, a payload that is not a FetchRequest throws ClassCastException and a
                // null one fails requireNonNull. Nothing is caught here, so these errors and any
                // error from process reach the caller of call. The single request is wrapped in an
                // unmodifiable one-element list.
                Object[] requests = new Object[]{(FetchRequest) this.payload};
                ArrayList requestList = new ArrayList(1);
                Object request = requests[0];
                Objects.requireNonNull(request);
                requestList.add(request);
                return ProcessingUtils.process(this.path, this.context, Collections.unmodifiableList(requestList), this.flags);
            default:
                // Other modes turn any Throwable, including a payload that is not a List, into
                // ProcessResult(-3) instead of throwing.
                try {
                    return ProcessingUtils.process(this.path, this.context, (List) this.payload, this.flags);
                } catch (Throwable ignored) {
                    return new ProcessResult(-3);
                }
        }
    }
}
