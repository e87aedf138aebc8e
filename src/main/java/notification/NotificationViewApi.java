/*
 * Static wrappers that each pass one argument to a single Notification or Notification.Action
 * builder setter and return that builder, so calls can chain. They cover generated replies, the
 * custom content views for normal, expanded and heads-up layouts, and remote input history.
 */
package notification;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationViewApi {
  public static Notification.Action.Builder applyAllowGeneratedReplies(Notification.Action.Builder builder, boolean allowGeneratedReplies) {
    return builder.setAllowGeneratedReplies(allowGeneratedReplies);
  }

  public static Notification.Builder applyCustomBigContentView(Notification.Builder builder, RemoteViews contentView) {
    return builder.setCustomBigContentView(contentView);
  }

  public static Notification.Builder applyCustomContentView(Notification.Builder builder, RemoteViews contentView) {
    return builder.setCustomContentView(contentView);
  }

  public static Notification.Builder applyCustomHeadsUpContentView(Notification.Builder builder, RemoteViews contentView) {
    return builder.setCustomHeadsUpContentView(contentView);
  }

  public static Notification.Builder applyRemoteInputHistory(Notification.Builder builder, CharSequence[] text) {
    return builder.setRemoteInputHistory(text);
  }
}
