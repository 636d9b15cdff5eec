/*
 * Shows the logs menu, where both the text and the icon of four entries open the trade,
 * outstanding, consolidated outstanding or consolidated trade log screen. Click listeners are
 * attached in onStart, and onResume records this screen as AppState.currentActivity. As a session
 * and logout listener it turns a re-login result into a dialog message through showResultMessage.
 * A "logout" result or a logout call instead shows a session-expired toast, opens the login screen
 * and finishes this one.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.SessionListener;
import com.rensatra.tick.Util.SessionUtils;

public class LogsActivity extends Activity implements SessionListener,LogoutListener{
	
	/**
	 * Single dialog reused for every re-login message; its Ok button only dismisses it.
	 */
	private AlertDialog alertDialog;
	private Toast toast;
	private TextView toastText;
	/**
	 * dismissProgress checks it for null before use.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Empty, so the system back key leaves this screen open.
	 */
	@Override
	public void onBackPressed() {
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs);		
		  //Toast
        LayoutInflater li = this.getLayoutInflater();
        // The toast layout is inflated once here and reused; logout changes its text before
        // showing it.
        View layout = li.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
        toastText = (TextView) layout.findViewById(R.id.toastText);
        toastText.setText("Your Session has been expired!");
        toast=new Toast(LogsActivity.this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout); 
        AlertDialog.Builder alert=new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	alert.setMessage("");
    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		switch(which){
    			default:dialog.dismiss();break;
    		}				
    	}
    	});
     alertDialog=alert.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logs, menu);
		return true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
	    {
	        onBackPressed();
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppState.currentActivity=this;	
		}
	
	/**
	 * Listeners are set on every start, not only once; each setOnClickListener replaces the
	 * earlier handler, so a click still fires one handler.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		TextView txtTradeLog=(TextView)findViewById(R.id.txtTradeLog);
		TextView txtOutLog=(TextView)findViewById(R.id.txtOutstandingLog);
		TextView txtConsTradeLog=(TextView)findViewById(R.id.txtConsTradeLog);
		TextView txtConsOutLog=(TextView)findViewById(R.id.txtConsolidatedOutLog);	
		ImageView imgTradeLog=(ImageView)findViewById(R.id.imgTradeLog);
		ImageView imgOutLog=(ImageView)findViewById(R.id.imgOutstandingLog);
		ImageView imgConsTradeLog=(ImageView)findViewById(R.id.imgConsTradeLog);
		ImageView imgConsOutLog=(ImageView)findViewById(R.id.imgConsOutLog);
		// Text and icon of each entry share one handler, so either opens the same screen.
		txtTradeLog.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {		
				openTradeLog(v);			
			}
		});
		imgTradeLog.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {		
				openTradeLog(v);			
			}
		});
		txtOutLog.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {			
				openOutstandingLog(v);
			}
		});
		imgOutLog.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {			
				openOutstandingLog(v);
			}
		});
		txtConsOutLog.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {		
				openConsolidatedOutstandingLog(v);			
			}
		});
		imgConsOutLog.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {		
				openConsolidatedOutstandingLog(v);			
			}
		});
		txtConsTradeLog.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {		
				openConsolidateTradeLog(v);			
			}
		});
		imgConsTradeLog.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {		
				openConsolidateTradeLog(v);			
			}
		});		
		}
	
	//Trade Log
	private void openTradeLog(View view){
		// Each opener starts a new screen on top and leaves this one in the task.
		Intent intent=new Intent(this,TradeLogActivity.class);
		startActivity(intent);
	}
	
	//Outstanding Log
	private void openOutstandingLog(View view){
		Intent intent=new Intent(this,OutstandingLogActivity.class);
		startActivity(intent);
	}
	
	//Consolidated Outstanding Log
	private void openConsolidatedOutstandingLog(View view){
		Intent intent=new Intent(this,ConsolidateOutstandingLogActivity.class);
		startActivity(intent);
	}
	
	// Consolidated Trade Log
	private void openConsolidateTradeLog(View v) {
		// Unlike the other three openers, a failure to start this screen is caught and logged
		// rather than thrown.
		try {
			Intent intent = new Intent(this, ConsolidateTradeLogActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			SessionUtils.logException(e);
		}
	}
	
	//Handle Re Login or Logout
	@Override
	public void logout() {
		//Logout ACtivity
		SessionUtils.logDebug("Logs Activity Logout");
		// Shows the toast and starts the login screen before finish removes this screen from the
		// task.
		toastText.setText("Your Session has been expired.");
		toast.show();
		Intent intent=new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();		
	}
	
	/**
	 * Hides any progress dialog first, then maps the result to a dialog message or a logout.
	 */
	@Override
	public void onReloginResult(String result) {
		//Re LOgin Result
		SessionUtils.logDebug("Re-Login Result: "+result);
		dismissProgress();
		showResultMessage(result);
		
	}
	
	/**
	 * Maps a re-login result to a message. The specific exception tokens are checked before
	 * contains("Exception"), and "logout" hands off to logout and shows no dialog on the finishing
	 * screen. Known words match case-insensitively; any other text is shown as is.
	 */
	private void showResultMessage(String result){
		// Dismissed before its message changes, then shown again at the end; the "logout" branch
		// returns before that, so no dialog appears.
		if (alertDialog != null) alertDialog.dismiss();
		if (result.equalsIgnoreCase("NoInterNet")){
		alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		}else if (result.equalsIgnoreCase("ClientProtocolException")){
		alertDialog.setMessage("Some error occurred. Please try again later !");
		}else if (result.equalsIgnoreCase("IOException")){
		alertDialog.setMessage("Server is not responding. Please try again later !");
		}else if (result.contains("Exception")){
		alertDialog.setMessage("Some exception occurred. Please try again later !");
		}else if (result.equalsIgnoreCase("ENDUP")) {
		alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		}else if (result.equalsIgnoreCase("logout")) {
		logout();
		return;
		}else if(result.equalsIgnoreCase("success")){
		alertDialog.setMessage("Your session has been established successfully !");
		}else if (result.equalsIgnoreCase("result is empty")){
		alertDialog.setMessage("No result from server, Please try again later !");
			}else if (result.equalsIgnoreCase("already logged in")) {
			alertDialog.setMessage("Your connection is already established !");
		}else{
			alertDialog.setMessage(result);
	       }
		alertDialog.show();
	}
	
	/**
	 * Dismisses only a showing dialog, then clears the field so a repeated call does nothing.
	 */
	private void dismissProgress(){
		if(progressDialog!=null){
			if(progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog=null;
		}
	}

}
