/*
 * Screen for cancelling a single order, whose number arrives in the "OrderNumber" intent extra.
 * onCreate binds the fields and builds the warning toast, then getOrderInfo requests the order's
 * details; OrderInfoCallback parses the pipe-separated reply into the read-only fields. The cancel
 * button runs CancelOrderTask, which sends the cancel request, and CancelOrderCallback shows the
 * server's reply in the toast. Both callbacks treat the same error strings the same way, and both
 * need toastText and warningToast, which is why onCreate builds them before the first request.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.Calendar;

public class CancelActivity extends Activity {
    private EditText orderNoInput, buySellInput, marketInput, orderTypeInput, scripInput, volumeInput, priceInput, accountInput;
    private ProgressDialog progressDialog;
    private Toast warningToast;
    private TextView toastText;
    /**
     * Replaced in onCreate by the intent extra; it is sent as orderNo when fetching details and as
     * origorderno when cancelling.
     */
    private String orderNumber = "";

    public CancelActivity() {
        new SessionUtils();
    }

    private class OrderInfoCallback implements ResponseCallback {

        @Override
        public String onResult(String response) {
            try {
                // The exact error strings are matched first, ignoring case: NoInterNet,
                // ClientProtocolException and Exception lead to the login screen, and IOException
                // gives a warning. A reply containing "ENDUP" anywhere is ignored, and anything
                // else is treated as order data. A null reply throws here and is only logged by
                // the catch below.
                if (response.equalsIgnoreCase("NoInterNet"))
                    onSessionExpired();
                else if (response.equalsIgnoreCase("ClientProtocolException"))
                    onSessionExpired();
                else if (response.equalsIgnoreCase("IOException"))
                    showWarning("Server is not responding. Please try again later !");
                else if (response.equalsIgnoreCase("Exception"))
                    onSessionExpired();
                else if (response.indexOf("ENDUP") >= 0)
                    ;
                else {
                    fillOrderInfo(response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                SessionUtils.logException(ex);
            }
            return null;
        }
    }

    /**
     * Uses the same error mapping as OrderInfoCallback, except that an ordinary reply is shown to
     * the user as the warning text rather than parsed.
     */
    private class CancelOrderCallback implements ResponseCallback {

        @Override
        public String onResult(String response) {
            try {
                if (response.equalsIgnoreCase("NoInterNet"))
                    onSessionExpired();
                else if (response.equalsIgnoreCase("ClientProtocolException"))
                    onSessionExpired();
                else if (response.equalsIgnoreCase("IOException"))
                    showWarning("Server is not responding. Please try again later !");
                else if (response.equalsIgnoreCase("Exception"))
                    onSessionExpired();
                else if (response.contains("ENDUP"))
                    ;
                else {
                    showWarning(response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                SessionUtils.logException(ex);
            }
            return null;
        }
    }

    private void getOrderInfo() {
        SessionUtils.logDebug("Cancel Order Activity -> getOrderInfo");
        AsyncTask<String, String, String> httpCallTask = new HttpCallTask(getApplicationContext(),new OrderInfoCallback());
        try {
            Calendar c = Calendar.getInstance();
            // The current time's toString is URL-encoded and sent as the date parameter.
            String date = URLEncoder.encode(c.getTime().toString(), "UTF-8");
            String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");

            String fromActivity = URLEncoder.encode("CancelActivityCancelOrderInfo", "UTF-8");

            String url = AppConfig.baseUrl + "cancelorderinfo?";
            url += "FromActivity=" + fromActivity;
            url += "&date=" + date;
            url += "&orderNo=" + orderNumber;
            url += "&userid=" + AppState.userId;
            url += "&usercode=" + AppState.userCode;
            url += "&SESSION_ID=" + sessionId;
            // The thread-pool executor lets this request run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    /**
     * One toast view is shared, so each call only replaces its text; a second warning shown
     * quickly reuses the same toast.
     */
    private void showWarning(String text) {
        // Set the text of the TextView of the warningToast view
        toastText.setText(text);
        warningToast.show();
    }

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack, so the user
     * cannot return to it with an expired session.
     */
    private void onSessionExpired() {
        toastText.setText("Your Session has been expired.");
        warningToast.show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void fillOrderInfo(String info) {
        // The reply is parsed only when it has a "|" after its first character. The limit -1 keeps
        // trailing empty fields, so an empty last field still yields eight entries. Example:
        // "B|REG|LIMIT|ABC|1000|12.5|ACC1|42" sets volume 1000 and price 12.5, each put through
        // the shared formatters.
        if (info.indexOf("|") > 0) {
            String[] info_fields = info.split("\\|", -1);
            buySellInput.setText(info_fields[0]);
            marketInput.setText(info_fields[1]);
            orderTypeInput.setText(info_fields[2]);
            scripInput.setText(info_fields[3]);
            // Volume and price parse errors are caught here, so the remaining fields are still
            // filled. A reply with fewer than eight fields throws from the unguarded lines
            // instead, and that exception reaches the callback's catch.
            try {
                long volume = Long.parseLong(info_fields[4]);
                volumeInput.setText(AppState.volumeFormat.format(volume));
            } catch (Exception ex) {
                SessionUtils.logException(ex);
            }
            try {
                double price = Double.parseDouble(info_fields[5]);
                priceInput.setText(AppState.priceFormat.format(price));
            } catch (Exception ex) {
                SessionUtils.logException(ex);
            }
            accountInput.setText(info_fields[6]);
            orderNoInput.setText(info_fields[7]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);

        orderNoInput = (EditText) findViewById(R.id.txtOrderNo);
        buySellInput = (EditText) findViewById(R.id.txtBuySell);
        marketInput = (EditText) findViewById(R.id.txtMarket);
        orderTypeInput = (EditText) findViewById(R.id.txtOrderType);
        scripInput = (EditText) findViewById(R.id.txtScrip);
        volumeInput = (EditText) findViewById(R.id.txtVolume);
        priceInput = (EditText) findViewById(R.id.txtPrice);
        accountInput = (EditText) findViewById(R.id.txtAccount);

        orderNumber = getIntent().getStringExtra("OrderNumber");
        orderNoInput.setText(orderNumber);

        LayoutInflater inflater = getLayoutInflater();
        // The toast layout is inflated once and attached to the toast below; every later warning
        // reuses it.
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));

        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");

        warningToast = new Toast(this);
        warningToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        warningToast.setDuration(Toast.LENGTH_SHORT);
        warningToast.setView(layout);
        // The request is sent only after the toast is ready, because its callback may call
        // showWarning or onSessionExpired.
        getOrderInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first, non-repeated back press is routed to onBackPressed, which is empty. Back
        // presses therefore leave the screen open, and onBtnBackClick is the way out.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cancel, menu);
        return true;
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

    public void onBtnBackClick(View v) {
        finish();
    }

    public void onBtnCancelClick(View v) {
        new CancelOrderTask().execute();

    }

    /**
     * The task shows a non-cancelable progress dialog, builds the cancel URL in the background and
     * hands it to an HttpCallTask. executeOnExecutor returns as soon as the request is queued, so
     * onPostExecute hides the dialog before the server replies; the reply arrives later in
     * CancelOrderCallback.
     */
    private class CancelOrderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(CancelActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Canceling order!");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            SessionUtils.logDebug("Cancel Order Activity -> orderCancel");

            AsyncTask<String, String, String> httpCallTask = new HttpCallTask(getApplicationContext(),new CancelOrderCallback());
            try {
                Calendar c = Calendar.getInstance();
                String date = URLEncoder.encode(c.getTime().toString(), "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("CancelActivityCancelOrder", "UTF-8");
                String url = AppConfig.baseUrl + "cancelOrder?";
                url += "FromActivity=" + fromActivity;
                url += "&abc=" + date;
                url += "&userid=" + AppState.userId;
                url += "&usercode=" + AppState.userCode;
                url += "&origorderno=" + orderNumber;
                // The post-increment sends the shared counter's current value and then advances
                // it, so each cancel gets a fresh order number; a counter at 500 sends 500 and is
                // left at 501. The order being cancelled goes in origorderno.
                url += "&orderno=" + AppState.orderNumber++;
                url += "&pin=";
                url += "&SESSION_ID=" + sessionId;
                httpCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
            } catch (Exception ex) {
                SessionUtils.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // progressDialog is always set by onPreExecute before this runs, so it is never null
            // here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the current activity each time it comes to the front.
        AppState.currentActivity = this;
    }
}
