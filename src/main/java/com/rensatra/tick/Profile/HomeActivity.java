/*
 * Runs the watch-list home screen: it keeps a list of scrips with live quotes, an index ticker and
 * a market-status label current by polling an HTTP server. onResume sends the current
 * AppState.userScrips list as a subscription and posts two Handler polls. IndicesTask's reply goes
 * through IndicesCallback to parseIndices, and MarketWatchTask's reply goes through
 * MarketFeedCallback to processMarketFeed on a new thread; each parser and each error reply posts
 * its poll again, and onPause and onStop remove pending posts. The watch list is shared through
 * AppState.userScrips as "SYMBOL:MARKET" strings, which AddScripTask and RemoveScripTask save
 * through AccountStore before subscribing again. Parsed quotes are stored in AppState.tickDB keyed
 * by getTimeText().
 */
package com.rensatra.tick.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ScripListAdapter;
import app.model.IndexQuote;
import app.model.LogEntry;
import app.model.StringPair;
import app.model.SymbolInfo;
import app.model.TickRecord;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Scrip.ScripTabsFragmentActivity;
import com.rensatra.tick.Settings.SettingsActivity;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ChangeState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.PingPongRunnable;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Implements LogoutListener through logout(), which IndicesCallback, MarketFeedCallback and
 * SubscribeCallback call when the server answers "logout".
 */
public class HomeActivity extends Activity implements LogoutListener
{
	/**
	 * Holds getBaseContext() from onCreate. logout() starts LoginActivity through it, which is why
	 * that intent carries FLAG_ACTIVITY_NEW_TASK.
	 */
	public Context appContext;
	/**
	 * Set to this in onCreate. logout() finishes the screen through it, and it is passed to
	 * PingPongRunnable.
	 */
	private Activity activity;
	
	/**
	 * toastMessage is the text view inside warningToast's custom layout. Callers set its text
	 * first and then call warningToast.show().
	 */
	private TextView nameText, indexValueText, indexChangeText, marketVolumeText, toastMessage;
	private AutoResizeTextView marketStatusText;
	/**
	 * Owned by RemoveScripTask. onPreExecute creates and shows it, and onPostExecute dismisses it
	 * and sets it back to null so the next removal builds a fresh one.
	 */
	private ProgressDialog crossProgressDialog;
	private Spinner indexSpinner;
	private Toast warningToast;
	private ImageView upDownImage, searchImage;
	private AutoCompleteTextView scripSearchInput;
	
	private ListView scripListView;
	/**
	 * Static, so it keeps its value while the process lives even if the activity is created again.
	 * onStart runs LoadScripsTask only while it is false, and LoadScripsTask.onPostExecute sets it
	 * to true.
	 */
	private static boolean userScripsLoaded;

	/**
	 * The quote refreshIndexDisplay last chose for the spinner's current label. It is replaced on
	 * every refresh.
	 */
	private IndexQuote selectedIndex = new IndexQuote();
	/**
	 * Pieces of the latest indices reply after splitting on '$'. parseIndices reads exactly pieces
	 * 0 to 3.
	 */
	private String[] feedParts;
	
	/**
	 * Drives PingPongRunnable, which onCreate posts once after PING_PONG_INTERVAL.
	 */
	private Handler sessionHandler = new Handler();
    
	/**
	 * Replaced in onResume. closeMessageTimer cancels it and sets it to null, because a cancelled
	 * Timer cannot accept new tasks.
	 */
	private Timer messageTimer = new Timer();
	/**
	 * Both handlers are created while the activity is constructed, so their posted runnables run
	 * on that thread's looper, which is the UI thread.
	 */
	private Handler indicesHandler = new Handler();
	private Handler marketHandler = new Handler();

	/**
	 * Single shared instances, so removeCallbacks can find the pending post before each
	 * postDelayed. This keeps at most one pending indices poll and one pending market poll.
	 */
	IndicesTask indicesRunnable = new IndicesTask();
	MarketWatchTask marketWatchRunnable = new MarketWatchTask();
	
	/**
	 * Built in onCreate. updateScrips is given AppState.userScrips whenever the list or its quotes
	 * change.
	 */
	private ScripListAdapter scripAdapter;
	/**
	 * Static dialog that prepareProgressDialog dismisses and replaces. onOrderClick shows it
	 * before opening OrderActivity.
	 */
	public static ProgressDialog loadingDialog;
	
	/**
	 * Stores the user's scrip list and the two market-status strings in the database, keyed by
	 * AppState.userId.
	 */
	private AccountStore databaseHelper;
	
	//***************************************************************************************
	//************************************** AsyncTask **************************************
	//***************************************************************************************
	
	private class RemoveScripTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Removes one row's scrip off the UI thread while a modal spinner blocks further taps.
		 * scripView is the tapped row, and its list position is worked out in doInBackground.
		 */
		private View scripView;
		
		private RemoveScripTask(View v)
		{
			scripView = v;
		}

