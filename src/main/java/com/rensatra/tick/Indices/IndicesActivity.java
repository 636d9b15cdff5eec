/*
 * Shows the four indices and refreshes them by polling while the activity is in front. onCreate
 * inflates one row per name in INDEX_NAMES. onResume redraws from AppState.indexQuotes and
 * schedules the first poll. Each answer is parsed into that shared map and redrawn, and it
 * schedules the next poll only while shown is still true. onPause and onSessionExpired clear shown
 * and drop the pending run, so an answer that arrives afterwards does not restart polling.
 */
package com.rensatra.tick.Indices;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.IndexQuote;
import app.view.QuoteRowHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * The "Indices" tab: name, value, change and volume of the four indices. While the tab is shown
 * it polls ExStatsFeed itself (HomeActivity stops its poll when it leaves the front) and keeps
 * AppState.indexQuotes up to date for the other screens.
 */
public class IndicesActivity extends Activity {

	/**
	 * Both the keys looked up in AppState.indexQuotes and the row labels; an index's position here
	 * is its row's position.
	 */
	private static final String[] INDEX_NAMES = { "KSE100", "KSE30", "KMI30", "ALLSHR" };

	private final QuoteRowHolder[] rows = new QuoteRowHolder[INDEX_NAMES.length];
	private final ImageView[] arrows = new ImageView[INDEX_NAMES.length];
	private final Handler indicesHandler = new Handler();
	/**
	 * True between onResume and onPause; the callback checks it before scheduling another poll.
	 */
	private boolean shown;

	private final Runnable indicesRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				// The current time goes in as a query value, so each request URL differs from the
				// one before.
				String date = URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
				// Runs on the thread pool executor, so the request does not wait behind AsyncTasks
				// queued on the default serial executor.
				new HttpCallTask(getApplicationContext(), new IndicesCallback()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.baseUrl
								+ "ExStatsFeed?FromActivity=IndicesActivityExStatsFeed&SESSION_ID=" + sessionID + "&abc=" + date);
			} catch (Exception e) {
				SessionUtils.logException(e);
			}
		}
	};

	private class IndicesCallback implements ResponseCallback {
		@Override
		public String onResult(String result) {
			if (result.equalsIgnoreCase("logout")) {
				onSessionExpired();
				return null;
			}
			// Transport errors and "ENDUP" carry no '^'; they just wait for the next poll.
			try {
				// Only answers that contain '^' and do not contain "ENDUP" are parsed; showIndices
				// runs either way.
				if (!result.contains("ENDUP") && result.contains("^"))
					parseIndices(result);
			} catch (Exception e) {
				SessionUtils.logException(e);
			}
			showIndices();
			if (shown) {
				// Removing first keeps at most one run pending, even if onResume has already
				// scheduled one.
				indicesHandler.removeCallbacks(indicesRunnable);
				indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_TIMER_INTERVAL);
			}
			return null;
		}
	}

	/**
	 * The answer holds '$'-separated parts "x^f0;f1;...;f11", read as HomeActivity.parseIndices
	 * reads them: f0 name, f1 value, f2 change, f10 volume (shown in millions).
	 */
	private void parseIndices(String result) {
		DecimalFormat valueFormat = new DecimalFormat("##,##0.00");
		// Example: the part "x^KSE100;12345.6;-10.5;a;b;c;d;e;f;g;123456789;h" yields name KSE100,
		// value "12,345.60" and change "-10.5". Its volume is 123456789 / 1000000 = 123.456789,
		// rounded to two places with "m" added. A part with fewer than eleven fields throws, and
		// the caller logs it while keeping the quotes stored before it.
		for (String part : result.split("\\$")) {
			if (!part.contains("^"))
				continue;
			String[] f = part.split("\\^")[1].split(";");
			String volume = SessionUtils.roundTo(Double.parseDouble(f[10]) / 1000000, 2) + "m";
			// Stored by name, replacing any older quote for that index. Names outside INDEX_NAMES
			// are stored but not shown here.
			AppState.indexQuotes.put(f[0], new IndexQuote(f[0], valueFormat.format(Double.parseDouble(f[1])), f[2],
					f[3], f[4], f[5], f[6], volume, ""));
		}
	}

	private void showIndices() {
		for (int i = 0; i < INDEX_NAMES.length; i++) {
			IndexQuote quote = AppState.indexQuotes.get(INDEX_NAMES[i]);
			// An index with no quote yet keeps whatever its row showed before.
			if (quote == null)
				continue;
			rows[i].priceView.setText(quote.getIndexValue());
			rows[i].volumeView.setText(quote.getMarketVolume());
			// As in Home's header: a '-' selects the down arrow and pink, and only the magnitude
			// is shown.
			boolean down = quote.getChange().contains("-");
			arrows[i].setBackgroundResource(down ? R.drawable.downward : R.drawable.upward);
			rows[i].changeView.setTextColor(getResources().getColor(down ? R.color.pink : R.color.green));
			rows[i].changeView.setText(quote.getChange().replace("-", ""));
		}
	}

	private void onSessionExpired() {
		shown = false;
		indicesHandler.removeCallbacks(indicesRunnable);
		View layout = getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
		((TextView) layout.findViewById(R.id.toastText)).setText("Your Session has been expired.");
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		toast.show();
		startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indices);
		LinearLayout table = (LinearLayout) findViewById(R.id.indexRows);
		for (int i = 0; i < INDEX_NAMES.length; i++) {
			View row = getLayoutInflater().inflate(R.layout.listitem_index, table, false);
			rows[i] = new QuoteRowHolder();
			rows[i].symbolView = (TextView) row.findViewById(R.id.indexName);
			rows[i].priceView = (TextView) row.findViewById(R.id.indexValue);
			rows[i].changeView = (TextView) row.findViewById(R.id.indexChange);
			rows[i].volumeView = (TextView) row.findViewById(R.id.indexVolume);
			arrows[i] = (ImageView) row.findViewById(R.id.upDown);
			rows[i].symbolView.setText(INDEX_NAMES[i]);
			table.addView(row);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.currentActivity = this;
		// Draws the stored quotes at once, before the first poll answers.
		showIndices();
		shown = true;
		indicesHandler.removeCallbacks(indicesRunnable);
		// The first poll waits INDICES_START_DELAY; the callback schedules the later ones with
		// INDICES_TIMER_INTERVAL.
		indicesHandler.postDelayed(indicesRunnable, AppConfig.INDICES_START_DELAY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here on the callback does not reschedule, even for a request already in flight.
		shown = false;
		indicesHandler.removeCallbacks(indicesRunnable);
	}

	// Back navigation is disabled on this screen, as on the other tabs.
	@Override
	public void onBackPressed() {
	}
}
