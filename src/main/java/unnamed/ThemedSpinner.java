/*
 * Spinner subclass that exposes only the two-argument constructor used by XML inflation.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class ThemedSpinner extends Spinner {
	public ThemedSpinner(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
}
