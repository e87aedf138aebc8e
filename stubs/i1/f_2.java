// Stands in for ML Kit's text recognizer factory component (a lazy map of recognizers per options
// and the executor selector that gives the background executor recognition runs on).
package i1;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class f_2 {

    /** One recognizer per options. */
    public final Recognizers a = new Recognizers();
    /** Background executor for recognition. */
    public final ExecutorSelector b = new ExecutorSelector();

    public static final class Recognizers {
        private final Map<j1.a_2, a_2> byOptions = new HashMap<>();

        public synchronized Object b(j1.a_2 options) {
            a_2 recognizer = byOptions.get(options);
            if (recognizer == null) {
                recognizer = new a_2(options);
                byOptions.put(options, recognizer);
            }
            return recognizer;
        }
    }

    public static final class ExecutorSelector {
        private ExecutorService executor;

        /** Gives the single background thread recognition runs on (one page at a time). */
        public final Supplier<Executor> a = () -> {
            synchronized (this) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor(runnable -> {
                        Thread thread = new Thread(runnable, "receipt-ocr");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
                return executor;
            }
        };
    }
}
