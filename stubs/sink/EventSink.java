// Stands in for transport-runtime's BackendRegistry.
package sink;

public interface EventSink {
}
