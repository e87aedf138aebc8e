// Stands in for androidx.work.Logger: e() is Logger.get(), h(tag, message) is warning(tag, message).
package R;

import androidx.work.Logger;

public final class v_2 {
    private final Logger logger;

    private v_2(Logger logger) {
        this.logger = logger;
    }

    public static v_2 e() {
        return new v_2(Logger.get());
    }

    public void h(String tag, String message) {
        logger.warning(tag, message);
    }
}
