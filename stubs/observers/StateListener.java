// Stands in for WorkManager's ConstraintListener.onConstraintChanged(state).
package observers;

public interface StateListener {
    void onStateChanged(Object state);
}
