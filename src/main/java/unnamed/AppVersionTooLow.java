/*
 * A single shared result value; callers compare against INSTANCE instead of creating new objects.
 */
package unnamed;

/**
 * The server's minAppVersion is above the installed app version.
 */
public final class AppVersionTooLow extends UpdateResult {
    public static final AppVersionTooLow INSTANCE = new AppVersionTooLow();
}
