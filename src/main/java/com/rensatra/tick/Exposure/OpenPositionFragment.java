/*
 * Lists open positions for a chosen account and grows the list by 15 rows each time the user
 * scrolls to its end. onScroll triggers loadNextPage, which derives the page number from the rows
 * held and starts an HttpCallTask. That task's ResultHandler parses the reply into
 * OpenPositionRecord rows and pushes them to the adapter through updateRecords. records,
 * totalRecords, lastItemIndex, loading and pageTask hold the paging state these methods share, and
 * onClickRefresh resets it whenever an account is picked. Error and re-login statuses go through
 * showResultMessage, which can log out or ask for the next page.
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

import app.adapter.OpenPositionAdapter;
import app.model.OpenPositionRecord;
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

public class OpenPositionFragment
        extends TabContent
        implements AbsListView.OnScrollListener, SessionListener, LogoutListener {

    private Context context;
    private Spinner accountSpinner;
    private ProgressDialog progressDialog;
    /**
     * Every row received since the last refresh. Its size sets the next page number, and the
     * adapter is handed this same list.
     */
    private ArrayList<OpenPositionRecord> records = new ArrayList<OpenPositionRecord>();
    /**
     * Caps paging at ceil(totalRecords / 15) pages: 667 at the start, 67 after a refresh, and
     * after that whatever total a reply sends.
     */
    private double totalRecords = 10000;
    private TitleHolder recordCountHolder = new TitleHolder();
    private ListView listView;
    private OpenPositionAdapter recordAdapter;
    /**
     * The lastInScreen value that started the last load, so repeated onScroll calls at the same
     * position do not repeat the request.
     */
    private int lastItemIndex;
    /**
     * Created once in onActivityCreated; showResultMessage sets its message and shows it again
     * each time.
     */
    private AlertDialog alertDialog;
    private Toast toast;
    private TextView toastText;
    private AccountStore accountStore;
    /**
     * Holds the first element of each AppState.accounts pair, in order, for the spinner and for
     * onResume's lookup.
     */
    private android.widget.ArrayAdapter<String> accountAdapter;

    /**
     * Set while a page request is pending, so onScroll cannot send a second one. The reply or a
     * refresh clears it.
     */
    private boolean loading = false;

    /** The last page request sent; a refresh cancels it so that its reply is not shown. */
    private HttpCallTask pageTask;

    /**
     * Posts the update through runOnUiThread so that views are touched only on the UI thread. For
     * 45 rows against a total of 1000 the footer shows "45 of 1000 Records." in amountFormat; an
     * empty list shows "0 Record.".
     */
    private void updateRecords(final ArrayList<OpenPositionRecord> records) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                recordAdapter.setRecords(records);
                if (OpenPositionFragment.this.records.size() > 0) {
                    recordCountHolder.titleView.setText(AppState.amountFormat.format(records.size()) + " of " + AppState.amountFormat.format(totalRecords) + " Records.");
                } else {
                    recordCountHolder.titleView.setText("0 Record.");
                }
            }
        });
    }

    /**
     * Turns a status string into a message in the shared alert dialog. Exact names are matched
     * without regard to case, but the contains("Exception") test is case-sensitive. "logout" hands
     * off to logout() and never shows the dialog, while "success" also starts loading the next
     * page.
     */
    private void showResultMessage(String jsonResult) {

        // The dialog is closed before its message changes, so it reappears with the new text.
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
     * Closes the progress dialog if there is one and clears the reference, so createProgressDialog
     * starts fresh.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Calls dismiss only when the dialog is on screen but clears the reference in both cases.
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
     * Sends the request for the next 15 rows. The page number is ceil(rows held / 15) + 1, so 15
     * rows give page 2 and 16 rows give page 3. It returns early once past the last page or while
     * a request is pending.
     */
    public void loadNextPage() {
        try {

            SessionUtils.logDebug("OpenPosition getData()");

            int maxPageNo = (int) Math.ceil(totalRecords / (new Double(15.0)));

            double loadedRecords = records.size();
            double pageSize = new Double(15.0);
            int pageNo = (int) Math.ceil(loadedRecords / pageSize) + 1;

            // Stops past the last page. After a refresh the total is 1000, so the limit is 67, and
            // page 68 is never requested until a reply changes the total.
            if (maxPageNo < pageNo)
                return;

            // A request already in flight blocks a second one until ResultHandler or
            // onClickRefresh clears the flag.
            if (loading)
                return;


            // Replaces any leftover progress dialog with a new one that is shown at once.
            dismissProgress();
            createProgressDialog();
            progressDialog.show();

            // The user id, selected account, session id and caller name are each URL-encoded as
            // UTF-8 before they go into the query.
            String userId = java.net.URLEncoder.encode(AppState.userId, "UTF-8");
            String account = java.net.URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
            String sessionId = java.net.URLEncoder.encode(AppState.sessionId, "UTF-8");
            String fromActivity = java.net.URLEncoder.encode("OpenPositionFragment", "UTF-8");

            // The reply for this request is delivered to this ResultHandler.
            HttpCallTask task = new HttpCallTask(context, new ResultHandler());

            String url = AppConfig.baseUrl + "LogsServletAndroid"
                    + "?FromActivity=" + fromActivity
                    + "&SESSION_ID=" + sessionId
                    + "&userid=" + userId
                    + "&acc=" + account
                    + "&logname=OpenPosition"
                    + "&pageNo=" + pageNo
                    + "&recordSize=15";

            // Cleared by ResultHandler when the response arrives, or by onClickRefresh when it
            // cancels the task.
            loading = true;
            pageTask = task;
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // waiting on the serial executor.
            task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, url);

        } catch (Exception e) {
            dismissProgress();
            SessionUtils.logException(e);
        }
    }

    /**
     * Turns a page reply into rows, updates the total and refreshes the list. It always returns
     * null.
     */
    private class ResultHandler implements ResponseCallback {

        @Override
        public String onResult(String jsonData) {
            // Cleared before anything else so that scrolling can request again whatever happens
            // below.
            loading = false;

            // A reply that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null)
                return null;

            // Only these exact strings are handled as transport errors. The progress dialog is
            // closed and the list is left as it was.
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
                    // When nothing follows '^', parts has a single element and parts[1] throws;
                    // that is logged and the previous total is kept. Quotes are removed, so
                    // "\"42\"" becomes 42.
                    String[] parts = jsonData.split("\\^");
                    String totalRecord = parts[1].replaceAll("\"", "").trim();
                    totalRecords = Double.parseDouble(totalRecord);
                } catch (Exception exception) {
                    SessionUtils.logException(exception);
                }
            }

            if (jsonData.indexOf("|") >= 0) {

                // The -1 limit keeps empty trailing parts; like the part holding the total, they
                // have no ';' and are skipped.
                String[] rows = jsonData.split("\\|", -1);
                OpenPositionRecord record = null;

                for (int i = 0; i < rows.length; i++) {
                    String row = rows[i];
                    if (row.indexOf(";") >= 0) {
                        try {
                            // A row needs at least 13 fields. A short row or a non-numeric value
                            // throws, and only that row is logged and dropped. Rows are appended
                            // without any duplicate check.
                            String[] fields = row.split(";", -1);
                            record = new OpenPositionRecord();
                            record.key = fields[0];
                            // Fields 1, 2, 4, 5 and 7 are formatted as amounts and the rest as
                            // rates.
                            record.value1 = AppState.amountFormat.format(Double.parseDouble(fields[1]));
                            record.value2 = AppState.amountFormat.format(Double.parseDouble(fields[2]));
                            record.value3 = AppState.rateFormat.format(Double.parseDouble(fields[3]));
                            record.value4 = AppState.amountFormat.format(Double.parseDouble(fields[4]));
                            record.value5 = AppState.amountFormat.format(Double.parseDouble(fields[5]));
                            record.value6 = AppState.rateFormat.format(Double.parseDouble(fields[6]));
                            record.value7 = AppState.amountFormat.format(Double.parseDouble(fields[7]));
                            // Fields 8, 9 and 10 are stored in value9, value10 and value8, in that
                            // order.
                            record.value9 = AppState.rateFormat.format(Double.parseDouble(fields[8]));
                            record.value10 = AppState.rateFormat.format(Double.parseDouble(fields[9]));
                            record.value8 = AppState.rateFormat.format(Double.parseDouble(fields[10]));
                            record.value11 = AppState.rateFormat.format(Double.parseDouble(fields[11]));
                            record.value12 = AppState.rateFormat.format(Double.parseDouble(fields[12]));
                            records.add(record);
                        } catch (Exception exception) {
                            SessionUtils.logException(exception);
                        }
                    }
                }
            }

            // Refreshes the list and footer even when the reply held no parsable row, then closes
            // the progress dialog.
            updateRecords(records);
            dismissProgress();
            return null;
        }

    }

    /**
     * Any account selection clears the list through onClickRefresh; rows then arrive on the next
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
     * Publishes this fragment's context as AppState.currentContext. It selects the stored
     * preferred account, or entry 0 when getPosition returns -1, before attaching the selection
     * listener.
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

        return inflater.inflate(R.layout.fragment_open_position, container, false);
    }

    /**
     * Tells the user the session expired, starts LoginActivity and finishes the hosting activity.
     * It runs when showResultMessage receives "logout".
     */
    @Override
    public void logout() {
        SessionUtils.logDebug("Open Position Fragment Logout");
        toastText.setText("Your Session has been expired.");
        toast.show();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Creates the spinner adapter, the list footer and adapter, the warning toast and the alert
     * dialog, which onResume, loadNextPage, logout and showResultMessage use later.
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
        // Only the first value of each pair is listed, and that value is what loadNextPage sends
        // as acc.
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
        // Added before setAdapter, which older ListView versions require. The footer also counts
        // in onScroll's totalItemCount.
        listView.addFooterView(view);

        recordAdapter = new OpenPositionAdapter(context);
        listView.setAdapter(recordAdapter);
        // Registers onScroll, which is the only place paging starts.
        listView.setOnScrollListener(this);


        LayoutInflater inf = getActivity().getLayoutInflater();
        // The toast layout is inflated once and reused; logout only changes its text.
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

        // Reused for every status message; the Ok button only closes it.
        alertDialog = builder.create();
    }

    /**
     * The spinner dialog cannot be cancelled by the user, so it stays up until one of the dismiss
     * helpers closes it.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Receives the re-login outcome, closes any progress dialog and passes the status to
     * showResultMessage, where "success" loads the next page.
     */
    @Override
    public void onReloginResult(String jsonData) {

        SessionUtils.logDebug("Re-Login Result: " + jsonData);
        dismissProgressIfShowing();

        showResultMessage(jsonData);
    }

    /**
     * Clears the rows and paging state, cancelling a page request still in flight. The bound
     * becomes 1000 until a response sets the real total, allowing up to ceil(1000 / 15) = 67
     * pages.
     */
    public void onClickRefresh(View view) {
        SessionUtils.logDebug("Open Position onClickRefresh");
        if (pageTask != null)
            pageTask.cancel(false);
        // Cleared so that a new request can go out right away rather than waiting for the
        // cancelled one.
        loading = false;
        records.clear();
        totalRecords = 1000;
        // Zeroing this means the next onScroll that reaches the end is treated as new and starts
        // page 1.
        lastItemIndex = 0;
        updateRecords(records);
    }

    /**
     * Starts a load when the last visible position equals the item count, footer included. For
     * example, if firstVisibleItem is 10 and visibleItemCount is 6, totalItemCount must be 16.
     * Storing that 16 in lastItemIndex keeps later callbacks at the same position from loading
     * again. The debug line is written on every callback.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        SessionUtils.logDebug("Open Position lastItem = " + lastInScreen + " , total = " + totalItemCount);
        if ((lastInScreen == totalItemCount) && (lastItemIndex != lastInScreen)) {

            lastItemIndex = lastInScreen;
            loadNextPage();
        }
    }

    /**
     * Empty; onScroll alone drives paging.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
