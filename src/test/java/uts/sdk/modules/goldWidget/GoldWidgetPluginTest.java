/*
 * The tests call the IndexKt entry points directly, with option objects filled as a page would
 * fill them and with UTSCallback recorders that log each callback's name and first argument in
 * call order. They fix the answers this build gives. For the inputs tried, the config and state
 * calls return a new default state. The sync, refresh and debug calls give fixed results, export
 * reports failure, and the three Umeng push calls report that only iOS is supported.
 */
package uts.sdk.modules.goldWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.dcloud.uts.UTSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Calls the plugin's ...ByJs functions with options as the uni-app x bridge hands them. */
public class GoldWidgetPluginTest {

    /** A JS function that records what it is called with, under the given name. */
    private static UTSCallback recorder(String name, List<Object[]> calls) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // Only the first argument is kept, so each callback is expected to get at least
                // one; with none, args[0] throws.
                calls.add(new Object[]{name, args[0]});
                return null;
            }
        };
    }

    @Test
    public void configAndStateFunctionsGiveAFreshEmptyState() {
        SaveGoldWidgetConfigOptionsJSONObject options = new SaveGoldWidgetConfigOptionsJSONObject();
        options.setToken("t");
        options.setLang("en");
        // The token and language set above are not kept: the saved state still holds the defaults
        // checked below.
        GoldWidgetState saved = IndexKt.saveConfigByJs(options);
        GoldWidgetState state = IndexKt.getStateByJs();
        // saveConfigByJs also accepts null options and gives the same defaults.
        for (GoldWidgetState s : new GoldWidgetState[]{saved, state, IndexKt.saveConfigByJs(null)}) {
            assertEquals("", s.getConfig().getToken());
            assertEquals("22K", s.getConfig().getPureGold());
            assertEquals("zh", s.getConfig().getLang());
            assertFalse(s.getHasSnapshot());
            assertNull(s.getSnapshotUpdatedAt());
            assertTrue(s.getInstalledTargets().isEmpty());
        }
        // Adding to the returned list does not show up in the next getStateByJs result, so each
        // call builds a new state rather than sharing one list.
        saved.getInstalledTargets().add(new GoldWidgetInstalledTarget("price", "XAU", false));
        assertTrue(IndexKt.getStateByJs().getInstalledTargets().isEmpty());
        assertFalse(IndexKt.syncNowByJs());
        assertFalse(IndexKt.refreshInstalledWidgetTargetsCacheByJs());
        assertEquals("", IndexKt.getDebugTextByJs());
        assertTrue(IndexKt.clearDebugLogsByJs());
    }

    @Test
    public void exportFileToFilesFailsThenCompletesWithTheSameResult() {
        List<Object[]> calls = new ArrayList<>();
        ExportFileToFilesOptionsJSONObject options = new ExportFileToFilesOptionsJSONObject();
        options.setSourcePath("/data/ledger.xlsx");
        options.setSuccess(recorder("success", calls));
        options.setFail(recorder("fail", calls));
        options.setComplete(recorder("complete", calls));
        IndexKt.exportFileToFilesByJs(options);

        // The log must read fail, then complete, with success never called, and both callbacks
        // must receive the same result object.
        assertEquals(2, calls.size());
        assertEquals("fail", calls.get(0)[0]);
        assertEquals("complete", calls.get(1)[0]);
        assertSame(calls.get(0)[1], calls.get(1)[1]);
        ExportFileToFilesFail fail = (ExportFileToFilesFail) calls.get(0)[1];
        assertEquals(9001000, fail.getErrCode());
        assertEquals("exportFileToFiles:fail not supported", fail.getErrMsg());
        assertFalse(fail.getCanceled());

        // Without callbacks, and with null options, the call must return without throwing.
        ExportFileToFilesOptionsJSONObject bare = new ExportFileToFilesOptionsJSONObject();
        bare.setSourcePath("/data/ledger.xlsx");
        IndexKt.exportFileToFilesByJs(bare);
        IndexKt.exportFileToFilesByJs(null);
    }

    @Test
    public void umengPushFunctionsAnswerThatOnlyIosIsSupported() {
        UmengPushConfigureOptionsJSONObject options = new UmengPushConfigureOptionsJSONObject();
        options.setAppKey("key");
        UTSCallback listener = recorder("message", new ArrayList<>());
        for (UmengPushResult result : new UmengPushResult[]{IndexKt.configureUmengPushByJs(options),
                IndexKt.syncUmengPushAliasByJs("u1", "user_id"), IndexKt.onUmengPushMessageByJs(listener)}) {
            assertEquals(9002000, result.getErrCode());
            assertFalse(result.getSuccess());
            assertEquals("umeng push is only supported on app-ios", result.getErrMsg());
            assertNull(result.getData());
        }
        // onUmengPushMessageByJs fills the listener's fnJS on first use and, on the second call
        // below, keeps that object instead of replacing it.
        Object mapped = listener.getFnJS();
        assertNotNull(mapped);
        IndexKt.onUmengPushMessageByJs(listener);
        assertSame(mapped, listener.getFnJS());

        // The state reports user_id, the alias type passed to syncUmengPushAliasByJs above, even
        // though nothing is configured and there is no device token.
        UmengPushState state = IndexKt.getUmengPushStateByJs();
        assertFalse(state.getConfigured());
        assertEquals("", state.getDeviceToken());
        assertEquals("user_id", state.getAliasType());
        assertEquals(0, state.getPendingEventCount());
    }
}
