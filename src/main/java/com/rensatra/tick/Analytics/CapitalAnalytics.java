/*
 * Shows a fixed HTML disclosure and, on a button tap, asks the server for a capital analytics link
 * for the current user. requestAnalytics puts up a spinner and starts an HttpCallTask on a URL
 * built from AppConfig.baseUrl and the encoded AppState.userId; the task hands the reply to
 * ResponseListener, which sends transport failure codes to showMessage and anything else to
 * handleResponse. A reply carrying "success|" opens the returned address in another app, while
 * "error|" or "exception|" text goes to the message dialog. progressDialog is shared by
 * showProgress and dismissProgress, and messageDialog is built once in onCreate, so onCreate must
 * run before any reply arrives.
 */
package com.rensatra.tick.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;

public class CapitalAnalytics extends Activity {

	/**
	 * Starts the request; its click listener is set in onCreate.
	 */
	private Button analyticsButton;
	/**
	 * Built once in onCreate and reused for every message; showMessage only swaps its text before
	 * showing it.
	 */
	private AlertDialog messageDialog;
	/**
	 * Receives the disclosure text rendered from getDisclosureHtml.
	 */
	private TextView contentView;
	/**
	 * Non-null from showProgress until dismissProgress closes the spinner and clears it; a fresh
	 * dialog is made per request.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Receives the raw reply text from HttpCallTask and picks the path: transport failures go to
	 * showMessage, other text to handleResponse. The returned value is null in every branch.
	 */
	private class ResponseListener implements ResponseCallback {

		@Override
		public String onResult(String responseData) {
			// An answer that arrives after the screen was destroyed is dropped.
			if (isDestroyed())
				return null;
			boolean statusOk = false;
			// The five codes are compared without case and match the ones showMessage turns into
			// friendly text, so a reply of "ioexception" is treated as a failure, while
			// "IOException: x" is not an exact match and goes on to handleResponse.
			if (responseData.equalsIgnoreCase("NoInterNet")
					|| responseData
							.equalsIgnoreCase("ClientProtocolException")
					|| responseData.equalsIgnoreCase("IOException")
					|| responseData.equalsIgnoreCase("Exception")
					|| responseData.equalsIgnoreCase("ENDUP")) {
				statusOk = false;
			} else {
				statusOk = true;
			}

			// Both branches close the spinner, since handleResponse and showMessage each begin
			// with dismissProgress.
			if (statusOk) {
				handleResponse(responseData);
			} else {
				showMessage(responseData);
			}
			return null;
		}
	}

	/**
	 * Can be called repeatedly: with the field already null it does nothing. Clearing the field
	 * after dismissing lets showProgress install a new dialog and keeps onDestroy from touching
	 * one already closed.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Reads a pipe-separated reply whose marker decides the outcome. The markers are found with
	 * contains, not only at the start, and are tested in order, so text holding both "success|"
	 * and "error|" opens the address. A reply with none of the three markers only closes the
	 * spinner and shows nothing.
	 */
	private void handleResponse(String responseData) {
		dismissProgress();
		if (responseData.contains("success|")) {
			// Keeps only the piece between the first and second pipe; the -1 limit keeps trailing
			// empty pieces, and the marker test guarantees a pipe, so index 1 exists. Example:
			// "success|A|B" yields "A", and "success|" yields an empty string.
			String url = responseData.split("\\|", -1)[1];

			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			// Hands the parsed address to an app that handles ACTION_VIEW for it; this screen
			// stays in the back stack.
			startActivity(browserIntent);

		} else if (responseData.contains("error|")) {
			// The server's text after the marker is passed on as is; if it equals one of the five
			// failure codes, showMessage still swaps in its friendly wording.
			String msg = responseData.split("\\|", -1)[1];
			showMessage(msg);
		} else if (responseData.contains("exception|")) {
			String msg = responseData.split("\\|", -1)[1];
			showMessage(msg);
		}
	}

