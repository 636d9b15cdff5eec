/*
 * Robolectric tests that drive the order screen end to end: log in through AppDriver, press a Home
 * row's order button, type volume, price and PIN, then read back toasts, the confirmation dialog
 * and the outstanding log. openOrder keeps the screen's ActivityController in orderScreen, so
 * later steps can pause, resume or recreate that same screen; tests must call it before touching
 * orderScreen. trade types and clicks, then submit presses the confirmation's positive button and
 * waits for the answer's toast. Dialog fragments are looked up by tag, so the helpers idle the
 * main looper first to let pending fragment work run.
 */
package com.rensatra.tick.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Logs.OutstandingLogActivity;
import com.rensatra.tick.Settings.GetPassCodeSecondaryPassword;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderJobTest {
    /**
     * The exact message of the order confirmation; confirmationShown compares against it so that
     * settings or password dialogs never count as an order confirmation.
     */
    private static final String CONFIRMATION = "Do you want to submit this order?";
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Set by each openOrder call, so it always refers to the most recently opened order screen;
     * recreate, pause and resume act on this controller.
     */
    private ActivityController<OrderActivity> orderScreen;

    /** Presses the order button of the Home row of the scrip and opens the screen it starts, with its quote loaded. */
    private OrderActivity openOrder(MainTabActivity tabs, String scrip) {
        Activity home = AppDriver.showTab(tabs, "Home");
        ListView rows = home.findViewById(android.R.id.list);
        // One-element array because the lambda can only capture effectively final locals, and the
        // found button has to get back out of it.
        View[] button = new View[1];
        // Rows are children only after the list has laid them out with data, so the lookup is
        // retried by waitFor rather than done once; children without a rowSymbol view are skipped.
        AppDriver.waitFor("the " + scrip + " row", () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (row.findViewById(R.id.rowSymbol) != null
                        && scrip.equals(((TextView) row.findViewById(R.id.rowSymbol)).getText().toString()))
                    return (button[0] = row.findViewById(R.id.rowOrder)) != null;
            }
            return false;
        });
        button[0].performClick();
        // The click only records the started intent, so the test builds OrderActivity itself from
        // that intent, exactly as the system would launch it.
        orderScreen = Robolectric.buildActivity(OrderActivity.class, AppDriver.nextStarted(home)).setup();
        OrderActivity order = orderScreen.get();
        // Advancing the simulated clock by a second lets the screen's delayed work, such as its
        // quote request, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wait ends once the upper lock no longer reads "0", which the test takes as the quote
        // having been applied.
        AppDriver.waitFor("the quote", () -> !text(order, R.id.txtUpperLock).equals("0"));
        return order;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the order's volume, price and PIN and presses the trade button. */
    private static void trade(OrderActivity order, String volume, String price, String pin) {
        ((EditText) order.findViewById(R.id.txtVolumeIncrementInput)).setText(volume);
        ((EditText) order.findViewById(R.id.txtPriceInput)).setText(price);
        ((EditText) order.findViewById(R.id.txtPIN)).setText(pin);
        order.findViewById(R.id.btnTrade).performClick();
        // Idling runs whatever the click posted, so a toast or dialog it raises exists by the time
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the app's custom toast layout; returns null when no toast has been shown since the
        // last reset.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** Presses Submit on the confirmation and returns the answer shown. */
    private static String submit() {
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the latest alert is not the order confirmation, for example when a
        // local check refused the order.
        assertTrue(confirmationShown());
        // Resetting before the click means the wait below can only be satisfied by the toast that
        // this submission raises.
        ShadowToast.reset();
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the order's answer", () -> toast() != null);
        return toast();
    }

    /** Opens the outstanding log from the Logs tab and returns it once its answer is shown. */
    private static Activity outstandingLog(MainTabActivity tabs) {
        Activity logs = AppDriver.showTab(tabs, "Logs");
        logs.findViewById(R.id.txtOutstandingLog).performClick();
        Activity log = Robolectric.buildActivity(OutstandingLogActivity.class, AppDriver.nextStarted(logs)).setup().get();
        // Ends once the latest dialog (the log's loading dialog) is no longer showing, meaning its
        // answer has arrived.
        AppDriver.waitFor("the outstanding log", () -> !ShadowDialog.getLatestDialog().isShowing());
        return log;
    }

    private static boolean confirmationShown() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", which never matches, so a dialog
        // without a message is not taken for the confirmation.
        return latest != null && latest.isShowing() && CONFIRMATION.equals(String.valueOf(shadowOf(latest).getMessage()));
    }

    @Test
    public void placeOrderFromHome() {
        MainTabActivity tabs = app.login("demo1", "pass1234");
        OrderActivity order = openOrder(tabs, "XYZ");
        assertEquals("XYZ Bank Ltd", text(order, R.id.txtScripName));
        trade(order, "100", "100.00", "1234");
        assertEquals("Order has been sent to Trade Server.", submit());
        String log = AppDriver.screen(outstandingLog(tabs));
        assertTrue(log, log.contains("XYZ  #logName\n  Buy  #logStatus\n  100.00  #logDetail\n  100  #logExtra"));
    }

    @Test
    public void cancelOrderFromOutstandingLog() {
        MainTabActivity tabs = app.login("demo1", "pass1234");
        // Places an order first, so the outstanding log has a row to open and cancel.
        trade(openOrder(tabs, "XYZ"), "100", "100.00", "1234");
        submit();
        Activity log = outstandingLog(tabs);
        ((ListView) log.findViewById(R.id.listView)).getChildAt(0).performClick();
        // As with the order screen, the cancel screen is built from the intent that the log
        // started.
        CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class, AppDriver.nextStarted(log)).setup().get();
        AppDriver.waitFor("the order's details", () -> text(cancel, R.id.txtScrip).length() > 0);
        String orderNo = text(cancel, R.id.txtOrderNo);
        assertEquals("BUY XYZ 100 100.00 ACC1001", text(cancel, R.id.txtBuySell) + " " + text(cancel, R.id.txtScrip) + " "
                + text(cancel, R.id.txtVolume) + " " + text(cancel, R.id.txtPrice) + " " + text(cancel, R.id.txtAccount));
        // Reset so that the wait catches only the cancel's own toast.
        ShadowToast.reset();
        button(cancel.getWindow().getDecorView(), "Cancel order").performClick();
        AppDriver.waitFor("the cancel's answer", () -> toast() != null);
        assertEquals("Order " + orderNo + " cancelled successfully.", toast());
        // Reopening the log after the cancel must show no outstanding orders.
        assertEquals("0 Record.", text(outstandingLog(tabs), R.id.txtRecordCount));

        // With the broker closed, the same button on the still-open cancel screen gets no server
        // answer, and the failure must be reported by toast.
        app.broker.close();
        ShadowToast.reset();
        button(cancel.getWindow().getDecorView(), "Cancel order").performClick();
        AppDriver.waitFor("the failed cancel's answer", () -> toast() != null);
        assertEquals("Server is not responding. Please try again later !", toast());
    }

    @Test
    public void checksRefuseOrder() {
        MainTabActivity tabs = app.login("demo1", "pass1234");
        OrderActivity order = openOrder(tabs, "XYZ");
        // The price and PIN checks run before anything is sent: an out-of-range price, then a
        // three-digit PIN, each gives a toast and no confirmation.
        trade(order, "100", "111.33", "1234");
        assertEquals("Price must be in range!", toast());
        trade(order, "100", "100.00", "123");
        assertEquals("PIN must be of four digit!", toast());
        assertTrue("nothing sent", !confirmationShown());
        // A well-formed but wrong PIN passes the local checks and reaches the confirmation, and
        // the answer after submitting reports it invalid.
        trade(order, "100", "100.00", "4321");
        assertEquals("Invalid PIN", submit());

        // Forgot PIN must start GetPassCodeActivity with id OrderWindow and the scrip, and finish
        // the order screen.
        order.findViewById(R.id.btnForgotPIN).performClick();
        Intent forgot = AppDriver.nextStarted(order);
        assertEquals("com.rensatra.tick.Settings.GetPassCodeActivity OrderWindow XYZ",
                forgot.getComponent().getClassName() + " " + forgot.getStringExtra("id") + " " + forgot.getStringExtra("Scrip"));
        assertTrue(order.isFinishing());
    }

    @Test
    public void secondaryPasswordBranch() {
        // With this broker setting on, login and each order ask for a secondary password in dialog
        // fragments with the tags used below.
        app.broker.config("isSecondaryPasswordOT", "Yes");
        LoginActivity login = app.openLogin();
        AppDriver.typeAndLogin(login, "demo1", "pass1234");
        passwordDialog(login, "secondary_password_ot", "ot123456");
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, AppDriver.nextStarted(login)).setup().get();
        OrderActivity order = openOrder(tabs, "XYZ");
        trade(order, "100", "100.00", "1234");
        // A wrong password keeps the dialog open with an error line and raises no confirmation.
        SecondaryPasswordDialog dialog = passwordDialog(order, "order_secondary_password", "wrong123");
        AppDriver.waitFor("the refusal", () -> dialog.errorText.getText().toString().equals("Incorrect secondary password!"));
        assertTrue("no confirmation", !confirmationShown());
        dialog.passwordInput.setText("secret12");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The correct password dismisses the fragment's dialog, and only then does the
        // confirmation appear.
        AppDriver.waitFor("the confirmation", () -> dialog.getDialog() == null);
        assertEquals("Order has been sent to Trade Server.", submit());
        // Opening and confirming the volume settings must not lead on to an order confirmation.
        order.findViewById(R.id.btnVolumeSettings).performClick();
        confirm(order, "order_volume_setting");
        assertTrue("a setting is no order", !confirmationShown());

        trade(order, "100", "100.00", "1234");
        ((AlertDialog) passwordDialog(order, "order_secondary_password", "").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        order.findViewById(R.id.btnVolumeSettings).performClick();
        confirm(order, "order_volume_setting");
        assertTrue("a cancelled password is no order", !confirmationShown());

        trade(order, "100", "100.00", "1234");
        passwordDialog(order, "order_secondary_password", "");
        // Recreating with the password dialog open: the fragment manager restores it under the
        // same tag, and its Forgot password button must still start GetPassCodeSecondaryPassword.
        order = orderScreen.recreate().get();
        passwordDialog(order, "order_secondary_password", "").getDialog().findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(GetPassCodeSecondaryPassword.class.getName(), AppDriver.nextStarted(order).getComponent().getClassName());
    }

    @Test
    public void settingsDialogsSetTheSteps() {
        OrderActivity order = openOrder(app.login("demo1", "pass1234"), "XYZ");
        View volume = order.findViewById(R.id.txtVolumeIncrementInput);
        order.findViewById(R.id.btnVolumeSettings).performClick();
        // The dialog's fields get 500 and 10; one + press then must give 510, that is 500 plus a
        // step of 10.
        confirm(order, "order_volume_setting", R.id.txtScripInput, "500", R.id.txtVolumeIncrementInput, "10");
        // The + is searched among the volume field's siblings, because the price row has its own +
        // button.
        button((View) volume.getParent(), "+").performClick();
        assertEquals("510", ((EditText) volume).getText().toString());

        order.findViewById(R.id.btnPriceSettings).performClick();
        // A price step of 0.05: 100.00 plus one step gives 100.05.
        confirm(order, "order_price_setting", R.id.txtPriceInput, "0.05");
        EditText price = order.findViewById(R.id.txtPriceInput);
        price.setText("100.00");
        button(order.findViewById(R.id.layout_price), "+").performClick();
        assertEquals("100.05", price.getText().toString());

        order.findViewById(R.id.btnVolumeSettings).performClick();
        // Confirming both dialogs with blank fields must keep the old step: 100.05 plus 0.05 shows
        // as 100.1, without a trailing zero.
        confirm(order, "order_volume_setting", R.id.txtScripInput, "");
        order.findViewById(R.id.btnPriceSettings).performClick();
        confirm(order, "order_price_setting", R.id.txtPriceInput, "");
        button(order.findViewById(R.id.layout_price), "+").performClick();
        assertEquals("100.1", price.getText().toString());
    }

    @Test
    public void settingsDialogsSurviveRecreation() {
        OrderActivity order = openOrder(app.login("demo1", "pass1234"), "XYZ");
        // Opens the scrip, volume and price dialogs together, so recreation has to restore all
        // three.
        order.findViewById(R.id.txtScrip).performClick();
        order.findViewById(R.id.btnVolumeSettings).performClick();
        order.findViewById(R.id.btnPriceSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        order = orderScreen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the scrip dialog still holds XYZ, the volume dialog is still showing,
        // and the price dialog's step acts on the new screen's field.
        assertEquals("XYZ", ((ScripDialog) order.getFragmentManager().findFragmentByTag("order_scrip_setting")).scripInput.getText().toString());
        assertTrue(((DialogFragment) order.getFragmentManager().findFragmentByTag("order_volume_setting")).getDialog().isShowing());
        confirm(order, "order_price_setting", R.id.txtPriceInput, "0.05");
        EditText price = order.findViewById(R.id.txtPriceInput);
        price.setText("100.00");
        button(order.findViewById(R.id.layout_price), "+").performClick();
        assertEquals("100.05", price.getText().toString());
    }

    @Test
    public void pausedOrderScreenStopsPolling() {
        OrderActivity order = openOrder(app.login("demo1", "pass1234"), "XYZ");
        // Four simulated seconds let the screen send its next polls before the pause; their
        // answers may still be on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the next polls are sent
        orderScreen.pause();
        TextView upperLock = order.findViewById(R.id.txtUpperLock);
        // A marker that any poll answer applied later would overwrite.
        upperLock.setText("paused");
        // The looper's clock is simulated, so real time is waited out with
        // System.currentTimeMillis to give answers already on their way time to arrive.
        long until = System.currentTimeMillis() + 1500;
        AppDriver.waitFor("the answers on their way", () -> System.currentTimeMillis() > until);
        // Ten simulated seconds would let any still-running poll timer fire several times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long after = System.currentTimeMillis() + 1500;
        AppDriver.waitFor("any poll while paused", () -> System.currentTimeMillis() > after);
        assertEquals("no poll while paused", "paused", upperLock.getText().toString());

        // After resume, polling must start again and overwrite the marker.
        orderScreen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.waitFor("polling again", () -> !upperLock.getText().toString().equals("paused"));
    }

    /** Types the values into the dialog's fields (id, text, ...) and presses its OK button. */
    private static void confirm(Activity host, String tag, Object... fields) {
        // Idle first, so the fragment shown by the preceding click is committed and can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getFragmentManager().findFragmentByTag(tag)).getDialog();
        // fields come as id and text pairs; an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the password dialog fragment, types the password and presses its positive button. */
    private static <T extends DialogFragment> T passwordDialog(Activity host, String tag, String password) {
        AppDriver.waitFor(tag, () -> host.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) host.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        @SuppressWarnings("unchecked")
        T dialog = (T) host.getFragmentManager().findFragmentByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty password nothing is typed or pressed, so the caller can press another
        // button or recreate the screen with the dialog open.
        if (password.isEmpty()) return dialog;
        ((EditText) dialog.getDialog().findViewById(R.id.txtPasswordInput)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static View button(View parent, String label) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches views whose text contains the label, ignoring case, in tree
        // order; the first match is used, and none found throws.
        return found.get(0);
    }
}
