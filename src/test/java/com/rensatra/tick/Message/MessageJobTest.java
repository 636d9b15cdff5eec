/*
 * Robolectric tests cover what the app's repeating ping brings: broker messages in the Messages
 * tab and as Home toasts, re-established sessions, a failed re-login, a logout answer, and pings
 * ending after logout. start logs in, and nextPing advances the main looper by PING_PONG_DELAY so
 * the next ping runs. call reaches the server directly, outside the app. messagesShown keeps
 * clicking refresh until the list holds the wanted count, and toastText reads the latest toast
 * from its toastText view or its plain text.
 */
package com.rensatra.tick.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeJobTest;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {
    private static final String EXECUTED = "Order 7 executed 100 ABC @ 10.50";
    @Rule
    public final AppDriver app = new AppDriver();
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        tabs = app.login("demo1", "pass1234");
    }

    /** Lets the keep-alive's delay pass, so the next ping goes out. */
    private static void nextPing() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.PING_PONG_DELAY));
    }

    /** A call to the stand-in made outside the app. */
    private static void call(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(AppConfig.baseUrl + pathAndQuery).openStream()) {
            in.readAllBytes();
        }
    }

    /** The rows of the Messages tab, newest first: "time|type|text". */
    private String[] messagesShown(int count) {
        Activity messages = AppDriver.showTab(tabs, "Messages");
        ListView list = (ListView) messages.findViewById(R.id.listView);
        AppDriver.waitFor(count + " messages in the list", () -> {
            // Refresh is clicked on every round, so the list reloads until the count matches.
            messages.findViewById(R.id.refresh).performClick();
            return list.getAdapter().getCount() == count;
        });
        String[] rows = new String[count];
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows[i] = ((TextView) row.findViewById(R.id.messageTime)).getText() + "|" + ((TextView) row.findViewById(R.id.messageType)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.messageText)).getText();
        }
        return rows;
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // No toast yet gives "", and a toast with a toastText view is read from that view first.
        if (toast == null) return "";
        TextView custom = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toastText);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void executionMessageReachesTheMessagesTabAndHome() {
        app.broker.message("demo1", "Trade", EXECUTED);
        nextPing();
        String row = messagesShown(1)[0];
        // The row must be an HH:MM:SS time, the Trade type and the exact message.
        assertTrue(row, row.matches("\\d\\d:\\d\\d:\\d\\d\\|Trade\\|" + EXECUTED.replace(".", "\\.")));
        AppDriver.waitFor("the toast on Home", () -> EXECUTED.equals(toastText()));
    }

    @Test
    public void pmexExecutionIsListedAsATrade() throws Exception {
        // Placed outside the app on exchange PMEX, so the app first learns of it through the ping.
        call("order?SESSION_ID=" + AppState.sessionId + "&account=ACC1001&pin=1234&market=FUT&scrip=GOLD-DEC&buysell=BUY"
                + "&order=Limit&volume=1&price=2000&exchange=PMEX");
        app.broker.execute("demo1");
        nextPing();
        // The newest of the two rows is the PMEX execution, shown with an empty time field.
        assertEquals("|Trade|PMEX Order 1 executed 1 GOLD-DEC @ 2000.00", messagesShown(2)[0]);
    }

    @Test
    public void droppedSessionIsReestablishedWithItsFeedAndAfterFiveTheUserIsAsked() {
        // With nothing saved, Home lists the stand-in's volume leaders
        Activity home = HomeJobTest.home(tabs, "LMN 8.75\nXYZ 100.00\nJKL 28.95\n");
        // Five drops are each re-established without asking; resetting the toasts makes each round
        // wait for a new one.
        for (int i = 0; i < 5; i++) {
            app.broker.dropSession("demo1");
            nextPing();
            AppDriver.waitFor("re-login " + i, () -> app.broker.loggedIn("demo1")
                    && "Your session has been re-established successfully!".equals(toastText()));
            ShadowToast.reset();
        }
        // The stand-in's market trades at XYZ's and LMN's best bids and JKL's best ask (seed.txt)
        app.broker.move();
        // After move(), LMN goes from 8.75 to 8.74, XYZ from 100.00 to 99.90 and JKL from 28.95 to
        // 29.00.
        HomeJobTest.poll("the prices after the re-login", () -> HomeJobTest.rows(home).equals("LMN 8.74\nXYZ 99.90\nJKL 29.00\n"));
        // The sixth drop must ask the user rather than re-login silently.
        app.broker.dropSession("demo1");
        nextPing();
        AlertDialog[] asked = new AlertDialog[1];
        // A negative button marks the two-button expired dialog, not some other alert.
        AppDriver.waitFor("the session-expired dialog", () -> (asked[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && asked[0].isShowing() && asked[0].getButton(DialogInterface.BUTTON_NEGATIVE) != null);
        assertEquals("Your session has been expired!", ((TextView) asked[0].findViewById(android.R.id.message)).getText().toString());
        assertFalse(app.broker.loggedIn("demo1"));
        // Choosing the positive button must log in again.
        asked[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the re-login", () -> app.broker.loggedIn("demo1"));
    }

    @Test
    public void failedReloginClosesItsProgressAndSaysSo() throws Exception {
        // The same port is reused so the app's base URL reaches the replacement server.
        int port = new URL(AppConfig.baseUrl).getPort();
        app.broker.close();
        // In the stand-in's place, a server that ends the session and fails the re-login with an HTTP error
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", exchange -> {
            // Paths ending in ReloginServlet get 500 and all others 200, each with the five-byte
            // body "ENDUP".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("ReloginServlet") ? 500 : 200, 5);
            exchange.getResponseBody().write("ENDUP".getBytes());
            exchange.close();
        });
        failing.start();
        try {
            nextPing();
            AppDriver.waitFor("the re-login's failure", () -> "Some error occurred. Please try again later!".equals(toastText()));
            // The re-login's progress dialog must be closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            failing.stop(0);
        }
    }

    @Test
    public void logoutAnswerReturnsToTheLoginScreen() throws Exception {
        AppDriver.showTab(tabs, "Messages");
        // The same user logs in elsewhere, which ends this session with "logout" on the next ping.
        call("AndroidLoginServlet?userid=demo1&password=pass1234");
        nextPing();
        // The logout answer must start LoginActivity and show the expired toast.
        assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted(tabs).getComponent().getClassName());
        assertEquals("Your Session has been expired.", toastText());
    }

    @Test
    public void pingsStopAfterTheUserLogsOut() {
        Activity logout = AppDriver.showTab(tabs, "Logout");
        logout.findViewById(R.id.btnYes).performClick();
        AppDriver.waitFor("the thank-you screen", () -> logout.findViewById(R.id.btnLogoutOk) != null);
        // Two ping intervals pass, each followed by 1.5 s for any answer to arrive.
        for (int i = 0; i < 2; i++) {
            nextPing();
            long answered = System.currentTimeMillis() + 1500;
            AppDriver.waitFor("a ping's answer", () -> System.currentTimeMillis() > answered);
        }
        assertFalse(app.broker.loggedIn("demo1"));
        // A zero next task time means the main looper holds no scheduled work.
        assertEquals("nothing, not even a ping, is scheduled", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
