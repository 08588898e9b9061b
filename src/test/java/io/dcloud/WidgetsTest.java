/*
 * Robolectric tests pin each of the six widget providers through HostSupport helpers and read the
 * texts and panel visibility of the views rendered for the returned widget id. Price widgets
 * (types 2 to 6) are checked for quote, localized title, update time and tap target, and the
 * ledger widget (type 1) for totals computed from a ledger's items and a quote. Texts that depend
 * on backend answers are awaited with waitFor before the exact asserts. Further tests cover the
 * membership panels, a stopped backend and the alarm each provider arms.
 */
package io.dcloud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.click.jjyzc.R;

import io.dcloud.feature.uniapp.EntryActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends HostSupport {
    /**
     * Ordered by widget type, so PROVIDERS.get(type - 1) gives the provider for that type; for
     * example, type 4 gives MyAppWidget4.
     */
    private static final List<Class<? extends AppWidgetProvider>> PROVIDERS = List.of(MyAppWidget.class,
            MyAppWidget2.class, MyAppWidget3.class, MyAppWidget4.class, MyAppWidget5.class, MyAppWidget6.class);

    private void assertPriceWidget(int type, Class<? extends AppWidgetProvider> provider, String lang, String title, String price) throws Exception {
        int id = pin(type, provider, TOKEN, memberUntilLater(), 1, lang);
        // The quote arrives after pin returns, so waiting here keeps the exact asserts from
        // running against the text the widget starts with.
        waitFor(() -> text(id, R.id.tv_price).equals(price));
        assertEquals(price, text(id, R.id.tv_price));
        assertEquals(title, text(id, R.id.tv_title));
        assertTrue(shown(id, R.id.lly_vip));
        assertFalse(shown(id, R.id.lly_novip) || shown(id, R.id.lly_nologin));
        // The time must be two digits, a slash, two digits, a space and hh:mm digits, for example
        // "03/14 09:05"; a seconds part or a one-digit field fails the match.
        assertTrue(text(id, R.id.tv_time).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertTapOpensTheApp(id);
    }

    private void assertTapOpensTheApp(int id) {
        shadowOf(widgets).getViewFor(id).findViewById(R.id.llyview).performClick();
        // getNextStartedActivity takes the oldest start not yet consumed and gives null when none
        // happened, so a tap that starts nothing fails here with a NullPointerException.
        assertEquals(EntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goldPriceWidgetShowsTheAutdQuote() throws Exception {
        assertPriceWidget(2, MyAppWidget2.class, "zh", "黄金价格", "500.00");
    }

    @Test
    public void kGoldWidgetShowsTheKjinQuote() throws Exception {
        assertPriceWidget(3, MyAppWidget3.class, "en", "K Gold Price", "460.50");
    }

    @Test
    public void platinumWidgetShowsTheXptQuote() throws Exception {
        assertPriceWidget(4, MyAppWidget4.class, "zhHant", "鉑金價格", "240.25");
    }

    @Test
    public void silverWidgetShowsTheAgtdQuote() throws Exception {
        assertPriceWidget(5, MyAppWidget5.class, "zh", "白银价格", "7.80");
    }

    @Test
    public void spotGoldWidgetShowsTheXauQuote() throws Exception {
        assertPriceWidget(6, MyAppWidget6.class, "en", "Spot Gold", "2650.40");
    }

    @Test
    public void ledgerWidgetShowsTheTotalsValueAndGainOfTheStoredLedger() throws Exception {
        int id = pin(1, MyAppWidget.class, TOKEN, memberUntilLater(), 1, "zh");
        // The gain needs both the ledger items and the quote, so once it reads 350.00 the other
        // figures can be checked exactly.
        waitFor(() -> text(id, R.id.tv_revenue).equals("350.00"));
        // Ledger 1 holds 10 g for 4800 and 5.5 g for 2600 (a third item has status "0"); AUTD is 500.
        assertEquals("15.50", text(id, R.id.tv_weight));
        // Worked through: weight 10 + 5.5 = 15.50, cost 4800 + 2600 = 7400.00, value 15.5 × 500 =
        // 7750.00, and gain 7750 − 7400 = 350.00.
        assertEquals("7400.00", text(id, R.id.tv_price));
        assertEquals("7750.00", text(id, R.id.tv_prices));
        assertEquals("350.00", text(id, R.id.tv_revenue));
        assertEquals("重量(克)", text(id, R.id.tv_totalWeight));
        waitFor(() -> text(id, R.id.tv_title).equals("金条账本"));
        assertEquals("金条账本", text(id, R.id.tv_title));
        ImageView badge = shadowOf(widgets).getViewFor(id).findViewById(R.id.iv_type);
        // A drawable that is not a BitmapDrawable fails the cast, and a missing one throws a
        // NullPointerException.
        assertNotNull(((BitmapDrawable) badge.getDrawable()).getBitmap());
        assertTrue(shown(id, R.id.lly_vip));
        assertTapOpensTheApp(id);
    }

    @Test
    public void eachLedgerTypeIsValuedAtItsOwnQuote() throws Exception {
        // bookId, language, weight label, value, gain: K-gold at its 18K quote, platinum, silver,
        // and spot gold, whose weight is in ounces.
        String[][] cases = {
                {"2", "en", "Total Weight(g)", "3040.00", "40.00"},
                {"3", "zhHant", "總重量(克)", "2402.50", "102.50"},
                {"4", "zh", "重量(克)", "780.00", "-20.00"},
                {"5", "en", "Total Weight(oz)", "5300.80", "1300.80"},
                {"5", "zh", "重量(盎司)", "5300.80", "1300.80"},
        };
        // Worked through: platinum 2402.50 / 240.25 = 10 g costing 2300; silver 780 / 7.80 = 100 g
        // costing 800, so the gain is negative; spot gold 5300.80 / 2650.40 = 2 oz costing 4000.
        // The last two rows differ only in the language of the unit label.
        for (String[] c : cases) {
            int id = pin(1, MyAppWidget.class, TOKEN, memberUntilLater(), Long.parseLong(c[0]), c[1]);
            waitFor(() -> text(id, R.id.tv_revenue).equals(c[4]));
            assertEquals(c[3], text(id, R.id.tv_prices));
            assertEquals(c[4], text(id, R.id.tv_revenue));
            assertEquals(c[2], text(id, R.id.tv_totalWeight));
        }
    }

    @Test
    public void ledgerWidgetWithoutMatchingItemsOrLedgerShowsZerosAndTheDefaultLedger() throws Exception {
        // Ledger 99 matches no items and no ledger, so the widget falls back to the default ledger
        // title and zero totals.
        int id = pin(1, MyAppWidget.class, TOKEN, memberUntilLater(), 99, "zh");
        // Both texts are awaited, since a zero gain alone does not show that the fallback title
        // has been written.
        waitFor(() -> text(id, R.id.tv_title).equals("默认账本") && text(id, R.id.tv_revenue).equals("0.00"));
        assertEquals("0.00", text(id, R.id.tv_weight));
        assertEquals("0.00", text(id, R.id.tv_prices));
        assertEquals("0.00", text(id, R.id.tv_revenue));
        assertEquals("默认账本", text(id, R.id.tv_title));
    }

    @Test
    public void panelsFollowTheTokenAndTheMembership() throws Exception {
        int loggedOut = pin(2, MyAppWidget2.class, "", "", 1, "zh");
        assertTrue(shown(loggedOut, R.id.lly_nologin));
        assertFalse(shown(loggedOut, R.id.lly_novip) || shown(loggedOut, R.id.lly_vip));

        int noMember = pin(3, MyAppWidget3.class, TOKEN, "", 1, "zh");
        assertTrue(shown(noMember, R.id.lly_novip));
        assertFalse(shown(noMember, R.id.lly_nologin) || shown(noMember, R.id.lly_vip));

        // A fixed membership value, unlike memberUntilLater(), must also give only the no-member
        // panel.
        int expired = pin(1, MyAppWidget.class, TOKEN, "1700000000", 1, "zh");
        assertTrue(shown(expired, R.id.lly_novip));
        assertFalse(shown(expired, R.id.lly_nologin) || shown(expired, R.id.lly_vip));

        int member = pin(6, MyAppWidget6.class, TOKEN, memberUntilLater(), 1, "zh");
        assertTrue(shown(member, R.id.lly_vip));
        assertFalse(shown(member, R.id.lly_nologin) || shown(member, R.id.lly_novip));
    }

    @Test
    public void anUnknownTokenLeavesTheLedgerFiguresUntouched() throws Exception {
        // No backend user has this token, so the member panel still shows while the ledger figures
        // keep their "--" placeholders and the title stays empty.
        int id = pin(1, MyAppWidget.class, "unknown-token", memberUntilLater(), 1, "en");
        settle();
        assertTrue(shown(id, R.id.lly_vip));
        assertEquals("--", text(id, R.id.tv_weight));
        assertEquals("--", text(id, R.id.tv_revenue));
        assertEquals("", text(id, R.id.tv_title));
    }

    @Test
    public void theFirstUpdateOfANewLedgerWidgetUsesTheStoredToken() throws Exception {
        // Membership is empty, so the no-member panel, rather than the login one, shows only if
        // the first update read the token passed to pin.
        int id = pin(1, MyAppWidget.class, TOKEN, "", 1, "zh");
        assertTrue(shown(id, R.id.lly_novip));
        assertFalse(shown(id, R.id.lly_nologin));
    }

    @Test
    public void eachAlarmTickRefreshesAndRemovingAWidgetCancelsItsAlarm() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // For each type in turn, pin must arm an alarm whose intent names the provider. Firing
        // that alarm and draining the main looper must leave a fresh alarm, and a deletion
        // broadcast for the widget id must leave none.
        for (int type = 1; type <= 6; type++) {
            Class<? extends AppWidgetProvider> provider = PROVIDERS.get(type - 1);
            int id = pin(type, provider, TOKEN, memberUntilLater(), 1, "zh");
            ScheduledAlarm tick = alarmOf(provider);
            assertNotNull(provider.getSimpleName(), tick);
            shadowOf(alarms).fireAlarm(tick);
            shadowOf(getMainLooper()).idle();
            assertNotNull(provider.getSimpleName() + " re-arms", alarmOf(provider));

            // The broadcast is explicit to the provider, and AppWidgetProvider reads the single
            // EXTRA_APPWIDGET_ID for this action and hands it to onDeleted.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setComponent(new ComponentName(app, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            shadowOf(getMainLooper()).idle();
            assertEquals(provider.getSimpleName() + " after removal", null, alarmOf(provider));
        }
        settle();
    }

    @Test
    public void withoutExactAlarmAccessEachWidgetStillSchedulesItsRefresh() throws Exception {
        // From here canScheduleExactAlarms() reports false, yet each provider must still leave an
        // alarm for itself; the check does not care whether that alarm is exact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        for (int type = 1; type <= 6; type++) {
            pin(type, PROVIDERS.get(type - 1), TOKEN, memberUntilLater(), 1, "zh");
            assertNotNull(PROVIDERS.get(type - 1).getSimpleName(), alarmOf(PROVIDERS.get(type - 1)));
        }
        settle();
    }

    @Test
    public void goldAndSpotGoldWidgetsOpenTheAppWhenTheQuoteFails() throws Exception {
        // With the backend down, the quote requests fail, but the gold and spot gold widgets must
        // still carry the tap that opens the app.
        stopBackend();
        int gold = pin(2, MyAppWidget2.class, TOKEN, memberUntilLater(), 1, "zh");
        int spotGold = pin(6, MyAppWidget6.class, TOKEN, memberUntilLater(), 1, "zh");
        settle();
        assertTapOpensTheApp(gold);
        assertTapOpensTheApp(spotGold);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent's saved intent names the provider as
     * its explicit component, or null; implicit intents are skipped.
     */
    private ScheduledAlarm alarmOf(Class<?> provider) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(provider.getName())) {
                return alarm;
            }
        }
        return null;
    }
}
