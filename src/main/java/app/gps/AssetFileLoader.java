/*
 * Opens an asset as a FileInputStream and passes result codes with payloads to a LoaderCallback
 * through a caller-supplied Executor. The constructor fixes a version byte array chosen from the
 * running SDK level. dispatchResult wraps each code in a DispatchRunnable, so onResult runs
 * wherever the executor places it. A compressed-asset failure on open is reported through
 * onFailure rather than thrown.
 */
package app.gps;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFileLoader {
    public final String assetPath;
    public final Executor executor;
    public final LoaderCallback callback;
    public final File file;
    public boolean loaded = false;
    public final byte[] signature;
    public byte[] digest;
    public ProfileSection[] sections;

    public AssetFileLoader(AssetManager assetManager, Executor executor, LoaderCallback callback, String assetPath, File file) {
        this.executor = executor;
        this.callback = callback;
        this.assetPath = assetPath;
        this.file = file;
        // Version bytes for the running SDK; stays null where none is known.
        byte[] signature = null;
        // Levels above 33 skip the switch. Levels 28 to 30 share one array and 31 to 33 another,
        // so SDK 30 gets FOR_SDK_28 while SDK 25 or 34 gets null.
        if (Build.VERSION.SDK_INT <= 33) {
            switch (Build.VERSION.SDK_INT) {
                case 26:
                    signature = ProfileVersions.FOR_SDK_26;
                    break;
                case 27:
                    signature = ProfileVersions.FOR_SDK_27;
                    break;
                case 28:
                case 29:
                case 30:
                    signature = ProfileVersions.FOR_SDK_28;
                    break;
                case 31:
                case 32:
                case 33:
                    signature = ProfileVersions.FOR_SDK_31;
                    break;
                default:
                    break;
            }
        }
        this.signature = signature;
    }

    /**
     * When the asset cannot be opened as a descriptor, this returns null instead of throwing;
     * other IOExceptions still propagate to the caller.
     */
    public final FileInputStream openAssetStream(AssetManager assetManager, String assetPath) throws IOException {
        try {
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
            FileInputStream inputStream = assetFileDescriptor.createInputStream();
            return inputStream;
        } catch (FileNotFoundException fileNotFoundException) {
            String message = fileNotFoundException.getMessage();
            // Only a FileNotFoundException whose message mentions compression triggers onFailure;
            // a plainly missing asset just returns null.
            if (message != null && message.contains("compressed")) {
                this.callback.onFailure();
            }

            return null;
        }

    }


    public final void dispatchResult(int resultCode, Serializable arg) {
        DispatchRunnable runnable = new DispatchRunnable(this, resultCode, arg);
        this.executor.execute(runnable);
    }
}
