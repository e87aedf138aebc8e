/*
 * Wipes every stored value in the ambient GPS preferences file; a null context does nothing.
 */
package app.bridge;

import android.content.Context;

public abstract class AmbientGpsPrefs {
    public static void clearAmbientGps(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences("solvaren-gps-ambient", 0).edit().clear().apply();
    }
}
