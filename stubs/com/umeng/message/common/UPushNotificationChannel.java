/*
 * Stand-in for Umeng's push SDK (the served 6.0.1 lacks this class): makes the notification
 * channels that push messages are shown in.
 */
package com.umeng.message.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class UPushNotificationChannel {

    public static NotificationChannel getDefaultMode(Context context) {
        return channel(context, "upush_default", "推送通知", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getSilenceMode(Context context) {
        return channel(context, "upush_silence", "静默通知", NotificationManager.IMPORTANCE_LOW);
    }

    private static NotificationChannel channel(Context context, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return channel;
    }
}
