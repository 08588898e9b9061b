/*
 * Asks for POST_NOTIFICATIONS only from Android 13 and only when it is not yet granted; the answer
 * arrives in the activity's onRequestPermissionsResult under REQUEST_CODE.
 */
package io.dcloud.umeng;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The notification permission that push messages need from Android 13.
 */
public class NotificationPermissionUtil {
    /**
     * Differs from FileUtils.REQUEST_STORAGE, so the two answers can be told apart.
     */
    public static final int REQUEST_CODE = 1002;

    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }
}
