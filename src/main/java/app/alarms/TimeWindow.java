package app.alarms;

/**
 * Time window of a resolved config (ResolvedConfig.window); it carries no values of its own.
 */
public final class TimeWindow {
}
