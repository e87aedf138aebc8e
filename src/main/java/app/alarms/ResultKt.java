/*
 * Wraps a non-null throwable in n1.d_2, and throwOnFailure rethrows the throwable held in such a
 * wrapper; any other object passes through silently.
 */
package app.alarms;

public abstract class ResultKt {
  public static final n1.d_2 createFailure(Throwable exception) {
    java.util.Objects.requireNonNull(exception, "exception");
    return new n1.d_2(exception);
  }

  public static final void throwOnFailure(Object obj) {
    if (obj instanceof n1.d_2) {
      // The outer throw is never reached; it satisfies flow analysis.
      throw ResultKt.<RuntimeException>sneakyThrow(((n1.d_2) obj).b);
    }
  }

  /** Rethrows any throwable, checked or not, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
