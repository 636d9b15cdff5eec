/*
 * Shows the market-by-price order book for one symbol the user picks from an autocomplete list.
 * Picking an entry splits it into code and market, asks the server once for the symbol's price
 * caps, and for a new symbol clears the book, shows a spinner and subscribes to its MBP feed. A
 * successful subscribe schedules FeedRefreshRunnable, which polls the server;
 * MbpCallResultProcessor passes each reply to handleFeedMessage, which stores the feed in
 * AppState.mbpFeed, has refreshOrderBook draw it and schedules the next poll. The poll loop runs
 * only while isResumed is true: onPause cancels it and onResume restarts it when a symbol is on
 * screen.
 */
package com.rensatra.tick.Mbp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionListener;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONObject;

public class MbpActivity extends Activity implements SessionListener,LogoutListener  {
	
	private TextView marketText;
	private TextView buyTotalVolume;
	private TextView buyAveragePrice;
	private TextView sellTotalVolume;
	private TextView sellAveragePrice;
	private TextView companyName;
	private TextView lastUpdateTime;
	private TextView upperCap;
	private TextView lowerLock;
	/**
	 * Holds the last subscribed pick as "code:market", so picking the same entry again skips the
	 * subscribe; it is reset to "" when a subscribe fails, so the next pick of that symbol
	 * subscribes again.
	 */
	private String lastSymbol = "";
	/**
	 * Every reschedule of the poll checks this flag, so no new poll is queued between onPause and
	 * onResume.
	 */
	private boolean isResumed=false;
	private AutoCompleteTextView scripInput;
	/**
	 * Created with the no-argument constructor while the activity is built, so posted runnables
	 * run on the thread that built the activity.
	 */
	private Handler handler = new Handler();
	/**
	 * A sorted set, so suggestions appear in order and a key found in both AppState lists is shown
	 * once.
	 */
	private TreeSet<String> symbolSuggestions = new  TreeSet<String>();
	/**
	 * The picked symbol; handleFeedMessage draws an MBP feed only when it starts with "MBP-FEED*"
	 * plus this code and name.
	 */
	private SymbolInfo instrument = new SymbolInfo();
	private AlertDialog alertDialog;
	
	/**
	 * One shared runnable instance, so each removeCallbacks before a postDelayed drops any pending
	 * poll and at most one stays queued.
	 */
	FeedRefreshRunnable refreshRunnable = new FeedRefreshRunnable();
	private ProgressDialog progressDialog;
	
	/**
	 * The message is a '%'-separated list of feeds. An MBP-FEED piece is stored in
	 * AppState.mbpFeed and rendered if it is the picked symbol's. An MBO-FEED piece is only
	 * stored. Any other piece re-renders the stored MBP feed only if that feed belongs to the
	 * symbol on screen. A message without '%' renders nothing but still schedules the next poll.
	 */
	private void handleFeedMessage(String msg) {
		
		if(msg.length()>0 && msg.contains("%"))
		{
			String[] feeds = msg.split("\\%");
			for(String str : feeds) {
				// A piece that fails to draw is logged and skipped, so the pieces after it, which may
				// bring a good feed, and the next poll below still run.
				try {
				String symbolFeedPrefix = "MBP-FEED*"+scripInput.getText().toString()+";"+marketText.getText().toString();

				// An MKT-FEED piece passes this test but matches neither inner branch, so it is
				// neither stored nor drawn and does not reach the redraw in the else branch.
				if(str.contains("MBP-FEED")|| str.contains("MBO-FEED") || str.contains("MKT-FEED")) {
					
						if(str.contains("MBP-FEED")) {
							AppState.mbpFeed  = str;
							// Only the picked symbol's feed is drawn: a poll can still bring the one
							// followed before, when it crosses a pick or the new subscribe fails.
							if(str.indexOf("MBP-FEED*"+instrument.getCode()+";"+instrument.getName())==0) {
								refreshOrderBook();
							}
						}
						if(str.contains("MBO-FEED")) {
						
						AppState.mboFeed  = str;
						}
					
				}
					else {
								
					// An index of 0 means the stored feed starts with symbolFeedPrefix, so a feed for
					// another symbol is not drawn.
					if(AppState.mbpFeed.indexOf(symbolFeedPrefix)==0) {
						refreshOrderBook();
					}	
					
				}
				} catch (Exception e) {
					SessionUtils.logException(e);
				}
			}

		}
		
		/* Start the Next Update */
		if(isResumed)
		{
			// Removing first keeps a single poll pending even when a subscribe result and a poll
			// result both reschedule.
			handler.removeCallbacks(refreshRunnable);
			handler.postDelayed(refreshRunnable,AppConfig.refreshInterval);
		}
	}
	
	
	
