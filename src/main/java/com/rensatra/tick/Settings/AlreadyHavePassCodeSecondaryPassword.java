/*
 * Lets a user who already holds a pass code set a secondary password. The submit listener checks
 * the pass code, the new password and its confirmation in order. Values that pass go into fields
 * that PasswordCreateTask reads on its worker thread to call the SecondaryPassword endpoint with
 * type SetSecondaryPassword. The reply is stored in response. onPostExecute shows a timeout note
 * when response is null, or passes the reply to showMessage, which shows a dialog only for known
 * keywords. The back button returns to GetPassCodeSecondaryPassword, carrying the order context
 * when the launching intent's id is "OrderWindow".
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlreadyHavePassCodeSecondaryPassword extends Activity {

    ImageButton backButton;
    NxGEditText passCodeInput, newPasswordInput, confirmPasswordInput;
    TextView commentText;
    private Button submitButton;

    /**
     * Set on the UI thread by the submit listener, then read by PasswordCreateTask in the
     * background.
     */
    String passCode,newPassword,confirmPassword,response;

    ProgressDialog progressDialog;

    public AlreadyHavePassCodeSecondaryPassword() {
        new SessionUtils();
    }

    /**
     * Trims first, so whitespace-only input counts as empty.
     */
    public boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    // Accepts passwords made of letter groups and digit groups.
    public boolean isValidPassword(String password){
        // matches() needs the whole string to fit one alternative. The first takes repeated
        // letter-then-digit pairs ending in digits, such as "pass1234" or "ab1cd2". The second
        // takes digit-then-letter pairs ending in letters, such as "1234pass". "pass1234x" fits
        // neither and is rejected. Any character other than letters, underscore and digits, such
        // as a space, is always rejected.
        Pattern pattern = Pattern.compile("^([a-zA-Z_]{1,}\\d{1,})+|(\\d{1,}[a-zA-Z_]{1,})+$");
        Matcher matcher = pattern.matcher(password);
        if (matcher.matches())
            return true;
        else
            return false;
    }

    /**
     * The keywords are checked in the order Expire, Pass Code Not Matched, Changed, Error. A reply
     * with none of them returns before show(), so no dialog appears at all.
     */
    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();

        if (message.contains("Expire")) {
            alertDialog.setMessage("Your Pass Code has expired! Please fetch it again.");
        }else if(message.contains("Pass Code Not Matched")){
            alertDialog.setMessage("Please enter correct Pass Code!");
        } else if (message.contains("Changed")) {
            alertDialog.setMessage("Your Password has been created!");
        } else if (message.contains("Error")) {
            alertDialog.setMessage("Some Error occurred in creating Password!");
        } else {
            return;
        }
        alertDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press calls onBackPressed, which is empty here; the event still reaches
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Back navigation is disabled on this screen; the back button in the layout is used instead.
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps AppState.currentActivity pointing at this screen each time it resumes.
        AppState.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_have_pass_code_secondary_password);

        backButton=(ImageButton)findViewById(R.id.havePassCodeBack);
        passCodeInput=(NxGEditText)findViewById(R.id.havePassCode);
        newPasswordInput=(NxGEditText)findViewById(R.id.havePassCodeNewPIN);
        confirmPasswordInput=(NxGEditText)findViewById(R.id.havePassCodeConPIN);
        commentText=(TextView)findViewById(R.id.havePassCodeComment);

        submitButton=(Button)findViewById(R.id.btnSubmit);
        TextView version = (TextView) findViewById(R.id.Version);
        version.setText(AppState.versionNo);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Depends on the views found in onCreate, which runs before onStart.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = getIntent();
                    // A missing "id" extra makes this call throw; the catch prints the trace and
                    // the screen stays open.
                    if (intent.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                        Intent intent1 = new Intent(AlreadyHavePassCodeSecondaryPassword.this, GetPassCodeSecondaryPassword.class);
                        intent1.putExtra("id", "OrderWindow");
                        // Scrip and Market are passed back so the pass code screen keeps the order
                        // it came from.
                        intent1.putExtra("Scrip", intent.getStringExtra("Scrip"));
                        intent1.putExtra("Market", intent.getStringExtra("Market"));
                        startActivity(intent1);
                        finish();
                    } else {
                        Intent intent1 = new Intent(AlreadyHavePassCodeSecondaryPassword.this, GetPassCodeSecondaryPassword.class);
                        intent1.putExtra("id", "AlreadyHavePass");
                        startActivity(intent1);
                        finish();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    passCode = passCodeInput.getText().toString();
                    newPassword = newPasswordInput.getText().toString();
                    confirmPassword = confirmPasswordInput.getText().toString();
                    // The checks stop at the first failing field; that field gets the error border
                    // and the other two are reset.
                    if (isEmpty(passCodeInput)) {
                        passCodeInput.applyErrorBorder();
                        newPasswordInput.applyDefaultBorder();
                        confirmPasswordInput.applyDefaultBorder();
                        commentText.setText("Please enter passcode!");
                        commentText.setTextColor(getResources().getColor(R.color.red));
                    }  else if (isEmpty(newPasswordInput) || !isValidPassword(newPassword) || newPassword.length() < 8 || newPassword.length() > 12) {
                        newPasswordInput.applyErrorBorder();
                        passCodeInput.applyDefaultBorder();
                        confirmPasswordInput.applyDefaultBorder();
                        commentText.setText("Please enter correct new password!");
                        commentText.setTextColor(getResources().getColor(R.color.red));
                    }  else if (isEmpty(confirmPasswordInput) || !isValidPassword(confirmPassword) || confirmPassword.length() < 8 || confirmPassword.length() > 12 || !confirmPassword.equals(newPassword)) {
                        confirmPasswordInput.applyErrorBorder();
                        passCodeInput.applyDefaultBorder();
                        newPasswordInput.applyDefaultBorder();
                        commentText.setText("Please enter correct confirm password!");
                        commentText.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        passCodeInput.applyDefaultBorder();
                        newPasswordInput.applyDefaultBorder();
                        confirmPasswordInput.applyDefaultBorder();
                        commentText.setText("");
                        // The non-cancelable progress dialog blocks further submits until the task
                        // completes.
                        new PasswordCreateTask().execute();
                    }
                }catch (Exception e){
                    SessionUtils.logException(e);
                }
            }
        });
    }

    public class PasswordCreateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Drops the reference to any earlier dialog without dismissing it, then builds a fresh
            // one.
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(AlreadyHavePassCodeSecondaryPassword.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Names the worker thread so it can be found in logs.
                Thread.currentThread().setName("Already have secondary pass code");
                new HttpHelper();
                // URL-encoding keeps the spaces and colons in the date string, and any '&' in the
                // input, from breaking the query.
                String date = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                String encodedUser = URLEncoder.encode(AppState.userId, "UTF-8");
                String encodedPassCode = URLEncoder.encode(passCode, "UTF-8");
                // Only the confirm value is sent; validation has already required it to equal
                // newPassword.
                String encodedPassword = URLEncoder.encode(confirmPassword, "UTF-8");
                String type=URLEncoder.encode("SetSecondaryPassword", "UTF-8");
                String encodedSessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String encodedActivity = URLEncoder.encode("AlreadyHavePassCodeSecPass", "UTF-8");
                // The pass code, password, fixed type, date and session id all travel in one query
                // string, tagged with this screen's name in FromActivity.
                response = HttpHelper.fetch(AppConfig.baseUrl + "SecondaryPassword?" + "FromActivity=" + encodedActivity + "&userID="
                        + encodedUser + "&password=" + encodedPassword + "&type=" + type + "&passcode=" + encodedPassCode + "&date=" + date + "&SESSION_ID=" + encodedSessionId);
                SessionUtils.logDebug(response);

            } catch (Exception ex) {
                SessionUtils.logException(ex);
                // Any encoding or network failure leaves response null, which onPostExecute
                // reports as a timeout.
                response = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread once doInBackground returns, so the dialog and views can be
            // updated here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response == null) {
                commentText.setText("Request time out. Please check your Internet Connection and Try again later!");
                commentText.setTextColor(getResources().getColor(R.color.red));
            } else if ((response.length() > 0) && (!response.contains("ENDUP"))) {
                showMessage(response);
            }
        }
    }
}
