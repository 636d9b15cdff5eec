/*
 * Shows a paged, account-filtered list of collateral rows and loads 15 rows at a time as the user
 * scrolls to the bottom. onScroll calls loadNextPage, which works out the next page number from
 * how many rows are already held and sends an HttpCallTask. ResultHandler parses the reply,
 * appends rows to records, and refreshes the adapter and the footer count through updateRecords.
 * records, totalRecords, lastItemIndex, loading and pageTask are paging state shared by these
 * methods; onClickRefresh, which also runs when another account is chosen, resets all of them.
 * Re-login outcomes and error replies go through showResultMessage, which may log out or load the
 * next page.
 */
package com.rensatra.tick.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import base.ui.tab.TabContent;

import app.adapter.CollateralAdapter;
import app.model.CollateralRecord;
import app.model.StringPair;
import app.view.TitleHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionListener;
import com.rensatra.tick.Util.SessionUtils;

import java.util.ArrayList;
import java.util.List;

public class CollateralFragment
        extends TabContent
        implements AbsListView.OnScrollListener, SessionListener, LogoutListener {

    private Context context;
    private Spinner accountSpinner;
    private ProgressDialog progressDialog;
    /**
     * Rows loaded so far across all pages. ResultHandler appends to it and onClickRefresh clears
     * it. Its size decides the next page number.
     */
    private ArrayList<CollateralRecord> records = new ArrayList<CollateralRecord>();
    /**
     * Upper bound on the row count, used to stop paging. It starts at 10000, which allows
     * ceil(10000 / 15) = 667 pages, until a reply carries the real total after '^'.
     */
    private double totalRecords = 10000;
    /**
     * Holds the footer text view that shows how many rows are loaded.
     */
    private TitleHolder recordCountHolder = new TitleHolder();
    private ListView listView;
    private CollateralAdapter recordAdapter;
    /**
     * The lastInScreen value that last started a load, so repeated onScroll calls at the same
     * position send only one request.
     */
    private int lastItemIndex;
    /**
     * A single dialog, built in onActivityCreated and reused by showResultMessage for every
     * message.
     */
    private AlertDialog alertDialog;
    private Toast toast;
    private TextView toastText;
    private AccountStore accountStore;
    /**
     * Lists the first element of each pair in AppState.accounts; onResume looks up the preferred
     * account in it.
     */
    private android.widget.ArrayAdapter<String> accountAdapter;

    /**
     * True from sending a page request until its response arrives or a refresh cancels it, so
     * scrolling cannot start a second request in between.
     */
    private boolean loading = false;

    /** The last page request sent; a refresh cancels it so that its reply is not shown. */
    private HttpCallTask pageTask;

    /**
     * Hands the list to the adapter and rewrites the footer inside runOnUiThread, so it works
     * whichever thread calls it. For 30 rows and a total of 10000 the footer reads "30 of 10000
     * Records.", with both numbers formatted by amountFormat. An empty list gives "0 Record.".
     */
    private void updateRecords(final ArrayList<CollateralRecord> records) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                recordAdapter.setRecords(records);
                if (CollateralFragment.this.records.size() > 0) {
                    recordCountHolder.titleView.setText(AppState.amountFormat.format(records.size()) + " of " + AppState.amountFormat.format(totalRecords) + " Records.");
                } else {
                    recordCountHolder.titleView.setText("0 Record.");
                }
            }
        });
    }

    /**
     * Maps a status string from a re-login or a failed page request to a message in the shared
     * alert dialog. The equality checks ignore case but contains("Exception") does not, so a reply
     * of "EXCEPTION" reaches the last branch and is shown as it is. "logout" returns without
     * showing the dialog, and "success" shows its message and also requests the next page.
     */
    private void showResultMessage(String jsonResult) {

        // Dismissed first so that the new message replaces any message still on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (jsonResult.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (jsonResult.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (jsonResult.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (jsonResult.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (jsonResult.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else if (jsonResult.equalsIgnoreCase("logout")) {
            logout();
            return;
        } else if (jsonResult.equalsIgnoreCase("success")) {
            alertDialog.setMessage("Your session has been established successfully !");
            loadNextPage();
        } else if (jsonResult.equalsIgnoreCase("result is empty")) {
            alertDialog.setMessage("No result from server, Please try again later !");
        } else if (jsonResult.equalsIgnoreCase("already logged in")) {
            alertDialog.setMessage("Your connection is already established !");
        } else {
            alertDialog.setMessage(jsonResult);
        }

        alertDialog.show();
    }

    /**
     * Closes and forgets the progress dialog so createProgressDialog can build a fresh one; it
     * does nothing when there is no dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Works like dismissProgress but calls dismiss only while the dialog is showing; the reference
     * is dropped either way.
     */
    private void dismissProgressIfShowing() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Requests the next 15-row page unless every page up to the bound is loaded or a request is
     * pending, all under a lock on the fragment. The page number is ceil(loaded / 15) + 1: with 30
     * rows held it is 3, and with 20 rows, after a short page, it is also 3. The limit is 667
     * pages with the starting total and 67 after a refresh.
     */
    private void loadNextPage() {
        synchronized (this) {
            try {

                int maxPageNo = (int) Math.ceil(totalRecords / (new Double(15.0)));
                double loadedRecords = records.size();
                double pageSize = new Double(15.0);

                int pageNo = (int) Math.ceil(loadedRecords / pageSize) + 1;

                // Past the last page. For example, a total of 40 gives ceil(40 / 15) = 3 pages, so
                // with 45 rows held pageNo 4 is refused.
                if (maxPageNo < pageNo)
                    return;

                if (loading)
                    return;

                // Any leftover dialog is closed before a new one is shown, so only one is on
                // screen.
                dismissProgress();
                createProgressDialog();
                progressDialog.show();

                // Each query value is URL-encoded as UTF-8; any exception from building the
                // request is caught below.
                String userId = java.net.URLEncoder.encode(AppState.userId, "UTF-8");
                String account = java.net.URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String sessionId = java.net.URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = java.net.URLEncoder.encode("CollateralFragment", "UTF-8");

                // This ResultHandler receives the reply for this request.
                HttpCallTask task = new HttpCallTask(context, new ResultHandler());

                String url = AppConfig.baseUrl + "LogsServletAndroid"
                        + "?FromActivity=" + fromActivity
                        + "&SESSION_ID=" + sessionId
                        + "&userid=" + userId
                        + "&acc=" + account
                        + "&logname=Collateral"
                        + "&pageNo=" + pageNo
                        + "&recordSize=15";

                // Set just before the task starts; ResultHandler clears it when the response
                // arrives, and onClickRefresh when it cancels the task.
                loading = true;
                pageTask = task;
                // Runs on the shared thread pool, so the page request does not queue behind other
                // AsyncTasks on the serial executor.
                task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);

            } catch (Exception e) {
                dismissProgress();
                SessionUtils.logException(e);
            }
        }
    }

    /**
     * Parses one page reply: it records the total, appends each well-formed row and refreshes the
     * list. It returns null on every path.
     */
    private class ResultHandler implements ResponseCallback {

        @Override
        public String onResult(String jsonData) {

            // Cleared first so that a later scroll can request again, however this reply ends.
            loading = false;

            // A reply that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null)
                return null;

            // Only these exact strings count as transport errors here. They close the progress
            // dialog, show a message and leave the list unchanged.
            if (jsonData.equalsIgnoreCase("NoInterNet")
                    || jsonData.equalsIgnoreCase("ClientProtocolException")
                    || jsonData.equalsIgnoreCase("IOException")
                    || jsonData.equalsIgnoreCase("Exception")
                    || jsonData.equalsIgnoreCase("ENDUP")) {
                SessionUtils.logDebug("Collateral Fragment Result Process Some Error");
                dismissProgress();
                showResultMessage(jsonData);
                return null;
            }

            // The total record count follows '^'; rows are separated by '|', fields by ';'
            if (jsonData.indexOf("^") >= 0) {
                try {
                    // When nothing follows '^', parts has one element; the exception is logged and
                    // totalRecords keeps its previous value.
                    String[] parts = jsonData.split("\\^");
                    String totalRecord = parts[1].replaceAll("\"", "").trim();
                    totalRecords = Double.parseDouble(totalRecord);
                } catch (Exception exception) {
                    SessionUtils.logException(exception);
                }
            }

            // For a reply such as A;1;...;11|B;...;11|^"42", splitting on '|' gives two data rows
            // and a last part with no ';', which is skipped. The -1 limit keeps empty trailing
            // parts, and those are skipped the same way.
            if (jsonData.indexOf("|") >= 0) {

                String[] rows = jsonData.split("\\|", -1);
                CollateralRecord record = null;

                for (int i = 0; i < rows.length; i++) {
                    String row = rows[i];
                    if (row.indexOf(";") >= 0) {
                        try {
                            // A row needs at least 12 fields. Fewer fields throw
                            // ArrayIndexOutOfBoundsException and a non-number throws
                            // NumberFormatException; either way only that row is skipped and
                            // logged. Rows are appended in arrival order, so the same row sent
                            // twice appears twice.
                            String[] fields = row.split(";", -1);
                            record = new CollateralRecord();
                            record.key = fields[0];
                            // Fields 1 to 3 are formatted as amounts and 4 to 11 as rates; any
                            // field past 11 is ignored.
                            record.value1 = AppState.amountFormat.format(Double.parseDouble(fields[1]));
                            record.value2 = AppState.amountFormat.format(Double.parseDouble(fields[2]));
                            record.value3 = AppState.amountFormat.format(Double.parseDouble(fields[3]));
                            record.value4 = AppState.rateFormat.format(Double.parseDouble(fields[4]));
                            record.value5 = AppState.rateFormat.format(Double.parseDouble(fields[5]));
                            record.value6 = AppState.rateFormat.format(Double.parseDouble(fields[6]));
                            record.value7 = AppState.rateFormat.format(Double.parseDouble(fields[7]));
                            record.value8 = AppState.rateFormat.format(Double.parseDouble(fields[8]));
                            record.value9 = AppState.rateFormat.format(Double.parseDouble(fields[9]));
                            record.value10 = AppState.rateFormat.format(Double.parseDouble(fields[10]));
                            record.value11 = AppState.rateFormat.format(Double.parseDouble(fields[11]));
                            records.add(record);
                        } catch (Exception exception) {
                            SessionUtils.logException(exception);
                        }
                    }
                }

            }

            // Runs even when no row was parsed, so the footer still shows the updated total.
            updateRecords(records);
            dismissProgress();
            return null;
        }

    }

    /**
     * Choosing an account resets the list through onClickRefresh. The next page is then loaded by
     * onScroll.
     */
    private void setAccountListener() {
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onClickRefresh(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Makes this fragment's context the app-wide current one. It then preselects the stored
     * preferred account, or the first entry when getPosition returns -1, and only after that
     * attaches the selection listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        AppState.currentContext = context;

        String account = accountStore.getPreferredAccount(AppState.userId).getFirst();
        int index = accountAdapter.getPosition(account);
        if (index == -1)
            accountSpinner.setSelection(0);
        else
            accountSpinner.setSelection(index);

        setAccountListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_collateral, container, false);
    }

    /**
     * Shows the session-expired toast, opens LoginActivity and finishes the hosting activity.
     * showResultMessage calls it on a "logout" status.
     */
    @Override
    public void logout() {

        toastText.setText("Your Session has been expired.");
        toast.show();

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Builds what the other methods rely on: the account spinner, the list with its count footer
     * and adapter, the warning toast and the alert dialog. onResume, loadNextPage and
     * showResultMessage all use these fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getView().getContext();

        accountSpinner = (Spinner) getView().findViewById(R.id.spinnerAccount);
        listView = (ListView) getView().findViewById(R.id.listView);

        LayoutInflater inflater = null;
        View view = null;
        accountStore = new AccountStore(getActivity());
        List<String> list = new ArrayList<String>();
        // The spinner shows only the first value of each account pair, and loadNextPage sends that
        // value as acc.
        for (StringPair accountPair : AppState.accounts) {
            list.add(accountPair.getFirst());
        }

        accountAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default, list);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.record_count, null, false);

        recordCountHolder.titleView = (TextView) view.findViewById(R.id.txtRecordCount);
        recordCountHolder.titleView.setText("");
        view.setTag(recordCountHolder);

        // The footer is added before setAdapter, which older ListView versions require. It also
        // counts in the totalItemCount that onScroll receives.
        listView.addFooterView(view);

        recordAdapter = new CollateralAdapter(context);
        listView.setAdapter(recordAdapter);
        // From here on, scroll events drive paging through onScroll.
        listView.setOnScrollListener(this);

        LayoutInflater inf = getActivity().getLayoutInflater();
        // Builds the custom toast layout once; logout later only changes its text and shows it.
        view = inf.inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
        toastText = (TextView) view.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Kept for reuse by showResultMessage; the Ok button only dismisses it.
        alertDialog = builder.create();
    }

    /**
     * Not cancelable, so Back cannot close it while a page loads; only dismissProgress or
     * dismissProgressIfShowing does.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Re-login outcome from the session layer. It closes any progress dialog and routes the status
     * through showResultMessage, where "success" also loads the next page.
     */
    @Override
    public void onReloginResult(String jsonData) {

        SessionUtils.logDebug("Re-Login Result: " + jsonData);
        dismissProgressIfShowing();

        showResultMessage(jsonData);
    }

    /**
     * Clears the rows and resets paging, cancelling a page request still in flight. The total
     * bound drops to 1000 until a response sets the real count, which allows up to
     * ceil(1000 / 15) = 67 pages.
     */
    public void onClickRefresh(View view) {
        if (pageTask != null)
            pageTask.cancel(false);
        // Cleared so that the next scroll can send a fresh request instead of waiting on the
        // cancelled one.
        loading = false;
        records.clear();
        totalRecords = 1000;
        // With lastItemIndex at 0, the next onScroll that reaches the end counts as new and loads
        // page 1.
        lastItemIndex = 0;
        updateRecords(records);
    }

    /**
     * Loads the next page when the last item, footer included, is on screen. With an empty list
     * the footer alone gives firstVisibleItem 0, visibleItemCount 1 and totalItemCount 1. So
     * lastInScreen is 1, which differs from lastItemIndex 0, and page 1 is requested.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        int lastInScreen = firstVisibleItem + visibleItemCount;

        if ((lastInScreen == totalItemCount) && (lastItemIndex != lastInScreen)) {
            lastItemIndex = lastInScreen;
            loadNextPage();
        }
    }

    /**
     * Left empty; paging depends on onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
