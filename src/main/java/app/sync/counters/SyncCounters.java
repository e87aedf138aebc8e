/*
 * Mutable success, failure and skip tallies, each starting at zero.
 */
package app.sync.counters;

public final class SyncCounters {
    public int successCount = 0;
    public int failCount = 0;
    public int skippedCount = 0;
}
