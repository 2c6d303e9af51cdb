/*
 * Chooses one of several ResourceUtils byte arrays by the device's Android API level when
 * constructed, opens packaged assets as file-descriptor-backed input streams, and posts
 * DispatchTask work to the supplied executor. The constructor is the only place keyBytes is set;
 * sections and cachedBytes start null and initialized starts false.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetStreamLoader {

    public boolean initialized;
    public final Executor executor;
    public final FallbackListener fallbackHandler;
    public final String assetPath;
    public final File cacheFile;
    public final byte[] keyBytes;
    public AssetSection[] sections;
    public byte[] cachedBytes;

    public AssetStreamLoader(AssetManager assetManager, Executor executor, FallbackListener fallbackHandler, String assetPath, File cacheFile) {
        this.initialized = false;
        this.executor = executor;
        this.fallbackHandler = fallbackHandler;
        this.assetPath = assetPath;
        this.cacheFile = cacheFile;
        byte[] keysource = null;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Only API levels 24 through 34 select an array, and several levels share one. For
        // example, SDK 29 falls in the 28 to 30 group and gets BYTES_API_28, while SDK 23 or 35
        // leaves keyBytes null.
        if (sdkVersion >= 24 && sdkVersion <= 34) {
            switch (sdkVersion) {
                case 24:
                case 25: {
                    keysource = ResourceUtils.BYTES_API_24;
                    break;
                }
                case 26: {
                    keysource = ResourceUtils.BYTES_API_26;
                    break;
                }
                case 27: {
                    keysource = ResourceUtils.BYTES_API_27;
                    break;
                }
                case 28:
                case 29:
                case 30: {
                    keysource = ResourceUtils.BYTES_API_28;
                    break;
                }
                case 31:
                case 32:
                case 33:
                case 34: {
                    keysource = ResourceUtils.BYTES_API_31;
                    break;
                }
            }
        }
        this.keyBytes = keysource;
    }

    /**
     * AssetManager.openFd throws FileNotFoundException for assets stored compressed in the APK. In
     * that case, and whenever the asset is missing, this returns null; the fallback handler is
     * told first only when the exception message mentions compression. Other IOExceptions
     * propagate to the caller.
     */
    public final FileInputStream openAssetStream(AssetManager assetManager, String fileName) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = assetManager.openFd(fileName).createInputStream();
        } catch (FileNotFoundException fileNotFoundException) {
            String message = fileNotFoundException.getMessage();
            if (message != null && message.contains("compressed")) {
                this.fallbackHandler.onAssetCompressed();
            }
        }
        return fileInputStream;
    }

    public final void dispatchMessage(int what, Serializable arg) {
        // Returns at once, and the DispatchTask runs on the executor's thread, so any ordering
        // between dispatches depends on that executor.
        this.executor.execute(new DispatchTask(this, what, arg, 0));
    }
}
