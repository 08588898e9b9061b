/*
 * Drives a second home-screen widget that shows login and membership state, a localised title, the
 * refresh time and one quoted price. updateAll reads the token, membership expiry and language
 * from SpUtils on each call. It pushes the views right away, then pushes them again with the price
 * when the quote reply arrives. As in MyAppWidget, onUpdate and each alarm broadcast call
 * updateAll and then startAlarm, which re-arms a one-shot alarm 10 s ahead, and onDeleted cancels
 * it.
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

public class MyAppWidget2 extends AppWidgetProvider {

    /**
     * Same action string as MyAppWidget. The pending intent also names this provider's component,
     * so the two alarms do not replace each other.
     */
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    public static final String ACTION_WIDGET_INTENT = "io.dcloud.ACTION_WIDGET_INTENT_ADD";
    private static final String WORK_NAME = "widget_work";

    /**
     * Shows the refresh time as month/day hours:minutes in the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);
        startAlarm(context);
    }
    /**
     * super.onReceive turns widget system broadcasts into onUpdate and onDeleted, and only the
     * alarm action is handled below. Settings are read inside updateAll, not here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
            // The 10 s timeout releases the partial wake lock even if startAlarm throws before
            // release is reached.
            wl.acquire(10000);
            updateAll(context);
            startAlarm(context);
            wl.release();
        }
    }

    private void scheduleNextUpdate(Context context) {
        try {
            Intent intent = new Intent(context, MyAppWidget2.class);
            intent.setAction(ACTION_WIDGET_UPDATE);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }

            long triggerTime = System.currentTimeMillis() + (1 * 1000);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, pendingIntent);

            PendingIntent exactIntent = PendingIntent.getBroadcast(context, 100, intent, flag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !alarmManager.canScheduleExactAlarms()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, exactIntent);
                return;
            }
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, exactIntent);

        } catch (Exception e) {
            // 异常处理
            e.printStackTrace();
        }
    }

    /**
     * Same scheme as MyAppWidget.startAlarm: request code 100 and FLAG_UPDATE_CURRENT replace any
     * pending alarm of this component. Without exact-alarm permission on Android 13 and later, an
     * inexact alarm is set instead. An exception from the exact call also falls back to an inexact
     * alarm. All three set the alarm 10 s ahead.
     */
    public static void startAlarm(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent updateIntent = new Intent(ACTION_WIDGET_UPDATE);
        updateIntent.setComponent(new ComponentName(context, MyAppWidget2.class));

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flag |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pi = PendingIntent.getBroadcast(context, 100, updateIntent, flag);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pi);
            return;
        }

        long triggerAt = System.currentTimeMillis() + 10000;

        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (Exception e) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /**
     * Builds each widget of this provider: title by lang, panels by token and vipTime, then the
     * time and tap target, followed by one push. A quote reply later adds the price. A non-numeric
     * vipTime throws, and the catch outside the loop skips the remaining widgets.
     */
    public static void updateAll(Context context) {

        try {
            SpUtils.init(context);
            String token = SpUtils.getToken();
            String vipTime = SpUtils.getVipTime();//会员时间
            String lang = SpUtils.getLang();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, MyAppWidget2.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            for (int appWidgetId : appWidgetIds) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);
                String title="黄金价格";
                // "zhHant" and "en" pick their own titles, and any other lang keeps the
                // simplified-Chinese default.
                if (lang.equals("zhHant")) {
                    title="金價預警";
                } else if(lang.equals("en")){
                    title="Gold Price Alert";
                }
                views.setTextViewText(R.id.tv_title,title);
                if(TextUtils.isEmpty(token)){
                    views.setViewVisibility(R.id.lly_nologin, View.VISIBLE);
                    views.setViewVisibility(R.id.lly_vip, View.GONE);
                    views.setViewVisibility(R.id.lly_novip, View.GONE);
                }else{
                    if(TextUtils.isEmpty(vipTime)){
                        views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                        views.setViewVisibility(R.id.lly_vip, View.GONE);
                    }else{
                        // Expiry in epoch seconds, and a value equal to now still counts as
                        // member. Example: with now at 500 s, "500" shows lly_vip and "499" shows
                        // lly_novip.
                        if(System.currentTimeMillis() / 1000 > Long.parseLong(vipTime)) {
                            // 会员已过期
                            views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                            views.setViewVisibility(R.id.lly_vip, View.GONE);
                        }else{
                            views.setViewVisibility(R.id.lly_novip, View.GONE);
                            views.setViewVisibility(R.id.lly_vip, View.VISIBLE);
                        }
                    }
                    views.setViewVisibility(R.id.lly_nologin, View.GONE);
                }



                String nowTime = dateFormat.format(new Date());
                views.setTextViewText(R.id.tv_time, nowTime);
                // The click handler is set before the push, so a tap opens the app even when the
                // price request fails.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.llyview, pendingIntent);
                // 更新Widget
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // Unlike MyAppWidget, the quote is requested even without a token, with the fixed
                // arguments "AUTD" and "22K". The callback writes into this widget's own views and
                // pushes them.
                NetWork.sendQuoteRequest(context, 150,"AUTD", 1, "22K", new OnRequestResultListener() {

                    @Override
                    public void onSuccessList(ResponseListData data) {
                    }

                    @Override
                    public void onSuccess(ResponseData data) {
                        Log.d("TAG", "onSuccess: " +data.toString());
                        try {
                            // 检查返回码
                            if (data.getCode() == 1) {
                                // 获取data对象
                                Object rdata = data.getData();
                                Gson gson=new Gson();
                                // Round-trips the payload through Gson so that org.json can read
                                // data.price. The price is shown with two decimals in the default
                                // locale, e.g. 512.3 as 512.30. A JSONException is logged and the
                                // widget keeps its first push.
                                String jsons=gson.toJson(rdata);
                                // 将对象转换为JSONObject
                                JSONObject jsonObject = new JSONObject(jsons);

                                // 获取嵌套的data对象
                                JSONObject dataObject = jsonObject.getJSONObject("data");

                                // 获取price值
                                double price = dataObject.getDouble("price");
                                views.setTextViewText(R.id.tv_price, String.format("%.2f", price));
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String msg) {
                        // Failures are only logged.
                        Log.d("TAG", "onError: " +msg.toString());
                    }
                });


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancels this provider's alarm whenever any widget is removed. The pending intent is looked
     * up with the action, component and request code 100 that startAlarm uses. FLAG_NO_CREATE
     * avoids creating one, and exceptions are caught and logged.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        try {
            int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(context, 100, new Intent(context, MyAppWidget2.class).setAction(ACTION_WIDGET_UPDATE), flags);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
