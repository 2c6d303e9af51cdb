/*
 * Wraps the H5AssetHandler that request interception uses to serve local files.
 */
package unnamed;

public final class InterceptorHolder {
    public final H5AssetHandler assets;

    public InterceptorHolder(H5AssetHandler assets) {
        this.assets = assets;
    }
}
