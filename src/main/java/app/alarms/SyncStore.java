package app.alarms;

/**
 * Store part of the sync settings (SyncSettings.store); it carries no values of its own.
 */
public final class SyncStore {
}
