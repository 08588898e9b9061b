/*
 * Exposes methods to the uni-app JavaScript side through UniJSMethod, all run on the UI thread.
 * They cover file download with a storage-permission check, push SDK setup with a user alias, and
 * adding or refreshing the home-screen widgets. The widget methods write token, VIP expiry, book
 * id and language into SpUtils, which the widget providers such as MyAppWidget6 read on their next
 * refresh; nothing here redraws a widget directly. Results reach JavaScript only through
 * invokeCallback, and only from the push registration path. The module's context is cast to
 * Activity in several places, so it must be one.
 */
package io.dcloud;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.common.UPushNotificationChannel;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.umeng.AppSigning;
import io.dcloud.umeng.NotificationPermissionUtil;
import io.dcloud.umeng.PushHelper;

public class UniAarModule extends UniModule {

    // 日志标签
    private static final String TAG = "UniAarModule";

    /**
     * Downloads only when storage access is already granted: on API 30+ that means all-files
     * access, and earlier the check in FileUtils. Otherwise only the permission request is made
     * and the download is not retried, so JavaScript has to call again. callback is never invoked.
     */
    @UniJSMethod(uiThread = true)
    public void downloadExcel(String url, UniJSCallback callback) {
        Log.i(TAG, "downloadExcel: " + url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                FileUtils.downloadExcel(mUniSDKInstance.getContext(), url);
            } else {
                FileUtils.requestAllPermission(mUniSDKInstance.getContext(), (Activity) mUniSDKInstance.getContext());
            }
        } else {
            if (FileUtils.checkStoragePermission(mUniSDKInstance.getContext())) {
                FileUtils.downloadExcel(mUniSDKInstance.getContext(), url);
            } else {
                FileUtils.requestAllPermission(mUniSDKInstance.getContext(), (Activity) mUniSDKInstance.getContext());
            }
        }
    }

    /**
     * Logs the signing hashes, asks for notification permission, pre-initialises the push SDK,
     * then queues the full init on the main looper.
     */
    @UniJSMethod(uiThread = true)
    public void initUmeng(String user_id, UniJSCallback callback) {
        String md5 = AppSigning.getMD5(mUniSDKInstance.getContext());
        String sha256 = AppSigning.getSHA256(mUniSDKInstance.getContext());
        String sha1 = AppSigning.getSha1(mUniSDKInstance.getContext());

        Log.i("获取签名MD5值   ", md5);
        Log.i("获取签名sha1值   ", sha1);
        Log.i("获取签名shA256 值   ", sha256);

        NotificationPermissionUtil.requestNotificationPermission((Activity) mUniSDKInstance.getContext());
        UMConfigure.setLogEnabled(true);

        // 预初始化友盟SDK
        UMConfigure.preInit(mUniSDKInstance.getContext(), "YOUR_UMENG_APPKEY", "jjyzc_Android");

        // post only queues the Runnable, so init runs after this method returns and after addAlias
        // below has already been called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UniAarModule.init(user_id, mUniSDKInstance.getContext(), callback);
            }
        });
        PushAgent mPushAgent = PushAgent.getInstance(mUniSDKInstance.getContext());

        // 以用户ID作为别名，类型为"user_id"
        String alias = user_id;
        String type = "user_id";
        // The user id is used as the alias under type "user_id". Only success is logged; a failure
        // is silent.
        mPushAgent.addAlias(alias, type, new UPushAliasCallback() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                if (isSuccess) {
                    Log.d("UPushDemo", "别名设置成功：" + alias);
                }
            }
        });
    }

    /**
     * Full SDK init followed by device registration. onSuccess reports user_id and deviceToken
     * back through callback, and onFailure reports the code and description. The PushHelper calls
     * at the end run right after register returns, whichever callback comes later.
     */
    public static void init(String user_id, Context context, UniJSCallback callback) {
        // 友盟初始化
        UMConfigure.init(context, "YOUR_UMENG_APPKEY", "jjyzc_Android", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");

        UPushNotificationChannel.getDefaultMode(context);
        UPushNotificationChannel.getSilenceMode(context);

        PushAgent instance = PushAgent.getInstance(context);
        instance.register(new UPushRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                Log.i("UPushDemo", "deviceToken: " + deviceToken);
                // setPackage limits this broadcast to the one named package. It is sent before the
                // result goes back to JavaScript.
                Intent intent = new Intent("com.click.xst.action.UPDATE_STATUS");
                intent.setPackage("com.click.xst");
                context.sendBroadcast(intent);
                JSONObject data = new JSONObject();
                data.put("user_id", user_id);
                data.put("deviceToken", deviceToken);
                invokeCallback(callback, true, "推送注册成功", data);
                // onAppStart is called only after a successful registration.
                PushAgent.getInstance(context).onAppStart();
            }

            @Override
            public void onFailure(String code, String desc) {
                Log.e("UPushDemo", "register failed! code:" + code + ",desc:" + desc);
                invokeCallback(callback, false, "推送注册失败: " + code + ", " + desc);
            }
        });

        PushHelper.setting(context, instance);

        PushHelper.registerDevicePush(context);
    }


    @UniJSMethod(uiThread = true)
    public void doWgtFun(int type, String token, String vipTime, long bookId, String lang, UniJSCallback callback) {
        // Types 1–6 select MyAppWidget through MyAppWidget6, and any other value falls back to
        // MyAppWidget, as for 1. On API 33+ each branch first opens the background-permission
        // screens, then stores the values and asks the launcher to pin the chosen widget.
        switch (type) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget.class, true, token, vipTime, bookId, lang, callback);
                return;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget2.class, true, token, vipTime, bookId, lang, callback);
                return;
            case 3:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget3.class, true, token, vipTime, bookId, lang, callback);
                return;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget4.class, true, token, vipTime, bookId, lang, callback);
                return;
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget5.class, true, token, vipTime, bookId, lang, callback);
                return;
            case 6:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget6.class, true, token, vipTime, bookId, lang, callback);
                return;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    openXiaomiPermission(mUniSDKInstance.getContext());
                }
                requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget.class, true, token, vipTime, bookId, lang, callback);
                return;
        }
    }

    /**
     * Acts only on devices that isXiaomiDevice matches. It opens the auto-start settings through a
     * vendor action, then, if the app is not yet exempt from battery optimisation, the system
     * request to exempt it. Any exception, such as no activity for the vendor action, shows a
     * toast instead, and the battery request is skipped if the first launch failed.
     */
    private void openXiaomiPermission(Context context) {
        boolean isXiaomi = isXiaomiDevice();
        try {
            if (isXiaomi) {
                boolean ignoringBatteryOptimizations = isIgnoringBatteryOptimizations(context);
                Intent intent = new Intent();
                intent.setAction("miui.intent.action.OP_AUTO_START");
                context.startActivity(intent);
                if (!ignoringBatteryOptimizations) {
                    intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, "请手动开启后台权限", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reports whether the system already exempts this package from battery optimisation;
     * openXiaomiPermission uses it to skip the exemption request.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    // 判断是否为小米系列机型
    public static boolean isXiaomiDevice() {
        // Either the manufacturer or the brand matching one of the two names, ignoring case, is
        // enough.
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // 检查常见的小米品牌关键词
        return "Xiaomi".equalsIgnoreCase(manufacturer)
                || "Redmi".equalsIgnoreCase(manufacturer)
                || "Xiaomi".equalsIgnoreCase(brand)
                || "Redmi".equalsIgnoreCase(brand);
    }

    /**
     * Always stores the four values first, even when no pin is requested. Every widget picks them
     * up on its next update. Pinning needs openPin, API 26+ and launcher support. The user
     * confirms the pin in the launcher, and callback is never invoked here.
     */
    public void requestAddWidget(Context context, Class<?> receiverClass, boolean openPin, String token, String vipTime, long bookId, String lang, UniJSCallback callback) {
        // Stores through the module's own context rather than the context argument. init only
        // creates the store while it is still null.
        SpUtils.init(mUniSDKInstance.getContext());
        SpUtils.setToken(token);
        SpUtils.setVipTime(vipTime);
        SpUtils.setBookId(bookId);
        SpUtils.setLang(lang);

// 检查系统版本是否支持直接请求添加小部件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName myProvider = new ComponentName(context, receiverClass);
            // 确认桌面支持固定小部件（通常需要Android 8.0及以上）
            if (openPin && appWidgetManager.isRequestPinAppWidgetSupported()) {
                appWidgetManager.requestPinAppWidget(myProvider, null, null);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void upWgtFun(String token, String vipTime, long bookId, String lang, UniJSCallback callback) {
        Log.d("upWgtFun    l", vipTime + "     " + bookId + "     " + lang);
        requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget.class, false, token, vipTime, bookId, lang, callback);
        requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget2.class, false, token, vipTime, bookId, lang, callback);
        requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget3.class, false, token, vipTime, bookId, lang, callback);
        requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget4.class, false, token, vipTime, bookId, lang, callback);
        requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget5.class, false, token, vipTime, bookId, lang, callback);
        requestAddWidget(mUniSDKInstance.getContext(), MyAppWidget6.class, false, token, vipTime, bookId, lang, callback);
    }


    @UniJSMethod(uiThread = true)
    public void taobaoLogin(UniJSCallback callback) {
        MyApplicationUtil.setInstance(mUniSDKInstance.getContext());
    }

    /**
     * Shorthand without data, used for the registration failure.
     */
    private static void invokeCallback(UniJSCallback callback, boolean success, String message) {
        invokeCallback(callback, success, message, null);
    }

    /**
     * A null callback makes this a no-op. Otherwise it builds {success, message}, adds data only
     * when it is non-null, and invokes callback. If building the object throws a fastjson
     * JSONException, callback gets a plain error string instead of an object.
     */
    private static void invokeCallback(UniJSCallback callback, boolean success, String message, JSONObject data) {
        if (callback == null) return;

        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("message", message);
            if (data != null) {
                result.put("data", data);
            }
            callback.invoke(result);
        } catch (JSONException e) {
            callback.invoke("回调处理失败");
            Log.e(TAG, "回调处理失败: " + e.getMessage());
        }
    }
}
