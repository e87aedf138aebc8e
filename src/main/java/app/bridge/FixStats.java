/*
 * Plain mutable holder of fix timing values, a validity flag and a count.
 */
package app.bridge;

public final class FixStats {
    public long durationMs;
    public long timeMs;
    public long lastTimeMs;
    public boolean valid;
    public int count;
}
