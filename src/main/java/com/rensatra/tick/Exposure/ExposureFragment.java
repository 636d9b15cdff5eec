/*
 * Shows the exposure figures for one account as a list of label and value rows. onActivityCreated
 * fills the account spinner from AppState.accounts and builds the shared message dialog and toast.
 * onResume picks the stored preferred account and calls refresh, and every spinner change does the
 * same; both lead to loadExposure. loadExposure sends the request through HttpCallTask, and
 * ResultHandler routes failure codes to showStatus and passes any other reply to DisplayTask.
 * DisplayTask parses off the main thread into its own lists, then swaps them into labels and
 * values before displayResults rebuilds the rows; progressDialog and messageDialog are shared by
 * all of these steps.
 */
package com.rensatra.tick.Exposure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AccountStore;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.LogoutListener;
import com.rensatra.tick.Util.SessionListener;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class ExposureFragment extends android.app.Fragment implements SessionListener,
		LogoutListener {

	/**
	 * Taken from the root view in onActivityCreated; addRow, addDivider, loadExposure and the
	 * dialogs all use it, so none of them can run before that call.
	 */
	Context context;
	private Spinner accountSpinner;

	/**
	 * One dialog is built in onActivityCreated and reused for every message: callers change its
	 * text and show it again rather than creating new dialogs.
	 */
	private AlertDialog messageDialog;
	/**
	 * Every place that opens a new spinner first dismisses and drops the old one, so no spinner is
	 * left showing without a reference.
	 */
	private ProgressDialog progressDialog;
	/**
	 * labels and values are parallel, so entry i of each makes row i. DisplayTask replaces both
	 * lists as a whole rather than editing them in place.
	 */
	Vector<String> labels = new Vector<String>();
	Vector<String> values = new Vector<String>();
	private AccountStore accountStore;
	private ArrayAdapter<String> accountAdapter;
	private Toast toast;
	private TextView toastText;

	/**
	 * Builds the row for index i inside its own RelativeLayout added to ll. The label is bold,
	 * orange and pinned top-left, and the value is right-aligned across the remaining width.
	 * values must hold at least i+1 entries.
	 */
	private void addRow(int i, LinearLayout ll, RelativeLayout.LayoutParams p) {
		RelativeLayout rl = new RelativeLayout(this.context);
		rl.setLayoutParams(p);

		RelativeLayout.LayoutParams pText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which switches the rule on.
		pText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		pText.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

		pText.setMargins(10, 0, 0, 0);

		WindowManager wm = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		// Screen height in pixels sets the label height: a display 1280 pixels high gets 40, and
		// one 1920 pixels high gets 60.
		int height = size.y;

		AutoResizeTextView tvd = new AutoResizeTextView(this.context);
		// Id 1 repeats in every row, but each row has its own RelativeLayout, so RIGHT_OF below
		// only finds the label in the same row.
		tvd.setId(1);
		tvd.setText(labels.get(i));
		tvd.setWidth(250);
		if (height <= 1280) {
			tvd.setHeight(40);
		} else {
			tvd.setHeight(60);
		}

		tvd.setTypeface(null, Typeface.BOLD);
		tvd.setTextColor(getResources().getColor(R.color.orange));
		tvd.setLayoutParams(pText);
		rl.addView(tvd);

		RelativeLayout.LayoutParams pText2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		pText2.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);

		pText2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		pText2.addRule(RelativeLayout.RIGHT_OF, tvd.getId());

		TextView tva = new TextView(this.context);
		// The trailing spaces keep the right-aligned value off the screen edge.
		tva.setText(values.get(i) + "   ");
		tva.setLayoutParams(pText2);
		tva.setTextColor(getResources().getColor(R.color.white));
		tva.setGravity(Gravity.RIGHT);

		// The value is coloured only when the label contains both Profit and Loss; otherwise it
		// stays white. In that case a minus sign anywhere gives red, the exact text 0.00 gives
		// white, and anything else, such as 125.50, gives green.
		if ((labels.get(i).indexOf("Profit") < 0)
				|| (labels.get(i).indexOf("Loss") < 0)) {
		} else {
			if (values.get(i).indexOf("-") >= 0) {
				tva.setTextColor(getResources().getColor(R.color.red));
			} else {
				if (values.get(i).equalsIgnoreCase("0.00")) {
					tva.setTextColor(getResources().getColor(R.color.white));
				} else {
					tva.setTextColor(getResources().getColor(R.color.green));
				}
			}
		}

		rl.addView(tva);
		ll.addView(rl);
	}

	/**
	 * Draws a separator row; the index is not used. The view is 10 pixels high, shows the
	 * border_dash drawable and has 20-pixel side margins.
	 */
	private void addDivider(int i, LinearLayout ll, RelativeLayout.LayoutParams p) {
		RelativeLayout rl = new RelativeLayout(this.context);
		rl.setLayoutParams(p);

		RelativeLayout.LayoutParams pText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pText.setMargins(20, 5, 20, 0);
		TextView tvd = new TextView(this.context);
		tvd.setId(1);
		tvd.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.border_dash));

		tvd.setHeight(10);

		tvd.setPadding(100, 100, 20, 20);

		tvd.setLayoutParams(pText);
		rl.addView(tvd);

		ll.addView(rl);
	}

	/**
	 * Turns a status code into a message in the shared dialog. The order of the tests matters:
	 * ClientProtocolException and IOException are matched exactly before the case-sensitive
	 * contains check catches any other text with Exception in it. logout leaves through logout()
	 * without showing the dialog, and an unknown code is shown as it is. messageDialog must
	 * already exist, so this works only after onActivityCreated.
	 */
	private void showStatus(String statusCode) {
		if (messageDialog != null) {
			messageDialog.dismiss();
		}

		if (statusCode.equalsIgnoreCase("NoInterNet")) {
			messageDialog
					.setMessage("You are not connected to Internet. Please try again later !");
		} else if (statusCode.equalsIgnoreCase("ClientProtocolException")) {
			messageDialog
					.setMessage("Some error occurred. Please try again later !");
		} else if (statusCode.equalsIgnoreCase("IOException")) {
			messageDialog
					.setMessage("Server is not responding. Please try again later !");
		} else if (statusCode.contains("Exception")) {
			messageDialog
					.setMessage("Some exception occurred. Please try again later !");
		} else if (statusCode.equalsIgnoreCase("ENDUP")) {
			messageDialog
					.setMessage("You are disconnected from server. Please re-login the App !");
		} else if (statusCode.equalsIgnoreCase("logout")) {
			logout();
			return;
		} else if (statusCode.equalsIgnoreCase("success")) {
			messageDialog
					.setMessage("Your session has been established successfully !");
		} else if (statusCode.equalsIgnoreCase("result is empty")) {
			messageDialog
					.setMessage("No result from server, Please try again later !");
		} else if (statusCode.equalsIgnoreCase("already logged in")) {
			messageDialog
					.setMessage("Your connection is already established !");
		} else {
			messageDialog.setMessage(statusCode);
		}

		messageDialog.show();
	}

	/**
	 * Clears the field as well, so later code treats the spinner as gone.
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
	 * Empties linearMain and adds one view per label. A label containing seven dashes becomes a
	 * divider; any other label becomes a row paired with the value at the same index. Any
	 * exception, such as getView() returning null once the view is gone or a values list shorter
	 * than labels, is logged and stops the rebuild part-way.
	 */
	private void displayResults() {

		try {
			LinearLayout mainLinearLayout = getView()
					.findViewById(R.id.linearMain);
			mainLinearLayout.removeAllViewsInLayout();
			mainLinearLayout.invalidate();

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			int iLoop = 0;
			while (iLoop < labels.size()) {
				if (labels.get(iLoop).indexOf("-------") >= 0) {
					addDivider(iLoop, mainLinearLayout, p);
				} else {
					addRow(iLoop, mainLinearLayout, p);
				}

				iLoop += 1;
			}

		} catch (Exception ex) {
			SessionUtils.logException(ex);
		}
	}

	/*
	 * Inner Class to Display
	 */
	private class DisplayTask extends AsyncTask<String, Void, Void> {

		/**
		 * Each task parses into its own lists, which onPostExecute hands to the fragment, so two
		 * overlapping loads never fill or clear the same lists.
		 */
		Vector<String> labels = new Vector<String>();
		Vector<String> values = new Vector<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the main thread before parsing: it replaces any spinner with a new
			// non-cancellable one and empties this task's lists.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(ExposureFragment.this.context,
					ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			labels.clear();
			values.clear();
		}

		@Override
		protected Void doInBackground(String... result) {
			Thread.currentThread().setName("Exposure Display");
			SessionUtils.logDebug("Exposure Display = " + result[0]);

			try {
				// result[0] is the raw reply text passed in by ResultHandler.
				String jsonString = result[0];

				if (messageDialog.isShowing()) {
					messageDialog.dismiss();
				}

				if (jsonString.equalsIgnoreCase("NoInterNet")) {
					messageDialog
							.setMessage("Request time out. Please check your internet connection and try again later!");
					messageDialog.show();
				} else if (jsonString.equalsIgnoreCase("ClientProtocolException")) {
					messageDialog
							.setMessage("There is an error, Please contact to support.");
					messageDialog.show();
				} else if (jsonString.equalsIgnoreCase("IOException")) {
					messageDialog
							.setMessage("There is an error. Please contact to support.");
					messageDialog.show();
				} else if (jsonString.equalsIgnoreCase("Exception")) {
					messageDialog
							.setMessage("There is an error! Please contact to support.");
					messageDialog.show();
				} else {
					// The expected shape is an outer array whose items are themselves JSON array
					// texts. Inside each item, entries at even positions b hold labels and entries
					// at odd positions hold values, again as array texts. After each inner list a
					// dashed line is appended to the same list. For example, an outer item whose
					// two entries are the texts of [A,B] and [1,2] gives labels A, B, dashes and
					// values 1, 2, dashes, which show as rows A=1 and B=2 followed by a divider.
					JSONArray jArA = new JSONArray(jsonString);

					int a = 0;
					while (a < jArA.length()) {

						JSONArray jArB = new JSONArray(jArA.getString(a));

						int b = 0;
						while (b < jArB.length()) {

							JSONArray jArC = new JSONArray(jArB.getString(b));

							int c = 0;
							while (c < jArC.length()) {

								// The parity of b, not of c, chooses the list. So labels and
								// values stay index-aligned only when each label array is followed
								// by a value array of the same length.
								if (b % 2 == 0) {
									labels.add(jArC.getString(c));
								} else {
									values.add(jArC.getString(c));
								}

								c += 1;
							}

							if (b % 2 == 0) {
								labels.add("------------------------------------------");
							} else {
								values.add("------------------------------------------");
							}

							b += 1;
						}

						a += 1;

					} // End while

				}

			} catch (JSONException ex) {// end try part
				// A parse failure is only logged, and onPostExecute still shows whatever items
				// were read before it.
				SessionUtils.logException(ex);

			} catch (Exception ex) {
				SessionUtils.logException(ex);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// On the main thread this closes the spinner, then swaps the parsed lists into the
			// fragment before redrawing, so displayResults reads only this task's results.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			ExposureFragment.this.labels = labels;
			ExposureFragment.this.values = values;
			displayResults();

		}

	}

	/**
	 * Error codes from the HTTP call close the spinner and go to showStatus. Anything else is
	 * treated as the exposure JSON and parsed in DisplayTask. The return value is always null.
	 */
	private class ResultHandler implements
			com.rensatra.tick.Util.ResponseCallback {

		@Override
		public String onResult(String response) {

			// A reply that arrives after the fragment has left its activity is dropped.
			if (getActivity() == null)
				return null;

			// These five texts are taken as failure codes; any other reply is treated as the
			// exposure JSON.
			if (response.equalsIgnoreCase("NoInterNet")
					|| response.equalsIgnoreCase("ClientProtocolException")
					|| response.equalsIgnoreCase("IOException")
					|| response.equalsIgnoreCase("Exception")
					|| response.equalsIgnoreCase("ENDUP")) {
				SessionUtils.logDebug("Collateral Fragment Result Process Some Error");
				dismissProgress();
				showStatus(response);

			} else {

				// The request spinner is closed here because DisplayTask opens its own in
				// onPreExecute.
				dismissProgress();

				new DisplayTask().execute(response);

			}

			return null;
		}

	}

	/**
	 * Requests exposure for the account selected in the spinner. It shows a spinner, then
	 * URL-encodes the user id, session id, account, the current time as Date.toString() and the
	 * fixed caller name, and appends them to AppConfig.baseUrl plus exposure. The call runs on the
	 * thread-pool executor and its reply reaches ResultHandler. Any exception while building the
	 * request is logged and closes the spinner.
	 */
	private void loadExposure() {

		try {

			// An empty account list leaves no selected item, so the user gets a message and no
			// request is sent.
			if (accountSpinner.getSelectedItem() == null) {
				messageDialog.setMessage("No account assigned");
				messageDialog.show();
				return;
			}

			String account = accountSpinner.getSelectedItem().toString();

			if (this.progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			progressDialog = new ProgressDialog(context,
					ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			SessionUtils.logDebug("Exposure getDate()");
			Calendar c = Calendar.getInstance();
			Date date = c.getTime();
			String userId = URLEncoder.encode(AppState.userId, "UTF-8");
			String accountEnc = URLEncoder.encode(account, "UTF-8");

			String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String presentDate = URLEncoder.encode(date.toString(), "UTF-8");
			String fromActivity = URLEncoder.encode("ExposureFragment", "UTF-8");

			String urlString = AppConfig.baseUrl
					+ "exposure?FromActivity=" + fromActivity + "&SESSION_ID="
					+ sessionId + "&userid=" + userId + "&account="
					+ accountEnc + "&date=" + presentDate;

			HttpCallTask call = new HttpCallTask(this.context, new ResultHandler());
			call.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);

		} catch (Exception ex) {

			SessionUtils.logException(ex);

			if (this.progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

		}
	}

	private void refresh() {
		// Reload entry used by onResume and, through reloadData, by the spinner and by the host
		// activity's refresh button.
		SessionUtils.logDebug("Exposure onClickRefresh()");
		loadExposure();
	}

	/**
	 * Every selection change reloads, including one caused by setSelection in onResume(), which
	 * also calls refresh, so the same account can be requested twice in a row.
	 */
	private void setupAccountSpinner() {
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				SessionUtils.logDebug("Exposure spinnerAccount changed");
				// Passes null as sender; reloadData ignores it.
				ExposureFragment.this.reloadData(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Empty public constructor, through which the framework creates the fragment when it restores
	 * it.
	 */
	public ExposureFragment() {


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.fragment_exposure, container,
				false);
	}

	@Override
	public void onReloginResult(String result) {
		// Receives the outcome of a re-login and passes it through showStatus, so logout ends the
		// session and success or already logged in shows its message.
		SessionUtils.logDebug("Re-Login Result: " + result);

		dismissProgress();

		showStatus(result);

	}

	@Override
	public void logout() {
		SessionUtils.logDebug("Exposure Fragment Logout");

		// Relies on toast and toastText being built in onActivityCreated. Finishing the host
		// activity closes the whole tab screen, not just this fragment.
		toastText.setText("Your Session has been expired.");
		toast.show();

		startActivity(new Intent(getActivity(), LoginActivity.class));
		getActivity().finish();

		return;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stores this fragment's context in the shared AppState while the fragment is showing.
		AppState.currentContext = context;
		String accountSelected = this.accountStore
				.getPreferredAccount(AppState.userId).getFirst();

		// An account name that is not in the adapter gives position -1 and falls back to the first
		// entry.
		int pos = accountAdapter.getPosition(accountSelected);

		if (pos == -1) {
			accountSpinner.setSelection(0);
		} else {
			accountSpinner.setSelection(pos);
		}

		refresh();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Sets up everything the other methods use. This runs before onResume, which needs
		// accountStore, accountAdapter and accountSpinner to be ready.
		context = getView().getContext();

		accountSpinner = getView().findViewById(R.id.spinnerAccount);

		accountStore = new AccountStore(getActivity());

		List<String> accountList = new ArrayList<String>();

		// Only the first part of each StringPair is listed, so the spinner items are the same text
		// that loadExposure sends as the account.
		for (app.model.StringPair account : AppState.accounts) {
			accountList.add(account.getFirst());
		}

		accountAdapter = new ArrayAdapter<String>(
				context,
				R.layout.my_spinner_default, accountList);
		accountAdapter
				.setDropDownViewResource(R.layout.my_spinner_dropdown);
		accountSpinner.setAdapter(accountAdapter);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		// Built once with an empty message; callers set the text before each show.
		alertDialogBuilder.setMessage("").setTitle("Message")
				.setIcon(R.drawable.message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		messageDialog = alertDialogBuilder.create();

		// Toast setup
		LayoutInflater inflater_toast = getActivity().getLayoutInflater();
		// The toast uses a custom warning layout, and logout overwrites its text before showing
		// it.
		View layout_toast = inflater_toast.inflate(R.layout.toast_warning,
				(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		toastText = layout_toast.findViewById(R.id.toastText);
		toastText.setText("Your Session has been expired!");
		toast = new Toast(getActivity());

		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout_toast);

		setupAccountSpinner();
		SessionUtils.logDebug("Exposure onActivityCreated");

	}


	/**
	 * Public reload hook used by the tab activity's refresh button and by the spinner; sender is
	 * not used.
	 */
	public void reloadData(Object sender) {
		refresh();
	}

}
