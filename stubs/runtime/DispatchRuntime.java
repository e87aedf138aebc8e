// Stands in for transport-runtime's TransportRuntime (its class name names the logger).
package runtime;

public final class DispatchRuntime {
}
