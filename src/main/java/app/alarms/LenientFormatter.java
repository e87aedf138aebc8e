package app.alarms;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LenientFormatter {
    /**
     * Replaces each "%s", in order, with the next argument's text. All arguments are converted
     * first and written back into objArr, so afterwards the caller's array holds strings.
     */
    public static String format(String str, Object... objArr) {
        int length = objArr.length;
        for (int i = 0; i < length; i++) {
            Object arg = objArr[i];
            String text;
            if (arg == null) {
                text = "null";
            } else {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    // A throwing toString is logged and shown as a marker, so one bad argument
                    // does not fail the whole message.
                    String description = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings")
                            .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for ".concat(description), e);
                    text = "<" + description + " threw " + e.getClass().getName() + ">";
                }
            }
            objArr[i] = text;
        }
        // Capacity guess is the template length plus 16 chars per argument; a 20-char template
        // with 2 args gives 52.
        int length2 = str.length() + (length * 16);
        StringBuilder sb = new StringBuilder(length2);
        int i2 = 0;
        int i3 = 0;
        int length3;
        while (true) {
            length3 = objArr.length;
            if (i2 >= length3) {
                break;
            }
            int indexOf = str.indexOf("%s", i3);
            if (indexOf == -1) {
                break;
            }
            sb.append(str, i3, indexOf);
            sb.append(objArr[i2]);
            i3 = indexOf + 2;
            i2++;
        }
        // Appends the text after the last used placeholder; any surplus "%s" stays literal.
        sb.append(str, i3, str.length());
        // Arguments without a matching placeholder are appended in brackets.
        if (i2 < length3) {
            sb.append(" [");
            sb.append(objArr[i2]);
            for (int i4 = i2 + 1; i4 < objArr.length; i4++) {
                sb.append(", ");
                sb.append(objArr[i4]);
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
