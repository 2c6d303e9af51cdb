/*
 * Callback interface through which the asset loader reports compressed assets and forwards each
 * message it dispatches.
 */
package unnamed;

import java.io.Serializable;

/**
 * Told by AssetStreamLoader when an asset is stored compressed, and handed each message it
 * dispatches (on its executor).
 */
public interface FallbackListener {
    void onAssetCompressed();

    void onMessage(int what, Serializable arg);
}
