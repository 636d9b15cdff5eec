/*
 * Logs in as demo1, switches to the Watches tab and polls until its list shows the ten expected
 * volume leaders in order. rows turns the list into text: it asks the adapter for each row's view,
 * reads four text views and adds a sign from the change cell's background colour. That colour is
 * compared with the app's green and red drawables.
 */
package com.rensatra.tick.Watches;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchesJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /** Each row as "symbol price change volume", with "+" or "-" after it for a green or red change cell. */
    private static String rows(Activity watches) {
        ListView list = watches.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        // Both drawables must be ColorDrawable or the cast fails. A cell whose colour matches
        // neither gives "?", which breaks the comparison.
        int green = ((ColorDrawable) watches.getResources().getDrawable(R.drawable.top_mover_green)).getColor();
        int red = ((ColorDrawable) watches.getResources().getDrawable(R.drawable.top_mover_red)).getColor();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convert view asks the adapter for a new row rather than a reused
            // one.
            View row = adapter.getView(i, null, list);
            int colour = ((ColorDrawable) row.findViewById(R.id.moverChange).getBackground()).getColor();
            text.append(text(row, R.id.moverSymbol)).append(' ').append(text(row, R.id.moverPrice)).append(' ')
                    .append(text(row, R.id.moverChange)).append(' ').append(text(row, R.id.moverVolume))
                    .append(colour == green ? " +" : colour == red ? " -" : " ?").append('\n');
        }
        return text.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The ten REG scrips of seed.txt with the most volume, most first; RST is the eleventh. */
    @Test
    public void watchesTabListsTheTenVolumeLeaders() {
        Activity watches = AppDriver.showTab(app.login("demo1", "pass1234"), "Watches");
        // MNO has a change of 0.00 yet expects "+", so an unchanged price must be coloured green.
        String leaders = "LMN 8.75 -0.15 7200000 -\nXYZ 100.00 -1.20 5600000 -\nJKL 28.95 0.55 4100000 +\n"
                + "GHI 119.25 -1.25 3400000 -\nPQR 45.10 -0.70 2900000 -\nSTU 33.85 0.75 2100000 +\nVWX 211.40 1.40 1500000 +\n"
                + "ABC 10.50 0.25 1250000 +\nDEF 55.10 0.80 900000 +\nMNO 75.00 0.00 650000 +\n";
        // Polls because the list may fill after the tab shows. The whole string must match, so
        // order, formatting and colours are checked together.
        AppDriver.waitFor("the volume leaders", () -> rows(watches).equals(leaders));
    }
}
