// Stands in for ML Kit's per-library inference logger: logs each recognition's outcome and time to
// the Android log.
package K0;

import android.util.Log;

public final class W7 {

    private final String libraryName;

    W7(String libraryName) {
        this.libraryName = libraryName;
    }

    public void logRun(long elapsedMs, Exception error) {
        if (error == null) {
            Log.i("ReceiptOcr", libraryName + " read the image in " + elapsedMs + " ms");
        } else {
            Log.w("ReceiptOcr", libraryName + " failed after " + elapsedMs + " ms", error);
        }
    }
}
