/*
 * Shows one account's consolidated trades, fetched from the server fifteen records at a time and
 * narrowed on the device by trade type and scrip. onResume selects the stored preferred account
 * and calls reloadTrades, which empties the list and requests page one. Scrolling to the footer
 * asks for the next page once the server has reported a total. Each reply goes through
 * ResultParser, which appends rows to the shared trades list and scripNames set, then redraws
 * through filterTrades or showTrades. reloadTrades resets trades and totalRecords before its
 * request, and requestNextPage cancels any reply still pending before sending a new one.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ConsolidateTradeAdapter;
import app.model.ConsolidateTrade;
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

/**
 * Registers itself as the list's scroll listener, so reaching the bottom row can load the next
 * page.
 */
public class ConsolidateTradeLogActivity extends Activity implements OnScrollListener {

private ArrayAdapter<String> accountAdapter;
private AccountStore sessionStore;
private AlertDialog alertDialog;
private Toast toast;
private TextView toastText;
private Spinner accountSpinner,typeSpinner;
private AutoCompleteTextView scripInput;
private ListView listView;
/**
 * Holds the footer's count label, which showTrades and replaceTrades set to "shown of total
 * Records." or "0 Record.".
 */
private TitleHolder recordCountHolder=new TitleHolder();
private ProgressDialog progressDialog;
private ConsolidateTradeAdapter tradeAdapter;
/**
 * Every trade loaded for the selected account across all pages so far; the filters build new lists
 * from it, and only reloadTrades clears it.
 */
private ArrayList<ConsolidateTrade> trades=new ArrayList<ConsolidateTrade>();
// 999999 until the server reports the total record count
private double totalRecords=999999;
/**
 * Distinct scrip names from loaded trades, kept sorted by the TreeSet for the autocomplete
 * suggestions.
 */
private TreeSet<String> scripNames=new TreeSet<String>();
/**
 * Bottom index that last triggered a page request, so repeated scroll callbacks at the same
 * position send one request.
 */
private int lastScrollPosition;
// The page request still pending, if any
private AsyncTask<String,String,String> pageTask;

public ConsolidateTradeLogActivity(){
new SessionUtils();
}

/**
 * Empty, so the system back key leaves this screen open; onClickBack is the way out.
 */
@Override
public void onBackPressed() {
}

public void onClickBack(View view){
finish();
}

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_consolidate_trade_log);
accountSpinner=(Spinner)findViewById(R.id.spinnerAccount);
scripInput=(AutoCompleteTextView)findViewById(R.id.autoCompleteScrip);
typeSpinner=(Spinner)findViewById(R.id.spinnerType);
listView=(ListView)findViewById(R.id.listView);
// Suggestions appear after one typed character.
scripInput.setThreshold(1);
scripInput.setFocusable(true);
sessionStore=new AccountStore(getApplicationContext());
List<String> accList=new ArrayList<String>();
// Spinner positions follow the order of AppState.accounts, which onResume relies on when it looks
// up the preferred account by name.
for(StringPair sp:AppState.accounts){
accList.add(sp.getFirst());
}
  List<String> typeList=new ArrayList<String>();
  // Position 0 is "All"; ResultParser treats any later position as an active type filter.
  typeList.add("All");
  typeList.add("Buy");
  typeList.add("Sell");
 accountAdapter = new ArrayAdapter<String>(this, R.layout.my_spinner_default, accList);
  accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
  accountSpinner.setAdapter(accountAdapter);
  ArrayAdapter<String> typeAdapter=new ArrayAdapter<String>(this,R.layout.my_spinner_default,typeList);
  typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
  typeSpinner.setAdapter(typeAdapter);
  LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  // The footer row counts in the ListView's item total, so onScroll's totalItemCount is the trade
  // rows plus one.
  View footer = inflater.inflate(R.layout.record_count, null, false);
  recordCountHolder.titleView=(TextView) footer.findViewById(R.id.txtRecordCount);
  recordCountHolder.titleView.setText("");
  footer.setTag(recordCountHolder);
  listView.addFooterView(footer);
  attachListeners();
   tradeAdapter=new ConsolidateTradeAdapter(this);
   listView.setAdapter(tradeAdapter);
   createProgressDialog();
   listView.setOnScrollListener(this);
   //Toast
   LayoutInflater li = this.getLayoutInflater();
   View layout = li.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
   toastText = (TextView) layout.findViewById(R.id.toastText);
   toastText.setText("Your Session has been expired!");   
   toast=new Toast(ConsolidateTradeLogActivity.this);
   toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
   toast.setDuration(Toast.LENGTH_SHORT);
   toast.setView(layout); 
   // One reusable dialog: showErrorMessage swaps its message, and Ok only dismisses it.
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
getMenuInflater().inflate(R.menu.consolidate_trade_log, menu);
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
if(id==R.id.action_settings) return true;
return super.onOptionsItemSelected(item);
}

