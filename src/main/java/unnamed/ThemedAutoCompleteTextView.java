/*
 * AutoCompleteTextView subclass that exposes only the three-argument constructor, so it needs an
 * explicit default style attribute.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class ThemedAutoCompleteTextView extends AutoCompleteTextView {
	public ThemedAutoCompleteTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}
}
