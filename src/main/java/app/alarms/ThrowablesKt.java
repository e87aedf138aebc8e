/*
 * Adds a suppressed throwable after null checks, skipping self-suppression, which
 * Throwable.addSuppressed rejects with an exception.
 */
package app.alarms;

/** Throwable helpers. */
public abstract class ThrowablesKt {
  public static void addSuppressed(Throwable th, Throwable exception) {
    java.util.Objects.requireNonNull(th, "<this>");
    java.util.Objects.requireNonNull(exception, "exception");
    if (th != exception) {
      th.addSuppressed(exception);
    }
  }
}
