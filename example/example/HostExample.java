/*
 * Runs a scripted walk through the module's JS methods, the placed widgets and the plugin
 * functions, printing each answer instead of asserting it. The run starts a local backend on the
 * port of api_base_url so that NetWork and FileUtils reach it. It then pins and updates the six
 * widget providers, fires one scheduled alarm, calls the plugin functions and stops the server.
 * Answers from background threads reach the test only when the main looper is idled, which is why
 * every asynchronous step is followed by idle.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.click.jjyzc.R;
import com.google.gson.Gson;

import io.dcloud.MyAppWidget;
import io.dcloud.MyAppWidget2;
import io.dcloud.MyAppWidget3;
import io.dcloud.MyAppWidget4;
import io.dcloud.MyAppWidget5;
import io.dcloud.MyAppWidget6;
import io.dcloud.MyApplicationUtil;
import io.dcloud.UniAarModule;
import io.dcloud.feature.uniapp.EntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSCallback;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import uts.sdk.modules.goldWidget.ExportFileToFilesOptionsJSONObject;
import uts.sdk.modules.goldWidget.IndexKt;
import uts.sdk.modules.goldWidget.SaveGoldWidgetConfigOptionsJSONObject;

/**
 * The example: does the uni-app host's part (a page calling the module's JS methods and the UTS
 * plugin's functions) and the launcher's (placing the pinned widgets), with Robolectric as Android
 * and the backend stand-in serving the data file. It is a member of no test run; README says how to
 * start it. It never makes a future vipTime, so the widgets show the non-member panel.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Index type - 1 maps a doWgtFun type from 1 to 6 onto its provider, so the order of this
     * array must follow the type numbers; type 3, for example, is MyAppWidget3.
     */
    private static final Class<?>[] WIDGETS = {MyAppWidget.class, MyAppWidget2.class, MyAppWidget3.class,
            MyAppWidget4.class, MyAppWidget5.class, MyAppWidget6.class};
    /**
     * Turns plugin results and callback arguments into JSON text for printing.
     */
    private static final Gson GSON = new Gson();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records the widgets the launcher has placed and renders their
     * views; getAppWidgetIds and describe both read it.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    @Test
    public void run() throws Exception {
        // Each setting can be overridden on the command line, as with -Dexample.bookId=7; a
        // non-numeric bookId makes Long.parseLong throw before anything starts.
        String token = System.getProperty("example.token", "demo-token");
        long bookId = Long.parseLong(System.getProperty("example.bookId", "1"));
        String lang = System.getProperty("example.lang", "zh");
        String base = app.getString(R.string.api_base_url);
        // The base URL must carry an explicit port, because Uri.getPort gives -1 when it has none.
        BackendServer server = BackendServer.start(Uri.parse(base).getPort(),
                Paths.get(System.getProperty("example.data", "stubs/server/data.json")));

        // Without pin support doWgtFun only stores the settings and no widget is placed, as the
        // module tests show.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Gives the device a shared-storage root, so the public Downloads folder that
        // downloadExcel writes into resolves under it.
        ShadowEnvironment.addExternalDir("emulated/0");
        EntryActivity page = Robolectric.buildActivity(EntryActivity.class).setup().get();
        UniAarModule module = new UniAarModule();
        // The module reaches the page through this instance; the screens and permission requests
        // it starts are read back from the page's shadow below.
        module.mUniSDKInstance = new UniSDKInstance(page);

        System.out.println("== JS methods of UniAarModule");
        for (int type = 1; type <= 6; type++) {
            module.doWgtFun(type, token, "", bookId, lang, callback("doWgtFun(" + type + ")"));
            // The count is read straight after the call, because the launcher shadow places a
            // pinned widget at once.
            System.out.println("doWgtFun(" + type + "): stored, launcher asked to pin " + WIDGETS[type - 1].getSimpleName()
                    + " (pinned: " + widgets.getAppWidgetIds(new ComponentName(app, WIDGETS[type - 1])).length + ")");
        }
        module.upWgtFun(token, "", bookId, lang, callback("upWgtFun"));
        module.initUmeng("user-1", callback("initUmeng"));
        // The 300 ms give the asynchronous answers of upWgtFun and initUmeng time to arrive and be
        // posted to the main looper.
        idle(300);

        allFilesAccess(false);
        module.downloadExcel(base + "ledger.csv", callback("downloadExcel"));
        // The page's shadow hands back the activity that downloadExcel started when access was
        // refused; if no activity was started it gives null and the next line fails.
        Intent asked = shadowOf(page).getNextStartedActivity();
        System.out.println("downloadExcel without access opens: " + asked.getAction() + " " + asked.getDataString());
        allFilesAccess(true);
        module.downloadExcel(base + "ledger.csv", callback("downloadExcel"));
        // Each idle(1) is a single 10 ms pass, so this waits about three seconds at most for the
        // toast that FileUtils posts after the background download ends.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle(1);
        }
        System.out.println("downloadExcel with access tells: " + ShadowToast.getTextOfLatestToast());
        module.taobaoLogin(callback("taobaoLogin"));
        System.out.println("taobaoLogin: MyApplicationUtil keeps " + MyApplicationUtil.getInstance());

        System.out.println("== Widgets, as the launcher places them (token " + token + ", bookId " + bookId + ", lang " + lang + ")");
        for (Class<?> provider : WIDGETS) {
            ComponentName component = new ComponentName(app, provider);
            // Sends the update broadcast as a launcher does, with the provider's placed ids, so
            // that each provider draws and requests its data.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets.getAppWidgetIds(component)));
        }
        // 1500 ms gives 151 passes, time for the widgets' NetWork requests to answer and redraw.
        idle(1500);
        for (Class<?> provider : WIDGETS) {
            for (int id : widgets.getAppWidgetIds(new ComponentName(app, provider))) {
                System.out.println(provider.getSimpleName() + " #" + id + ": " + describe(id));
            }
        }
        // Requires that at least one widget has scheduled an alarm; the earliest is taken, and its
        // PendingIntent's saved intent names the provider it targets.
        ShadowAlarmManager.ScheduledAlarm tick = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        ComponentName ticked = shadowOf(tick.operation).getSavedIntent().getComponent();
        // Firing the alarm delivers its intent, so only the widgets of that one provider are
        // redrawn and printed below.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(tick);
        idle(1500);
        for (int id : widgets.getAppWidgetIds(ticked)) {
            System.out.println("after one alarm tick, " + ticked.getShortClassName() + " #" + id + ": " + describe(id));
        }

        System.out.println("== UTS plugin uts.sdk.modules.goldWidget");
        // An options object with no fields set shows what the plugin does with defaults.
        System.out.println("saveConfigByJs: " + GSON.toJson(IndexKt.saveConfigByJs(new SaveGoldWidgetConfigOptionsJSONObject())));
        System.out.println("getStateByJs: " + GSON.toJson(IndexKt.getStateByJs()));
        System.out.println("syncNowByJs: " + IndexKt.syncNowByJs() + ", refreshInstalledWidgetTargetsCacheByJs: "
                + IndexKt.refreshInstalledWidgetTargetsCacheByJs() + ", getDebugTextByJs: \"" + IndexKt.getDebugTextByJs()
                + "\", clearDebugLogsByJs: " + IndexKt.clearDebugLogsByJs());
        ExportFileToFilesOptionsJSONObject export = new ExportFileToFilesOptionsJSONObject();
        export.setSourcePath("/storage/emulated/0/Download/ledger.csv");
        // The fail and complete callbacks print their first argument, whichever outcome the export
        // reaches.
        export.setFail(jsFunction("exportFileToFilesByJs fail"));
        export.setComplete(jsFunction("exportFileToFilesByJs complete"));
        IndexKt.exportFileToFilesByJs(export);
        // Passing null checks how the plugin answers when it gets no options at all.
        System.out.println("configureUmengPushByJs: " + GSON.toJson(IndexKt.configureUmengPushByJs(null)));
        System.out.println("syncUmengPushAliasByJs: " + GSON.toJson(IndexKt.syncUmengPushAliasByJs("user-1", "user_id")));
        System.out.println("getUmengPushStateByJs: " + GSON.toJson(IndexKt.getUmengPushStateByJs()));
        System.out.println("onUmengPushMessageByJs: " + GSON.toJson(IndexKt.onUmengPushMessageByJs(jsFunction("push message"))));
        // Stops the backend so that its port is free for the next run.
        server.stop();
    }

    private static UniJSCallback callback(String method) {
        return data -> System.out.println(method + " callback: " + data);
    }

    /**
     * The returned callback prints only its first argument, so it must be invoked with at least
     * one; it returns null to the caller.
     */
    private static UTSCallback jsFunction(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                System.out.println(name + ": " + GSON.toJson(args[0]));
                return null;
            }
        };
    }

    private void allFilesAccess(boolean granted) {
        // MODE_ERRORED makes the all-files-access app op count as refused for this app's uid, and
        // MODE_ALLOWED as granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Runs the main looper for about this many milliseconds, while requests answer. */
    private static void idle(int millis) throws InterruptedException {
        // millis / 10 + 1 passes: idle(1) makes one pass, idle(300) 31 and idle(1500) 151. The
        // sleep before each pass gives background threads time to post before the queue is run.
        for (int i = 0; i < millis / 10 + 1; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String describe(int id) {
        View view = shadowOf(widgets).getViewFor(id);
        // The member panel is checked before the non-member one; when neither shows, the widget is
        // reported as not logged in. Both ids must be in the layout, or visible throws.
        String panel = visible(view, R.id.lly_vip) ? "member" : visible(view, R.id.lly_novip) ? "not a member" : "not logged in";
        StringBuilder text = new StringBuilder("[" + panel + "] " + text(view, R.id.tv_title) + " " + text(view, R.id.tv_time));
        // Pairs of label id and value id. A pair is printed only when its value view exists, and a
        // missing label prints as "price"; a layout with tv_price but no tv_Total_Price adds ",
        // price" and then the price text.
        int[][] fields = {{R.id.tv_totalWeight, R.id.tv_weight}, {R.id.tv_Total_Price, R.id.tv_price},
                {R.id.tv_ygprice, R.id.tv_prices}, {R.id.tv_ygrevenue, R.id.tv_revenue}};
        for (int[] field : fields) {
            if (view.findViewById(field[1]) != null) {
                String label = view.findViewById(field[0]) != null ? text(view, field[0]) : "price";
                text.append(", ").append(label).append(" ").append(text(view, field[1]));
            }
        }
        return text.toString();
    }

    private static boolean visible(View view, int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
