// Stands in for androidx.work.impl.model.WorkSpec as the request builder fills it: initial delay (g), interval (h)
// and flex (i) in milliseconds, and the log tag (y).
package a0;

import androidx.work.Logger;

public final class o_2 {
    public static final String y = Logger.tagWithPrefix("WorkSpec");

    public long g;
    public long h;
    public long i;
}
