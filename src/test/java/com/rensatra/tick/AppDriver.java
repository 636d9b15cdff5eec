/*
 * Gives each test a process reset to its starting state and a running StandInBroker, then walks
 * the app as a user would. before() clears AppState's static state, starts the broker and
 * publishes its settings URL as the tick.settings.url system property. openLogin, typeAndLogin and
 * nextStarted chain into login(), which builds the main tabs from the intent the login screen
 * started; showTab and screen then let tests reach and print what is shown. Every wait goes
 * through waitFor, which idles the Robolectric main looper and polls, because HTTP answers come
 * back on real threads. after() closes the broker.
 */
package com.rensatra.tick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import broker.StandInBroker;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * Drives the app as a user would, against a stand-in broker started in this process: a fresh
 * process state, the login screen, the login itself and the main tabs. As a test's rule it does
 * this for each test and stops the broker after it.
 */
public class AppDriver extends ExternalResource {

    /**
     * Public so tests can set its answers, hold its lock, close it early and read what it
     * recorded.
     */
    public StandInBroker broker;

    @Override
    protected void before() throws Exception {
        // Static fields can keep their values from one test to the next in the same JVM, so they
        // are cleared before anything of the app runs.
        freshProcess();
        broker = StandInBroker.start(0);
        System.setProperty("tick.settings.url", broker.settingsUrl());
    }

    /** The static state a new process starts with: empty collections, the watch list not yet loaded. */
    public static void freshProcess() throws Exception {
        // getFields lists only public fields. A static field that holds neither a Collection nor a
        // Map is left as it is here.
        for (Field field : AppState.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                Object value = field.get(null);
                if (value instanceof Collection) ((Collection<?>) value).clear();
                if (value instanceof Map) ((Map<?, ?>) value).clear();
            }
        }
        // The flag is private, so it is reached by reflection with setAccessible. Its null target
        // works because the field is static.
        Field loaded = HomeActivity.class.getDeclaredField("userScripsLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        AppState.reset();
    }

    /** Runs the main looper until the condition holds; background HTTP calls run on real threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds in all, with a 10 ms sleep between rounds: about 2,000 rounds before the
        // AssertionError names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs every task queued on the main thread, including callbacks posted by
            // background threads since the last round, before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, so the loop cannot spin
                // on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Kept so that login() can pause, stop and destroy the login screen around the start of the
     * tabs.
     */
    private org.robolectric.android.controller.ActivityController<LoginActivity> loginScreen;

    /** The main tabs once logged in: pause().stop() while another screen covers them, restart().resume() after. */
    public org.robolectric.android.controller.ActivityController<MainTabActivity> mainTabs;

    /** The launcher activity once the settings answer has enabled its Login button. */
    public LoginActivity openLogin() {
        // setup() takes the activity through create, start, resume and visible. The Login button
        // stays disabled until the settings answer comes back, which is why the wait follows.
        loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginScreen.get();
        waitFor("the settings answer", () -> login.findViewById(R.id.btnLogin).isEnabled());
        return login;
    }

    /** Types the user name and password and presses Login. */
    public static void typeAndLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Waits for the login screen to start its next activity and returns that intent. */
    public static Intent nextStarted(Activity from) {
        // A one-element array lets the lambda hand the intent out, because lambdas capture only
        // effectively final locals. getNextStartedActivity removes the intent it returns, so it
        // must be kept in the round in which it appears.
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in and returns the main tabs, with Home shown. */
    public MainTabActivity login(String user, String password) {
        LoginActivity login = openLogin();
        typeAndLogin(login, user, password);
        Intent next = nextStarted(login);
        // Any other target, such as a password-change screen, fails here, and the message includes
        // a dump of the login screen showing why.
        if (!MainTabActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("Login reached " + next.getComponent() + ": " + screen(login));
        loginScreen.pause(); // the login screen finished itself: it leaves the foreground as on a device
        mainTabs = Robolectric.buildActivity(MainTabActivity.class, next).setup();
        MainTabActivity tabs = mainTabs.get();
        // Stop and destroy follow the tabs' setup, which matches the order on a device, where the
        // next activity resumes before the previous one stops.
        loginScreen.stop().destroy();
        // The tab widget can still be missing or empty right after setup, so both are polled.
        waitFor("the main tabs", () -> tabs.getTabHost().getTabWidget() != null && tabs.getTabHost().getTabWidget().getTabCount() > 0);
        return tabs;
    }

    /** The activity behind a main tab, after showing that tab. */
    public static Activity showTab(MainTabActivity tabs, String tag) {
        // Switching tabs starts that tab's activity through the LocalActivityManager. Idling lets
        // its queued work run before the activity is fetched by the same tag.
        tabs.getTabHost().setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getLocalActivityManager().getActivity(tag);
    }

    /** What a screen shows: each visible text, with its view id, one a line. */
    public static String screen(Activity activity) {
        // The class name comes first, then one indented line for each shown text, for example "
        // [Login] (disabled)  #btnLogin" for a disabled button.
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void dump(View view, StringBuilder text) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out, but an EditText always prints, so an empty field appears
        // as "<>".
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
            // A view without an id (id ≤ 0) gets no "#" suffix, since getResourceEntryName needs a
            // real resource id.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            text.append("  ").append(view instanceof Button ? "[" : view instanceof EditText ? "<" : "").append(((TextView) view).getText())
                    .append(view instanceof Button ? (view.isEnabled() ? "]" : "] (disabled)") : view instanceof EditText ? ">" : "")
                    .append(id.isEmpty() ? "" : "  #" + id).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), text);
    }

    @Override
    protected void after() {
        // Closing after every test means no broker outlives the test that started it.
        broker.close();
    }
}
