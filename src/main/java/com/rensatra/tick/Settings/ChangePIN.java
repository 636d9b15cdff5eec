/*
 * Collects the current password plus the old, new and confirm PIN, checks them locally, then sends
 * them to the server's ChangePin endpoint on a background task and turns the reply text into a
 * dialog. The OK handler copies the fields into string fields first, validateForm reads those
 * strings, and only a valid form starts ChangePinTask. The task fills serverResponse off the UI
 * thread, and onPostExecute hands it to showResultMessage, which picks a dialog by substring.
 * pageMode, read from the "Tag" extra, picks the layout and decides whether success returns to
 * MainTabActivity or leaves the user on this screen.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;

/**
 * Screen for changing the PIN. The "Tag" extra selects the layout with a
 * back button (1) or without it (2).
 */
public class ChangePIN extends Activity {
	// UI Components
	NxGEditText currentPwdField, oldPinField, newPinField, confirmPinField;
	Button okButton;
	TextView commentView;
	ProgressDialog progressDialog;
	/**
	 * All three are built once in onCreate and reused with a new message each time; only
	 * pinSuccessDialogTab does more than close, opening MainTabActivity and finishing this screen.
	 */
	AlertDialog messageDialog, pinSuccessDialogTab, pinSuccessDialogBack;
	/**
	 * The first four are set by the OK click handler before validation and read later by
	 * ChangePinTask on its worker thread; serverResponse is written there and read in
	 * onPostExecute.
	 */
	String currentPassword, oldPin, newPin, confirmPin, serverResponse;
	boolean formValid;
	/**
	 * 1 when the "Tag" extra is absent, otherwise whatever value the caller passed.
	 */
	int pageMode;

	// method to show result message
	public void showResultMessage(String result) {

		// Checks run in order and the first substring hit wins, so the exact success text is
		// tested before the broad "success" check further down, which accepts any reply containing
		// that word.
		if (result.contains("Invalid old PIN")) {
			messageDialog.setMessage("Invalid Old PIN!");
			messageDialog.show();
		} else if (result.contains("New PIN should be different form old PIN")) {
			messageDialog
					.setMessage("New PIN should be different form old PIN!");
			messageDialog.show();
		} else if (result.contains("New PIN and confirm PIN should be same")) {
			messageDialog.setMessage("New PIN and confirm PIN should be same!");
			messageDialog.show();
		} else if (result.contains("Pin changed successfully !")) {
			// In mode 2 the success dialog leads on to MainTabActivity; in any other mode it only
			// closes, and the user stays here.
			if (pageMode != 2) {
				pinSuccessDialogBack.setMessage("PIN Changed Successfully!");
				pinSuccessDialogBack.show();
			} else {
				pinSuccessDialogTab.setMessage("PIN Changed Successfully!");
				pinSuccessDialogTab.show();
			}
		} else if (result
				.contains("Error in changing password. Please contact Administrator.")) {
			messageDialog.setMessage("Error in changing PIN. Please contact "
					+ "Administrator!");
			messageDialog.show();
		} else if (result.contains("Invalid/Wrong Password")) {
			messageDialog.setMessage("Invalid/Wrong Password!");
			messageDialog.show();
		} else if (result.contains("success")) {
			if (pageMode != 2) {
				pinSuccessDialogBack.setMessage("PIN Changed Successfully!");
				pinSuccessDialogBack.show();
			} else {
				pinSuccessDialogTab.setMessage("PIN Changed Successfully!");
				pinSuccessDialogTab.show();
			}
		} else if (result.contains("Error in changing pin")) {
			messageDialog.setMessage("Error in changing PIN. Please contact "
					+ "Administrator!");
			messageDialog.show();
		} else {
			// Reached for any reply with no known marker, including the empty string passed when
			// the request threw; a reply containing ENDUP gets the re-login text, anything else
			// the time-out text.
			if (result.contains("ENDUP")) {
				messageDialog
						.setMessage("You are not connected to server. "
								+ "Please Re-Login the App!");
			} else {
				messageDialog
						.setMessage("Request time out. Please check your Internet "
								+ "Connection and Try again later!");
			}
			messageDialog.show();
		}
	}

