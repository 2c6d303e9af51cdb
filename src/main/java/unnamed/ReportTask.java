/*
 * Background job that stores one client error through ClientErrorReporter and then flushes the
 * pending queue. The seven values are captured at construction and passed unchanged to
 * enqueueReport.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

/**
 * Writes one client error report, then tries to send every pending report.
 */
public final class ReportTask implements Runnable {
    public final Context context;
    public final String source;
    public final String errorType;
    public final String message;
    public final String stack;
    public final String pageUrl;
    public final String extraJson;

    public ReportTask(Context context, String source, String errorType, String message, String stack, String pageUrl, String extraJson) {
        this.context = context;
        this.source = source;
        this.errorType = errorType;
        this.message = message;
        this.stack = stack;
        this.pageUrl = pageUrl;
        this.extraJson = extraJson;
    }

    @Override
    public void run() {
        // A failure to store this report is only logged, so the upload below still runs for
        // reports queued earlier.
        try {
            ClientErrorReporter.enqueueReport(context, source, errorType, message, stack, pageUrl, extraJson);
        } catch (Throwable error) {
            Log.w("ClientErrorReporter", "enqueue failed: " + error.getMessage());
        }
        // Runs after the enqueue step, so a report stored above can go out in the same upload.
        ClientErrorReporter.uploadPendingErrors(context);
    }
}
