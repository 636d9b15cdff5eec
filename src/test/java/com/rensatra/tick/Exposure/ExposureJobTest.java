/*
 * Tests the Exposure screen and its collateral and open position pages against the in-process
 * broker. Before each test it sets the titles of the two position buttons, logs in, and places an
 * order on the first account, which the broker then executes; the exposure figures shown follow
 * from that fill. The screen is read as LogsJobTest.texts of the decor view, and waits go through
 * AppDriver.waitFor until an expected text appears. Holding the broker's lock keeps a request
 * unanswered while a test switches accounts or re-creates the activity. This checks that a late
 * answer neither mixes rows nor leaves an extra page behind.
 */
package com.rensatra.tick.Exposure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.Button;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Logs.LogsJobTest;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExposureJobTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        // Set before login so that the settings it fetches carry the titles. The first becomes the
        // collateral button's text and the second the open position button's, as the tests below
        // assert.
        app.broker.config("positionTitles", "Pledged,Holdings");
        tabs = app.login("demo1", "pass1234");
        // A phone is in touch mode: lists hold no selection that would follow the footer.
        new Instrumentation().setInTouchMode(true);
        // 100 units of ABC at 10.40 on ACC1001. Once executed, the exposure shows 100 × 10.40 =
        // 1,040.00.
        LogsJobTest.order("ACC1001", "ABC", 100, "10.40");
        app.broker.execute("demo1");
    }

    private Activity open() {
        return AppDriver.showTab(tabs, "Exposure");
    }

    /** Waits until the screen's texts, each followed by a space, contain the text; returns them. */
    private static String shows(Activity exposure, String text) {
        // Only the condition is polled. The texts are read again once it holds, so the returned
        // string is the screen as it is now.
        AppDriver.waitFor(text, () -> LogsJobTest.texts(exposure.getWindow().getDecorView()).contains(text));
        return LogsJobTest.texts(exposure.getWindow().getDecorView());
    }

    /** Whether a message dialog says the text while no progress dialog shows; a null text asks only for the latter. */
    private static boolean saysOnly(String text) {
        // With a null text, says starts true, so the result only tells whether no progress dialog
        // is showing.
        boolean says = text == null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any spinner that is still showing makes the answer false at once, so a message shown
            // while a request is running does not count.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return false;
            // For a failed refresh: the alert shows, its message equals the text and no spinner
            // shows, so says turns true and the method returns true.
            says |= dialog.isShowing() && dialog instanceof AlertDialog && text != null && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        return says;
    }

    @Test
    public void exposureTabShowsAccountFiguresAndRefreshes() throws Exception {
        Activity exposure = open();
        // The trailing space makes the figure match as a whole text, not as the start of a longer
        // one.
        String screen = shows(exposure, "Exposure 1,040.00 ");
        assertTrue(screen.contains("Account ACC1001 ") && screen.contains("Collateral Value 23,320.00 "));

        LogsJobTest.order("ACC1001", "ABC", 50, "10.40");
        app.broker.execute("demo1");
        exposure.findViewById(R.id.btnRefresh).performClick();
        // Another 50 at 10.40 adds 520.00, so the exposure goes from 1,040.00 to 1,560.00.
        shows(exposure, "Exposure 1,560.00 ");
    }

    @Test
    public void openPositionTabListsPositionAndRefreshes() throws Exception {
        Activity exposure = open();
        Button openPosition = exposure.findViewById(R.id.btnOpenPosition);
        assertEquals("Holdings", openPosition.getText().toString());
        openPosition.performClick();
        // The row reflects the fill: 100.00 units, 100 × 10.40 = 1,040.00, and the price 10.40.
        shows(exposure, "ABC 100.00 1,040.00 10.40 ");
        assertTrue(shows(exposure, "1.00 of 1.00 Records.").contains("ACC1001"));

        LogsJobTest.order("ACC1001", "ABC", 50, "10.40");
        app.broker.execute("demo1");
        exposure.findViewById(R.id.btnRefresh).performClick();
        // After the second fill, 150 units give 150 × 10.40 = 1,560.00.
        shows(exposure, "ABC 150.00 1,560.00 10.40 ");
    }

    @Test
    public void collateralTabListsCollateral() throws Exception {
        Activity exposure = open();
        Button collateral = exposure.findViewById(R.id.btnCollateral);
        assertEquals("Pledged", collateral.getText().toString());
        collateral.performClick();
        String screen = shows(exposure, "2.00 of 2.00 Records.");
        assertTrue(screen.contains("ABC 1,000.00 10,400.00 8,320.00 ") && screen.contains("XYZ 200.00 20,000.00 15,000.00 "));
    }

    @Test
    public void tabsOpenOnPreferredAccountAndSwitch() throws Exception {
        // The second account that the login loaded is stored and committed as this user's
        // preferred account, so the screen opens on ACC1002 instead of the first account.
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        store.setPreferredAccount(AppState.accounts.get(1), AppState.userId);
        store.commitPreferredAccount(AppState.userId);
        Activity exposure = open();
        shows(exposure, "Account ACC1002 ");
        // Index 0 of the account spinner is ACC1001.
        LogsJobTest.choose(exposure, R.id.spinnerAccount, 0);
        shows(exposure, "Account ACC1001 ");

        exposure.findViewById(R.id.btnCollateral).performClick();
        String screen = shows(exposure, "1.00 of 1.00 Records.");
        assertTrue(screen.contains("ACC1002 DEF 500.00 "));
        LogsJobTest.choose(exposure, R.id.spinnerAccount, 0);
        // Back on ACC1001 the list has its two records again and none of ACC1002's DEF row.
        assertFalse(shows(exposure, "2.00 of 2.00 Records.").contains("DEF"));
    }

    @Test
    public void failedRequestsCloseTheSpinnerAndSayWhy() {
        Activity exposure = open();
        shows(exposure, "Exposure 1,040.00 ");
        // With the broker closed, every later request fails.
        app.broker.close();
        String down = "Server is not responding. Please try again later !";
        exposure.findViewById(R.id.btnRefresh).performClick();
        AppDriver.waitFor("the exposure tab's message", () -> saysOnly(down));
        // Dismissed so the next check sees only the open position page's own alert.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        exposure.findViewById(R.id.btnOpenPosition).performClick();
        AppDriver.waitFor("the open position tab's message", () -> saysOnly(down));
    }

    @Test
    public void accountChosenWhileAPageLoadsListsOnlyItsRows() {
        Activity exposure = open();
        exposure.findViewById(R.id.btnCollateral).performClick();
        shows(exposure, "2.00 of 2.00 Records.");
        synchronized (app.broker) { // the broker answers nothing until the block ends
            LogsJobTest.choose(exposure, R.id.spinnerAccount, 1);
            // The wait ends once a progress dialog shows, meaning the ACC1002 page request is in
            // flight.
            AppDriver.waitFor("the ACC1002 page request", () -> !saysOnly(null));
            // The switch back happens before that request is answered. The final check shows that
            // its late answer does not put DEF into ACC1001's list.
            LogsJobTest.choose(exposure, R.id.spinnerAccount, 0);
        }
        assertFalse(shows(exposure, "2.00 of 2.00 Records.").contains("DEF"));
    }

    @Test
    public void recreatedScreenShowsOneTabAndDropsTheOldPage() throws Exception {
        // Built directly rather than as a tab, so recreate() can be driven on it.
        ActivityController<ExposureTabsFragmentActivity> screen = Robolectric.buildActivity(ExposureTabsFragmentActivity.class).setup();
        screen.get().findViewById(R.id.btnCollateral).performClick();
        shows(screen.get(), "XYZ 200.00 ");
        // The first instance's fragment is kept so its private loading flag can be watched after
        // the re-creation.
        Fragment old = screen.get().getFragmentManager().findFragmentByTag("CollateralFragment");
        Field loading = CollateralFragment.class.getDeclaredField("loading");
        loading.setAccessible(true);
        synchronized (app.broker) { // the page asked for by the refresh is answered after the re-creation
            screen.get().findViewById(R.id.btnRefresh).performClick();
            AppDriver.waitFor("the page request", () -> !saysOnly(null));
            // Re-created while the refresh's page is still unanswered, so the old fragment
            // receives its answer after its activity is gone.
            screen.recreate();
        }
        AppDriver.waitFor("the old page's answer", () -> {
            try {
                // The old fragment's flag turning false shows that its late answer has been
                // handled.
                return !loading.getBoolean(old);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Activity exposure = screen.get();
        ViewGroup place = exposure.findViewById(R.id.fragment_place);
        shows(exposure, "Exposure 1,040.00 ");
        // One child in the fragment holder means the new screen shows one page, with nothing from
        // the old instance beside it, and the count holds after switching pages too.
        assertEquals(1, place.getChildCount());
        exposure.findViewById(R.id.btnCollateral).performClick();
        shows(exposure, "XYZ 200.00 ");
        assertEquals(1, place.getChildCount());
    }
}
