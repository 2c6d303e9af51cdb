/*
 * A chained uncaught-exception handler: it reports the crash through ClientErrorReporter when that
 * has an application context, then always passes the crash on to the handler it wrapped.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Writes an uncaught exception as a client error report, on the crashing thread since the process
 * is about to end, then hands the exception to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // No report is written until the reporter's context has been set.
        Context context = ClientErrorReporter.appContext;
        if (context != null) {
            try {
                ClientErrorReporter.enqueueReport(context, "NATIVE", "CRASH", throwable.toString(), Log.getStackTraceString(throwable),
                        null, new JSONObject().put("thread", thread.getName()).toString());
            } catch (Throwable e) {
                Log.e("CrashHandler", "crash report failed", e);
            }
        }
        // Without this hand-off the previous handler would never see the crash.
        if (this.previous != null) {
            this.previous.uncaughtException(thread, throwable);
        }
    }
}
