/*
 * EditText subclass that exposes only the two-argument constructor used by XML inflation.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ThemedEditText extends EditText {
	public ThemedEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
}
