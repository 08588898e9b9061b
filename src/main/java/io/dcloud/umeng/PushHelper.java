package io.dcloud.umeng;

import android.content.Context;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;

/**
 * Push settings and registration, run once UMConfigure.init has run.
 */
public class PushHelper {
    private static final String TAG = "PushHelper";

    /**
     * Shows push notifications while the app is in the foreground too.
     */
    public static void setting(Context context, PushAgent agent) {
        agent.setNotificationOnForeground(true);
    }

    /**
     * Registers this device for push and logs the answer.
     */
    public static void registerDevicePush(Context context) {
        PushAgent.getInstance(context).register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.i(TAG, "device registered: " + deviceToken);
            }

            @Override
            public void onFailure(String code, String desc) {
                Log.e(TAG, "device registration failed: " + code + ", " + desc);
            }
        });
    }
}
