package app.alarms;

/** Throwable helpers. */
public abstract class ThrowablesKt {
  public static void addSuppressed(Throwable th, Throwable exception) {
    z1.h_2.e(th, "<this>");
    z1.h_2.e(exception, "exception");
    // A throwable is never attached to itself; the pair is passed on only when they differ.
    if (th != exception) {
      t1.c.a.a(th, exception);
    }
  }
}
