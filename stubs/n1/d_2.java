// Stands in for kotlin.Result.Failure: the failure value holding its exception in b.
package n1;

import java.io.Serializable;

/**
 * Unlike Kotlin's Failure, it does not override equals or hashCode.
 */
public final class d_2 implements Serializable {
    public final Throwable b;

    public d_2(Throwable exception) {
        this.b = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + b + ")";
    }
}