	/**
	 * Reuses the one dialog built in onCreate, dismissing it before changing its message. The
	 * order of tests matters: "IOException" and "ClientProtocolException" are matched exactly
	 * first, and any other text containing "Exception" (case-sensitive), such as
	 * "SocketException", gets the generic message. Unknown statuses are shown as they are.
	 */
	private void showErrorDialog(String status)
	{
		if(alertDialog!=null)
		{ 
			alertDialog.dismiss(); 
		}
		
		if(status.equalsIgnoreCase("NoInterNet"))
		{
			alertDialog.setMessage("You are not connected to Internet. Please try again later !");
		}
		else if(status.equalsIgnoreCase("ClientProtocolException"))
		{
			alertDialog.setMessage("Some error occurred. Please try again later !");
		}
		else if(status.equalsIgnoreCase("IOException"))
		{
			alertDialog.setMessage("Server is not responding. Please try again later !");
		}
		else if(status.contains("Exception"))
		{
			alertDialog.setMessage("Some exception occurred. Please try again later !");	
		}
		else if(status.equalsIgnoreCase("ENDUP"))
		{
			alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
		}
		else if(status.equalsIgnoreCase("success"))
		{
			alertDialog.setMessage("Your session has been established successfully !");
		}
		else if(status.equalsIgnoreCase("result is empty"))
		{
			alertDialog.setMessage("No result from server, Please try again later !");
		}
		else if(status.equalsIgnoreCase("already logged in"))
		{
			alertDialog.setMessage("Your connection is already established !");
		}
		else
		{
			alertDialog.setMessage(status);	
		}
		
		alertDialog.show();
	}
	

