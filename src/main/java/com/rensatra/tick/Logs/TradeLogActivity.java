/*
 * Shows a paged trade log for the chosen account, fetched 15 records at a time from the
 * LogsServletAndroid endpoint and narrowed on the device by trade type and scrip text.
 * reloadRecords clears the shared records list, resets totalRecords to its 999999 sentinel and
 * requests page 1. LogResultHandler reads the total after '^', appends parsed TradeRecords,
 * collects scrip names for autocomplete and redraws, filtered or not. Later pages are requested
 * only from onScroll, once a reply has replaced the sentinel, so paging needs at least one parsed
 * total first.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.TradeLogAdapter;
import app.model.StringPair;
import app.model.TradeRecord;
import app.view.TitleHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TradeLogActivity extends Activity implements AbsListView.OnScrollListener {

    /**
     * 999999 means the total is not yet known; onScroll fetches nothing while it holds, and
     * reloadRecords restores it.
     */
    private double totalRecords = 999999;            // initialized to some large number
    /**
     * Every record parsed from every page since the last reload; filters read from it but never
     * change it.
     */
    private ArrayList<TradeRecord> records = new ArrayList<>();
    /**
     * A sorted, duplicate-free set of scrip names seen in replies, copied into the autocomplete
     * adapter after each page.
     */
    private TreeSet<String> scrips = new TreeSet<>();

    private AccountStore session;

    private TradeLogAdapter recordAdapter;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private Toast toast;

    // Holder for record count widget
    private TitleHolder recordCountHolder = new TitleHolder();

    private Spinner accountSpinner, typeSpinner;
    private ArrayAdapter<String> accountAdapter;
    private ListView listView;
    private AutoCompleteTextView scripInput;
    private TextView toastText;
    // The page request still pending, if any
    private AsyncTask<String, String, String> pageTask;

    public TradeLogActivity() {
        // The instance is created and discarded, so only its constructor's effects count.
        new SessionUtils();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_log);

        accountSpinner = findViewById(R.id.spinnerAccount);
        scripInput = findViewById(R.id.autoCompleteScrip);
        typeSpinner = findViewById(R.id.spinnerType);
        listView = findViewById(R.id.listView);

        // A threshold of 1 offers suggestions after the first typed character.
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);

        session = new AccountStore(getApplicationContext());

        List<String> accounts = new ArrayList<>();
        // Account names come from the first element of each pair in AppState.accounts, and their
        // order sets the spinner positions used in onResume.
        for (StringPair sp : com.rensatra.tick.Util.AppState.accounts)
            accounts.add(sp.getFirst());

        List<String> types = new ArrayList<>();
        types.add("All");
        types.add("Buy");
        types.add("Sell");

        // Setup account spinner
        accountAdapter = new ArrayAdapter<>(this, R.layout.my_spinner_default, accounts);
        accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        accountSpinner.setAdapter(accountAdapter);

        // Setup trade type spinner
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.my_spinner_default, types);
        typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
        typeSpinner.setAdapter(typeAdapter);

        // Add footer
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer's text view shows the record count and is updated by showRecords and
        // displayRecords.
        View v = inflater.inflate(R.layout.record_count, null, false);

        recordCountHolder.titleView = v.findViewById(R.id.txtRecordCount);
        recordCountHolder.titleView.setText("");        // initialized to empty string
        v.setTag(recordCountHolder);

        // Add footer after setting up recordCountHolder properly
        listView.addFooterView(v);

        setupListeners();

        // The footer was added before this setAdapter call, the order older Android versions
        // require.
        recordAdapter = new TradeLogAdapter(this);
        listView.setAdapter(recordAdapter);

        createProgressDialog();

        listView.setOnScrollListener(this);

        LayoutInflater mInflater = getLayoutInflater();
        // A custom toast layout, centred and short, carrying a session-expiry message.
        View layout = mInflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

        toastText = layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // Build alertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // The message stays empty here because showError sets it before each show.
        builder.setMessage("");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trade_log, menu);
        return true;
    }

    public void onClickRefresh(View view) {
        reloadRecords();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed, which does nothing, so the back key never leaves this
        // screen; onClickBack's finish() is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        return;
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppState.currentActivity is set on every resume, so it points at this screen while the
        // screen is in front.
        com.rensatra.tick.Util.AppState.currentActivity = this;

        String account = session.getPreferredAccount(com.rensatra.tick.Util.AppState.userId).getFirst();

        // getPosition returns -1 when the preferred account is not among the spinner's names; the
        // first account is then selected instead.
        int position = accountAdapter.getPosition(account);

        if (position == -1)
            accountSpinner.setSelection(0);
        else
            accountSpinner.setSelection(position);

        // Each resume discards the loaded pages and starts again from page 1.
        reloadRecords();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes repeat calls harmless; fetchNextPage builds a new dialog
            // before showing one.
            progressDialog = null;
        }
    }

    private void showError(String message) {
        if (alertDialog != null) alertDialog.dismiss();

        // Order matters: the two exact exception names are checked before the generic "contains
        // Exception" branch, which would otherwise catch them too. Example: "IOException" gets the
        // server message, "SocketException" the generic one.
        if (message.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (message.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (message.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (message.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        }

        // Session disconnected by the server
        else if (message.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else {
            // Any other text is shown to the user exactly as received.
            alertDialog.setMessage(message);
        }

        alertDialog.show();
    }

    private void showRecords(ArrayList<TradeRecord> records) {
        // The adapter gets the list itself, not a copy.
        recordAdapter.setRecords(records);

        // Show record count
        if (this.records.size() > 0)
            recordCountHolder.titleView.setText(com.rensatra.tick.Util.AppState.numberFormat.format(records.size()) + " of " + com.rensatra.tick.Util.AppState.numberFormat.format(totalRecords) + " Records.");
        else recordCountHolder.titleView.setText("0 Record.");
    }

    /**
     * Filters run on the full records list and show the result through a new adapter. Type is
     * matched case-insensitively by checking that the record's tradeType occurs within the chosen
     * label, so "Buy" keeps "BUY" and "B", and an empty tradeType matches both labels. Scrip is a
     * case-insensitive substring test, so "inf" keeps "INFY". Nothing happens while no records are
     * loaded.
     */
    private void applyFilters() {
        if (records.size() > 0) {
            // Clear adapter
            showRecords(new ArrayList<TradeRecord>());

            ArrayList<TradeRecord> typeMatches = new ArrayList<>();
            ArrayList<TradeRecord> filteredRecords = new ArrayList<>();

            String scrip = scripInput.getText().toString();
            // Position 0, "All", skips the type test altogether.
            String type = typeSpinner.getSelectedItem().toString();

            // Filter transaction type
            if (type.equalsIgnoreCase("all")) {
                typeMatches.addAll(this.records);
            } else {
                for (int i = 0; i < records.size(); i++) {
                    TradeRecord record = records.get(i);
                    if (type.toUpperCase().indexOf(record.tradeType.toUpperCase()) >= 0)
                        typeMatches.add(record);
                }
            }

            // Filter scrip name
            if (scrip.trim().length() <= 0)
                filteredRecords.addAll(typeMatches);
            else {
                for (int i = 0; i < typeMatches.size(); i++) {
                    TradeRecord record = typeMatches.get(i);
                    if (record.scrip.toUpperCase().indexOf(scrip.toUpperCase()) >= 0)
                        filteredRecords.add(record);
                }
            }

            displayRecords(filteredRecords);
        }
    }

    private void displayRecords(ArrayList<TradeRecord> records) {
        // A fresh adapter is built and attached on every filter pass.
        recordAdapter = new TradeLogAdapter(getApplication());

        listView.setAdapter(recordAdapter);

        recordAdapter.setRecords(records);

        // Show record count
        if (this.records.size() > 0)
            recordCountHolder.titleView.setText(com.rensatra.tick.Util.AppState.numberFormat.format(records.size()) + " of " + com.rensatra.tick.Util.AppState.numberFormat.format(totalRecords) + " Records.");
        else recordCountHolder.titleView.setText("0 Record.");
    }

    /**
     * The next page number is derived from how many records are held, in pages of 15. Example:
     * total 40 gives 3 pages; with 30 held, 30/15 = 2, so page 3 is requested; with 40 held,
     * ceil(2.67) + 1 = 4, which is above 3, so nothing is sent. While the total is the sentinel
     * there are 66667 pages, so an empty list always asks for page 1.
     */
    private void fetchNextPage() {
        try {
            int totalPage = (int) Math.ceil(totalRecords / new Double(15));
            double totalRecs = records.size();
            Double recPerPage = new Double(15);
            double loadedPages = totalRecs / recPerPage;
            int nextPage = (int) (Math.ceil(loadedPages)) + 1;

            if (totalPage >= nextPage) {
                // Any open dialog is closed and replaced with a fresh one, because dismissProgress
                // clears the field it shows through.
                dismissProgress();

                createProgressDialog();
                progressDialog.show();

                // Every query value is URL-encoded, so account names or ids with spaces or '&' do
                // not break the query string.
                String USERID = URLEncoder.encode(com.rensatra.tick.Util.AppState.userId, "UTF-8");
                String acc = URLEncoder.encode(accountSpinner.getSelectedItem().toString(), "UTF-8");
                String sid = URLEncoder.encode(com.rensatra.tick.Util.AppState.sessionId, "UTF-8");
                String FromActivity = URLEncoder.encode("TradeLog", "UTF-8");
                // A request still pending is cancelled, so its late reply adds no records to the
                // list cleared or paged since.
                if (pageTask != null) pageTask.cancel(false);
                pageTask = new HttpCallTask(getApplicationContext(), new LogResultHandler());

                String url = AppConfig.baseUrl + "LogsServletAndroid?FromActivity=" + FromActivity + "&SESSION_ID=" + sid + "&userid=" + USERID +
                        "&acc=" + acc + "&logname=trade&pageNo=" + nextPage + "&recordSize=15";

                // The thread-pool executor lets this request run alongside other AsyncTasks
                // instead of waiting in the serial queue.
                pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        } catch (Exception e) {
            // Encoding errors or a missing spinner selection end up here; the dialog is closed so
            // the screen is not left blocked.
            dismissProgress();
            SessionUtils.logException(e);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Remembers the last end position that triggered a fetch, so repeated scroll callbacks at the
     * same spot ask only once.
     */
    private int last_scroll_end = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the count footer, so equality means the footer, the list's last
        // row, is on screen.
        int lastScreen = firstVisibleItem + visibleItemCount;
        if (lastScreen == totalItemCount && last_scroll_end != lastScreen) {
            last_scroll_end = lastScreen;
            if (this.totalRecords != 999999) {
                fetchNextPage();
            }
        }
    }

    private void createProgressDialog() {
        // The dialog cannot be cancelled by the user; it closes only through dismissProgress, on a
        // reply or an exception.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void reloadRecords() {
        // The list is cleared in place, so the adapter that holds this same list empties with it.
        records.clear();
        totalRecords = 999999;
        // With records empty, the footer reads "0 Record." until the reply arrives.
        showRecords(records);
        fetchNextPage();
    }

    private void setupListeners() {
        // The listeners are attached through post, so they start only after the view runs its
        // queued work, and selections made before then call nothing.
        accountSpinner.post(new Runnable() {
            public void run() {
                accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Changing account discards loaded pages, because records belong to one
                        // account.
                        onClickRefresh(null);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        typeSpinner.post(new Runnable() {
            public void run() {
                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A type change only re-filters the loaded records; the server is not
                        // called again.
                        applyFilters();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        scripInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // This runs once the text holds each change, from any keyboard.
                applyFilters();
            }
        });

        scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyFilters();
            }
        });
    }

    private void updateScripSuggestions() {
        // The suggestions come from a sorted copy of all scrips seen so far, so they cover every
        // page loaded, not just the visible rows.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.my_auto_search_list_item, new ArrayList<String>(scrips));
        scripInput.setAdapter(adapter);
    }

    private class LogResultHandler implements ResponseCallback {
        @Override
        public String onResult(String message) {
            // These five exact strings mark a failed call. Any other reply, including an empty
            // one, is parsed as data.
            if (message.equalsIgnoreCase("NoInterNet") ||
                    message.equalsIgnoreCase("ClientProtocolException") ||
                    message.equalsIgnoreCase("IOException") ||
                    message.equalsIgnoreCase("Exception") ||
                    message.equalsIgnoreCase("ENDUP")) {

                SessionUtils.logDebug("Outstanding Log Result Some Error");
                dismissProgress();
                showError(message);
            } else {
                // The total record count follows the first '^'
                try {
                    if (message.contains("^")) {
                        // The total is taken from the text between the first and second '^', with
                        // quotes removed. Example: a reply ending in ^"40" sets totalRecords to
                        // 40. If that text is not a number, the exception is logged and the old
                        // total stays.
                        String arr[] = message.split("\\^");
                        String totalRec = arr[1].replaceAll("\"", "").trim();
                        totalRecords = Double.parseDouble(totalRec);
                    }
                } catch (Exception e) {
                    SessionUtils.logException(e);
                }

                // Records are separated by '|', their fields by ';'
                if (message.contains("|")) {
                    // The -1 limit keeps trailing empty pieces; they hold no ';' and are skipped.
                    String pieces[] = message.split("\\|", -1);

                    for (int i = 0; i < pieces.length; i++) {
                        String piece = pieces[i];
                        if (piece.contains(";")) {
                            try {
                                // A record needs at least ten ';' fields; fewer, or a non-numeric
                                // value in fields 5 to 9, throws, and only that record is skipped.
                                String fields[] = piece.split(";", -1);

                                TradeRecord record = new TradeRecord();
                                record.scrip = fields[0];
                                record.secondColumn = fields[1];
                                record.thirdColumn = fields[2];
                                record.fourthColumn = fields[3];
                                record.tradeType = fields[4];
                                // Fields 5 and 6 use decimalFormat and fields 7 to 9 use
                                // numberFormat, both shared from AppState.
                                record.sixthColumn = com.rensatra.tick.Util.AppState.decimalFormat.format(Double.parseDouble(fields[5]));
                                record.seventhColumn = com.rensatra.tick.Util.AppState.decimalFormat.format(Double.parseDouble(fields[6]));
                                record.eighthColumn = com.rensatra.tick.Util.AppState.numberFormat.format(Double.parseDouble(fields[7]));
                                record.ninthColumn = com.rensatra.tick.Util.AppState.numberFormat.format(Double.parseDouble(fields[8]));
                                record.tenthColumn = com.rensatra.tick.Util.AppState.numberFormat.format(Double.parseDouble(fields[9]));

                                scrips.add(record.scrip);
                                // Records are appended, so each page adds to the earlier ones in
                                // the order the server sent them.
                                records.add(record);
                            } catch (Exception e) {
                                SessionUtils.logException(e);
                            }
                        }
                    }
                }

                updateScripSuggestions();
                // An active type or scrip filter is applied to the records loaded so far.
                if (typeSpinner.getSelectedItemPosition() > 0 || scripInput.getText().toString().trim().length() > 0)
                    applyFilters();
                else
                    showRecords(records);
                // The dialog closes only after the new rows and count are shown.
                dismissProgress();
            }
            // The return value is always null.
            return null;
        }
    }
}
