/*
 * Static helper that sets whether a Notification.Builder shows its timestamp and returns the
 * builder.
 */
package notification;

import android.app.Notification;

public abstract class NotificationShowWhenApi {
  public static Notification.Builder applyShowWhen(Notification.Builder builder, boolean showWhen) {
    return builder.setShowWhen(showWhen);
  }
}
