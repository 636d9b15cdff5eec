/*
 * Starts the app by hand instead of as a rule. It calls AppDriver's before() and after() itself,
 * opens the login screen and prints its dump. Without the tick.user property it stops there.
 * Otherwise it logs in and waits for whichever comes first, a started activity or a shown message
 * dialog. It then prints the dialog's text, the tab titles and the Home screen, or the class of
 * the other screen started. The finally block closes the broker on every path, the early return
 * included.
 */
package com.rensatra.tick;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the manifest's launcher activity against the stand-in broker and prints what
 * the screen shows; given -Dtick.user and -Dtick.password it logs in and prints the screen reached.
 * Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        // before() is protected, but it is reachable here because AppStart is in AppDriver's
        // package.
        app.before();
        try {
            LoginActivity login = app.openLogin();
            System.out.println(AppDriver.screen(login));
            String user = System.getProperty("tick.user");
            // Without a user name only the login screen is printed; the finally block still closes
            // the broker.
            if (user == null) return;
            AppDriver.typeAndLogin(login, user, System.getProperty("tick.password", ""));
            Intent[] next = new Intent[1];
            AlertDialog[] dialog = new AlertDialog[1];
            // Either outcome ends the wait. The dialog is tried only while no intent has appeared.
            // A ProgressDialog is also an AlertDialog, so the spinner is excluded.
            AppDriver.waitFor("the login answer", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                    || (dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
                    && !(dialog[0] instanceof ProgressDialog));
            // No intent means that the wait ended on a message dialog.
            if (next[0] == null) {
                System.out.println("Dialog: " + ((TextView) dialog[0].findViewById(android.R.id.message)).getText());
            } else if (next[0].getComponent().getClassName().equals(MainTabActivity.class.getName())) {
                // The tabs are built from the intent the login started, as in AppDriver.login, but
                // here the login screen is not moved on.
                MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, next[0]).setup().get();
                AppDriver.waitFor("the main tabs", () -> tabs.getTabHost().getTabWidget().getTabCount() > 0);
                // The Home activity exists only once the tab host has started it, so it is polled
                // apart from the tab count.
                AppDriver.waitFor("the Home rows", () -> tabs.getLocalActivityManager().getActivity("Home") != null);
                StringBuilder titles = new StringBuilder("Tabs:");
                for (int i = 0; i < tabs.getTabHost().getTabWidget().getTabCount(); i++)
                    titles.append(' ').append(((TextView) tabs.getTabHost().getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
                System.out.println(titles + "\nShown: " + tabs.getTabHost().getCurrentTabTag());
                System.out.println(AppDriver.screen(tabs.getLocalActivityManager().getActivity("Home")));
            } else {
                System.out.println("Started: " + next[0].getComponent().getClassName());
            }
        } finally {
            app.after();
        }
    }
}
