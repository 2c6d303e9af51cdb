/*
 * Keeps a list of result launchers whose positions double as request codes. Both activity results
 * and permission answers are routed back through them. Registering in the same order on each
 * creation keeps a code stored by the system pointing at the same launcher.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.util.Consumer;

import java.util.ArrayList;

/**
 * The app's own activity-result API. Each registration gets the next request code (its index);
 * the launcher starts the contract's intent or asks for the permission with that code, and the
 * answer is parsed by the contract and handed to the registered callback.
 */
public class BaseActivity extends Activity {
    private final ArrayList<ResultLauncher> launchers = new ArrayList<>();

    public final ResultLauncher registerForResult(Consumer<Object> callback, ContractType contract) {
        // The current size becomes the new launcher's index and request code: the first registers
        // as 0, the second as 1.
        ResultLauncher launcher = new ResultLauncher(this, this.launchers.size(), contract, callback);
        this.launchers.add(launcher);
        return launcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A code outside the list throws IndexOutOfBoundsException.
        ResultLauncher launcher = this.launchers.get(requestCode);
        launcher.callback.accept(launcher.contract.parseResult(resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultLauncher launcher = this.launchers.get(requestCode);
        // Only the first permission counts; an empty array, which the system sends when the
        // request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Mapped to result codes, so a permission contract's parseResult yields true only when the
        // permission was granted.
        launcher.callback.accept(launcher.contract.parseResult(granted ? RESULT_OK : RESULT_CANCELED, null));
    }
}