	// method to validate form
	public boolean validateForm() {
		// v1 to v4 record each passed check; result stays false unless all four pass.
		boolean v1, v2, v3, v4, result;
		v1 = v2 = v3 = v4 = result = false;

		// apply default border color to fields
		currentPwdField.applyDefaultBorder();
		oldPinField.applyDefaultBorder();
		newPinField.applyDefaultBorder();
		confirmPinField.applyDefaultBorder();
		commentView.setText("");

		// The do/while(false) runs once, and each failing check breaks out, so only the first bad
		// field is marked, focused and described; if the password passes but the old PIN is "123"
		// (length 3), checking stops at the old PIN.
		do {
			// The password must be non-blank, pass SessionUtils.isAlphanumeric and be 8 to 12
			// characters long.
			if (isFieldEmpty(currentPwdField)
					|| !SessionUtils.isAlphanumeric(currentPassword)
					|| currentPassword.length() < 8
					|| currentPassword.length() > 12) {
				commentView.setText("Please enter correct current Password!");
				currentPwdField.applyErrorBorder();
				currentPwdField.requestFocus();
				result = false;
				break;
			} else {
				v1 = true;
			}

			// A PIN must be exactly four characters; this code checks the length only, not which
			// characters are used.
			if (isFieldEmpty(oldPinField) || oldPin.length() < 4
					|| oldPin.length() > 4) {
				commentView.setText("Please enter correct old PIN!");
				oldPinField.applyErrorBorder();
				oldPinField.requestFocus();
				result = false;
				break;
			} else {
				v2 = true;
			}

			if (isFieldEmpty(newPinField) || newPin.length() < 4
					|| newPin.length() > 4) {
				commentView.setText("Please enter correct New PIN!");
				newPinField.applyErrorBorder();
				newPinField.requestFocus();
				result = false;
				break;
			} else {
				v3 = true;
			}

			// The confirm PIN gets the same four-character rule; whether it equals the new PIN is
			// decided by the server, whose mismatch reply showResultMessage handles.
			if (isFieldEmpty(confirmPinField) | confirmPin.length() < 4
					| confirmPin.length() > 4) {
				commentView.setText("Please enter correct Confirm PIN!");
				confirmPinField.applyErrorBorder();
				confirmPinField.requestFocus();
				result = false;
				break;
			} else {
				v4 = true;
			}

			if (v1 && v2 && v3 && v4) {
				commentView.setText("");
				result = true;
			}

		} while (false);

		return result;
	}

	// method to check whether a field is empty or not
	public boolean isFieldEmpty(NxGEditText field) {
		// Trims before measuring, so a field holding only spaces counts as empty.
		return field.getText().toString().trim().length() == 0;
	}

	/**
	 * Takes a View so it can serve as a click handler; it closes this screen.
	 */
	public void changePinBack(View v) {
		finish();
	}

