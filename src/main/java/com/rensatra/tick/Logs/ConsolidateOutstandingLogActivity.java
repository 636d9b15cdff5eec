/*
 * Shows the consolidated outstanding records for one account, fetched from the log servlet in
 * pages of 15 and added to a single in-memory list. A refresh clears that list and requests page
 * 1. The reply handler reads the total count and appends the parsed rows. Scrolling to the list's
 * end then asks for the next page until the total is reached. The type spinner and scrip box only
 * filter rows already loaded, and each reply also rebuilds the scrip suggestions from every scrip
 * seen so far.
 */
package com.rensatra.tick.Logs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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

@SuppressWarnings("deprecation")
@SuppressLint("ShowToast")
public class ConsolidateOutstandingLogActivity extends Activity implements
OnScrollListener{
	private Spinner accountSpinner;
	private AutoCompleteTextView scripInput;
	private Spinner typeSpinner;
	private ListView listView;
	private RecordAdapter recordAdapter;
	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	/**
	 * Last end position (first visible plus visible count) that triggered a page load, so repeated
	 * onScroll calls at the same bottom do not request the same page twice.
	 */
	private int lastRequestedEnd;
	private AccountStore preferenceStore;
	private ArrayAdapter<String> accountAdapter;
	private TextView toastText;
	private Toast toast;
	/**
	 * Holds the footer text view that shows the "N of M Records." count under the list.
	 */
	private TitleHolder footerHolder = new TitleHolder();
	private ArrayList<OutstandingRecord> records = new ArrayList<OutstandingRecord>();
	/**
	 * 999999 is a sentinel meaning the server total is not yet known; refresh resets it and a
	 * reply's "^" part replaces it.
	 */
	private double totalRecords = 999999d;
	/**
	 * Sorted, duplicate-free scrip names from every row parsed since the activity started; they
	 * feed the autocomplete suggestions.
	 */
	private TreeSet<String> scripNames = new TreeSet<String>();
	/**
	 * The last page request sent, kept so a newer request can cancel it.
	 */
	private AsyncTask<String, String, String> pageTask;

	public ConsolidateOutstandingLogActivity() {
		new SessionUtils();
	}

	@Override
	public void onBackPressed() {
	}

	private void hideProgress() {
		// Hide loading
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The checks run in order, so the exact names win over the generic "Exception" test:
	 * "IOException" gets the server message, while for example "JSONException" falls to "Some
	 * exception occurred". Any unmatched text is shown as the message itself.
	 */
	private void showError(String resultCode) {
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		if (resultCode.equalsIgnoreCase("NoInterNet")) {
			errorDialog
			.setMessage("You are not connected to Internet. Please try again later !");
		} else if (resultCode.equalsIgnoreCase("ClientProtocolException")) {
			errorDialog
			.setMessage("Some error occurred. Please try again later !");
		} else if (resultCode.equalsIgnoreCase("IOException")) {
			errorDialog
			.setMessage("Server is not responding. Please try again later !");
		} else if (resultCode.contains("Exception")) {
			errorDialog
			.setMessage("Some exception occurred. Please try again later !");
		} else if (resultCode.equalsIgnoreCase("ENDUP")) {
			errorDialog
			.setMessage("You are disconnected from server. Please re-login the App !");
		} else {
			errorDialog.setMessage(resultCode);
		}
		errorDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClickBack(View view) {
		finish();
	}

	/**
	 * Updates the current adapter. The footer test uses the full loaded list, but the count shown
	 * is the given list's size, e.g. 15 loaded of a 42 total gives "15 of 42 Records." through
	 * AppState.countFormat.
	 */
	private void showRecords(ArrayList<OutstandingRecord> records) {
		recordAdapter.setRecords(records);
		if (this.records.size() > 0) {
			footerHolder.titleView
			.setText(""
					+ AppState.countFormat
					.format(records
							.size())
							+ " of "
							+ AppState.countFormat
							.format(totalRecords)
							+ " Records.");
		} else {
			footerHolder.titleView.setText("0 Record.");
		}
		
	}

	@SuppressLint("DefaultLocale")
	private void filterRecords() {
		// Nothing has been loaded yet, so there is nothing to filter.
		if (this.records.size() <= 0) {
			return;
		}
		// Empties the current adapter before the filtered result is put in a new one.
		showRecords(new ArrayList<OutstandingRecord>());
		ArrayList<OutstandingRecord> filtered = new ArrayList<OutstandingRecord>();
		String scrip = scripInput.getText().toString();
		OutstandingRecord record;
		String type = typeSpinner.getSelectedItem().toString();
		ArrayList<OutstandingRecord> filteredForType;
		filteredForType = new ArrayList<OutstandingRecord>();
		if (type.equalsIgnoreCase("all")) {
			filteredForType.addAll(this.records);
		} else {
			for (int i = 0; i < this.records.size(); i++) {
				record = this.records.get(i);
				// The selected label must contain the row's type, ignoring case: "Buy" matches a
				// row typed "buy" or "B". "All" skips this test.
				if (type.toUpperCase().indexOf(
						record.type.toUpperCase()) >= 0) {
					filteredForType.add(record);
				}
			}
		}
		if (scrip.trim().length() <= 0) {
			filtered.addAll(filteredForType);

		} else {

			for (int i = 0; i < filteredForType.size(); i++) {
				record = filteredForType.get(i);
				// Case-insensitive substring match, so typing "bc" keeps a row whose scrip is
				// "ABCD".
				if (record.scrip
						.toUpperCase().indexOf(
								scrip.toUpperCase()) >= 0) {
					filtered.add(record);
				}
			}

		}
		displayRecords(filtered);

	}

	/**
	 * Builds and attaches a fresh adapter for the given rows. The footer shows how many passed the
	 * filter against the server total, e.g. "4 of 42 Records.".
	 */
	private void displayRecords(ArrayList<OutstandingRecord> records) {
		recordAdapter = new RecordAdapter(getApplication());
		listView.setAdapter(recordAdapter);
		recordAdapter.setRecords(records);

		if (this.records.size() > 0) {
			footerHolder.titleView
			.setText(""
					+ AppState.countFormat
					.format(records
							.size())
							+ " of "
							+ AppState.countFormat
							.format(totalRecords)
							+ " Records.");
		} else {
			footerHolder.titleView.setText("0 Record.");
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consolidate_outstanding_log);
		accountSpinner = (Spinner) findViewById(R.id.spinnerAccount);
		scripInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteScrip);
		typeSpinner = (Spinner) findViewById(R.id.spinnerType);
		listView = (ListView) findViewById(R.id.listView);
		// Suggestions appear after a single typed character.
		scripInput.setThreshold(1);
		scripInput.setFocusable(true);
		preferenceStore = new AccountStore(getApplicationContext());
		List<String> accountNames = new ArrayList<String>();
		for (StringPair account : AppState.accounts) {
			accountNames.add(account.getFirst());
		}
		List<String> typeNames = new ArrayList<String>();
		// "All" must stay at position 0: onResult treats any higher position as an active type
		// filter.
		typeNames.add("All");
		typeNames.add("Buy");
		typeNames.add("Sell");
		accountAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, accountNames);
		accountAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);

		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				R.layout.my_spinner_default, typeNames);
		typeAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);
		typeSpinner.setAdapter(typeAdapter);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View footerView = layoutInflater.inflate(R.layout.record_count, null,
				false);
		footerHolder.titleView = (TextView) footerView
				.findViewById(R.id.txtRecordCount);
		footerHolder.titleView.setText("");
		footerView.setTag(footerHolder);
		// The footer is added before the first setAdapter call, which older Android versions
		// require.
		listView.addFooterView(footerView);
		attachListeners();
		recordAdapter = new RecordAdapter(this);
		listView.setAdapter(recordAdapter);

		createProgressDialog();
		listView.setOnScrollListener(this);

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		// Builds a session-expired warning toast from a custom layout and keeps it in the toast
		// field.
		toast = new Toast(ConsolidateOutstandingLogActivity.this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setMessage("");
		builder.setPositiveButton("Ok", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Created once here; showError changes only its message before each show.
		errorDialog = builder.create();
	}

	private void loadNextPage() {
		try {
			// Example: a total of 42 gives 3 pages. With 30 rows loaded, page 3 is next. With 42
			// loaded, ceil(2.8)+1 = 4 is past the end and nothing is sent. While the total is the
			// 999999 sentinel, page 1 is always requested.
			int totalPages = (int) Math.ceil(totalRecords
					/ new Double(15.0));
			double loadedRecords = records.size();
			double loadedPages = loadedRecords / new Double(15.0);
			int currentPage = ((int) Math.ceil(loadedPages)) + 1;

			if (totalPages < currentPage) {
				return;
			}
			// Any dialog still showing is dismissed and replaced, so only one progress dialog is
			// open at a time.
			hideProgress();
			createProgressDialog();
			progressDialog.show();
			// Each query value is URL-encoded. The checked encoding exception, like any other
			// failure here, ends in the catch below.
			String userId = URLEncoder.encode(AppState.userId, "UTF-8");
			String acc = URLEncoder.encode(accountSpinner.getSelectedItem()
					.toString(), "UTF-8");
			String session = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = URLEncoder.encode(
					"ConsolidateOutstandingLog", "UTF-8");
			// A request still pending is cancelled, so its late reply adds no records to the list
			// cleared or paged since.
			if (pageTask != null) {
				pageTask.cancel(false);
			}
			pageTask = new HttpCallTask(
					getApplicationContext(), new ResponseHandler());
			
			String url = AppConfig.baseUrl
					+ "LogsServletAndroid?FromActivity=" + fromActivity
					+ "&SESSION_ID=" + session + "&userid=" + userId + "&acc="
					+ acc + "&logname=consolidateOutstanding&pageNo=" + currentPage
					+ "&recordSize=15";
			
			pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					url);
		} catch (Exception e) {
			// On failure the spinner dialog is closed so the screen is not left blocked.
			hideProgress();
			SessionUtils.logException(e);
		}
	}

	private void createProgressDialog() {
		progressDialog = new ProgressDialog(this,
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		progressDialog.setMessage("Please wait...");
		// The user cannot dismiss it; only hideProgress closes it.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private void refresh() {
		records.clear();
		// Restoring the sentinel stops onScroll from paging until the first reply supplies the
		// real total.
		totalRecords = 999999d;
		// Shows "0 Record." while page 1 loads.
		showRecords(this.records);
		loadNextPage();
	}

	public void onClickRefresh(View view) {
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.consolidate_outstanding_log, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no other action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.currentActivity = this;
		// Selects the user's preferred account if it is in the spinner, otherwise the first
		// account, and then reloads from page 1.
		String selectedAccount = preferenceStore
				.getPreferredAccount(AppState.userId).getFirst();
		int index = accountAdapter.getPosition(selectedAccount);
		if (index == -1) {
			accountSpinner.setSelection(0);
		} else {
			accountSpinner.setSelection(index);
		}
		refresh();
	}

	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		final int lastItem = firstVisibleItem
				+ visibleItemCount;
		// The last visible position equals the item count, footer included. For example, 15 rows
		// plus the footer give 16, and seeing all 16 loads page 2.
		if (lastItem == totalItemCount) {
			if (lastRequestedEnd != lastItem) {
				lastRequestedEnd = lastItem;
				if (totalRecords != 999999d) {
					loadNextPage();
				}
			}
		}
	}

	private void attachListeners() {
		// The listeners are set inside posted Runnables, so they are attached only after the
		// current UI pass that sets up the spinners has run.
		accountSpinner.post(new Runnable() {
			public void run() {

				accountSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, final int position, final long id) {
						// A different account needs server data, so the whole list is reloaded.
						onClickRefresh(null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
			}
		});
		typeSpinner.post(new Runnable() {
			public void run() {

				typeSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, final int position, final long id) {
						// A type change only re-filters the rows already loaded.
						filterRecords();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
			}
		});
		scripInput.addTextChangedListener(new TextWatcher() {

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
		scripInput.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, final long id) {
				// Picking a suggestion filters by the chosen scrip.
				filterRecords();

			}
		});
	}

	private void setupScripAdapter() {
		ArrayAdapter<String> adapter;
		// A new adapter is built from a copy of the sorted set, so the suggestions stay
		// alphabetical and without repeats.
		adapter = new ArrayAdapter<String>(this,
				R.layout.my_auto_search_list_item, new ArrayList<String>(
						scripNames));
		scripInput.setAdapter(adapter);
	}

	private class ResponseHandler implements ResponseCallback {

		@Override
		public String onResult(String responseString) {
			// Only an exact, case-insensitive match of these tokens counts as an error. The loaded
			// rows stay as they were, and the dialog explains the failure.
			if (responseString.equalsIgnoreCase("NoInterNet")
					|| responseString
					.equalsIgnoreCase("ClientProtocolException")
					|| responseString.equalsIgnoreCase("IOException")
					|| responseString.equalsIgnoreCase("Exception")
					|| responseString.equalsIgnoreCase("ENDUP")) {

				SessionUtils
				.logDebug("Consolidate Outstanding Log Result Some Error");
				hideProgress();
				showError(responseString);

			} else {
				if (responseString.indexOf("^") >= 0) {
					try {
						// The total is the text after the first "^", with quotes removed, e.g.
						// ^"42" gives 42. If it is missing or not a number, the error is logged
						// and the old total is kept.
						String[] response = responseString.split("\\^");
						String resultText = response[1].replaceAll("\"", "")
								.trim();
						totalRecords = Double.parseDouble(resultText);
					} catch (Exception e) {
						SessionUtils.logException(e);
					}
				}
				if (responseString.indexOf("|") >= 0) {
					// The -1 limit keeps trailing empty pieces; any piece without ";" is skipped
					// below.
					String[] records = responseString.split("\\|", -1);
					for (int i = 0; i < records.length; i++) {
						String record = records[i];
						if (record.indexOf(";") >= 0) {
							try {
								// Fields are account;scrip;type;price;quantity;value. A row with
								// fewer than six fields or a bad number is logged and dropped, and
								// its scrip is not added to the suggestions.
								String[] details = record.split(";", -1);
								OutstandingRecord outstandingRecord = new OutstandingRecord();
								outstandingRecord.account = details[0];
								outstandingRecord.scrip = details[1];
								outstandingRecord.type = details[2];
								outstandingRecord.price = AppState.priceFormat
										.format(Double
												.parseDouble(details[3]));
								outstandingRecord.quantity = AppState.countFormat
										.format(Double
												.parseDouble(details[4]));
								outstandingRecord.value = AppState.priceFormat
										.format(Double
												.parseDouble(details[5]));
								scripNames.add(outstandingRecord.scrip);
								// Qualified because the local array named records hides the
								// activity's list here.
								ConsolidateOutstandingLogActivity.this.records
								.add(outstandingRecord);
							} catch (Exception e) {
								SessionUtils.logException(e);
							}
						}

					}

				}
				setupScripAdapter();
				// An active scrip or type filter is applied to the records loaded so far.
				if (typeSpinner.getSelectedItemPosition() > 0
						|| scripInput.getText().toString().trim().length() > 0) {
					filterRecords();
				} else {
					showRecords(ConsolidateOutstandingLogActivity.this.records);
				}
				hideProgress();
			}
			// The return value is always null.
			return null;
		}

		
	}
}
