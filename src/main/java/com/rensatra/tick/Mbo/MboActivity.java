/*
 * Shows the order-book depth for one picked symbol: the bid and ask rows, total volume and
 * volume-weighted average price for each side, lower and upper cap values, and the time of the
 * last redraw. Picking a suggestion sends a one-off single-feed request that fills the caps.
 * Picking a new symbol also subscribes it to the MBO feed. When that subscribe succeeds, the
 * shared Handler starts running refreshTask, which polls the feed endpoint. Each poll response is
 * split into parts, stored in AppState and drawn when it belongs to the picked symbol, and the
 * next poll is scheduled while feedActive is true. onPause stops the loop and onResume restarts it
 * if a symbol is already typed.
 */
package com.rensatra.tick.Mbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionListener;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Implements onReloginResult for SessionListener and logout for LogoutListener, so shared session
 * code can report back to this screen.
 */
public class MboActivity extends Activity implements SessionListener, LogoutListener {

    private AutoCompleteTextView scripInput;
    private TextView marketView, companyName, buyTotalVolume, buyAveragePrice, sellTotalVolume, sellAveragePrice, lastUpdateTime, lowerLockView, upperCapView;
    /**
     * The "CODE:MARKET" text of the last subscribed symbol, compared without case. Picking that
     * same text again skips the resubscribe, and an empty value forces one.
     */
    private String previousSymbolKey = "";
    /**
     * True only between onResume and onPause. Every reschedule of refreshTask checks it, so a
     * response that arrives after onPause doesn't restart polling.
     */
    private boolean feedActive = false;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Sorted and free of duplicates. It is filled only once, on the first onResume, and then backs
     * the autocomplete adapter.
     */
    private TreeSet<String> symbolSet = new TreeSet<String>();
    /**
     * The picked symbol. Its code and name form the "MBO-FEED*code;name" prefix that
     * handleFeedString uses to pick which feed part to draw.
     */
    private SymbolInfo currentStock = new SymbolInfo();

