/*
 * Builds a Runnable that, when run, asks the bridge's activity to dismiss the dialog holding the
 * bridge's web view. The variant field is stored but run never reads it.
 */
package R;

import app.bridge.NativeDocumentBridge;

/**
 * Closes the document preview when its page asks to go back to the app.
 */
public final class PreviewCloseTask implements Runnable {
    public final int variant;
    public final NativeDocumentBridge bridge;

    public PreviewCloseTask(int variant, NativeDocumentBridge bridge) {
        this.variant = variant;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        bridge.activity.dismissDialog(bridge.webView);
    }
}
