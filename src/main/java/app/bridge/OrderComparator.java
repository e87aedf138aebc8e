/*
 * Compares values by the mode in kind: 0 orders ReminderOccurrence by trigger time, 1 orders JSON
 * objects by arrivedAt with missing treated as 0, any other value orders byte arrays. Each cast
 * assumes the caller passes the matching type.
 */
package app.bridge;

import java.util.Comparator;

import org.json.JSONObject;

public final class OrderComparator implements Comparator {
    public final int kind;

    public OrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0: {
                ReminderOccurrence a = (ReminderOccurrence) first;
                ReminderOccurrence b = (ReminderOccurrence) second;
                return Long.compare(a.epochMillis, b.epochMillis);
            }
            case 1: {
                JSONObject a = (JSONObject) first;
                JSONObject b = (JSONObject) second;
                return Long.compare(a.optLong("arrivedAt", 0L), b.optLong("arrivedAt", 0L));
            }
            // Shorter arrays sort first; equal lengths compare signed bytes in turn, so 0x80
            // (-128) sorts before 0x01.
            default: {
                byte[] a = (byte[]) first;
                byte[] b = (byte[]) second;
                if (a.length != b.length) {
                    return a.length - b.length;
                }
                for (int i = 0; i < a.length; i++) {
                    if (a[i] != b[i]) return a[i] - b[i];
                }
                return 0;
            }
        }
    }
}
