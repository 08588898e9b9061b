package io.dcloud;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.click.jjyzc.R;

import io.dcloud.feature.uniapp.EntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

/**
 * Does the hosts' part for the tests: the backend stand-in on the setting's port, a page with a
 * UniAarModule on it, a launcher that places pinned widgets, a device with shared storage, and fresh
 * settings for each test.
 */
public abstract class HostSupport {
    protected static final String TOKEN = "demo-token";
    private static BackendServer server;

    protected Application app;
    protected EntryActivity activity;
    protected UniAarModule module;
    protected AppWidgetManager widgets;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            int port = Uri.parse(app.getString(R.string.api_base_url)).getPort();
            server = BackendServer.start(port, Paths.get("stubs/server/data.json"));
        }
        ReflectionHelpers.setStaticField(SpUtils.class, "sp", null);
        ReflectionHelpers.setStaticField(MyAppWidget.class, "token", "");
        ReflectionHelpers.setStaticField(MyAppWidget.class, "vipTime", "");
        ReflectionHelpers.setStaticField(MyAppWidget.class, "bookId", 0L);
        ReflectionHelpers.setStaticField(MyAppWidget.class, "lang", "zh");
        activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        module = new UniAarModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowEnvironment.addExternalDir("emulated/0");
    }

    /** Stops the backend stand-in, so that every request fails; the next test starts it again. */
    protected static void stopBackend() {
        server.stop();
        server = null;
    }

    /** A vipTime an hour ahead, in epoch seconds: only tests pass one. */
    protected static String memberUntilLater() {
        return String.valueOf(System.currentTimeMillis() / 1000 + 3600);
    }

    /** Pins the widget of this type as a page does, then lets the launcher place and update it. */
    protected int pin(int type, Class<? extends AppWidgetProvider> provider, String token, String vipTime, long bookId, String lang) {
        module.doWgtFun(type, token, vipTime, bookId, lang, null);
        ComponentName component = new ComponentName(app, provider);
        int[] ids = widgets.getAppWidgetIds(component);
        int id = ids[ids.length - 1];
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(getMainLooper()).idle();
        return id;
    }

    protected String text(int widgetId, int viewId) {
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    protected boolean shown(int widgetId, int viewId) {
        return shadowOf(widgets).getViewFor(widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds or two seconds have passed. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Gives every request under way the time to answer. */
    protected static void settle() throws InterruptedException {
        waitFor(() -> false);
    }
}
