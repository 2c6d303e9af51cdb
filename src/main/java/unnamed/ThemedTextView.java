/*
 * TextView subclass that exposes only the two-argument constructor used by XML inflation.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThemedTextView extends TextView {
	public ThemedTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
}
