/*
 * Ties one H5AssetHandler to the asset host at path "/", serving https only.
 */
package unnamed;

/**
 * Serves https requests to AppFlags.ASSET_HOST under path "/" through handler; plain http is not
 * served (httpEnabled false).
 */
public final class PathHandler {
    public final String authority;
    public final String path;
    public final boolean httpEnabled;
    public final H5AssetHandler handler;

    public PathHandler(H5AssetHandler handler) {
        this.authority = AppFlags.ASSET_HOST;
        this.path = "/";
        this.httpEnabled = false;
        this.handler = handler;
    }
}
