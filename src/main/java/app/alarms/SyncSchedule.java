package app.alarms;

/**
 * Schedule part of the sync settings (SyncSettings.schedule); it carries no values of its own.
 */
public final class SyncSchedule {
}
