package unnamed;

import android.os.Build;

import java.util.HashSet;

/**
 * A flag identified by a tag; every instance registers itself on creation.
 */
public abstract class DebugFlag {
	public static final HashSet registry = new HashSet();

	public final String id;
	public final String tag;

	public DebugFlag(String id, String tag) {
		this.id = id;
		this.tag = tag;
		// Every constructed flag is added to the shared registry. The shown code never removes
		// one.
		registry.add(this);
	}

	public abstract boolean isAvailable();

	/**
	 * Enabled when the tag is active, or on eng/userdebug builds when the
	 * tag's ":dev" variant is active.
	 */
	public boolean isEnabled() {
		if (!FlagTags.enabledTags.contains(this.tag)) {
			if (!"eng".equals(Build.TYPE) && !"userdebug".equals(Build.TYPE)) {
				return false;
			}
			return FlagTags.enabledTags.contains(this.tag + ":dev");
		}
		return true;
	}
}
