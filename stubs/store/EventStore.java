// Stands in for transport-runtime's persistence.EventStore.
package store;

public interface EventStore {
}
