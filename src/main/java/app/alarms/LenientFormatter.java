/*
 * Builds a message from a template and arguments so that a failing toString cannot escape. Every
 * argument is first turned into text, placeholders are then filled from left to right, and any
 * arguments left over are listed at the end.
 */
package app.alarms;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LenientFormatter {
    /**
     * Replaces each "%s", in order, with the next argument's text. All arguments are converted
     * first and written back into args, so afterwards the caller's array holds strings.
     */
    public static String format(String template, Object... args) {
        int length = args.length;
        for (int i = 0; i < length; i++) {
            Object arg = args[i];
            String text;
            // null becomes "null". A toString exception is logged at WARNING and replaced by a
            // marker such as "<Foo@1a threw java.lang.IllegalStateException>", built from the
            // class name and the identity hash in hex.
            if (arg == null) {
                text = "null";
            } else {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    String description = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for ".concat(description), e);
                    text = "<" + description + " threw " + e.getClass().getName() + ">";
                }
            }
            args[i] = text;
        }
        // Starting size only; allows 16 characters per argument, and the builder grows if the text
        // is longer.
        int capacity = template.length() + (length * 16);
        StringBuilder sb = new StringBuilder(capacity);
        int argIndex = 0;
        int templateStart = 0;
        int argCount;
        // The loop ends at whichever runs out first, arguments or placeholders; templateStart then
        // points past the two characters of the last placeholder used.
        while (true) {
            argCount = args.length;
            if (argIndex >= argCount) {
                break;
            }
            int placeholder = template.indexOf("%s", templateStart);
            if (placeholder == -1) {
                break;
            }
            sb.append(template, templateStart, placeholder);
            sb.append(args[argIndex]);
            templateStart = placeholder + 2;
            argIndex++;
        }
        // The rest of the template, including any unfilled "%s", is copied verbatim: format("a %s
        // b %s", "x") gives "a x b %s".
        sb.append(template, templateStart, template.length());
        // Arguments without a matching placeholder are appended in brackets.
        if (argIndex < argCount) {
            sb.append(" [");
            sb.append(args[argIndex]);
            for (int i = argIndex + 1; i < args.length; i++) {
                sb.append(", ");
                sb.append(args[i]);
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
