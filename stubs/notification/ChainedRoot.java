// Stands in for androidx.core NotificationCompat.Builder.limitCharSequenceLength; hands on to it.
package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

final class ChainedRoot extends NotificationCompat.Builder {
    private ChainedRoot() {
        super((Context) null, (String) null);
    }

    static CharSequence limitLength(CharSequence text) {
        return limitCharSequenceLength(text);
    }
}
