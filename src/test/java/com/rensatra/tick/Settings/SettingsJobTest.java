/*
 * Drives the settings screens end to end under Robolectric: before each test, demo1 logs in with
 * pass1234. A test then reaches a screen through Home's Settings button, or builds it directly
 * from an intent, types into its fields and clicks. It checks the Message dialog, a text view on
 * the screen, or the next activity started. open and next follow each started intent into a built
 * activity, fill and changePin type into EditTexts, message waits for the dialog and dismisses it,
 * and click finds a button by its label through find's recursive walk. Several tests change
 * demo1's password, PIN or preferred account, so later steps in a test rely on the earlier steps
 * having worked.
 */
package com.rensatra.tick.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Logs.TradeLogActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * Logins go through this rule's instance, and tests read or change the server's behaviour
     * through app.broker.
     */
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Every screen in the test that closes app.broker first must show exactly this text, so any
     * change to the app's wording breaks that test.
     */
    private static final String TIMED_OUT = "Request time out. Please check your Internet Connection and Try again later!";
    /**
     * preferredAccountIsPreselectedInTheTradeLogAndAfterTheNextLoginOnTheOrderScreen reassigns
     * this after its second login, so open always works from the latest tab host.
     */
    private MainTabActivity tabs;

    @Before
    public void start() throws Exception {
        // Each test starts from the seed's password. Tests that change it must use the new value
        // in their own later logins.
        tabs = app.login("demo1", "pass1234");
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() {
        ChangePassword screen = open("Change Password", ChangePassword.class);
        fill(screen, R.id.currentpwd, "pass1234", R.id.newpwd, "newpass99", R.id.cnewped, "newpass99");
        // Cleared just before the click so that the check below covers only the change request. It
        // fails if any request made by the click carried a query in its URL, so the passwords must
        // travel some other way.
        app.broker.urlQueries.clear();
        screen.findViewById(R.id.btnOk).performClick();
        // message waits for the dialog, so the check below sees every request the click made.
        message("Password Changed Successfully!");
        assertTrue("parameters in the URL: " + app.broker.urlQueries, app.broker.urlQueries.isEmpty());

        // Logging in with the old password must now give the invalid-credentials message, and
        // app.login must then succeed with the new one.
        LoginActivity login = app.openLogin();
        AppDriver.typeAndLogin(login, "demo1", "pass1234");
        message("Invalid login credentials!");
        app.login("demo1", "newpass99");
    }

    @Test
    public void passwordChangeRefusals() {
        ChangePassword screen = open("Change Password", ChangePassword.class);
        fill(screen, R.id.currentpwd, "wrongpass1", R.id.newpwd, "newpass99", R.id.cnewped, "newpass99");
        screen.findViewById(R.id.btnOk).performClick();
        message("Invalid Old Password!");

        // A new password of letters only is refused on the screen itself, with its text in the
        // display view. The latest dialog is the one that message dismissed after the first
        // attempt, so it is never null here. It must still be closed, which means the second click
        // opened no new dialog.
        fill(screen, R.id.currentpwd, "pass1234", R.id.newpwd, "lettersonly", R.id.cnewped, "lettersonly");
        screen.findViewById(R.id.btnOk).performClick();
        assertEquals("Please enter correct new password!", text(screen, R.id.display));
        assertTrue("no request", !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void passwordChangedWhereTheScreenHasNoBackButtonLeadsToTheTabs() {
        // Built directly with the extra Tag set to 2 rather than through Settings. With that
        // extra, confirming the success dialog must start MainTabActivity.
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class, new Intent().putExtra("Tag", 2)).setup().get();
        fill(screen, R.id.currentpwd, "pass1234", R.id.newpwd, "newpass99", R.id.cnewped, "newpass99");
        screen.findViewById(R.id.btnOk).performClick();
        // Waits without dismissing, unlike message, because the dialog's positive button must be
        // clicked to make the screen move on.
        AppDriver.waitFor("the message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Password Changed Successfully!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The intent's component names the activity the screen asked to open.
        assertEquals(MainTabActivity.class.getName(), AppDriver.nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void afterTheChangeTheLoginAskedForTheOtherCanBeChangedToo() {
        // asked logs in as expired1 and accepts the login's change request. The intent it returns
        // builds ChangePassword as that flow would, with pass1234 still valid because only demo1's
        // password changes elsewhere.
        ChangePassword password = Robolectric.buildActivity(ChangePassword.class, asked("expired1")).setup().get();
        fill(password, R.id.currentpwd, "pass1234", R.id.newpwd, "newpass99", R.id.cnewped, "newpass99");
        password.findViewById(R.id.btnOk).performClick();
        message("Password Changed Successfully!");
        // The PIN screen must accept the new password in its password field. This shows that both
        // changes apply to the same session's user.
        ChangePIN pin = Robolectric.buildActivity(ChangePIN.class).setup().get();
        fill(pin, R.id.pwd, "newpass99", R.id.currentpin, "1234", R.id.newpin, "5678", R.id.cnewpin, "5678");
        pin.findViewById(R.id.btnOkpin).performClick();
        message("PIN Changed Successfully!");

        // In the second round, pinreset1's login asks for the PIN. The PIN changes first and the
        // password second, and changePin's fixed pass1234 still matches because this user's
        // password has not changed yet.
        changePin(Robolectric.buildActivity(ChangePIN.class, asked("pinreset1")).setup().get(), "1234", "5678", "5678");
        message("PIN Changed Successfully!");
        password = Robolectric.buildActivity(ChangePassword.class).setup().get();
        fill(password, R.id.currentpwd, "pass1234", R.id.newpwd, "newpass99", R.id.cnewped, "newpass99");
        password.findViewById(R.id.btnOk).performClick();
        message("Password Changed Successfully!");
    }

    /** Logs this user in and accepts the login's request to change the password or PIN; returns the change screen's intent. */
    private Intent asked(String user) {
        LoginActivity login = app.openLogin();
        AppDriver.typeAndLogin(login, user, "pass1234");
        // Matches only on "change your", so it accepts a request for either a password or a PIN.
        AppDriver.waitFor("the login's request", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("change your"));
        // Accepting the request starts the change screen. Its intent is returned rather than a
        // built screen, so the caller chooses which activity class to build.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return AppDriver.nextStarted(login);
    }

    @Test
    public void changesAndPassCodesTellWhenTheServerCannotBeReached() {
        // All screens are opened while the server still answers, since several of them are reached
        // through Home and Settings. Only then is app.broker closed, so every submit below must
        // fail.
        ChangePassword password = open("Change Password", ChangePassword.class);
        ChangePIN pin = open("Change PIN", ChangePIN.class);
        CreateSecondaryPassword start = open("Secondary Password", CreateSecondaryPassword.class);
        click(start, "Get Pass Code");
        GetPassCodeSecondaryPassword request = next(start, GetPassCodeSecondaryPassword.class);
        // Built directly with no extras, because no earlier step is needed to reach these two
        // screens.
        AlreadyHavePassCodeSecondaryPassword secondary = Robolectric.buildActivity(AlreadyHavePassCodeSecondaryPassword.class).setup().get();
        AlreadyHavePassCodeActivity newPin = Robolectric.buildActivity(AlreadyHavePassCodeActivity.class).setup().get();
        app.broker.close();

        fill(password, R.id.currentpwd, "pass1234", R.id.newpwd, "newpass99", R.id.cnewped, "newpass99");
        password.findViewById(R.id.btnOk).performClick();
        message(TIMED_OUT);
        changePin(pin, "1234", "5678", "5678");
        message(TIMED_OUT);
        fill(request, R.id.getPassPassword, "pass1234", R.id.getPassEmail, "demo1@example.com", R.id.getPassMobileNumber, "03001234567");
        request.findViewById(R.id.btnSubmit).performClick();
        // This screen and the two below report the failure in a text view, not in a dialog, so the
        // test polls that view instead of calling message.
        AppDriver.waitFor("the pass code's failure", () -> TIMED_OUT.equals(text(request, R.id.getPassDisplay)));
        fill(secondary, R.id.havePassCode, "123456", R.id.havePassCodeNewPIN, "secret34", R.id.havePassCodeConPIN, "secret34");
        secondary.findViewById(R.id.btnSubmit).performClick();
        AppDriver.waitFor("the secondary password's failure", () -> TIMED_OUT.equals(text(secondary, R.id.havePassCodeComment)));
        fill(newPin, R.id.havePassCode, "123456", R.id.havePassCodeNewPIN, "5678", R.id.havePassCodeConPIN, "5678");
        newPin.findViewById(R.id.btnSubmit).performClick();
        AppDriver.waitFor("the PIN's failure", () -> TIMED_OUT.equals(text(newPin, R.id.havePassCodeComment)));
    }

    @Test
    public void changedPinIsTheOneTheNextChangeNeeds() {
        ChangePIN screen = open("Change PIN", ChangePIN.class);
        changePin(screen, "1234", "5678", "5678");
        message("PIN Changed Successfully!");
        // The old PIN 1234 must now be refused and 5678 accepted. The same screen instance is
        // reused, and changePin overwrites all four fields each time.
        changePin(screen, "1234", "4321", "4321");
        message("Invalid Old PIN!");
        changePin(screen, "5678", "4321", "4321");
        message("PIN Changed Successfully!");
    }

    @Test
    public void pinChangeRefusals() {
        ChangePIN screen = open("Change PIN", ChangePIN.class);
        // A three-digit PIN is caught on the screen and shown in the comment view. The confirm
        // mismatch that follows is reported in a dialog instead.
        changePin(screen, "1234", "567", "567");
        assertEquals("Please enter correct New PIN!", text(screen, R.id.comment));
        changePin(screen, "1234", "5678", "5679");
        message("New PIN and confirm PIN should be same!");
    }

    @Test
    public void preferredAccountIsPreselectedInTheTradeLogAndAfterTheNextLoginOnTheOrderScreen() throws Exception {
        SetPreferredAccountActivity screen = open("Preferred Account", SetPreferredAccountActivity.class);
        ListView accounts = screen.getListView();
        // The adapter may be set after the screen opens, so the test polls until both of demo1's
        // accounts are listed. It then picks the second account, at position 1, which is ACC1002.
        AppDriver.waitFor("the accounts", () -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);
        shadowOf(accounts).performItemClick(1);

        Activity logs = AppDriver.showTab(tabs, "Logs");
        logs.findViewById(R.id.txtTradeLog).performClick();
        TradeLogActivity log = next(logs, TradeLogActivity.class);
        assertEquals("ACC1002", ((Spinner) log.findViewById(R.id.spinnerAccount)).getSelectedItem());

        // After freshProcess and a new login, tabs is replaced. The order screen must still
        // preselect ACC1002, so the choice must outlast whatever freshProcess resets.
        AppDriver.freshProcess();
        tabs = app.login("demo1", "pass1234");
        Activity home = AppDriver.showTab(tabs, "Home");
        click(home, "Order");
        OrderActivity order = next(home, OrderActivity.class);
        assertEquals("ACC1002", ((Spinner) order.findViewById(R.id.spinnerAccount)).getSelectedItem());
    }

    @Test
    public void passCodeSetsANewSecondaryPassword() throws Exception {
        CreateSecondaryPassword start = open("Secondary Password", CreateSecondaryPassword.class);
        click(start, "Get Pass Code");
        GetPassCodeSecondaryPassword request = next(start, GetPassCodeSecondaryPassword.class);
        fill(request, R.id.getPassPassword, "pass1234", R.id.getPassEmail, "demo1@example.com", R.id.getPassMobileNumber, "03001234567");
        request.findViewById(R.id.btnSubmit).performClick();
        message("You will shortly receive a Pass Code!");

        request.findViewById(R.id.btnAlreadyHave).performClick();
        AlreadyHavePassCodeSecondaryPassword set = next(request, AlreadyHavePassCodeSecondaryPassword.class);
        // A wrong pass code must be refused first. Then only the pass code field is refilled, and
        // the new and confirm fields keep secret34.
        fill(set, R.id.havePassCode, "wrong", R.id.havePassCodeNewPIN, "secret34", R.id.havePassCodeConPIN, "secret34");
        set.findViewById(R.id.btnSubmit).performClick();
        message("Please enter correct Pass Code!");
        // Reads the code the server generated for demo1 when the request above was submitted.
        fill(set, R.id.havePassCode, app.broker.passCode("demo1"));
        set.findViewById(R.id.btnSubmit).performClick();
        message("Your Password has been created!");
        // Checks the server directly, outside the UI. The match query for secret34 with the
        // current AppState.sessionId must answer true.
        assertEquals("true", HttpHelper.fetch(AppConfig.baseUrl + "SecondaryPassword?type=MatchSecondaryPassword&password=secret34&SESSION_ID=" + AppState.sessionId));
    }

    @Test
    public void passCodeRequestWithAWrongMobileIsRefused() {
        CreateSecondaryPassword start = open("Secondary Password", CreateSecondaryPassword.class);
        click(start, "Get Pass Code");
        GetPassCodeSecondaryPassword request = next(start, GetPassCodeSecondaryPassword.class);
        // Only the mobile number differs from the request that succeeds in
        // passCodeSetsANewSecondaryPassword.
        fill(request, R.id.getPassPassword, "pass1234", R.id.getPassEmail, "demo1@example.com", R.id.getPassMobileNumber, "03009999999");
        request.findViewById(R.id.btnSubmit).performClick();
        message("Please enter correct Mobile Number!");
    }

    @Test
    public void passCodeSetsANewPin() {
        Activity home = AppDriver.showTab(tabs, "Home");
        click(home, "Order");
        OrderActivity order = next(home, OrderActivity.class);
        // This pass code flow starts from the order screen's forgotten-PIN button, not from
        // Settings.
        order.findViewById(R.id.btnForgotPIN).performClick();
        GetPassCodeActivity request = next(order, GetPassCodeActivity.class);
        fill(request, R.id.getPassPassword, "pass1234", R.id.getPassEmail, "demo1@example.com", R.id.getPassMobileNumber, "03001234567");
        request.findViewById(R.id.btnSubmit).performClick();
        message("You will shortly receive a Pass Code!");

        request.findViewById(R.id.btnAlreadyHave).performClick();
        AlreadyHavePassCodeActivity set = next(request, AlreadyHavePassCodeActivity.class);
        fill(set, R.id.havePassCode, app.broker.passCode("demo1"), R.id.havePassCodeNewPIN, "5678", R.id.havePassCodeConPIN, "5678");
        set.findViewById(R.id.btnSubmit).performClick();
        message("Your PIN has been created!");
    }

    @Test
    public void aboutShowsTheAboutText() {
        AboutActivity about = open("About", AboutActivity.class);
        assertTrue(text(about, R.id.aboutContent1).startsWith("This app is designed and developed by"));
    }

    /** Home's settings button, then the settings entry with this text; returns the screen it starts. */
    private <T extends Activity> T open(String entry, Class<T> screen) {
        // Switching to the Home tab first lets this work after any earlier navigation. next checks
        // each hop against the expected class.
        Activity home = AppDriver.showTab(tabs, "Home");
        click(home, "Settings");
        SettingsActivity settings = next(home, SettingsActivity.class);
        click(settings, entry);
        return next(settings, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // The intent AppDriver.nextStarted reports for from. It is passed on to the built screen
        // so its extras reach it, and an assertion fails when another class was started.
        Intent intent = AppDriver.nextStarted(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void changePin(ChangePIN screen, String oldPin, String newPin, String confirmPin) {
        // Always types pass1234 as the password, so it suits only users whose password is
        // unchanged at the time of the call.
        fill(screen, R.id.pwd, "pass1234", R.id.currentpin, oldPin, R.id.newpin, newPin, R.id.cnewpin, confirmPin);
        screen.findViewById(R.id.btnOkpin).performClick();
    }

    /** Waits for the Message dialog to show this text, then closes it. */
    private static void message(String text) {
        // The one-element array lets the lambda pass out the dialog it found, since a lambda can
        // capture only effectively final locals.
        AlertDialog[] shown = new AlertDialog[1];
        AppDriver.waitFor("the message " + text, () -> {
            shown[0] = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must be showing and its text must match exactly. A dismissed dialog with
            // the same text does not count, so two identical messages in a row are told apart.
            return shown[0] != null && shown[0].isShowing() && text.equals(String.valueOf(shadowOf(shown[0]).getMessage()));
        });
        // Dismissing leaves no open dialog for the next check or for assertions on isShowing.
        shown[0].dismiss();
    }

    private static void fill(Activity screen, Object... idsAndTexts) {
        // Takes view ids and texts in turn. An odd count throws ArrayIndexOutOfBoundsException,
        // and an id that is missing or not an EditText throws a NullPointerException or
        // ClassCastException.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, String label) {
        // Searches the whole window from the decor view. When nothing matches, the assertion
        // message names the label and the current screen.
        View button = find(screen.getWindow().getDecorView(), label);
        assertNotNull(label + " in " + AppDriver.screen(screen), button);
        button.performClick();
    }

    private static View find(View view, String label) {
        // Depth-first in child order, so the first button whose text equals the label wins.
        // contentEquals compares directly with the button's CharSequence text.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
