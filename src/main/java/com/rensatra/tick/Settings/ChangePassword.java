/*
 * Collects the current, new and confirm password, checks them locally, then sends the current and
 * new values to the server's ChangePassword endpoint on a background task and turns the reply into
 * a dialog. The OK handler copies the fields into string fields, validateForm reads them, and only
 * a valid form starts ChangePasswordTask. The task stores the reply in serverResponse;
 * onPostExecute checks AppState.loginStatus and passes the reply to showResultDialog. On success
 * the new password goes into AppState.password, and the next screen is chosen from loginStatus and
 * pageMode, the latter read from the "Tag" extra.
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
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*	Screen for changing the password.
*/
public class ChangePassword extends Activity {

	//UI Components
	private NxGEditText currentPasswordField, newPasswordField, confirmPasswordField;
	private Button okButton;
	private TextView displayView;
	private ProgressDialog progressDialog;
	/**
	 * Built once in onCreate for the case where loginStatus blocks the reply; its Ok button has no
	 * listener and only closes it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Set by the OK click handler and read by validateForm and the background task; serverResponse
	 * is written on the worker thread and read in onPostExecute.
	 */
	private String currentPassword, newPassword, confirmPassword, serverResponse;
	private boolean formValid;
	
	//Layout mode passed in the "Tag" extra
	int pageMode;

	//Validate method for checking the all input data is correct or not
	public boolean validateForm(){
		// result stays false unless all three checks pass.
		boolean v1,v2,v3,result;
		v1 = v2 = v3 = result = false;

		//Apply the default background color
		currentPasswordField.applyDefaultBorder();
		newPasswordField.applyDefaultBorder();
		confirmPasswordField.applyDefaultBorder();

		// Runs once; the first failing check breaks out, so only that field is flagged and
		// focused, and displayView is cleared only when every check passes.
		do {
			// The current password only has to be non-blank and 8 to 12 characters; which
			// characters it holds is not checked here.
			if (isFieldEmpty(currentPasswordField) | currentPassword.length() < 8 | currentPassword.length() > 12) {
				displayView.setText("Please enter correct current password!");
				currentPasswordField.applyErrorBorder();
				currentPasswordField.requestFocus();
				result = false;
				break;
			} else v1 = true;

			// The new password must also fit isValidPassword: "pass1234" passes, while "password"
			// fails because it has no digit.
			if (isFieldEmpty(newPasswordField) | !isValidPassword(newPassword) | newPassword.length() < 8 | newPassword.length() > 12) {
				displayView.setText("Please enter correct new password!");
				newPasswordField.applyErrorBorder();
				newPasswordField.requestFocus();
				result = false;
				break;
			} else v2 = true;

			// Confirm repeats the new-password rules and must also equal newPassword exactly; both
			// are trimmed in the click handler, so trailing spaces do not break the match.
			if (isFieldEmpty(confirmPasswordField) | !isValidPassword(confirmPassword) | confirmPassword.length() < 8 | confirmPassword.length() > 12 | !confirmPassword.equals(newPassword)) {
				displayView.setText("Please enter correct confirm password!");
				confirmPasswordField.applyErrorBorder();
				confirmPasswordField.requestFocus();
				result = false;
				break;
			} else v3 = true;
			if (v1 && v2 && v3) {
				result = true;
				displayView.setText("");
			}
		} while (false);

		return result;
	}

	//To check the password that is entered in the text field is not empty
	public boolean isFieldEmpty(EditText field){
		// Trims before measuring, so a field of spaces counts as empty.
		return field.getText().toString().trim().length() == 0;
	}

	//To check whether the password consists of letter and digit groups
	public boolean isValidPassword(String password){
		// matches() needs the whole string to fit one alternative: letter or underscore runs each
		// followed by digits, so it ends in a digit, or digit runs each followed by letters, so it
		// starts with a digit. "ab12cd34" and "12ab" pass; "ab12cd" fails, since it starts with a
		// letter but ends with letters.
		Pattern p = Pattern.compile("^([a-zA-Z_]{1,}\\d{1,})+|(\\d{1,}[a-zA-Z_]{1,})+$");
		Matcher m = p.matcher(password);
		if(m.matches()) return true;
		return false;
	}

