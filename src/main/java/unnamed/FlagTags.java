/*
 * A shared, mutable, raw set of tag strings that DebugFlag checks.
 */
package unnamed;

import java.util.HashSet;

/**
 * The tags switched on for DebugFlag (a tag, or its ":dev" variant); empty until one is added.
 */
public final class FlagTags {
	public static final HashSet enabledTags = new HashSet();
}
