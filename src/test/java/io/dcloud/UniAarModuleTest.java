/*
 * Tests the module's JS methods on the host that HostSupport builds. Each test calls one method
 * and checks its effects: stored settings through SpUtils, placed widgets through the
 * AppWidgetManager shadow, screens and permission requests started on the page, toasts and
 * broadcasts. Asynchronous answers are awaited with waitFor. Some tests change the manufacturer or
 * SDK_INT to reach other branches.
 */
package io.dcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.click.jjyzc.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UniAarModuleTest extends HostSupport {

    /**
     * The launcher shadow adds one id for each accepted pin request, so this counts the pins made
     * so far for the provider.
     */
    private int placed(Class<?> provider) {
        return widgets.getAppWidgetIds(new ComponentName(app, provider)).length;
    }

    /** What the user chose on the all-files-access screen. */
    private void allFilesAccess(boolean granted) {
        // MODE_ERRORED stands for the user refusing access on that screen and MODE_ALLOWED for
        // granting it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void doWgtFunStoresTheSettingsAndPinsTheWidgetOfItsType() {
        Class<?>[] providers = {MyAppWidget.class, MyAppWidget2.class, MyAppWidget3.class,
                MyAppWidget4.class, MyAppWidget5.class, MyAppWidget6.class};
        for (int type = 1; type <= 6; type++) {
            // bookId is passed as the type itself, so each pass can check that the latest call's
            // settings overwrote the previous ones.
            module.doWgtFun(type, "t" + type, "1700000000", type, "en", null);
            assertEquals(1, placed(providers[type - 1]));
            assertEquals("t" + type, SpUtils.getToken());
            assertEquals(type, SpUtils.getBookId());
        }
        // Type 9 lies outside 1 to 6, and the test expects it to pin a second MyAppWidget, to
        // store the empty vipTime as "" and to keep the language "zhHant" as given.
        module.doWgtFun(9, "t9", "", 9, "zhHant", null);
        assertEquals(2, placed(MyAppWidget.class));
        assertEquals("", SpUtils.getVipTime());
        assertEquals("zhHant", SpUtils.getLang());
    }

    @Test
    public void withoutPinSupportDoWgtFunOnlyStoresTheSettings() {
        // With pinning unsupported no widget is placed, but the settings are still written.
        shadowOf(widgets).setRequestPinAppWidgetSupported(false);
        module.doWgtFun(2, TOKEN, "", 3, "zh", null);
        assertEquals(0, placed(MyAppWidget2.class));
        assertEquals(TOKEN, SpUtils.getToken());
    }

    @Test
    public void onAXiaomiDeviceDoWgtFunOpensTheBackgroundScreensFirst() {
        ShadowBuild.setManufacturer("Xiaomi");
        module.doWgtFun(3, TOKEN, "", 1, "zh", null);
        // getNextStartedActivity returns the started screens in order, so this checks that the
        // battery-optimisation exemption comes before the auto-start screen, and that both come
        // before the pin.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("miui.intent.action.OP_AUTO_START", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, placed(MyAppWidget3.class));

        // At S_V2 (API 32) the same call on the same manufacturer is expected to start no screen
        // at all.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        module.doWgtFun(3, TOKEN, "", 1, "zh", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onOtherDevicesDoWgtFunOpensNoScreen() {
        // Both manufacturer and brand are set to ordinary values, so that neither of them selects
        // a device-specific branch.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        module.doWgtFun(4, TOKEN, "", 1, "zh", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, placed(MyAppWidget4.class));
    }

    @Test
    public void upWgtFunStoresTheSettingsWithoutAPin() {
        module.upWgtFun(TOKEN, "1700000000", 5, "en", null);
        assertEquals(TOKEN, SpUtils.getToken());
        assertEquals("1700000000", SpUtils.getVipTime());
        assertEquals(5, SpUtils.getBookId());
        assertEquals("en", SpUtils.getLang());
        // No provider may gain a widget, since upWgtFun only stores the settings.
        for (Class<?> provider : new Class<?>[]{MyAppWidget.class, MyAppWidget2.class, MyAppWidget6.class}) {
            assertEquals(0, placed(provider));
        }
    }

    @Test
    public void initUmengRegistersForPushAndAnswersWithTheDeviceToken() throws Exception {
        List<Object> answers = new ArrayList<>();
        // The callback collects each answer, and waitFor runs the main looper for up to two
        // seconds until the first one arrives.
        module.initUmeng("user-7", answers::add);
        waitFor(() -> !answers.isEmpty());
        JSONObject answer = (JSONObject) answers.get(0);
        assertEquals(Boolean.TRUE, answer.get("success"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("user-7", data.get("user_id"));
        // The device token must be exactly 64 lower-case hex characters.
        assertTrue(((String) data.get("deviceToken")).matches("[0-9a-f]{64}"));
        // initUmeng must also have sent the status-update broadcast and asked the page for the
        // notification permission.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.click.xst.action.UPDATE_STATUS".equals(i.getAction())));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void downloadExcelWithAccessSavesTheServedFileWhole() throws Exception {
        allFilesAccess(true);
        module.downloadExcel(app.getString(R.string.api_base_url) + "ledger.csv", null);
        // The toast is posted only after the background download ends, so its appearance marks the
        // file as complete.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ledger.csv");
        assertEquals("文件已保存到 " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // A byte-for-byte comparison with the file the server serves checks that the copy loop
        // lost nothing.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/ledger.csv")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aDownloadThatFailsSaysSo() throws Exception {
        allFilesAccess(true);
        module.downloadExcel(app.getString(R.string.api_base_url) + "missing.xlsx", null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // FileUtils throws on the 404 status before it opens the output file, so the toast reports
        // the status and no file is left behind.
        assertEquals("下载失败: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "missing.xlsx").exists());
    }

    @Test
    public void downloadExcelWithoutAccessAsksForIt() {
        allFilesAccess(false);
        module.downloadExcel(app.getString(R.string.api_base_url) + "ledger.csv", null);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // From Android 11 a refused request opens the all-files-access screen for this package
        // rather than asking for a runtime permission.
        assertEquals("package:com.click.jjyzc", asked.getDataString());

        // At Q (API 29) the same call asks for the read and write storage permissions instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        module.downloadExcel(app.getString(R.string.api_base_url) + "ledger.csv", null);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void taobaoLoginKeepsTheApplicationContext() {
        // A null callback is accepted; the check is that the application context, not the page, is
        // what gets kept.
        module.taobaoLogin(null);
        assertEquals(app, MyApplicationUtil.getInstance());
    }
}
