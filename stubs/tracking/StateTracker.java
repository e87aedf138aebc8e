// Stands in for WorkManager's ConstraintTracker: the current state its listeners are told.
package tracking;

public final class StateTracker {
    public volatile Object currentState;
}
