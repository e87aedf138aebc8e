/*
 * Contract for building SyncCounters from a context, a field name and a StatusReader.
 */
package app.sync.counters;

import android.content.Context;

public interface CounterLoader {
    SyncCounters loadCounters(Context context, String money1Field, StatusReader statusReader);
}
