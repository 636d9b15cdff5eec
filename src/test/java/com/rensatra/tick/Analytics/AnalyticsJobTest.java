/*
 * Checks the Analytics tab against the broker that AppDriver starts in this process, with a fresh
 * login for each test. Pressing the tab's button either starts a view intent for the user's own
 * page, or shows a message dialog for a user without analytics. The third test holds the broker's
 * lock so that a request stays unanswered while its screen is paused, stopped and destroyed. It
 * then checks that the late answer leaves no dialog of that screen showing and adds no second
 * message to the next screen.
 */
package com.rensatra.tick.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The Analytics tab of a fresh login, after pressing its button. */
    private Activity pressAnalytics(String user) {
        // showTab idles the main looper once, so the tab's activity has been created before its
        // button is looked up.
        Activity analytics = AppDriver.showTab(app.login(user, "pass1234"), "Analytics");
        analytics.findViewById(R.id.btnAnalytics).performClick();
        return analytics;
    }

    @Test
    public void analyticsButtonOpensTheUsersPage() {
        Activity analytics = pressAnalytics("demo1");
        assertTrue(((TextView) analytics.findViewById(R.id.txtContent)).getText().toString().contains("Analyst Certification"));
        Intent page = AppDriver.nextStarted(analytics);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The expected URL is built from the settings URL that the broker reports, so it holds for
        // whatever address this run's broker has.
        assertEquals(app.broker.settingsUrl() + "analytics?userID=demo1", page.getDataString());
    }

    @Test
    public void userWithoutAnalyticsSeesTheStandInsMessage() {
        pressAnalytics("demo2");
        // The answer arrives through a background thread. waitFor keeps idling the main looper
        // until the alert is there, and isShowing skips an alert that was already dismissed.
        AppDriver.waitFor("the message", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && "No analytics available for this user".equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    @Test
    public void leavingWhileTheAnswerIsPendingClosesTheDialogs() {
        app.login("demo2", "pass1234");
        // Built directly rather than through the tabs, so the test drives its whole lifecycle by
        // hand.
        ActivityController<CapitalAnalytics> left = Robolectric.buildActivity(CapitalAnalytics.class).setup();
        synchronized (app.broker) { // the broker answers nothing until the block ends
            left.get().findViewById(R.id.btnAnalytics).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The request is still held at this point, so the progress dialog must already have
            // closed by the time destroy returns.
            left.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
        // Answers come back in the order asked, so the left screen's is handled before this one shows.
        Robolectric.buildActivity(CapitalAnalytics.class).setup().get().findViewById(R.id.btnAnalytics).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded by name, and only message
        // alerts count.
        Predicate<Dialog> message = d -> d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog);
        AppDriver.waitFor("the message", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> message.test(d)
                && "No analytics available for this user".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        // Exactly one message shows: the destroyed screen's late answer must not have raised an
        // alert of its own.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(message).count());
    }
}
