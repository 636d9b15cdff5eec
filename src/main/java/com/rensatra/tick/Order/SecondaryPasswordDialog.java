/*
 * Asks for the user's secondary password and checks it with the server before confirming to the
 * host. The OK button's handler is replaced in onShow, so the dialog stays open while
 * validateInput checks the text locally and SecondaryPasswordTask sends it to the
 * SecondaryPassword endpoint. The click stores password on the UI thread, the task writes response
 * in the background, and onPostExecute reads it. A reply containing "true" closes the dialog and
 * calls onFragmentConfirm, "false" shows an error, and an empty or null reply shows a timeout
 * alert.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.regex.Pattern;

public class SecondaryPasswordDialog extends DialogFragment {
    private DialogListener listener;
    /**
     * Captured in onShow; the task uses it to close the dialog after a successful check.
     */
    private DialogInterface dialog;
    private AlertDialog alertDialog;
    /**
     * Written in doInBackground and read in onPostExecute, which runs on the UI thread only after
     * the background step has finished.
     */
    private String response;
    private String password;
    private ProgressDialog progressDialog;

    public NxGEditText passwordInput;
    public TextView errorText;

    public SecondaryPasswordDialog() {
    }

    public SecondaryPasswordDialog(DialogListener listener) {
        this.listener = listener;
    }

    public boolean validateInput() {
        passwordInput.applyDefaultBorder();

        // The pattern is checked on the trimmed text, but the 8–12 length check counts the
        // untrimmed text. "abc12345" passes with length 8, while "abcdefgh" fails because it has
        // no digit.
        if (isEmpty(passwordInput) || (!isValidPassword(passwordInput.getText().toString().trim())) || (passwordInput.length() < 8) || (passwordInput.length() > 12)) {
            errorText.setText("Please enter 8 - 12 alpha numeric characters!");
            passwordInput.applyErrorBorder();
            passwordInput.requestFocus();
            return false;
        }
        errorText.setText("");
        return true;
    }

    public boolean isEmpty(EditText etText) {
        // Spaces alone count as empty, because the text is trimmed before measuring.
        if (etText.getText().toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isValidPassword(String password) {
        // matches() must consume the whole string, so it passes only as repeated
        // letters-then-digits runs or as repeated digits-then-letters runs. "ab12cd34" passes,
        // "12ab" passes, and "ab12cd" fails because its last run has no digits.
        String regex = "^([a-zA-Z_]{1,}\\d{1,})+|(\\d{1,}[a-zA-Z_]{1,})+$";
        Pattern pattern = Pattern.compile(regex);

        if (pattern.matcher(password).matches()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        View layout = inflater.inflate(R.layout.order_secondary_password, null);
        builder.setView(layout);

        passwordInput = (NxGEditText) layout.findViewById(R.id.txtPasswordInput);
        Button forgotPassBtn = (Button) layout.findViewById(R.id.btnForgotPassword);
        errorText = (TextView) layout.findViewById(R.id.txtError);
        passwordInput.setFocusable(true);

        builder.setMessage(R.string.order_secondary_password);
        // These empty handlers only make the builder create both buttons; their real behaviour is
        // attached in onShow.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {    }
        });
        builder.setCancelable(true);
        AlertDialog passwordDialog = builder.create();

        // Replace the button handlers so the dialog stays open until the password is confirmed
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                dialog = shownDialog;
                Button okButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The password is stored before the task starts, because doInBackground
                        // reads this field rather than the view.
                        password = passwordInput.getText().toString().trim();
                        if (validateInput()) {
                            new SecondaryPasswordTask().execute();
                        } else {
                            passwordInput.applyErrorBorder();
                            passwordInput.requestFocus();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return passwordDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        passwordInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private class SecondaryPasswordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please Wait!");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Names the worker thread so log lines from this request can be told apart.
            Thread.currentThread().setName("Order Secondary Password Dialog");
            try {
                // urlencode user id
                String userId = URLEncoder.encode(AppState.userId, "UTF-8");
                String pass = URLEncoder.encode(password, "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String type = URLEncoder.encode("MatchSecondaryPassword", "UTF-8");
                String fromActivity = URLEncoder.encode("OrderSecPassDialog", "UTF-8");
                String passwordUrl = AppConfig.baseUrl + "SecondaryPassword?";

                passwordUrl += "FromActivity=" + fromActivity;
                passwordUrl += "&userID=" + userId;
                passwordUrl += "&password=" + pass;
                passwordUrl += "&type=" +type;
                passwordUrl += "&SESSION_ID=" + sessionId;

                // Any exception, including a failed fetch, leaves response null, which
                // onPostExecute reports as a timeout.
                response = HttpHelper.fetch(passwordUrl);
                SessionUtils.logDebug(response);
            } catch (Exception ex) {
                response = null;
                SessionUtils.logDebug("Exception From Order Secondary Password: " + ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (response != null && response.length() > 0) {
                // "true" is tested first, so a reply containing both words counts as a match. A
                // reply containing neither word leaves the dialog open with its message unchanged.
                if (response.contains("true")) {
                    errorText.setText("");
                    // The dialog is dismissed before the host is notified, so the host never
                    // receives the confirmation while the dialog is still showing.
                    dialog.dismiss();
                    listener.onFragmentConfirm(SecondaryPasswordDialog.this);
                } else if (response.contains("false")) {
                    errorText.setText("Incorrect secondary password!");
                }
            } else {
                // The timeout alert is built once and reused on later failures, with its message
                // set again each time.
                if (alertDialog == null) {
                    alertDialog = new AlertDialog.Builder(getActivity()).create();
                }
                alertDialog.setMessage("Request time out. Try again later!");
                alertDialog.show();
            }
        }
    }
}