public void onClickRefresh(View view){
reloadTrades();
}

/**
 * Reloads from page one on every resume, after selecting the stored preferred account or, when
 * that name is not in the spinner, the first account.
 */
@Override
protected void onResume() {
   super.onResume();
   AppState.currentActivity=this;
   String last=sessionStore.getPreferredAccount(AppState.userId).getFirst();
   int idx=accountAdapter.getPosition(last);
   if(idx==-1) accountSpinner.setSelection(0);
   else accountSpinner.setSelection(idx);
   reloadTrades();
   }

/**
 * The spinner listeners are registered from posted Runnables, so they take effect only after
 * onCreate has returned. Changing account reloads from the server; changing type or scrip only
 * refilters what is already loaded.
 */
private void attachListeners(){
 accountSpinner.post(new Runnable() {
       public void run() {
    	   accountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
    		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
    		      onClickRefresh(null);
    		    }
    		    public void onNothingSelected(AdapterView<?> parentView) {
    		    }

    		});
       }
   });
  typeSpinner.post(new Runnable() {
    public void run() {
    	typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
 		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
 		      filterTrades();
 		    }
 		    public void onNothingSelected(AdapterView<?> parentView) {
 		    }          
 	});
     }
 });
 // Runs once the text holds each change, from any keyboard, so the filter uses it.
 scripInput.addTextChangedListener(new TextWatcher(){
	public void beforeTextChanged(CharSequence s,int start,int count,int after){
	}
	public void onTextChanged(CharSequence s,int start,int before,int count){
	}
	public void afterTextChanged(Editable s){
	filterTrades();  
	}
 });
 // Picking a suggestion also refilters.
 scripInput.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view, int itemIdx,long itemId) {
			 filterTrades();
			}
		});
}

/**
 * Handles the raw reply of one page request. A reply equal, ignoring case, to one of five error
 * tokens shows a dialog and adds nothing; any other reply is parsed. Either way null is returned.
 */
private class ResultParser implements ResponseCallback{
@Override
public String onResult(String result){
if (result.equalsIgnoreCase("NoInterNet") || result.equalsIgnoreCase("ClientProtocolException") || result.equalsIgnoreCase("IOException") || result.equalsIgnoreCase("Exception") || result.equalsIgnoreCase("ENDUP")) {
SessionUtils.logDebug("Consolidate Trade Log Result Some Error");	
dismissProgress();
showErrorMessage(result);
}else{
// total record count follows '^'
if(result.indexOf("^")>=0){
try{
// For a reply ending in ^"40", parts[1] is "40" in quotes, stripped to 40, so totalRecords becomes
// 40; a missing or unparsable value is logged and the old total stays.
String parts[]=result.split("\\^");
String value=parts[1].replaceAll("\"", "").trim();    	
totalRecords=Double.parseDouble(value);
}catch(Exception e){
  SessionUtils.logException(e);
}
}
// records are separated by '|', their fields by ';'
if(result.indexOf("|")>=0){
 // The -1 limit keeps empty trailing chunks, which have no ';' and are skipped. A chunk with fewer
 // than six fields or a non-numeric rate, quantity or amount throws before anything is added, so
 // one bad row is logged and the rest of the page still loads.
 String chunks[]=result.split("\\|",-1);
  for(int j=0;j<chunks.length;j++){
    String chunk=chunks[j];
      if(chunk.indexOf(";")>=0){
        try{
         String fields[]=chunk.split(";",-1);
          ConsolidateTrade trade =new ConsolidateTrade();
         trade.id=fields[0];
          trade.scrip=fields[1];
         trade.type=fields[2];
         // Rate and amount are stored as strings in the price format, quantity in the decimal
         // format.
         trade.rate=AppState.priceFormat.format(Double.parseDouble(fields[3]));
         trade.quantity=AppState.decimalFormat.format(Double.parseDouble(fields[4]));
          trade.amount=AppState.priceFormat.format(Double.parseDouble(fields[5]));                    
          scripNames.add(trade.scrip);
          trades.add(trade);                     
        }catch(Exception e){
          SessionUtils.logException(e);
        }
      }
  }
}
// Suggestions and the shown list come from everything loaded so far, through the type and scrip
// filters when one is set.
updateScripSuggestions();
//result complet
if(typeSpinner.getSelectedItemPosition()>0 || scripInput.getText().toString().trim().length()>0) filterTrades();
else showTrades(trades);
        dismissProgress();
}
return null;
}
}

