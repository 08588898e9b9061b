/*
 * Stand-in for Umeng's push SDK (the served 6.0.1 lacks this API). Nothing leaves the machine:
 * registration answers with a device token made from this app and device, and aliases are kept here.
 */
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PushAgent {
    private static PushAgent instance;

    private Context context;
    private final Map<String, String> aliases = new HashMap<>();
    private boolean notificationOnForeground = true;
    private boolean appStarted;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * This stub answers synchronously, before register returns; the Umeng SDK calls back later,
     * after its servers answer, so code that relies on that ordering behaves differently here.
     */
    public void register(UPushRegisterCallback callback) {
        if (!UMConfigure.isInit()) {
            callback.onFailure("-1", "UMConfigure.init has not run");
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + "/" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : hash) {
                token.append(String.format("%02x", b));
            }
            callback.onSuccess(token.toString());
        } catch (NoSuchAlgorithmException e) {
            callback.onFailure("-2", e.getMessage());
        }
    }

    public void addAlias(String alias, String type, UPushAliasCallback callback) {
        if (alias == null || alias.isEmpty()) {
            callback.onMessage(false, "alias is empty");
            return;
        }
        aliases.put(type, alias);
        callback.onMessage(true, "alias " + type + " = " + alias);
    }

    public void setNotificationOnForeground(boolean show) {
        notificationOnForeground = show;
    }

    public void onAppStart() {
        appStarted = true;
    }
}
