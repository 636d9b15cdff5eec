/*
 * Runs the sign-in screen as a chain of network stages, each handing off to the next: a settings
 * request on start, then the credential check, the account list, the scrip list and the contract
 * list, ending in MainTabActivity. Each stage sends a URL through HttpCallTask. Its
 * ResponseCallback screens out the error tokens and starts an AsyncTask that parses the reply into
 * the static AppConfig and AppState fields that other screens read. The login button stays
 * disabled until the settings reply supplies AppConfig.baseUrl, which every later request is built
 * on. One progressDialog field is shared by all stages and is given a new message as the chain
 * moves on. A few prebuilt alert dialogs report the outcome or route the user to ChangePassword or
 * ChangePIN.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ReportRecord;
import app.model.StringPair;
import app.model.SymbolInfo;

/**
 * Implements DialogListener so the secondary-password dialog can resume the chain through
 * onFragmentConfirm or stop it through onFragmentCancel.
 */
public class LoginActivity extends Activity implements DialogListener {

    /**
     * Left false, so the debug StrictMode block in onCreate is skipped. When true, it logs disk
     * and network use on the main thread and kills the process on leaked SQLite or closable
     * objects.
     */
    boolean strictModeEnabled = false;
    private Button registerButton;
    private Button loginButton;
    private NxGEditText usernameField;
    private NxGEditText passwordField;
    private ImageView logoView;

    /**
     * Shared spinner for every stage. dismissProgress sets it to null. handleLoginStatus,
     * AccountLoadTask, loadScrips, loadContracts and ContractLoadTask use it without a null check,
     * so the success path depends on the instance created in LoginValidationTask.onPreExecute
     * still being held.
     */
    private ProgressDialog progressDialog;
    /**
     * General Ok-only notice reused for every message; its text is replaced just before each show,
     * and Ok only dismisses it.
     */
    private AlertDialog messageDialog;

    /**
     * Non-cancelable notice whose Ok opens the store page for packageName; SettingsLoadTask shows
     * it when the settings reply asks for an update.
     */
    private AlertDialog updateDialog;
    private String packageName;
    /**
     * Filled from the serverVersion key of the login JSON.
     */
    private String serverVersion;
    private TableRow forgotRow;
    /**
     * Unlike messageDialog, these two dialogs end the login screen: Ok starts ChangePassword or
     * ChangePIN with Tag 2 and then finishes this activity. handleLoginStatus picks which one to
     * show from the status code.
     */
    private AlertDialog passwordDialog;
    private AlertDialog pinDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The debug policies are installed before super.onCreate, so they cover all of the
        // activity setup that follows.
        if (strictModeEnabled) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On API levels above 9 this replaces the thread policy with one that permits everything.
        // It runs after the debug block, so it also overrides that block's thread policy and
        // main-thread network use is not reported.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The settings host can be overridden through a JVM system property and otherwise uses the
        // built-in default; every other endpoint comes later from the settings reply.
        AppConfig.settingsBaseUrl = System.getProperty("tick.settings.url", "https://service.broker.example/pero/");
        AppConfig.houseWebsiteUrl = "http://www.broker.example/";
        packageName = getPackageName();
        // AppState.reset runs before this screen's requests start filling AppState fields.
        AppState.reset();

        logoView = (ImageView) findViewById(R.id.imageLogin);
        loginButton = (Button) findViewById(R.id.btnLogin);
        usernameField = (NxGEditText) findViewById(R.id.txtUserName);
        passwordField = (NxGEditText) findViewById(R.id.txtPassword);
        registerButton = (Button) findViewById(R.id.btnRegister);
        Button forgotButton = (Button) findViewById(R.id.btnForgotPassword);
        forgotRow = (TableRow) findViewById(R.id.rowForgot);
        TextView versionText = (TextView) findViewById(R.id.Version);
        versionText.setText("5.2");
        // Both fields start empty each time the screen is created, so no earlier credentials are
        // shown.
        usernameField.setText("");
        passwordField.setText("");
        logoView.setImageResource(R.drawable.house_logo);

        // When registration is off, the register button is removed and the forgot-password row
        // gets a right margin; a layout-params failure is only printed and does not stop setup.
        if (!AppConfig.registrationEnabled) {
            registerButton.setVisibility(View.GONE);
            try {
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.setMargins(0, 0, 20, 0);
                forgotRow.setLayoutParams(params);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // messageDialog is built with setCancelable(false), so the user must press Ok, which only
        // closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setMessage("").setTitle("Message")
                .setIcon(R.drawable.message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        messageDialog = alert.create();
        messageDialog.setCancelable(false);

        alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setMessage("").setTitle("Message")
                .setIcon(R.drawable.message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                try {
                    // Opens the web store page first; if no activity can handle that intent, it
                    // falls back to the market: scheme for the same package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
            }
        });
        updateDialog = alert.create();
        updateDialog.setCancelable(false);

        alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setMessage("").setTitle("Message")
                .setIcon(R.drawable.message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // ChangePassword receives Tag 2, and finish() removes the login screen, so backing
                // out of ChangePassword does not return here.
                Intent browseIntent = new Intent(LoginActivity.this, ChangePassword.class);
                browseIntent.putExtra("Tag", 2);
                startActivity(browseIntent);
                finish();
            }
        });
        passwordDialog = alert.create();

        alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setMessage("").setTitle("Message")
                .setIcon(R.drawable.message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent browseIntent = new Intent(LoginActivity.this, ChangePIN.class);
                browseIntent.putExtra("Tag", 2);
                startActivity(browseIntent);
                finish();
            }
        });
        pinDialog = alert.create();

        alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        alert.setMessage("").setTitle("Message")
                .setIcon(R.drawable.message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent browseIntent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(browseIntent);
                finish();
            }
        });

        // Login stays disabled until SettingsLoadTask enables it, because onLoginClick builds its
        // URL on AppConfig.baseUrl, which only the settings reply sets.
        disableLoginButton();

        // Starts the chain; nothing else on this screen works until this request answers.
        fetchSettings();




    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Called from the layout; opens ForgotPasswordActivity on top without finishing, so Back
     * returns here.
     */
    public void onForgotPassword(View view) {

        Intent browseIntent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(browseIntent);


    }

    /**
     * Opens AppConfig.houseWebsiteUrl through a chooser with an empty title, letting the user pick
     * a browser.
     */
    public void onHouseLogoClick(View view) {

        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.houseWebsiteUrl)), ""));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first event of a held Back key calls onBackPressed, which finishes the
        // activity; super.onKeyDown still runs afterwards for every key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks both fields, shows a spinner and sends the credentials to AndroidLoginServlet. The
     * reply goes to LoginCallback, then LoginValidationTask, then handleLoginStatus.
     */
    public void onLoginClick(View view) {


        // The emptiness checks use trimmed text, while the query below encodes the raw field text.
        // AppState.password keeps the trimmed password for later screens.
        String userName = usernameField.getText().toString().trim();
        AppState.password = passwordField.getText().toString().trim();
        usernameField.applyDefaultBorder();
        passwordField.applyDefaultBorder();

        // A name made only of spaces trims to empty and is rejected here with an error border,
        // focus on the field and a toast; the password check works the same way.
        if (userName.length() <= 0) {
            usernameField.applyErrorBorder();
            usernameField.requestFocus();
            Toast.makeText(getApplicationContext(), "Please enter valid user name!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (AppState.password.length() <= 0) {
            passwordField.applyErrorBorder();
            passwordField.requestFocus();
            Toast.makeText(getApplicationContext(), "Please enter valid password!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Any spinner left from an earlier attempt is dismissed and replaced, so only one is
            // ever showing.
            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            // URLEncoder turns spaces into '+' and escapes '&' and '=', so a name or password
            // containing '&' cannot split the query string.
            String unameEncoded = URLEncoder.encode(usernameField.getText().toString(), "UTF-8");
            String pwordEncoded = URLEncoder.encode(passwordField.getText().toString(), "UTF-8");
            String activityEncoded = URLEncoder.encode("LoginActivityLoginCall", "UTF-8");
            String url = AppConfig.baseUrl + "AndroidLoginServlet?FromActivity=" + activityEncoded + "&userid=" + unameEncoded + "&password=" + pwordEncoded + "&versionNo=" + AppState.versionNo + "&deviceuseragent=" + AppState.deviceUserAgent + "&OSType=android&ClientVersion=5.2&isReLogin=false";
            // the password is masked before the request URL is logged
            SessionUtils.logDebug(url.replace("&password=" + pwordEncoded, "&password=****"));
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs this request alongside other
            // AsyncTasks instead of queueing it behind them on the default serial executor.
            new HttpCallTask(getApplicationContext(), new LoginCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            SessionUtils.logException(e);
        }
    }

    /**
     * Turns a response token into user text on messageDialog, dismissing the spinner and any
     * visible notice first.
     */
    private void showLoginMessage(String response) {
        dismissProgress();
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        // Order matters: ClientProtocolException and IOException are matched exactly before the
        // case-sensitive contains("Exception") test. So "IOException" gets its own text, while
        // something like "SocketTimeoutException" gets the generic text. Any unrecognized string,
        // such as a failure message from LoginValidationTask, is shown as it is.
        if (response.equalsIgnoreCase("NoInterNet"))
            messageDialog.setMessage("You are not connected to Internet. Please try again later !");
        else if (response.equalsIgnoreCase("ClientProtocolException"))
            messageDialog.setMessage("Some error occurred. Please try again later !");
        else if (response.equalsIgnoreCase("IOException"))
            messageDialog.setMessage("Server is not responding. Please try again later !");
        else if (response.contains("Exception"))
            messageDialog.setMessage("Some exception occurred. Please try again later !");
        else if (response.equalsIgnoreCase("ENDUP"))
            messageDialog.setMessage("You are disconnected from server. Please re-login the App !");
        else if (response.equalsIgnoreCase("success"))
            messageDialog.setMessage("Your session has been established successfully !");
        else if (response.equalsIgnoreCase("result is empty"))
            messageDialog.setMessage("No result from server, Please try again later !");
        else if (response.equalsIgnoreCase("already logged in"))
            messageDialog.setMessage("Your connection is already established !");
        else
            messageDialog.setMessage(response);
        // The final show is shared by every branch above.
        messageDialog.show();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Screens the settings reply: only the exact error tokens are shown through showLoginMessage,
     * and everything else, an empty string included, goes to SettingsLoadTask.
     */
    private class SettingsCallback implements ResponseCallback {

        @Override
        public String onResult(String response) {

            // Here "Exception" is compared exactly, unlike the contains test in showLoginMessage,
            // so a longer exception name passes on to SettingsLoadTask and is reported there as
            // offline.
            if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException") || response.equalsIgnoreCase("IOException") || response.equalsIgnoreCase("Exception") || response.equalsIgnoreCase("ENDUP")) {
                showLoginMessage(response);
            } else {
                new SettingsLoadTask().execute(response);
            }

            return null;
        }
    }

    public void onRegisterForFreeClick(View view) {

        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Published in AppState so other components can reach the current screen and know whether
        // the login screen is in front; onPause clears only the visibility flag.
        AppState.currentActivity = this;
        AppState.loginScreenVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppState.loginScreenVisible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Greys out and disables login. It is used before settings arrive and again when the
     * secondary-password dialog is cancelled.
     */
    private void disableLoginButton() {
        loginButton.setEnabled(false);
        loginButton.setTextColor(getResources().getColor(R.color.black));
        loginButton.setBackgroundResource(R.drawable.button_grey_bg);
    }

    /**
     * Dismisses the spinner if it is showing and drops the reference. dismissDialogs, by contrast,
     * keeps both references and also closes messageDialog.
     */
    private void dismissProgress() {
        if (null != progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Shows a connecting spinner and requests CheckSettingsServlet with a fixed AppVersion of 1
     * and OSType android; the reply reaches SettingsCallback.
     */
    private void fetchSettings() {

        try {

            dismissProgress();
            progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Connecting to Server...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            String versionEncoded = URLEncoder.encode(String.valueOf(1), "UTF-8");
            String osEncoded = URLEncoder.encode("android", "UTF-8");
            String url = AppConfig.settingsBaseUrl + "CheckSettingsServlet?AppVersion=" + versionEncoded + "&OSType=" + osEncoded;

            // Plain execute uses AsyncTask's serial executor, unlike the later stages, which use
            // the thread pool.
            new HttpCallTask(getApplicationContext(), new SettingsCallback()).execute(url);

        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    /**
     * Parses the pipe-separated settings reply, stores the base URL and feature flags in
     * AppConfig, and either enables login or blocks it with an update or server notice.
     */
    private class SettingsLoadTask extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(final String... responses) {


            // The whole body is posted to the UI thread because it shows dialogs and changes the
            // login button, so the background method does no parsing itself.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {


                        String response = responses[0];

                        // The visible notice is closed first so its text can be replaced before it
                        // is shown again.
                        if (messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }

                        if (response.equalsIgnoreCase("NoInterNet"))
                            messageDialog.setMessage("Please check your internet connection and try again later!");
                        else if (response.equalsIgnoreCase("ClientProtocolException"))
                            messageDialog.setMessage("There is an error, Please contact to support.");
                        else if (response.equalsIgnoreCase("IOException"))
                            messageDialog.setMessage("Server is not available. Please contact to support.");
                        else if (response.equalsIgnoreCase("Exception"))
                            messageDialog.setMessage("There is an error! Please contact to support.");
                        else if (response.contains("|")) {

                            // The -1 limit keeps empty trailing fields, so "a|b|" splits into
                            // three fields instead of two.
                            String[] arrSettings = response.split("\\|", -1);

                            // Field 0 is never read. For example, a twelve-field reply
                            // "0|B|No|isAllowShortSellYes|…" sets AppConfig.baseUrl to B and the
                            // update status to No, and turns on short selling. Fewer than twelve
                            // fields throws an index error, which the catch below only logs,
                            // leaving login disabled.
                            String baseUrl = arrSettings[1];
                            AppConfig.baseUrl = baseUrl;
                            String updateStatus = arrSettings[2];
                            String shortSellSetting = arrSettings[3];
                            String lbBuySetting = arrSettings[4];
                            String lbSellSetting = arrSettings[5];
                            String contractSetting = arrSettings[6];
                            String fokSetting = arrSettings[7];
                            String mitSetting = arrSettings[8];
                            String marketDepthSetting = arrSettings[9];
                            String analyticsSetting = arrSettings[10];
                            String secondaryPasswordOtSetting = arrSettings[11];

                            // Each flag is true only when its field equals the expected token,
                            // ignoring case; any other value, an empty one included, turns the
                            // feature off.
                            AppConfig.shortSellEnabled = shortSellSetting.equalsIgnoreCase("isAllowShortSellYes");
                            AppConfig.lbBuyEnabled = lbBuySetting.equalsIgnoreCase("isAllowLBBuyYes");
                            AppConfig.lbSellEnabled = lbSellSetting.equalsIgnoreCase("isAllowLBSellYes");
                            AppConfig.contractEnabled = contractSetting.equalsIgnoreCase("isAllowPMEXYes");
                            AppConfig.fokEnabled = fokSetting.equalsIgnoreCase("isAllowFOKYes");
                            AppConfig.mitEnabled = mitSetting.equalsIgnoreCase("isAllowMITYes");
                            AppConfig.marketDepthEnabled = marketDepthSetting.equalsIgnoreCase("isAllowMBOMBPYes");
                            AppConfig.analyticsEnabled = analyticsSetting.equalsIgnoreCase("isAllowCapitalAnalyticsYes");
                            AppConfig.secondaryPasswordOt = secondaryPasswordOtSetting.equalsIgnoreCase("isSecondaryPasswordOTYes");

                            // The flags are stored before this check, so they apply even when
                            // login stays blocked. "Yes" shows the update dialog, "ServerOutDated"
                            // shows a notice, and any other value enables login. Every branch
                            // returns before the shared show below.
                            if (updateStatus.equalsIgnoreCase("Yes")) {
                                dismissProgress();
                                updateDialog.setMessage("Please update your application!");
                                updateDialog.show();
                                return;
                            } else if (updateStatus.equalsIgnoreCase("ServerOutDated")) {
                                dismissProgress();
                                messageDialog.setMessage("Server is out dated. Please contact Administrator!");
                                messageDialog.show();
                                return;
                            } else {
                                dismissProgress();
                                // The only place the login button is re-enabled, restoring the
                                // white text and the normal background.
                                loginButton.setEnabled(true);
                                loginButton.setTextColor(getResources().getColor(R.color.white));
                                loginButton.setBackgroundResource(R.drawable.button_bg);
                                return;
                            }


                        } else {
                            // A reply without any pipe, such as an empty string, is treated as the
                            // server being offline.
                            messageDialog.setMessage("Server is offline. Please try again later!");
                        }
                        messageDialog.show();

                    } catch (Exception ex) {

                        // Errors are only logged, so a malformed reply leaves login disabled with
                        // no notice.
                        SessionUtils.logException(ex);
                    }
                }
            });
            return null;
        }

        /**
         * Runs after the posted parsing and clears the spinner even on the paths that already
         * dismissed it.
         */
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            dismissProgress();

        }


        /**
         * Replaces the spinner from fetchSettings with a fresh one that has the same text.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            dismissProgress();
            progressDialog = new ProgressDialog(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Connecting to Server...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }

    }

    /**
     * Same screening as SettingsCallback: the exact error tokens and ENDUP go to showLoginMessage,
     * and any other reply is parsed by LoginValidationTask.
     */
    private class LoginCallback implements ResponseCallback {
        @Override
        public String onResult(String response) {

            if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException")
                    || response.equalsIgnoreCase("IOException") || response.equalsIgnoreCase("Exception") || response.equalsIgnoreCase("ENDUP")) {
                showLoginMessage(response);
            } else {
                new LoginValidationTask().execute(response);
            }


            return null;
        }
    }

    /**
     * Reads the login JSON into AppState on a worker thread, then posts handleLoginStatus to the
     * UI thread or leaves a failure message for onPostExecute.
     */
    private class LoginValidationTask extends AsyncTask<String, Void, Void> {
        // What to tell the user when the answer leads nowhere; a worker thread cannot show a dialog
        private String failure;

        protected Void doInBackground(String... responses) {
            // Naming the thread makes its log lines and stack traces easy to pick out.
            Thread.currentThread().setName("Login Validation");

            SessionUtils.logDebug("Login Validation = " + responses[0]);
            JSONObject results = null;
            try {

                String response = responses[0];


                // LoginCallback already filters these tokens, so on that path the reply reaching
                // this task is the server's JSON text.
                if (messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }

                if (response.equalsIgnoreCase("NoInterNet")) {
                    messageDialog.setMessage("Request time out. Please check your internet connection and try again later!");
                    messageDialog.show();
                } else if (response.equalsIgnoreCase("ClientProtocolException")) {
                    messageDialog.setMessage("There is an error, Please contact to support.");
                    messageDialog.show();
                } else if (response.equalsIgnoreCase("IOException")) {
                    messageDialog.setMessage("There is an error. Please contact to support.");
                    messageDialog.show();
                } else if (response.equalsIgnoreCase("Exception")) {
                    messageDialog.setMessage("There is an error! Please contact to support.");
                    messageDialog.show();
                } else {
                    results = new JSONObject(response);
                    SessionUtils.logDebug(results);

                    // An empty object "{}" means no login data and is reported as the server being
                    // offline.
                    if (results.length() != 0) {

                        AppState.userId = results.getString("userID");
                        AppState.userCode = results.getString("userCode");
                        // The identifier arrives as a string and becomes AppState.loginStatus,
                        // which handleLoginStatus switches on; a non-numeric value throws and ends
                        // in the generic error message.
                        AppState.loginStatus = Integer.parseInt(results.getString("identifier"));
                        try {
                            // A missing or non-numeric maxOrder is only logged, and
                            // AppState.orderNumber keeps its previous value.
                            AppState.orderNumber = Long.parseLong(results.getString("maxOrder"));
                        } catch (Exception e) {
                            SessionUtils.logException(e);
                        }
                        AppState.sessionId = results.getString("FeedSessionID");
                        AppState.checkPriceLimit = results.getString("checkPriceLimit");
                        // An account saved earlier for this userID wins over the server's default.
                        // For example, a saved "A2" is kept even when the JSON's account is "A1";
                        // only an empty saved value falls back to the JSON.
                        String savedAccount = new AccountStore(getApplicationContext()).getPreferredAccount(AppState.userId).getFirst();
                        AppState.preferredAccountNo = savedAccount.isEmpty() ? results.getString("account") : savedAccount;
                        AppState.versionDetails = results.getString("versionDetails");
                        AppState.exposureTabTitles = results.getString("positionTitles");
                        AppState.customErrorMessage = results.getString("customErrorMessage");
                        serverVersion = results.getString("serverVersion");
                        AppState.customMessage = results.getString("customMessage");

                    } else {
                        failure = "Server is offline. Please try again later!";
                        return null;
                    }
                }


                // Status -10 is reported as a timeout instead of being passed to
                // handleLoginStatus.
                if (AppState.loginStatus != -10) {
                    // handleLoginStatus touches dialogs and starts the next request, so it is
                    // posted to the UI thread, and failure stays null.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleLoginStatus();

                        }
                    });
                } else {
                    failure = "Request time out. Please check your internet connection and try again later!";
                }

            } catch (JSONException e) {
                SessionUtils.logException(e);
                failure = "There is an error! Please contact to support.";
            } catch (Exception e) {
                SessionUtils.logException(e);
                failure = "There is an error! Please contact to support.";
            }

            return null;
        }

        /**
         * Runs on the UI thread; a non-null failure is shown through showLoginMessage, which also
         * clears the spinner.
         */
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (failure != null) {
                showLoginMessage(failure);
            }
        }


        /**
         * Creates the spinner that the rest of the success chain reuses without recreating it.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            if (null != progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }

    }

    /**
     * Chooses the next step from AppState.loginStatus. Code 0 continues to the account request,
     * and the other codes dismiss the spinner and show a notice or a redirect dialog. Any code not
     * listed matches no case, so nothing is dismissed and the spinner stays up.
     */
    public void handleLoginStatus() {
        switch (AppState.loginStatus) {
            case 0:
                // updateCurrentTime runs only for codes where the session continues (0, 3, 4, 9,
                // 10, 11 and 12), not for codes that end in a plain notice.
                SessionUtils.updateCurrentTime();
                try {
                    // The same spinner is hidden and shown again so its new message replaces
                    // "Please wait...".
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog.setMessage("Loading accounts...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                    String userIdEncoded = URLEncoder.encode(AppState.userId, "UTF-8");
                    String sessionEncoded = URLEncoder.encode(AppState.sessionId, "UTF-8");
                    String activityEncoded = URLEncoder.encode("LoginActivityAccountCall", "UTF-8");
                    // GetAccount is called with the userID and FeedSessionID from the login JSON;
                    // the reply goes to AccountCallback.
                    String url = AppConfig.baseUrl + "GetAccount?FromActivity=" + activityEncoded + "&userid=" + userIdEncoded + "&SESSION_ID=" + sessionEncoded + "&account=android";

                    new HttpCallTask(getApplicationContext(), new AccountCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                } catch (Exception e) {
                    SessionUtils.logException(e);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(messageDialog.isShowing()) {
                        messageDialog.dismiss();
                    }
                    messageDialog.setMessage("Error in loading accounts!");
                    messageDialog.show();
                }
                break;
            case -1:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Unable to authenticate. Please try again later!");
                messageDialog.show();
                break;
            case 1:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Your account has been locked. Please contact administrator!");
                messageDialog.show();
                break;
            case 2:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Your account has been inactive. Please contact administrator!");
                messageDialog.show();
                break;
            // Codes 3, 4, 10, 11 and 12 all lead through passwordDialog to ChangePassword, even 10
            // and 12, whose text also mentions a PIN; only code 9 uses pinDialog.
            case 3:
                SessionUtils.updateCurrentTime();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Your password has been expired. Please change your password!");
                passwordDialog.show();
                break;
            case 4:
                SessionUtils.updateCurrentTime();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password!");
                passwordDialog.show();
                break;
            case 5:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Your account has been suspended. Please contact administrator!");
                messageDialog.show();
                break;
            case 6:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Invalid login credentials!");
                messageDialog.show();
                break;
            case 7:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Server is offline. Please try again later!");
                messageDialog.show();
                break;
            case 8:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage("Either your previous session is not expired yet (re-try after few seconds) or you are already logged in!");
                messageDialog.show();
                break;
            case 10:
                SessionUtils.updateCurrentTime();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password and PIN!");
                passwordDialog.show();
                break;
            case 9:
                SessionUtils.updateCurrentTime();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                pinDialog.setMessage("Please change your PIN!");
                pinDialog.show();
                break;
            case 11:
                SessionUtils.updateCurrentTime();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password!");
                passwordDialog.show();
                break;
            case 12:
                SessionUtils.updateCurrentTime();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                passwordDialog.setMessage("Please change your password and PIN!");
                passwordDialog.show();
                break;
            // Code 99 shows whatever text the server sent in customMessage.
            case 99:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                messageDialog.setMessage(AppState.customMessage);
                messageDialog.show();
                break;
        }
    }

    /**
     * Screens the GetAccount reply. NoInterNet, ClientProtocolException and Exception only close
     * the dialogs and show nothing, IOException and ENDUP are explained through showLoginMessage,
     * and anything else is parsed by AccountLoadTask.
     */
    private class AccountCallback implements ResponseCallback {

        @Override
        public String onResult(String response) {

            if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException")) {
                dismissDialogs();
            } else if (response.equalsIgnoreCase("IOException")) {
                showLoginMessage(response);
            } else if (response.equalsIgnoreCase("Exception")) {
                dismissDialogs();
            } else if (response.equalsIgnoreCase("ENDUP")) {
                showLoginMessage(response);
            } else {
                new AccountLoadTask().execute(response);
            }

            return null;
        }
    }

    /**
     * Same screening as AccountCallback for the scrip reply; the reply is also printed to standard
     * output before the checks.
     */
    private class ScripCallback implements ResponseCallback {

        @Override
        public String onResult(String response) {

            System.out.println(response + "+++++++++++++++++++++++");

            if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException")) {
                dismissDialogs();
            } else if (response.equalsIgnoreCase("IOException")) {
                showLoginMessage(response);
            } else if (response.equalsIgnoreCase("Exception")) {
                dismissDialogs();
            } else if (response.equalsIgnoreCase("ENDUP")) {
                showLoginMessage(response);
            } else {
                new ScripLoadTask().execute(response);
            }

            return null;
        }
    }

    /**
     * Same screening as AccountCallback for the contract reply; a reply that passes goes to
     * ContractLoadTask.
     */
    private class ContractCallback implements ResponseCallback {

        @Override
        public String onResult(String response) {

            if (response.equalsIgnoreCase("NoInterNet") || response.equalsIgnoreCase("ClientProtocolException")) {
                dismissDialogs();
            } else if (response.equalsIgnoreCase("IOException")) {
                showLoginMessage(response);
            } else if (response.equalsIgnoreCase("Exception")) {
                dismissDialogs();
            } else if (response.equalsIgnoreCase("ENDUP")) {
                showLoginMessage(response);
            } else {
                new ContractLoadTask().execute(response);
            }

            return null;
        }
    }

    /**
     * Hides both dialogs but keeps their references, so later stages can still reuse
     * progressDialog.
     */
    private void dismissDialogs() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
    }

    /**
     * Rebuilds AppState.accounts from the GetAccount reply, then continues to the
     * secondary-password dialog or to the scrip load.
     */
    private class AccountLoadTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... responses) {
            Thread.currentThread().setName("Loading All Account");
            JSONArray alist = null;
            try {

                String data = responses[0];

                // ENDUP anywhere in the text leaves the account list untouched, but onPostExecute
                // still moves on to the next stage.
                if (data.contains("ENDUP")) {

                    return null;
                } else {
                    // The reply is a JSON array of strings, each itself a JSON array text with at
                    // least two entries. For example, ["[\"A1\",\"Main\"]"] yields one StringPair
                    // with first A1 and second Main.
                    alist = new JSONArray(data);
                    // Clearing first prevents duplicates when accounts are loaded again. A parse
                    // error partway through keeps only the pairs added before it.
                    AppState.accounts.clear();
                    for (int i = 0; i < alist.length(); i++) {

                        String jsonStringData = alist.getString(i);

                        JSONArray accountFields = new JSONArray(jsonStringData);
                        StringPair sPair = new StringPair();
                        sPair.setFirst(accountFields.getString(0));
                        sPair.setSecond(accountFields.getString(1));
                        AppState.accounts.add(sPair);
                    }
                }

            } catch (JSONException e) {
                SessionUtils.logException(e);
            } catch (Exception e) {
                SessionUtils.logException(e);
            }


            return null;
        }

        /**
         * Runs even after a parse error, so the chain always moves on.
         */
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The flag comes from field 11 of the settings reply. When set, the scrip load waits
            // for onFragmentConfirm.
            if (AppConfig.secondaryPasswordOt) {
                showSecondaryPasswordDialog();
            } else {
                loadScrips();
            }
        }
    }

    /**
     * Builds the in-memory scrip lists and maps and mirrors them into AccountStore, or restores
     * them from the store when the server sends nothing.
     */
    private class ScripLoadTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... responses) {
            Thread.currentThread().setName("Scrip Loading");
            JSONArray alist = null;
            try {


                // When scrips are already in memory, the reply is ignored and the existing lists
                // are kept.
                if (AppState.allScrips.isEmpty()) {
                    String response = responses[0];


                    // ScripCallback filters these tokens, so on that path they do not reach this
                    // task.
                    if (response.equalsIgnoreCase("NoInterNet")) {
                        messageDialog.setMessage("Request time out. Please check your internet connection and try again later!");
                        messageDialog.show();
                    } else if (response.equalsIgnoreCase("ClientProtocolException")) {
                        messageDialog.setMessage("There is an error, Please contact to support.");
                        messageDialog.show();
                    } else if (response.equalsIgnoreCase("IOException")) {
                        messageDialog.setMessage("There is an error. Please contact to support.");
                        messageDialog.show();
                    } else if (response.equalsIgnoreCase("Exception")) {
                        messageDialog.setMessage("There is an error! Please contact to support.");
                        messageDialog.show();
                    } else if (response.contains("ENDUP")) {

                        return null;
                    } else if (response.equalsIgnoreCase("")) {

                        new AccountStore(getApplicationContext()).restoreScrips();

                        return null;
                    } else {
                        JSONObject object;
                        // Each element is an object with market, symbol, symbolName and
                        // sectorName; a missing key throws and stops the loop, keeping the entries
                        // already added.
                        alist = new JSONArray(response);

                        AccountStore store = new AccountStore(getApplicationContext());


                        // The flat lists, the code-name map and the stored table are emptied
                        // before the new entries are added.
                        AppState.scripCodes.clear();
                        AppState.scripKeys.clear();
                        AppState.allScrips.clear();
                        AppState.scripsByCodeName.clear();

                        store.clearScrips();

                        for (int i = 0; i < alist.length(); i++) {

                            object = alist.getJSONObject(i);
                            String market = object.getString("market");
                            String code = object.getString("symbol");
                            String symbolName = object.getString("symbolName");
                            String sector = object.getString("sectorName");


                            // Entries whose market is ODL are never taken from the server
                            // directly; the ODL entries come only from the REG copy below.
                            if (!market.equalsIgnoreCase("ODL")) {
                                SymbolInfo info1 = new SymbolInfo();
                                info1.setName(market);
                                info1.setCode(code);
                                info1.setCategory(symbolName);
                                info1.setDescription(sector);

                                store.insertScrip(market, code, symbolName, sector);
                                AppState.allScrips.add(info1);
                                AppState.scripCodes.add(info1.getCode());
                                // Keys have the form code:market, for example "ABC:REG".
                                AppState.scripKeys.add(info1.getCode() + ":" + info1.getName());


                                // Groups by market name and by sector, creating a list the first
                                // time a key appears.
                                if (AppState.scripsByMarket.containsKey(info1.getName())) {
                                    AppState.scripsByMarket.get(info1.getName()).add(info1);
                                } else {
                                    ArrayList<SymbolInfo> arrayList = new ArrayList<>();
                                    arrayList.add(info1);
                                    AppState.scripsByMarket.put(info1.getName(), arrayList);
                                }
                                if (AppState.scripsBySector.containsKey(info1.getDescription())) {
                                    AppState.scripsBySector.get(info1.getDescription()).add(info1);
                                } else {
                                    ArrayList<SymbolInfo> arrayList = new ArrayList<>();
                                    arrayList.add(info1);
                                    AppState.scripsBySector.put(info1.getDescription(), arrayList);
                                }
                                AppState.scripsByCodeName.put(info1.getCodeName(), info1);

                            }
                            // Every REG entry is added a second time under ODL. For example, one
                            // REG row for ABC gives "ABC:REG" and "ABC:ODL", a FUT row gives one
                            // entry, and an ODL row gives none.
                            if (market.equalsIgnoreCase("REG")) {

                                SymbolInfo info1 = new SymbolInfo();
                                info1.setName("ODL");
                                info1.setCode(code);
                                info1.setCategory(symbolName);
                                info1.setDescription(sector);

                                store.insertScrip("ODL", code, symbolName, sector);
                                AppState.allScrips.add(info1);
                                AppState.scripCodes.add(info1.getCode());
                                AppState.scripKeys.add(info1.getCode() + ":" + info1.getName());


                                if (AppState.scripsByMarket.containsKey(info1.getName())) {
                                    AppState.scripsByMarket.get(info1.getName()).add(info1);
                                } else {
                                    ArrayList<SymbolInfo> arrayList = new ArrayList<>();
                                    arrayList.add(info1);
                                    AppState.scripsByMarket.put(info1.getName(), arrayList);
                                }
                                if (AppState.scripsBySector.containsKey(info1.getDescription())) {
                                    AppState.scripsBySector.get(info1.getDescription()).add(info1);
                                } else {
                                    ArrayList<SymbolInfo> arrayList = new ArrayList<>();
                                    arrayList.add(info1);
                                    AppState.scripsBySector.put(info1.getDescription(), arrayList);
                                }
                                AppState.scripsByCodeName.put(info1.getCodeName(), info1);
                            }


                        }

                        // This timestamp is what loadScrips reads back and sends as
                        // ScripLoadDateTime on the next login.
                        store.saveScripLoadDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
                    }
                }
            } catch (JSONException e) {
                SessionUtils.logException(e);
            } catch (Exception e) {
                SessionUtils.logException(e);
            }


            return null;
        }

        /**
         * Always moves on to contracts, whatever the scrip outcome was.
         */
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            loadContracts();
        }
    }

    /**
     * Parses the contract reply into ReportRecord entries, saves them to AccountStore and then
     * opens the main tab.
     */
    private class ContractLoadTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... responses) {
            Thread.currentThread().setName("Contract Loading");
            try {
                // When contracts are already in memory, the reply is ignored.
                if (AppState.contracts.isEmpty()) {
                    String data = responses[0];
                    AccountStore store = new AccountStore(getApplicationContext());

                    AppState.contracts.clear();
                    AppState.pmexSymbols.clear();
                    AppState.contractFutureKeys.clear();

                    // The stored contracts are removed before parsing, so a reply without any pipe
                    // leaves the store empty and no load date is saved.
                    store.clearContracts();

                    if (data.contains("|")) {


                        String[] rows = data.split("\\|", -1); //Split the each row by separator `|`

                        for (int i = 0; i < rows.length; i++) {

                            // Rows without a semicolon, such as the empty piece after a trailing
                            // pipe, are skipped.
                            if (rows[i].contains(";")) {
                                String[] cols = rows[i].split("\\;", -1);
                                ReportRecord contract = new ReportRecord();

                                // Each row needs six columns: symbol, name, category, type, remark
                                // and date. For example, "S1;N;C;T;R;D|S2;N;C;T;R;D" gives two
                                // records; a shorter row throws and ends the loop.
                                String symbol = cols[0];
                                String name = cols[1];
                                String category = cols[2];
                                String type = cols[3];
                                String remark = cols[4];
                                String rawDate = cols[5];
                                contract.setSymbol(symbol);
                                contract.setName(name);
                                contract.setCategory(category);
                                contract.setType(type);
                                contract.setRemark(remark);
                                contract.setRawDate(rawDate);

                                store.insertContract(symbol, name, category, type, remark, rawDate);

                                AppState.pmexSymbols.add(contract.getSymbol());
                                // Each contract symbol is also recorded as symbol:FUT, for example
                                // "S1:FUT".
                                AppState.contractFutureKeys.add(contract.getSymbol() + ":FUT");
                                AppState.contracts.add(contract);
                            }
                        }

                        // Saved in dd/MM/yyyy, the same format loadContracts compares with today
                        // to decide whether to fetch again.
                        store.saveContractLoadDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
                    }
                }
            } catch (Exception e) {
                SessionUtils.logException(e);

            }

            return null;
        }

        /**
         * Opens the main tab even when parsing failed.
         */
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            openMainTab();

        }
    }


    /**
     * The dialog receives this activity, which implements DialogListener. Setting it
     * non-cancelable means only the dialog's own actions can continue or stop the chain.
     */
    private void showSecondaryPasswordDialog() {
        DialogFragment newFragment = new SecondaryPasswordDialog(this);
        newFragment.setCancelable(false);
        newFragment.show(getFragmentManager(), "secondary_password_ot");

    }

    /**
     * Cancelling leaves the user on this screen with login disabled.
     */
    @Override
    public void onFragmentCancel(DialogFragment fragment) {
        disableLoginButton();
    }

    /**
     * Confirming continues the chain with the scrip load.
     */
    @Override
    public void onFragmentConfirm(DialogFragment fragment) {
        loadScrips();
    }

    /**
     * Finishes instead of the default behaviour; onKeyDown also routes the first Back press here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Re-messages the shared spinner and requests ScripServlet with the timestamp of the last
     * scrip load; the reply goes to ScripCallback.
     */
    private void loadScrips() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage("Loading Scrip...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        String dateTodayDDMMYY;
        dateTodayDDMMYY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        AccountStore store = new AccountStore(getApplicationContext());
        String dateScripLastRequested = store.getLoadDate("scrip");

        // When no scrip date is stored yet, the load dates are initialized and read again, so the
        // request always carries the stored value.
        if (dateScripLastRequested.isEmpty()) {
            store.initLoadDates();
            dateScripLastRequested = store.getLoadDate("scrip");
        }

        try {
            String dateEncoded = URLEncoder.encode(dateScripLastRequested, "UTF-8");
            String url = AppConfig.baseUrl + "ScripServlet?ScripLoadDateTime=" + dateEncoded + "&IsReLoad=false";
            new HttpCallTask(getApplicationContext(), new ScripCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            SessionUtils.logException(e);
        }
    }

    /**
     * Loads contracts only when field 6 of the settings reply enabled them, and otherwise goes
     * straight to the main tab.
     */
    private void loadContracts() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (AppConfig.contractEnabled) {
            progressDialog.setMessage("Loading Contract...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            String dateTodayDDMMYY;
            dateTodayDDMMYY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            AccountStore store = new AccountStore(getApplicationContext());
            String dateContractLastRequested = store.getLoadDate("contract");
            // initLoadDates runs when no contract date is stored, but the empty value read earlier
            // is still used in the test below.
            if (dateContractLastRequested.isEmpty()) {
                store.initLoadDates();
            }

            // Fetches again when the stored date is not today's dd/MM/yyyy string, is empty, or
            // the store holds no contracts. A date saved on an earlier day always differs, so
            // contracts are fetched at most once a day while the store is filled.
            if (!dateContractLastRequested.equals(dateTodayDDMMYY) || dateContractLastRequested.isEmpty() || store.getContractCount() <= 0) {

                String url = AppConfig.baseUrl + "PMEXContract";
                new HttpCallTask(getApplicationContext(), new ContractCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                // Today's stored contracts are reused, so no request is made.
                store.restoreContracts();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                openMainTab();
            }
        } else {
            openMainTab();
        }

    }

    /**
     * finish() removes the login screen, so Back from the main tab does not return to it.
     */
    private void openMainTab() {
        Intent intent = new Intent(this, MainTabActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens a fixed external site through a chooser with an empty title, the same way
     * onHouseLogoClick does.
     */
    public void onCatalystLogoClick(View view) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/")), ""));
    }


}
