/*
 * Immutable pair of the result code and the data Intent returned by a finished activity.
 */
package unnamed;

import android.content.Intent;

/**
 * What a started activity returned (contract kind 5).
 */
public final class LauncherResult {
    public final int resultCode;
    public final Intent data;

    public LauncherResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
