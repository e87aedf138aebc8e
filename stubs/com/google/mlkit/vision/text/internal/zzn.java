// Stands in for ML Kit's TextRecognizer client (TextRecognition.getClient(options), process(image)):
// each image is recognised on the given executor and the returned task completes with the text.
package com.google.mlkit.vision.text.internal;

import android.os.SystemClock;

import java.util.concurrent.Executor;

public final class zzn {

    private final i1.a_2 recognizer;
    private final Executor executor;
    private final K0.W7 logger;

    public zzn(i1.a_2 recognizer, Executor executor, K0.W7 logger, j1.a_2 options) {
        this.recognizer = recognizer;
        this.executor = executor;
        this.logger = logger;
    }

    /** Starts recognising the image; the task's listeners get the text (g1.e_2) or the error. */
    public O0.j_2 d(final e1.a_2 image) {
        final O0.j_2 task = new O0.j_2();
        executor.execute(() -> {
            long start = SystemClock.elapsedRealtime();
            try {
                g1.e_2 text = recognizer.recognize(image);
                logger.logRun(SystemClock.elapsedRealtime() - start, null);
                task.setResult(text);
            } catch (Exception e) {
                logger.logRun(SystemClock.elapsedRealtime() - start, e);
                task.setException(e);
            }
        });
        return task;
    }
}
