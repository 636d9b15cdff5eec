/*
 * Shows an account's outstanding-record log, fetched from a server 15 rows per page and filtered
 * on the device by side and scrip text. onResume picks the preferred account and calls reload,
 * which clears the shared record list, puts the 999999 "total unknown" sentinel back in
 * totalRecords and asks for page one. LogResponseHandler parses each reply into records, appends
 * them to the list and the scrip-name set, stores the total, then redraws either the filtered view
 * or the whole list. Scrolling to the list's end asks for the next page only once a reply has
 * replaced the sentinel, and changes to the spinners or scrip text re-run the filter or reload.
 */
package com.rensatra.tick.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.RecordAdapter;
import app.model.OutstandingRecord;
import app.model.StringPair;
import app.view.TitleHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class OutstandingLogActivity extends Activity implements
		AbsListView.OnScrollListener{

	private Toast warningToast;
	private TextView toastText;
	
	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	/**
	 * Item count (first visible plus visible) at which the list last reached its end, so onScroll
	 * asks for one page per new end position and not on every scroll event while at the bottom.
	 */
	private int lastScrollEnd;
	
	/**
	 * Every record parsed since the last reload, in arrival order; the filters only read it, and
	 * only reload clears it.
	 */
	private ArrayList<OutstandingRecord> list=new ArrayList<OutstandingRecord>();
	private Spinner accountSpinner,typeSpinner;
	private ArrayAdapter<String> adapter;
	
	private RecordAdapter listAdapter;
	private ListView listView;
	private TitleHolder footer=new TitleHolder();
	
	private AutoCompleteTextView scripInput;
	
	private HttpCallTask pageTask;
	
	private AccountStore sessionStore;
	
	/**
	 * 999999 means the total is not known yet; onScroll will not page while it holds, and a
	 * reply's "^" section replaces it.
	 */
	private double totalRecords=999999;
	
	/**
	 * Sorted, deduplicated scrip names from all parsed records, used as autocomplete suggestions.
	 */
	private TreeSet<String> instTreeSet=new TreeSet<String>();
	
	public OutstandingLogActivity()
	{
		new SessionUtils();
	}
	
	/**
	 * Nulling the field makes later calls do nothing and lets loadNextPage build a fresh dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
	
	/**
	 * Maps known failure codes to messages and shows any other string unchanged. The exact matches
	 * are tested before the contains("Exception") case, so "IOException" keeps its own message
	 * while any other name ending in Exception gets the generic one.
	 */
	private void showError(String result)
	{
		// An error ends the request, so its progress dialog goes first.
		dismissProgress();
		
		if(errorDialog!=null)
		{
			errorDialog.dismiss();
		}
		
		if(result.equalsIgnoreCase("NoInterNet"))
		{
			errorDialog.setMessage("You are not connected to Internet. Please try again later !");
		}else if(result.equalsIgnoreCase("ClientProtocolException"))
		{
			errorDialog.setMessage("Some error occurred. Please try again later !");
		}else if(result.equalsIgnoreCase("IOException"))
		{
			errorDialog.setMessage("Server is not responding. Please try again later !");
		}else if(result.contains("Exception"))
		{
			errorDialog.setMessage("Some exception occurred. Please try again later !");
		}else if(result.equalsIgnoreCase("ENDUP"))
		{
			errorDialog.setMessage("You are disconnected from server. Please re-login the App !");
		}else{
			errorDialog.setMessage(result);
		}	
		errorDialog.show();
	}
	
	/**
	 * The footer branch checks the full list, not the argument, so showing an empty list while
	 * records are held prints "0 of N Records.".
	 */
	private void showRecordCount(final ArrayList<OutstandingRecord> list)
	{
		this.listAdapter.setRecords(list);
		
		if(this.list.size()>0)
			this.footer.titleView.setText(AppState.countFormat.format(list.size())+" of "+AppState.countFormat.format(totalRecords)+" Records.");
		else
			this.footer.titleView.setText("0 Record.");
		
		this.runOnUiThread(new Runnable(){
			 @Override
			 public void run()
			 {
			 }});
	
		
	}
	
	/**
	 * Filters in two passes: side by spinner choice, then a case-insensitive substring match on
	 * scrip name. It does nothing while no records are held. Example: type "Buy" and side "B"
	 * gives "BUY".indexOf("B") = 0, kept; side "S" gives -1, dropped.
	 */
	private void filterRecords()
	{
		if(this.list.size()>0)
		{
			// Empties the shown rows first, so the footer reads "0 of N" until showRecords puts
			// the result in.
			showRecordCount(new ArrayList<OutstandingRecord>());
			
			ArrayList<OutstandingRecord> resultList=new ArrayList<OutstandingRecord>();
			
			
			String filter=this.scripInput.getText().toString();
			String type=this.typeSpinner.getSelectedItem().toString();
			
			ArrayList<OutstandingRecord> typeFilteredList=new ArrayList<OutstandingRecord>();
			
			if(type.equalsIgnoreCase("all"))
			{
				typeFilteredList.addAll(this.list);
			}else
			{
				OutstandingRecord record;
				for(int i=0;i<this.list.size();i++)
				{
					record=this.list.get(i);
					
					if(type.toUpperCase().indexOf((record.side.toUpperCase()))>=0)
					{
						typeFilteredList.add(record);
					}
				}
			}
			
			// A blank or all-whitespace filter keeps every row that passed the type filter.
			if(filter.trim().length()<=0)
			{
				resultList.addAll(typeFilteredList);
			}else
			{
				OutstandingRecord record;
				for(int i=0;i<typeFilteredList.size();i++)
				{
					record=typeFilteredList.get(i);
					if(record.scripName.toUpperCase().indexOf(filter.toUpperCase())>=0)
					{
				   		 resultList.add(record);
					}
				}				
			}
			showRecords(resultList);
		}
	}
	
	/**
	 * Builds a new adapter on the UI thread each time and writes the footer as result size against
	 * the server total.
	 */
	private void showRecords(final ArrayList<OutstandingRecord> result)
	{
		this.runOnUiThread(new Runnable(){
		 @Override
		 public void run()
		 {
			 
			 listAdapter=new RecordAdapter(getApplication());
			 listView.setAdapter(listAdapter);
			 
			 listAdapter.setRecords(result);
			 
			 if(list.size()>0)
			 {
				 footer.titleView.setText(AppState.countFormat.format(result.size())+" of "+AppState.countFormat.format(totalRecords)+" Records.");
			 }else
			 {
				 footer.titleView.setText("0 Record.");
			 }
		 }});
		
	}
	
	/**
	 * Works out the next page from the rows held. Example: total 40 gives ceil(40/15) = 3 pages;
	 * 30 rows held gives pageDone 2, so page 3 is asked for; 40 rows gives pageDone 3 and page 4 >
	 * 3 returns. With the 999999 sentinel and no rows, page 1 is asked for.
	 */
	private void loadNextPage()
	{
		int totalPages;
		int pageNo;
		double recordsSize;

		try
		{
			totalPages = (int) Math.ceil((totalRecords / new Double(15)));
			
			recordsSize=list.size();
			int pageDone=(int) Math.ceil(recordsSize/new Double(15));
			
			pageNo = pageDone + 1;
			if (totalPages < pageNo)
			{
				return;
			}
			
			// Any dialog still up is dropped before a new one is built, so only one shows at a
			// time.
			dismissProgress();
			
			createProgressDialog();
			progressDialog.show();
			
			// Setup Params
			String userId = URLEncoder.encode(AppState.userId,"UTF-8");
			String account = URLEncoder.encode(accountSpinner.getSelectedItem().toString(),"UTF-8");
			String sessionId=URLEncoder.encode(AppState.sessionId,"UTF-8");
			String from = URLEncoder.encode("OutstandingLog","UTF-8");
			// The page size sent must stay equal to the 15 used in the page math above, or page
			// numbers and row counts fall out of step.
			int recordSize=15;
			
			// Records Params
			String url =AppConfig.baseUrl+"LogsServletAndroid"
					+ "?FromActivity=" + from
					+ "&SESSION_ID="+ sessionId
					+ "&userid=" + userId
					+ "&acc="+ account
					+ "&logname="
					+ "outstanding"
					+ "&pageNo=" + pageNo
					+ "&recordSize="+ recordSize;
			
			// A request still pending is cancelled, so its late reply adds no rows to the list
			// cleared or paged since.
			if(pageTask!=null) pageTask.cancel(false);
			pageTask=new HttpCallTask(getApplicationContext(), new LogResponseHandler());
			pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });   
			
		}catch(Exception e)
		{
			// Errors here, including an empty account spinner whose getSelectedItem returns null,
			// end the request, so the dialog must go.
			dismissProgress();
			SessionUtils.logException(e);
		}
		
	}
	
	private void createProgressDialog()
	{
		// Not cancelable, so it stays up until dismissProgress runs after a reply or an error.
		progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
	}
	
	
	/**
	 * The list must be cleared and the sentinel restored before loadNextPage, or the page math
	 * would skip past page one.
	 */
	private void reload()
	{
		list.clear();
		this.totalRecords=999999;
		showRecordCount(list);
		
		loadNextPage();
	}
	
	
	private void setupListeners()
	{
		// Spinner listeners are attached through post, which runs them after work already queued
		// on the UI thread; account changes reload from the server, while type changes only
		// re-filter.
		this.accountSpinner.post(new Runnable(){

			@Override
			public void run() {
				accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
						onClickRefresh(null);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}  	
				});
				
				
			}});
		
	
		this.typeSpinner.post(new Runnable(){

			@Override
			public void run() {
				typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					@Override
					public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
						filterRecords();
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}  	
				});
				
			}});
		
		
		
		this.scripInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs once the text holds each change, from any keyboard, so the filter uses it.
				filterRecords();
			}
		});
		
		this.scripInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				filterRecords();
			}
		});
	
	}
	
	
	/**
	 * A new adapter is built from a snapshot of the sorted name set each time new rows arrive.
	 */
	private void refreshScripAdapter() {
		ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(
				OutstandingLogActivity.this, R.layout.my_auto_search_list_item,
				new ArrayList<String>(instTreeSet));
		scripInput.setAdapter(stringArrayAdapter);
	}
	
	@Override
	public void onBackPressed() {
		// Does nothing, so the back key does not close the screen; leaving goes through
		// onClickBack, which calls finish.
		return;
	}

   public void onClickBack(View view)
   {   
	   this.finish(); 
   }

   public void onClickRefresh(View view)
   {   
	   this.reload();
   }
	
	/**
	 * Sets up views, adapters, footer, toast and error dialog; no data is loaded here, as loading
	 * starts in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outstanding_log);
		
		accountSpinner=(Spinner)findViewById(R.id.spinnerAccount);
		this.scripInput=(AutoCompleteTextView)findViewById(R.id.autoCompleteScrip);
		typeSpinner=(Spinner)findViewById(R.id.spinnerType);
		
		this.listView=(ListView)findViewById(R.id.listView);
		
		this.scripInput.setThreshold(1);
		this.scripInput.setFocusable(true);
		
    	sessionStore=new AccountStore(getApplicationContext());
		
		List<String> spinnerList = new ArrayList<String>();
		for(StringPair client:AppState.accounts)
			spinnerList.add(client.getFirst());
		
		List<String> typeList=new ArrayList<String>();
		// "All" sits at position 0, which the reply handler's position > 0 test uses to tell that
		// no type filter is set.
		typeList.add("All");
		typeList.add("Buy");
		typeList.add("Sell");

		
		adapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default,spinnerList);
		adapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(adapter);

		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default,typeList);
		typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeAdapter);
		
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView=li.inflate (R.layout.record_count,null);
        
        footer.titleView=(TextView)footerView.findViewById(R.id.txtRecordCount);

        footer.titleView.setText("");
        
        footerView.setTag(this.footer);
        // The footer is added before the adapter is set, the order older ListView versions require
        // for footers.
        listView.addFooterView(footerView);   
		
    	/// Add Listeners
        this.setupListeners();
        
        // Create Adapter
    	listAdapter=new RecordAdapter(this);
    	this.listView.setAdapter(listAdapter);
    	
    	this.createProgressDialog();
    	
    	this.listView.setOnScrollListener(this);
		
		// Warning Toast
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_warning,(ViewGroup) findViewById(R.id.toast_layout_root));

		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");

		warningToast = new Toast(OutstandingLogActivity.this);
		warningToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		warningToast.setDuration(Toast.LENGTH_SHORT);
		warningToast.setView(layout);
		
	// Error Dialog
	errorDialog=new AlertDialog.Builder(OutstandingLogActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
	errorDialog.setMessage("");
	errorDialog.setButton("Ok",new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.outstanding_log, menu);
		return true;
	}
	

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        onBackPressed();
    }

    return super.onKeyDown(keyCode, event);
}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		AppState.currentActivity=OutstandingLogActivity.this;
	    String def=sessionStore.getPreferredAccount(AppState.userId).getFirst();
	    
		// getPosition gives -1 when the preferred account is not in the spinner, which falls back
		// to the first account.
		int pos=this.adapter.getPosition(def);
		if(pos==-1)
		{
			this.accountSpinner.setSelection(0);
		}else
		{
			this.accountSpinner.setSelection(pos);
		}
		
		reload();
	}
	
	/**
	 * Treats five exact codes, ignoring case, as failures and any other string as data to parse.
	 */
	private class LogResponseHandler implements ResponseCallback
	{

		@Override
		public String onResult(String result)
		{
			if(result.equalsIgnoreCase("NoInterNet"))
			{
				SessionUtils.logDebug("Outstanding Log Result Some Error");
				showError(result);
			}else if(result.equalsIgnoreCase("ClientProtocolException"))
			{
				SessionUtils.logDebug("Outstanding Log Result Some Error");
				showError(result);
			}else if(result.equalsIgnoreCase("IOException"))
			{
				SessionUtils.logDebug("Outstanding Log Result Some Error");
				showError(result);
			}else if(result.equalsIgnoreCase("Exception"))
			{
				SessionUtils.logDebug("Outstanding Log Result Some Error");
				showError(result);
			}else if(result.equalsIgnoreCase("ENDUP"))
			{
				SessionUtils.logDebug("Outstanding Log Result Some Error");
				showError(result);
			}else 
			{
				// Parse Record Size
				if(result.contains("^"))
				{
					try
					{
						String parts[]=result.split("\\^");
			
						String total=parts[1].replaceAll("\"","").trim();
						totalRecords=Double.parseDouble(total);
					}catch(Exception e)
					{
						SessionUtils.logException(e);
					}
				}
				
				if(result.contains("|"))
				{
					// The -1 limit keeps empty trailing entries; entries without ";" are skipped
					// and add no record.
					String parts[]=result.split("\\|",-1);
					
					for(int i=0;i<parts.length;i++)
					{
						String part=parts[i];
						if(part.contains(";"))
						{
							// Parse Instrument
							try
							{
								// A record needs eight fields, at indexes 0 to 7. Too few fields,
								// or a non-numeric amount or quantity, throws before the set and
								// list are touched, so a bad row adds nothing.
								String splits[]=part.split(";",-1);
								
								OutstandingRecord aItem=new OutstandingRecord();
								
								// Inst Name
								aItem.scripName=splits[0];
								
								aItem.orderNumber=splits[1];
								aItem.thirdValue=splits[2];
								aItem.fourthValue=splits[3];
								aItem.side=splits[4];
								
								// Amount and quantity are stored as formatted text, not numbers.
								aItem.amount=AppState.amountFormat.format(Double.parseDouble(splits[5]));
								
								aItem.quantity=AppState.countFormat.format(Double.parseDouble(splits[6]));
								
								aItem.eighthValue=splits[7];
								
								instTreeSet.add(aItem.scripName);
								list.add(aItem);
							}catch(Exception e)
							{
								SessionUtils.logException(e);
							}
						}
					}
				}
				
				// Refresh Autocomplete adapter
				refreshScripAdapter();
				
				// Show Record Count, through the scrip or type filter when one is set
				if(typeSpinner.getSelectedItemPosition()>0 || scripInput.getText().toString().trim().length()>0)
					filterRecords();
				else
					showRecordCount(list);
							
				// Dismiss Progress
				dismissProgress();
			}
			return null;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end is reached when the visible items cover the whole count, footer included.
		// Example: 15 rows plus the footer make 16 items; once items 0 to 15 are visible,
		// lastScrollEnd becomes 16 and page 2 is asked for, and after 30 rows the new end of 31
		// triggers again.
		if((firstVisibleItem+visibleItemCount)==totalItemCount )
		{
			if(lastScrollEnd!=(firstVisibleItem+visibleItemCount))
			{			
				lastScrollEnd=(firstVisibleItem+visibleItemCount);
				if(totalRecords!=999999)
				{
					loadNextPage();
				}	
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
