// Stands in for androidx.core ResourcesCompat.FontCallback.onFontRetrieved(typeface).
package text;

import android.graphics.Typeface;

public interface FontTarget {
    void applyTypeface(Typeface typeface);
}
