/*
 * Robolectric tests cover the MBO screen and provide static helpers that MbpJobTest reuses. pick
 * types a scrip prefix, waits until the adapter holds only suggestions for that prefix and
 * includes the wanted one, then completes it. waitForBook advances the main looper one second at a
 * time, so the screen's own polling runs, until a book is drawn whose first line changed. book
 * reads ten rows of six cells through resource-name lookup. The broker's feedTail and move() let
 * tests inject a line with a non-numeric price and then a market change.
 */
package com.rensatra.tick.Mbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;
import com.rensatra.tick.Util.AppState;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MboJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** Types the start of the scrip and picks its "CODE:MARKET" suggestion. */
    public static void pick(Activity screen, String typed, String suggestion) {
        AutoCompleteTextView scrip = screen.findViewById(R.id.autoCompleteScrip);
        scrip.requestFocus();
        scrip.setText(typed);
        ListAdapter suggestions = scrip.getAdapter();
        // One-element array so the wait lambda can record the found index.
        int[] at = {-1};
        AppDriver.waitFor("the suggestions for " + typed, () -> {
            for (int i = 0; i < suggestions.getCount(); i++) {
                // A suggestion without the typed prefix means the list is from an earlier filter,
                // so the wait continues.
                if (!suggestions.getItem(i).toString().startsWith(typed)) return false;
                if (suggestion.equals(suggestions.getItem(i))) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The drop-down is shown and laid out before a row is selected, and performCompletion
        // takes that row as if tapped.
        scrip.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        scrip.setListSelection(at[0]);
        scrip.performCompletion();
    }

    /** Lets the screen poll until its first book line differs from the given one; returns the book's lines. */
    public static String waitForBook(Activity screen, String before) {
        String[] book = new String[1];
        AppDriver.waitFor("the book", () -> {
            // Idling a second of looper time runs the screen's delayed poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            book[0] = book(screen);
            // Blank first cells start with a space and are not yet a book; with before "" an empty
            // book also fails, since both first lines are "".
            return !book[0].startsWith(" ") && !book[0].split("\n")[0].equals(before.split("\n")[0]);
        });
        return book[0];
    }

    /** Each line of the book: buy cells then sell cells, as the screen shows them. */
    private static String book(Activity screen) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            for (String cell : new String[] {"BF", "BV", "BP", "SP", "SV", "SF"}) {
                // Ids run txtBF0 to txtSF9; a missing one gives 0 and then a null view.
                int id = screen.getResources().getIdentifier("txt" + cell + i, "id", screen.getPackageName());
                lines.append(((TextView) screen.findViewById(id)).getText()).append(cell.equals("SF") ? "\n" : " ");
            }
        }
        // Rows whose six cells are all empty become five spaces and a newline and are removed; a
        // partly empty row such as "B05 400 99.80   " stays.
        return lines.toString().replaceAll("(?m)^ +\n", "");
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Follows XYZ, then picks ABC with no network: the spinner gives way to the error, and XYZ's
     * book, still polled once the network is back, is not drawn for ABC. Picked again, ABC shows its
     * book, and XYZ's scrip entry is as it was.
     */
    public static void pickOfflineThenOnline(Activity screen, String xyzLine, String abcLine) {
        pick(screen, "XY", "XYZ:REG");
        assertEquals(xyzLine, waitForBook(screen, "").split("\n")[0]);
        // The active network is saved and then cleared, so the next pick sees no connection.
        ConnectivityManager connectivity = (ConnectivityManager) screen.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pick(screen, "AB", "ABC:REG");
        // The error counts as shown only when the latest dialog is a visible non-progress dialog
        // and no progress dialog still shows.
        AppDriver.waitFor("the error", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals("You are not connected to Internet. Please try again later !", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Up to 3 s of wall time, each round idling 1 s of looper time; any drawn line ends the
        // wait early and then fails the next assert.
        long end = System.currentTimeMillis() + 3000;
        AppDriver.waitFor("3 s of polls", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return System.currentTimeMillis() > end || !book(screen).isEmpty();
        });
        assertEquals("", book(screen));
        pick(screen, "AB", "ABC:REG");
        assertEquals(abcLine, waitForBook(screen, "").split("\n")[0]);
        assertEquals("XYZ:REG", AppState.scripsByCodeName.get("XYZ:REG").getCodeName());
    }

    @Test
    public void mboShowsOrders() {
        Activity mbo = AppDriver.showTab(app.login("demo1", "pass1234"), "MBO");
        pick(mbo, "XY", "XYZ:REG");
        assertEquals("XYZ Bank Ltd REG", text(mbo, R.id.txtCompanyName) + " " + text(mbo, R.id.txtMarket));
        String book = waitForBook(mbo, "");
        // Sell cells of the third row are empty, leaving trailing spaces.
        assertEquals("B04 200 99.90 100.10 400 B02\nB01 500 99.80 100.20 700 B06\nB05 400 99.80   \n", book);
        app.broker.feedTail = "%MBO-FEED*XYZ;REG;10:00:00;x,200,B04,1;|"; // a price that is no number
        book = waitForBook(mbo, book);
        // The non-numeric price is shown as it came, and that row's sell cells are blank.
        assertEquals("B04 200 x   ", book.split("\n")[0]);
        app.broker.feedTail = "";
        app.broker.move();
        // After move() the first buy volume drops from 200 to 150.
        assertEquals("B04 150 99.90 100.10 400 B02", waitForBook(mbo, book).split("\n")[0]);
    }

    @Test
    public void failedSubscribeCanBeRetried() {
        pickOfflineThenOnline(AppDriver.showTab(app.login("demo1", "pass1234"), "MBO"), "B04 200 99.90 100.10 400 B02",
                "B01 2,000 10.45 10.50 1,000 B03");
    }

    @Test
    public void unknownScripShowsItsCode() {
        Activity mbo = AppDriver.showTab(app.login("demo1", "pass1234"), "MBO");
        pick(mbo, "GO", "GOLD-DEC:FUT");
        // For a scrip with no company name, the code is shown in its place.
        assertEquals("GOLD-DEC FUT", text(mbo, R.id.txtCompanyName) + " " + text(mbo, R.id.txtMarket));
        assertEquals("P01 5 2058.00 2059.00 4 P03", waitForBook(mbo, "").split("\n")[0]);
    }
}
