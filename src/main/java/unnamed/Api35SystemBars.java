/*
 * Gives API 35 windows the API 30 behaviour unchanged; it adds nothing of its own.
 */
package unnamed;

import android.view.Window;

/** API 35: the same insets controller calls as API 30. */
public class Api35SystemBars extends Api30SystemBars {
    public Api35SystemBars(Window window) {
        super(window);
    }
}