/**
 * The exact tokens are matched ignoring case before the case-sensitive contains("Exception"), so
 * "IOException" gets its own text while "Exception" falls to the generic one; any other text is
 * shown as is.
 */
private void showErrorMessage(String errorId){
if (alertDialog != null) alertDialog.dismiss();
if (errorId.equalsIgnoreCase("NoInterNet")){
alertDialog.setMessage("You are not connected to Internet. Please try again later !");
}else if (errorId.equalsIgnoreCase("ClientProtocolException")){
alertDialog.setMessage("Some error occurred. Please try again later !");
}else if (errorId.equalsIgnoreCase("IOException")){
alertDialog.setMessage("Server is not responding. Please try again later !");
}else if (errorId.contains("Exception")){
alertDialog.setMessage("Some exception occurred. Please try again later !");
}else if (errorId.equalsIgnoreCase("ENDUP")) {
alertDialog.setMessage("You are disconnected from server. Please re-login the App !");
}else{
alertDialog.setMessage(errorId);    
}
alertDialog.show();
}

@Override
public void onScroll(AbsListView view, int firstVisibleItem,
   int visibleItemCount, int totalItemCount) {
 // Example: 15 trades plus the footer give totalItemCount 16; with 10 first visible and 6 visible,
 // lastIndex is 16, so page 2 is requested once. While totalRecords is still 999999, scrolling
 // sends nothing.
 int lastIndex=firstVisibleItem+visibleItemCount;
 if(lastIndex==totalItemCount){
  if(lastScrollPosition!=lastIndex){
    lastScrollPosition=lastIndex;
  if(totalRecords!=999999) requestNextPage();
  }
 }
}

@Override
public void onScrollStateChanged(AbsListView view, int scrollState) {
}

/**
 * Installs a new adapter holding the filtered list and stores it in tradeAdapter, so later
 * showTrades calls write to it. While any trade is loaded the count reads "shown of total", such
 * as "0 of 40 Records." when the filter matches none.
 */
private void replaceTrades(ArrayList<ConsolidateTrade>list){
tradeAdapter=new ConsolidateTradeAdapter(getApplication());
listView.setAdapter(tradeAdapter);
 tradeAdapter.setItems(list);
 if(trades.size()>0){
  recordCountHolder.titleView.setText(AppState.decimalFormat.format(list.size())+" of "+AppState.decimalFormat.format(totalRecords)+" Records.");
 }else{
  recordCountHolder.titleView.setText("0 Record.");
 }                
}

/**
 * Does nothing while no trade is loaded. Otherwise it empties the view and builds a new list from
 * trades without changing trades itself.
 */
private void filterTrades(){
if(trades.size()>0){   
showTrades(new ArrayList<ConsolidateTrade>());
ArrayList<ConsolidateTrade>filteredTrades=new ArrayList<ConsolidateTrade>();
String scripName=scripInput.getText().toString();              
String selectedType=typeSpinner.getSelectedItem().toString();
ArrayList<ConsolidateTrade>typeMatches=new ArrayList<ConsolidateTrade>();
if(selectedType.equalsIgnoreCase("all")){ 
  typeMatches.addAll(trades);            
}else{
for(int i=0;i<trades.size();i++){
ConsolidateTrade trade=trades.get(i);
// A trade matches when its type, ignoring case, is contained in the selected label: with "Buy"
// selected, a type of "buy" or "B" matches. The scrip test below likewise keeps any scrip
// containing the typed text.
if(selectedType.toUpperCase().indexOf(trade.type.toUpperCase())>=0){
    typeMatches.add(trade);
  }
}
}
if(scripName.trim().length()<=0){
filteredTrades.addAll(typeMatches);
}else{
for(int i=0;i<typeMatches.size();i++){
  ConsolidateTrade trade=typeMatches.get(i);
if(trade.scrip.toUpperCase().indexOf(scripName.toUpperCase())>=0){
            filteredTrades.add(trade);
          }
}
}
replaceTrades(filteredTrades);
}
}

