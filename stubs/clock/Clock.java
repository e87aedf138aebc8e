// Stands in for transport-runtime's time.Clock.
package clock;

public interface Clock {
}
