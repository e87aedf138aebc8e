// Stands in for transport-runtime's Scheduler interface.
package scheduling;

public interface Dispatcher {
}
