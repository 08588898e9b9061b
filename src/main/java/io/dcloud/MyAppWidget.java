/*
 * Drives a home-screen widget that shows login and membership state and, for a logged-in user, a
 * summary of the selected ledger: total weight, purchase total, market value and gain. onReceive
 * copies the stored token, membership expiry, ledger id and language into static fields, and
 * updateAll reads them when it builds each widget's RemoteViews. A logged-in refresh sends an
 * items request and a ledgers request for each widget. The items callback may also start a quote
 * through showValueAndGain, and all three callbacks edit and push the same RemoteViews. startAlarm
 * re-arms a one-shot alarm 10 s ahead on each refresh, which chains refreshes until onDeleted
 * cancels the pending alarm.
 */
package io.dcloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.click.jjyzc.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppWidget extends AppWidgetProvider {
    /**
     * Action of the alarm broadcast that onReceive reacts to. MyAppWidget2 uses the same string,
     * but its pending intent names its own component, so the two alarms stay distinct.
     */
    public static final String ACTION_WIDGET_UPDATE = "io.dcloud.ACTION_WIDGET_UPDATE";
    public static final String ACTION_WIDGET_INTENT = "io.dcloud.ACTION_WIDGET_INTENT_ADD";
    /**
     * Formats the refresh time shown in tv_time as hours:minutes:seconds in the default locale.
     */
    private static SimpleDateFormat  dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
   /**
    * These settings are cached by onReceive for updateAll and its callbacks. Until onReceive has
    * run in this process they keep these defaults, so token is empty and the logged-out panel is
    * shown.
    */
   private static String token="";
    private static String vipTime="";//会员时间
   /**
    * Id of the ledger whose items and details are shown. It is compared with the ledger id of each
    * item and with each ledger id in the responses.
    */
   private static long bookId=0;
    private static String lang="zh";

    /**
     * Refreshes every widget of this provider, not only appWidgetIds, and then arms the next
     * alarm.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateAll(context);
        startAlarm(context);
    }

    /**
     * Every broadcast to this provider, the alarm included, reloads the cached settings first.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SpUtils.init(context);
        token = SpUtils.getToken();
         vipTime = SpUtils.getVipTime();//会员时间
         bookId = SpUtils.getBookId();
        lang = SpUtils.getLang();
        // The base class turns system broadcasts into onUpdate and onDeleted, which now see the
        // settings just read. Only the custom alarm action is handled below.
        super.onReceive(context, intent);
        // The alarm broadcast refreshes all widgets and re-arms itself, which continues the 10 s
        // chain started in onUpdate.
        if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "widget:wl");
            // The 10 s timeout releases the partial wake lock even if startAlarm throws before
            // release is reached. updateAll catches its own exceptions.
            wl.acquire(10000);
            updateAll(context);
            startAlarm(context);
            wl.release();
        }
    }

    /**
     * Arms one alarm 10 s from now that sends ACTION_WIDGET_UPDATE to this provider. The pending
     * intent is found by request code 100 with the same action and component, and
     * FLAG_UPDATE_CURRENT is set. So a new call replaces any pending alarm instead of adding a
     * second one.
     */
    public static void startAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent updateIntent = new Intent(ACTION_WIDGET_UPDATE);
        updateIntent.setComponent(new ComponentName(context, MyAppWidget.class));

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later require a mutability flag on pending intents. Immutable is enough
        // because nothing fills in this intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flag |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pi = PendingIntent.getBroadcast(context, 100, updateIntent, flag);

        // Without exact-alarm permission an inexact alarm is set for the same time instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pi);
            return;
        }

        // If now is 1,000,000 ms, the alarm fires at 1,010,000 ms, 10 s later. RTC_WAKEUP wakes
        // the device for it.
        long triggerAt = System.currentTimeMillis() + 10000;

        // setExactAndAllowWhileIdle can throw, for example a SecurityException when exact alarms
        // are not permitted. The catch then sets an inexact alarm for the same time.
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (Exception e) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /**
     * Rebuilds the views of every widget of this provider from the cached fields. Each widget gets
     * a fresh RemoteViews, which is pushed once right away and pushed again by the network
     * callbacks as data arrives. An exception in the loop, for example from a non-numeric vipTime,
     * is caught outside it, so the remaining widgets are skipped for this refresh.
     */
    public static void updateAll(Context context) {


        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, MyAppWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            for (int appWidgetId : appWidgetIds) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                String nowTime = dateFormat.format(new Date());
                views.setTextViewText(R.id.tv_time, nowTime);

                // With no token, only lly_nologin is shown. With a token, lly_nologin is hidden
                // and either lly_vip or lly_novip is shown, depending on membership.
                if(TextUtils.isEmpty(token)){
                    views.setViewVisibility(R.id.lly_nologin, View.VISIBLE);
                    views.setViewVisibility(R.id.lly_vip, View.GONE);
                    views.setViewVisibility(R.id.lly_novip, View.GONE);
                }else{
                if(TextUtils.isEmpty(vipTime)){
                    views.setViewVisibility(R.id.lly_novip, View.VISIBLE);
                    views.setViewVisibility(R.id.lly_vip, View.GONE);
                }else{
                    // vipTime is an expiry in epoch seconds, and only a strictly later now counts
                    // as expired. Example: with now at 500 s, "400" shows lly_novip and "500"
                    // still shows lly_vip.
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

                // Tapping llyview opens the app's launcher activity. Request code 0 and the same
                // intent give every widget the same pending intent.
                Intent launchIntent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.llyview, pendingIntent);
                // 更新Widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
                // The push just above puts the time, panels and tap target on screen without
                // waiting for the network. Without a token nothing more is fetched, so that push
                // is the final state for this refresh.
                if(TextUtils.isEmpty(token)){
                    continue;
                }
                // Column labels are chosen by language: "zhHant", "en", or the simplified-Chinese
                // default for any other value. They are set after the first push, so they reach
                // the screen only when a callback below pushes these views again.
                String weightLabel="";
                String priceLabel="";
                String valueLabel="";
                String revenueLabel="";
                if (lang.equals("zhHant")) {
                    weightLabel="總重量(克)";
                    priceLabel="購買總價";
                    valueLabel="預估價值";
                    revenueLabel="預估收益";
                } else if(lang.equals("en")){
                    weightLabel="Total Weight(g)";
                    priceLabel="Total Price";
                    valueLabel="price";
                    revenueLabel="revenue";
                }else{
                    weightLabel="重量(克)";
                    priceLabel="购入总价";
                    valueLabel="预估价值";
                    revenueLabel="预估收益";
                }
                views.setTextViewText(R.id.tv_totalWeight, weightLabel);
                views.setTextViewText(R.id.tv_Total_Price, priceLabel);
                views.setTextViewText(R.id.tv_ygprice, valueLabel);
                views.setTextViewText(R.id.tv_ygrevenue, revenueLabel);
                // Loads the user's items and sums those in ledger bookId. This callback, the
                // ledger callback below and showValueAndGain all modify and push this same views
                // object, so each later push also carries the text the others set before it.
                NetWork.sendItemsRequest(context, token, new OnRequestResultListener() {
                            // Running sums for this one request. Each refresh creates a new
                            // listener, so the sums start at zero.
                            private double totalWeight=0;//重量
                            private double ylprice=0;//购入总价

                            @Override
                            public void onSuccess(ResponseData data) {
                            }

                            @Override
                            public void onSuccessList(ResponseListData data) {
                                Log.d("攒金", "onSuccessList: "+ (data == null ? null : data.getData()));
                                try {
                                    if(data != null){

                                        if (data.getCode() == 1) {
                                            Gson gson=new Gson();
                                            // The payload is round-tripped through Gson into
                                            // ResponseListData.Data, and its data field is then
                                            // parsed again as a list of DataItem.
                                            String jsons=gson.toJson(data.getData());
                                            ResponseListData.Data rdatas = gson.fromJson(jsons,ResponseListData.Data.class);
                                            List<ResponseListData.DataItem> rdatalist = gson.fromJson(rdatas.getData(), new TypeToken<List<ResponseListData.DataItem>>(){}.getType());
                                            ResponseListData.DataItem dataItemcj=null;
                                           // An item counts when its ledger id equals bookId and
                                           // its status is "1". Only counted items with a
                                           // non-empty price and weight add to the sums. Example:
                                           // weights "10.5" and "2" with prices "4000" and "900"
                                           // give 12.50 and 4900.00. A null item is skipped, but a
                                           // non-numeric number throws, and the catch below drops
                                           // the rest of this update.
                                           for(ResponseListData.DataItem value:rdatalist){
                                               if(value != null){
                                               if(value.getLedgers().getId()==bookId){
                                                   if(value.getStatus().equals("1")){
                                                       // The last counted item is kept, and its ledger type
                                                       // picks the quote, even if its own price or weight
                                                       // is empty.
                                                       dataItemcj=value;
                                                       if(!TextUtils.isEmpty(value.getPrice())&&!TextUtils.isEmpty(value.getWeight())){
                                                           totalWeight+=Double.parseDouble(value.getWeight());
                                                           ylprice+=Double.parseDouble(value.getPrice());
                                                       }
                                                   }
                                               }}}
                                           // Formats with two decimals in the default locale.
                                           // These texts go out with the next push.
                                           views.setTextViewText(R.id.tv_weight,String.format("%.2f", totalWeight));
                                           views.setTextViewText(R.id.tv_price,String.format("%.2f",ylprice));
                                           if(dataItemcj!=null){
                                               // The ledger type picks the quote code. Type "2"
                                               // passes the item's getPureGold() where the other
                                               // types pass "22K". A type outside "1" to "5" starts
                                               // no quote and pushes nothing here.
                                               switch (dataItemcj.getLedgers().getType()){
                                                   case "1":
                                                       showValueAndGain(context,"AUTD", "22K",ylprice,totalWeight,appWidgetId,appWidgetManager,views);
                                                       break;
                                                   case "2":
                                                       showValueAndGain(context,"Kjin",dataItemcj.getPureGold(),ylprice,totalWeight,appWidgetId,appWidgetManager,views);
                                                       break;
                                                   case "3":
                                                       showValueAndGain(context,"XPT","22K",ylprice,totalWeight,appWidgetId,appWidgetManager,views);
                                                       break;
                                                   case "4":
                                                       showValueAndGain(context,"AGTD","22K",ylprice,totalWeight,appWidgetId,appWidgetManager,views);
                                                       break;
                                                   case "5":
                                                       showValueAndGain(context,"XAU","22K",ylprice,totalWeight,appWidgetId,appWidgetManager,views);
                                                       // Type "5" relabels the weight column in ounces. The
                                                       // views carrying this label are pushed by a later
                                                       // callback, such as the quote reply.
                                                       String ounceLabel="重量(盎司)";
                                                       if (lang.equals("zhHant")) {
                                                           ounceLabel="總重量(盎司)";
                                                       } else if(lang.equals("en")){
                                                           ounceLabel="Total Weight(oz)";
                                                       }
                                                       views.setTextViewText(R.id.tv_totalWeight, ounceLabel);
                                                       break;
                                               }
                                           }else{

                                               // No counted item in ledger bookId, so all four
                                               // figures show zero. They are pushed right away
                                               // because no quote request follows.
                                               views.setTextViewText(R.id.tv_weight,"0.00");
                                               views.setTextViewText(R.id.tv_price,"0.00");
                                               views.setTextViewText(R.id.tv_prices,"0.00");
                                               views.setTextViewText(R.id.tv_revenue,"0.00");
                                               appWidgetManager.updateAppWidget(appWidgetId, views);
                                           }

                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                // Failures are only logged, and the widget keeps whatever was
                                // pushed last.
                                Log.d("TAG", "onError: " +msg.toString());
                            }
                        });
                //记账当前账本
                NetWork.sendLedgersRequest(context, token, new OnRequestResultListener() {
                            @Override
                            public void onSuccess(ResponseData data) {
                            }

                            // Finds ledger bookId among the user's ledgers and uses it to set the
                            // title, the tv_type background colour and the iv_type badge.
                            @Override
                            public void onSuccessList(ResponseListData data) {

                                try {

                                    if(data != null){
                                        if (data.getCode() == 1) {
                                            Gson gson=new Gson();
                                            String jsons=gson.toJson(data.getData());
                                            ResponseListData.Data rdatas = gson.fromJson(jsons,ResponseListData.Data.class);
                                            List<ResponseListData.Ledgers> rdatalist = gson.fromJson(rdatas.getData(), new TypeToken<List<ResponseListData.Ledgers>>(){}.getType());
                                            ResponseListData.Ledgers ledgers=null;
                                            // If several ledgers share bookId, the last one wins.
                                            for(ResponseListData.Ledgers candidate:rdatalist){
                                                if(candidate.getId()==bookId){
                                                    ledgers=candidate;
                                                }
                                            }
                                            // name keeps "黄金" only when no ledger matches,
                                            // whatever lang is. A matched ledger of an unknown
                                            // type gets an empty badge text.
                                            String name="黄金";
                                            int bgcolor=0;
                                            if(ledgers!=null){
                                                // Color.parseColor throws IllegalArgumentException
                                                // on an unparsable colour string. The catch then
                                                // skips the title, the badge and the push.
                                                bgcolor= Color.parseColor(ledgers.getColor());
                                                views.setTextViewText(R.id.tv_title,ledgers.getName());
                                                views.setInt(R.id.tv_type,"setBackgroundColor",Color.parseColor(ledgers.getColor()));
                                                // Badge text for each type, in simplified Chinese,
                                                // traditional Chinese or English according to lang.
                                                switch (ledgers.getType()){
                                                    case "1":
                                                        name="黄金";
                                                        if (lang.equals("zhHant")) {
                                                            name="黃金";
                                                        } else if(lang.equals("en")){
                                                            name="Gold";
                                                        }
                                                        break;
                                                    case "2":
                                                        name="K金";
                                                        if (lang.equals("zhHant")) {
                                                            name="K金";
                                                        } else if(lang.equals("en")){
                                                            name="K Gold";
                                                        }
                                                        break;
                                                    case "3":
                                                        name="铂金";
                                                        if (lang.equals("zhHant")) {
                                                            name="鉑金";
                                                        } else if(lang.equals("en")){
                                                            name="Platinum";
                                                        }
                                                        break;
                                                    case "4":
                                                        name="白银";
                                                        if (lang.equals("zhHant")) {
                                                            name="白銀";
                                                        } else if(lang.equals("en")){
                                                            name="Silver";
                                                        }
                                                        break;
                                                    case "5":
                                                        name="现货黄金";
                                                        if (lang.equals("zhHant")) {
                                                            name="現貨黃金";
                                                        } else if(lang.equals("en")){
                                                            name="Spot Gold";
                                                        }
                                                        break;
                                                    default:
                                                        name="";
                                                        break;

                                                }
                                            }else{
                                                // No ledger has id bookId, so the badge is yellow
                                                // and the title is "默认账本".
                                                bgcolor=Color.parseColor("#FDC91A");
                                                views.setTextViewText(R.id.tv_title,"默认账本");
                                            }

                                            // WidgetColorUtil draws the badge as a bitmap from
                                            // name and bgcolor, and it is pushed with the rest of
                                            // the views.
                                            Bitmap bitmap = WidgetColorUtil.getRoundedTextBitmap(context, name, bgcolor);
                                            views.setImageViewBitmap(R.id.iv_type, bitmap);
                                            appWidgetManager.updateAppWidget(appWidgetId, views);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                Log.d("TAG", "onError: " +msg.toString());
                            }
                        });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests the quote for code and type, then shows market value (weight × price) and gain
     * (value − ylprice) on the given widget.
     */
    private static void showValueAndGain(Context context,String code,String type,double ylprice,double weight,int appWidgetId,AppWidgetManager appWidgetManager,RemoteViews remoteViews){
        // 150 and 1 are passed as given. The reply is handled in onSuccess.
        NetWork.sendQuoteRequest(context, 150,code, 1, type, new OnRequestResultListener() {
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
                        // The payload is serialised back to JSON with Gson so that org.json can
                        // read the nested data.price. Example: weight 12.5, price 500 and ylprice
                        // 4900 show 6250.00 as value and 1350.00 as gain. A missing key throws
                        // JSONException, which is logged and leaves the figures unchanged.
                        String jsons=gson.toJson(rdata);
                        // 将对象转换为JSONObject
                        JSONObject jsonObject = new JSONObject(jsons);

                        // 获取嵌套的data对象
                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        // 获取price值
                        double price = dataObject.getDouble("price");
                        // Gain is negative when the purchase total exceeds the market value, e.g.
                        // 12.5 × 300 − 4900 = −1150.00.
                        double realGain=weight*price-ylprice;
                        remoteViews.setTextViewText(R.id.tv_prices,String.format("%.2f", weight*price));
                        remoteViews.setTextViewText(R.id.tv_revenue,String.format("%.2f",realGain));
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String msg) {
                Log.d("TAG", "onError: " +msg.toString());
            }
        });
    }

    /**
     * Cancels the refresh alarm whenever any widget of this provider is removed. The lookup
     * rebuilds the action, component and request code 100 that startAlarm uses. FLAG_NO_CREATE
     * only looks up an existing pending intent and returns null when there is none, and any
     * exception is caught and logged.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        try {
            int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(context, 100, new Intent(context, MyAppWidget.class).setAction(ACTION_WIDGET_UPDATE), flags);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
