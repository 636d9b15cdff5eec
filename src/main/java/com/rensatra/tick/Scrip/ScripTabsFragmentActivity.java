/*
 * Runs the scrip screen as a TabHost whose tabs swap fragments inside the realtabcontent
 * container, and reloads the shared scrip and contract data on demand. setupTabs records a TabInfo
 * for each tab in mapTabInfo and selects the first tab. After that, onTabChanged detaches the
 * previous tab's fragment and attaches the new one, creating it on the first visit. The refresh
 * button runs ScripLoadTask, which rebuilds the AppState scrip collections and the local store.
 * When contracts are enabled, its completion sends a request whose ContractResultCallback starts
 * ContractLoadTask to rebuild the contract collections. The single progressDialog field is reused
 * across these stages, and whichever stage ends the chain dismisses it.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import app.adapter.SymbolListAdapter;
import app.model.ReportRecord;
import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Component.TabInfo;
import com.rensatra.tick.Component.TabViewFactory;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.SessionUtils;
import com.rensatra.tick.Util.ResponseCallback;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScripTabsFragmentActivity extends Activity implements TabHost.OnTabChangeListener {
	
	/**
	 * One dialog shared by the scrip reload, the contract request and the contract load; each
	 * onPreExecute of ScripLoadTask replaces it.
	 */
	ProgressDialog progressDialog;
	Toast sessionToast;
	
  /**
   * Maps a tab tag such as "Tab2" to its TabInfo; onTabChanged casts the raw values back to
   * TabInfo.
   */
  HashMap mapTabInfo = new HashMap();
  /**
   * The tab whose fragment is currently attached; it stays null until the first onTabChanged call.
   */
  TabInfo mLastTab = null;
 
  
  /**
   * Static so other classes in the package, such as MarketListFragment, can reach the tab widget.
   */
  public static TabHost tabHost;
  SymbolListAdapter scripAdapter;

  private void setupTabs(Bundle savedInstanceState) {
	  tabHost = (TabHost) findViewById(android.R.id.tabhost);
	  tabHost.setup();
    TabInfo tabInfo = null;
    // With contracts enabled a fourth "Contract" tab is added, and the four titles are set to text
    // size 9.
    if(AppConfig.contractEnabled) {
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab1").setIndicator("All"), (tabInfo = new TabInfo( "Tab1", ScripFragment.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);

		  	//For Market
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab2").setIndicator("Market"), (tabInfo = new TabInfo("Tab2", MarketListFragment.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);
		  	
		  	//For Sector
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab3").setIndicator("Sector"), (tabInfo = new TabInfo("Tab3", SectorFragment.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);
		    
		  	//For Contract
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab4").setIndicator("Contract"), (tabInfo = new TabInfo("Tab4", ContractActivity.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);		   
		    
		    for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
		        TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		        tv.setTextSize(9);
		    }  
    }else {
    
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab1").setIndicator("All"), (tabInfo = new TabInfo( "Tab1", ScripFragment.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);

		  	//For Market
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab2").setIndicator("Market"), (tabInfo = new TabInfo("Tab2", MarketListFragment.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);
		  	
		  	//For Sector
		    this.attachTab(this, tabHost, tabHost.newTabSpec("Tab3").setIndicator("Sector"), (tabInfo = new TabInfo("Tab3", SectorFragment.class, savedInstanceState)));
		    this.mapTabInfo.put(tabInfo.label, tabInfo);
    }
    //Manually Start the First Tab
    this.onTabChanged("Tab1");
    tabHost.setOnTabChangedListener(this);
    for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
    {
        View tabview = tabHost.getTabWidget().getChildAt(i);
        TextView tv = (TextView) tabview.findViewById(android.R.id.title);
     
        // Only tab views that have a title view get the selector background.
        if ( tv != null)
        {
            tabview.setBackgroundResource(R.drawable.tab_selector);
        }
    }
  }

  /**
   * Each tab gets placeholder content from TabViewFactory, while the real fragment is managed
   * separately by onTabChanged. A fragment found under the tab's tag, such as one restored from
   * saved state, is detached so that no tab starts out shown. executePendingTransactions applies
   * the detach before the tab is added.
   */
  private void attachTab( ScripTabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo ) {
	  // Attach a Tab view factory to the spec
    tabSpec.setContent(new TabViewFactory(activity));
    String tag = tabSpec.getTag();
 
    // Check to see if we already have a fragment for this tab, probably from a previously saved state.  If so, deactivate it, because our initial state is that a tab isn't shown.
    tabInfo.content = activity.getFragmentManager().findFragmentByTag(tag);
    if ( tabInfo.content != null && !tabInfo.content.isDetached()) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.detach(tabInfo.content);
        ft.commit();
        activity.getFragmentManager().executePendingTransactions();
    }
 
    tabHost.addTab(tabSpec);
  }
  
  @Override
  public void onBackPressed() {	// Prevent default back press to killed the app.
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scrip_tabs_fragment);
    setupTabs(savedInstanceState);
    // The listener is registered by now, so restoring the saved tab also attaches its fragment.
    if ( savedInstanceState != null ) {
    	ScripTabsFragmentActivity.tabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); 
    }
    ImageButton back = (ImageButton) findViewById(R.id.back);
	ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
	    back.setOnClickListener(new View.OnClickListener() {
	      public void onClick( View v ) {
	    	  finish();
	      }
	    });
	    refresh.setOnClickListener(new View.OnClickListener() {
		      public void onClick( View v ) {
		    	  new ScripLoadTask().execute();
		      }
		    });
	   
	    // Session Manager
		sessionToast = Toast.makeText(ScripTabsFragmentActivity.this, "Your Session has been expired!", Toast.LENGTH_LONG);
		sessionToast.setGravity(Gravity.CENTER, 0, 0);
  }
 
   
  
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event ) {
      // Handle Back Press key
      if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
          onBackPressed();
      }
   
      return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onSaveInstanceState( Bundle outState ) {
    // Saves the tag of the current tab under "tab" so onCreate can select it again.
    outState.putString("tab", ScripTabsFragmentActivity.tabHost.getCurrentTabTag());
    super.onSaveInstanceState(outState);
  }

	@Override
	public void onTabChanged( String tag ) {
		try {
		SessionUtils.logDebug(tag);
		TabInfo newTab = (TabInfo) this.mapTabInfo.get(tag);
		// Selecting the tab that is already attached does nothing.
		if ( mLastTab != newTab ) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if ( mLastTab != null ) {
				if ( mLastTab.content != null ) {
					ft.detach(mLastTab.content);
				}
			}
			if ( newTab != null ) {
				// On a first visit the fragment is built from the TabInfo class and arguments and
				// added under its label, which equals the tab tag; attachTab looks it up by that
				// tag after a recreation. Later visits reattach the same instance.
				if ( newTab.content == null ) {
					newTab.content = Fragment.instantiate(this, newTab.activityClass.getName(), newTab.arguments);
					ft.add(R.id.realtabcontent, newTab.content, newTab.label);
				} else {
					ft.attach(newTab.content);
				}
			}
			mLastTab = newTab;
			ft.commit();
			// Applies the transaction immediately instead of waiting for the main loop.
			getFragmentManager().executePendingTransactions();
		}
		} catch (Exception e) {
			// A failure is printed; if it occurs before mLastTab is assigned, the previous tab is
			// still recorded as current.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Task to reload the scrip list.
	 */
	private class ScripLoadTask extends AsyncTask<Void, Void, Void> {
	   
	   // Do the long-running work in here
	   protected Void doInBackground( Void... params ) {
		  Thread.currentThread().setName("Loading All Scrip if not loaded");
		  new HttpHelper();	
		  try {
			  AccountStore store = new AccountStore(getApplicationContext()); 
			  String loadDate = store.getLoadDate("scrip");
			  // An empty stored date makes the store initialise its load dates, after which the
			  // date is read again.
			  if(loadDate.isEmpty()) {
				   store.initLoadDates();
				   loadDate = store.getLoadDate("scrip");
				}
			  // Encoding is needed because the saved date contains a space and colons, as in
			  // "2020-01-02 10:20:30.400" from the format used below.
			  loadDate = URLEncoder.encode(loadDate,"UTF-8");
	    	  String response = HttpHelper.fetch(AppConfig.baseUrl + "ScripServlet?ScripLoadDateTime="+loadDate+"&IsReLoad=true");
	    	  // A response containing "ENDUP" leaves every cache, the store and the saved load
	    	  // date unchanged.
	    	  if(!response.contains("ENDUP")) {
	    	    JSONArray json = new JSONArray(response);
			  	// All six collections and the stored scrips are cleared first, so the reload
			  	// replaces the data instead of merging with it.
			  	AppState.scripCodes.clear();
			  	AppState.scripKeys.clear();
			  	AppState.allScrips.clear();
			  	AppState.scripsByCodeName.clear();
			  	AppState.scripsByMarket.clear();
			  	AppState.scripsBySector.clear();
			  	store.clearScrips();
				
				for(int i=0; i<json.length(); i++){		
					JSONObject scripObject = json.getJSONObject(i);
					String market = scripObject.getString("market");
					String code = scripObject.getString("symbol");
					String name = scripObject.getString("symbolName");
					String sector = scripObject.getString("sectorName");
					
					// ODL rows from the server are skipped. Instead, each REG row also produces an
					// ODL entry below, so "ABC" in REG yields the keys "ABC:REG" and "ABC:ODL".
					if(!market.equalsIgnoreCase("ODL")) {
					// In SymbolInfo the name field holds the market, category holds the symbol
					// name and description holds the sector.
					SymbolInfo symbol = new SymbolInfo();
					symbol.setName(market);
					symbol.setCode(code);
					symbol.setCategory(name);
					symbol.setDescription(sector);
					store.insertScrip(market, code, name, sector);
					AppState.allScrips.add(symbol);
					AppState.scripCodes.add(symbol.getCode());
					// Keys take the form "code:market", for example "ABC:REG".
					AppState.scripKeys.add(symbol.getCode()+":"+symbol.getName());
					
					// scripsByMarket is keyed by market (the value in name), and scripsBySector is
					// keyed by sector (the value in description).
					if(AppState.scripsByMarket.containsKey(symbol.getName())){
						AppState.scripsByMarket.get(symbol.getName()).add(symbol);
					}else {
						ArrayList<SymbolInfo> tempList = new ArrayList<SymbolInfo>();
						tempList.add(symbol);
						AppState.scripsByMarket.put(symbol.getName(), tempList);
					}	  
					if(AppState.scripsBySector.containsKey(symbol.getDescription())){
						AppState.scripsBySector.get(symbol.getDescription()).add(symbol);
					}else {
						ArrayList<SymbolInfo> tempList = new ArrayList<SymbolInfo>();
						tempList.add(symbol);
						AppState.scripsBySector.put(symbol.getDescription(), tempList);
					}	 
					AppState.scripsByCodeName.put(symbol.getCodeName(), symbol);	
					}
					// The copy differs from the REG entry only in its market, which is "ODL", and
					// it is indexed in the same collections and the store.
					if(market.equalsIgnoreCase("REG")) {
						SymbolInfo symbol = new SymbolInfo();
						symbol.setName("ODL");
						symbol.setCode(code);
						symbol.setCategory(name);
						symbol.setDescription(sector);
						store.insertScrip("ODL", code, name, sector);
						AppState.allScrips.add(symbol);
						AppState.scripCodes.add(symbol.getCode());
						AppState.scripKeys.add(symbol.getCode()+":"+symbol.getName());
						
						if(AppState.scripsByMarket.containsKey(symbol.getName())){
							AppState.scripsByMarket.get(symbol.getName()).add(symbol);
						}else {
							ArrayList<SymbolInfo> tempList = new ArrayList<SymbolInfo>();
							tempList.add(symbol);
							AppState.scripsByMarket.put(symbol.getName(), tempList);
						}	  
						if(AppState.scripsBySector.containsKey(symbol.getDescription())){
							AppState.scripsBySector.get(symbol.getDescription()).add(symbol);
						}else {
							ArrayList<SymbolInfo> tempList = new ArrayList<SymbolInfo>();
							tempList.add(symbol);
							AppState.scripsBySector.put(symbol.getDescription(), tempList);
						}	 
						AppState.scripsByCodeName.put(symbol.getCodeName(), symbol);	
						
					}
				}
				
				// The new load date is saved only after a non-"ENDUP" response has been parsed,
				// and the next reload sends it as ScripLoadDateTime.
				store.saveScripLoadDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			}
		  } catch (Exception e) {
			  SessionUtils.logException(e);
		  } 
		   
		   return null;
	   }
	   
	   // This is called when doInBackground() is finished
	   protected void onPostExecute( Void result ) {
		  super.onPostExecute(result);
		   // The dialog is dismissed here and then shown again if the contract reload follows.
		   if (progressDialog.isShowing()) {
			   progressDialog.dismiss();
		   }
		   
		   // Reload the contract by the flag. 
		    if(AppConfig.contractEnabled) {
		    	progressDialog.setMessage("Reloading Contract...");
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();   
				HttpCallTask contractLoadTask = new HttpCallTask(getApplicationContext(),new ContractResultCallback());
				contractLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.baseUrl + "PMEXContract");
		    }
		    
		   //Reset the Adapter
		   scripAdapter = new SymbolListAdapter(ScripTabsFragmentActivity.this, AppState.allScrips, "All");
		   scripAdapter.notifyDataSetChanged();
		}
	   
	   protected void onPreExecute() {
		    super.onPreExecute();
		    // A fresh dialog is made for each reload.
		    if (progressDialog != null) {
		        progressDialog = null;
		    }
		    progressDialog = new ProgressDialog(ScripTabsFragmentActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		    progressDialog.setCancelable(false);
			progressDialog.setMessage("Reloading Scrip...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();   
		}
	}
	
	/**
	 * Callback that starts loading the contracts unless the response reports an error.
	 */
	private class ContractResultCallback implements ResponseCallback {

		@Override
		public String onResult( String result ) {
			// Known error markers and "ENDUP" are compared case-insensitively and start no
			// contract load, so the dialog shown before the request is dismissed here.
			if (!(result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception"))) {
				if(!result.equalsIgnoreCase("ENDUP")) {
					new ContractLoadTask().execute(result);
					return null;
				}
			}
			progressDialog.dismiss();
			return null;
		}
	}
	
	private class ContractLoadTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground( String... params ) {
			Thread.currentThread().setName("Contract Loading");
			try {
			   // The expected format has rows separated by "|" and six fields per row separated by
			   // ";". A row with fewer than six fields throws, and the catch below ends the parse
			   // with only the rows read so far.
			   String data = params[0];
			   AccountStore store = new AccountStore(getApplicationContext());
			   // The collections and stored contracts are cleared before the "|" check, so a
			   // response without rows leaves them empty.
			   AppState.contracts.clear();
			   AppState.pmexSymbols.clear();
			   AppState.contractFutureKeys.clear();
			   store.clearContracts();
			  	
			   if (data.contains("|")) {
					// The limit of -1 keeps trailing empty rows and fields, and the ";" check then
					// skips the empty rows.
					String[] contractRows = data.split("\\|", -1);
					for (int row = 0; row < contractRows.length; row++) {
						if (contractRows[row].contains(";")) {
							String[] item = contractRows[row].split("\\;", -1);
							ReportRecord record = new ReportRecord();
							String  symbol = item[0];
							String name = item[1];
							String category = item[2];
							String type = item[3];
							String remark = item[4];
							String loadDate = item[5];
							
							record.setSymbol(symbol);
							record.setName(name);
							record.setCategory(category);
							record.setType(type);
							record.setRemark(remark);
							record.setRawDate(loadDate);
							store.insertContract(symbol, name, category, type, remark, loadDate);
							AppState.pmexSymbols.add(record.getSymbol());
							// Contract keys take the form "symbol:FUT".
							AppState.contractFutureKeys.add(record.getSymbol()+":FUT");
 							AppState.contracts.add(record);
						}
					}
						
					// The contract load date uses the day/month/year format and is saved only when
					// the response contained rows.
					store.saveContractLoadDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
			   }
		   } catch (Exception e) {
			   SessionUtils.logException(e);
		   }
		   return null;
		}
		
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
			 // This is the last stage of the reload chain, so the shared dialog is dismissed here.
			 if (progressDialog.isShowing()) {
				 progressDialog.dismiss();
			 }
		}
	}
}
