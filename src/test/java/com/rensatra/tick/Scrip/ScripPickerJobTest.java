/*
 * Tests for the scrip picker that Home's search icon opens. start logs in, waits until Home's list
 * has loaded, then builds the picker from Home's started intent while pausing and stopping the
 * main tabs as a covering activity would. Helpers wait for a list by id until its adapter has the
 * expected row count, tap a row by symbol and market, and replay the lifecycle in backToHome so
 * that Home resumes and adds the queued picks. The AppState lists are static and shared, and one
 * test clears them.
 */
package com.rensatra.tick.Scrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Util.AppState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home's search icon opens the scrip picker; a tap queues a scrip, and Home adds it when shown again. */
@RunWith(RobolectricTestRunner.class)
public class ScripPickerJobTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private Activity home;
    private ActivityController<ScripTabsFragmentActivity> picker;

    @Before
    public void start() throws Exception {
        home = AppDriver.showTab(app.login("demo1", "pass1234"), "Home");
        // Waiting for this row ensures Home's list is loaded before the picker covers it.
        AppDriver.waitFor("the watch list", () -> onWatchList("LMN:REG"));
        home.findViewById(R.id.srch).performClick();
        // Pausing the tabs before building the picker and stopping them afterwards follows the
        // order the system uses when one activity covers another.
        app.mainTabs.pause();
        picker = Robolectric.buildActivity(ScripTabsFragmentActivity.class, AppDriver.nextStarted(home)).setup();
        app.mainTabs.stop();
    }

    @Test
    public void pickInAllAndSeeItOnHome() {
        // The All tab lists 23 rows; typing "AB" then filters them down to 3.
        ListView list = list(android.R.id.list, 23);
        type(R.id.search, "AB");
        AppDriver.waitFor("the filtered list", () -> list.getAdapter().getCount() == 3);
        tap(list, "ABC", "REG");
        assertEquals("ABC added to your Profile!", toast());
        backToHome();
        AppDriver.waitFor("ABC on the watch list", () -> onWatchList("ABC:REG"));
    }

    @Test
    public void marketTabListsMarketsAndOneMarketsScrips() {
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab2");
        ListView markets = list(android.R.id.list, 3);
        assertEquals("FUT - Future", markets.getAdapter().getItem(0));
        assertEquals("REG - Regular", markets.getAdapter().getItem(2));
        // Clicking position 0 opens the first market's scrips in generalList.
        markets.performItemClick(markets.getChildAt(0), 0, 0);
        tap(list(R.id.generalList, 1), "ABC-JAN", "FUT");
        assertEquals("ABC-JAN added to your Profile!", toast());
    }

    @Test
    public void sectorTabListsSectorsAndOneSectorsScrips() {
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab3");
        ListView sectors = list(android.R.id.list, 6);
        assertEquals("Cement", sectors.getAdapter().getItem(0));
        sectors.performItemClick(sectors.getChildAt(0), 0, 0);
        tap(list(R.id.sectorList, 5), "STU", "ODL");
        assertEquals("STU added to your Profile!", toast());
    }

    @Test
    public void refreshReloadsScripsAndContracts() {
        picker.get().findViewById(R.id.refresh).performClick();
        // The reload is over once the latest dialog is a dismissed ProgressDialog carrying the
        // reload message.
        AppDriver.waitFor("the reload", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing()
                && "Reloading Contract...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab2");
        ListView markets = list(android.R.id.list, 3);
        markets.performItemClick(markets.getChildAt(0), 0, 0);
        list(R.id.generalList, 1);
        // Tab4 lists contracts, 2 after the reload.
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab4");
        list(android.R.id.list, 2);
    }

    @Test
    public void refreshWithTheBrokerDownLeavesTheScreenUsable() {
        // With the broker closed the reload fails, but its dialog must still close and the
        // contract list keep its 2 rows.
        app.broker.close();
        picker.get().findViewById(R.id.refresh).performClick();
        AppDriver.waitFor("the failed reload", () -> "Reloading Contract...".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())
                && !ShadowDialog.getLatestDialog().isShowing());
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab4");
        list(android.R.id.list, 2);
    }

    @Test
    public void searchBoxesTakeTextWhileNoScripsAreLoaded() {
        // Clearing the shared lists and building a fresh picker leaves it with no scrips; every
        // search box must still take text, and the contract list stays empty.
        AppState.allScrips.clear();
        AppState.contracts.clear();
        picker = Robolectric.buildActivity(ScripTabsFragmentActivity.class).setup();
        type(R.id.search, "AB");
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab2");
        ListView markets = list(android.R.id.list, 3);
        markets.performItemClick(markets.getChildAt(0), 0, 0);
        // generalSearch exists only once the market's scrip list is shown.
        AppDriver.waitFor("the market's scrips", () -> picker.get().findViewById(R.id.generalSearch) != null);
        type(R.id.generalSearch, "AB");
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab4");
        type(R.id.search, "GO");
        assertEquals(0, ((ListView) picker.get().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void contractIsAddedAsFuture() {
        ScripTabsFragmentActivity.tabHost.setCurrentTabByTag("Tab4");
        // A null market makes tap match on txtContract; the contract is expected to reach the
        // watch list as FUT.
        tap(list(android.R.id.list, 2), "GOLD-DEC", null);
        assertEquals("GOLD-DEC added to your Profile!", toast());
        backToHome();
        AppDriver.waitFor("GOLD-DEC on the watch list", () -> onWatchList("GOLD-DEC:FUT"));
    }

    @Test
    public void scripOnTheWatchListOrAlreadyQueuedIsNotAddedAgain() {
        ListView list = list(android.R.id.list, 23);
        type(R.id.search, "LMN");
        AppDriver.waitFor("LMN", () -> list.getAdapter().getCount() == 2);
        // LMN:REG is already on the watch list and is refused; LMN:ODL is accepted once, and a
        // second tap is refused because it is already queued.
        tap(list, "LMN", "REG");
        assertEquals("LMN already exists in Profile!", toast());
        tap(list, "LMN", "ODL");
        assertEquals("LMN added to your Profile!", toast());
        tap(list, "LMN", "ODL");
        assertEquals("LMN already exists in Profile!", toast());
    }

    /** The list with this id once its adapter shows the given number of rows. */
    private ListView list(int id, int rows) {
        ListView[] list = new ListView[1];
        AppDriver.waitFor(rows + " rows", () -> (list[0] = picker.get().findViewById(id)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() == rows);
        return list[0];
    }

    private void type(int id, String text) {
        ((EditText) picker.get().findViewById(id)).setText(text);
    }

    /** Taps the shown row of this symbol (and market, where the row has one). */
    private void tap(ListView list, String symbol, String market) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView code = row.findViewById(market == null ? R.id.txtContract : R.id.symbol);
            if (code.getText().toString().equals(symbol)
                    && (market == null || ((TextView) row.findViewById(R.id.market)).getText().toString().equals(market))) {
                // performItemClick takes an adapter position, so the child index is offset by the
                // first visible position.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // The failure message carries a dump of the picker screen to show what was listed instead.
        throw new AssertionError(symbol + " " + market + " not shown: " + AppDriver.screen(picker.get()));
    }

    /** Whether Home's watch list shows this "SYM:MKT" row. */
    private boolean onWatchList(String key) {
        Adapter rows = ((ListView) home.findViewById(android.R.id.list)).getAdapter();
        // The adapter's items are "SYM:MKT" keys, not the text shown in the rows.
        for (int i = 0; rows != null && i < rows.getCount(); i++) if (key.equals(rows.getItem(i))) return true;
        return false;
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** The picker's back button, then Home shown again as the system does when the picker finishes. */
    private void backToHome() {
        picker.get().findViewById(R.id.back).performClick();
        // Back only finishes the picker, so the test replays the system's order: pause the picker,
        // restart and resume the tabs, then stop and destroy the picker.
        assertTrue(picker.get().isFinishing());
        picker.pause();
        app.mainTabs.restart().resume();
        picker.stop().destroy();
    }
}