		/**
		 * Removes the entry at the row's position, saves the rest, and sends the shortened list as
		 * the new subscription. getPositionForView returns ListView.INVALID_POSITION (-1) for a
		 * view that is not in the list; remove(-1) then throws, and the catch only logs it, so
		 * nothing is saved and no subscription is sent.
		 */
		@Override
		protected Void doInBackground(Void... voids)
		{
			Thread.currentThread().setName("Remove Scrip on Cross click");
			
			try
			{
				int position = scripListView.getPositionForView(scripView);
				AppState.userScrips.remove(position);
				
				// Profile database
				if(AppState.userScrips.size() > 0)
					databaseHelper.saveUserScrips(AppState.userId, AppState.userScrips.toString());
				else
					databaseHelper.saveUserScrips(AppState.userId, "");
				
				// Profile subscribe call
				SessionUtils.logDebug("subscribeCall -> RemoveScrip");
				subscribeFeed();
			} 
			catch (Exception e) 
			{
				SessionUtils.logException(e);
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground. runOnUiThread therefore runs its runnable at
		 * once. The runnable rebuilds the rows from the trimmed list and then restores the scroll
		 * position.
		 */
		@Override
        protected void onPostExecute(Void result)
		{
            super.onPostExecute(result);
            if (crossProgressDialog != null)
            {
                crossProgressDialog.dismiss();
                crossProgressDialog = null;
            }
            
            runOnUiThread(new Runnable()
	        {
				@Override
				public void run()
				{
					scripAdapter.updateScrips(AppState.userScrips);
					// Keeps the scroll position across the rebuild. Example: first visible row 3
					// with its top at -12 px gives setSelectionFromTop(3, -12), which leaves row 3
					// partly scrolled off as before. An empty list has no child, so top falls back
					// to 0.
					int index = scripListView.getFirstVisiblePosition();
					View v = scripListView.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					scripListView.setSelectionFromTop(index, top);
				}
	        });
        }
		
		/**
		 * Shows a non-cancelable spinner on the UI thread before the removal starts. It stays up
		 * until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			crossProgressDialog = new ProgressDialog(HomeActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			crossProgressDialog.setMessage("Please wait...");
			crossProgressDialog.setCancelable(false);
			crossProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			crossProgressDialog.show();
		}
	}
	
	/**
	 * Adds one "SYMBOL:MARKET" entry off the UI thread. It returns true only when the entry was
	 * actually appended, and only then does onPostExecute refresh the list and subscribe again.
	 */
	private class AddScripTask extends AsyncTask<Void, Void, Boolean>
	{
		String scripSymbol, scripMarket;
		
		private AddScripTask(String symbol, String market)
		{
			scripSymbol = symbol;
			scripMarket = market;
		}

		/**
		 * The 50-entry cap is checked here as well as in onAddScripButtonClick, because onStart's
		 * queued profile symbols reach this task without the button's check. Warnings are posted
		 * with runOnUiThread because this method runs on a pool thread.
		 */
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			Thread.currentThread().setName("Add User Scrip = " + scripSymbol + " , Market = " + scripMarket);
			
			SessionUtils.logDebug("Add User Scrip = " + scripSymbol + " , Market = " + scripMarket);
			
			if(AppState.userScrips.size() < 50)
			{
				// Duplicates are found by the exact combined string. "ABC:REG" and "ABC:FUT"
				// therefore count as two separate entries.
				if(!AppState.userScrips.contains(scripSymbol+":"+scripMarket))
				{
					AppState.userScrips.add(scripSymbol+":"+scripMarket);
					// Placeholder quote record for the new scrip. The symbol goes to setDate and
					// the market to setTime, as processMarketFeed does with feed fields 0 and 1,
					// so a record exists in tickDB before the first feed reply.
					TickRecord defaultRec = new TickRecord();
					defaultRec.setDate(scripSymbol);
		
					if(AppState.scripsByCodeName.get(scripSymbol+":"+scripMarket) != null)
					{
						defaultRec.setTime(scripMarket);
						defaultRec.setSymbol(AppState.scripsByCodeName.get(scripSymbol+":"+scripMarket).getCategory());
					}
					else
					{
						// If the symbol is not listed in scripsByCodeName but is in pmexSymbols,
						// the market is replaced by "FUT" and the name is left empty. Otherwise
						// the record is marked "Invalid Scrip".
						if(AppState.pmexSymbols.contains(scripSymbol))
						{
							defaultRec.setSymbol("");
							defaultRec.setTime("FUT");
						}
						else
						{
							defaultRec.setTime(scripMarket);
							defaultRec.setSymbol("Invalid Scrip");
						}
					}
					
					// Profile database
					if(AppState.userScrips.size() > 0)
						databaseHelper.saveUserScrips(AppState.userId, AppState.userScrips.toString());
					else
						databaseHelper.saveUserScrips(AppState.userId, "");
					
					// Stored under getTimeText(). A later feed quote for the same scrip overwrites
					// this record and uses it as the previous record when setting the change
					// states.
					AppState.tickDB.put(defaultRec.getTimeText(), defaultRec);
					return true;
				}
				else
				{
					// Duplicate case: scrolls to the row that already holds the entry and shows a
					// warning.
					runOnUiThread(new Runnable()
			        {
						@Override
						public void run()
						{
							scripListView.setSelection(AppState.userScrips.indexOf(scripSymbol+":"+scripMarket));
							toastMessage.setText(scripSymbol+" already exists in Profile!");
							warningToast.show();
						}
			        });

					return false;
				}
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						toastMessage.setText("You can't add more than 50 scrips!");
						warningToast.show();
					}
				});
				return false;
			}
		}
		
		/**
		 * Runs on the UI thread, and only acts when doInBackground appended an entry. It refreshes
		 * the rows, keeps the scroll offset, and then sends the grown list as the subscription.
		 */
		@Override
        protected void onPostExecute(final Boolean isAdded)
		{
            super.onPostExecute(isAdded);
            
            if(isAdded)
            {
                runOnUiThread(new Runnable()
    	        {
    				@Override
    				public void run()
    				{
                        scripAdapter.updateScrips(AppState.userScrips);
                        scripAdapter.notifyDataSetChanged();
                        
                        int index = scripListView.getFirstVisiblePosition();
                    	View v = scripListView.getChildAt(0);
                    	int top = (v == null) ? 0 : v.getTop();
                    	scripListView.setSelectionFromTop(index, top);
    				}
    	        });
            
            	SessionUtils.logDebug("Home Activity  AddUserScrip()  Subscribe call");
            	subscribeFeed();
            	SessionUtils.logDebug("subscribeCall -> LoadUserScrip");
            }
        }
	}
	
	/**
	 * Fills AppState.userScrips when the screen first starts. It first uses the saved list. If no
	 * saved list is found, it asks the server for top movers and lets DefaultScripCallback seed
	 * the list.
	 */
	private class LoadScripsTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Posts the adapter reattach first. The market-status strings and the scrip list are then
		 * read from the database on this pool thread.
		 */
		@Override
		protected Void doInBackground(Void... params) 
		{
			try
			{
				Thread.currentThread().setName("Loading User Scrip From Database");
				
				// The list view is only touched on the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Captures the scroll position before refreshScripAdapter resets the
						// adapter. Because this runnable already runs on the UI thread,
						// refreshScripAdapter's own runOnUiThread runs at once, so setAdapter
						// happens before the position is restored.
						int index = scripListView.getFirstVisiblePosition();
						View v = scripListView.getChildAt(0);
						int top = (v == null) ? 0 : v.getTop();

						refreshScripAdapter();
						
						scripListView.setSelectionFromTop(index, top);
					}
				});
				
				// The status strings are loaded from the database only if either one is still
				// null, so values already in AppState are not overwritten.
				if(AppState.marketStatusFirst == null || AppState.marketStatusSecond == null)
				{
					StringPair marketStatusStrings = databaseHelper.getMarketStatusStrings(AppState.userId); 
					AppState.marketStatusFirst = marketStatusStrings.getFirst();
					AppState.marketStatusSecond = marketStatusStrings.getSecond();
				}
				
				// The saved text is split on ';', and each piece not already present is appended
				// in order. Example: "ABC:REG;DEF:FUT" adds "ABC:REG" and "DEF:FUT". Saved text
				// with no ';' at all, including the "" written when the list was emptied, goes to
				// the top-movers request instead.
				String savedScrips = databaseHelper.getUserScrips(AppState.userId);
				if(savedScrips.contains(";"))
				{
					String[] splitScrips = savedScrips.split(";");
					for(int i = 0; i < splitScrips.length; i++)
					{
						if(!AppState.userScrips.contains(splitScrips[i]))
							AppState.userScrips.add(splitScrips[i]);
					}

					SessionUtils.logDebug("This is the database retrieval of the scrip: " + AppState.userScrips.toString());

					scripAdapter.updateScrips(AppState.userScrips);
					
					if(AppState.userScrips.size() > 0)
					{
						SessionUtils.logDebug("subscribeCall -> LoadUserScrip");
						subscribeFeed();
					}
				}
				else
				{
					// Requests the 10 volume leaders. DefaultScripCallback takes up to three of
					// them as the user's first scrips.
					AsyncTask<String, String, String> defaultScripRequest = new HttpCallTask(getApplicationContext(), new DefaultScripCallback());

			        Calendar c = Calendar.getInstance();
			        Date currentTime = c.getTime();
			        
			        // Date.toString() of the current time, URL-encoded. The same value goes into
			        // the "abc" parameter of the other requests, so each request URL differs from
			        // the one before.
			        String timeText = currentTime.toString();
			        String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
			        String fromActivity = URLEncoder.encode("HomeActivityTopMoversServlet", "UTF-8");

			        String query = "&identifier=TopMoversForm&count=10&type=VolumeLeaders&date="+URLEncoder.encode(timeText,"UTF-8");
			        String topMoversURL = AppConfig.baseUrl+"TopMoversServlet?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionID+ query;
			        defaultScripRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,topMoversURL);
				}
			}
			catch (Exception e)
			{
				SessionUtils.logException(e);
			}
			
			return null;
		}
		
		
		/**
		 * Marks loading done even if doInBackground caught an exception, and before any top-movers
		 * reply arrives. onStart will not run this task again while the process lives.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			userScripsLoaded = true;
		}
		
	}
	
	
	//****************************************************************************************
	//************************************** End AsyncTask ************************************
	//******************************************************************************************
	
	
	//***************************************************************************************
	//************************************** Runnables **************************************
	//***************************************************************************************
	private class MessageTimerTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread every MESSAGE_DISPLAY_INTERVAL, starting at once. Each tick
		 * removes at most one message, the last one in the list, and shows it in the toast.
		 * Example: queued messages [a, b, c] are shown as c, then b, then a over three ticks.
		 */
		public void run()
		{
			try
			{
				Thread.currentThread().setName("Message Display Timer Task");
				
				if (AppState.systemLogMessages.size() > 0)
				{
					final LogEntry entry = AppState.systemLogMessages.remove(AppState.systemLogMessages.size()-1);
					
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							toastMessage.setText(entry.getMessage());
							warningToast.show();
						}
					});
				}
			} 
			catch (Exception e)
			{
				SessionUtils.logException(e);
			}
		}
	};
	
	/**
	 * Market-feed poll, posted on marketHandler and so run on the UI thread. It only builds the
	 * request URL and starts the HTTP task on the thread pool. The next poll is scheduled by
	 * MarketFeedCallback or processMarketFeed, not here.
	 */
	private class MarketWatchTask implements Runnable
	{
        public void run()
        {
			// Renames whichever thread the handler runs this on.
			Thread.currentThread().setName("Market Watch Task");
			
			SessionUtils.logDebug("Home Activity Market Watch Task");
	        AsyncTask<String, String, String> marketFeedRequest = new HttpCallTask(getApplicationContext(), new MarketFeedCallback());
			
			try
			{
				Calendar c = Calendar.getInstance();
		        Date currentTime = c.getTime();
		        String timeText = currentTime.toString();
		        String encodedTime = URLEncoder.encode(timeText, "UTF-8");
				
		        String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
		        String fromActivityString = URLEncoder.encode("HomeActivityMarketFeed", "UTF-8");
		        
		        SessionUtils.logDebug("Home Activity MarketWatchTimer()");
		        
		        // Type=Recieve asks for the latest quotes of the subscribed scrips. The session id
		        // and time are URL-encoded, while userid and usercode are appended as they are.
		        String marketFeed = AppConfig.baseUrl+"feed?FromActivity=" + fromActivityString 
		        		+ "&SESSION_ID=" + sessionID
						+ "&userid=" + AppState.userId
						+ "&usercode=" + AppState.userCode 
						+ "&Type=Recieve&Action=&abc=" + encodedTime;

		        marketFeedRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, marketFeed);
		        
				SessionUtils.logDebug("Market Feed Runnable : Home Activity: ");
			}
			catch (Exception e)
			{
				// If building or starting the request throws, no callback runs, so no further
				// market poll is posted until onResume posts one.
				SessionUtils.logException(e);
			}
        }
	}
