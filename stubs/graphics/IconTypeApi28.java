// Stands in for androidx.core IconCompat.Api28Impl.getType: the type of a platform Icon.
package graphics;

import android.graphics.drawable.Icon;

public final class IconTypeApi28 {
    public static int getType(Object icon) {
        return ((Icon) icon).getType();
    }
}
