/*
 * A mutable holder with three untyped fields, all null until assigned.
 */
package app.data;

/**
 * Raw parts of the sync settings; SyncSettings casts each one to its type.
 */
public final class SettingsHolder {
    public Object config;
    public Object schedule;
    public Object store;
}
