/*
 * Robolectric tests cover the four log screens reached from the Logs tab. start() logs in and
 * places orders through the same order URL the app builds, then executes all but the last. The
 * broker then holds three executed buys on ACC1001, one on ACC1002 and an open XYZ buy. open()
 * clicks a view of the tab, builds the activity named by the intent it starts and keeps its
 * controller in screen, so lifecycle tests can pause and resume it. shows() waits for the list
 * footer's "n of m Records." text, then flattens the account spinner and the rows into one string
 * the tests search.
 */
package com.rensatra.tick.Logs;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        // Logging in fills the AppState user, session and account values that order() puts into
        // its URL.
        tabs = app.login("demo1", "pass1234");
        // A phone is in touch mode: lists hold no selection that would follow the footer.
        new Instrumentation().setInTouchMode(true);
        // Buys of ABC (twice) and JKL execute, a buy of XYZ stays open; the second account executes a buy of DEF.
        order("ACC1001", "ABC", 100, "10.40");
        order("ACC1001", "ABC", 50, "10.40");
        order("ACC1001", "JKL", 200, "28.80");
        order("ACC1002", "DEF", 20, "54.50");
        // Executing before the XYZ order leaves XYZ as the only open order.
        app.broker.execute("demo1");
        order("ACC1001", "XYZ", 10, "99.00");
    }

    /** Sends the request that OrderActivity.submitOrder builds for a limit buy on the REG market. */
    public static void order(String account, String scrip, long volume, String price) throws Exception {
        // Each call takes the next AppState.orderNumber; values that can hold spaces or symbols
        // are URL-encoded, while account, scrip and price go in as given.
        String url = AppConfig.baseUrl + "order?FromActivity=OrderActivityOrderCall&abc=" + enc(new Date().toString())
                + "&userid=" + enc(AppState.userId) + "&usercode=" + enc(AppState.userCode) + "&orderno=" + AppState.orderNumber++
                + "&account=" + account + "&buysell=BUY&market=REG&order=Limit&volume=" + volume + "&scrip=" + scrip
                + "&price=" + price + "&pin=1234&limitprice=&exchange=KSE&SESSION_ID=" + enc(AppState.sessionId);
        // Any answer other than this exact confirmation fails the setup.
        assertEquals("Order has been sent to Trade Server.", HttpHelper.fetch(url));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The log screen open() set up last. */
    private ActivityController<? extends Activity> screen;

    /** Clicks a view of the Logs tab and sets up the log screen it starts. */
    private Activity open(int view) throws Exception {
        Activity logs = AppDriver.showTab(tabs, "Logs");
        logs.findViewById(view).performClick();
        Intent intent = AppDriver.nextStarted(logs);
        // The activity class is looked up by the name in the started intent and taken through
        // setup with that intent, so it sees the same extras the app passed.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
        return screen.get();
    }

    /** Waits for the footer to show the record count, then returns the texts of the list's rows and its spinners. */
    static String shows(Activity log, String count) {
        ListView list = log.findViewById(R.id.listView);
        // The footer is the list's last item, and texts() ends every TextView with a space, so a
        // footer with one text equals count + " "; the check is repeated until it holds.
        AppDriver.waitFor(count, () -> texts(list.getAdapter().getView(list.getCount() - 1, null, list)).equals(count + " "));
        // The spinner's texts come first, so the chosen account appears in the string.
        StringBuilder rows = new StringBuilder(texts(log.findViewById(R.id.spinnerAccount)));
        // Rows before the footer follow, each after "| ", giving for example "ACC1001 | ABC ... |
        // JKL ...".
        for (int i = 0; i < list.getCount() - 1; i++) rows.append("| ").append(texts(list.getAdapter().getView(i, null, list)));
        return rows.toString();
    }

    /** The texts a view shows, each followed by a space. */
    public static String texts(View view) {
        // An EditText is a TextView too, so it adds its text; views that are neither TextView nor
        // ViewGroup add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        // Only visible groups are walked, so hidden sections add no text; a TextView's own
        // visibility is not checked.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    @Test
    public void tradeLogListsExecutedTrades() throws Exception {
        Activity log = open(R.id.txtTradeLog);
        assertEquals(TradeLogActivity.class, log.getClass());
        // ACC1001 has three executed buys (ABC 100, ABC 50, JKL 200); the XYZ buy is still open.
        String rows = shows(log, "3 of 3 Records.");
        assertTrue(rows.contains("ABC") && rows.contains("JKL"));
        assertFalse(rows.contains("XYZ"));
    }

    @Test
    public void outstandingLogListsOpenOrdersAndRefreshes() throws Exception {
        Activity log = open(R.id.imgOutstandingLog);
        String rows = shows(log, "1 of 1 Records.");
        assertTrue(rows.contains("XYZ"));
        assertFalse(rows.contains("ABC"));

        // The new open order must only appear after Refresh, raising the count from 1 to 2.
        order("ACC1001", "PQR", 5, "45.00");
        press(log, "Refresh");
        assertTrue(shows(log, "2 of 2 Records.").contains("PQR"));
    }

    @Test
    public void consolidatedTradeLogTotalsPerScrip() throws Exception {
        Activity log = open(R.id.txtConsTradeLog);
        String rows = shows(log, "2 of 2 Records.");
        // Both ABC buys are summed: 100 + 50 = 150 at 10.40, worth 1,560.00; ABC and JKL give two
        // rows.
        assertTrue(rows.contains("| ABC Buy 10.40 150 1,560.00 |"));
    }

    @Test
    public void consolidatedOutstandingLogTotalsPerScrip() throws Exception {
        order("ACC1001", "XYZ", 30, "98.00");
        Activity log = open(R.id.imgConsOutLog);
        String rows = shows(log, "1 of 1 Records.");
        // The two XYZ buys are combined: 10 at 99.00 plus 30 at 98.00 is 40 for 990 + 2940 =
        // 3,930.00, so the average is 3930 / 40 = 98.25.
        assertTrue(rows.contains("| XYZ Buy 98.25 40 3,930.00 "));
    }

    @Test
    public void tradeLogFiltersByTypeAndScrip() throws Exception {
        Activity log = open(R.id.imgTradeLog);
        shows(log, "3 of 3 Records.");
        // Type position 2 matches none of the three buys, so the footer shows 0 of 3.
        choose(log, R.id.spinnerType, 2);
        assertFalse(shows(log, "0 of 3 Records.").contains("ABC"));

        choose(log, R.id.spinnerType, 1);
        EditText scrip = log.findViewById(R.id.autoCompleteScrip);
        // Text is set and a key-up is sent; lower-case "jk" must still match JKL, leaving one of
        // three.
        scrip.setText("jk");
        scrip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_K));
        String rows = shows(log, "1 of 3 Records.");
        assertTrue(rows.contains("JKL"));
        assertFalse(rows.contains("ABC"));
    }

    @Test
    public void logOpensOnPreferredAccountAndSwitches() throws Exception {
        // The second account is made preferred and committed before the log opens, so the log must
        // start on it.
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        store.setPreferredAccount(AppState.accounts.get(1), AppState.userId);
        store.commitPreferredAccount(AppState.userId);
        Activity log = open(R.id.txtTradeLog);
        String rows = shows(log, "1 of 1 Records.");
        assertTrue(rows.contains("ACC1002") && rows.contains("DEF"));
        assertFalse(rows.contains("ABC"));

        // Position 0 is ACC1001, whose three trades replace DEF.
        choose(log, R.id.spinnerAccount, 0);
        rows = shows(log, "3 of 3 Records.");
        assertTrue(rows.contains("ABC"));
        assertFalse(rows.contains("DEF"));
    }

    @Test
    public void outstandingLogLoadsNextPageOnScroll() throws Exception {
        // Fifteen more open PQR orders plus XYZ make 16 open orders, one more than the first page
        // shows.
        for (int i = 0; i < 15; i++) order("ACC1001", "PQR", 1 + i, "44.00");
        Activity log = open(R.id.txtOutstandingLog);
        shows(log, "15 of 16 Records.");
        ListView list = log.findViewById(R.id.listView);
        // Selecting the last item, the footer, is what makes the list load its next page.
        list.setSelection(list.getCount() - 1);
        shows(log, "16 of 16 Records.");
    }

    @Test
    public void logsFilterAsTheScripIsTyped() throws Exception {
        order("ACC1001", "JKL", 5, "28.80");
        // Counts before filtering: trades ABC, ABC, JKL = 3; open orders XYZ and JKL = 2; both
        // consolidated logs have 2 scrips.
        int[] views = {R.id.txtTradeLog, R.id.txtOutstandingLog, R.id.txtConsTradeLog, R.id.imgConsOutLog};
        String[] counts = {"3 of 3", "2 of 2", "2 of 2", "2 of 2"};
        for (int i = 0; i < views.length; i++) {
            Activity log = open(views[i]);
            shows(log, counts[i] + " Records.");
            ((EditText) log.findViewById(R.id.autoCompleteScrip)).setText("jk"); // as a soft keyboard types: no key events
            // substring(5) drops "n of ", so "3 of 3" gives a total of "3" and the filtered footer
            // reads "1 of 3 Records.".
            String rows = shows(log, "1 of " + counts[i].substring(5) + " Records.");
            assertTrue(rows.contains("JKL") && !rows.contains("ABC") && !rows.contains("XYZ"));
        }
    }

    @Test
    public void logsKeepTheFilterWhenTheNextPageLoads() throws Exception {
        for (int i = 0; i < 15; i++) order("ACC1001", "PQR", 1 + i, "44.00");
        // The outstanding log has 16 open orders; after execution the trade log has 3 + 1 + 15 =
        // 19 trades.
        for (String count : new String[] {"16", "19"}) {
            if (count.equals("19")) app.broker.execute("demo1"); // the trade log then holds ABC, ABC, JKL, XYZ and 15 PQR
            Activity log = open(count.equals("16") ? R.id.txtOutstandingLog : R.id.txtTradeLog);
            shows(log, "15 of " + count + " Records.");
            EditText scrip = log.findViewById(R.id.autoCompleteScrip);
            scrip.setText("pqr");
            scrip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_R));
            ListView list = log.findViewById(R.id.listView);
            list.setSelection(list.getCount() - 1);
            // Scrolling to the footer loads the next page, but with "pqr" typed the footer must
            // stay at 15 shown and no XYZ row may arrive.
            assertFalse(shows(log, "15 of " + count + " Records.").contains("XYZ"));
        }
    }

    @Test
    public void logsResumedOnAnotherAccountListItOnce() throws Exception {
        // A PQR order on ACC1002 gives the second account one open order, so every log shows 1 of
        // 1 for it.
        order("ACC1002", "PQR", 5, "45.00");
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        int[] views = {R.id.txtTradeLog, R.id.txtOutstandingLog, R.id.txtConsTradeLog, R.id.imgConsOutLog};
        String[] counts = {"3 of 3", "1 of 1", "2 of 2", "1 of 1"};
        for (int i = 0; i < views.length; i++) {
            store.setPreferredAccount(AppState.accounts.get(0), AppState.userId);
            store.commitPreferredAccount(AppState.userId);
            Activity log = open(views[i]);
            shows(log, counts[i] + " Records.");
            // Pausing and stopping acts as if the user left the screen while the preferred account
            // changes.
            screen.pause().stop(); // another screen chooses the second account
            store.setPreferredAccount(AppState.accounts.get(1), AppState.userId);
            store.commitPreferredAccount(AppState.userId);
            // Restart, resume and idling all run while the broker's monitor is held, so every
            // request the resume sends is queued before any is answered.
            synchronized (app.broker) { // the broker answers nothing until the screen has sent all its requests
                screen.restart().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // ACC1002 has one row in each log: DEF in the trade logs, PQR in the open-order logs.
            String rows = shows(log, "1 of 1 Records.");
            long settled = System.currentTimeMillis() + 500; // any second answer to the reload has come by then
            AppDriver.waitFor("late answers", () -> System.currentTimeMillis() > settled);
            // The same text after the wait shows that no late answer added duplicate rows or
            // switched the account back.
            assertEquals(rows, shows(log, "1 of 1 Records."));
            assertTrue(rows.contains("ACC1002"));
        }
    }

    @Test
    public void logsClearTheirProgressWhenTheServerIsDown() throws Exception {
        // With the broker closed, every log request fails.
        app.broker.close();
        for (int view : new int[] {R.id.txtTradeLog, R.id.txtOutstandingLog, R.id.txtConsTradeLog, R.id.imgConsOutLog}) {
            Activity log = open(view);
            // Waits for a shown non-progress dialog owned by this log; only then must no progress
            // dialog of that log still be showing.
            AppDriver.waitFor("the error", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && !(d instanceof ProgressDialog) && owner(d) == log));
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                    && d instanceof ProgressDialog && owner(d) == log));
        }
    }

    /** The activity a dialog was made for. */
    private static Context owner(Dialog dialog) {
        // Dialog contexts can wrap the activity; base contexts are unwrapped until an Activity or
        // a non-wrapper is reached, and a non-Activity end never equals the log.
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    /**
     * Picks a spinner entry; the spinner tells its listener on its next layout, as after a pick from its
     * drop-down (Robolectric's setSelection(int) would also tell it at once, a second time).
     */
    public static void choose(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position, false);
    }

    /** Clicks the button with the given text. */
    static void press(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches TextViews whose text contains the given text, ignoring
        // case; the first match is clicked, and no match throws.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
