/*
 * Holds only public fields, with boxed Boolean and Integer instead of primitives, so a value never
 * set can be told apart from false or zero.
 */
package app.alarms;

/**
 * Mutable values that ResolvedConfig copies; unset fields stay null.
 */
public final class ResolvedConfigBuilder {
    public String name;
    public String tag;
    public String label;
    public String detail;
    public Object window;
    public String message;
    public Boolean enabled;
    public Boolean requireNetwork;
    public Boolean tracking;
    public Integer maxRetries;
    public Integer timeoutMillis;
}
