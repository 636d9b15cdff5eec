package com.rensatra.tick.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The Analytics tab of a fresh login, after pressing its button. */
    private Activity pressAnalytics(String user) {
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
        assertEquals(app.broker.settingsUrl() + "analytics?userID=demo1", page.getDataString());
    }

    @Test
    public void userWithoutAnalyticsSeesTheStandInsMessage() {
        pressAnalytics("demo2");
        AppDriver.waitFor("the message", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && "No analytics available for this user".equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }
}
