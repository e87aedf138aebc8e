/*
 * Describes one notification action: a title, a PendingIntent, an empty extras Bundle, a fixed
 * resource icon, and generated-reply and showWhen flags that the constructor sets to true. The
 * constructor builds the icon, then works out its type and records the resource id only for type
 * 2. The title passes through ChainedRoot.limitLength before it is stored.
 */
package notification;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import graphics.IconTypeApi28;

import java.lang.reflect.InvocationTargetException;

public final class NotificationAction {
    public final PendingIntent actionIntent;

    /**
     * Starts true and is changed by nothing in this class.
     */
    public boolean allowGeneratedReplies;
    public final Bundle extras;
    public IconCompat icon;
    public final CharSequence title;
    /**
     * Resource id of the icon when its type is 2; otherwise it stays 0.
     */
    public int iconResId;

    public NotificationAction(String title, PendingIntent actionIntent) {
        IconCompat iconCompat = IconCompat.createWithResource(null, "", 2131165271);
        Bundle extras = new Bundle();
        allowGeneratedReplies = true;

        icon = iconCompat;
        int type = iconCompat.mType;
        // When mType is -1, the type is asked of the wrapped object instead. Any reflection failure
        // leaves it at -1.
        if (type == -1) {
            int sdkInt = Build.VERSION.SDK_INT;
            // toIcon gives the platform icon object whose own type is then read, through
            // IconTypeApi28 from API 28 onward.
            Object iconObject = iconCompat.toIcon(null);
            if (sdkInt >= 28) {
                type = IconTypeApi28.getType(iconObject);
            } else {
                // Older platforms only expose the icon type through reflection.
                try {
                    type = (Integer) iconObject.getClass().getMethod("getType", null).invoke(iconObject, null);
                } catch (IllegalAccessException e) {
                    Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    type = -1;
                } catch (InvocationTargetException e) {
                    Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    type = -1;
                } catch (NoSuchMethodException e) {
                    Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
                    type = -1;
                }
            }
        }
        // Only type 2 stores a resource id; any other type, including -1 after a failed lookup,
        // leaves iconResId at 0.
        if (type == 2) {
            this.iconResId = iconCompat.getResId();
        }
        this.title = ChainedRoot.limitLength(title);
        this.actionIntent = actionIntent;
        this.extras = extras;
        this.allowGeneratedReplies = true;
        this.showWhen = true;
    }

    /**
     * Declared after the constructor, but as a final field it is still assigned exactly once
     * inside it.
     */
    public final boolean showWhen;
}
