/*
 * Drives a home-screen widget that shows a localized title, one of three panels (login, buy
 * membership, member) chosen from stored preferences, the refresh time and a spot-gold price
 * fetched over the network. onUpdate and each ACTION_WIDGET_UPDATE broadcast both run updateAll
 * and then startAlarm. startAlarm arms a one-shot alarm that sends that same broadcast about 10
 * seconds later, so the widget keeps refreshing itself in a loop. updateAll reads token, VIP
 * expiry and language from SpUtils, which UniAarModule writes. onDeleted cancels the pending alarm
 * by rebuilding a PendingIntent with the same request code 100 and a matching intent.
 */
package io.dcloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.click.jjyzc.R;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 现货黄金小部件实现类
 */
public class MyAppWidget6 extends AppWidgetProvider {
    public static final String ACTION_WIDGET_INTENT = "io.dcloud.ACTION_WIDGET_INTENT_ADD";
    /**
     * Action of the self-addressed alarm broadcast. The broadcast PendingIntents in
     * scheduleNextUpdate, startAlarm and onDeleted all use it with request code 100, so they refer
     * to one alarm slot.
     */
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    /**
     * Shared formatter for the refresh stamp: month 3, day 7 at 14:05 renders as "03/07 14:05".
     * The pattern fixes month/day order whatever the locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Refreshes at once, then arms the alarm; every later refresh arrives through onReceive.
        updateAll(context);
        startAlarm(context);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still routes the framework widget actions to onUpdate and onDeleted;
        // only the custom action is handled below.
        super.onReceive(context, intent);
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            // 持有唤醒锁并执行更新
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the views are rebuilt and the
            // alarm is re-armed. The 10-second timeout bounds how long it can be held.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
            wl.acquire(10000); // 最多持有10秒
            updateAll(context);
            // Re-arming is what keeps the cycle going, because each alarm fires only once.
            startAlarm(context);
            wl.release();
        }
    }




    /**
     * Arms the same alarm slot as startAlarm, with the same action, component and request code,
     * but 30 seconds ahead and with RTC, which does not wake the device. Because the
     * PendingIntents compare equal, a call replaces an alarm set by startAlarm rather than adding
     * a second one.
     */
    private void scheduleNextUpdate(Context context) {
        try {
            // 创建更新意图
            Intent intent = new Intent(context, MyAppWidget6.class);
            intent.setAction(ACTION_WIDGET_UPDATE);

            // 创建PendingIntent，添加FLAG_IMMUTABLE标志
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    100,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 设置30秒后执行
            long triggerTime = System.currentTimeMillis() + (30 * 1000);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // 检查是否有定时精确闹钟权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13及以上需要检查精确闹钟权限
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC,
                            triggerTime,
                            pendingIntent
                    );
                } else {
                    // 无权限时使用普通闹钟
                    alarmManager.setAndAllowWhileIdle(
                            AlarmManager.RTC,
                            triggerTime,
                            pendingIntent
                    );
                }
            } else {
                // Android 12及以下直接使用精确闹钟
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC,
                        triggerTime,
                        pendingIntent
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 启动定时任务
     *
     * @param context 上下文
     */
    public static void startAlarm(Context context) {
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent. Repeated calls
        // therefore move the single alarm instead of stacking alarms. RTC_WAKEUP wakes the device
        // when it fires.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_WIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, MyAppWidget6.class));
        // API 31 (S) and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
        // only there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 13+ without exact-alarm permission an inexact alarm is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !alarmManager.canScheduleExactAlarms()) {
            // 没有精确闹钟权限时使用普通闹钟
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pendingIntent);
            return;
        }
        long triggerTime = System.currentTimeMillis() + (10 * 1000);
        try {
            // If the exact alarm throws, for example a SecurityException when exact alarms are not
            // permitted, the catch falls back to an inexact alarm with the same trigger time.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } catch (Exception e) {
            // 降级处理，使用普通闹钟
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }


    /**
     * 更新所有小部件实例
     *
     * @param context 上下文
     */
    public static void updateAll(Context context) {
        // The whole loop sits inside one try, so an exception while handling one instance stops
        // the instances after it.
        try {
            // init must come before the getters, because SpUtils keeps its store in a static field
            // that stays null until the first init.
            SpUtils.init(context);
            String token = SpUtils.getToken();
            String vipTime = SpUtils.getVipTime();
            String lang = SpUtils.getLang();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppWidget6.class));

            for (int appWidgetId : appWidgetIds) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout6);
                String sTitle = "现货黄金";
                // "zhHant" gives the traditional Chinese title and "en" the English one. Any other
                // value, including the empty default from getLang, keeps the simplified Chinese
                // title.
                if (lang.equals("zhHant")) {
                    sTitle = "現貨黃金";
                } else if (lang.equals("en")) {
                    sTitle = "Spot Gold";
                }
                views.setTextViewText(R.id.tv_title, sTitle);
                // 未登录或VIP已过期 显示登录或购买会员
                if (TextUtils.isEmpty(token)) {
                    // 显示登录按钮视图
                    views.setViewVisibility(R.id.lly_nologin, View.VISIBLE);
                    views.setViewVisibility(R.id.lly_vip, View.GONE);
                    views.setViewVisibility(R.id.lly_novip, View.GONE);
                } else {
                    // 检查VIP状态
                    if (TextUtils.isEmpty(vipTime)) {
                        // 显示购买会员视图
                        views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                        views.setViewVisibility(R.id.lly_vip, View.GONE);
                    } else {
                        // vipTime is compared as epoch seconds, hence the division. With now =
                        // 2000 and vipTime "1500", 2000 > 1500 shows the buy panel; equal values
                        // still count as valid. A non-numeric vipTime throws
                        // NumberFormatException, which the outer catch swallows.
                        long nowTime = System.currentTimeMillis() / 1000;
                        if (nowTime > Long.parseLong(vipTime)) {
                            // 显示购买会员视图
                            views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                            views.setViewVisibility(R.id.lly_vip, View.GONE);
                        } else {
                            views.setViewVisibility(R.id.lly_novip, View.GONE);
                            views.setViewVisibility(R.id.lly_vip, View.VISIBLE);
                        }
                    }
                    // 隐藏登录视图
                    views.setViewVisibility(R.id.lly_nologin, View.GONE);
                }
                // The stamp is set on every pass, so it shows when the last refresh ran, not when
                // the price was quoted.
                views.setTextViewText(R.id.tv_time, dateFormat.format(new Date()));
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // A tap opens the app's launch activity. Request code 0 and the same intent make
                // every instance share this PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.llyview, pendingIntent);
                // The first push shows title, state, time and the tap that opens the app at once.
                // The price arrives later in the callback, which pushes the same RemoteViews again.
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // 调用接口
                NetWork.sendQuoteRequest(context, 150, "XAU", 1, "22K", new OnRequestResultListener() {
                    @Override
                    public void onSuccess(ResponseData response) {
                        Log.d("XAU", "onSuccess: " + response.toString());
                        try {
                            // Only code 1 counts as success. The payload goes through Gson into
                            // org.json to read data.price; a price of 2345.678 is shown as
                            // "2345.68", formatted in the default locale. A missing "data" or
                            // "price" throws JSONException, which is printed, and the price stays
                            // unset.
                            if (response.getCode() == 1) {
                                Object dataObject = response.getData();
                                String dataJsonString = new Gson().toJson(dataObject);
                                JSONObject jsonObject = new JSONObject(dataJsonString);
                                JSONObject data = jsonObject.getJSONObject("data");
                                double price = data.getDouble("price");
                                views.setTextViewText(R.id.tv_price, String.format("%.2f", price));
                                // 更新widget
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccessList(ResponseListData response) {
                    }

                    @Override
                    public void onError(String error) {
                        // Errors are only logged; the instance keeps the views pushed before the
                        // request.
                        Log.d("TAG", "onError: " + error.toString());
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs when any instance is removed and cancels the one alarm that all instances share.
     * FLAG_NO_CREATE only looks up an existing PendingIntent and never creates one.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        try {
            Intent intent = new Intent(context, MyAppWidget6.class).setAction(ACTION_WIDGET_UPDATE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    100,
                    intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
