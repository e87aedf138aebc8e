/*
 * Carries a result code and payload from AssetFileLoader.dispatchResult to the loader's callback,
 * so onResult runs on whichever thread the loader's executor picks.
 */
package app.gps;

import java.io.Serializable;

public final class DispatchRunnable implements Runnable {
    public final AssetFileLoader loader;
    public final int resultCode;
    public final Serializable payload;

    public DispatchRunnable(AssetFileLoader assetFileLoader, int resultCode, Serializable payload) {
        this.loader = assetFileLoader;
        this.resultCode = resultCode;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.loader.callback.onResult(this.resultCode, this.payload);
    }
}
