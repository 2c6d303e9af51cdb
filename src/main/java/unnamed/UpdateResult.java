package unnamed;

/**
 * Outcome of one H5PackageManager.checkForUpdate call; callers tell the kinds apart with instanceof.
 */
public abstract class UpdateResult {
}
