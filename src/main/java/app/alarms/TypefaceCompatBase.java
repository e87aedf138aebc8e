/*
 * Abstract typeface base: subclasses build typefaces from families and font info, while shared
 * code loads a resource through a temporary file and picks the font that best matches a style.
 */
package app.alarms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import J0.y3;

public abstract class TypefaceCompatBase {
  public abstract Typeface createFromFontFamilyFiles(Context context, n.f_2 family, Resources resources, int style);

  public abstract Typeface createFromFontInfo(Context context, t.g_2[] fonts, int style);

  public TypefaceCompatBase() {
    new ConcurrentHashMap<>();
  }

  /**
   * Returns null when y3.d yields no file, y3.b reports failure, or loading throws a
   * RuntimeException; once a file is obtained, it is deleted on every path.
   */
  public Typeface createFromResourceFile(Context context, Resources resources, int id, String path, int style) {
    File tmpFile = y3.d(context);
    if (tmpFile == null) {
      return null;
    } else {
      try {
        if (y3.b(tmpFile, resources, id)) {
          return Typeface.createFromFile(tmpFile.getPath());
        }
        return null;
      } catch (RuntimeException ignore) {
        return null;
      } finally {
        tmpFile.delete();
      }
    }
  }

  public t.g_2 findBestFont(int flags, t.g_2[] fonts) {
    new t0.g_2(10);
    int requestedWeight = (flags & 1) == 0 ? 400 : 700;
    boolean requestedItalic = (flags & 2) != 0;
    t.g_2 ret = null;
    int bestScore = Integer.MAX_VALUE;
    for (t.g_2 font : fonts) {
      // Example for flags 3 (weight 700, italic): c 600 with matching d scores 200, while c 700
      // with the other d scores 1 and wins. Ties keep the earlier font, and an empty array yields
      // null.
      int score = Math.abs(font.c - requestedWeight) * 2;
      score += font.d == requestedItalic ? 0 : 1;
      if (ret == null || bestScore > score) {
        ret = font;
        bestScore = score;
      }
    }
    return ret;
  }
}
