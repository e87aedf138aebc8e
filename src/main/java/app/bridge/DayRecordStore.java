package app.bridge;

/**
 * The store of GPS days: the current day in prefs solvaren-gps-store and the route_points table,
 * finished days in the archive, deleted days as tombstones.
 */
public final class DayRecordStore {
    private DayRecordStore() {}

    // --- part 1: day data, archive and answers for the page ---

    // --- part 2: recording fixes, places, visits, vehicle sessions and questions ---
}
