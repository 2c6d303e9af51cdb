/*
 * Runs on the preview's main thread once PDF opening has finished, calling back success or
 * failure.
 */
package unnamed;

import com.lorroza.app.ui.FilePreviewActivity;

/** Posted to the preview's main thread after the PDF was opened: kind 2 success, kind 3 failure. */
public final class PdfPostAction implements Runnable {
    public final FilePreviewActivity activity;
    public final int kind;

    public PdfPostAction(FilePreviewActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 2 means success; every other kind takes the failure path.
        if (this.kind == 2) {
            this.activity.onPdfOpened();
        } else {
            this.activity.onPdfFailed();
        }
    }
}
