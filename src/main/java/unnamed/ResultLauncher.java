/*
 * Bundles an activity, request code, contract and callback; launch either asks for one runtime
 * permission or starts the contract's intent, both tagged with requestCode. The callback is stored
 * here but not called.
 */
package unnamed;

import androidx.core.util.Consumer;

/**
 * Made by BaseActivity.registerForResult. A permission contract (kind 4) asks for the permission
 * named by the input; every other contract starts its intent for a result.
 */
public final class ResultLauncher {
    public final BaseActivity activity;
    public final int requestCode;
    public final ContractType contract;
    public final Consumer<Object> callback;

    public ResultLauncher(BaseActivity activity, int requestCode, ContractType contract, Consumer<Object> callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    public final void launch(Object input) {
        if (this.contract.kind == 4) {
            // The input must be a single permission name string; it is wrapped in a one-element
            // array.
            this.activity.requestPermissions(new String[] { (String) input }, this.requestCode);
        } else {
            // createIntent turns the input into the intent; requestCode is reused for every
            // launch.
            this.activity.startActivityForResult(this.contract.createIntent(input), this.requestCode);
        }
    }
}