//*******************************************************************************************
//************************************** End Runnables **************************************
//*******************************************************************************************
	
	private class IndicesTask implements Runnable
    {
        /**
         * Indices poll, posted on indicesHandler. It builds the ExStatsFeed URL and starts the
         * request on the thread pool. IndicesCallback or parseIndices posts the next run.
         */
        public void run()
        {
        	Thread.currentThread().setName("Indices Runnable");
        	SessionUtils.logDebug("Home Activity IndicesRunnable");
        	
        	AsyncTask<String, String, String> indicesRequest = new HttpCallTask(getApplicationContext(), new IndicesCallback());

			try
			{
				String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String timeText = Calendar.getInstance().getTime().toString();
				String encodedTime = URLEncoder.encode(timeText, "UTF-8");

				String indicesFeed = AppConfig.baseUrl+"ExStatsFeed?FromActivity=HomeActivityExStatsFeed&SESSION_ID="+sessionID+"&abc="+encodedTime;
				
				indicesRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, indicesFeed);
			}
			catch(Exception e)
			{
				SessionUtils.logException(e);
			}
        }
    };
    
    /**
     * Seeds an empty watch list from the top-movers reply that LoadScripsTask requests.
     */
    private class DefaultScripCallback implements ResponseCallback
	{
    	/**
    	 * Entries are separated by '|' and fields by ';'. Only entries 0 to 2 are read, and only
    	 * those with a ';' after position 0. Field 0 becomes the symbol, and its market comes from
    	 * SessionUtils.getSecurityType. Example: "ABC;..|DEF;..|GHI;..|JKL;.." adds ABC, DEF and
    	 * GHI and ignores JKL. Each added entry refreshes the rows and sends a subscription, so up
    	 * to three subscriptions go out in a row. The list is not saved to the database here.
    	 */
    	@Override
		public String onResult(String result)
		{
			if(result.indexOf("|") > 0)
			{
				String [] values = result.split("\\|", -1);

				for(int i = 0; i < (values.length) && i <= 2; i++)
				{
					if(values[i].indexOf(";") > 0)
					{
						String [] scripFields = values[i].split("\\;", -1);

						String scripSymbol = scripFields[0]+":"+SessionUtils.getSecurityType(scripFields[0]);
						
						if (!AppState.userScrips.contains(scripSymbol))
							AppState.userScrips.add(scripSymbol);
						scripAdapter.updateScrips(AppState.userScrips);
						if(AppState.userScrips.size() > 0)
						{
							SessionUtils.logDebug("subscribeCall -> DefaultScripCallResultProcess");
							subscribeFeed();
						}
					}
				}
			}
			return null;
		}
	}
	
    private class IndicesCallback implements ResponseCallback
    {
		/**
		 * The reply is compared as a whole, ignoring case. The five error words each repost the
		 * indices poll after INDICES_TIMER_INTERVAL, "logout" ends the session, and anything else
		 * is parsed. parseIndices posts the next poll itself, but only if it reaches its end. An
		 * exception thrown while parsing is caught below, and then no further indices poll is
		 * posted.
		 */
		@Override
		public String onResult(String result)
		{
			SessionUtils.logDebug("Indices:: " + result);
			
			try
			{
				if(result.equalsIgnoreCase("NoInterNet"))
				{
					SessionUtils.logDebug("IndicesCallResultProcess in Home Activity Some Error");
					
					indicesHandler.removeCallbacks(indicesRunnable);
			        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("ClientProtocolException"))
				{
					SessionUtils.logDebug("IndicesCallResultProcess in Home Activity Some Error");
					
					indicesHandler.removeCallbacks(indicesRunnable);
			        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("IOException"))
				{
					SessionUtils.logDebug("IndicesCallResultProcess in Home Activity Some Error");
					
					indicesHandler.removeCallbacks(indicesRunnable);
			        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("Exception"))
				{
					SessionUtils.logDebug("IndicesCallResultProcess in Home Activity Some Error");
					
					indicesHandler.removeCallbacks(indicesRunnable);
			        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("ENDUP"))
				{
					SessionUtils.logDebug("IndicesCallResultProcess in Home Activity Some Error");
					
					indicesHandler.removeCallbacks(indicesRunnable);
			        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("logout"))
				{
					SessionUtils.logDebug("IndicesCallResultProcess in Home Activity logout");
					
					logout();
				}
				else
				{
					parseIndices(result);
				}
			}
			catch (Exception e)
			{
				SessionUtils.logException(e);
			}
			return null;
		}
    }
    
    private class MarketFeedCallback implements ResponseCallback
    {
		/**
		 * Handles the reply the same way as IndicesCallback, but with marketHandler and
		 * MARKET_WATCH_TIMER_INTERVAL. A quote reply is parsed on a new thread, and
		 * processMarketFeed is synchronized, so overlapping replies are processed one at a time.
		 */
		@Override
		public String onResult(final String result)
		{
			SessionUtils.logDebug("Feed:: " + result);
			
			try
			{
				if(result.equalsIgnoreCase("NoInterNet"))
				{
					SessionUtils.logDebug("MarketFeedCallResultProcess in Home Activity Some Error");
					marketHandler.removeCallbacks(marketWatchRunnable);
				    marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("ClientProtocolException"))
				{
					SessionUtils.logDebug("MarketFeedCallResultProcess in Home Activity Some Error");
					marketHandler.removeCallbacks(marketWatchRunnable);
				    marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("IOException"))
				{
					SessionUtils.logDebug("MarketFeedCallResultProcess in Home Activity Some Error");
					marketHandler.removeCallbacks(marketWatchRunnable);
				    marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("Exception"))
				{
					SessionUtils.logDebug("MarketFeedCallResultProcess in Home Activity Some Error");
					marketHandler.removeCallbacks(marketWatchRunnable);
				    marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("ENDUP"))
				{
					SessionUtils.logDebug("MarketFeedCallResultProcess in Home Activity Some Error");
					marketHandler.removeCallbacks(marketWatchRunnable);
				    marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_TIMER_INTERVAL);
				}
				else if(result.equalsIgnoreCase("logout"))
				{
					SessionUtils.logDebug("MarketFeedCallResultProcess in Home Activity logout");

					logout();
				}
				else
				{
					Thread marketWatchThread = new Thread(new Runnable() 
					{
					    public void run()
					    {
					    	processMarketFeed(result);
					    }
					});

				    marketWatchThread.start();
				}
			}
			catch (Exception e)
			{
				SessionUtils.logException(e);
			}
				
			return null;
		}
    }
    
	private class SubscribeCallback implements ResponseCallback
    {
		/**
		 * Error replies to a subscription are only logged and are not retried. The next
		 * subscribeFeed call sends the whole list again. A normal reply only updates the market
		 * status through processSubscribeFeed.
		 */
		@Override
		public String onResult(String result)
		{
			SessionUtils.logDebug("SubscribeCallResultProcess:: " + result);

			String message = "";
			
			if(result.equalsIgnoreCase("NoInterNet"))
				message = "SubscribeCallResultProcess NoInterNet";
			else if(result.equalsIgnoreCase("ClientProtocolException"))
				message = "SubscribeCallResultProcess ClientProtocolException";
			else if(result.equalsIgnoreCase("IOException"))
				message = "SubscribeCallResultProcess IOException";
			else if(result.equalsIgnoreCase("Exception"))
				message = "SubscribeCallResultProcess Exception";
			else if(result.equalsIgnoreCase("ENDUP"))
				message = "SubscribeCallResultProcess ENDUP";
			else if(result.equalsIgnoreCase("logout"))
			{
				logout();
				return null;
			}
			else
			{
				processSubscribeFeed(result);
				return null;
			}

			SessionUtils.logDebug(message);
			
			return null;
		}
	}
	
    private class SaveScripCallback implements ResponseCallback 
    {
        /**
         * Used for the LogOut request. Whatever the reply says, the current watch list is written
         * to the database once the request completes.
         */
        @Override
		public String onResult(String result)
        {
        	try
        	{
        		if(AppState.userScrips.size() > 0)
        			databaseHelper.saveUserScrips(AppState.userId, AppState.userScrips.toString());
        		else
        			databaseHelper.saveUserScrips(AppState.userId, "");
        	}
        	catch (Exception e)
        	{
        		SessionUtils.logException(e);
        	}
        	
        	return null;
        }
    }
    
    
    //***************************************************************************************
    //************************************** Indices Parser *********************************
    //***************************************************************************************
    private void parseIndices(String result)
    {
    	// Reads the first four '$'-separated parts of the reply. In each part, the text after the
    	// first '^' holds ';' fields. Fields 0 to 6 go to IndexQuote, field 10 is the volume and
    	// field 11 the value. A reply with fewer than four parts throws before the next poll is
    	// posted and before the display refresh. A reply that contains ENDUP anywhere returns here
    	// without posting the next poll.
    	if(result.contains("ENDUP"))
			SessionUtils.logDebug("indicesProcess Logout");
		else
		{
			/* Indices are separated by $ */
			feedParts = result.split("\\$");


			if(feedParts.length > 0)
			{
				String feed = feedParts[0];
				String [] values = feed.split("\\^");
				String [] detialedValues = values[1].split(";");
				// Worked numbers: field 10 "123456789" gives 123.456789, which rounds to 123.46
				// and displays as "123.46m". Field 11 "9876543210" gives 9876.54321, which becomes
				// "9,876.54m" after priceDigit. Field 1 "41234.5" becomes "41,234.50".
				double volumeMillions = (Double.parseDouble((detialedValues[10]))/1000000);
				double priceMillions = (Double.parseDouble(detialedValues[11])/1000000);

				String roundedVolume = volumeMillions + "";
				String roundedPrice= priceMillions + "";

				roundedVolume = String.valueOf(roundDecimal((Double.parseDouble((roundedVolume))), 2))+"m";
				roundedPrice = String.valueOf(roundDecimal((Double.parseDouble((roundedPrice))), 2));
				
				/*Now format all the double values*/
				DecimalFormat signPriceDigit = new DecimalFormat("##,##0.00");
				DecimalFormat priceDigit = new DecimalFormat("#,##0.00");

				double formatValue = Double.parseDouble(roundedPrice);
				roundedPrice = priceDigit.format(formatValue) + "m";

				formatValue = Double.parseDouble(detialedValues[1]);
				detialedValues[1] = signPriceDigit.format(formatValue);

				IndexQuote indexQuote1 = new IndexQuote(detialedValues[0], detialedValues[1], detialedValues[2], detialedValues[3], detialedValues[4],
						detialedValues[5], detialedValues[6], roundedVolume, roundedPrice);
				// Keyed by getIndexName(). refreshIndexDisplay looks up "KSE100", "KSE30", "KMI30" and
				// "ALLSHR", so the names in the feed must match those keys exactly.
				AppState.indexQuotes.put(indexQuote1.getIndexName(), indexQuote1);
				
				// Parts 1 to 3 repeat the exact steps used for part 0. Any change to the field
				// layout has to be made in all four blocks.
				feed = feedParts[1];
				values = feed.split("\\^");
				detialedValues = values[1].split(";");
				volumeMillions = (Double.parseDouble((detialedValues[10]))/1000000);
				priceMillions = (Double.parseDouble(detialedValues[11])/1000000);

				roundedVolume = volumeMillions + "";
				roundedPrice= priceMillions + "";

				roundedVolume = String.valueOf(roundDecimal((Double.parseDouble((roundedVolume))), 2))+"m";
				roundedPrice = String.valueOf(roundDecimal((Double.parseDouble((roundedPrice))), 2));
				formatValue = Double.parseDouble(roundedPrice);
				roundedPrice = priceDigit.format(formatValue) + "m";

				formatValue = Double.parseDouble(detialedValues[1]);
				detialedValues[1] = signPriceDigit.format(formatValue);

				IndexQuote indexQuote2 = new IndexQuote(detialedValues[0], detialedValues[1], detialedValues[2], detialedValues[3], detialedValues[4],
						detialedValues[5], detialedValues[6], roundedVolume, roundedPrice);
				AppState.indexQuotes.put(indexQuote2.getIndexName(), indexQuote2);

				feed = feedParts[2];
				values = feed.split("\\^");
				detialedValues = values[1].split(";");
				volumeMillions = (Double.parseDouble((detialedValues[10]))/1000000);
				priceMillions = (Double.parseDouble(detialedValues[11])/1000000);

				roundedVolume = volumeMillions + "";
				roundedPrice= priceMillions + "";

				roundedVolume = String.valueOf(roundDecimal((Double.parseDouble((roundedVolume))), 2))+"m";
				roundedPrice = String.valueOf(roundDecimal((Double.parseDouble((roundedPrice))), 2));
				formatValue = Double.parseDouble(roundedPrice);
				roundedPrice = priceDigit.format(formatValue) + "m";

				formatValue = Double.parseDouble(detialedValues[1]);
				detialedValues[1] = signPriceDigit.format(formatValue);


				IndexQuote indexQuote3 = new IndexQuote(detialedValues[0], detialedValues[1], detialedValues[2], detialedValues[3], detialedValues[4],
						detialedValues[5], detialedValues[6], roundedVolume, roundedPrice);
				AppState.indexQuotes.put(indexQuote3.getIndexName(), indexQuote3);


				feed = feedParts[3];
				values = feed.split("\\^");
				detialedValues = values[1].split(";");
				volumeMillions = (Double.parseDouble((detialedValues[10]))/1000000);
				priceMillions = (Double.parseDouble(detialedValues[11])/1000000);

				roundedVolume = volumeMillions + "";
				roundedPrice= priceMillions + "";

				roundedVolume = String.valueOf(roundDecimal((Double.parseDouble((roundedVolume))), 2))+"m";
				roundedPrice = String.valueOf(roundDecimal((Double.parseDouble((roundedPrice))), 2));
				formatValue = Double.parseDouble(roundedPrice);
				roundedPrice = priceDigit.format(formatValue) + "m";

				formatValue = Double.parseDouble(detialedValues[1]);
				detialedValues[1] = signPriceDigit.format(formatValue);


				IndexQuote indexQuote4 = new IndexQuote(detialedValues[0], detialedValues[1], detialedValues[2], detialedValues[3], detialedValues[4],
						detialedValues[5], detialedValues[6], roundedVolume, roundedPrice);
				AppState.indexQuotes.put(indexQuote4.getIndexName(), indexQuote4);
			}
			
			// Posted only after all four parts parsed. The display refresh then runs on the UI
			// thread, because this method may be called off it.
			indicesHandler.removeCallbacks(indicesRunnable);
	        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
	        
			runOnUiThread(new Runnable()
	        {
				@Override
				public void run()
				{
					refreshIndexDisplay();
				}
	        });
		}
    }
    
    
    /**
     * Each call starts its own AddScripTask on the thread pool, so several adds can run at the
     * same time.
     */
    private void addUserScrip(String symbol, String market)
	{
		AddScripTask addScripTask = new AddScripTask(symbol, market);
		addScripTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Synchronized on the activity, so the threads MarketFeedCallback starts parse one reply at a
     * time. The reply is "quotes%status". The status text comes after the first '%'. The quotes
     * come after the first '*' of the text before it, separated by "||", with ';' fields. A reply
     * without '%' or '*' throws at the array index. The catch logs it, the next market poll is not
     * posted, and the status label below is still refreshed.
     */
    private synchronized void processMarketFeed(String result)
    {
        String [] values;
        int j;

        try
        {
            if (result.contains("ENDUP"))
	        {
                SessionUtils.logDebug("marketFeedProcess ENDUP");
            }
            else
            {
                if(result.length() > 0)
                {
                    if(result.contains("MKT-FEED"))
	               	{
                        values = result.split("\\%");
                        if(values.length > 0)
                        {
	                    	// "Pre-Open" is tested before "Open" because "Pre-Open" also contains
	                    	// "Open". Reversing the two tests would show Pre-Open as Open. "RDY"
	                    	// maps to "Closed". Status text that matches none of the words leaves
	                    	// AppState.marketStatus as it was.
	                    	if (values[1].contains("Closed"))
	                    		AppState.marketStatus = "Closed";
	                    	else if (values[1].contains("Pre-Open"))
	                    		AppState.marketStatus = "Pre-Open";
	                    	else if (values[1].contains("Open"))
	                    		AppState.marketStatus = "Open";
	                    	else if (values[1].contains("OHO"))
	                    		AppState.marketStatus = "OHO";
	                    	else if (values[1].contains("OHP"))
	                    		AppState.marketStatus = "OHP";
	                    	else if(values[1].contains("RDY"))
	                    		AppState.marketStatus = "Closed";
		                    
	                    	String[] detail = values[0].split("\\*");
	                		values = detail[1].split("\\|\\|");
	                		/* Stocks are separated by || */
	                		
	                		for (j = 0; j < values.length; j++)
	                        {
	                            // Field layout: 0 symbol, 1 market, 2 volume, 3 open, 4 close, 5
	                            // trade count, 6 note, 7 market, 8 high, 9 label, 10 low, 11
	                            // status, 12 change, 13 average, 14 spread, 15 buy volume, 16 sell
	                            // volume, 17 cumulative volume, 18 bid, 19 ask.
	                            String[] detailedValues = values[j].split(";");
	                            TickRecord record = new TickRecord();
	                            TickRecord previousRecord = new TickRecord();
	                            // scripsByCodeName is keyed "SYMBOL:MARKET", the same form as the entries
	                            // in AppState.userScrips.
	                            String symbolKey = detailedValues[0] + ":" + detailedValues[1];

	                            // Known symbols take their display name from scripsByCodeName. Symbols in
	                            // pmexSymbols get an empty name and market "FUT", and anything
	                            // else is marked "Invalid Scrip". AddScripTask applies the same
	                            // three rules to its placeholder record.
	                            if (AppState.scripsByCodeName.get(symbolKey) != null) 
	                            {
	                                record.setTime(detailedValues[1]);
	                                record.setSymbol(AppState.scripsByCodeName.get(symbolKey).getCategory());
	                            } 
	                            else if (AppState.pmexSymbols.contains(detailedValues[0])) 
	                            {
									record.setSymbol("");
	                                record.setTime("FUT");
	                            } 
	                            else 
	                            {
	                                record.setTime(detailedValues[1]);
	                                record.setSymbol("Invalid Scrip");
	                            }
	                            record.setDate(detailedValues[0]);
	                            // A numeric field that fails to parse, or is missing, is logged
	                            // and left at its TickRecord default, and the quote is still
	                            // stored. The string fields 6, 7, 9 and 11 have no guard, so a
	                            // quote with fewer than 12 fields throws to the outer catch and
	                            // ends the whole reply.
	                            try 
	                            {
									record.setVolume(Long.parseLong(detailedValues[2]));
								} 
	                            catch (Exception e) 
	                            {
	                            	SessionUtils.logException(e);
								}
	                            try 
	                            {
									record.setOpen(Double.parseDouble(detailedValues[3]));
								} 
	                            catch (Exception e) 
	                            {
									SessionUtils.logException(e);
								}
	                            try 
	                            {
									record.setClose(Double.parseDouble(detailedValues[4]));

								} 
	                            catch (Exception e) 
	                            {
	                            	SessionUtils.logException(e);
								}
	                            try 
	                            {
									if (detailedValues[5].trim().length() > 0)
	                                    record.setTradeCount(Long.parseLong(detailedValues[5]));
								} 
	                            catch (Exception e) 
	                            {
									SessionUtils.logException(e);
								}
	                            record.setNote(detailedValues[6]);
	                            record.setMarket(detailedValues[7]);
		                       	try
	                            {
			                    	record.setHigh(Double.parseDouble(detailedValues[8]));
	                            }
	                            catch (Exception e)
	                            {
	                            	SessionUtils.logException(e);
	                            }
	                            record.setLabel(detailedValues[9]);
		                       	try
	                            {
	                             	record.setLow(Double.parseDouble(detailedValues[10]));
	                            }
	                            catch (Exception e)
	                            {
	                            	SessionUtils.logException(e);
	                            }
		                        record.setStatus(detailedValues[11]);
	                            try 
	                            {
									record.setChange(Double.parseDouble(detailedValues[12]));
								} 
	                            catch (Exception e) 
	                            {
									SessionUtils.logException(e);
								}
	                            try 
	                            {
									record.setAverage(Double.parseDouble(detailedValues[13]));
								} 
	                            catch (Exception e) 
	                            {
	                            	SessionUtils.logException(e);
								}
	                            try 
	                            {
									record.setSpread(Double.parseDouble(detailedValues[14]));
								} 
	                            catch (Exception e) 
	                            {
	                            	SessionUtils.logException(e);
								}
	                            try 
	                            {
									record.setBuyVolume(Long.parseLong(detailedValues[15]));
								} 
	                            catch (Exception e) 
	                            {
									SessionUtils.logException(e);
								}
	                            try 
	                            {
	                            	record.setSellVolume(Long.parseLong(detailedValues[16]));
								} 
	                            catch (Exception e) 
	                            {
									SessionUtils.logException(e);
								}
	                            try 
	                            {
									record.setCumulativeVolume(Long.parseLong(detailedValues[17]));
								} 
	                            catch (Exception e)
	                            {
									SessionUtils.logException(e);
								}
	                            try 
	                            {
	                            	record.setBid(Double.parseDouble(detailedValues[18]));
								} 
	                            catch (Exception e) 
	                            {
	                            	SessionUtils.logException(e);
								}
	                            try
	                            {
									record.setAsk(Double.parseDouble(detailedValues[19]));

								}
	                            catch (Exception e)
	                            {
	                            	SessionUtils.logException(e);
								}

	                            // Compare with the previous record to mark each value as higher, lower or unchanged
                            	if(AppState.tickDB.get(record.getTimeText()) != null)
                            	{
                            		// The change states are paired as: openStatus from open,
                            		// highStatus from close, lowStatus from volume, and
                            		// closeStatus from trade count. Example: a previous close of
                            		// 10.5 and a new close of 10.7 give highStatus HIGH. If either
                            		// value is NaN, all three comparisons are false and that state
                            		// keeps its default.
                            		previousRecord = AppState.tickDB.get(record.getTimeText());
								
                            		if (previousRecord.getOpen() < record.getOpen())
                            		{
                            			record.openStatus = ChangeState.HIGH;
                            		}
		                           	else	if (previousRecord.getOpen() > record.getOpen())
		                           	{
		                           		record.openStatus = ChangeState.LOW;
		                           	}
		                           	else	if (previousRecord.getOpen() == record.getOpen())
		                           	{
		                           		record.openStatus = ChangeState.UNCHANGED;
		                           	}
		                           			                           	
		                           	if (previousRecord.getClose() < record.getClose())
		                           	{
		                           		record.highStatus = ChangeState.HIGH;
		                           	}
		                           	else    if (previousRecord.getClose() > record.getClose())
		                           	{
		                           		record.highStatus = ChangeState.LOW;
		                           	}
		                           	else	if (previousRecord.getClose() == record.getClose())
		                           	{
		                           		record.highStatus = ChangeState.UNCHANGED;
		                           	}
	
		                           	if(previousRecord.getVolume() < record.getVolume())
		                           	{	          
		                           		record.lowStatus = ChangeState.HIGH;
		                           	}			                           	
		                           	else 	if (previousRecord.getVolume() > record.getVolume())
		                           	{
		                           		record.lowStatus = ChangeState.LOW;
		                           	}			                           	
		                           	else	if (previousRecord.getVolume() == record.getVolume())
		                           	{
		                           		record.lowStatus = ChangeState.UNCHANGED;
		                           	}
		                           			                           	
		                           	if (previousRecord.getTradeCount() < record.getTradeCount())
		                           	{
		                           		record.closeStatus = ChangeState.HIGH;
		                           	}			                           	
		                           	else	if (previousRecord.getTradeCount() > record.getTradeCount())
		                           	{
		                           		record.closeStatus = ChangeState.LOW;
		                           	}			                           	
		                           	else	if (previousRecord.getTradeCount() == record.getTradeCount())
		                           	{
		                           		record.closeStatus = ChangeState.UNCHANGED;
		                           	}
		                        }
		                        else
		                        {
		                        	// A scrip with no earlier record has nothing to compare
		                        	// against, so all four states start UNCHANGED.
		                        	record.openStatus =  ChangeState.UNCHANGED;
		                        	record.highStatus =  ChangeState.UNCHANGED;
		                        	record.lowStatus =  ChangeState.UNCHANGED;
		                        	record.closeStatus =  ChangeState.UNCHANGED;
		                        }
	
		                       	// Replaces the previous record, so the next reply is compared
		                       	// against this one.
		                       	AppState.tickDB.put(record.getTimeText(), record);
	                        }// for Loop
	                        
	                        runOnUiThread(new Runnable()
	                        {
								@Override
								public void run()
								{
									scripAdapter.updateScrips(AppState.userScrips);
								}
	                        });
	                    }
	                }
	            }
	            // Posted for any reply without ENDUP, including an empty reply or one without
	            // MKT-FEED, as long as nothing above threw.
	            marketHandler.removeCallbacks(marketWatchRunnable);
	            marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_TIMER_INTERVAL);

	        }
	        }
	        catch(Exception e) 
	        {
	        	SessionUtils.logException(e);
	        }
	        
	        // Runs after every call, whether parsing succeeded or not. It keeps the list's scroll
	        // offset and redraws the status label with the same mapping as onResume: pink for
	        // Closed and RDY, green for the open states, and white with the raw text for anything
	        // else.
	        runOnUiThread(new Runnable()
	        {
				@Override
				public void run()
				{
					int index = scripListView.getFirstVisiblePosition();
					View v = scripListView.getChildAt(0);
					int top = (v == null) ? 0 : v.getTop();
					scripListView.setSelectionFromTop(index, top);

					if(AppState.marketStatus.contains("Closed"))
	    			{
	    				marketStatusText.setText("Closed");
			    		marketStatusText.setTextColor(getResources().getColor(R.color.pink));
	    			}
	    			else if (AppState.marketStatus.contains("Pre-Open"))
	    			{
		    			marketStatusText.setText("Pre-Open");
		    			marketStatusText.setTextColor(getResources().getColor(R.color.green));
	    			}
	    			else if (AppState.marketStatus.contains("Open"))
	    			{
		    			marketStatusText.setText("Open");
		    			marketStatusText.setTextColor(getResources().getColor(R.color.green));
	    			}
	    			else if (AppState.marketStatus.contains("OHO"))
	    			{
		    			marketStatusText.setText("OHO");
		    			marketStatusText.setTextColor(getResources().getColor(R.color.green));
	    			}
	    			else if (AppState.marketStatus.contains("OHP"))
	    			{
		    			marketStatusText.setText("OHP");
		    			marketStatusText.setTextColor(getResources().getColor(R.color.green));
	    			}
	    			else{
		    			if (AppState.marketStatus.contains("RDY"))
		    			{
		    				marketStatusText.setText("Closed");
			    			marketStatusText.setTextColor(getResources().getColor(R.color.pink));
	    				}
	    				else
	    				{
		    				marketStatusText.setText(AppState.marketStatus);
		    				marketStatusText.setTextColor(getResources().getColor(R.color.white));
	    				}
		    		}
				}
	        });
    }

    /**
     * Maps the spinner label to its quote key, for example "KSE 100" to "KSE100". A change
     * containing '-' shows the down arrow and pink text with the minus removed, so "-12.34"
     * displays as "12.34". The market volume always comes from "ALLSHR", whatever index is chosen.
     * An empty map shows zeros. A label that matches none of the four keeps the KSE100 quote and
     * leaves the arrow unchanged.
     */
    private void refreshIndexDisplay()
    {
    	String selectedIndice = indexSpinner.getSelectedItem().toString();
		
		selectedIndex = AppState.indexQuotes.get("KSE100");
		
		if(AppState.indexQuotes.size() > 0)
		{
			if(selectedIndice.equalsIgnoreCase("KSE 100"))
			{
				selectedIndex = AppState.indexQuotes.get("KSE100");
				if(selectedIndex.getChange().contains("-"))
				{
					upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(selectedIndex.getChange().replace("-", ""));
				}
				else
				{
					upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(selectedIndex.getChange());
				}
			}
			else if(selectedIndice.equalsIgnoreCase("KSE 30"))
			{
				selectedIndex = AppState.indexQuotes.get("KSE30");
				if(selectedIndex.getChange().contains("-"))
				{
					upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(selectedIndex.getChange().replace("-", ""));
				}
				else
				{
					upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(selectedIndex.getChange());
				}
			}
			else if(selectedIndice.equalsIgnoreCase("KMI 30"))
			{
				selectedIndex = AppState.indexQuotes.get("KMI30");
				if(selectedIndex.getChange().contains("-"))
				{
					upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChangeText.setTextColor(getResources().getColor(R.color.pink));
					indexChangeText.setText(selectedIndex.getChange().replace("-", ""));
				}
				else
				{
					upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChangeText.setTextColor(getResources().getColor(R.color.green));
					indexChangeText.setText(selectedIndex.getChange());
				}
			}
			else
			{
				if(selectedIndice.equalsIgnoreCase("ALL SHR"))
				{
					selectedIndex = AppState.indexQuotes.get("ALLSHR");
					if(selectedIndex.getChange().contains("-"))
					{
						upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
						indexChangeText.setTextColor(getResources().getColor(R.color.pink));
						indexChangeText.setText(selectedIndex.getChange().replace("-", ""));
					}
					else
					{
						upDownImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
						indexChangeText.setTextColor(getResources().getColor(R.color.green));
						indexChangeText.setText(selectedIndex.getChange());
					}
				}
			}
	
			indexValueText.setText(selectedIndex.getIndexValue());
			marketVolumeText.setText(AppState.indexQuotes.get("ALLSHR").getMarketVolume());
		}
		else
		{
			indexValueText.setText("0.00");
			indexChangeText.setText("0.00");
			marketVolumeText.setText("0.00m");
		}
    }
    
    /**
     * Only the market status is taken from a subscription reply, using the same word order as
     * processMarketFeed, so "Pre-Open" is matched before "Open". The status label itself is
     * redrawn later, by processMarketFeed or onResume.
     */
    private void processSubscribeFeed(String result)
	{
    	if(result.contains("ENDUP"))
			SessionUtils.logDebug("subscribeProcess Logout");
		else
		{
			if(result.contains("Closed"))
    			AppState.marketStatus = "Closed";
    		else if (result.contains("Pre-Open"))
    			AppState.marketStatus = "Pre-Open";
    		else if (result.contains("Open"))
    			AppState.marketStatus = "Open";
    		else if (result.contains("OHO"))
    			AppState.marketStatus = "OHO";
    		else if (result.contains("OHP"))
    			AppState.marketStatus = "OHP";
    		else if(result.contains("RDY"))
    			AppState.marketStatus = "Closed";
		}
	}
    
    /**
     * Stops only the message timer. The poll handlers are cleared by onPause and onStop.
     */
    private void closeAllTimers()
	{	
    	SessionUtils.logDebug("Home Activity -> closeAllTimer()");
    	closeMessageTimer();
	}
    
	/**
	 * cancel stops future runs, and purge drops the cancelled tasks from the queue. Setting the
	 * field to null lets onResume tell that a new Timer is needed, and a second call does nothing.
	 */
	private void closeMessageTimer()
	{
		try
		{
			SessionUtils.logDebug("closeMessageDisplayTimer");
			if(messageTimer != null)
			{
				messageTimer.cancel();
				messageTimer.purge();
				messageTimer = null;
			}
		} 
		catch (Exception e)
		{
			SessionUtils.logException(e);
		}
	}
    
    /**
     * Dismisses any dialog left from earlier and builds a new non-cancelable spinner tied to this
     * activity. It does not show the dialog; onOrderClick does.
     */
    private void prepareProgressDialog()
	{
		if(loadingDialog != null)
		{
			if(loadingDialog.isShowing())
				loadingDialog.dismiss();

			loadingDialog = null;
		}

		loadingDialog = new ProgressDialog(HomeActivity.this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		loadingDialog.setMessage("Please wait...");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);
	}
    
	/**
	 * Sends the LogOut request on the thread pool. When it completes, SaveScripCallback writes the
	 * current list to the database.
	 */
	private void logoutFromServer()
	{
		SessionUtils.logDebug("Logout -> logoutFromServer");
	
		AsyncTask<String, String, String> logoutTask = new HttpCallTask(this, new SaveScripCallback());
		
		try 
		{
			Calendar c = Calendar.getInstance();
			Date currentTime = c.getTime();
			String timeText = currentTime.toString();
			String encodedTime = URLEncoder.encode(timeText, "UTF-8");
				
			String logoutURL = AppConfig.baseUrl
					+"LogOut?"
					+ "date="+encodedTime
					+"&userid="+AppState.userId
					+"&SESSION_ID="+AppState.sessionId;

			logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,logoutURL);
		} 
		catch (Exception e) 
		{
			SessionUtils.logException(e);
		}
	}
	
	/**
	 * Rounds half up with Math.round. Example: 123.456789 with 2 places becomes 12345.6789, rounds
	 * to 12346, and returns 123.46. A negative number of places throws IllegalArgumentException.
	 */
	public double roundDecimal(double value, final int decimalPlace)
	{
	    if (decimalPlace < 0) throw new IllegalArgumentException();

	    double factor = (long) Math.pow(10.0, decimalPlace);
	    double rounded = Math.round(value * factor);
	    return rounded / factor;
	}  
	
	/**
	 * Reattaching the adapter rebuilds the rows from the start. Callers that care about scroll
	 * position save it before this call and restore it after.
	 */
	private void refreshScripAdapter()
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				scripListView.setAdapter(scripAdapter);
			}
		});
	}
	
	/**
	 * The TreeSet merges the scrip keys and the contract-future keys, drops duplicates and sorts
	 * them. Because the input threshold is 1, suggestions appear after one typed character.
	 */
	private void populateSearchSuggestions()
	{
		//Suggestions adapter to fill the autocompleteTextView all regular scrips
        Set<String> scripSymbolsSet = new TreeSet<String>();
        scripSymbolsSet.addAll(AppState.scripKeys);
        scripSymbolsSet.addAll(AppState.contractFutureKeys);
        
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, R.layout.my_auto_search_list_item, new ArrayList<String>(scripSymbolsSet));
		scripSearchInput.setAdapter(mArrayAdapter);
	}
	
	/**
	 * Sends the whole current list as "MKT-FEED|" plus userScrips.toString(), URL-encoded, with
	 * Type=Subscribe. Each call replaces the server's list rather than adding to it. It is called
	 * after adds and removes, after seeding, and on every onResume.
	 */
	private void subscribeFeed()
	{
		try 
		{
			AsyncTask<String, String, String> subscribeScrips = new HttpCallTask(getApplicationContext(), new SubscribeCallback());
			
			Calendar c = Calendar.getInstance();
			Date currentTime = c.getTime();
			String action = "MKT-FEED|"+AppState.userScrips.toString();
			
			String encodedAction = URLEncoder.encode(action, "UTF-8");
			String encodedTime = URLEncoder.encode(currentTime.toString(), "UTF-8");
			String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = URLEncoder.encode("HomeActivitySubscribeFeed", "UTF-8");

			String requestURL = AppConfig.baseUrl
					+ "feed?FromActivity=" + fromActivity
					+ "&SESSION_ID=" + sessionID 
					+ "&userid=" + AppState.userId 
					+ "&usercode=" + AppState.userCode 
					+ "&Type=Subscribe&Action=" + encodedAction 
					+ "&abc=" + encodedTime;
			
			// One at a time, in the order they were made, so the list the server keeps is the last
			// one made (DefaultScripCallback and onStart's queued picks send several in a row).
			subscribeScrips.execute(requestURL);
			SessionUtils.logDebug("Subscribe Call : Home Activity: ");
		}
		catch(Exception e)
		{
			SessionUtils.logException(e);
		}
	}
	
    //***********************************************************************************************
    //*********************************** Over-ridden Methods ***************************************
    //***********************************************************************************************
    
    @Override
	public void onBackPressed()
	{
		// Back does nothing on this screen, whether it comes from the key handler or from the
		// framework.
		return;
	}
    
    @Override
    public void logout()
    {
    	// Stops the message timer first, so no queued message replaces the expiry toast. It then
    	// tells the server, starts LoginActivity and finishes this screen. Finishing leads to
    	// onPause and onStop, which remove the pending polls.
    	closeAllTimers();
    	SessionUtils.logDebug("Home Activity Logout");
    	
    	toastMessage.setText("Your Session has been expired.");
		warningToast.show();
		
		logoutFromServer();
		
		Intent startLoginActivity = new Intent(appContext, LoginActivity.class);
		// The intent is started through the base context rather than an Activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK in that case.
		startLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(startLoginActivity);
		activity.finish();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // Wires up the views, the toast and the database, then starts the session ping and records
        // the session date. Loading scrips and starting polls are left to onStart and onResume.
        super.onCreate(savedInstanceState);
        
        SessionUtils.logDebug("Home Activity onCreate()");
        
        setContentView(R.layout.activity_home);
        
        scripAdapter = new ScripListAdapter(this);
        
        //To enable web access on the main thread on API levels above 9
        if (android.os.Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        //************************************************************************************************
        //*********************************** To get context of HomeActivity *****************************
        //************************************************************************************************
        activity = this;
        appContext = getBaseContext();
        //*****************************************************
        
        //*********************************************************************
		// ************** Sets up the GUI for warning toast ************
		//*********************************************************************
		LayoutInflater toastInflater = getLayoutInflater();
		
		// The toast's layout is inflated once and reused. Callers change only its text view before
		// showing it.
		View toastWarning = toastInflater.inflate(R.layout.toast_warning, (ViewGroup)findViewById(R.id.toast_layout_root));
		toastMessage = (TextView) toastWarning.findViewById(R.id.toastText);
		toastMessage.setText("Your Session has been expired!");
		
		//Setting up warningToast on the screen
		warningToast = new Toast(this);
		warningToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		warningToast.setDuration(Toast.LENGTH_SHORT);
		warningToast.setView(toastWarning);
		//**********************************************************************
		
        //***********************************************************************
        //***************************** Ticker Components *********************************
        //**********************************************************************
		setupIndexSpinner();
        
		nameText = (TextView)findViewById(R.id.name);
		
		indexValueText = (TextView)findViewById(R.id.indexValue);
        indexChangeText = (TextView)findViewById(R.id.indexChange);
        marketVolumeText = (TextView)findViewById(R.id.marketVolume);
        
        marketStatusText = (AutoResizeTextView)findViewById(R.id.marketStatus);
        
        searchImage = (ImageView)findViewById(R.id.srch);
        upDownImage = (ImageView)findViewById(R.id.upDown);
    	scripSearchInput = (AutoCompleteTextView)findViewById(R.id.autoCompleteSearch);//Used for adding scrips
		
	    //ListView showing the scrips added by the user
    	scripListView = (ListView) findViewById(android.R.id.list);
	    scripSearchInput.setThreshold(1);
	    scripSearchInput.setFocusable(true);
	    scripSearchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    
	    databaseHelper = new AccountStore(getApplicationContext());

		nameText.setText(AppState.userId);
		
		// Flag shared through AppState that this screen has been created.
		AppState.homeActivityRunning = true;
		
		// The session ping starts only while AppState.sessionInvalid is false.
		if(!AppState.sessionInvalid)
		{
			//Starts up the sessionHandler handler with a delay
	        sessionHandler.postDelayed(new PingPongRunnable(activity, HomeActivity.this, sessionHandler), AppConfig.PING_PONG_INTERVAL);
		}
		
		prepareProgressDialog();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	    // Saves today's date as month/day/year, with two-digit month and day.
	    AppState.lastSessionDate = dateFormat.format(Calendar.getInstance().getTime());
    }

    // Initialize the contents of the Activity's standard options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Inflates the home menu. Returning true lets the menu be shown.
    	SessionUtils.logDebug("Home Activity onCreateOptionsMenu()");
    	
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Each tap starts its own RemoveScripTask for the tapped row's position.
     */
    public void onCrossClick(View view)
	{
    	SessionUtils.logDebug("This is Cross Click Event!!!");
    	RemoveScripTask removeScripTask = new RemoveScripTask(view);
    	removeScripTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// The first press (repeat count 0) calls the no-op onBackPressed. The event still goes to
    	// super.onKeyDown, and the framework's back handling also reaches the same no-op.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
    		if (event.getRepeatCount() == 0)
	    	{
    			onBackPressed();
	    	}
    	}
	    return super.onKeyDown(keyCode, event);
	}

    //Event handler for the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The settings item is consumed without doing anything. Settings are opened by
        // onSettingBtnClick instead.
        int id = item.getItemId();
        if (id == R.id.action_settings) 
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens OrderActivity for the tapped row's scrip. Example: the entry "ABC:REG" passes Scrip
     * "ABC" and Market "REG". An entry without ':' makes index 1 throw. The catch logs it, and by
     * then the loading dialog is already showing.
     */
    public void onOrderClick(View view)
	{
		try
		{
			SessionUtils.logDebug("This is Order Click Event!!!");
			
			prepareProgressDialog();
			loadingDialog.show();
			
			Intent newOrderActivity = new Intent(HomeActivity.this, OrderActivity.class);
			
			int position = scripListView.getPositionForView(view);
			String symbolMarket = AppState.userScrips.get(position);
			
			newOrderActivity.putExtra("Scrip", symbolMarket.split("\\:", -1)[0]);
			newOrderActivity.putExtra("Market", symbolMarket.split("\\:", -1)[1]);
			
			startActivity(newOrderActivity);
		}
		catch (Exception e) 
		{
			SessionUtils.logException(e);
		}
    }
    
    @Override
	protected void onPause()
	{
	    // Removes both pending polls so no requests go out while the screen is paused. onResume
	    // posts them again. The message timer keeps running until onResume replaces it.
	    super.onPause();
	    
	    SessionUtils.logDebug("Home Activity onPause()");
	    
	    indicesHandler.removeCallbacks(indicesRunnable);
	    marketHandler.removeCallbacks(marketWatchRunnable);
	}
    
    @Override
	protected void onResume()
	{
	    // Restarts everything paused in onPause. It shows the tab bar, records this as the current
	    // activity, rebuilds the suggestions from the latest keys, replaces the message timer,
	    // subscribes again, and posts both polls after their start delays. The status label is
	    // drawn from the stored status with the same mapping as processMarketFeed.
	    super.onResume();
	    
	    MainTabActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
		
		SessionUtils.logDebug("Home Activity  onResume()");
		AppState.currentActivity = this;
		
		populateSearchSuggestions();
		
		// Closes the message timer
		closeMessageTimer();

        //Creates a new message timer instance
        messageTimer = new Timer();
		
		// Here we schedule the messageTimerTask to execute at every MESSAGE_DISPLAY_INTERVAL
        messageTimer.scheduleAtFixedRate(new MessageTimerTask(), 0, AppConfig.MESSAGE_DISPLAY_INTERVAL);
        
        SessionUtils.logDebug("Home Activity  onResume()  Subscribe call");
        subscribeFeed();
        
	    // removeCallbacks before each post keeps a single pending run even if a reschedule from an
	    // earlier reply is still queued.
	    indicesHandler.removeCallbacks(indicesRunnable);
        indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_START_DELAY);
        
        marketHandler.removeCallbacks(marketWatchRunnable);
    	marketHandler.postDelayed(marketWatchRunnable, AppConfig.MARKET_WATCH_START_DELAY);

    	if(AppState.marketStatus.contains("Closed"))
		{
			marketStatusText.setText("Closed");
    		marketStatusText.setTextColor(getResources().getColor(R.color.pink));
		}
		else if (AppState.marketStatus.contains("Pre-Open"))
		{
			marketStatusText.setText("Pre-Open");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		}
		else if (AppState.marketStatus.contains("Open"))
		{
			marketStatusText.setText("Open");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		}
		else if (AppState.marketStatus.contains("OHO"))
		{
			marketStatusText.setText("OHO");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		}
		else if (AppState.marketStatus.contains("OHP"))
		{
			marketStatusText.setText("OHP");
			marketStatusText.setTextColor(getResources().getColor(R.color.green));
		}
		else{
			if (AppState.marketStatus.contains("RDY"))
			{
				marketStatusText.setText("Closed");
    			marketStatusText.setTextColor(getResources().getColor(R.color.pink));
			}
			else
			{
				marketStatusText.setText(AppState.marketStatus);
				marketStatusText.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}
    
    /**
     * Opens SettingsActivity.
     */
    public void onSettingBtnClick(View view)
	{
        Intent intent = new Intent(HomeActivity.this,SettingsActivity.class);
        startActivity(intent);

    }
    
    @Override
	protected void onStart()
	{
	    // The search icon opens the scrip browser. Scrips picked there come back through
	    // AppState.profileSymbols and are added below.
	    super.onStart();
	    
	    SessionUtils.logDebug("Home Activity onStart()");
	    
		searchImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeActivity.this,ScripTabsFragmentActivity.class);
				startActivity(intent);
			}
		});
		
		// The database is loaded only the first time in the process. Later starts just reattach
		// the adapter and refresh the rows from the list already in memory.
		if (!userScripsLoaded)
		{
			new LoadScripsTask().execute();
			SessionUtils.logDebug("User Profile loading from DB");
		}
		else
		{
			refreshScripAdapter();
			scripAdapter.updateScrips(AppState.userScrips);
		}

		// Each queued symbol's getCode() is used as the symbol and getName() as the market. Each
		// one starts its own AddScripTask. The queue is cleared right after the tasks are started,
		// so a symbol is not added twice on the next onStart.
		if(AppState.profileSymbols.size() > 0)
		{
			for(SymbolInfo symbol : AppState.profileSymbols)
			{
				addUserScrip(symbol.getCode(), symbol.getName());
			}

			AppState.profileSymbols.clear();
		}
	}
    
    @Override
	protected void onStop()
	{
	    super.onStop();
	    // Same clearing as onPause, so no polls remain queued while the screen is stopped.
	    indicesHandler.removeCallbacks(indicesRunnable);
	    marketHandler.removeCallbacks(marketWatchRunnable);
	}

    public void onAddScripButtonClick(View view)
	{
    	// Reads the trimmed search text. Empty input is ignored. The toast text is set before the
    	// task runs, so AddScripTask's duplicate or cap warning can replace it once it runs.
    	String scripName = scripSearchInput.getText().toString().trim();

		if(scripName.length() > 0)
		{
			if(AppState.userScrips.size() < 50)
			{
				// Plain input gets market "FUT" if it is in pmexSymbols, otherwise the type from
				// SessionUtils.getSecurityType. "SYM:MKT" input uses the text on either side of
				// the first ':', so "ABC:" yields an empty market.
				if(!scripName.contains(":"))
				{
					toastMessage.setText(scripName+" added to your Profile!");
					addUserScrip(scripName, AppState.pmexSymbols.contains(scripName) ? "FUT" : SessionUtils.getSecurityType(scripName));
				}
				else
				{
					String [] scripNameParts = scripName.split("\\:", -1);
					String scripSymbol = scripNameParts[0];
					String scripMarket = scripNameParts[1];
					toastMessage.setText(scripSymbol+" added to your Profile!");
					addUserScrip(scripSymbol, scripMarket);
				}
			}
			else
				toastMessage.setText("You can't add more than 50 scrips!");

			warningToast.show();

			// Clears the search box after each attempt, whether the scrip was added or the cap was
			// hit.
			if (scripSearchInput.length() > 0)
				TextKeyListener.clear(scripSearchInput.getText());
		}
	}
	//***********************************************************************************************
    //*********************************** End Over-ridden Methods ***************************************
    //***********************************************************************************************
    
    public void setupIndexSpinner()
    {
    	// The four labels must match the strings refreshIndexDisplay compares, ignoring case. A
    	// label added here also needs its own branch there.
    	indexSpinner = (Spinner) findViewById(R.id.spinnerIndex);
    	
    	// Create an ArrayAdapter using the string list and a default spinner layout
        List<String> list = new ArrayList<String>();
        list.add("KSE 100");
        list.add("KSE 30");
        list.add("KMI 30");
        list.add("ALL SHR");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        // Apply the adapter to the spinner
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        indexSpinner.setAdapter(dataAdapter);
        
	    indexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // Colours the spinner's shown view (child 0) orange and redraws the ticker for the new
            // choice. A missing quote or a missing child throws, and the catch only logs it.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
				try
				{
					TextView tv = (TextView) parent.getChildAt(0);
		            tv.setTextColor(getResources().getColor(R.color.orange));

					refreshIndexDisplay();
				}
				catch (Exception e)
				{
					SessionUtils.logException(e);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
        });
    }
}
