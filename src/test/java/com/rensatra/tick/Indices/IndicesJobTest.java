/*
 * Checks the Indices tab's table of rows. rows() flattens each row after child 0 into "name value
 * change volume". poll() advances the main looper's clock half a second per round until that text
 * equals the expected lines, so tasks the tab posts with a delay get to run. The test then checks
 * the colour and icon of a falling and a rising row. Finally it calls broker.move() and polls
 * again until every row shows the new figures.
 */
package com.rensatra.tick.Indices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndicesJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** Each index row as "name value change volume". */
    private static String rows(Activity indices) {
        ViewGroup table = indices.findViewById(R.id.indexRows);
        StringBuilder text = new StringBuilder();
        // Child 0 is skipped; the loop starts at the first index row.
        for (int i = 1; i < table.getChildCount(); i++)
            text.append(text(table.getChildAt(i), R.id.indexName)).append(' ').append(text(table.getChildAt(i), R.id.indexValue)).append(' ')
                    .append(text(table.getChildAt(i), R.id.indexChange)).append(' ').append(text(table.getChildAt(i), R.id.indexVolume)).append('\n');
        return text.toString();
    }

    /**
     * Assumes the row has a TextView with that id; a missing view fails with an exception rather
     * than an empty string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void poll(String what, Activity indices, String rows) {
        AppDriver.waitFor(what, () -> {
            // idleFor moves the looper's clock forward 500 ms and runs what falls due, on top of
            // the plain idle() that waitFor already does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return rows(indices).equals(rows);
        });
    }

    /** Each index moves from its previous close with its members' prices in seed.txt. */
    @Test
    public void indicesTabListsTheFourIndicesAndFollowsTheFeed() {
        Activity indices = AppDriver.showTab(app.login("demo1", "pass1234"), "Indices");
        poll("the stand-in's indices", indices, "KSE100 45,170.82 72.93 215.08m\nKSE30 14,867.65 179.65 109.1m\n"
                + "KMI30 71,447.65 1307.65 83.35m\nALLSHR 31,040.68 50.12 290.08m\n");
        // Children 2 and 3 are the second and third index rows, because child 0 is not one.
        View falling = ((ViewGroup) indices.findViewById(R.id.indexRows)).getChildAt(2);
        View rising = ((ViewGroup) indices.findViewById(R.id.indexRows)).getChildAt(3);
        // A falling change is drawn pink with the downward icon; the next two checks expect green
        // and the upward icon for a rising one.
        assertEquals(indices.getResources().getColor(R.color.pink), ((TextView) falling.findViewById(R.id.indexChange)).getCurrentTextColor());
        assertEquals(R.drawable.downward, shadowOf(falling.findViewById(R.id.upDown).getBackground()).getCreatedFromResId());
        assertEquals(indices.getResources().getColor(R.color.green), ((TextView) rising.findViewById(R.id.indexChange)).getCurrentTextColor());
        assertEquals(R.drawable.upward, shadowOf(rising.findViewById(R.id.upDown).getBackground()).getCreatedFromResId());

        // Every row's figures must change before the next poll passes, so the tab must have asked
        // the broker again.
        app.broker.move();
        poll("the next answer", indices, "KSE100 45,175.68 68.07 215.08m\nKSE30 14,861.66 185.64 109.1m\n"
                + "KMI30 71,475.47 1335.47 83.35m\nALLSHR 31,044.02 46.78 290.08m\n");
    }
}
