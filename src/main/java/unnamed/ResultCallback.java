/*
 * Consumer that forwards each result to LongchenApi.dispatchDetectResult, with target as the API
 * instance. accept does not read kind, and a target or result of the wrong type fails its cast.
 */
package unnamed;

import androidx.core.util.Consumer;

import com.lorroza.app.bridge.modules.LongchenApi;

/**
 * kind 3: the detection app's result (a LauncherResult) for the LongchenApi in target.
 */
public final class ResultCallback implements Consumer<Object> {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object result) {
        LongchenApi.dispatchDetectResult((LongchenApi) this.target, (LauncherResult) result);
    }
}
