/*
 * Shows a modal prompt for a one-time secondary password, checks it against the server and reports
 * the result to a DialogListener. onCreateDialog inflates the layout and wires three buttons. The
 * fetch button runs SendPasswordTask to ask for a new password. The positive button checks the
 * typed text locally and then runs ValidatePasswordTask. The negative button dismisses the dialog
 * and calls onFragmentCancel. Both tasks build a GET URL from AppState's user and session ids,
 * store the raw reply in a field on a background thread, and read it in onPostExecute on the UI
 * thread by substring matching. The dialog field is set only in onShow, so the exit handler and a
 * successful validation depend on the dialog having been shown.
 */
package com.rensatra.tick.Login;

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

public class SecondaryPasswordDialog extends DialogFragment {

	private DialogListener listener;
	/**
	 * Set in onShow. It is used to dismiss the prompt from the exit handler and after a "Valid"
	 * reply.
	 */
	private DialogInterface dialog;

	public NxGEditText passwordInput;
	public Button fetchButton;
	public TextView errorText;
	/**
	 * Created lazily and shared by both tasks for the timeout message, so repeated failures reuse
	 * one dialog instead of building a new one each time.
	 */
	private AlertDialog messageDialog;

	/**
	 * Trimmed input captured on the UI thread by the positive button, then read by
	 * ValidatePasswordTask on its background thread.
	 */
	private String password;
	/**
	 * Raw reply from the send request. It is null when the request threw, and onPostExecute treats
	 * that the same as an empty reply.
	 */
	private String sendResponse;
	private String validateResponse;

	/**
	 * Shared by both tasks. Each onPreExecute puts a new instance here, and each onPostExecute
	 * dismisses whatever instance the field holds at that moment.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Lets the caller pass the listener directly. onAttach later overwrites it with the host
	 * activity.
	 */
	public SecondaryPasswordDialog(DialogListener listener) {
		this.listener = listener;
	}

	// For the framework, which re-creates the dialog with the activity; onAttach sets the listener
	public SecondaryPasswordDialog() {
	}

	public void requestNewPassword() {
		new SendPasswordTask().execute();
	}

	/**
	 * Whitespace-only input counts as empty; for example, "   " trims to length 0.
	 */
	public boolean isEmpty(EditText etText) {
		return etText.getText().toString().trim().length() == 0;
	}

	/**
	 * The border is reset first so that a border left over from an earlier failure clears once the
	 * input is valid. On empty input it sets the message, the error border and focus, then returns
	 * false. Otherwise it blanks errorText, which also removes an earlier green "sent" notice.
	 */
	public boolean validateInput() {
		boolean validate = true;

		passwordInput.applyDefaultBorder();

		if (isEmpty(passwordInput)) {
			errorText.setTextColor(getResources().getColor(R.color.red));
			errorText.setText("Please enter password!");

			passwordInput.applyErrorBorder();
			passwordInput.requestFocus();
			validate = false;
		} else {
			errorText.setTextColor(getResources().getColor(R.color.red));
			errorText.setText("");
		}

		return validate;
	}