	/**
	 * Runs on each tap of analyticsButton. Any earlier spinner is closed before a new one is made,
	 * so no older dialog is left showing when the field is overwritten.
	 */
	private void requestAnalytics() {
		try {
			dismissProgress();

			showProgress();
			// create request url
			String userId=URLEncoder.encode(AppState.userId,"UTF-8");
			// URLEncoder uses form encoding, so a user id "a b&c" becomes "a+b%26c" and cannot
			// split the query string.
			String url = AppConfig.baseUrl +"CapitalAnalyticsServlet?userID="+userId;
			// A new task per request; the reply reaches ResponseListener.onResult, which drops it
			// if the screen is gone.
			new HttpCallTask(getApplicationContext(), new ResponseListener())
					.execute(url);

		} catch (Exception e) {
			// Errors from encoding or starting the task are logged only; the user sees no message
			// for them.
			SessionUtils.logException(e);
		}
	}

	/**
	 * Closes the spinner first so it does not sit over the dialog. The five failure codes from
	 * ResponseListener are compared without case and replaced by fixed user text; any other text,
	 * such as the part after "error|" from handleResponse, is shown unchanged. Example: "ENDUP"
	 * shows the re-login notice, "Invalid user" shows as written.
	 */
	private void showMessage(String message) {
		dismissProgress();
		if (message.equalsIgnoreCase("NoInterNet")) {
			messageDialog.setMessage("You are not connected to Internet. Please try again later !");
		} else if (message.equalsIgnoreCase("ClientProtocolException")) {
			messageDialog.setMessage("Some error occurred. Please try again later !");
		} else if (message.equalsIgnoreCase("IOException")) {
			messageDialog.setMessage("Server is not responding. Please try again later !");
		} else if (message.equalsIgnoreCase("Exception")) {
			messageDialog.setMessage("Some exception occurred. Please try again later !");
		} else if (message.equalsIgnoreCase("ENDUP")) {
			messageDialog
					.setMessage("You are disconnected from server. Please re-login the App !");
		} else {
			messageDialog.setMessage(message);
		}
		// The dialog cannot be cancelled, so it stays up until the Ok button or onDestroy dismisses
		// it.
		messageDialog.show();
	}

	/**
	 * Closes both dialogs, so that neither outlives the screen's window.
	 */
	@Override
	protected void onDestroy() {
		dismissProgress();
		// Dismissing a dialog that is not showing has no effect, so no check is needed here.
		messageDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Left empty, so a back press that reaches this method does not finish the screen.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capital_analytics);
		// From API 10 on, the main thread's StrictMode policy is replaced with one that permits
		// everything, so disk or network work on that thread is not flagged or stopped.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		contentView = (TextView) findViewById(R.id.txtContent);

		analyticsButton = (Button) findViewById(R.id.btnAnalytics);

		// The dark device theme constant is an int theme id shared with AlertDialog, so it is
		// valid here too.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		// An empty message is set at build time so the dialog has a message view that later
		// setMessage calls in showMessage can fill.
		builder.setMessage("").setTitle("Message").setIcon(R.drawable.message);

		// Ok is the only button and the dialog is not cancellable, so this handler is the user's
		// one way to close it.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		messageDialog = builder.create();
		messageDialog.setCancelable(false);

		analyticsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestAnalytics();
			}
		});
		// The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from Android N; older
		// releases use the one-argument form, which gives the same legacy parsing.
		String content = getDisclosureHtml();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			contentView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
		} else {
			contentView.setText(Html.fromHtml(content));
		}

	}

	/**
	 * Static HTML. Entities such as &lsquo; and &amp; are turned into characters by Html.fromHtml
	 * in onCreate.
	 */
	private String getDisclosureHtml() {
		// Built from string pieces only; nothing in it depends on the user or on a server reply.
		return "<p><strong>SECP Research Entity Notification Number: </strong><strong>REP-040 </strong></p>"
				+ "<p><strong>Analyst Certification </strong></p>"
				+ "<p>The research analyst(s), if any, denoted by AC on the cover of this report, who exclusively reports to the research department head, primarily involved in the preparation, writing and publication of this report, certifies that (1) the views expressed in this report are unbiased and inde-pendent opinions of the Research Analyst which accurately reflect his/her personal views about all of the subject companies/securities and (2) no part of his/her compensation was, is or will be directly or indirectly related to the specific recommendations or views expressed in this report.</p>"
				+ "<p>The research analyst or any of its close relatives do not have a financial interest in the securities of the subject company aggregating more than 1% of the value of the company and the research analyst or its close relative have neither served as a director/officer in the past 3 years nor received any compensation from the subject company in the past 12 months. The Research analyst or its close relatives have not traded in the subject security in the past 7 days and will not trade in next 5 days.</p>"
				+ "<p><strong>Disclaimer </strong></p>"
				+ "<p>This report has been prepared by Sample Brokerage House. (hereinafter referred as SBH) and is provided for information purposes only. Under no circumstances is to be used or considered as an offer to sell or solicitation of any offer to buy. While all reasonable care has been taken to ensure that the information contained therein is not untrue or misleading at the time of publication, we make no representation as to its accuracy or completeness and it should not be relied upon as such. This report is provided solely for the information of professional advisers who are expected to make their own investment decisions without undue reliance on this report. Statements regarding future prospects may not be realized while all such information and opinions are subject to change without notice. SBH recommends investors to inde-pendently evaluate particular investments and strategies and it encourages investors to seek the advice of a financial advisor.</p>"
				+ "<p>Investments in capital markets are subject to market risk and SBH accepts no responsibility whatsoever for any direct or indirect consequen-tial loss arising from any use of this report or its contents. In particular, the report takes no account of the investment objectives, financial situation and particular need of individuals, who should seek further advice before making any investment or rely upon their own judgment and acumen before making any investment. The views expressed in this document are those of the SBH Research Department and do not necessarily reflect those of SBH or its directors.</p>"
				+ "<p>SBH may, to the extent permissible by applicable law or regulation, use the above material, conclusions, research or analysis in which they are based before the material is disseminated to their customers.</p>"
				+ "<p>SBH, as a full-service firm, has/intends to have business relationships, including investment-banking relationships, with the companies in this report. Investors should be aware of that the SBH may have a conflict of interest that could affect the objectivity of the report. Investors should consider this report as only a single factor in making their investment decision.</p>"
				+ "<p>SBH claims responsibility for Research or other publication disseminating ONLY through its official channels (email address, SBH Web etc.) and DOES NOT take ownership/responsibility for report(s) circulated through other sources (social media, website, blogs etc.) under the name of the organization. SBH Management reserves the right to take action against unauthorized reproduction, distribution or publication of its re-ports.</p>"
				+ "<p>&nbsp;</p>"
				+ "<p>&nbsp;</p>"
				+ "<p><strong>Disclosure of Financial Interest </strong></p>"
				+ "<p>SBH or any of its officers and directors does not have a significant financial interest (above 1% of the value of the securities of the subject company) in the securities of the subject company. However, NBP and BOK, being associates of SBH, may trade or have significant financial interest, under normal course of business, in the subject company from time to time. Under normal course of business, SBH, their respective directors, officers, representatives, employees and/or related persons may have a long or short position in any of the securities or other fi-nancial instruments mentioned or issues described herein at any time and may make a purchase and/or sale, or offer to make a purchase and/or sale of any such securities or other financial instruments from time to time in the open market or otherwise. SBH or its employees may trade contrary to the recommendation given by SBH Research through this report or any other. SBH may be providing, or have provided within the previous twelve months, significant advice or brokerage services to the subject company. SBH may have, within the past twelve months, served as manager or co-manager of a public offering of securities for, or currently may make a primary market in issues of, any or all, the entities mentioned in this report or received compensation for corporate advisory services, brokerage services or underwriting ser-vices from the subject company. SBH or any other of its officers and directors have neither served as a director/officer in any company under SBH research coverage in the past 3 years nor received any compensation from the subject company in the past 12 months.</p>"
				+ "<p><strong>SBH Research Dissemination Policy </strong></p>"
				+ "<p>Sample Brokerage House.. endeavors to make all reasonable efforts to disseminate research to all eligible clients in a timely manner through ei-ther physical or electronic distribution such as mail, fax and/or email. Nevertheless, not all clients may receive the material at the same time.</p>"
				+ "<p><strong>SBH Stock Rating System </strong></p>"
				+ "<p>SBH employs a 3-tier rating mechanism i.e &lsquo;BUY&rsquo;, &lsquo;HOLD&rsquo; and &lsquo;SELL&rsquo;, which is based upon the level of expected return for a specific stock. When total return (capital gain + dividends) exceeds 16%, a &rsquo;BUY&rsquo; rating is assigned. A &lsquo;SELL&rsquo; rating is issued whenever total return is less than -6% and for return in between the 2 ranges, &lsquo;HOLD&rsquo; rating is meted out. Different securities firms use a variety of rating terms/systems to describe their recommendations. Similar rating terms used by other securities companies may not be equivalent to SBH rating system.</p>"
				+ "<p>Time horizon is usually the annual financial reporting period of the company (unless otherwise mentioned in the report). Ratings are updat-ed daily and can therefore change daily. They can change because of a move in the stock's price, a change in the analyst's estimate of the stock's fair value, a change in the analyst's assessment of a company's business risk, or a combination of any of these factors. In addition, research reports contain information carrying the analyst&rsquo;s views and investors should carefully read the entire research report and not infer its contents from the rating ascribed by the analyst. In any case, ratings or research should not be used or relied upon as investment advice. An investor&rsquo;s decision to buy, sell or hold a stock should depend on individual circumstances (such as the investors existing holdings or in-vestment objectives) and other considerations.</p>"
				+ "<p><strong>Target price risk disclosures </strong></p>"
				+ "<p>Any inability to compete successfully in the markets may harm the business. This could be a result of many factors which may include (but not limited to) geographic mix and introduction of improved products or service offerings by competitors. The results of operations may be materially affected by global economic conditions generally, including conditions in financial markets. The company is exposed to market risks, such as changes in interest rates, foreign exchange rates and input prices. From time to time, the company may enter into transactions, including transactions in derivative instruments, to manage/offset certain of these exposures.</p>"
				+ "<p><strong>Valuation Methodology </strong></p>"
				+ "<p>To arrive at our period end target prices, SBH uses different valuation methodologies including</p>"
				+ "<ul><li>Discounted cash flow (DCF, DDM)</li>"
				+ "<li>Relative Valuation (P/E, P/B, P/S etc.)</li>"
				+ "<li>Equity &amp; Asset return based methodologies (EVA, Residual Income etc.)</li></ul>"
				+ "<p><strong>SECP JamaPunji Portal link: </strong><a href='http://www.JamaPunji.pk'>www.JamaPunji.pk</a></p>"
				+ "<p><strong>Frequently Used Acronyms </strong></p>"
				+ "<p><strong>TP </strong>Target Price <strong>DCF </strong>Discounted Cash Flows <strong>FCF </strong>Free Cash Flows</p>"
				+ "<p><strong>FCFE </strong>Free Cash Flows to Equity <strong>FCFF </strong>Free Cash Flows to Firm <strong>DDM </strong>Dividend Discount Model</p>"
				+ "<p><strong>SOTP </strong>Sum of the Parts <strong>P/E </strong>Price to Earnings ratio <strong>P/Bv </strong>Price to Book ratio</p>"
				+ "<p><strong>P/S </strong>Price to Sales <strong>EVA </strong>Economic Valued Added <strong>BVPS </strong>Book Value per Share</p>"
				+ "<p><strong>EPS </strong>Earnings per Share <strong>DPS </strong>Dividend per Share <strong>DY </strong>Dividend Yield</p>"
				+ "<p><strong>ROE </strong>Return on Equity <strong>ROA </strong>Return on Assets</p>";
	}

	/**
	 * Returning true makes the inflated menu show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.capital_analytics, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press, not auto-repeats, reaches onBackPressed; the
		// event then still goes to the superclass, so the framework's default key handling also
		// runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action; other items fall through to the
			// superclass.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Creates a fresh dialog each call. It cannot be cancelled, so only dismissProgress, reached
	 * via handleResponse, showMessage or onDestroy, closes it.
	 */
	private void showProgress() {
		// The new dialog replaces the field's value, so callers close any earlier one first, as
		// requestAnalytics does.
		progressDialog = new ProgressDialog(this,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

		progressDialog.setCancelable(false);

		progressDialog.setMessage("Please wait...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
}
