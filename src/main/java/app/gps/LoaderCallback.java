/*
 * Callback through which AssetFileLoader reports a compressed-asset failure or a dispatched
 * result.
 */
package app.gps;

import java.io.Serializable;

public interface LoaderCallback {
    void onFailure();

    void onResult(int code, Serializable data);
}