	/**
	 * The host activity always replaces any listener passed to the constructor. A host that does
	 * not implement DialogListener fails here with ClassCastException before the dialog is built.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Keep the host as listener so we can send events to it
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
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		// The layout is inflated with no parent because the AlertDialog supplies the container
		// through setView.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.secondary_password_ot, null);
		builder.setView(v);

		passwordInput = (NxGEditText) v.findViewById(R.id.txtPasswordInput);
		fetchButton = (Button) v.findViewById(R.id.btn_fetch_now);
		errorText = (TextView) v.findViewById(R.id.txtError);

		// Fetching needs no typed input, so it skips validateInput and only clears any error
		// border before starting the request.
		fetchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				passwordInput.applyDefaultBorder();
				requestNewPassword();
			}
		});

		passwordInput.setFocusable(true);

		builder.setMessage(R.string.secondary_password_ot);
		// Button handlers are replaced in the OnShowListener below
		android.content.DialogInterface.OnClickListener btnTemp = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		// The positive and negative buttons are created with a placeholder listener. Replacing
		// their View click listeners in onShow stops AlertDialog's automatic dismiss, so the
		// prompt stays open when the input is empty or wrong.
		builder.setPositiveButton(R.string.validate, btnTemp);
		builder.setNegativeButton(R.string.exit, btnTemp);
		// A cancel bypasses the exit handler, so onFragmentCancel is not called on that path.
		builder.setCancelable(true);

		// Create the AlertDialog object and return it
		final AlertDialog passwordDialog = builder.create();
		// define an OnShow listener to attach OnClick listener to Buttons
		passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// Stored so that the exit handler and ValidatePasswordTask can dismiss the prompt
				// later.
				SecondaryPasswordDialog.this.dialog = dialog;
				AlertDialog alertDialog = (AlertDialog) dialog;
				// getButton returns the buttons only once the dialog has been created and shown,
				// which is why the real handlers are attached here.
				Button btnValidate = alertDialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				Button btnExit = alertDialog
						.getButton(AlertDialog.BUTTON_NEGATIVE);

				btnValidate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The password is captured before validation so the task sends exactly the
						// trimmed text that was checked.
						password = passwordInput
								.getText()
								.toString()
								.trim();

						if (validateInput()) {
							new ValidatePasswordTask().execute();
						} else {
							passwordInput.applyErrorBorder();
							passwordInput.requestFocus();
						}
					}
				});

				btnExit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The prompt is dismissed first, then the listener is told that the user
						// left without confirming.
						SecondaryPasswordDialog.this.dialog.dismiss();
						SecondaryPasswordDialog.this.listener
								.onFragmentCancel(SecondaryPasswordDialog.this);
					}
				});
			}
		});

		return passwordDialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs after onCreateDialog, so passwordInput is already bound. SHOW_IMPLICIT asks
		// for the keyboard without forcing it.
		passwordInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
	}

	private class ValidatePasswordTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
				progressDialog = null;

			progressDialog = new ProgressDialog(getActivity());
			// The progress dialog cannot be cancelled, so the prompt cannot be used until
			// onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("Secondary Password OT Dialog");
			try {
				String url;
				// Each value is URL-encoded as UTF-8 so that spaces or '&' do not break the query;
				// for example, "a b&c" becomes "a+b%26c".
				String uid = URLEncoder.encode(AppState.userId, "UTF-8");
				String password = URLEncoder.encode(
						SecondaryPasswordDialog.this.password, "UTF-8");
				String sessID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String activity = URLEncoder.encode("SecPassOTDialog", "UTF-8");
				url = AppConfig.baseUrl
						+ "ValidateSecondaryPasswordOTServlet" + "?FromActivity="
						+ activity + "&UserID=" + uid + "&SecondaryPassword="
						+ password + "&OSType=android&ClientVersion=5.2"
						+ "&SESSION_ID=" + sessID;

				validateResponse = HttpHelper.fetch(url);
				SessionUtils.logDebug(validateResponse);
			} catch (Exception e) {
				SessionUtils.logDebug("Exception From Secondary Password OT: "
						+ e);
				// Any exception, including a null id reaching URLEncoder, leaves the reply null,
				// and onPostExecute then shows the timeout message.
				validateResponse = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			// An empty or null reply goes to the timeout dialog rather than to errorText.
			if (validateResponse != null && validateResponse.length() > 0) {
				// contains is case-sensitive, so a reply of "Invalid" does not match "Valid" here.
				// A reply that matches none of the three words leaves errorText unchanged.
				if (validateResponse.contains("Valid")) {
					SecondaryPasswordDialog.this.errorText
							.setTextColor(getResources().getColor(R.color.red));
					SecondaryPasswordDialog.this.errorText.setText("");
					SecondaryPasswordDialog.this.dialog.dismiss();
					SecondaryPasswordDialog.this.listener
							.onFragmentConfirm(SecondaryPasswordDialog.this);

				} else if (validateResponse.contains("Invalid")) {
					SecondaryPasswordDialog.this.errorText
							.setTextColor(getResources().getColor(R.color.red));
					SecondaryPasswordDialog.this.errorText
							.setText("Incorrect secondary password!");

				} else if (validateResponse.contains("Error")) {
					SecondaryPasswordDialog.this.errorText
							.setTextColor(getResources().getColor(R.color.red));
					SecondaryPasswordDialog.this.errorText
							.setText("Some error occured!");
				}
			} else {
				// The dialog is built once and reused, so later timeouts only reset its message
				// and show it again.
				if (messageDialog == null) {
					messageDialog = new AlertDialog.Builder(getActivity()).create();
				}
				messageDialog.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
		}
	}

	private class SendPasswordTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
				progressDialog = null;

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("Set New Secondary Password OT Dialog");
			try {
				String url;
				String uid = URLEncoder.encode(AppState.userId, "UTF-8");
				String sessID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				// The URL has the same shape as the validate request but carries no password, and
				// it names a different servlet and FromActivity.
				String activity = URLEncoder.encode("NewSecPassOTDialog", "UTF-8");
				url = AppConfig.baseUrl
						+ "SetNewSecondaryPasswordOTServlet" + "?FromActivity="
						+ activity + "&UserID=" + uid + "&OSType=android&ClientVersion=5.2"
						+ "&SESSION_ID=" + sessID;

				sendResponse = HttpHelper.fetch(url);
				SessionUtils.logDebug(sendResponse);
			} catch (Exception e) {
				SessionUtils.logDebug("Exception From Secondary Password OT: " + e);
				sendResponse = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			if (sendResponse != null && sendResponse.length() > 0) {
				// "true" shows a green notice and "false" or "Error" show red ones. A reply
				// containing none of these words leaves errorText as it was.
				if (sendResponse.contains("true")) {
					SecondaryPasswordDialog.this.errorText
							.setText("New Secondary password sent to you!");
					SecondaryPasswordDialog.this.errorText
							.setTextColor(getResources().getColor(R.color.green));
				} else if (sendResponse.contains("false")) {
					SecondaryPasswordDialog.this.errorText
							.setTextColor(getResources().getColor(R.color.red));
					SecondaryPasswordDialog.this.errorText
							.setText("Unable to send Secondary Password!");
				} else if (sendResponse.contains("Error")) {
					SecondaryPasswordDialog.this.errorText
							.setTextColor(getResources().getColor(R.color.red));
					SecondaryPasswordDialog.this.errorText
							.setText("Some error occured!");
				}
			} else {
				if (messageDialog == null) {
					messageDialog = new AlertDialog.Builder(getActivity()).create();
				}
				messageDialog.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
		}
	}
}
