/*
 * Tests for the Home watch list. They save scrips for the account before login, then read rows
 * through the list's adapter and press its add, remove, order and navigation controls. poll steps
 * the simulated clock in 200 ms slices, so the app's timed refreshes run while a condition is
 * awaited. Results are checked on screen and in the broker's subscription list
 * (app.broker.watchList), and the shared static AppState.profileSymbols is the route by which
 * picks made elsewhere reach Home.
 */
package com.rensatra.tick.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppState;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Stores "SYM:MKT;" entries for demo1 before login, so Home loads them as its watch list.
     */
    private static void save(String scrips) {
        new AccountStore(RuntimeEnvironment.getApplication()).saveUserScrips("demo1", scrips);
    }

    /** Shows the Home tab and returns it once its rows are the given "SYMBOL price" lines. */
    public static Activity home(MainTabActivity tabs, String rows) {
        Activity home = AppDriver.showTab(tabs, "Home");
        poll("rows " + rows, () -> rows(home).equals(rows));
        return home;
    }

    /** Runs the main looper with its clock going, so the app's polls run, until the condition holds. */
    public static void poll(String what, BooleanSupplier condition) {
        AppDriver.waitFor(what, () -> {
            // Each check first runs 200 ms of simulated time, so periodic polls fire between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** The list's rows, as its adapter shows them, as "SYMBOL price" lines. */
    public static String rows(Activity home) {
        ListView list = home.findViewById(android.R.id.list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for every adapter position, so
            // rows not laid out on screen are included too.
            View row = list.getAdapter().getView(i, null, list);
            text.append(text(row, R.id.rowSymbol)).append(' ').append(text(row, R.id.rowPrice)).append('\n');
        }
        return text.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Returns "" rather than null when there is no toast, so the equals checks in poll never
        // throw.
        return ShadowToast.getLatestToast() == null ? "" : text(ShadowToast.getLatestToast().getView(), R.id.toastText);
    }

    private static void press(Activity home, String word) {
        // Clicks every touchable Button whose text equals the word exactly; with no match, nothing
        // is clicked.
        for (View v : home.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && word.contentEquals(((Button) v).getText())) v.performClick();
    }

    private static void add(Activity home, String input) {
        ((TextView) home.findViewById(R.id.autoCompleteSearch)).setText(input);
        press(home, "Add");
    }

    private static String started(Activity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void watchListShowsSavedScripsLiveAndSurvivesRestart() throws Exception {
        save("ABC:REG;DEF:REG;");
        Activity home = home(app.login("demo1", "pass1234"), "ABC 10.50\nDEF 55.10\n");
        TextView status = home.findViewById(R.id.marketStatus);
        assertEquals("Open", status.getText().toString());
        // An open market shows its status in the green colour resource.
        assertEquals(home.getResources().getColor(R.color.green), status.getCurrentTextColor());
        // KSE30 = 15047.30 * sum(last) / sum(previous close) of XYZ, PQR, GHI and LMN in seed.txt
        ((Spinner) home.findViewById(R.id.spinnerIndex)).setSelection(1);
        poll("the KSE 30 value", () -> ((TextView) home.findViewById(R.id.indexValue)).getText().toString().equals("14,867.65"));

        // The stand-in's market trades; DEF's next trade is at its best ask, 55.15
        app.broker.move();
        poll("the next poll's prices", () -> rows(home).equals("ABC 10.50\nDEF 55.15\n"));

        add(home, "XYZ");
        poll("the added row", () -> rows(home).equals("ABC 10.50\nDEF 55.15\nXYZ 99.90\n"));
        poll("the subscription", () -> app.broker.watchList("demo1").equals(List.of("ABC:REG", "DEF:REG", "XYZ:REG")));
        ((ListView) home.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.rowCross).performClick();
        poll("the removal", () -> rows(home).equals("ABC 10.50\nXYZ 99.90\n"));
        poll("the subscription", () -> app.broker.watchList("demo1").equals(List.of("ABC:REG", "XYZ:REG")));

        ((ListView) home.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.rowOrder).performClick();
        Intent order = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("XYZ", order.getStringExtra("Scrip"));
        assertEquals("REG", order.getStringExtra("Market"));
        press(home, "Settings");
        assertEquals(SettingsActivity.class.getName(), started(home));
        home.findViewById(R.id.srch).performClick();
        assertEquals(ScripTabsFragmentActivity.class.getName(), started(home));

        // After a fresh process, logging in again must show the saved list as last changed, in a
        // new Home activity.
        AppDriver.freshProcess();
        assertNotSame(home, home(app.login("demo1", "pass1234"), "ABC 10.50\nXYZ 99.90\n"));
    }

    @Test
    public void addRefusesDuplicateAndFiftyFirstAndTakesSymbolWithMarket() {
        // ABC plus S1 to S48 is 49 saved scrips: DEF becomes the fiftieth and XYZ the refused
        // fifty-first, while the S rows show 0.00.
        StringBuilder saved = new StringBuilder("ABC:REG;"), rows = new StringBuilder("ABC 10.50\n");
        for (int i = 1; i <= 48; i++) {
            saved.append('S').append(i).append(":REG;");
            rows.append('S').append(i).append(" 0.00\n");
        }
        save(saved.toString());
        Activity home = home(app.login("demo1", "pass1234"), rows.toString());

        add(home, "ABC");
        poll("the duplicate's toast", () -> toast().equals("ABC already exists in Profile!"));
        // Input with a market suffix adds the scrip under that market, here ODL.
        add(home, "DEF:ODL");
        poll("the odd-lot row", () -> rows(home).equals(rows + "DEF 55.10\n"));
        poll("the subscription", () -> app.broker.watchList("demo1").contains("DEF:ODL"));
        add(home, "XYZ");
        // The limit is enforced at once, with no poll, and the rows stay unchanged.
        assertEquals("You can't add more than 50 scrips!", toast());
        assertEquals(rows + "DEF 55.10\n", rows(home));
    }

    @Test
    public void defaultScripsAreTheFirstThreeVolumeLeadersWhenNoneAreSaved() {
        // With nothing saved, Home fills in LMN, XYZ and JKL in that order and subscribes to them.
        Activity home = home(app.login("demo1", "pass1234"), "LMN 8.75\nXYZ 100.00\nJKL 28.95\n");
        poll("the subscription", () -> app.broker.watchList("demo1").equals(List.of("LMN:REG", "XYZ:REG", "JKL:REG")));
    }

    @Test
    public void picksQueuedOnTheScripScreensAreAddedWhenHomeShowsAgain() {
        save("ABC:REG;");
        MainTabActivity tabs = app.login("demo1", "pass1234");
        Activity home = home(tabs, "ABC 10.50\n");
        // The scrip screens cover the tabs and queue a pick, as their add buttons do
        LocalActivityManager tabScreens = tabs.getLocalActivityManager();
        // Pausing and stopping the tab screens acts as a covering screen would; the pick is queued
        // in the shared list while they are stopped.
        tabScreens.dispatchPause(false);
        tabScreens.dispatchStop();
        AppState.profileSymbols.add(new SymbolInfo("XYZ", "REG"));
        tabScreens.dispatchResume();
        poll("the picked row", () -> rows(home).equals("ABC 10.50\nXYZ 100.00\n"));
        poll("the subscription", () -> app.broker.watchList("demo1").equals(List.of("ABC:REG", "XYZ:REG")));
        // Home empties the queue once the pick has been added, so it is not added twice.
        assertEquals(0, AppState.profileSymbols.size());
    }
}
