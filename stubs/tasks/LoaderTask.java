// Stands in for emoji2 EmojiCompatInitializer.BackgroundDefaultLoader's load job. No emoji font provider
// is part of this build, so it ends as emoji2 does on a device without one: the callback is told and the
// loader's executor shut down.
package tasks;

import app.alarms.LoadCallback;
import app.startup.ComponentInitializer;

import java.util.concurrent.ThreadPoolExecutor;

public final class LoaderTask implements Runnable {
    private final LoadCallback callback;
    private final ThreadPoolExecutor executor;

    /**
     * The loader and kind are ignored, so every run fails, whereas emoji2 loads the font when a
     * provider exists.
     */
    public LoaderTask(ComponentInitializer loader, LoadCallback callback, ThreadPoolExecutor executor, int kind) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            callback.onFailed(new RuntimeException("EmojiCompat font provider not available on this device."));
        } finally {
            executor.shutdown();
        }
    }
}
