// Stands in for kotlin.jvm.internal.Intrinsics (parameter-is-null message and stack-trace trimming).
package checks;

import java.util.Arrays;

public final class NullChecks {
    /** Names the method that received null: frame 3 is the caller of the method that calls this. */
    public static String parameterMessage(String paramName) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack[Math.min(3, stack.length - 1)];
        return "Parameter specified as non-null is null: method " + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + paramName;
    }

    /** Drops the frames up to and including the last one of the named class. */
    public static <T extends Throwable> T trimStackTrace(T throwable, String classNameToDrop) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (classNameToDrop.equals(stack[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }
}
