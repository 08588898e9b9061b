/*
 * Fills every placed instance of this widget with a title in the stored language ("Silver Price"
 * in English), a panel chosen from the stored login and VIP state, the refresh time and a price
 * from the network. An alarm that renews itself keeps the widget current. onUpdate and each alarm
 * broadcast in onReceive call updateAll to redraw and then startAlarm to arm one broadcast about
 * 10 seconds ahead; each alarm fires only once, so this re-arming forms the refresh loop. The
 * alarm is one PendingIntent keyed by request code 100 and this class as component, which
 * scheduleNextUpdate also builds and onDeleted cancels.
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
 * Implementation of App Widget functionality.
 */


public class MyAppWidget5 extends AppWidgetProvider {

    // 广播常量
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    public static final String ACTION_WIDGET_INTENT = "io.dcloud.ACTION_WIDGET_INTENT_ADD";
    /**
     * Static, so a single formatter serves every updateAll call; it gives month/day and 24-hour
     * hour:minute in the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());

    /**
     * updateAll looks up all instance ids of this provider itself, so the ids given here go only
     * to super; startAlarm then starts the refresh loop.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);     // 首次更新
        startAlarm(context);   // 启动闹钟
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // MyAppWidget3 and MyAppWidget4 use the same action string, but startAlarm names this
        // class as the component, so this branch gets only this provider's own alarm.
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            // 强制唤醒 CPU 防止休眠
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
            // The timeout releases the lock by itself if the work below never returns; release
            // below does so sooner in the normal case.
            wl.acquire(10 * 1000L); // 持有锁10秒

            updateAll(context);     // 执行更新
            // Each alarm fires once, so re-arming after the update is what produces the next
            // refresh about 10 seconds on.
            startAlarm(context);   // 重置闹钟
            wl.release();
        }
    }

    /**
     * Same action, component and request code as startAlarm, so FLAG_UPDATE_CURRENT yields the
     * same PendingIntent and this alarm replaces any pending one, 30 seconds ahead instead of 10.
     * RTC, unlike RTC_WAKEUP, does not wake a sleeping device.
     */
    private void scheduleNextUpdate(Context context) {
        try {
            // 创建唯一广播
            Intent intent = new Intent(context, MyAppWidget5.class);
            intent.setAction(ACTION_WIDGET_UPDATE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    100, // 保持相同的 RequestCode
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 强制刷新闹钟（覆盖旧闹钟）
            long triggerTime = System.currentTimeMillis() + 30 * 1000;
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // From API 33 the exact-alarm permission is checked, and setAndAllowWhileIdle lets the
            // system defer delivery without it; below 33 a refusal lands in the catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 检查是否有权限使用精确闹钟
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC, triggerTime, pendingIntent);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC, triggerTime, pendingIntent);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, triggerTime, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 启动定时刷新闹钟
    public static void startAlarm(Context context) {
        // Schedules one exact wake-up broadcast 10 seconds out. On API 33+ without exact-alarm
        // permission it schedules an inexact one instead.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_WIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, MyAppWidget5.class)); // 绑定到具体组件
        // Request code 100 plus this component identify one PendingIntent, so FLAG_UPDATE_CURRENT
        // reuses it and each call replaces the pending alarm rather than adding one.
        // FLAG_IMMUTABLE is added only from API 31, which requires a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 100,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Android 13+ 精确闹钟权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!am.canScheduleExactAlarms()) {
                // Inexact: the system may deliver later than 10 seconds; return skips the exact
                // path.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 1000, pendingIntent);
                return;
            }
        }
        long triggerTime = System.currentTimeMillis() + 10 * 1000; // 10秒后执行
        try {
            // 使用 RTC_WAKEUP 确保唤醒 CPU
            am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
            );
        } catch (Exception e) {
            // Any exception from the exact call, such as a SecurityException where exact alarms
            // are not allowed, falls back to an inexact alarm at the same time.
            am.set(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
            );
        }
    }


    /**
     * Static so a Context suffices. Stored values are read once, then each instance gets its own
     * RemoteViews. Any exception outside the price callback ends the whole loop, so instances
     * after the failing one keep their old look.
     */
    public static void updateAll(Context context) {
        try {
            SpUtils.init(context);
            String token = SpUtils.getToken();
            String vipTime = SpUtils.getVipTime();

            String lang = SpUtils.getLang();
            // 获取小部件管理器和所有小部件 ID
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, MyAppWidget5.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // 遍历所有小部件
            for (int appWidgetId : appWidgetIds) {
                // 创建 RemoteViews 对象（每个小部件独立）
                RemoteViews views = new RemoteViews(
                        context.getPackageName(),
                        R.layout.widget_layout5
                );
                // Only "zhHant" and "en" change the title; any other value, including empty, keeps
                // Simplified Chinese. A null lang would throw in equals and end the update.
                String title = "白银价格";
                // 语言切换
                if (lang.equals("zhHant")) {
                    title = "白銀價格";
                } else if (lang.equals("en")) {
                    title = "Silver Price";
                } else {
                    title = "白银价格";
                }
                views.setTextViewText(R.id.tv_title, title);

                // 更新显示内容
                if (TextUtils.isEmpty(token)) {
                    // 未登录状态
                    views.setViewVisibility(R.id.lly_nologin, View.VISIBLE);
                    views.setViewVisibility(R.id.lly_vip, View.GONE);
                    views.setViewVisibility(R.id.lly_novip, View.GONE);
                } else {
                    if (TextUtils.isEmpty(vipTime)) {
                        // 无VIP状态
                        views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                        views.setViewVisibility(R.id.lly_vip, View.GONE);
                    } else {
                        long currentTimeSeconds = System.currentTimeMillis() / 1000;
                        // vipTime is an expiry in epoch seconds that must be strictly passed: with
                        // now at 1000, "999" shows lly_novip while "1000" still shows lly_vip. A
                        // non-numeric value throws NumberFormatException into the outer catch.
                        if (currentTimeSeconds > Long.parseLong(vipTime)) {
                            // VIP过期
                            views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                            views.setViewVisibility(R.id.lly_vip, View.GONE);
                        } else {
                            // VIP有效
                            views.setViewVisibility(R.id.lly_novip, View.GONE);
                            views.setViewVisibility(R.id.lly_vip, View.VISIBLE);
                        }
                    }
                    // Both logged-in branches hide the login prompt, so exactly one of the three
                    // panels is visible.
                    views.setViewVisibility(R.id.lly_nologin, View.GONE);
                }

                views.setTextViewText(R.id.tv_time, dateFormat.format(new Date()));
                // 先更新一次界面
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // The layout was pushed just above, before the request, so title, panel and time
                // appear even without a quote. The listener captures this iteration's views and
                // appWidgetId.
                NetWork.sendQuoteRequest(context, 150, "AGTD", 1, "22K", new OnRequestResultListener() {
                    @Override
                    public void onSuccess(ResponseData data) {
                        // 添加日志输出
                        Log.d("TAG", "onSuccess: " + data.toString());
                        try {
                            if (data.getCode() == 1) {
                                Object dataObj = data.getData();
                                // getData is untyped, so Gson converts it back to JSON and
                                // org.json reparses it to reach data.price.
                                String jsonStr = new Gson().toJson(dataObj);
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                double price = dataObject.getDouble("price");
                                // Two decimals in the default locale, so 456.789 shows as
                                // "456.79".
                                views.setTextViewText(R.id.tv_price, String.format("%.2f", price));
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }
                        } catch (JSONException e) {
                            // A missing data object or a non-numeric price ends here; it is only
                            // logged and no price is shown.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onSuccessList(ResponseListData data) {


                    }

                    @Override
                    public void onError(String message) {
                        // 添加日志输出
                        Log.d("TAG", "onError: " + message.toString());

                    }
                });
                // 设置点击事件
                Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Request code 0 and the same launch intent for every instance mean all share one
                // PendingIntent.
                PendingIntent mainPendingIntent = PendingIntent.getActivity(
                        context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.llyview, mainPendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, views);

            }
        } catch (Exception e) {
            // 记录致命错误
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        try {
            // The intent matches startAlarm's by action and component, and FLAG_NO_CREATE looks up
            // the PendingIntent without creating it; if none exists it yields null, and any
            // exception from cancel is caught and printed.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    100,
                    new Intent(context, MyAppWidget5.class).setAction(ACTION_WIDGET_UPDATE),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
