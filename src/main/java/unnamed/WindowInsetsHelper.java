package unnamed;

import android.view.View;

public final class WindowInsetsHelper {
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
