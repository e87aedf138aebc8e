/*
 * Static helper that sets a Notification.Builder's extras Bundle and returns the same builder for
 * chaining.
 */
package notification;

import android.app.Notification;
import android.os.Bundle;

public abstract class NotificationExtrasApi {
  public static Notification.Builder applyExtras(Notification.Builder builder, Bundle extras) {
    return builder.setExtras(extras);
  }
}
