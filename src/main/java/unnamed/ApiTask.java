/*
 * Wraps one hiddenDangerOffline call as a JsonSupplier, so it can be handed to a background runner
 * and executed later. invoke casts api and switches on kind to the matching static entry point,
 * passing the stored argument unchanged.
 */
package unnamed;

import com.lorroza.app.bridge.modules.HiddenDangerOfflineApi;

/**
 * One hiddenDangerOffline bridge call; kind picks the method.
 */
public final class ApiTask implements JsonSupplier {
    /**
     * Must be a HiddenDangerOfflineApi; invoke casts it and throws ClassCastException otherwise.
     */
    public final Object api;
    public final Object argument;
    public final int kind;

    public ApiTask(Object api, Object argument, int kind) {
        this.api = api;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        HiddenDangerOfflineApi owner = (HiddenDangerOfflineApi) api;
        // Kinds 0 to 7 each map to a named call; any other value falls through to the plain list
        // call.
        switch (kind) {
            case 0:
                return HiddenDangerOfflineApi.callListTypes(owner, argument);
            case 1:
                return HiddenDangerOfflineApi.callUpdateStatus(owner, argument);
            case 2:
                return HiddenDangerOfflineApi.callListDepartments(owner, argument);
            case 3:
                return HiddenDangerOfflineApi.callGet(owner, argument);
            case 4:
                return HiddenDangerOfflineApi.callReplaceBase(owner, argument);
            case 5:
                return HiddenDangerOfflineApi.callUpsert(owner, argument);
            case 6:
                return HiddenDangerOfflineApi.callListWorkshops(owner, argument);
            case 7:
                return HiddenDangerOfflineApi.callRemove(owner, argument);
            default:
                return HiddenDangerOfflineApi.callList(owner, argument);
        }
    }
}
