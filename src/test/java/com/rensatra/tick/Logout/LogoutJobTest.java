/*
 * Robolectric tests drive the Logout tab after a real login made through the AppDriver rule. On
 * Yes, the test checks that the tab bar hides at once and that the thank-you screen shows the user
 * and the session length. That length must fall between bounds taken from timestamps around the
 * login and the click. The server is then asked directly whether the old session has ended, and OK
 * must start the login screen. On No, the test checks that Home is shown again and that the broker
 * still counts the user as logged in.
 */
package com.rensatra.tick.Logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import java.io.InputStream;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * Reads the shown text of the view with this id; the id must name a TextView or the cast
     * fails.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void yesEndsTheSessionAndThanksTheUser() throws Exception {
        // loginStart and loginEnd bracket the login, so the session length shown later can be
        // bounded from both sides.
        long loginStart = System.currentTimeMillis();
        MainTabActivity tabs = app.login("demo1", "pass1234");
        long loginEnd = System.currentTimeMillis();
        // The session id is kept before logout so the server can be asked about this same session
        // afterwards.
        String token = AppState.sessionId;
        Activity logout = AppDriver.showTab(tabs, "Logout");
        assertEquals("Do you want to close Tick 5.2?", text(logout, R.id.text));

        // Sleeping just over a second makes the lower bound at least one; for example, loginEnd 0,
        // yes 1150, shown 1400 and loginStart -300 give bounds 1 and 1, so exactly 1 s must be
        // shown.
        Thread.sleep(1100);
        long yes = System.currentTimeMillis();
        logout.findViewById(R.id.btnYes).performClick();
        // The tab bar must already be hidden right after the click, before the thank-you screen is
        // found.
        assertEquals(View.INVISIBLE, tabs.getTabWidget().getVisibility());
        AppDriver.waitFor("the thank-you screen", () -> logout.findViewById(R.id.btnLogoutOk) != null);
        long shown = System.currentTimeMillis();

        assertEquals("Thank you for using Tick 5.2", text(logout, R.id.textLogout));
        assertEquals("demo1", text(logout, R.id.label1Value));
        // The duration is read as three colon-separated fields, for example "00:01:02" gives
        // 0*3600 + 1*60 + 2 = 62 seconds; fewer fields throw.
        String[] hms = text(logout, R.id.label3Value).split(":");
        long seconds = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        // Both bounds use integer division, so they truncate to whole seconds; the parsed seconds
        // form the failure message.
        assertTrue(seconds + "s", seconds >= (yes - loginEnd) / 1000 && seconds <= (shown - loginStart) / 1000);
        // Pings the server outside the app with the old session id; the answer "ENDUP" shows the
        // server has ended that session.
        try (InputStream in = new URL(AppConfig.baseUrl + "pingPong?SESSION_ID=" + token).openStream()) {
            assertEquals("ENDUP", new String(in.readAllBytes(), "UTF-8"));
        }

        logout.findViewById(R.id.btnLogoutOk).performClick();
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted(logout).getComponent().getClassName());
    }

    @Test
    public void noReturnsHomeWithTheSessionAlive() {
        MainTabActivity tabs = app.login("demo1", "pass1234");
        AppDriver.showTab(tabs, "Logout").findViewById(R.id.btnNo).performClick();
        assertEquals("Home", tabs.getTabHost().getCurrentTabTag());
        // No must leave the session open on the broker, not only return to Home.
        assertTrue(app.broker.loggedIn("demo1"));
    }
}
