/*
 * Lets a user who already holds a pass code create a PIN. The submit listener checks three fields
 * in order and copies their text into fields. It then starts PinCreateTask, which sends them with
 * AppState.userId and sessionId to the CreatePin endpoint and keeps the reply in response.
 * onPostExecute shows a timeout note when response is null, or passes the reply to showMessage,
 * which maps keywords to a dialog. The back button returns to GetPassCodeActivity, carrying the
 * order context when the launching intent's id is "OrderWindow".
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

public class AlreadyHavePassCodeActivity extends Activity {

    ImageButton backButton;
    NxGEditText passCodeInput, newPinInput, confirmPinInput;
    TextView commentText;
    private Button submitButton;

    /**
     * Written on the UI thread before the task starts and read by PinCreateTask on its worker
     * thread.
     */
    String passCode,newPin,confirmPin,response;

    ProgressDialog progressDialog;

    public AlreadyHavePassCodeActivity() {
        new SessionUtils();
    }

    /**
     * The dialog text is chosen by the first keyword found in the reply, checked in the order
     * Expire, Pass Code Not Matched, Changed. A reply containing both "Expire" and "Changed"
     * therefore shows the expiry text, and any reply with none of them shows the generic error.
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
            alertDialog.setMessage("Your PIN has been created!");
        } else {
            alertDialog.setMessage("Some Error occurred in creating PIN!");

        }
        alertDialog.show();
    }

    public boolean isEmpty(EditText etText) {
        // Trims first, so a field holding only spaces counts as empty.
        return etText.getText().toString().trim().length() == 0;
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
    public void onBackPressed(){

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps AppState.currentActivity pointing at this screen whenever it returns to the front.
        AppState.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_have_pass_code);

        backButton=(ImageButton)findViewById(R.id.havePassCodeBack);
        passCodeInput=(NxGEditText)findViewById(R.id.havePassCode);
        newPinInput=(NxGEditText)findViewById(R.id.havePassCodeNewPIN);
        confirmPinInput=(NxGEditText)findViewById(R.id.havePassCodeConPIN);
        commentText=(TextView)findViewById(R.id.havePassCodeComment);

        submitButton=(Button)findViewById(R.id.btnSubmit);
        TextView version = (TextView) findViewById(R.id.Version);
        version.setText(AppState.versionNo);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are attached in onStart and rely on the views found in onCreate, so onCreate
        // must run first.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = getIntent();
                    // If the launching intent has no "id" extra, this call throws and the catch
                    // below leaves the user on this screen.
                    if (intent.getStringExtra("id").equalsIgnoreCase("OrderWindow")) {
                        Intent intent1 = new Intent(AlreadyHavePassCodeActivity.this, GetPassCodeActivity.class);
                        intent1.putExtra("id", "OrderWindow");
                        // Scrip and Market are forwarded so the pass code screen keeps the order
                        // context it was opened with.
                        intent1.putExtra("Scrip", intent.getStringExtra("Scrip"));
                        intent1.putExtra("Market", intent.getStringExtra("Market"));
                        startActivity(intent1);
                        finish();
                    } else {
                        // For any other id, the pass code screen is opened with id
                        // "AlreadyHavePass".
                        Intent intent1 = new Intent(AlreadyHavePassCodeActivity.this, GetPassCodeActivity.class);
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
                    newPin = newPinInput.getText().toString();
                    confirmPin = confirmPinInput.getText().toString();
                    // The checks stop at the first failing field. Only that field gets the error
                    // border, and the other two are reset, so at most one field is marked at a
                    // time.
                    if (isEmpty(passCodeInput)) {
                        passCodeInput.applyErrorBorder();
                        newPinInput.applyDefaultBorder();
                        confirmPinInput.applyDefaultBorder();
                        commentText.setText("Please enter passcode!");
                        commentText.setTextColor(getResources().getColor(R.color.red));
                    }  else if (isEmpty(newPinInput) || newPin.length() > 4 || newPin.length() < 4) {
                        newPinInput.applyErrorBorder();
                        passCodeInput.applyDefaultBorder();
                        confirmPinInput.applyDefaultBorder();
                        commentText.setText("Please enter new PIN!");
                        commentText.setTextColor(getResources().getColor(R.color.red));
                    }  else if (isEmpty(confirmPinInput) || confirmPin.length() < 4 || confirmPin.length() > 4) {
                        confirmPinInput.applyErrorBorder();
                        passCodeInput.applyDefaultBorder();
                        newPinInput.applyDefaultBorder();
                        commentText.setText("Please enter confirm PIN!");
                        commentText.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        passCodeInput.applyDefaultBorder();
                        newPinInput.applyDefaultBorder();
                        confirmPinInput.applyDefaultBorder();
                        commentText.setText("");
                        // The progress dialog shown in onPreExecute is not cancelable, and it
                        // blocks further taps until the task finishes.
                        new PinCreateTask().execute();
                    }
                }catch (Exception e){
                    SessionUtils.logException(e);
                }
            }
        });
    }

    public class PinCreateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Drops the reference to any earlier dialog before creating a new one; the earlier
            // dialog is not dismissed here.
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(AlreadyHavePassCodeActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Names the worker thread so it can be told apart in logs and thread dumps.
                Thread.currentThread().setName("Already have pass code");
                new HttpHelper();
                // Every value is URL-encoded, because the date string contains spaces and colons
                // and user input may contain '&' or '='; left unencoded, these would split the
                // query.
                String date = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
                String encodedUser = URLEncoder.encode(AppState.userId, "UTF-8");
                String encodedPassCode = URLEncoder.encode(passCode, "UTF-8");
                String encodedNewPin = URLEncoder.encode(newPin, "UTF-8");
                String encodedConfirmPin = URLEncoder.encode(confirmPin, "UTF-8");
                String encodedSessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String encodedActivity = URLEncoder.encode("AlreadyHavePassCode", "UTF-8");
                // FromActivity tags the request with this screen's name; the session id from
                // AppState goes with the credentials.
                response = HttpHelper.fetch(AppConfig.baseUrl + "CreatePin?" + "FromActivity=" + encodedActivity + "&userName="
                        + encodedUser + "&date=" + date + "&passcode=" + encodedPassCode + "&newpin=" + encodedNewPin + "&confirmpin=" + encodedConfirmPin + "&SESSION_ID=" + encodedSessionId);
                SessionUtils.logDebug(response);

            } catch (Exception ex) {
                SessionUtils.logException(ex);
                // Any failure, whether in encoding or in the fetch, leaves response null, and
                // onPostExecute then shows the timeout text.
                response = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground, so touching the views and dialog here is
            // allowed.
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
