/*
 * Runs one of three background jobs chosen by kind and carries their arguments in three untyped
 * slots whose meaning changes per kind. The update job runs the H5 check, clears the shared
 * in-progress flag whatever happens, and then reports the result through the finish handler. The
 * other two jobs forward to static dispatchers of their bridge modules.
 */
package unnamed;

import android.content.Context;

import com.lorroza.app.bridge.modules.HiddenDangerOfflineApi;
import com.lorroza.app.bridge.modules.LongchenApi;

import wendu.dsbridge.CompletionHandler;

/**
 * kind 4: H5 update check (first: the finish ActionHandler, second: Context, third: the status
 * ActionHandler); kind 5: one hiddenDangerOffline operation (JsonSupplier, the api, its
 * CompletionHandler); kind 7: longchen.startDetect (the api, its CompletionHandler, the params).
 */
public final class DownloadTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public DownloadTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 4:
                UpdateResult result;
                try {
                    // Stage updates go to the handler in the third slot while the check runs. If
                    // the check throws, the flag is still cleared but no result is delivered to
                    // the first slot's handler.
                    result = H5PackageManager.checkForUpdate((Context) this.second, (ActionHandler) this.third);
                } finally {
                    // The next check may start once this one is over.
                    H5PackageManager.checkInProgress.set(false);
                }
                ((ActionHandler) this.first).invoke(result);
                return;
            case 5:
                // The slot order differs here: the supplier comes first and the api second.
                HiddenDangerOfflineApi.callRunAsyncTask((JsonSupplier) this.first, (HiddenDangerOfflineApi) this.second, (CompletionHandler) this.third);
                return;
            default:
                // Default branch: kind 7 and any other unlisted value start a longchen detection.
                LongchenApi.dispatchStartDetect((LongchenApi) this.first, (CompletionHandler) this.second, this.third);
                return;
        }
    }
}
