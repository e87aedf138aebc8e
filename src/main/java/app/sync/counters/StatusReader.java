/*
 * Reads an integer status per field, either plainly or forced with a prepaid flag.
 */
package app.sync.counters;

import android.content.Context;

public interface StatusReader {
    int readStatus(Context context, String energyField);
    int readStatusForced(Context context, String energyField, boolean prepaid);
}
