// Stands in for androidx.core TypefaceCompatUtil (temp font file, copy of a resource); hands on to it.
package J0;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.graphics.TypefaceCompatUtil;

import java.io.File;

public final class y3 {
    public static File d(Context context) {
        return TypefaceCompatUtil.getTempFile(context);
    }

    public static boolean b(File file, Resources resources, int id) {
        return TypefaceCompatUtil.copyToFile(file, resources, id);
    }
}