	/* Dismiss the progress dialog if it is active */
	private void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		
			// Clearing the field makes a second call, for example from onStop after a poll result,
			// do nothing.
			progressDialog = null;
		}
	}
	
	
	/**
	 * Blanks ten buy rows and ten sell rows. View ids are built from names such as txtBF0 to
	 * txtBF9 and resolved at run time with getIdentifier, so the layout must define these ids.
	 */
	private void clearDepthViews()
	{
	
		for(int i=0;i<10;i++)
		{ 
			String freq_id="txtBF"+i; String vol_id="txtBV"+i; String price_id="txtBP"+i;	
			int freq =  getResources().getIdentifier(freq_id, "id", getPackageName());
			int vol  =  getResources().getIdentifier(vol_id, "id", getPackageName());
			int price =  getResources().getIdentifier(price_id, "id", getPackageName());
			
			TextView txtFreq = (TextView) findViewById(freq);
			TextView txtVol = (TextView) findViewById(vol);
			TextView txtPrice = (TextView) findViewById(price);
			
			txtPrice.setText("");
			txtVol.setText("");
			txtFreq.setText("");
		}
		
		for(int i=0;i<10;i++)
		{
		
			String freq_id="txtSF"+i; String vol_id="txtSV"+i; String price_id="txtSP"+i;	
			int freq =  getResources().getIdentifier(freq_id, "id", getPackageName());
			int vol  =  getResources().getIdentifier(vol_id, "id", getPackageName());
			int price =  getResources().getIdentifier(price_id, "id", getPackageName());
			
			TextView txtFreq = (TextView) findViewById(freq);
			TextView txtVol = (TextView) findViewById(vol);
			TextView txtPrice = (TextView) findViewById(price);
			
			txtPrice.setText("");
			txtVol.setText("");
			txtFreq.setText("");
		}
	
	}
	
	
	/**
	 * Fills the list only while it is empty, so the repeated calls from onResume do not rebuild
	 * the adapter and keys added to AppState later are not offered. The click handler expects each
	 * entry to hold ':' between code and market.
	 */
	private void populateSymbolSuggestions()
	{
		if(symbolSuggestions.size()==0)
		{
			symbolSuggestions.addAll(AppState.scripKeys);
			symbolSuggestions.addAll(AppState.contractFutureKeys);
		
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.my_auto_search_list_item, new ArrayList<String>(symbolSuggestions));
			scripInput.setAdapter(adapter);
		}
	}
	
	
	/**
	 * Non-cancelable, so the user waits until dismissProgressDialog runs; each call replaces the
	 * field with a new dialog.
	 */
	private void showProgressDialog()
	{
		progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait ...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		progressDialog.show();
	}
	
	
	/**
	 * Parses AppState.mbpFeed: the text after the first '*' up to the first '|', split on ';' into
	 * code, exchange, order id, bid levels and ask levels. Levels are split on '$' and each is
	 * "count,volume,price". For example, bids "3,100,10.5$2,50,10.4" fill two rows, give total
	 * volume 150 and average (10.5*100 + 10.4*50)/150 = 1570/150, shown as "10.47".
	 */
	private void refreshOrderBook() 
	{
	
		clearDepthViews();
		
		// If the field split below fails, these arrays stay as 50 nulls, every row is skipped and
		// both totals show 0.
		String [] bidStringVector = new String[50];		
		String [] askStringVector = new String[50]; 
		double sumVolume = 0, sumBidRate = 0.0, sumAskRate = 0.0, sumAskVolume = 0;		
		
		String now = "";
		
		// This split is outside the try, so a feed without '*' throws up to
		// handleFeedMessage's catch.
		String [] temp = AppState.mbpFeed.split("\\*")[1].split("\\|")[0].split("\\;");
		
		try {		
			String code = temp[0];
			String exchange = temp[1];
			String orderId = temp[2];
			bidStringVector = temp[3].split("\\$");
			askStringVector = temp[4].split("\\$");
		} catch (Exception e) {
			SessionUtils.logException(e);
		} 
		
		// Level i goes to the row whose ids end in i; entries without a ',' are skipped, so their
		// rows stay blank from clearDepthViews.
		for(int i=0;i<bidStringVector.length;i++)
		{
			String freq_id="txtBF"+i; String vol_id="txtBV"+i; String price_id="txtBP"+i;	
			int freq =  getResources().getIdentifier(freq_id, "id", getPackageName());
			int vol  =  getResources().getIdentifier(vol_id, "id", getPackageName());
			int price =  getResources().getIdentifier(price_id, "id", getPackageName());
			
			TextView txtFreq = (TextView) findViewById(freq);
			TextView txtVol  = (TextView)findViewById(vol);
			TextView txtPrice = (TextView) findViewById(price);
			if(bidStringVector[i]!=null && bidStringVector[i].contains(",")) { 					
			String [] bidTemp = bidStringVector[i].split("\\,");
			
			txtFreq.setText(bidTemp[0]);
			txtVol.setText(AppState.volumeFormat.format(Double.parseDouble(bidTemp[1])));
			txtPrice.setText(bidTemp[2]);		
			
			sumVolume += Double.parseDouble(bidTemp[1]);	
			sumBidRate += Double.parseDouble(bidTemp[2]) * Double.parseDouble(bidTemp[1]);	
			
			}
		}
		
		 buyTotalVolume.setText(AppState.volumeFormat.format(sumVolume));	
		 // The zero test avoids dividing by zero when no level was drawn, so the average then
		 // shows "0.00".
		 buyAveragePrice.setText(String.valueOf(String.format("%.2f", sumVolume==0 ? 0 : sumBidRate/sumVolume)));
		 
	
		for(int i=0;i<askStringVector.length;i++)
		{
			String freq_id="txtSF"+i; String vol_id="txtSV"+i; String price_id="txtSP"+i;	
			int freq =  getResources().getIdentifier(freq_id, "id", getPackageName());
			int vol  =  getResources().getIdentifier(vol_id, "id", getPackageName());
			int price =  getResources().getIdentifier(price_id, "id", getPackageName());
			
			TextView txtFreq = (TextView) findViewById(freq);
			TextView txtVol  = (TextView)findViewById(vol);
			TextView txtPrice = (TextView) findViewById(price);
				
			if(askStringVector[i]!=null && askStringVector[i].contains(",")) { 
			String [] askTemp = askStringVector[i].split("\\,");
		
			
			txtFreq.setText(askTemp[0]);
			txtVol.setText(AppState.volumeFormat.format(Double.parseDouble(askTemp[1])));
			txtPrice.setText(askTemp[2]);		
			
			sumAskVolume += Double.parseDouble(askTemp[1]);	
			sumAskRate += Double.parseDouble(askTemp[2]) * Double.parseDouble(askTemp[1]);	
						
			}
		}
		
		 sellTotalVolume.setText(AppState.volumeFormat.format(sumAskVolume));	
		 sellAveragePrice.setText(String.valueOf(String.format("%.2f", sumAskVolume==0 ? 0 : sumAskRate/sumAskVolume)));
		
		
		//------------Time Updation------------------------		
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		// The time shown is the device's time of this redraw, not a time carried in the feed.
		now = dateFormat.format(new Date());		
		lastUpdateTime.setText(now);				
		//------------Time Updation------------------------								
		
	}
	

	/**
	 * Called from the response handlers when the server answers "logout": returns to LoginActivity
	 * and finishes this screen.
	 */
	@Override
	public void logout() {
		
		SessionUtils.logDebug("MBP Activity Logout");
		Intent startActivityIntent = new Intent(MbpActivity.this, LoginActivity.class);				
		startActivity(startActivityIntent);	
		finish();
	}
	
	
	public void hideKeyboard()
	{
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if(getCurrentFocus()!=null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	
	/* Process the Re-Login Result */
	@Override
	public void onReloginResult(String status)
	{
		// Called on a re-login attempt: the spinner is closed and the status is mapped to a
		// message by showErrorDialog.
		SessionUtils.logDebug("Re-Login Result: "+status);	
		
		/* Dismiss the progress dialog */
		dismissProgressDialog();
		showErrorDialog(status);
	}
	

	/**
	 * Sends a one-off request to "singlefeed" for "code:market|" to fetch the price caps. The
	 * reply is JSON whose capObject field is itself a JSON string and is parsed a second time. An
	 * empty caps object shows "0" for both caps, and listed symbols show blanks when
	 * AppConfig.hidePmexCaps is set.
	 */
	public void requestSingleFeed(){
	
		class SingleFeedResultProcessor implements ResponseCallback
		{
			@Override
			public String onResult( String s ) {
			    
				String capObject = "";
			
				// On these statuses the cap views keep their text, which a new pick has already
				// blanked.
				if(s.equalsIgnoreCase("NoInterNet") || s.equalsIgnoreCase("ClientProtocolException") || s.equalsIgnoreCase("IOException") || s.equalsIgnoreCase("Exception") || s.equalsIgnoreCase("ENDUP")) 
				{
					SessionUtils.logDebug("SingleFeedResultProcess in Mbp Activity Some Exception");
				}
				else if(s.equalsIgnoreCase("logout"))
				{
					SessionUtils.logDebug("SingleFeedResultProcess in Top Mover Watch Activity logout");
					logout();
				}
				else {
					         
					try
					{
					JSONObject resultObj   = new JSONObject(s);
					// getString throws when feedString is missing, so such a reply goes to the
					// catch and the caps are not updated.
					resultObj.getString("feedString");
					capObject          = resultObj.getString("capObject");
					JSONObject capObj  = new JSONObject(capObject);
					
					if(capObj.length()==0 || capObj.toString().equalsIgnoreCase("{}"))
					{
						lowerLock.setText("0");
						upperCap.setText("0");
					}
					else { 
					if(AppConfig.hidePmexCaps && (AppState.pmexSymbols.contains(scripInput.getText().toString()))) {// don't show caps for the listed symbols
						lowerLock.setText("");
						upperCap.setText("");	
					}
					else {
					lowerLock.setText(capObj.getString("lowerLocked"));
					upperCap.setText(capObj.getString("upperCapped"));	
					}				
					}
					}
					catch(Exception e)
					{
						SessionUtils.logException(e);
					}
				}
		        return null;
			}
		}
		
		AsyncTask<String, String, String> singleFeedTask = new HttpCallTask(getApplicationContext() , new SingleFeedResultProcessor());
     		
     	try {
			String requestUrl = "";
			Date date = Calendar.getInstance().getTime();	
			
			String symbolList = scripInput.getText().toString()+":"+marketText.getText().toString()+"|";
			String encodedSymbolList = URLEncoder.encode(symbolList,"UTF-8");
			// The current time is added as the "abc" parameter, giving each request a different
			// URL.
			String encodedTime = URLEncoder.encode(date.toString(),"UTF-8");
			String encodedSession = URLEncoder.encode(AppState.sessionId,"UTF-8");
			String encodedFrom = URLEncoder.encode("MbpActivitySubscribe","UTF-8");
			
			requestUrl= AppConfig.baseUrl+"singlefeed?"+"FromActivity="+encodedFrom+"&SESSION_ID="+encodedSession+"&symbollist="+encodedSymbolList+"&abc="+encodedTime;	

			// The thread-pool executor lets this request run alongside the subscribe and poll
			// tasks instead of queuing behind them on the serial executor.
			singleFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
			
		} catch (Exception e) {
		   SessionUtils.logException(e);
		}
	}
	
	
	/**
	 * Asks the server to subscribe the session to "MBP-FEED|code:market;". On success the first
	 * poll is scheduled after AppConfig.initialRefreshDelay; on a network error the spinner closes
	 * and the error is shown.
	 */
	public void subscribeFeed()
	{
		class SubscribeResultProcessor implements ResponseCallback
		{

			@Override
			public String onResult(String s) {
								
				
				if(s.equalsIgnoreCase("NoInterNet") || s.equalsIgnoreCase("ClientProtocolException") || s.equalsIgnoreCase("IOException") || s.equalsIgnoreCase("Exception") || s.equalsIgnoreCase("ENDUP")) 
				{
					SessionUtils.logDebug("SubscribeResultProcess in Mbp Activity Some Exception");
					// No poll follows to close the spinner, and picking the symbol again must subscribe anew.
					dismissProgressDialog();
					lastSymbol = "";
					showErrorDialog(s);
				}
				else if(s.equalsIgnoreCase("logout"))
				{
					SessionUtils.logDebug("SubscribeResultProcess in Top Mover Watch Activity logout");
					logout();
				}
				else {
					
					
					// If the screen was paused meanwhile, no poll is scheduled here; onResume
					// starts one if the input still holds a symbol.
					if(isResumed)
					{
						handler.removeCallbacks(refreshRunnable);
						handler.postDelayed(refreshRunnable,AppConfig.initialRefreshDelay);
					}
					
				}
				
				return null;
			}
		}
		
		AsyncTask<String, String, String> subscribeTask = new HttpCallTask(getApplicationContext() , new SubscribeResultProcessor());
     		
     	try {
			String requestUrl = "";
			Date date = Calendar.getInstance().getTime();	
			
			String symbolList = "MBP-FEED|"+scripInput.getText().toString()+":"+marketText.getText().toString()+";";
			String encodedSymbolList = URLEncoder.encode(symbolList,"UTF-8");
			String encodedTime = URLEncoder.encode(date.toString(),"UTF-8");
			String encodedSession = URLEncoder.encode(AppState.sessionId,"UTF-8");
			String encodedFrom = URLEncoder.encode("MbpActivitySubscribe","UTF-8");
			
			requestUrl= AppConfig.baseUrl+"feed?FromActivity="+encodedFrom+"&SESSION_ID="+encodedSession+"&userid="+AppState.userId+"&usercode="+AppState.userCode+"&Type=Subscribe&Action="+encodedSymbolList+"&abc="+encodedTime;	

			subscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
			
		} 
     	catch (Exception e) 
		{
		   SessionUtils.logException(e);
		}
		
	}
	
	
	/* This method is a dummy method for suppressing back key on the device */
	@Override
	public void onBackPressed() {
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbp);
		
		// permitAll lifts every thread-policy check for the main thread, including network access
		// on it.
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		scripInput = (AutoCompleteTextView)findViewById(R.id.autoCompleteScrip);
		marketText = (TextView) findViewById(R.id.txtMarket);
		buyTotalVolume = (TextView) findViewById(R.id.txtBuyTotalVolume);
		buyAveragePrice = (TextView) findViewById(R.id.txtBuyAveragePrice);
		sellTotalVolume = (TextView) findViewById(R.id.txtSellTotalVolume);
		sellAveragePrice = (TextView) findViewById(R.id.txtSellAveragePrice);
		companyName = (TextView) findViewById(R.id.txtCompanyName);
		lastUpdateTime  = (TextView)findViewById(R.id.txtLastUpdateTime);
		lowerLock = (TextView)findViewById(R.id.txtLowerLock);
		upperCap = (TextView)findViewById(R.id.txtUpperCap);
		
		// Suggestions appear after one typed character, and typed letters are capitalized.
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);
		scripInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		
		scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				
				String companyNameText=""; String currentSymbol = scripInput.getText().toString();
				// The -1 limit keeps a trailing empty part, so "ABC:" yields code "ABC" and an
				// empty market.
				String[] temp = scripInput.getText().toString().split("\\:",-1);
				scripInput.setText(temp[0]);
				marketText.setText(temp[1]);
				
				instrument = new SymbolInfo();
				instrument.setCode(temp[0]);
				instrument.setName(temp[1]);
				
				// When the code and name are known, the stored SymbolInfo replaces the new one and
				// its category is shown as the company name; otherwise the code is shown.
				if(AppState.scripsByCodeName.containsKey(instrument.getCodeName())){
					instrument = AppState.scripsByCodeName.get(instrument.getCodeName());
					companyNameText = instrument.getCategory();
				}
				else companyNameText = temp[0];
				
				companyName.setText(companyNameText);				
				
				// Caps are fetched on every pick, while the subscribe below runs only when the
				// symbol changes.
				requestSingleFeed();
				// currentSymbol is the full entry text read before setText split it; lastSymbol is
				// rebuilt in the same "code:market" form, so picking the same entry twice matches.
				if(!currentSymbol.equalsIgnoreCase(lastSymbol))
				{
					buyTotalVolume.setText("");
					buyAveragePrice.setText("");
					sellTotalVolume.setText("");
					sellAveragePrice.setText("");
					lowerLock.setText("");
					upperCap.setText("");
					lastSymbol = scripInput.getText().toString()+":"+marketText.getText().toString();
					
					// Dismissed by the first poll result, a failed subscribe, or onStop.
					showProgressDialog();
					clearDepthViews();
					subscribeFeed();
				}
				
				hideKeyboard();
				
			}
		});
		
		
		// This single dialog is built once here and reused by showErrorDialog, which only changes
		// its message and shows it.
		AlertDialog.Builder builder = new AlertDialog.Builder(MbpActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);		
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		alertDialog = builder.create();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mbp, menu);
		return true;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* Make the behavior of "Previous" button as back */
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// onBackPressed is empty, so the back key does not leave this screen through it.
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();	
		// Requests already in flight still return, but their handlers see isResumed false and do
		// not schedule another poll.
		isResumed = false;
		handler.removeCallbacks(refreshRunnable);
	}

	
	@Override
	protected void onResume() {
	
		super.onResume();
		
		// Registers this screen as the current one in shared app state each time it comes to the
		// front.
		AppState.currentActivity=this;
		isResumed=true;
		populateSymbolSuggestions();
		// Polling restarts without a new subscribe, on the assumption that the earlier
		// subscription still holds.
		if(scripInput.getText().toString().length()>0)
		{
			handler.removeCallbacks(refreshRunnable);
			handler.postDelayed(refreshRunnable,AppConfig.initialRefreshDelay);
		}
		
	}
		
	
	@Override
	protected void onStop() {
		// Closes a spinner still waiting on a poll so it does not outlive the window.
		super.onStop();
		
		/* Dismiss the progress dialog */
		dismissProgressDialog();
		
	}
	
	
	
	/* Show the soft keyboard */
	public void showSoftKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the input method targets this view.
        view.requestFocus();

        imm.showSoftInput(view, 0);
    }
	
	
	/* Class implementing ResponseCallback for processing the Mbp call result */
	private class MbpCallResultProcessor implements ResponseCallback
	{

		/**
		 * The spinner is closed on any reply, so the first poll ends the wait started by a pick.
		 * An error status schedules the next poll here at AppConfig.refreshInterval; a feed
		 * message is scheduled inside handleFeedMessage; "logout" ends the loop.
		 */
		@Override
		public String onResult(String str)
		{
			try
			{
				/* Dismiss the progress dialog */
				dismissProgressDialog();
				
				if(str.equalsIgnoreCase("NoInterNet") || str.equalsIgnoreCase("ClientProtocolException") || str.equalsIgnoreCase("IOException") || str.equalsIgnoreCase("Exception") || str.equalsIgnoreCase("ENDUP"))
				{
					
					SessionUtils.logDebug("MbpCallResultProcess in Mbp Activity Some Error");
					
					if(isResumed)
					{
						handler.removeCallbacks(refreshRunnable);
						handler.postDelayed(refreshRunnable,AppConfig.refreshInterval);
					}
				}
				else if(str.equalsIgnoreCase("logout"))
				{
					SessionUtils.logDebug("MbpCallResultProcess in Mbp Activity logout");
					logout();
				}
				else
				{
					/* Handle the feed data message */
					handleFeedMessage(str);
				}
			}
			catch(Exception e)
			{
				SessionUtils.logException(e);
			}
			return null;
		}
		
	}
	
	
	/**
	 * Each run sends one "Recieve" poll with an empty Action for the session; the loop continues
	 * only when MbpCallResultProcessor or handleFeedMessage posts this runnable again.
	 */
	private  class FeedRefreshRunnable implements Runnable {
		
		@Override
		public void run() {
		    // run executes on the handler's thread, so this renames that thread.
		    Thread.currentThread().setName("Mbp Runnable");	
		    SessionUtils.logDebug("Mbp MbpRunnable");
			try{	  
			    String requestUrl = "";
			    Date date = Calendar.getInstance().getTime();
			    String encodedTime = URLEncoder.encode(date.toString(),"UTF-8");
				String encodedSession = URLEncoder.encode(AppState.sessionId,"UTF-8");
				AsyncTask<String, String, String> mbpTask = new HttpCallTask(getApplicationContext() , new MbpCallResultProcessor());
				requestUrl= AppConfig.baseUrl+"feed?"+"FromActivity=MbpActivity&SESSION_ID="+encodedSession+"&userid="+AppState.userId+"&usercode="+AppState.userCode+"&Type=Recieve&Action=&abc="+encodedTime;	
				mbpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
				
			} 
		    catch (Exception e) 
			{ 
		    	SessionUtils.logException(e);
			}
		}
	}

}
