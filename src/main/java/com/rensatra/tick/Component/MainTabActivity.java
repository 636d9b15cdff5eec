/*
 * Shows the app's main tabbed screen. onCreate sets the layout and starts LoadTabsTask on the
 * thread pool, which gets the TabHost, records the display size and builds one TabSpec per screen
 * activity. The tabs are then added in a Runnable posted to the UI thread, in a fixed order, with
 * the market-depth and analytics tabs present only when AppConfig enables them. The TabHost and
 * display size are kept in static fields shared by all instances.
 */
package com.rensatra.tick.Component;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.rensatra.azee.R;
import com.rensatra.tick.Analytics.CapitalAnalytics;
import com.rensatra.tick.Exposure.ExposureTabsFragmentActivity;
import com.rensatra.tick.Indices.IndicesActivity;
import com.rensatra.tick.Logout.LogoutActivity;
import com.rensatra.tick.Logs.LogsActivity;
import com.rensatra.tick.Mbo.MboActivity;
import com.rensatra.tick.Mbp.MbpActivity;
import com.rensatra.tick.Message.MessageWindowActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.SessionUtils;
import com.rensatra.tick.Watches.TopMoverActivity;

public class MainTabActivity extends TabActivity {
    /**
     * Assigned only inside LoadTabsTask, so it is null until that task runs, and each new
     * MainTabActivity replaces it.
     */
    public static TabHost tabHost;
    /**
     * Filled by Display.getSize with the default display's size in pixels, at the same point as
     * tabHost.
     */
    public static Point displaySize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of queueing
        // behind them on the serial default executor.
        new LoadTabsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_tab, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class LoadTabsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("Main Tab Loading Tabs");
            tabHost = getTabHost();
            tabHost.setup();

            displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);

            Intent homeIntent = new Intent().setClass(MainTabActivity.this, HomeActivity.class);
            Intent indicesIntent = new Intent().setClass(MainTabActivity.this, IndicesActivity.class);
            Intent logoutIntent = new Intent().setClass(MainTabActivity.this, LogoutActivity.class);
            final Intent watchesIntent = new Intent().setClass(MainTabActivity.this, TopMoverActivity.class);
            Intent logsIntent = new Intent().setClass(MainTabActivity.this, LogsActivity.class);
            Intent exposureIntent = new Intent().setClass(MainTabActivity.this, ExposureTabsFragmentActivity.class);
            Intent messageIntent = new Intent().setClass(MainTabActivity.this, MessageWindowActivity.class);
            Intent mboIntent = new Intent().setClass(MainTabActivity.this, MboActivity.class);
            Intent mbpIntent = new Intent().setClass(MainTabActivity.this, MbpActivity.class);
            Intent analyticsIntent = new Intent().setClass(MainTabActivity.this, CapitalAnalytics.class);
            // Each spec uses one string as both tag and indicator; creating a spec does not add
            // it, so the visible order comes from the addTab calls below, not from this list.
            final TabHost.TabSpec tabSpecHome = tabHost.newTabSpec("Home").setIndicator("Home").setContent(homeIntent);
            final TabHost.TabSpec tabSpecWatches = tabHost.newTabSpec("Watches").setIndicator("Watches").setContent(watchesIntent);
            final TabHost.TabSpec tabSpecIndices = tabHost.newTabSpec("Indices").setIndicator("Indices").setContent(indicesIntent);

            final TabHost.TabSpec tabSpecLogs = tabHost.newTabSpec("Logs").setIndicator("Logs").setContent(logsIntent);
            final TabHost.TabSpec tabSpecExposure = tabHost.newTabSpec("Exposure").setIndicator("Exposure").setContent(exposureIntent);
            final TabHost.TabSpec tabSpecMessages = tabHost.newTabSpec("Messages").setIndicator("Messages").setContent(messageIntent);
            final TabHost.TabSpec tabSpecLogout = tabHost.newTabSpec("Logout").setIndicator("Logout").setContent(logoutIntent);
            final TabHost.TabSpec tabSpecMbo = tabHost.newTabSpec("MBO").setIndicator("MBO").setContent(mboIntent);
            final TabHost.TabSpec tabSpecMbp = tabHost.newTabSpec("MBP").setIndicator("MBP").setContent(mbpIntent);
            final TabHost.TabSpec tabSpecAnalytics = tabHost.newTabSpec("Analytics").setIndicator("Analytics").setContent(analyticsIntent);

            try {
                // runOnUiThread only queues the Runnable when called from this worker thread, so
                // doInBackground can return before any tab exists; the catch below covers queueing
                // only, and an exception inside run() is raised later on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resulting indices: Home 0, Watches 1, Exposure 2, Logs 3, Indices 4;
                        // with both flags on, MBO 5, MBP 6, Analytics 7, Messages 8, Logout 9, and
                        // with both off Messages is 5 and Logout 6. The first tab added, Home,
                        // becomes the current tab.
                        tabHost.addTab(tabSpecHome);
                        tabHost.addTab(tabSpecWatches);
                        tabHost.addTab(tabSpecExposure);
                        tabHost.addTab(tabSpecLogs);
                        tabHost.addTab(tabSpecIndices);

                        // MBO and MBP depend on the same flag, so they always appear together or
                        // not at all.
                        if (AppConfig.marketDepthEnabled) {
                            tabHost.addTab(tabSpecMbo);
                            tabHost.addTab(tabSpecMbp);
                        }
                        if (AppConfig.analyticsEnabled) {
                            tabHost.addTab(tabSpecAnalytics);
                        }

                        tabHost.addTab(tabSpecMessages);
                        tabHost.addTab(tabSpecLogout);
                    }
                });
            } catch (Exception ex) {
                SessionUtils.logException(ex);
            }
            return null;
        }
    }
}