    /**
     * Created on the main thread during construction, so refreshTask and each reschedule run on
     * the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mbo);
        if (Build.VERSION.SDK_INT > 9) {
            // permitAll lifts every StrictMode thread-policy check, such as disk or network
            // access, for the calling main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
        marketView = (TextView) findViewById(R.id.txtMarket);
        buyTotalVolume = (TextView) findViewById(R.id.txtBuyTotalVolume);
        buyAveragePrice = (TextView) findViewById(R.id.txtBuyAveragePrice);
        sellTotalVolume = (TextView) findViewById(R.id.txtSellTotalVolume);
        sellAveragePrice = (TextView) findViewById(R.id.txtSellAveragePrice);
        companyName = (TextView) findViewById(R.id.txtCompanyName);
        lastUpdateTime = (TextView) findViewById(R.id.txtLastUpdateTime);
        lowerLockView = (TextView) findViewById(R.id.txtLowerLock);
        upperCapView = (TextView) findViewById(R.id.txtUpperCap);
        // Suggestions appear after one typed character. The input type below turns typed letters
        // into capitals.
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);
        scripInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read before setText changes the field, so it still holds the full picked
                // suggestion, such as "ABC:XYZ". That full text is what gets compared with
                // previousSymbolKey.
                String codeName = scripInput.getText().toString();
                String[] temp;
                // The limit of -1 keeps trailing empty parts, so "ABC:" gives ["ABC", ""] and the
                // market is set to an empty string.
                temp = scripInput.getText().toString().split("\\:", -1);
                scripInput.setText(temp[0]);
                marketView.setText(temp[1]);
                currentStock = new SymbolInfo();
                currentStock.setCode(temp[0]);
                currentStock.setName(temp[1]);
                String companyNameText = temp[0];
                // If the shared table has an entry under this placeholder's code-name key, that
                // entry replaces it and its category is shown as the company name. Otherwise the
                // code itself is shown.
                if (AppState.scripsByCodeName.containsKey(currentStock.getCodeName())) {
                    currentStock = AppState.scripsByCodeName.get(currentStock.getCodeName());
                    companyNameText = currentStock.getCategory();
                }
                companyName.setText(companyNameText);
                // Runs on every pick, even of the same symbol, so the cap values are fetched again
                // each time.
                subscribeSymbol();
                if (!codeName.equalsIgnoreCase(previousSymbolKey)) {
                    buyTotalVolume.setText("");
                    buyAveragePrice.setText("");
                    sellTotalVolume.setText("");
                    sellAveragePrice.setText("");
                    lowerLockView.setText("");
                    upperCapView.setText("");
                    // Stored before the subscribe result is known. SubscribeResultProcess clears
                    // it again on failure, so picking the symbol again retries.
                    previousSymbolKey = scripInput.getText().toString() + ":" + marketView.getText().toString();
                    // This spinner is dismissed in MboCallResultProcess when the first poll
                    // response arrives, or in SubscribeResultProcess when the subscribe fails.
                    showProgress();
                    clearTextViews();
                    subscribeMboFeed();
                }
                hideKeyboard();
            }
        });
        // Built once with an empty message and reused by showConnectionError, which sets the text
        // before each show.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MboActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alertDialogBuilder.setMessage("");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog = alertDialogBuilder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mbo, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key reaches the empty onBackPressed, so the activity
        // is not finished here. The event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops responses still in flight from rescheduling, and removing the
        // callback drops a poll that is already queued.
        feedActive = false;
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the current activity in the shared AppState.
        AppState.currentActivity = this;
        feedActive = true;

        // Builds the suggestion adapter only while symbolSet is empty, so later resumes keep the
        // first list.
        loadSymbolSuggestions();
        // Polling resumes only when a symbol is already entered. The pending post is removed
        // first, so at most one poll is queued.
        if (scripInput.getText().toString().length() > 0) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, AppConfig.initialRefreshDelay);
        }
    }


    private void handleFeedString(String feedMessage) {
        // A response with no "%" is not parsed, but the poll is still rescheduled below.
        if (feedMessage.length() > 0 && feedMessage.contains("%")) {
            String[] feedArray = feedMessage.split("\\%");
            for (String feed : feedArray) {
                // A part that fails to draw is logged and skipped, so the parts after it, which may
                // bring a good feed, and the reschedule below still run.
                try {
                // Built from the symbol and market currently on screen, such as "MBO-FEED*ABC;XYZ"
                // for input ABC and market XYZ.
                String singleMboFeed = "MBO-FEED*" + scripInput.getText().toString() + ";" + marketView.getText().toString();
                // MKT-FEED parts match this branch but are not stored or drawn. An MBP-FEED part
                // is stored only.
                if (feed.contains("MBO-FEED") || feed.contains("MBP-FEED") || feed.contains("MKT-FEED")) {
                    if (feed.contains("MBO-FEED")) {
                        AppState.mboFeed = feed;
                        // Only the picked symbol's feed is drawn: a poll can still bring the one
                        // followed before, when it crosses a pick or the new subscribe fails.
                        if (feed.indexOf("MBO-FEED*" + currentStock.getCode() + ";" + currentStock.getName()) == 0) {
                            updateVolumeSummary();
                        }
                    }
                    if (feed.contains("MBP-FEED")) {
                        AppState.mbpFeed = feed;
                    }
                } else if (AppState.mboFeed.indexOf(singleMboFeed) == 0) {
                    updateVolumeSummary();
                }
                } catch (Exception e) {
                    SessionUtils.logException(e);
                }
            }
        }
        // Polling keeps going with the normal interval after every handled response, including
        // ones that matched nothing.
        if (feedActive) {
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, AppConfig.refreshInterval);
        }
    }

    /**
     * Maps a result code to a user message and shows the shared dialog. Text that matches no case
     * is shown as it is.
     */
    private void showConnectionError(String result) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // The order of the checks matters. "ClientProtocolException" and "IOException" are matched
        // exactly first, and any other text containing "Exception", such as "SocketException",
        // falls to the generic message before the later cases are tried.
        if (result.equalsIgnoreCase("NoInterNet")) {
            alertDialog.setMessage("You are not connected to Internet. Please try again later !");
        } else if (result.equalsIgnoreCase("ClientProtocolException")) {
            alertDialog.setMessage("Some error occurred. Please try again later !");
        } else if (result.equalsIgnoreCase("IOException")) {
            alertDialog.setMessage("Server is not responding. Please try again later !");
        } else if (result.contains("Exception")) {
            alertDialog.setMessage("Some exception occurred. Please try again later !");
        } else if (result.equalsIgnoreCase("ENDUP")) {
            alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
        } else if (result.equalsIgnoreCase("success")) {
            alertDialog.setMessage("Your session has been established successfully !");
        } else if (result.equalsIgnoreCase("result is empty")) {
            alertDialog.setMessage("No result from server, Please try again later !");
        } else if (result.equalsIgnoreCase("already logged in")) {
            alertDialog.setMessage("Your connection is already established !");
        } else {
            alertDialog.setMessage(result);
        }
        alertDialog.show();
    }

    /**
     * Safe to call with no spinner. Setting the field to null makes repeat calls from the
     * callbacks and onStop do nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

    private void clearTextViews() {
        // Blanks 10 bid rows and 10 ask rows. Each row has three views, a field, a volume and a
        // price, with ids such as txtBF0, txtBV0 and txtBP0 through index 9.
        for (int i = 0; i < 10; i++) {
            String sFieldID = "txtBF" + i;
            String sVolID = "txtBV" + i;
            String sPriceID = "txtBP" + i;
            String PACKAGE_NAME = getPackageName();
            // The ids are found by name at run time, so the layout must define each of these names
            // for findViewById to return a view.
            int xFldID = getResources().getIdentifier(sFieldID, "id", PACKAGE_NAME);
            int xVolID = getResources().getIdentifier(sVolID, "id", PACKAGE_NAME);
            int xPID = getResources().getIdentifier(sPriceID, "id", PACKAGE_NAME);
            TextView txtField = (TextView) findViewById(xFldID);
            TextView txtVol = (TextView) findViewById(xVolID);
            TextView txtPrice = (TextView) findViewById(xPID);
            txtPrice.setText("");
            txtVol.setText("");
            txtField.setText("");
        }
        for (int i = 0; i < 10; i++) {
            String sFieldID = "txtSF" + i;
            String sVolID = "txtSV" + i;
            String sPriceID = "txtSP" + i;
            String PACKAGE_NAME = getPackageName();
            int xFldID = getResources().getIdentifier(sFieldID, "id", PACKAGE_NAME);
            int xVolID = getResources().getIdentifier(sVolID, "id", PACKAGE_NAME);
            int xPID = getResources().getIdentifier(sPriceID, "id", PACKAGE_NAME);
            TextView txtField = (TextView) findViewById(xFldID);
            TextView txtVol = (TextView) findViewById(xVolID);
            TextView txtPrice = (TextView) findViewById(xPID);
            txtPrice.setText("");
            txtVol.setText("");
            txtField.setText("");
        }
    }

    /**
     * Handles the single-feed response from subscribeSymbol and fills only the lower and upper cap
     * views.
     */
    private class SingleFeedResultProcess implements ResponseCallback {
        @Override
        public String onResult(String result) {
            String sFeedString = "";
            // Unlike the subscribe callback, transport errors here are only logged. No dialog is
            // shown and the cap views keep their contents.
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                SessionUtils.logDebug("SingleFeedResultProcess in Mbo Activity Some Exception");
            } else if (result.equalsIgnoreCase("logout")) {
                SessionUtils.logDebug("SingleFeedResultProcess in Top Mover Watch Activity logout");
                logout();
            } else {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    // Throws when the response has no feed string.
                    resultJSON.getString("feedString");
                    // The cap data comes as a JSON object encoded inside a string field, so it is
                    // parsed a second time. If either key is missing below, the catch leaves the
                    // views partly set.
                    String sCapObj = resultJSON.getString("capObject");
                    JSONObject CAPObject = new JSONObject(sCapObj);
                    // An empty cap object shows "0" in both views.
                    if (CAPObject.length() == 0 || CAPObject.toString().equalsIgnoreCase("{}")) {
                        lowerLockView.setText("0");
                        upperCapView.setText("0");
                    } else {
                        // When hiding is configured and the on-screen symbol is in the shared
                        // pmexSymbols set, both views end up blank, because sFeedString is still
                        // "" at this point.
                        if (AppConfig.hidePmexCaps && AppState.pmexSymbols.contains(scripInput.getText().toString())) {
                            lowerLockView.setText("");
                            upperCapView.setText(sFeedString);
                        } else {
                            lowerLockView.setText(CAPObject.getString("lowerLocked"));
                            upperCapView.setText(CAPObject.getString("upperCapped"));
                        }
                    }
                } catch (Exception e) {
                    SessionUtils.logException(e);
                }
            }
            return null;
        }
    }

    /**
     * Handles the response to subscribeMboFeed. Only a success starts the poll loop.
     */
    private class SubscribeResultProcess implements ResponseCallback {
        @Override
        public String onResult(String result) {
            if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                SessionUtils.logDebug("SubscribeResultProcess in Mbo Activity Some Exception");
                // No poll follows to close the spinner, and picking the symbol again must subscribe anew.
                dismissProgress();
                previousSymbolKey = "";
                showConnectionError(result);
            } else if (result.equalsIgnoreCase("logout")) {
                SessionUtils.logDebug("SubscribeResultProcess in Top Mover Watch Activity logout");
                logout();
            } else {
                // The first poll waits for the initial delay rather than the normal refresh
                // interval. If the screen was paused in the meantime, onResume starts the loop
                // instead.
                if (feedActive) {
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask, AppConfig.initialRefreshDelay);
                }
            }
            return null;
        }
    }

    /**
     * Handles each poll response from refreshTask. It closes the spinner that showProgress opened
     * for a new pick.
     */
    private class MboCallResultProcess implements ResponseCallback {
        @Override
        public String onResult(String result) {
            try {
                // Runs before any result check, so any answer, even an error, closes the spinner.
                dismissProgress();
                if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
                    SessionUtils.logDebug("MboCallResultProcess in Mbo Activity Some Error");
                    // A transport error doesn't stop the loop. The same request is tried again
                    // after the normal interval.
                    if (feedActive) {
                        handler.removeCallbacks(refreshTask);
                        handler.postDelayed(refreshTask, AppConfig.refreshInterval);
                    }
                } else if (result.equalsIgnoreCase("logout")) {
                    SessionUtils.logDebug("MboCallResultProcess in Mbo Activity logout");
                    logout();
                } else {
                    handleFeedString(result);
                }
            } catch (Exception e) {
                SessionUtils.logException(e);
            }
            return null;
        }
    }


    /**
     * Redraws the whole order book from AppState.mboFeed, not from the current response part. It
     * clears all rows first, so rows left over from a longer earlier book don't remain.
     */
    private void updateVolumeSummary() {
        clearTextViews();
        String sFieldID;
        String sVolID;
        String sPriceID;
        int xFldID, xVolID, xPID;
        // Takes the text between the first "*" and the first "|" after it and splits it on ";".
        // For "MBO-FEED*ABC;XYZ;d;t;B1$B2;A1|..." the fourth field holds the bids and the fifth
        // the asks, each separated by "$". If there is no "*", the exception reaches
        // handleFeedString's per-part catch.
        String[] fieldValues = AppState.mboFeed.split("\\*")[1].split("\\|")[0].split("\\;");
        // Start as 50 nulls, so if either side is missing from the feed, the loop for that side
        // draws nothing and its totals stay 0.
        String[] bidArray = new String[50];
        String[] askArray = new String[50];
        try {
            // The first three fields are read into locals that nothing else uses. Only the fourth
            // and fifth fields reach the views.
            String symbol = fieldValues[0];
            String date = fieldValues[1];
            String time = fieldValues[2];
            bidArray = fieldValues[3].split("\\$");
            askArray = fieldValues[4].split("\\$");

        } catch (Exception e) {
            SessionUtils.logException(e);
        }
        double totalBidVolume = 0.0, averageBidPrice = 0.0, totalAskVolume = 0.0, averageAskPrice = 0.0;
        // Row i of the screen shows entry i of the bids in feed order. Null entries and entries
        // without a comma are skipped.
        for (int i = 0; i < bidArray.length; i++) {
            sFieldID = "txtBF" + i;
            sVolID = "txtBV" + i;
            sPriceID = "txtBP" + i;
            xFldID = getResources().getIdentifier(sFieldID, "id", getPackageName());
            xVolID = getResources().getIdentifier(sVolID, "id", getPackageName());
            xPID = getResources().getIdentifier(sPriceID, "id", getPackageName());
            TextView txtField = (TextView) findViewById(xFldID);
            TextView txtVol = (TextView) findViewById(xVolID);
            TextView txtPrice = (TextView) findViewById(xPID);
            // An entry is "price,volume,field,order", and all four parts must be present. Price
            // and field are shown as given, and volume is formatted with the shared volume format.
            if (bidArray[i] != null && bidArray[i].contains(",")) {
                String[] bidPriceValues = bidArray[i].split("\\,");
                txtPrice.setText(bidPriceValues[0]);
                txtVol.setText(AppState.volumeFormat.format(Double.parseDouble(bidPriceValues[1])));
                txtField.setText(bidPriceValues[2]);
                String orderNumberValues = bidPriceValues[3];
                totalBidVolume += Double.parseDouble(bidPriceValues[1]);
                // Builds the sum of price times volume. Dividing it by the total volume below
                // gives the volume-weighted average.
                averageBidPrice += Double.parseDouble(bidPriceValues[0]) * Double.parseDouble(bidPriceValues[1]);
            }

        }
        buyTotalVolume.setText(AppState.volumeFormat.format(totalBidVolume));
        // Example: bids "10.5,100,X,1" and "11,300,Y,2" give a total of 400 and a sum of 1050 +
        // 3300 = 4350, so the average 10.875 is shown as "10.88". A total of 0 shows 0 instead of
        // dividing by zero.
        averageBidPrice = totalBidVolume == 0 ? 0 : averageBidPrice / totalBidVolume;
        buyAveragePrice.setText(String.valueOf(String.format("%.2f", averageBidPrice)));
        for (int i = 0; i < askArray.length; i++) {
            sFieldID = "txtSF" + i;
            sVolID = "txtSV" + i;
            sPriceID = "txtSP" + i;
            xFldID = getResources().getIdentifier(sFieldID, "id", getPackageName());
            xVolID = getResources().getIdentifier(sVolID, "id", getPackageName());
            xPID = getResources().getIdentifier(sPriceID, "id", getPackageName());
            TextView txtField = (TextView) findViewById(xFldID);
            TextView txtVol = (TextView) findViewById(xVolID);
            TextView txtPrice = (TextView) findViewById(xPID);
            if (askArray[i] != null && askArray[i].contains(",")) {
                String[] askPriceValues = askArray[i].split("\\,");
                txtPrice.setText(askPriceValues[0]);
                txtVol.setText(AppState.volumeFormat.format(Double.parseDouble(askPriceValues[1])));
                txtField.setText(askPriceValues[2]);
                String orderNumberValues = askPriceValues[3];
                totalAskVolume += Double.parseDouble(askPriceValues[1]);
                averageAskPrice += Double.parseDouble(askPriceValues[0]) * Double.parseDouble(askPriceValues[1]);
            }
        }
        sellTotalVolume.setText(AppState.volumeFormat.format(totalAskVolume));
        averageAskPrice = totalAskVolume == 0 ? 0 : averageAskPrice / totalAskVolume;
        sellAveragePrice.setText(String.valueOf(String.format("%.2f", averageAskPrice)));
        // The time shown is when this device drew the book, in the default locale's date-time
        // format, not a time taken from the feed.
        Date date = new Date();
        String dateTime = DateFormat.getDateTimeInstance().format(date);
        lastUpdateTime.setText(dateTime);
    }



    @Override
    protected void onStop() {
        super.onStop();
        // Closes a spinner still waiting on a subscribe or poll once the screen is no longer
        // visible.
        dismissProgress();
    }

    @Override
    public void logout() {
        SessionUtils.logDebug("MBO Activity Logout");
        // Opens the login screen and finishes this one. The poll loop then stops through onPause.
        Intent loginIntent = new Intent(MboActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            // Only hide when some view has focus.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onReloginResult(String result) {
        SessionUtils.logDebug("Re-Login Result: " + result);
        dismissProgress();
        showConnectionError(result);
    }

    /**
     * Asks the single-feed endpoint for this symbol once. SingleFeedResultProcess handles the
     * answer. Each value is URL-encoded as UTF-8 before it is put into the query.
     */
    public void subscribeSymbol() {
        ResponseCallback singleFeedCallback = new SingleFeedResultProcess();
        AsyncTask<String, String, String> httpCallTask = new HttpCallTask(getApplicationContext(), singleFeedCallback);
        try {
            Date dt = Calendar.getInstance().getTime();
            // For input ABC and market XYZ this is "ABC:XYZ|", which encodes to "ABC%3AXYZ%7C".
            String symbol = scripInput.getText().toString() + ":" + marketView.getText().toString() + "|";
            String encodedSymbol = URLEncoder.encode(symbol, "UTF-8");
            String encodedCurTime = URLEncoder.encode(dt.toString(), "UTF-8");
            String encodedSessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String encodedFromActivity = URLEncoder.encode("MboActivitySubscribe", "UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(AppConfig.baseUrl);
            sb.append("singlefeed?");
            sb.append("FromActivity=");
            sb.append(encodedFromActivity);
            sb.append("&SESSION_ID=");
            sb.append(encodedSessionID);
            sb.append("&symbollist=");
            sb.append(encodedSymbol);
            // Carries the current time, so each request URL differs from the one before.
            sb.append("&abc=");
            sb.append(encodedCurTime);
            String URL = sb.toString();
            httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
        } catch (Exception e) {
            SessionUtils.logException(e);
        }
    }

    /**
     * Subscribes the on-screen symbol to the MBO feed. It must succeed before the polls from
     * refreshTask bring this symbol's depth.
     */
    public void subscribeMboFeed() {
        ResponseCallback subscribeCallback = new SubscribeResultProcess();
        AsyncTask<String, String, String> httpCallTask = new HttpCallTask(getApplicationContext(), subscribeCallback);
        try {
            Date dt = Calendar.getInstance().getTime();
            String encodedCurTime;
            // For ABC on XYZ this gives "MBO-FEED|ABC:XYZ;". The "|" ":" ";" layout differs from
            // the "*" and ";" prefix that handleFeedString matches in responses.
            String feedScripList = "MBO-FEED|" + scripInput.getText().toString() + ":" + marketView.getText().toString() + ";";
            String encodedScripList = URLEncoder.encode(feedScripList, "UTF-8");
            encodedCurTime = URLEncoder.encode(dt.toString(), "UTF-8");
            String encodedSessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
            String encodedFromActivity = URLEncoder.encode("MboActivitySubscribe", "UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(AppConfig.baseUrl);
            sb.append("feed?");
            sb.append("FromActivity=");
            sb.append(encodedFromActivity);
            sb.append("&SESSION_ID=");
            sb.append(encodedSessionID);
            sb.append("&userid=");
            // The user id and code are put into the query as they are, without URL encoding.
            sb.append(AppState.userId);
            sb.append("&usercode=");
            sb.append(AppState.userCode);
            sb.append("&Type=");
            sb.append("Subscribe");
            sb.append("&Action=");
            sb.append(encodedScripList);
            sb.append("&abc=");
            sb.append(encodedCurTime);
            String URL = sb.toString();
            httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
        } catch (Exception e) {
            SessionUtils.logException(e);
        }
    }
    /**
     * Gives the view focus before asking the input method to show the keyboard for it.
     */
    public void showSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }
    private void showProgress() {
        // A new spinner replaces the one held in the field. It closes only when a poll answers, a
        // subscribe fails, a relogin reports, or onStop runs.
        progressDialog = new ProgressDialog(MboActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Please wait ...");
        // Not cancelable, so the user can't close it by pressing back while a new symbol loads.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Joins scrip keys and contract-future keys. The item click splits the picked text on ":", so
     * entries are expected to be "CODE:MARKET".
     */
    private void loadSymbolSuggestions() {
        if (symbolSet.isEmpty()) {
            symbolSet.addAll(AppState.scripKeys);
            symbolSet.addAll(AppState.contractFutureKeys);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MboActivity.this, R.layout.my_auto_search_list_item, new ArrayList<String>(symbolSet));
            scripInput.setAdapter(arrayAdapter);
        }
    }

    /**
     * One poll cycle. It builds a receive request and runs it on the shared AsyncTask thread pool.
     * MboCallResultProcess then handles the response and schedules the next run.
     */
    private class MboRunnable implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("Mbo Runnable");
            SessionUtils.logDebug("Mbo MboRunnable");
            String URL = "";
            try {
                String encodedSessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String encodedCurTime = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                ResponseCallback mboCallback = new MboCallResultProcess();
                AsyncTask<String, String, String> httpCallTask = new HttpCallTask(getApplicationContext(), mboCallback);
                StringBuilder sb = new StringBuilder();
                sb.append(AppConfig.baseUrl);
                sb.append("feed?");
                sb.append("FromActivity=MboActivity");
                sb.append("&SESSION_ID=");
                sb.append(encodedSessionID);
                sb.append("&userid=");
                sb.append(AppState.userId);
                sb.append("&usercode=");
                sb.append(AppState.userCode);
                sb.append("&Type=");
                // The poll names no symbol. It returns whatever this session has subscribed to,
                // and handleFeedString then keeps only the picked symbol's part for drawing.
                sb.append("Recieve");
                sb.append("&Action=");
                // Action is left empty for a receive poll.
                sb.append("");
                sb.append("&abc=");
                sb.append(encodedCurTime);
                URL = sb.toString();
                httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
            } catch (Exception ex) {
                SessionUtils.logException(ex);
            }
        }
    }

    /**
     * One shared instance, so removeCallbacks(refreshTask) can cancel a queued poll before each
     * new post, keeping at most one pending.
     */
    MboRunnable refreshTask = new MboRunnable();
}
