/*
 * Packs a completion handler and its JSON reply so the delivery can run later as a Runnable.
 */
package unnamed;

import com.lorroza.app.bridge.modules.HiddenDangerOfflineApi;

import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Kind 1 hands a hiddenDangerOffline reply to the page's handler.
 */
public final class CompleteRunnable implements Runnable {
    public final Object handler;
    public final Object result;
    public final int kind;

    public CompleteRunnable(Object handler, Object result, int kind) {
        this.handler = handler;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // kind is not checked; every run casts handler and result and passes them on.
        HiddenDangerOfflineApi.callCompleteHandler((CompletionHandler) handler, (JSONObject) result);
    }
}
