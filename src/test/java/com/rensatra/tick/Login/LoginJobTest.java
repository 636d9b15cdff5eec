/*
 * Walks the login screen against the in-process broker, one case per test. dialogMessage waits for
 * a shown alert that is not a spinner and returns its text. loginAndConfirm presses OK on that
 * alert and returns the screen the login then starts. broker.config sets a setting or replaces the
 * body of one path's answer before the screen asks, and a null value removes that replacement
 * again. Tests cover a full login and the state it loads, a second login from the store, and
 * refused, unreadable or ended answers. They also cover the local name check, forced password or
 * PIN changes, the one-time secondary password, update flags and the screen's links.
 */
package com.rensatra.tick.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
import com.rensatra.tick.Util.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** The message of the login screen's latest dialog, once one other than a progress spinner shows. */
    private static String dialogMessage() {
        // A one-element array carries the dialog out of the lambda. A ProgressDialog is also an
        // AlertDialog, so the spinner is excluded.
        AlertDialog[] dialog = new AlertDialog[1];
        AppDriver.waitFor("a message dialog", () -> (dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing() && !(dialog[0] instanceof ProgressDialog));
        // The text is read from the dialog's android.R.id.message view.
        return ((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString();
    }

    /** Logs in and presses OK on the message the login answer brings; returns the screen started. */
    private Intent loginAndConfirm(String user) {
        LoginActivity login = app.openLogin();
        AppDriver.typeAndLogin(login, user, "pass1234");
        // Only the alert's arrival matters here; its text is not checked.
        dialogMessage();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next screen starts only after OK is pressed, so the wait comes after the click.
        return AppDriver.nextStarted(login);
    }

    @Test
    public void loginReachesHomeTabWithTheTabsTheSettingsAllow() {
        MainTabActivity tabs = app.login("demo1", "pass1234");
        Activity home = AppDriver.showTab(tabs, "Home");
        assertEquals(HomeActivity.class, home.getClass());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++)
            titles.append(((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText()).append(' ');
        // The order and set of tab titles follow the settings; a tab added or dropped changes this
        // string.
        assertEquals("Home Watches Exposure Logs Indices MBO MBP Analytics Messages Logout ", titles.toString());
        // The login fills AppState's accounts, scrips and contracts; the checks assume two
        // accounts and two contracts from the broker.
        assertEquals(2, AppState.accounts.size());
        assertTrue(AppState.scripsByCodeName.containsKey("ABC:ODL"));
        assertEquals(2, AppState.contracts.size());
        // The broker records the query strings it received, so an empty record means no request
        // carried parameters in its URL.
        assertTrue("parameters in the URL: " + app.broker.urlQueries, app.broker.urlQueries.isEmpty());
    }

    @Test
    public void nextLoginRestoresTheUnchangedScripsFromTheStore() throws Exception {
        app.login("demo1", "pass1234");
        // The statics are reset as in a new process, while the store written by the first login
        // stays, so the second login must restore scrips from it.
        AppDriver.freshProcess();
        app.login("demo1", "pass1234");
        assertEquals(23, AppState.allScrips.size());
        // contains passes only if SymbolInfo's equals matches a freshly built instance.
        assertTrue(AppState.scripsBySector.get("Cement").contains(new app.model.SymbolInfo("ABC", "ODL")));
        assertEquals("GOLD-DEC:FUT", AppState.contractFutureKeys.get(0));
    }

    @Test
    public void refusedLoginsShowTheirMessage() {
        LoginActivity login = app.openLogin();
        AppDriver.typeAndLogin(login, "demo1", "wrong");
        assertEquals("Invalid login credentials!", dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppDriver.typeAndLogin(login, "notice1", "pass1234");
        assertEquals("Trading is suspended for maintenance.", dialogMessage());
    }

    @Test
    public void unreadableLoginAnswersShowAMessage() {
        LoginActivity login = app.openLogin();
        // Set after the login screen has opened, so the settings answer is unaffected and only the
        // login answer becomes an empty object.
        app.broker.config("answer:AndroidLoginServlet", "{}");
        AppDriver.typeAndLogin(login, "demo1", "pass1234");
        assertEquals("Server is offline. Please try again later!", dialogMessage());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An answer that has an identifier but nothing else gives a different message from the
        // empty object.
        app.broker.config("answer:AndroidLoginServlet", "{\"identifier\":\"0\"}");
        AppDriver.typeAndLogin(login, "demo1", "pass1234");
        assertEquals("There is an error! Please contact to support.", dialogMessage());
    }

    @Test
    public void endedSessionWhileLoadingShowsAMessage() {
        LoginActivity login = app.openLogin();
        for (String path : new String[] {"GetAccount", "ScripServlet", "PMEXContract"}) {
            // Each pass ends the session at a different step of loading after login. The path is
            // the assertion's message, so a failure names the step.
            app.broker.config("answer:" + path, "ENDUP");
            AppDriver.typeAndLogin(login, "demo1", "pass1234");
            assertEquals(path, "You are disconnected from server. Please re-login the App !", dialogMessage());
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A null value restores the normal answer before the next path is tried.
            app.broker.config("answer:" + path, null);
        }
        // None of the three attempts got as far as starting a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyUserNameIsRefusedBeforeAnyCall() {
        LoginActivity login = app.openLogin();
        // Two spaces count as an empty name; the refusal comes as a toast, not as a dialog.
        AppDriver.typeAndLogin(login, "  ", "pass1234");
        assertEquals("Please enter valid user name!", ShadowToast.getTextOfLatestToast());
        EditText name = (EditText) login.findViewById(R.id.txtUserName);
        // The field gets the error border and the focus, so the user can type straight into it.
        assertEquals(R.drawable.errorborder, shadowOf(name.getBackground()).getCreatedFromResId());
        assertTrue(name.hasFocus());
    }

    @Test
    public void passwordAndPinChangesOpenTheirScreens() {
        Intent next = loginAndConfirm("expired1");
        assertEquals(ChangePassword.class.getName(), next.getComponent().getClassName());
        // 0 is the default that getIntExtra returns when the extra is missing, so 2 proves the
        // extra was set.
        assertEquals(2, next.getIntExtra("Tag", 0));

        next = loginAndConfirm("pinreset1");
        assertEquals(ChangePIN.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void oneTimeSecondaryPasswordIsCheckedBeforeTheTabs() {
        // With this setting, the login stops at a dialog fragment tagged secondary_password_ot
        // instead of starting the tabs.
        app.broker.config("isSecondaryPasswordOT", "Yes");
        LoginActivity login = app.openLogin();
        AppDriver.typeAndLogin(login, "demo1", "pass1234");
        AlertDialog dialog = (AlertDialog) secondaryPasswordDialog(login).getDialog();
        EditText input = (EditText) dialog.findViewById(R.id.txtPasswordInput);
        TextView error = (TextView) dialog.findViewById(R.id.txtError);

        input.setText("ot000000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password keeps the dialog open with its error text, and no screen starts.
        AppDriver.waitFor("the refusal", () -> "Incorrect secondary password!".equals(error.getText().toString()));
        assertNull(shadowOf(login).getNextStartedActivity());

        // The broker's own password for demo1 is accepted, and the tabs start.
        input.setText(app.broker.otPassword("demo1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainTabActivity.class.getName(), AppDriver.nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void secondaryPasswordDialogSurvivesRecreation() {
        app.broker.config("isSecondaryPasswordOT", "Yes");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        AppDriver.waitFor("the settings answer", () -> screen.get().findViewById(R.id.btnLogin).isEnabled());
        AppDriver.typeAndLogin(screen.get(), "demo1", "pass1234");
        secondaryPasswordDialog(screen.get());
        // recreate() destroys the activity and builds a new one; the fragment manager must bring
        // the dialog back on the new instance.
        screen.recreate();
        secondaryPasswordDialog(screen.get());
    }

    /**
     * Polled because the fragment is added only after the login answer, and its dialog exists only
     * once the fragment has been shown.
     */
    private static DialogFragment secondaryPasswordDialog(LoginActivity login) {
        DialogFragment[] ot = new DialogFragment[1];
        AppDriver.waitFor("the secondary password dialog",
                () -> (ot[0] = (DialogFragment) login.getFragmentManager().findFragmentByTag("secondary_password_ot")) != null
                        && ot[0].getDialog() != null && ot[0].getDialog().isShowing());
        return ot[0];
    }

    @Test
    public void outdatedAppOrServerKeepsLoginDisabled() {
        app.broker.config("update", "Yes");
        // Built after config, since the flag is read from the settings answer that the screen asks
        // for at start.
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Please update your application!", dialogMessage());
        // The Login button stays disabled, as the settings answer never enabled it.
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());

        app.broker.config("update", "ServerOutDated");
        login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Server is out dated. Please contact Administrator!", dialogMessage());
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void forgotPasswordAndLogosOpenTheirPages() {
        LoginActivity login = app.openLogin();
        // The register button is hidden on this screen.
        assertEquals(View.GONE, login.findViewById(R.id.btnRegister).getVisibility());
        login.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.imageLogin).performClick();
        // The logo's click starts an intent that wraps the site's intent under EXTRA_INTENT, so
        // the inner intent is taken out before its URL is checked.
        Intent site = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(site);
        assertEquals("http://www.broker.example/", site.getDataString());
    }
}
