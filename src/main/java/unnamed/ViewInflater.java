package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorroza.app.R;

import java.lang.reflect.Constructor;

public class ViewInflater {
	public static final Class[] widgetConstructorSignature = {
		Context.class, AttributeSet.class
	};
	public static final int[] onClickAttr = {
		android.R.attr.onClick
	};
	public static final int[] accessibilityHeadingAttr = {
		android.R.attr.accessibilityHeading
	};
	public static final int[] accessibilityPaneTitleAttr = {
		android.R.attr.accessibilityPaneTitle
	};
	public static final int[] screenReaderFocusableAttr = {
		android.R.attr.screenReaderFocusable
	};
	public static final String[] widgetPackagePrefixes = {
		"android.widget.", "android.view.", "android.webkit."
	};
	/**
	 * Constructors are cached under the bare name str, not the prefixed name. So the first prefix
	 * that resolves a name decides the cached class for later calls.
	 */
	public static final LruCache constructorCache = new LruCache(0);
	/**
	 * Passed as the (Context, AttributeSet) arguments to every constructor, so it must hold them
	 * when createView runs.
	 */
	public final Object[] constructorArgs = new Object[2];

	public ThemedAutoCompleteTextView createAutoCompleteTextView(Context context, AttributeSet attributeSet) {
		return new ThemedAutoCompleteTextView(context, attributeSet, R.attr.autoCompleteTextViewStyle);
	}

	public ThemedButton createButton(Context context, AttributeSet attributeSet) {
		return new ThemedButton(context, attributeSet, R.attr.buttonStyle);
	}

	public ThemedEditText createEditText(Context context, AttributeSet attributeSet) {
		return new ThemedEditText(context, attributeSet);
	}

	public ThemedTextView createTextView(Context context, AttributeSet attributeSet) {
		return new ThemedTextView(context, attributeSet);
	}

	public ThemedSpinner createSpinner(Context context, AttributeSet attributeSet) {
		return new ThemedSpinner(context, attributeSet);
	}

	public final View createView(Context context, String str, String str2) {
		String concat;
		LruCache lruCache = constructorCache;
		Constructor constructor = (Constructor) lruCache.get(str);
		try {
			if (constructor == null) {
				if (str2 != null) {
					concat = str2.concat(str);
				} else {
					concat = str;
				}
				// Loads the class without running its static initialisers. asSubclass throws for a
				// non-View class, which ends in null.
				constructor = Class.forName(concat, false, context.getClassLoader()).asSubclass(View.class).getConstructor(widgetConstructorSignature);
				lruCache.put(str, constructor);
			}
			constructor.setAccessible(true);
			return (View) constructor.newInstance(this.constructorArgs);
		} catch (Exception e) {
			return null;
		}
	}
}