private void requestNextPage(){
int totalPages=0;
int currentPage=0;
try{
  // Page size 15 matches recordSize in the URL. Example: totalRecords 40 gives 3 pages; with 15
  // trades loaded the next page is ceil(15/15)+1 = 2, which is sent; with 40 loaded it is 4, so
  // nothing is sent. The 999999 total lets the first request through.
  totalPages=(int)Math.ceil(totalRecords/new Double(15.0));
currentPage=(int)Math.ceil(trades.size()/new Double(15.0));
currentPage++;
if(totalPages>=currentPage){
  // A dialog from an earlier request is dismissed before a new one is shown, so only one is on
  // screen.
  dismissProgress();
  createProgressDialog();
  progressDialog.show();
  // Each query value is URL-encoded as UTF-8 before being joined into the URL.
  String urlUserId=URLEncoder.encode(AppState.userId,"UTF-8");
  String account=URLEncoder.encode(accountSpinner.getSelectedItem().toString(),"UTF-8");
  String AAS_SESSION=URLEncoder.encode(AppState.sessionId,"UTF-8");
  String FromActivity=URLEncoder.encode("ConsolidateTradeLog","UTF-8");  
  // A request still pending is cancelled, so its late reply adds no trades to the list cleared or
  // paged since.
  if(pageTask!=null) pageTask.cancel(false);
  pageTask=new HttpCallTask(getApplicationContext(),new ResultParser());
  String urlToUse=AppConfig.baseUrl+"LogsServletAndroid?FromActivity="+FromActivity+"&SESSION_ID="+AAS_SESSION+"&userid="+urlUserId+"&acc="+account+"&logname="+"consolidateTrade"+"&pageNo="+currentPage+"&recordSize=15";
  pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{urlToUse});
  }
}catch(Exception e){
  // A failure anywhere above hides the dialog and is logged.
  dismissProgress();
  SessionUtils.logException(e);
  }
  }

/**
 * Resets the list and the total to its sentinel and empties the view before asking, so
 * requestNextPage computes page 1 and onScroll waits for the new total.
 */
private void reloadTrades(){
trades.clear();
totalRecords=999999;
showTrades(trades);          
requestNextPage();
}

private void createProgressDialog(){
progressDialog=new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
progressDialog.setMessage("Please wait...");
// Not cancelable by the user; only dismissProgress removes it, on a reply or a failure.
progressDialog.setCancelable(false);
progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);        
}

private void updateScripSuggestions(){
// Rebuilt from the sorted set after each reply, so suggestions cover every scrip loaded so far.
ArrayAdapter<String>suggestionAdapter=new ArrayAdapter<String>(ConsolidateTradeLogActivity.this,R.layout.my_auto_search_list_item,new ArrayList<String>(scripNames));
scripInput.setAdapter(suggestionAdapter);
}

/**
 * The parameter hides the field: rows and their count come from the argument, while the choice
 * between a count and "0 Record." depends on whether any trade is loaded at all.
 */
private void showTrades(ArrayList<ConsolidateTrade>trades){
tradeAdapter.setItems(trades);
if(this.trades.size()>0){
recordCountHolder.titleView.setText(AppState.decimalFormat.format(trades.size())+" of "+AppState.decimalFormat.format(totalRecords)+" Records.");
}else{
recordCountHolder.titleView.setText("0 Record.");
}
}

/**
 * Clears the field after dismissing, so a later call does nothing until requestNextPage creates a
 * new dialog.
 */
private void dismissProgress(){
if(progressDialog!=null){
progressDialog.dismiss();
progressDialog=null;
}
}

}
