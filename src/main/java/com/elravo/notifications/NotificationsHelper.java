/*
 * Static hooks, kept through code shrinking by @Keep, that give notification code the activity
 * class to open and the small and large icon resources.
 */
package com.elravo.notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import com.elravo.cloudraiders.IntLog;
import com.elravo.cloudraiders.SDLActivity;
import com.elravo.cloudraiders.R;

@Keep
public class NotificationsHelper {
    @Keep
    public static Class<?> GetMainActivityClass() {
        return SDLActivity.class;
    }

    @Keep
    public static Bitmap GetMainActivityNotificationIconLarge(Context context) {
        // A decode failure is logged and null returned, so callers must cope with no large icon.
        try {
            return (BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        } catch (Exception e) {
            IntLog.d("GIAds", "NotificationsHelper: GetMainActivityNotificationIconLarge failed: " + e.getMessage());
            return null;
        }
    }

    @Keep
    public static int GetMainActivityNotificationIcon() {
        return R.drawable.notif_icon;
    }
}
