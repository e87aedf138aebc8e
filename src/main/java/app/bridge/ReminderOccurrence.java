/*
 * Immutable record of one reminder firing: days before the event, trigger epoch millis and
 * occurrence key.
 */
package app.bridge;

public final class ReminderOccurrence {
    public final String key;
    public final int daysBefore;
    public final long epochMillis;

    public ReminderOccurrence(int daysBefore, long epochMillis, String key) {
        this.key = key;
        this.daysBefore = daysBefore;
        this.epochMillis = epochMillis;
    }
}
