/*
 * Creates views for layout inflation. Fixed factory methods build the themed widgets, and
 * createView loads any other View class by name through reflection. Constructors found by
 * reflection are cached in a shared map keyed by the bare class name. Each instance keeps its own
 * argument array for calling them.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.collection.SimpleArrayMap;

import com.lorroza.app.R;

import java.lang.reflect.Constructor;

public class ViewInflater {
	/**
	 * createView looks up this (Context, AttributeSet) constructor, so classes without one produce
	 * null.
	 */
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
	 * Constructors are cached under the bare name, not the prefixed name. So the first prefix
	 * that resolves a name decides the cached class for later calls.
	 */
	public static final SimpleArrayMap constructorCache = new SimpleArrayMap(0);
	/**
	 * createView passes this array unchanged to the constructor, so both slots must hold the
	 * Context and AttributeSet when it is called.
	 */
	public final Object[] constructorArgs = new Object[2];

	public ThemedAutoCompleteTextView createAutoCompleteTextView(Context context, AttributeSet attributeSet) {
		// The button and auto-complete factories pass a default style attribute, while the others
		// use the two-argument constructors.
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

	public final View createView(Context context, String name, String prefix) {
		String className;
		// A cache hit skips the prefix entirely, so a name cached with one prefix is reused
		// whatever prefix comes later.
		Constructor constructor = (Constructor) constructorCache.get(name);
		try {
			if (constructor == null) {
				if (prefix != null) {
					className = prefix.concat(name);
				} else {
					className = name;
				}
				// The class is loaded without running static initializers. A class that is not a
				// View makes asSubclass throw, and the catch below turns that into null.
				constructor = Class.forName(className, false, context.getClassLoader()).asSubclass(View.class).getConstructor(widgetConstructorSignature);
				constructorCache.put(name, constructor);
			}
			constructor.setAccessible(true);
			return (View) constructor.newInstance(this.constructorArgs);
		} catch (Exception e) {
			return null;
		}
	}
}
