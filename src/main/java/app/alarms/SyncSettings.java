/*
 * Groups the config, schedule and store taken from a SettingsHolder, casting each one so that a
 * field of the wrong type throws ClassCastException in the constructor.
 */
package app.alarms;

import app.data.SettingsHolder;

public final class SyncSettings {
    public final ResolvedConfig config;
    public final SyncSchedule schedule;
    public final SyncStore store;

    public SyncSettings(SettingsHolder holder) {
        this.config = (ResolvedConfig) holder.config;
        this.schedule = (SyncSchedule) holder.schedule;
        this.store = (SyncStore) holder.store;
    }
}
