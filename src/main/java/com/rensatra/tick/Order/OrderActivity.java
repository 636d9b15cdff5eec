/*
 * Runs the order entry screen for one scrip and market. It polls two server feeds, shows the index
 * figures and the scrip's live rates and cap range, and sends a validated buy or sell order as an
 * HTTP request. Each poll is a Handler posting a Runnable that starts an HttpCallTask, and the
 * callback parses the reply and posts the next run; onResume starts both polls while onPause and
 * onStop remove them. Parsed data goes into the shared AppState maps indexQuotes and tickDB and
 * into AppState.marketStatus, which the display methods read back. An order passes through
 * onTradeClick, validateOrder, an optional secondary password dialog, a confirmation dialog,
 * submitOrder, OrderCallback and handleOrderResult, in that order. onFragmentConfirm serves every
 * dialog and uses the secondaryPasswordPending, scripSettingMode and volumeSettingMode flags to
 * tell which one confirmed.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.model.IndexQuote;
import app.model.StringPair;
import app.model.TickRecord;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.GetPassCodeActivity;
import com.rensatra.tick.Settings.GetPassCodeSecondaryPassword;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ChangeState;
import com.rensatra.tick.Util.DecimalInputFilter;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionListener;
import com.rensatra.tick.Util.SessionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class OrderActivity extends Activity implements DialogListener,SessionListener,LogoutListener{

	private Context context;
	private Toast toast;
	private TextView toastText;
	private TextView name;
	private Spinner spinnerIndex;
	private TextView indexChange;
	private TextView indexValue;
	private ImageView upDown;
	private TextView marketVolume;
	private AutoResizeTextView marketStatus;
	private AutoResizeTextView txtScrip;
	private AutoResizeTextView txtVolume;
	private TextView txtLastTradePrice;
	private TextView txtChange;
	private AutoResizeTextView txtScripName;
	private TextView txtBuyVolume;
	private TextView txtBuy;
	private TextView txtSell;
	private TextView txtSellVolume;
	/**
	 * Reused by processIndices to hold the latest index reply split on "$", one element per index
	 * record.
	 */
	private String feedParts[];
	private RelativeLayout layoutLimitPrice;
	private RelativeLayout layout_price;
	private Spinner spinnerMarket;
	private Spinner spinnerAccount;
	private SharedPreferences preferences; 
	private EditText txtVolumeIncrementInput;
	private EditText txtPriceInput;
	private EditText txtLimitPriceInput;
	private EditText txtPIN;
	private TextView txtLowerLock;
	private TextView txtUpperLock;
	private Spinner spinnerTrade;
	private Button btnTrade;
	/**
	 * Set before the volume dialog opens and cleared before the price dialog opens;
	 * onFragmentConfirm reads it to decide whether to cast the confirmed dialog to
	 * VolumeDialogFragment or PriceSettingsDialog.
	 */
	private boolean volumeSettingMode =  false;
	/**
	 * True while the scrip dialog is open; onFragmentConfirm handles the scrip change and then
	 * clears it on every confirm.
	 */
	private boolean scripSettingMode =  false;
	/**
	 * Marks that the next confirm comes from the secondary password dialog, so onFragmentConfirm
	 * moves on to the order confirmation.
	 */
	private boolean secondaryPasswordPending = false;
	/**
	 * Scrip and market start from the "Scrip" and "Market" intent extras in onCreate and change
	 * when the scrip dialog is confirmed; every single feed poll and every order sends both.
	 */
	private String scrip;
	private String market;
	/**
	 * Steps for the plus and minus buttons: the volume step comes from preferences or the volume
	 * dialog, the price step from the price dialog.
	 */
	private long volumeIncrement = 1;
	private double priceIncrement = 0.01;
	private double limitPriceIncrement = 0.01;
	private IndexQuote indexQuote = new IndexQuote();
	/**
	 * Tracks focus on the price field so that setMarketRate does not overwrite a price while it is
	 * being typed.
	 */
	private boolean priceFocused = false;

	/**
	 * Built once in onCreate; showErrorDialog only changes its message before showing it.
	 */
	private AlertDialog messageDialog;
	/**
	 * Created for each submission in submitOrder, then closed by OrderCallback, by dismissProgress
	 * or after a failed validation.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Separate handlers let onPause and onStop remove each poll's pending run on its own.
	 */
	private Handler indicesHandler = new Handler();
	private Handler singleFeedHandler = new Handler();
	IndicesRunnable indicesRunnable = new IndicesRunnable();
	SingleFeedRunnable singleFeedRunnable = new SingleFeedRunnable();
	/**
	 * The task started by the latest run of each poll, kept so that onPause can cancel it.
	 */
	private HttpCallTask indicesTask, singleFeedTask;



	/**
	 * Makes the panel visible before starting slide_down, because an animation on a GONE view is
	 * not drawn.
	 */
	private void showLayout(final RelativeLayout layout) {
		layout.setVisibility(View.VISIBLE);
		Animation bottomUp = AnimationUtils.loadAnimation(OrderActivity.this,
				R.anim.slide_down);
		layout.startAnimation(bottomUp);
	}

	/**
	 * Plays slide_up and sets the panel to GONE only in onAnimationEnd; hiding it first would cut
	 * the animation off, since a GONE view is not drawn.
	 */
	private void hideLayout(final RelativeLayout layout) {
		Animation bottomUp = AnimationUtils.loadAnimation(OrderActivity.this,
				R.anim.slide_up);
		bottomUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.GONE);
			}
		});
		layout.startAnimation(bottomUp);
	}

	/**
	 * Passes the order type listener's show and hide requests to the animated helpers.
	 */
	private void setLayoutVisible(boolean visible,RelativeLayout layout){
		if(visible){
			showLayout(layout);
		}else{
			hideLayout(layout);
		}
	}

	/**
	 * Fills the rate panel from a single-feed tick. The getters are used by position, not by name:
	 * getLow is shown as the last trade price, getHigh as the change, getOpen in txtBuy, getClose
	 * in txtSell, getVolume in txtBuyVolume and getTradeCount in txtSellVolume, which matches how
	 * processSingleFeed fills them. A null tick shows placeholder zeros instead.
	 */
	private void setMarketRate(TickRecord tick){
		SessionUtils.logDebug("Order Activity -> setMarketRate()");
		// Fetched once up front because the volume percentage below divides by this quote's index
		// value.
		IndexQuote allShareQuote = AppState.indexQuotes.get("ALLSHR");
		if(tick!=null){
			txtScripName.setText(tick.getSymbol());
			txtScripName.resizeText();
			// The sign of the change, tested on its text, picks the red or green background for
			// the change panel and also strips any minus from the displayed last price.
			if(String.valueOf(tick.getHigh()).contains("-")){
				// Symbols listed in AppState.pmexSymbols use the separate PMEX price format; the
				// same choice repeats for each price on the panel.
				if(AppState.pmexSymbols.contains(scrip)){
					txtLastTradePrice.setText(AppState.getPmexPriceFormat().format(tick.getLow()).replace("-",""));
				}else{
					txtLastTradePrice.setText(AppState.priceFormat.format(tick.getLow()).replace("-",""));
				}
				layoutMarketChange.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_red));
			}else{
				if(AppState.pmexSymbols.contains(scrip)){
					txtLastTradePrice.setText(AppState.getPmexPriceFormat().format(tick.getLow()));
				}else{
					txtLastTradePrice.setText(AppState.priceFormat.format(tick.getLow()));
				}
				layoutMarketChange.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_mover_green));
			}

			// The percentage treats getLow minus getHigh as the previous price. A last price of
			// 110 with a change of 10 gives 10 / (110 - 10) * 100 = 10.00, shown as "(10.00%)"
			// with any minus removed. A zero change keeps "(0.00%)".
			String changePercent = "(0.00%)";
			if(tick.getHigh()!=0){
				changePercent = "("+AppState.priceFormat.format((tick.getHigh()/(tick.getLow()-tick.getHigh()))*100).replace("-","")+"%)";
			}

			// The cumulative volume is divided by the ALLSHR quote's index value, with commas
			// removed before parsing, and multiplied by 100; a missing quote or a parse failure
			// leaves "(0.00%)".
			String volumePercent = "(0.00%)";
			if(allShareQuote!=null){
				try{
					double value = (new Double(tick.getCumulativeVolume())/Double.parseDouble(allShareQuote.getIndexValue().replaceAll("\\,", "")))*100;
					volumePercent = "("+AppState.priceFormat.format(value)+"%)";
				}catch(Exception e){
					SessionUtils.logException(e);
				}
			}

			txtVolume.setText(AppState.volumeFormat.format(tick.getCumulativeVolume())+volumePercent);
			txtChange.setText(AppState.priceFormat.format(tick.getHigh()).replace("-","")+changePercent);
			txtVolume.resizeText();

			// Each rate's colour comes from the status that processSingleFeed set against the
			// previous tick: HIGH is green, LOW is yellow, and anything else gets the neutral
			// colour of that column.
			if(tick.openStatus.equals(ChangeState.HIGH)){
				txtBuy.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tick.openStatus.equals(ChangeState.LOW)){
				txtBuy.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				txtBuy.setTextColor(context.getResources().getColor(R.color.light_blue));
			}

			if(AppState.pmexSymbols.contains(scrip)){
				txtBuy.setText(AppState.getPmexPriceFormat().format(tick.getOpen()));
			}else{
				txtBuy.setText(AppState.priceFormat.format(tick.getOpen()));
			}

			if(tick.highStatus.equals(ChangeState.HIGH)){
				txtSell.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tick.highStatus.equals(ChangeState.LOW)){
				txtSell.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				txtSell.setTextColor(context.getResources().getColor(R.color.indigo));
			}
			if(AppState.pmexSymbols.contains(scrip)){
				txtSell.setText(AppState.getPmexPriceFormat().format(tick.getClose()));
			}else{
				txtSell.setText(AppState.priceFormat.format(tick.getClose()));
			}

			if(tick.lowStatus.equals(ChangeState.HIGH)){
				txtBuyVolume.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tick.lowStatus.equals(ChangeState.LOW)){
				txtBuyVolume.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				txtBuyVolume.setTextColor(context.getResources().getColor(R.color.light_blue));
			}
			txtBuyVolume.setText(AppState.volumeFormat.format(tick.getVolume()));

			if(tick.closeStatus.equals(ChangeState.HIGH)){
				txtSellVolume.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tick.closeStatus.equals(ChangeState.LOW)){
				txtSellVolume.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				txtSellVolume.setTextColor(context.getResources().getColor(R.color.indigo));
			}
			txtSellVolume.setText(AppState.volumeFormat.format(tick.getTradeCount()));

			// prefill the price with the last rate unless the user is editing it
			if((txtPriceInput.getText().toString().length()<=0||txtPriceInput.getText().toString().equalsIgnoreCase("0")||txtPriceInput.getText().toString().equalsIgnoreCase("0.0"))&&!priceFocused){
				txtPriceInput.setText(""+tick.getLow());
			}
		}else{
			// Without a tick, the label still comes from the scrip lookup under "scrip:market" and
			// is blank for PMEX symbols. Every figure, the cap locks included, resets to zero
			// text.
			String key = scrip+":"+market;

			if(AppState.scripsByCodeName.get(key) != null) {
				txtScripName.setText(AppState.scripsByCodeName.get(key).getCategory());
			}
			else if(AppState.pmexSymbols.contains(scrip)){
				txtScripName.setText("");
			}else{
				txtScripName.setText("Invalid Scrip");
			}
			txtVolume.setText("0.00 (0.00%)");
			txtVolume.resizeText();
			txtLastTradePrice.setText("0.00");
			txtChange.setText("0.00 (0.00%)");
			txtBuy.setText("0");
			txtSell.setText("0");
			txtBuyVolume.setText("0");
			txtSellVolume.setText("0");
			txtLowerLock.setText("0.00");
			txtUpperLock.setText("0.00");

		}
	}

	/**
	 * Parses an index reply made of records separated by "$". In each record, the text after its
	 * first "^" holds fields separated by ";". Field 0 is the index name and the key in
	 * AppState.indexQuotes, field 1 is the index value, fields 2 to 6 go into the quote as given,
	 * and fields 10 and 11 are scaled to millions. The first four records are read at fixed
	 * positions, so a reply with fewer throws before the next poll is posted, and IndicesCallback
	 * only logs that exception.
	 */
	private void processIndices(final String feed){
		// A reply that contains "ENDUP" is skipped, and since nothing is posted, the index poll
		// stops there.
		if(!feed.contains("ENDUP")){
			feedParts = feed.split("\\$");
			String subParts[] = null;
			if(feedParts.length > 0){
				subParts = feedParts[0].split("\\^");
				subParts = subParts[1].split(";");
				double value1 = Double.parseDouble(subParts[10]);
				double value2 = Double.parseDouble(subParts[11]);
				// Dividing by 1000*1000 turns raw counts into millions: a field of 12345678
				// becomes 12.345678, then passes through SessionUtils.roundTo(value, 2) and gains
				// the "m" suffix.
				value1 = value1/(1000*1000);
				value2 = value2/(1000*1000);
				DecimalFormat indexFormat = new DecimalFormat("##,##0.00");
				DecimalFormat shareFormat = new DecimalFormat("#,##0.00");
				String totalVolume = SessionUtils.roundTo(value1, 2)+"m";
				// The rounded purchase figure is turned back into text and parsed again, so that
				// shareFormat can add grouping separators before the "m".
				String purchaseShare = SessionUtils.roundTo(value2, 2)+"";
				purchaseShare = shareFormat.format(Double.parseDouble(purchaseShare))+"m";
				String lastIndex = indexFormat.format(Double.parseDouble(subParts[1]));
				IndexQuote quote = new IndexQuote(subParts[0],lastIndex,subParts[2],subParts[3],subParts[4],subParts[5],subParts[6],totalVolume,purchaseShare);
				AppState.indexQuotes.put(quote.getIndexName(), quote);

				// The same parse repeats for records 1, 2 and 3. Each put replaces the earlier
				// quote stored under the same index name.
				subParts = feedParts[1].split("\\^");
				subParts = subParts[1].split(";");
				value1 = Double.parseDouble(subParts[10]);
				value2 = Double.parseDouble(subParts[11]);
				value1 = value1/(1000*1000);
				value2 = value2/(1000*1000);
				totalVolume = SessionUtils.roundTo(value1, 2)+"m";
				purchaseShare = SessionUtils.roundTo(value2, 2)+"";
				purchaseShare = shareFormat.format(Double.parseDouble(purchaseShare))+"m";
				lastIndex = indexFormat.format(Double.parseDouble(subParts[1]));
				quote = new IndexQuote(subParts[0],lastIndex,subParts[2],subParts[3],subParts[4],subParts[5],subParts[6],totalVolume,purchaseShare);
				AppState.indexQuotes.put(quote.getIndexName(), quote);

				subParts = feedParts[2].split("\\^");
				subParts = subParts[1].split(";");
				value1 = Double.parseDouble(subParts[10]);
				value2 = Double.parseDouble(subParts[11]);
				value1 = value1/(1000*1000);
				value2 = value2/(1000*1000);
				totalVolume = SessionUtils.roundTo(value1, 2)+"m";
				purchaseShare = SessionUtils.roundTo(value2, 2)+"";
				lastIndex = indexFormat.format(Double.parseDouble(subParts[1]));
				purchaseShare = shareFormat.format(Double.parseDouble(purchaseShare))+"m";
				quote = new IndexQuote(subParts[0],lastIndex,subParts[2],subParts[3],subParts[4],subParts[5],subParts[6],totalVolume,purchaseShare);
				AppState.indexQuotes.put(quote.getIndexName(), quote);

				subParts = feedParts[3].split("\\^");
				subParts = subParts[1].split(";");
				value1 = Double.parseDouble(subParts[10]);
				value2 = Double.parseDouble(subParts[11]);
				value1 = value1/(1000*1000);
				value2 = value2/(1000*1000);
				totalVolume = SessionUtils.roundTo(value1, 2)+"m";
				purchaseShare = SessionUtils.roundTo(value2, 2)+"";
				purchaseShare = shareFormat.format(Double.parseDouble(purchaseShare))+"m";
				lastIndex = indexFormat.format(Double.parseDouble(subParts[1]));
				quote = new IndexQuote(subParts[0],lastIndex,subParts[2],subParts[3],subParts[4],subParts[5],subParts[6],totalVolume,purchaseShare);
				AppState.indexQuotes.put(quote.getIndexName(), quote);

			}
			// The next index poll is posted only after all four records are stored. The display
			// update goes through runOnUiThread, so the views are changed on the UI thread
			// whichever thread delivered the reply.
			indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateIndexDisplay();
				}
			});
		}

	}

	/**
	 * Shows the quote for the index chosen in the spinner. Each label maps to a map key, for
	 * example "KSE 100" to "KSE100". A minus in the change text picks the down arrow and colour
	 * and is then removed, and the market volume comes from the ALLSHR quote. The ALLSHR branch
	 * sets no text colour, so it keeps the colour left by the previous selection. An empty map
	 * shows zero text.
	 */
	private void updateIndexDisplay(){
		String index = spinnerIndex.getSelectedItem().toString();
		// Fallback quote, used if the spinner label matches none of the branches below.
		indexQuote = AppState.indexQuotes.get("KSE100");
		if(AppState.indexQuotes.size()>0){
			if(index.equalsIgnoreCase("KSE 100")){
				indexQuote = AppState.indexQuotes.get("KSE100");
				if(!indexQuote.getChange().contains("-")){
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChange.setTextColor(getResources().getColor(R.color.green));
					indexChange.setText(indexQuote.getChange());
				}else{
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChange.setTextColor(getResources().getColor(R.color.pink));
					indexChange.setText(indexQuote.getChange().replace("-",""));
				}

			}else if(index.equalsIgnoreCase("KSE 30")){
				indexQuote = AppState.indexQuotes.get("KSE30");
				if(!indexQuote.getChange().contains("-")){
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChange.setTextColor(getResources().getColor(R.color.green));
					indexChange.setText(indexQuote.getChange());
				}else{
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChange.setTextColor(getResources().getColor(R.color.pink));
					indexChange.setText(indexQuote.getChange().replace("-",""));
				}

			}else if(index.equalsIgnoreCase("KMI 30")){
				indexQuote = AppState.indexQuotes.get("KMI30");
				if(!indexQuote.getChange().contains("-")){
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChange.setTextColor(getResources().getColor(R.color.green));
					indexChange.setText(indexQuote.getChange());
				}else{
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChange.setTextColor(getResources().getColor(R.color.pink));
					indexChange.setText(indexQuote.getChange().replace("-",""));
				}

			}else if(index.equalsIgnoreCase("ALL SHR")){
				indexQuote = AppState.indexQuotes.get("ALLSHR");
				if(indexQuote.getChange().contains("-")){
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.downward));
					indexChange.setText(indexQuote.getChange().replace("-",""));
				}else{
					upDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.upward));
					indexChange.setText(indexQuote.getChange());
				}
			}
			indexValue.setText(indexQuote.getIndexValue());
			marketVolume.setText(AppState.indexQuotes.get("ALLSHR").getMarketVolume());
		}else{
			indexValue.setText("0.00");
			indexChange.setText("0.00");
			marketVolume.setText("0.00m");
		}
	}



	/**
	 * Shows the server's order reply as a toast; "Market is closed" gains a full stop, and "ENDUP"
	 * shows nothing. The trade button is re-enabled in every case, which undoes disableTradeButton
	 * from submitOrder.
	 */
	private void handleOrderResult(String result){
		if(!result.equalsIgnoreCase("ENDUP")){
			if(result.equalsIgnoreCase("Market is closed")){
				toastText.setText("Market is closed.");
			}else if(result.equalsIgnoreCase("Order has been sent to Trade Server.")){
				toastText.setText("Order has been sent to Trade Server.");
			}else{
				toastText.setText(result);
			}
			toast.show();
		}
		enableTradeButton();
	}

	/**
	 * The spinner shows the first element of each account pair, which is also the account text
	 * sent with an order. AppState.preferredAccountNo is preselected by matching that text.
	 */
	private void populateAccounts(){
		List<String> list = new ArrayList<String>();
		for(StringPair account:AppState.accounts){
			list.add(account.getFirst());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner_default,list);
		dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerAccount.setAdapter(dataAdapter);
		int spinnerPosition = dataAdapter.getPosition(AppState.preferredAccountNo);
		spinnerAccount.setSelection(spinnerPosition);
	}

	/**
	 * Maps a result code to a readable message in messageDialog. The exact codes
	 * "ClientProtocolException" and "IOException" are tested before the general
	 * contains("Exception"), so they keep their own texts. Unknown text is shown as it is.
	 * OrderCallback and onReloginResult both report through here.
	 */
	private void showErrorDialog(String error){
		if(messageDialog!=null){
			messageDialog.dismiss();
		}
		if(error.equalsIgnoreCase("NoInterNet")){
			messageDialog.setMessage("You are not connected to Internet. Please try again later !");
		}else if(error.equalsIgnoreCase("ClientProtocolException")){
			messageDialog.setMessage("Some error occurred. Please try again later !");
		}else if(error.equalsIgnoreCase("IOException")){
			messageDialog.setMessage("Server is not responding. Please try again later !");
		}else if(error.contains("Exception")){
			messageDialog.setMessage("Some exception occurred. Please try again later !");
		}else if(error.equalsIgnoreCase("ENDUP")){
			messageDialog.setMessage("You are disconnected from server. Please re-login the App !");
		}else if(error.equalsIgnoreCase("success")){
			messageDialog.setMessage("Your session has been established successfully !");
		}else if(error.equalsIgnoreCase("result is empty")){
			messageDialog.setMessage("No result from server, Please try again later !");
		}else if(error.equalsIgnoreCase("already logged in")){
			messageDialog.setMessage("Your connection is already established !");
		}else{
			messageDialog.setMessage(error);
		}
		messageDialog.show();
	}
	

	/**
	 * The four labels must match the strings that updateIndexDisplay compares against; otherwise a
	 * selection shows the fallback quote.
	 */
	private void setupIndexSpinner(){
		List<String> list = new ArrayList<String>();
		list.add("KSE 100");
		list.add("KSE 30");
		list.add("KMI 30");
		list.add("ALL SHR");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerIndex.setAdapter(dataAdapter);

		spinnerIndex.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// On each selection, restyles the collapsed spinner view (child 0) in orange at
				// size 13, then refreshes the index figures; a failed cast or lookup is logged and
				// skipped.
				try{
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
					((TextView) parent.getChildAt(0)).setTextSize(13);
					updateIndexDisplay();
				}catch(Exception e){
					SessionUtils.logException(e);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Handles one single-feed reply: a JSON object whose "feedString" holds the tick fields
	 * separated by ";" and whose "capObject" is itself JSON text with the lower and upper locks.
	 * The tick becomes a TickRecord, is compared with the previous one in AppState.tickDB, is
	 * stored, and is shown by setMarketRate. The finally block posts the next poll whether parsing
	 * succeeds or fails, and also when the reply contains "ENDUP".
	 */
	private void processSingleFeed(String feed) {
		try {
			if(!feed.contains("ENDUP")){
				JSONObject jRoot = new JSONObject(feed);
				feed = jRoot.getString("feedString");
				String cap = jRoot.getString("capObject");
				JSONObject capJSON = new JSONObject(cap);
				// An empty cap object sets both locks to "0", which validateOrder's lp>0 && up>0
				// test treats as no range.
				if(capJSON.length()==0||capJSON.toString().equalsIgnoreCase("{}")){
					txtLowerLock.setText("0");
					txtUpperLock.setText("0");
				}else{
					// With hidePmexCaps set, PMEX symbols show blank locks, and validateOrder
					// skips their range checks through capsHidden.
					if(AppConfig.hidePmexCaps && AppState.pmexSymbols.contains(scrip)){
						txtLowerLock.setText("");
						txtUpperLock.setText("");
					}else{
						txtLowerLock.setText(capJSON.getString("lowerLocked"));
						txtUpperLock.setText(capJSON.getString("upperCapped"));
					}
				}
				// The market status is whatever follows the first "MKTSTATUS" marker in the tick
				// text; it is kept in AppState.marketStatus for the status label.
				if(feed.contains("MKTSTATUS")){
					AppState.marketStatus = feed.split("MKTSTATUS")[1];
				}
				// Fields 1 to 13 are read and parts[0] is not used. Each numeric field is parsed
				// in its own try, so one bad value leaves that setter uncalled while the rest
				// still apply. parts[6] has no try, so a line with fewer than seven fields throws
				// and the whole tick is dropped. The last volume (3), high (4), low (5), open (10)
				// and close (11) are only parsed: TickRecord has no field for them.
				String parts[] = feed.split(";");
				TickRecord record = new TickRecord();
				// The record's time holds the market ("FUT" for PMEX symbols) and its date holds
				// the scrip. Its symbol is the category found under "scrip:market", or a fallback
				// label.
				String key = scrip+":"+market;
				if(AppState.scripsByCodeName.get(key) != null) {
					record.setTime(market);
					record.setSymbol(AppState.scripsByCodeName.get(key).getCategory());
				}
				else if(AppState.pmexSymbols.contains(scrip)){
					record.setSymbol("");
					record.setTime("FUT");
				}else{
					record.setTime(market);
					record.setSymbol("Invalid Scrip");
				}
				record.setDate(scrip);
				try{
					record.setCumulativeVolume(Long.parseLong(parts[1]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					record.setLow(Double.parseDouble(parts[2]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					Long.parseLong(parts[3]);
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					Double.parseDouble(parts[4]);
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					Double.parseDouble(parts[5]);
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				record.setNote(parts[6]);
				try{
					record.setHigh(Double.parseDouble(parts[7]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					record.setOpen(Double.parseDouble(parts[8]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					record.setClose(Double.parseDouble(parts[9]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					Double.parseDouble(parts[10]);
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					Double.parseDouble(parts[11]);
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					record.setVolume(Long.parseLong(parts[12]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				try{
					record.setTradeCount(Long.parseLong(parts[13]));
				}catch(Exception e){
					SessionUtils.logException(e);
				}
				// The key comes from getTimeText() on the filled record; the previous tick under
				// that key supplies the comparison below.
				String primaryKey = record.getTimeText();
				// compare with the previous tick to colour the rates
				if(AppState.tickDB.get(primaryKey) != null){
					TickRecord previousTick = AppState.tickDB.get(primaryKey);
					// Status fields are paired by position: openStatus from open, highStatus from
					// close, lowStatus from volume and closeStatus from trade count. For example,
					// a previous open of 10.5 and a new open of 10.6 give HIGH, which
					// setMarketRate shows in green on txtBuy.
					if(previousTick.getOpen() < record.getOpen()){
						record.openStatus = ChangeState.HIGH;
					}else if(previousTick.getOpen() > record.getOpen()){
						record.openStatus = ChangeState.LOW;
					}else if(previousTick.getOpen() == record.getOpen()){
						record.openStatus = ChangeState.UNCHANGED;
					}

					if(previousTick.getClose() < record.getClose()){
						record.highStatus = ChangeState.HIGH;
					}else if(previousTick.getClose() > record.getClose()){
						record.highStatus = ChangeState.LOW;
					}else if(previousTick.getClose() == record.getClose()){
						record.highStatus = ChangeState.UNCHANGED;
					}

					if(previousTick.getVolume() < record.getVolume()){
						record.lowStatus = ChangeState.HIGH;
					}else if(previousTick.getVolume() > record.getVolume()){
						record.lowStatus = ChangeState.LOW;
					}else if(previousTick.getVolume() == record.getVolume()){
						record.lowStatus = ChangeState.UNCHANGED;
					}

					if(previousTick.getTradeCount() < record.getTradeCount()){
						record.closeStatus = ChangeState.HIGH;
					}else if(previousTick.getTradeCount() > record.getTradeCount()){
						record.closeStatus = ChangeState.LOW;
					}else if(previousTick.getTradeCount() == record.getTradeCount()){
						record.closeStatus = ChangeState.UNCHANGED;
					}
				}else{
					// The first tick under a key has nothing to compare with, so all four statuses
					// are UNCHANGED.
					record.openStatus = ChangeState.UNCHANGED;
					record.highStatus = ChangeState.UNCHANGED;
					record.lowStatus = ChangeState.UNCHANGED;
					record.closeStatus = ChangeState.UNCHANGED;
				}
				AppState.tickDB.put(primaryKey, record);
				setMarketRate(record);
			}
		} catch (Exception e) {
			SessionUtils.logException(e);
		} finally{
			singleFeedHandler.postDelayed(singleFeedRunnable, AppConfig.singleFeedRefreshDelay);
		}

		// Updates the status label from AppState.marketStatus, which keeps an earlier reply's
		// value when this reply has no marker. "Closed" is tested first, and "Pre-Open" before
		// "Open" because "Pre-Open" also contains "Open". Any status outside the known set is
		// shown as it is, in white.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!AppState.marketStatus.contains("Closed")&&!AppState.marketStatus.contains("Pre-Open")&&
						!AppState.marketStatus.contains("Open")&&!AppState.marketStatus.contains("OHO")&&
						!AppState.marketStatus.contains("OHP")){
					if(AppState.marketStatus.contains("RDY")){
						// a ready market is shown as closed
						marketStatus.setText("Closed");
						marketStatus.setTextColor(getResources().getColor(R.color.pink));
					}else{
						marketStatus.setText(AppState.marketStatus);
						marketStatus.setTextColor(getResources().getColor(R.color.white));
					}
				}else if(AppState.marketStatus.contains("Closed")){
					marketStatus.setText("Closed");
					marketStatus.setTextColor(getResources().getColor(R.color.pink));
				}else{
					if(AppState.marketStatus.contains("Pre-Open")){
						marketStatus.setText("Pre-Open");
					}else if(AppState.marketStatus.contains("Open")){
						marketStatus.setText("Open");
					}else if(AppState.marketStatus.contains("OHO")){
						marketStatus.setText("OHO");
					}else{
						marketStatus.setText("OHP");
					}
					marketStatus.setTextColor(getResources().getColor(R.color.green));
				}
			}
		});
	}
	private RelativeLayout layoutMarketChange;

	/**
	 * Lists the order types; FOK and MIT appear only when AppConfig enables them. Choosing a type
	 * shows the price panel for every type except Market, and the limit price panel only for Stop
	 * Loss and MIT. These are the same fields that validateOrder requires.
	 */
	private void setupMarketSpinner(){
		List<String> list = new ArrayList<String>();
		list.add("Limit");
		list.add("Stop Loss");
		list.add("Market");
		if(AppConfig.fokEnabled)
			list.add("FOK");
		if(AppConfig.mitEnabled)
			list.add("MIT");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,R.layout.my_spinner_default, list);
		dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerMarket.setAdapter(dataAdapter);

		spinnerMarket.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("Limit")){
					setLayoutVisible(true, layout_price);
					setLayoutVisible(false, layoutLimitPrice);
				}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("Stop Loss")){
					setLayoutVisible(true, layout_price);
					setLayoutVisible(true, layoutLimitPrice);
				}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("Market")){
					setLayoutVisible(false, layoutLimitPrice);
					setLayoutVisible(false, layout_price);
				}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("FOK")){
					setLayoutVisible(true, layout_price);
					setLayoutVisible(false, layoutLimitPrice);
				}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("MIT")){
					setLayoutVisible(true, layout_price);
					setLayoutVisible(true, layoutLimitPrice);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Lists the trade sides, with the optional ones switched on by AppConfig. The selection sets
	 * the trade button's text and colour, and submitOrder later reads that button text, not the
	 * spinner, to choose the buysell code.
	 */
	private void setupTradeSpinner(){
		List<String> list = new ArrayList<String>();
		list.clear();
		list.add("Buy");
		list.add("Sell");
		if(AppConfig.shortSellEnabled)
			list.add("Short Sell");
		if(AppConfig.lbBuyEnabled)
			list.add("LB Buy");
		if(AppConfig.lbSellEnabled)
			list.add("LB Sell");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,R.layout.my_spinner_default, list);
		dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		spinnerTrade.setAdapter(dataAdapter);

		spinnerTrade.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("Buy")){
					btnTrade.setBackgroundResource(R.drawable.button_buy);
					btnTrade.setText("BUY");
				}else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("Sell")){
					btnTrade.setBackgroundResource(R.drawable.button_sell);
					btnTrade.setText("SELL");
				}else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("Short Sell")){
					btnTrade.setBackgroundResource(R.drawable.button_sell);
					btnTrade.setText("SHORT SELL");
				}else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Buy")){
					btnTrade.setBackgroundResource(R.drawable.button_buy);
					btnTrade.setText("LB BUY");
				}else if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Sell")){
					btnTrade.setBackgroundResource(R.drawable.button_sell);
					btnTrade.setText("LB SELL");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Blocks repeat submissions while an order request is in flight; enableTradeButton restores
	 * the button when the reply is handled.
	 */
	private void disableTradeButton(){
		btnTrade.setEnabled(false);
		btnTrade.setTextColor(getResources().getColor(R.color.gray_light));
	}

	/**
	 * Clears the field after closing the dialog so that a stale dialog is not reused by a later
	 * submission.
	 */
	private void dismissProgress(){
		if(progressDialog!=null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	private void enableTradeButton(){
		btnTrade.setEnabled(true);
		btnTrade.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Checks run in a fixed order: the first failure shows its toast, may move focus, and returns
	 * false. Required fields follow the order type. Limit and FOK need a price, Stop Loss and MIT
	 * need price and limit price, and Market needs neither. Empty, "0", "0.0" and ".0" all count
	 * as missing. With hidePmexCaps on and a PMEX scrip, capsHidden skips every cap range check.
	 * processSingleFeed leaves the lock fields blank for those symbols, and a blank lock would not
	 * parse.
	 */
	private boolean validateOrder(){
		// Computed before any check because every cap range branch below depends on it.
		boolean capsHidden = false;
		if(AppConfig.hidePmexCaps && AppState.pmexSymbols.contains(scrip)){
			capsHidden = true;
		}
		if(scrip.length()<=0){
			toastText.setText("Please enter scrip!");
			toast.show();
			return false;
		}
		if(market.length()<=0){
			toastText.setText("Please enter market!");
			toast.show();
			return false;
		}else if(txtVolumeIncrementInput.getText().length()<=0||txtVolumeIncrementInput.getText().toString().equalsIgnoreCase("0")){
			toastText.setText("Please enter volume!");
			toast.show();
			txtVolumeIncrementInput.requestFocus();
			return false;
		}else if(spinnerTrade.getSelectedItem()==null){
			toastText.setText("Please select Trade type!");
			toast.show();
			spinnerTrade.requestFocus();
			return false;
		}else if(spinnerTrade.getSelectedItem().toString().length()<=0){
			toastText.setText("Please select Trade type!");
			toast.show();
			spinnerTrade.requestFocus();
			return false;
		}else if(spinnerMarket.getSelectedItem()==null){
			toastText.setText("Please select Order type!");
			toast.show();
			spinnerMarket.requestFocus();
			return false;
		}else if(spinnerMarket.getSelectedItem().toString().length()<=0){
			toastText.setText("Please select Order type!");
			toast.show();
			spinnerMarket.requestFocus();
			return false;
		}else{
			if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("Limit")){
				if(txtPriceInput.getText().length()<=0 || txtPriceInput.getText().toString().equals("0")||txtPriceInput.getText().toString().equals("0.0")||txtPriceInput.getText().toString().equals(".0")){
					toastText.setText("Please enter price!");
					toast.show();
					txtPriceInput.requestFocus();
					return false;
				}
				if(!capsHidden){
					try{
						double lp = 0;
						double up = 0;
						double price = 0;
						lp = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,", ""));
						up = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,", ""));
						price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
						// The range applies only when both locks are positive. For example, locks
						// of 95.00 and 105.00 reject a price of 106, while locks of "0" from an
						// empty cap object skip the check.
						if(lp>0&&up>0&&lp>0&&up>0){
							if(price<lp||price>up){
								toastText.setText("Price must be in range!");
								toast.show();
								return false;
							}
						}
					}catch(Exception e){
						toastText.setText("Invalid Cap values!");
						toast.show();
						return false;
					}
				}
			}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("Stop Loss")){
				if(txtPriceInput.getText().length()<=0 || txtPriceInput.getText().toString().equals("0")||txtPriceInput.getText().toString().equals("0.0")||txtPriceInput.getText().toString().equals(".0")){
					toastText.setText("Please enter price!");
					toast.show();
					txtPriceInput.requestFocus();
					return false;
				}else if(txtLimitPriceInput.getText().length()<=0 || txtLimitPriceInput.getText().toString().equals("0")||txtLimitPriceInput.getText().toString().equals("0.0")||txtLimitPriceInput.getText().toString().equals(".0")){
					toastText.setText("Please enter limit price!");
					toast.show();
					txtLimitPriceInput.requestFocus();
					return false;
				}
				if(!capsHidden){
					try{
						double lp = 0;
						double up = 0;
						double price = 0;
						lp = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,", ""));
						up = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,", ""));
						price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
						if(lp>0&&up>0){
							if(price<lp||price>up){
								toastText.setText("Price must be in range!");
								toast.show();
								return false;
							}
						}
					}catch(Exception e){
						toastText.setText("Invalid Cap values!");
						toast.show();
						return false;
					}
				}
				// Stop Loss checks the limit price against the same locks as the price, with its
				// own message.
				if(!capsHidden){
					try{
						double lp = 0;
						double up = 0;
						double price = 0;
						lp = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,", ""));
						up = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,", ""));
						price = Double.parseDouble(txtLimitPriceInput.getText().toString().replaceAll("\\,", ""));
						if(lp>0&&up>0){
							if(price<lp||price>up){
								toastText.setText("Limit price must be in range!");
								toast.show();
								return false;
							}
						}
					}catch(Exception e){
						toastText.setText("Invalid Cap values!");
						toast.show();
						return false;
					}
				}					
			}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("FOK")){
				if(txtPriceInput.getText().length()<=0 || txtPriceInput.getText().toString().equals("0")||txtPriceInput.getText().toString().equals("0.0")||txtPriceInput.getText().toString().equals(".0")){
					toastText.setText("Please enter price!");
					toast.show();
					txtPriceInput.requestFocus();
					return false;
				}
				if(!capsHidden){
					try{
						double lp = 0;
						double up = 0;
						double price = 0;
						lp = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,", ""));
						up = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,", ""));
						price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
						if(lp>0&&up>0){
							if(price<lp||price>up){
								toastText.setText("Price must be in range!");
								toast.show();
								return false;
							}
						}
					}catch(Exception e){
						toastText.setText("Invalid Cap values!");
						toast.show();
						return false;
					}
				}
			}else if(spinnerMarket.getSelectedItem().toString().equalsIgnoreCase("MIT")){
				if(txtPriceInput.getText().length()<=0 || txtPriceInput.getText().toString().equals("0")||txtPriceInput.getText().toString().equals("0.0")||txtPriceInput.getText().toString().equals(".0")){
					toastText.setText("Please enter price!");
					toast.show();
					txtPriceInput.requestFocus();
					return false;
				}else if(txtLimitPriceInput.getText().length()<=0 || txtLimitPriceInput.getText().toString().equals("0")||txtLimitPriceInput.getText().toString().equals("0.0")||txtLimitPriceInput.getText().toString().equals(".0")){
					toastText.setText("Please enter limit price!");
					toast.show();
					txtLimitPriceInput.requestFocus();
					return false;
				}
				if(!capsHidden){
					try{
						double lp = 0;
						double up = 0;
						double price = 0;
						lp = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,", ""));
						up = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,", ""));
						price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
						if(lp>0&&up>0){
							if(price<lp||price>up){
								toastText.setText("Price must be in range!");
								toast.show();
								return false;
							}
						}
					}catch(Exception e){
						toastText.setText("Invalid Cap values!");
						toast.show();
						return false;
					}
				}

				// MIT follows the Stop Loss pattern: the price is checked first, then the limit
				// price, both against the locks.
				if(!capsHidden){
					try{
						double lp = 0;
						double up = 0;
						double price = 0;
						lp = Double.parseDouble(txtLowerLock.getText().toString().replaceAll("\\,", ""));
						up = Double.parseDouble(txtUpperLock.getText().toString().replaceAll("\\,", ""));
						price = Double.parseDouble(txtLimitPriceInput.getText().toString().replaceAll("\\,", ""));
						if(lp>0&&up>0){
							if(price<lp||price>up){
								toastText.setText("Limit price must be in range!");
								toast.show();
								return false;
							}
						}
					}catch(Exception e){
						toastText.setText("Invalid Cap values!");
						toast.show();
						return false;
					}
				}
			}
			// The account and PIN checks run after the order type checks, whatever the order type.
			if(spinnerAccount.getSelectedItem()==null){
				toastText.setText("Please select account!");
				toast.show();
				spinnerAccount.requestFocus();
				return false;
			}else if(spinnerAccount.getSelectedItem().toString().trim().length()<=0){
				toastText.setText("Please select account!");
				toast.show();
				spinnerAccount.requestFocus();
				return false;
			}else if(txtPIN.getText().length()<=0){
				toastText.setText("Please enter PIN!");
				toast.show();
				txtPIN.requestFocus();
				return false;
			}else if(txtPIN.getText().length()<=3){
				toastText.setText("PIN must be of four digit!");
				toast.show();
				txtPIN.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the order_confirmation layout with Submit and Cancel buttons. Submit calls submitOrder
	 * before closing the dialog. Any inflation or display error is logged, and no dialog appears.
	 */
	private void showConfirmationDialog(){
		try{
			LayoutInflater factory = LayoutInflater.from(this);
			final View entryView = factory.inflate(R.layout.order_confirmation, null);
			AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			.setMessage(R.string.order_confirmation_title)
			.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					submitOrder();
					dialog.dismiss();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert.setView(entryView);
			alert.show();
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Runs after a scrip change so that figures from the old scrip do not stay on screen.
	 */
	private void resetFields(){
		clearPriceFields();
	}

	/**
	 * Writing "0" to the price field lets the prefill in setMarketRate fill it with the new
	 * scrip's price on the next tick, because "0" counts as empty there while the field is not
	 * focused.
	 */
	private void clearPriceFields(){
		txtBuyVolume.setText("0");
		txtBuy.setText("0");
		txtSell.setText("0");
		txtSellVolume.setText("0");
		txtLowerLock.setText("0");
		txtUpperLock.setText("0");
		txtPriceInput.setText("0");
		txtLimitPriceInput.setText("0");
	}

	/**
	 * Raises secondaryPasswordPending before showing the dialog, so that its confirm leads on to
	 * showConfirmationDialog.
	 */
	private void showSecondaryPasswordDialog(){
		secondaryPasswordPending = true;
		DialogFragment newFragment = new SecondaryPasswordDialog(this);
		newFragment.show(getFragmentManager(), "order_secondary_password");
	}

	/**
	 * The poll callbacks call this on a "logout" reply. It shows the expiry toast, opens
	 * LoginActivity and finishes this screen; finishing runs onPause, which stops the polls.
	 */
	@Override
	public void logout() {
		SessionUtils.logDebug("Order Activity Logout");
		toastText.setText("Your Session has been expired.");
		toast.show();
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		this.finish();
	}

	/**
	 * Cancelling a dialog changes nothing here, so any mode flag set when the dialog opened keeps
	 * its value.
	 */
	@Override
	public void onFragmentCancel(DialogFragment dialog) {
	}

	/**
	 * String.valueOf turns null into "null" before the value is form-encoded in UTF-8, so this
	 * never returns null.
	 */
	private static String encodeQueryValue(Object value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Sends the order as query parameters on a URL built from AppConfig.baseUrl + "order". A
	 * progress dialog appears first, and validation runs again on the current field values. On
	 * success, the trade button stays disabled until OrderCallback reports. On failure, the
	 * progress dialog closes and nothing is sent; any exception is logged.
	 */
	public void submitOrder(){

		try{

			dismissProgress();
			progressDialog = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			if(validateOrder()){
				disableTradeButton();
				HttpCallTask task = new HttpCallTask(getApplicationContext(), new OrderCallback());
				String time = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				String account = spinnerAccount.getSelectedItem().toString();
				String price = txtPriceInput.getText().toString();
				String volume = txtVolumeIncrementInput.getText().toString();
				String pin = txtPIN.getText().toString();
				// The trade side is read from the button label that setupTradeSpinner set, then
				// mapped to the server code: SELL and LB SELL become SEL, SHORT SELL becomes SHS,
				// LB BUY becomes BUY, and BUY is left as it is.
				String trade = btnTrade.getText().toString();
				String orderType = spinnerMarket.getSelectedItem().toString();
				String limitprice = txtLimitPriceInput.getText().toString();
				String exchange = "KSE";

				if(trade.equalsIgnoreCase("SELL")){
					trade = "SEL";
				}else if(trade.equalsIgnoreCase("SHORT SELL")){
					trade = "SHS";
				}else if(trade.equalsIgnoreCase("LB BUY")){
					trade = "BUY";
				}else if(trade.equalsIgnoreCase("LB SELL")){
					trade = "SEL";
				}
				
				// The exchange is KSE unless the scrip is in AppState.pmexSymbols.
				if(AppState.pmexSymbols.contains(scrip)){
					exchange = "PMEX";
				}

				// Order types are sent as their labels, except Stop Loss, sent as StopLoss, and
				// Market, sent as mktorder.
				if(orderType.equalsIgnoreCase("Stop Loss")){
					orderType = "StopLoss";
				}else if(orderType.equalsIgnoreCase("Market")){
					orderType = "mktorder";
				}

				String params = null;
				String FromActivity = URLEncoder.encode("OrderActivityOrderCall", "UTF-8");

				// LB trades send the market as the literal LB instead of the current market; all
				// other parameters match the second branch. orderno takes AppState.orderNumber and
				// then increments it, so each request built here gets the next number.
				if(spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Buy") || spinnerTrade.getSelectedItem().toString().equalsIgnoreCase("LB Sell")){
					params = "&userid="+encodeQueryValue(AppState.userId)+
							"&usercode="+encodeQueryValue(AppState.userCode)+
							"&orderno="+AppState.orderNumber++ +
							"&account="+encodeQueryValue(account)+
							"&buysell="+encodeQueryValue(trade)+
							"&market="+"LB"+
							"&order="+encodeQueryValue(orderType)+
							"&volume="+encodeQueryValue(volume)+
							"&scrip="+encodeQueryValue(scrip)+
							"&price="+encodeQueryValue(price)+
							"&pin="+encodeQueryValue(pin)+
							"&limitprice="+encodeQueryValue(limitprice)+
							"&exchange="+encodeQueryValue(exchange);
				}else{
					params =  "&userid="+encodeQueryValue(AppState.userId)+
							"&usercode="+encodeQueryValue(AppState.userCode)+
							"&orderno="+AppState.orderNumber++ +
							"&account="+encodeQueryValue(account)+
							"&buysell="+encodeQueryValue(trade)+
							"&market="+encodeQueryValue(market)+
							"&order="+encodeQueryValue(orderType)+
							"&volume="+encodeQueryValue(volume)+
							"&scrip="+encodeQueryValue(scrip)+
							"&price="+encodeQueryValue(price)+
							"&pin="+encodeQueryValue(pin)+
							"&limitprice="+encodeQueryValue(limitprice)+
							"&exchange="+encodeQueryValue(exchange);
				}

				// The PIN field is emptied once its value is in the request, so a repeat order
				// needs the PIN typed again.
				txtPIN.setText("");
				// SESSION_ID is appended last. The request runs on the AsyncTask thread pool, and
				// its reply reaches OrderCallback.
				String url = AppConfig.baseUrl+ "order" + "?FromActivity="+FromActivity+"&abc=" + time + params + "&SESSION_ID=" + encodeQueryValue(AppState.sessionId);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
			}else{
				// After a failed check, the toast from validateOrder stays up and only the
				// progress dialog closes.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Every dialog confirms through here, and the mode flags decide the handling. A secondary
	 * password confirm opens the order confirmation. A scrip confirm with non-empty text sets the
	 * scrip and market (forced to FUT for PMEX symbols), redraws the scrip label and clears the
	 * figures. The last branch casts to the volume or price dialog according to volumeSettingMode;
	 * if another dialog type arrives there, the cast fails and the catch only logs it.
	 */
	@Override
	public void onFragmentConfirm(DialogFragment dialog) {
		if(secondaryPasswordPending && dialog instanceof SecondaryPasswordDialog){
			secondaryPasswordPending = false;
			showConfirmationDialog();
		}
		if(scripSettingMode){
			try{
				String scrip = ((ScripDialog)dialog).scripInput.getText().toString();
				String market = ((ScripDialog)dialog).marketSpinner.getSelectedItem().toString();
				if(scrip.length()>0){
					this.scrip = scrip;
					if(AppState.pmexSymbols.contains(this.scrip)){
						this.market = "FUT";										
					}else{
						this.market = market;
					}
					txtScrip.setText(Html.fromHtml(this.scrip+"<sup><small><font fgcolor=\"#555555\"> "+this.market+"</font></small></sup>"));
					resetFields();
				}
			}catch(Exception e){
				SessionUtils.logException(e);
			}
		}
		// Cleared after every confirm, so that a later confirm from another dialog is not read as
		// a scrip change.
		scripSettingMode = false;

		if(volumeSettingMode){
			try{
				String volume = ((VolumeDialogFragment)dialog).volumeInput.getText().toString();
				String increment = ((VolumeDialogFragment)dialog).volumeIncrementInput.getText().toString();
				// A non-numeric increment throws before the volume text is set, so neither value
				// changes.
				volumeIncrement = Long.parseLong(increment);
				txtVolumeIncrementInput.setText(volume);
			}catch(Exception e){
				SessionUtils.logException(e);
			}
		}else{
			try{
				String increment = ((PriceSettingsDialog)dialog).priceInput.getText().toString();
				// The price dialog's value becomes priceIncrement and is also written into the
				// price field.
				priceIncrement = Double.parseDouble(increment);
				txtPriceInput.setText(""+priceIncrement);
			}catch(Exception e){
				SessionUtils.logException(e);
			}
		}
	}

	/**
	 * Closes any progress dialog and shows the relogin outcome through showErrorDialog's message
	 * mapping, which includes texts for "success" and "already logged in".
	 */
	@Override
	public void onReloginResult(String result) {
		SessionUtils.logDebug("Re-Login Result: "+result);
		dismissProgress();
		showErrorDialog(result);
	}

	/**
	 * The layout's back button finishes the screen directly.
	 */
	public void onBackClick(View view) {
		finish();
	}

	/**
	 * Empty, so a back press does nothing here; onKeyDown also routes the back key into this
	 * method.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Opens GetPassCodeActivity with the id "OrderWindow" and the current scrip and market as
	 * extras, then finishes this screen.
	 */
	public void onBtnForgotPINClick(View view) {
		Intent intentOrder = new Intent(OrderActivity.this, GetPassCodeActivity.class);
		intentOrder.putExtra("id", "OrderWindow");
		intentOrder.putExtra("Scrip", scrip);
		intentOrder.putExtra("Market", market);
		startActivity(intentOrder);
		finish();
	}

	/**
	 * Same as onBtnForgotPINClick, but opens GetPassCodeSecondaryPassword.
	 */
	public void onBtnForgotPasswrodClick(View view) {
		Intent intentOrder = new Intent(OrderActivity.this, GetPassCodeSecondaryPassword.class);
		intentOrder.putExtra("id", "OrderWindow");
		intentOrder.putExtra("Scrip", scrip);
		intentOrder.putExtra("Market", market);
		startActivity(intentOrder);
		finish();
	}

	/**
	 * Clears volumeSettingMode so that onFragmentConfirm reads the next confirm as the price
	 * dialog's.
	 */
	public void onBtnPriceSettings(View view) {
		volumeSettingMode = false;
		DialogFragment newFragment = new PriceSettingsDialog(this);
		newFragment.show(getFragmentManager(), "order_price_setting");
	}

	/**
	 * Sets volumeSettingMode so that the next confirm is read as VolumeDialogFragment's volume and
	 * increment.
	 */
	public void onBtnVolumeSettingsClick(View view) {
		volumeSettingMode = true;
		DialogFragment newFragment = new VolumeDialogFragment(this);
		newFragment.show(getFragmentManager(), "order_volume_setting");
	}

	/**
	 * Binds the views, builds the shared toast and messageDialog, fills the spinners and loads the
	 * default volume from preferences. Polling does not start here; onResume starts it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		SessionUtils.logDebug("Order Activity -> onCreate()");
		context = getBaseContext();
		// The toast view is inflated once; later messages only replace toastText's text before
		// toast.show().
		View layout = getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);

		spinnerIndex = (Spinner) findViewById(R.id.spinnerIndex);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		name = (TextView) findViewById(R.id.name);
		indexChange = (TextView) findViewById(R.id.indexChange);
		indexValue = (TextView) findViewById(R.id.indexValue);
		upDown = (ImageView) findViewById(R.id.upDown);
		marketVolume = (TextView) findViewById(R.id.marketVolume);
		marketStatus = (AutoResizeTextView) findViewById(R.id.marketStatus);
		txtScrip = (AutoResizeTextView) findViewById(R.id.txtScrip);
		txtVolume = (AutoResizeTextView) findViewById(R.id.txtVolume);
		txtLastTradePrice = (TextView) findViewById(R.id.txtLastTradePrice);
		txtChange = (TextView) findViewById(R.id.txtChange);
		txtScripName = (AutoResizeTextView) findViewById(R.id.txtScripName);
		txtBuyVolume = (TextView) findViewById(R.id.txtBuyVolume);
		txtBuy = (TextView) findViewById(R.id.txtBuy);
		txtSell = (TextView) findViewById(R.id.txtSell);
		txtSellVolume = (TextView) findViewById(R.id.txtSellVolume);
		layoutLimitPrice = (RelativeLayout) findViewById(R.id.layout_limitPrice);
		layout_price = (RelativeLayout) findViewById(R.id.layout_price);
		layoutMarketChange = (RelativeLayout) findViewById(R.id.layout_market_change);
		spinnerMarket = (Spinner) findViewById(R.id.spinnerMarket);
		spinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
		txtVolumeIncrementInput = (EditText) findViewById(R.id.txtVolumeIncrementInput);
		txtPriceInput = (EditText) findViewById(R.id.txtPriceInput);
		txtLimitPriceInput = (EditText) findViewById(R.id.txtLimitPriceInput);
		txtPIN = (EditText) findViewById(R.id.txtPIN);
		txtLowerLock = (TextView) findViewById(R.id.txtLowerLock);
		txtUpperLock = (TextView) findViewById(R.id.txtUpperLock);
		Button btnForgotPIN = (Button) findViewById(R.id.btnForgotPIN);
		ImageButton btnPriceSettings = (ImageButton) findViewById(R.id.btnPriceSettings);
		spinnerTrade = (Spinner) findViewById(R.id.spinnerTrade);
		btnTrade = (Button) findViewById(R.id.btnTrade);
		ImageButton btnVolumeSettings = (ImageButton) findViewById(R.id.btnVolumeSettings);

		name.setText(AppState.userId);
		txtLowerLock.setText("0");
		txtUpperLock.setText("0");

		setupIndexSpinner();
		setupMarketSpinner();
		populateAccounts();
		setupTradeSpinner();

		scrip = getIntent().getStringExtra("Scrip");
		market = getIntent().getStringExtra("Market");
		txtScrip.setText(Html.fromHtml(scrip+"<sup><small><font fgcolor=\"#555555\"> "+market+"</font></small></sup>"));
		txtScrip.resizeText();
		// Besides recording focus for the prefill rule, the listener swaps the price filter:
		// DecimalInputFilter(9,4) for PMEX symbols and (9,2) otherwise. After a scrip change, the
		// new filter applies from the next focus change.
		txtPriceInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				priceFocused = hasFocus;
				if(AppState.pmexSymbols.contains(scrip)){
					txtPriceInput.setFilters(new InputFilter[] {new DecimalInputFilter(9,4)});
				}else{
					txtPriceInput.setFilters(new InputFilter[] {new DecimalInputFilter(9,2)});
				}
			}
		});
		try{
			preferences = this.getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
			preferences.edit();
			// The default volume is 100 and the default step is 1 when the preferences hold no
			// saved values.
			long defaultValue = preferences.getLong("DEFAULT_VOLUME", 100);
			txtVolumeIncrementInput.setText(""+defaultValue);
			volumeIncrement = preferences.getLong("DEFAULT_VOLUME_INCREMENT", 1);
		}catch(Exception e){
			SessionUtils.logException(e);
		}

		// Closes HomeActivity's loading dialog if it is still showing when this screen opens.
		if(HomeActivity.loadingDialog!=null&&HomeActivity.loadingDialog.isShowing()){
			HomeActivity.loadingDialog.dismiss();
		}

		// messageDialog starts with an empty message; showErrorDialog sets the text before each
		// show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		messageDialog = builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.order, menu);
		return true;
	}

	/**
	 * A back key press that is not a repeat goes to onBackPressed, which is empty, before the
	 * default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lowers the limit price by limitPriceIncrement only when it is positive, then rounds through
	 * SessionUtils.roundTo(price, 2); for example, 10.00 with the 0.01 step becomes 9.99. Text
	 * that does not parse is logged, and the field is left unchanged.
	 */
	public void onLimitPriceMinusClick(View view) {
		try{
			double price = 0;
			price = Double.parseDouble(txtLimitPriceInput.getText().toString().replaceAll("\\,", ""));
			if(price>0){
				price = price - limitPriceIncrement;
				price = SessionUtils.roundTo(price, 2);
				txtLimitPriceInput.setText(""+price);
			}
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Adds the step with no upper limit and rounds the same way; 9.99 becomes 10.0, as Double's
	 * string form writes it.
	 */
	public void onLimitPricePlusClick(View view) {
		try{
			double price = 0;
			price = Double.parseDouble(txtLimitPriceInput.getText().toString().replaceAll("\\,", ""));
			price = price + limitPriceIncrement;
			price = SessionUtils.roundTo(price, 2);
			txtLimitPriceInput.setText(""+price);
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * The settings item is consumed without any action; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both polls stop while the screen is not in front, and an answer still on its way is dropped,
	 * so it posts no next poll; onResume restarts them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SessionUtils.logDebug("Order Activity onPause()");
		indicesHandler.removeCallbacks(indicesRunnable);
		singleFeedHandler.removeCallbacks(singleFeedRunnable);
		// cancel(false) does not interrupt a request that is already running.
		if(indicesTask!=null) indicesTask.cancel(false);
		if(singleFeedTask!=null) singleFeedTask.cancel(false);
	}

	/**
	 * Same stepping as the limit price buttons, using priceIncrement, which the price dialog can
	 * change.
	 */
	public void onPriceMinusClick(View view) {
		try{
			double price = 0;
			price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
			if(price>0){
				price = price - priceIncrement;
				price = SessionUtils.roundTo(price, 2);
				txtPriceInput.setText(""+price);
			}
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Adds priceIncrement without an upper limit; with a step of 0.5, 100.0 becomes 100.5.
	 */
	public void onPricePlusClick(View view) {
		try{
			double price = 0;
			price = Double.parseDouble(txtPriceInput.getText().toString().replaceAll("\\,", ""));
			price = price + priceIncrement;
			price = SessionUtils.roundTo(price, 2);
			txtPriceInput.setText(""+price);
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Registers this screen as AppState.currentActivity and schedules the first run of each poll
	 * after its start delay. It shows the stored market status right away, using the same rules as
	 * processSingleFeed, so the label is set before the first reply arrives.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SessionUtils.logDebug("Order Activity onResume()");
		AppState.currentActivity = this;
		indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_START_DELAY);
		singleFeedHandler.postDelayed(singleFeedRunnable, AppConfig.singleFeedStartDelay);
		if(!AppState.marketStatus.contains("Closed")&&!AppState.marketStatus.contains("Pre-Open")&&
				!AppState.marketStatus.contains("Open")&&!AppState.marketStatus.contains("OHO")&&
				!AppState.marketStatus.contains("OHP")){
			if(AppState.marketStatus.contains("RDY")){
				// a ready market is shown as closed
				marketStatus.setText("Closed");
				marketStatus.setTextColor(getResources().getColor(R.color.pink));
			}else{
				marketStatus.setText(AppState.marketStatus);
				marketStatus.setTextColor(getResources().getColor(R.color.white));
			}
		}else if(AppState.marketStatus.contains("Closed")){
			marketStatus.setText("Closed");
			marketStatus.setTextColor(getResources().getColor(R.color.pink));
		}else{
			if(AppState.marketStatus.contains("Pre-Open")){
				marketStatus.setText("Pre-Open");
			}else if(AppState.marketStatus.contains("Open")){
				marketStatus.setText("Open");
			}else if(AppState.marketStatus.contains("OHO")){
				marketStatus.setText("OHO");
			}else{
				marketStatus.setText("OHP");
			}
			marketStatus.setTextColor(getResources().getColor(R.color.green));
		}
	}

	/**
	 * Pending runs are removed again here; the tasks themselves are cancelled only in onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		SessionUtils.logDebug("Order Activity onStop()");
		indicesHandler.removeCallbacks(indicesRunnable);
		singleFeedHandler.removeCallbacks(singleFeedRunnable);
	}

	/**
	 * Validates before showing any dialog. AppConfig.secondaryPasswordOt decides whether the
	 * secondary password dialog comes before the confirmation.
	 */
	public void onTradeClick(View view) {
		if(validateOrder()){
			if(AppConfig.secondaryPasswordOt){
				showSecondaryPasswordDialog();
			}else{
				showConfirmationDialog();
			}
		}
	}

	/**
	 * Sets scripSettingMode and opens ScripDialog filled with the current scrip and market.
	 */
	public void onTxtScripClick(View view) {
		scripSettingMode = true;
		DialogFragment newFragment = new ScripDialog(this, scrip, market);
		newFragment.show(getFragmentManager(), "order_scrip_setting");
	}

	/**
	 * Subtracts volumeIncrement when the volume is positive, with no floor at zero: 50 with a step
	 * of 100 becomes -50. Text that Integer.parseInt rejects is logged, and the field is left
	 * unchanged.
	 */
	public void onVolumeMinusClick(View view) {
		try{
			int value = Integer.parseInt(txtVolumeIncrementInput.getText().toString());
			if(value>0){
				txtVolumeIncrementInput.setText(""+(value - volumeIncrement));
			}
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Adds volumeIncrement. The sum is a long, but the field must still parse as an int on the
	 * next press.
	 */
	public void onVolumePlusClick(View view) {
		try{
			int value = Integer.parseInt(txtVolumeIncrementInput.getText().toString());
			txtVolumeIncrementInput.setText(""+(value + volumeIncrement));
		}catch(Exception e){
			SessionUtils.logException(e);
		}
	}

	/**
	 * Handles each index poll reply. The known error codes retry after INDICES_TIMER_INTERVAL,
	 * "logout" ends the session, and anything else goes to processIndices, which posts the next
	 * poll itself. An exception is logged and posts nothing. Returns null.
	 */
	private class IndicesCallback implements ResponseCallback{
		@Override
		public String onResult(String feed) {
			try{
				if(feed.equalsIgnoreCase("NoInterNet")||feed.equalsIgnoreCase("ClientProtocolException")
						||feed.equalsIgnoreCase("IOException")||feed.equalsIgnoreCase("Exception")||feed.equalsIgnoreCase("ENDUP")){
					SessionUtils.logDebug("IndicesCallResultProcess in Order Activity Some Error");
					indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
				}else if(feed.equalsIgnoreCase("logout")){
					SessionUtils.logDebug("IndicesCallResultProcess in Order Activity logout");
					logout();
				}else{
					processIndices(feed);
				}
			}catch(Exception e){
				SessionUtils.logException(e);
			}
			return null;
		}
	}

	/**
	 * Same pattern for the single feed, retrying after singleFeedRefreshDelay; processSingleFeed
	 * posts its next run from its finally block.
	 */
	private class SingleFeedCallback implements ResponseCallback{
		@Override
		public String onResult(String feed) {
			try{
				if(feed.equalsIgnoreCase("NoInterNet")||feed.equalsIgnoreCase("ClientProtocolException")
						||feed.equalsIgnoreCase("IOException")||feed.equalsIgnoreCase("Exception")||feed.equalsIgnoreCase("ENDUP")){
					SessionUtils.logDebug("SingleFeedCallResultProcess in Order Activity Some Error");
					singleFeedHandler.postDelayed(singleFeedRunnable, AppConfig.singleFeedRefreshDelay);
				}else if(feed.equalsIgnoreCase("logout")){
					SessionUtils.logDebug("SingleFeedCallResultProcess in Order Activity logout");
					logout();
				}else{
					processSingleFeed(feed);
				}
			}catch(Exception e){
				SessionUtils.logException(e);
			}
			return null;
		}
	}

	/**
	 * Closes the progress dialog, then sends error codes to showErrorDialog with the trade button
	 * re-enabled, and any other reply to handleOrderResult.
	 */
	private class OrderCallback implements ResponseCallback{
		@Override
		public String onResult(String result) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			if(result.equalsIgnoreCase("NoInterNet")||result.equalsIgnoreCase("ClientProtocolException")
					||result.equalsIgnoreCase("IOException")||result.equalsIgnoreCase("Exception")||result.equalsIgnoreCase("ENDUP")){
				SessionUtils.logDebug("OrderCallResultProcess in Order Activity Some Error");
				showErrorDialog(result);
				enableTradeButton();
			}else{
				handleOrderResult(result);
			}
			return null;
		}
	}

	/**
	 * Builds the single feed URL with symbollist set to "scrip:market|" for the current scrip,
	 * encoded, and starts the request. The task is kept in singleFeedTask so that onPause can
	 * cancel it. A scrip change takes effect from the next run.
	 */
	private class SingleFeedRunnable implements Runnable
	{
		@Override
		public void run() {
			SessionUtils.logDebug("Order Activity -> getSingleFeed()");
			HttpCallTask task = singleFeedTask = new HttpCallTask(getApplicationContext(), new SingleFeedCallback());
			try{
				String scrips = scrip+":"+market+"|";
				scrips = URLEncoder.encode(scrips, "UTF-8");
				String SESSION_ID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String FromActivity = URLEncoder.encode("OrderActivitySingleFeed", "UTF-8");
				String time = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				String url = AppConfig.baseUrl + "singlefeed" + "?FromActivity="+FromActivity+"&SESSION_ID=" + SESSION_ID+ "&symbollist=" + scrips + "&abc=" + time;
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
			}catch(Exception e){
				SessionUtils.logException(e);
			}
		}
	}

	/**
	 * Requests AppConfig.baseUrl + "ExStatsFeed" with the session id and the current time. The
	 * task is kept in indicesTask so that onPause can cancel it.
	 */
	private class IndicesRunnable implements Runnable
	{
		@Override
		public void run() {
			Thread.currentThread().setName("Indices Runnable");
			SessionUtils.logDebug("Order Activity IndicesRunnable");
			HttpCallTask task = indicesTask = new HttpCallTask(getApplicationContext(), new IndicesCallback());
			try{
				String SESSION_ID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String time = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				String url = AppConfig.baseUrl + "ExStatsFeed" + "?FromActivity="+URLEncoder.encode("OrderActivityExStatsFeed", "UTF-8")+"&SESSION_ID=" + SESSION_ID+ "&abc=" + time;
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
			}catch(Exception e){
				SessionUtils.logException(e);
			}
		}
	}
}
