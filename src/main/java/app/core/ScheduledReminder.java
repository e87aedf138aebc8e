/*
 * An immutable value holding one computed reminder; all four fields are final and set only by the
 * constructor.
 */
package app.core;

/**
 * The next alarm for one event: which occurrence fires, how many days before the event, and when.
 */
public final class ScheduledReminder {
    public final String eventId;
    public final String occurrenceKey;
    public final int daysBefore;
    public final long triggerAt;

    public ScheduledReminder(String eventId, String occurrenceKey, int daysBefore, long triggerAt) {
        this.eventId = eventId;
        this.occurrenceKey = occurrenceKey;
        this.daysBefore = daysBefore;
        this.triggerAt = triggerAt;
    }
}
