/*
 * Button subclass that exposes only the constructor taking a default style attribute.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ThemedButton extends Button {
	public ThemedButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}
}