	// disable back button
	@Override
	public void onBackPressed() {
		// does nothing - disabling back button
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to 1 when the intent carries no "Tag" extra.
		pageMode = getIntent().getIntExtra("Tag", 1);

		// set the content view for the page mode
		if (pageMode == 1) {
			setContentView(R.layout.activity_change_pin_back_btn);
		} else if (pageMode == 2) {
			setContentView(R.layout.activity_change_pin);
		}

		// On API levels above 9, lifts all StrictMode thread-policy checks for this thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// initialize variables
		currentPwdField = (NxGEditText) findViewById(R.id.pwd);
		oldPinField = (NxGEditText) findViewById(R.id.currentpin);
		newPinField = (NxGEditText) findViewById(R.id.newpin);
		confirmPinField = (NxGEditText) findViewById(R.id.cnewpin);

		okButton = (Button) findViewById(R.id.btnOkpin);
		commentView = (TextView) findViewById(R.id.comment);
		TextView hintText = (TextView) findViewById(R.id.hintpin);
		TextView version = (TextView) findViewById(R.id.Version);

		version.setText(AppState.versionNo);

		// hint text for new pin
		hintText.setText("PIN must be four digits long.");

		// PIN change message dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(ChangePIN.this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		messageDialog = builder.create();

		// PIN change message dialog for tab
		AlertDialog.Builder tabSuccessBuilder = new AlertDialog.Builder(ChangePIN.this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		tabSuccessBuilder.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);
		tabSuccessBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Success in tab mode replaces this screen with the main tab screen.
				Intent intent = new Intent(ChangePIN.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			}
		});
		pinSuccessDialogTab = tabSuccessBuilder.create();

		// PIN change message dialog for back button
		AlertDialog.Builder backSuccessBuilder = new AlertDialog.Builder(ChangePIN.this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		backSuccessBuilder.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message);
		backSuccessBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		pinSuccessDialogBack = backSuccessBuilder.create();

		// change pin button click
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old PIN is kept untrimmed while the other values are trimmed; these copies
				// must be set before validateForm, which reads them.
				currentPassword = currentPwdField.getText().toString().trim();
				oldPin = oldPinField.getText().toString();
				newPin = newPinField.getText().toString().trim();
				confirmPin = confirmPinField.getText().toString().trim();

				// validate form
				formValid = validateForm();

				// Nothing is sent unless every check passed; a new task is made per tap because an
				// AsyncTask instance can run only once.
				if (formValid) {
					ChangePinTask task = new ChangePinTask();
					task.execute();
				}
			}
		});
	}

	// activity for onKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press goes to the empty onBackPressed, so back does nothing; the key event
		// is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// disabling back button
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	// when activity resumes
	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this screen as the current activity in shared AppState on every resume.
		AppState.currentActivity = this;
	}

	// asynctask for changePin
	public class ChangePinTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Any earlier dialog reference is dropped, and a fresh non-cancellable one blocks
			// input until onPostExecute dismisses it.
			if (progressDialog != null) {
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(ChangePIN.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each value is URL-encoded as UTF-8 before going into the query, so characters such
			// as & or = cannot split the parameters.
			do {
				try {
					Thread.currentThread().setName("Change PIN ");
					String username = URLEncoder.encode(AppState.userId, "UTF-8");
					String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
					String currentPwd = URLEncoder.encode(currentPassword,
							"UTF-8");
					String oldPIN = URLEncoder.encode(oldPin, "UTF-8");
					String newPIN = URLEncoder.encode(newPin, "UTF-8");
					String confPIN = URLEncoder.encode(confirmPin, "UTF-8");
					String activity = "ChangePIN";
					activity = URLEncoder.encode(activity, "UTF-8");
					String changePin = "ChangePin?FromActivity=" + activity
							+ "&userName=" + username + "&password=" + currentPwd
							+ "&oldpin=" + oldPIN + "&SESSION_ID=" + sessionId
							+ "&newpin=" + newPIN + "&confirmpin=" + confPIN;
					// The reply body is kept for onPostExecute, which runs on the UI thread after
					// this method returns.
					serverResponse = HttpHelper.fetch(AppConfig.baseUrl
							+ changePin);
					SessionUtils.logDebug(serverResponse);
				} catch (Exception e) {
					// On any failure the reply is cleared and the error text is posted to the UI
					// thread, since views cannot be changed from this worker thread.
					serverResponse = null;
					runOnUiThread(() -> commentView.setText(e.getMessage()));
				}
			} while (false);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// Only these loginStatus values let the reply be read; any other value gets the
			// generic time-out message whatever the server sent, and a null reply becomes empty so
			// the contains calls in showResultMessage cannot throw.
			if (AppState.loginStatus == 0 || AppState.loginStatus == 3 || AppState.loginStatus == 4
					|| AppState.loginStatus == 9 || AppState.loginStatus == 10 || AppState.loginStatus == 11
					|| AppState.loginStatus == 12) {
				showResultMessage(serverResponse == null ? "" : serverResponse);
			} else {
				messageDialog
						.setMessage("Request time out. Try again later!");
				messageDialog.show();
			}
		}
	}
}
