/*
 * Immutable result of a ResolvedConfigBuilder: the constructor copies each builder field once, so
 * reassigning builder fields afterwards does not change this object.
 */
package app.alarms;

public final class ResolvedConfig {
    public final String detail;
    public final Boolean enabled;
    public final String label;
    public final String message;
    public final Integer maxRetries;
    public final String name;
    public final Boolean requireNetwork;
    public final String tag;
    public final Boolean tracking;
    public final Integer timeoutMillis;
    public final TimeWindow window;

    public ResolvedConfig(ResolvedConfigBuilder builder) {
        this.name = builder.name;
        this.tag = builder.tag;
        this.label = builder.label;
        this.detail = builder.detail;
        // The cast throws ClassCastException during construction if the builder's window holds
        // anything but a TimeWindow.
        this.window = (TimeWindow) builder.window;
        this.message = builder.message;
        this.enabled = builder.enabled;
        this.requireNetwork = builder.requireNetwork;
        this.tracking = builder.tracking;
        this.maxRetries = builder.maxRetries;
        this.timeoutMillis = builder.timeoutMillis;
    }
}
