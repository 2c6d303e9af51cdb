/*
 * Defers one DeviceApi action to the thread it is posted on, carrying the api and the page's
 * CompletionHandler.
 */
package unnamed;

import com.lorroza.app.bridge.modules.DeviceApi;

import wendu.dsbridge.CompletionHandler;

/**
 * Posted to the WebView by DeviceApi: kind 0 exits the app, kind 1 clears the WebView history.
 */
public final class DeviceBridgeTask implements Runnable {
    public final Object target;
    public final Object handler;
    public final int kind;

    public DeviceBridgeTask(Object target, Object handler, int kind) {
        this.target = target;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only kind 0 exits; every other value, not only 1, clears the history.
        if (this.kind == 0) {
            DeviceApi.exitAppOnUiThread((DeviceApi) this.target, (CompletionHandler) this.handler);
        } else {
            DeviceApi.clearWebViewHistoryOnUiThread((DeviceApi) this.target, (CompletionHandler) this.handler);
        }
    }
}
