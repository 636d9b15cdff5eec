/*
 * Robolectric tests run the MBO helpers from MboJobTest against the MBP screen, which uses the
 * same scrip box and book cell ids. They check the drawn price levels, a feed line with a
 * non-numeric price, a market move, and a subscribe that fails offline and then succeeds when the
 * scrip is picked again.
 */
package com.rensatra.tick.Mbp;

import static com.rensatra.tick.Mbo.MboJobTest.pick;
import static com.rensatra.tick.Mbo.MboJobTest.pickOfflineThenOnline;
import static com.rensatra.tick.Mbo.MboJobTest.text;
import static com.rensatra.tick.Mbo.MboJobTest.waitForBook;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.rensatra.azee.R;
import com.rensatra.tick.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MbpJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void mbpShowsPriceLevels() {
        Activity mbp = AppDriver.showTab(app.login("demo1", "pass1234"), "MBP");
        pick(mbp, "XY", "XYZ:REG");
        assertEquals("XYZ Bank Ltd REG", text(mbp, R.id.txtCompanyName) + " " + text(mbp, R.id.txtMarket));
        String book = waitForBook(mbp, "");
        // The second level sums the orders at 99.80 that MBO shows apart: B01 500 + B05 400 = 900,
        // with 2 in the first cell.
        assertEquals("1 200 99.90 100.10 400 1\n2 900 99.80 100.20 700 1\n", book);
        app.broker.feedTail = "%MBP-FEED*XYZ;REG;10:00:00;1,200,x;|"; // a price that is no number
        book = waitForBook(mbp, book);
        assertEquals("1 200 x   ", book.split("\n")[0]);
        app.broker.feedTail = "";
        app.broker.move();
        // After move() the first level's buy volume drops from 200 to 150, as in MBO.
        assertEquals("1 150 99.90 100.10 400 1", waitForBook(mbp, book).split("\n")[0]);
    }

    @Test
    public void failedSubscribeCanBeRetried() {
        // ABC's first level holds 2,500 at 10.45 where MBO's first order shows 2,000, with 2 in
        // the first cell.
        pickOfflineThenOnline(AppDriver.showTab(app.login("demo1", "pass1234"), "MBP"), "1 200 99.90 100.10 400 1",
                "2 2,500 10.45 10.50 1,000 1");
    }
}
