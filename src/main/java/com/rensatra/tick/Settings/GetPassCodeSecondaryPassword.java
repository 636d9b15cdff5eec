/*
 * Lets a signed-in user request a pass code for the secondary password by re-entering password,
 * e-mail and mobile number, then shows the server's verdict. onGetPassCodeClick checks the inputs
 * and copies them into fields. It then starts PassCodeTask, which sends them with AppState's user
 * and session to the SecondaryPassword endpoint and stores the reply in response. onPostExecute
 * passes that reply to showResultDialog. A "Last Request Not Expire" reply asks the user to
 * confirm and resends with requestType switched. The back and "already have" buttons route by the
 * launching intent's "id" extra.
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
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPassCodeSecondaryPassword extends Activity {
	
	private NxGEditText usernameField;
	private NxGEditText passwordField;
	private NxGEditText emailField;
	private NxGEditText mobileField;
	/**
	 * Filled by onGetPassCodeClick just before the task starts; doInBackground reads these fields
	 * rather than the views.
	 */
	private String password;
	private String email;
	private String mobile;
	/**
	 * Written on the worker thread by doInBackground and read in onPostExecute; null marks a
	 * failed request.
	 */
	private String response;
	/**
	 * Sent as the type parameter. The "Yes" answer in showResultDialog switches it to
	 * "SecondaryMust", and nothing sets it back, so later submits from this screen send that type
	 * too.
	 */
	private String requestType="GenerateSecondaryPasscode";
	private ImageButton backButton;
	private TextView displayText;
	private ProgressDialog progressDialog;
	private Button alreadyHaveButton;

	public GetPassCodeSecondaryPassword() {
		new SessionUtils();
	}

	/**
	 * Whitespace-only input counts as empty, e.g. "   " trims to length 0 and returns true.
	 */
	public boolean isEmpty(EditText etText) {
	    if (etText.getText().toString().trim().length() > 0) {
	      return false;
	    } else {
	      return true;
	    }
	  }

	
	public boolean isValidEmail(String email) {
		Pattern pattern=Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher=pattern.matcher(email);
		return matcher.matches();
	}

	
	/**
	 * Builds both dialogs up front and shows at most one, choosing by substrings of the raw server
	 * reply.
	 */
	public void showResultDialog(String message) {
		AlertDialog.Builder okBuilder = new AlertDialog.Builder(GetPassCodeSecondaryPassword.this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		okBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        okBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog okDialog = okBuilder.create();
        
        AlertDialog.Builder yesNoBuilder = new AlertDialog.Builder(GetPassCodeSecondaryPassword.this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        yesNoBuilder.setMessage("").setTitle("Message").setIcon(R.drawable.message);
        yesNoBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Must be set before execute because doInBackground reads requestType when
                    	// it builds the URL.
                    	requestType="SecondaryMust";
                    	new PassCodeTask().execute();
                        dialog.dismiss();
                    }
                });
        yesNoBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog yesNoDialog = yesNoBuilder.create();
        
        // Checks run in order and the first match wins, e.g. a reply containing both "Mobile is
        // wrong" and "Error" shows the mobile text.
        if(message.contains("Last Request Not Expire"))
        {
        	yesNoDialog.setMessage("Your Pass Code generation request is in process, do you want to submit another request?");
        	yesNoDialog.show();
        }
        else
        {
        	String text="";
        	if(message.contains("ALL Correct"))
        	{
        		text="You will shortly receive a Pass Code!";
        	}
        	else if(message.contains("Mobile is wrong"))
        	{
        		text="Please enter correct Mobile Number!";
        	}
        	else if(message.contains("Email is wrong"))
        	{
        		text="Please enter correct E-mail Address!";
        	}
        	else if(message.contains("Password is wrong"))
        	{
        		text="Please enter correct Password!";
        	}
        	else if(message.contains("Demo User"))
        	{
        		text="Sorry, Demo User cannot receive Pass Code!";
        	}
        	else if(message.contains("Account Not Allocated"))
        	{
        		text="Sorry, no Account Allocated!";
        	}
        	else if(message.contains("Error"))
        	{
        		text="Error in Generating Pass Code, Please contact Administrator for further help!";
        	}
        	else
        	{
        		// A reply that matches none of the phrases shows no dialog.
        		return;
        	}
        	
        	okDialog.setMessage(text);
        	okDialog.show();
        }
        
	}

	/**
	 * Left empty, so the hardware back key does not leave this screen; leaving goes through
	 * backButton or alreadyHaveButton.
	 */
	@Override
	public void onBackPressed() {
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_pass_code_secondary_password);
		
		Button submitButton=(Button)findViewById(R.id.btnSubmit);
		alreadyHaveButton=(Button)findViewById(R.id.btnAlreadyHave);
		backButton = (ImageButton) findViewById(R.id.getPassCodeBack);
		usernameField = (NxGEditText) findViewById(R.id.getPassUsername);
		passwordField =(NxGEditText)findViewById(R.id.getPassPassword);
		emailField = (NxGEditText) findViewById(R.id.getPassEmail);
		mobileField=(NxGEditText)findViewById(R.id.getPassMobileNumber);
		displayText=(TextView)findViewById(R.id.getPassDisplay);
		TextView appVersion=(TextView) findViewById(R.id.Version);
		appVersion.setText(AppState.versionNo);
		
		// The username field is only prefilled for display; the request sends AppState.userId, not
		// this field's text.
		usernameField.setText(AppState.userId);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent caller = getIntent();
				// The launching intent must carry an "id" extra, since equalsIgnoreCase is called
				// on it directly.
				if(caller.getStringExtra("id").equalsIgnoreCase("OrderWindow"))
				{
					Intent orderWindowIntent=new Intent(GetPassCodeSecondaryPassword.this,OrderActivity.class);
					// Passes Scrip and Market back so OrderActivity can reopen with the same
					// context it was left from.
					orderWindowIntent.putExtra("Scrip",caller.getStringExtra("Scrip"));
					orderWindowIntent.putExtra("Market",caller.getStringExtra("Market"));
					startActivity(orderWindowIntent);
				}
				else
				{
					Intent intent=new Intent(GetPassCodeSecondaryPassword.this,CreateSecondaryPassword.class);
					startActivity(intent);
				}
				finish();
			}
		});
				
		alreadyHaveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent caller = getIntent();
						
						// Forwards "id" so the next screen can route back the same way, with
						// "OrderWindow" callers also getting Scrip and Market.
						if(caller.getStringExtra("id").equalsIgnoreCase("OrderWindow"))
						{
							Intent alreadyHaveIntent=new Intent(GetPassCodeSecondaryPassword.this,AlreadyHavePassCodeSecondaryPassword.class);
							alreadyHaveIntent.putExtra("id","OrderWindow");
							alreadyHaveIntent.putExtra("Scrip",caller.getStringExtra("Scrip"));
							alreadyHaveIntent.putExtra("Market",caller.getStringExtra("Market"));
							startActivity(alreadyHaveIntent);
						}
						else
						{
							Intent intentAlreadyHave=new Intent(GetPassCodeSecondaryPassword.this,AlreadyHavePassCodeSecondaryPassword.class);
							intentAlreadyHave.putExtra("id","GetPassCode");
							startActivity(intentAlreadyHave);
						}
						finish();
					}
				});	
		
	}
	
	/**
	 * Validates password, then e-mail, then mobile, and stops at the first failure, marking only
	 * that field red.
	 */
	public void onGetPassCodeClick(View v){
		try {
			password=passwordField.getText().toString();
			email=emailField.getText().toString();
			mobile=mobileField.getText().toString();
			
			if(isEmpty(passwordField)){
				passwordField.applyErrorBorder();
				emailField.applyDefaultBorder();
				mobileField.applyDefaultBorder();
				displayText.setText("Please enter valid Password!");
				displayText.setTextColor(getResources().getColor(R.color.red));
				return;
			}
			if(isEmpty(emailField)||!isValidEmail(email.trim())){
				emailField.applyErrorBorder();
				passwordField.applyDefaultBorder();
				mobileField.applyDefaultBorder();
				displayText.setText("Please enter valid Email!");
				displayText.setTextColor(getResources().getColor(R.color.red));
				return;
			}
			// The emptiness test trims, but the length test uses the raw text, e.g. "1234567" (7
			// characters) is rejected.
			if(isEmpty(mobileField)||mobile.length()<8){
				mobileField.applyErrorBorder();
				passwordField.applyDefaultBorder();
				emailField.applyDefaultBorder();
				displayText.setText("Please enter valid Mobile Number!");
				displayText.setTextColor(getResources().getColor(R.color.red));
				return;
			}
			
			passwordField.applyDefaultBorder();
			emailField.applyDefaultBorder();
			mobileField.applyDefaultBorder();
			displayText.setText("");
			// Reached only when all three checks pass, so the fields read by the task hold
			// validated values.
			new PassCodeTask().execute();
			
		} catch (Exception e) {
			SessionUtils.logException(e);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press of a held back key reaches the empty onBackPressed; the event still
	    // goes to the superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	  protected void onResume() {
	    super.onResume();
	    // Records this screen as the current activity in AppState.
	    AppState.currentActivity = this;
	  }
	public class PassCodeTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Closes the "Please wait" dialog opened in onPreExecute before any result is shown.
			if(progressDialog != null){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
			if(response == null){
				displayText.setText("Request time out. Please check your Internet Connection and Try again later!");
				displayText.setTextColor(getResources().getColor(R.color.red));
			} else if(response.length()>0){
				// A reply containing "ENDUP" produces no dialog here, and an empty reply produces
				// nothing at all.
				if(!response.contains("ENDUP"))
				{
					showResultDialog(response);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null){
				progressDialog = null;
			}
			// Not cancelable, so the user cannot interact until the request finishes.
			progressDialog = new ProgressDialog(GetPassCodeSecondaryPassword.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.currentThread().setName("Get Secondary Password Pass Code");
				new HttpHelper();
				// Every value is URL-encoded, so spaces and symbols in the password or the date
				// string cannot break the query.
				String timestamp = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				String user = URLEncoder.encode(AppState.userId, "UTF-8");
				String pass = URLEncoder.encode(password, "UTF-8");
				String encodedEmail = URLEncoder.encode(email, "UTF-8");
				String encodedMobile = URLEncoder.encode(mobile, "UTF-8");
				String type = URLEncoder.encode(requestType, "UTF-8");
				String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String fromActivity=URLEncoder.encode("GetPassCodeSecondaryPassword","UTF-8");
				response = HttpHelper.fetch(AppConfig.baseUrl+ "SecondaryPassword?"+"FromActivity="
      					+ fromActivity +"&userID="+ user +
						"&password=" + pass + "&mobileNo=" + encodedMobile +
						"&email=" + encodedEmail + "&type=" + type +
						"&SESSION_ID=" + sessionId + "&date=" + timestamp);
				SessionUtils.logDebug(response);
			} catch (Exception e) {
				SessionUtils.logException(e);
				// Any failure, including encoding or network errors, leaves response null, which
				// onPostExecute reports as a timeout.
				response = null;
			}
			return null;
		}
		
	}

}