	//Method to show the alert dialog according to the server response
	public void showResultDialog(String result){
		// Four dialogs are built fresh on each call, and only the one matching the outcome is
		// shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog failureDialog = builder.create();

		AlertDialog.Builder changePinBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		changePinBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		changePinBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Goes on to the PIN screen in tab mode (Tag 2), whose own success dialog then
				// leads to MainTabActivity.
				Intent intent = new Intent(ChangePassword.this, ChangePIN.class);
				intent.putExtra("Tag", 2);
				startActivity(intent);
				finish();
			}
		});
		final AlertDialog changePinDialog = changePinBuilder.create();

		AlertDialog.Builder mainTabBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		mainTabBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		mainTabBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(ChangePassword.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			}
		});
		final AlertDialog mainTabDialog = mainTabBuilder.create();

		AlertDialog.Builder successBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		successBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		successBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog successDialog = successBuilder.create();

		// Success stores the new password in shared AppState before any dialog is shown.
		if(result.contains("Password changed successfully")){
			AppState.password = newPassword;
			// loginStatus 10 or 12 leads to ChangePIN; 3, 4, 11 or tab mode leads to
			// MainTabActivity; otherwise mode 1 shows a dialog that only closes. With loginStatus
			// 0 and a pageMode other than 1 or 2, no dialog appears.
			if(AppState.loginStatus == 10 || AppState.loginStatus == 12){
				changePinDialog.setMessage("Password Changed Successfully!");
				changePinDialog.show();
			} else if(AppState.loginStatus == 3 || AppState.loginStatus == 4 || AppState.loginStatus == 11 || pageMode == 2){
				mainTabDialog.setMessage("Password Changed Successfully!");
				mainTabDialog.show();
			} else if(pageMode == 1){
				successDialog.setMessage("Password Changed Successfully!");
				successDialog.show();
			}

		} else { 
			String message = "";
			// A null reply arrives here as an empty string, matches neither marker and gets the
			// time-out text.
			if (result.contains("Invalid old password")) {
				message = "Invalid Old Password!";
			} else if (result.contains("User not exist")) {
				message = "User not Exist!";
			} else {
				message = "Request time out. Please check your Internet Connection and Try again later!";
			}

			failureDialog.setMessage(message);
			failureDialog.show();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it closes this screen.
	 */
	public void changePasswordBack(View v){
		finish();
	}

	//BackPress event for disabling back button
	@Override
	public void onBackPressed() {
		// does nothing - disabling back button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to 1 when the intent carries no "Tag" extra.
		pageMode = getIntent().getIntExtra("Tag",1);

		//Set the layout for the page mode
		if(pageMode == 1){
			setContentView(R.layout.activity_change_password_back_btn);
			SessionUtils.logDebug("This is the Change Password Title Bar with BTN");
		}else if(pageMode == 2){
			setContentView(R.layout.activity_change_password);
			SessionUtils.logDebug("This is the Change Password");
		}

		// On API levels above 9, lifts all StrictMode thread-policy checks for this thread.
		if(Build.VERSION.SDK_INT>9)
		{
			StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		//Initialize variables
		currentPasswordField = (NxGEditText)findViewById(R.id.currentpwd);
		newPasswordField = (NxGEditText)findViewById(R.id.newpwd);
		confirmPasswordField = (NxGEditText)findViewById(R.id.cnewped);
		okButton = (Button)findViewById(R.id.btnOk);
		displayView = (TextView)findViewById(R.id.display);
		TextView hintText = (TextView)findViewById(R.id.hint);
		TextView version = (TextView)findViewById(R.id.Version);

		version.setText(AppState.versionNo);

		//Hint text for new password
		hintText.setText("New Password must contain eight to twelve alpha numeric characters.");

		//Dialog for request errors
		AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		errorBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
		// Passing a null listener still lets Ok close the dialog.
		errorBuilder.setPositiveButton("Ok", null);
		alertDialog = errorBuilder.create();

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current password is kept untrimmed while new and confirm are trimmed;
				// validateForm reads these copies, so they must be set first.
				currentPassword = currentPasswordField.getText().toString();
				newPassword = newPasswordField.getText().toString().trim();
				confirmPassword = confirmPasswordField.getText().toString().trim();

				formValid = validateForm();

				if(formValid){
					// A new task is made per tap because an AsyncTask instance can run only once.
					ChangePasswordTask task = new ChangePasswordTask();
					task.execute();
				}
			}
		});
	}

	//Disabling the keydown for back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A first back press goes to the empty onBackPressed, so back does nothing; the event is
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			//disabling back button
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	//Override the parent class onResume method for storing the current activity on AppState
	@Override
	protected void onResume() {
		super.onResume();
		// Publishes this screen as the current activity in shared AppState on every resume.
		AppState.currentActivity = this;
	}

	//AsyncTask class for changing the password 
	private class ChangePasswordTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Any earlier reference is dropped, and a fresh non-cancellable dialog blocks input
			// until onPostExecute dismisses it.
			if(progressDialog!=null){
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(ChangePassword.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please Wait!");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("Change password");
			try {
				//URL Encoding for each parameters
				String userName = URLEncoder.encode(AppState.userId, "UTF-8");
				String curPass = URLEncoder.encode(currentPassword, "UTF-8");
				String newPass = URLEncoder.encode(newPassword, "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String activity = "ChangePassword";
				activity = URLEncoder.encode(activity, "UTF-8");

				//Preparing the request string
				String changePasswordPath = "ChangePassword?FromActivity="+activity+"&userName="+userName+"&currentpass="+curPass+"&changepass="+newPass+"&SESSION_ID="+sessionId;
				//Fetch the server request through HttpHelper
				serverResponse = HttpHelper.fetch(AppConfig.baseUrl+changePasswordPath);
				SessionUtils.logDebug(serverResponse);
			} catch (Exception e) { 
				// On failure the reply is cleared and the error text is posted to the UI thread,
				// because views cannot be changed from this worker thread.
				serverResponse = null;
				runOnUiThread(() -> displayView.setText(e.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			if(progressDialog.isShowing()) progressDialog.dismiss();

			// Only these loginStatus values let the reply be read; others get the generic time-out
			// message, and a null reply becomes empty so the contains calls in showResultDialog
			// cannot throw.
			if(AppState.loginStatus == 0 || AppState.loginStatus == 3 || AppState.loginStatus == 4 || AppState.loginStatus == 9 || AppState.loginStatus == 10 || AppState.loginStatus == 11 || AppState.loginStatus == 12) {
				showResultDialog(serverResponse == null ? "" : serverResponse);
			} else { 
				alertDialog.setMessage("Request time out. Try again later!"); 
				alertDialog.show(); 
			}
		}
	}
}
