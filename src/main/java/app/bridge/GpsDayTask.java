/*
 * A Runnable that carries an application context and a day key so that, when it runs, it can push
 * that day's local GPS record through GpsDaySync.
 */
package app.bridge;

import android.content.Context;

import org.json.JSONObject;

public final class GpsDayTask implements Runnable {
    public final int variant;
    public final Context appContext;
    /**
     * The day key is used both to find the local record and as the key it is pushed under.
     */
    public final String docId;

    public GpsDayTask(int variant, Context appContext, String docId) {
        this.variant = variant;
        this.appContext = appContext;
        this.docId = docId;
    }

    @Override
    public void run() {
        // Looks up the local record for the day keyed by docId and pushes it with the flag set to
        // true. Any exception is dropped silently.
        try {
            final String dayKey = docId;
            final JSONObject localObj = GpsDaySync.findLocalDayRecord(appContext, dayKey);
            GpsDaySync.pushDay(appContext, dayKey, localObj, true);
        } catch (Exception ignored) {}
    }
}
