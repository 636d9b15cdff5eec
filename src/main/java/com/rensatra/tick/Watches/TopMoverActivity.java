/*
 * On every resume, sends one request to TopMoversServlet through HttpCallTask on the thread pool.
 * The callback splits the '|'-separated answer into rows and refills the adapter, which updates
 * the ListView. A "logout" answer instead shows a warning toast and opens the login screen.
 * onCreate builds the adapter, and the request depends on it being there before onResume.
 */
package com.rensatra.tick.Watches;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.view.QuoteRowHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.Calendar;

/**
 * The "Watches" tab: the ten volume leaders of TopMoversServlet, fetched each time the tab is
 * shown and listed in the answer's order.
 */
public class TopMoverActivity extends Activity {

	/**
	 * Created in onCreate; the callback clears and refills it, and the ListView redraws with the
	 * new rows.
	 */
	private MoverAdapter adapter;

	/**
	 * One '|'-separated row "symbol;last;change;volume" per item; the change cell is green or red
	 * by its sign.
	 */
	private class MoverAdapter extends ArrayAdapter<String> {

		MoverAdapter() {
			// Resource id 0 because getView inflates its own row layout; the adapter stores only
			// the raw record strings.
			super(TopMoverActivity.this, 0);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			QuoteRowHolder holder;
			// A reused row keeps its QuoteRowHolder in its tag, so findViewById runs only when a
			// row is first inflated.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.listitem_top_mover, parent, false);
				holder = new QuoteRowHolder();
				holder.symbolView = (TextView) row.findViewById(R.id.moverSymbol);
				holder.priceView = (TextView) row.findViewById(R.id.moverPrice);
				holder.changeView = (TextView) row.findViewById(R.id.moverChange);
				holder.volumeView = (TextView) row.findViewById(R.id.moverVolume);
				row.setTag(holder);
			} else {
				holder = (QuoteRowHolder) row.getTag();
			}
			// A limit of -1 keeps trailing empty cells, so "ABC;10.5;-0.2;" gives four cells with
			// an empty volume. The callback adds only records with at least four cells, so f[3]
			// always exists.
			String[] f = getItem(position).split(";", -1);
			holder.symbolView.setText(f[0]);
			holder.priceView.setText(f[1]);
			holder.changeView.setText(f[2]);
			// Any '-' anywhere in the change text picks the red background; "0.00" and "+1.2" both
			// get green.
			holder.changeView.setBackgroundResource(f[2].contains("-") ? R.drawable.top_mover_red : R.drawable.top_mover_green);
			holder.volumeView.setText(f[3]);
			return row;
		}
	}

	private class TopMoversCallback implements ResponseCallback {
		@Override
		public String onResult(String result) {
			// "logout" is matched in any letter case and checked first. Otherwise the rows are
			// replaced only when a ';' appears after the first character, so an answer starting
			// with ';' is ignored as well.
			if (result.equalsIgnoreCase("logout")) {
				onSessionExpired();
			} else if (result.indexOf(";") > 0) {
				// Transport errors and "ENDUP" carry no ';' and leave the last list on screen.
				adapter.clear();
				// Each '|'-separated piece becomes one row, so "A;1;2;3|B;4;-1;5" gives two rows;
				// a piece with fewer than four cells is dropped.
				for (String record : result.split("\\|")) {
					if (record.split(";", -1).length >= 4)
						adapter.add(record);
				}
			}
			return null;
		}
	}

	private void requestTopMovers() {
		try {
			// The session id and the caller tag are URL-encoded because they go into the query
			// string.
			String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String fromActivity = URLEncoder.encode("TopMoverActivityTopMoversServlet", "UTF-8");
			// Built as HomeActivity's default-scrip call builds it: only the date is URL-encoded.
			String query = "&identifier=TopMoversForm&count=10&type=VolumeLeaders&date=" + URLEncoder.encode(Calendar.getInstance().getTime().toString(), "UTF-8");
			String url = AppConfig.baseUrl + "TopMoversServlet?FromActivity=" + fromActivity + "&SESSION_ID=" + sessionID
					+ query;
			// THREAD_POOL_EXECUTOR runs this request alongside other tasks instead of queuing it
			// behind them on the serial executor.
			new HttpCallTask(getApplicationContext(), new TopMoversCallback()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} catch (Exception e) {
			// Any failure while building or starting the request is logged, and the list already
			// on screen stays.
			SessionUtils.logException(e);
		}
	}

	private void onSessionExpired() {
		// The toast uses the inflated warning layout as its custom view instead of plain text.
		View layout = getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
		((TextView) layout.findViewById(R.id.toastText)).setText("Your Session has been expired.");
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		toast.show();
		// Opens LoginActivity with FLAG_ACTIVITY_NEW_TASK, then finishes this tab so it is not
		// left behind the login screen.
		startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_mover);
		// Built before any request is made, so the callback always has an adapter to fill.
		adapter = new MoverAdapter();
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.currentActivity = this;
		// Requested on every resume, the first one included, so returning to the tab refreshes the
		// list; no timer repeats it.
		requestTopMovers();
	}

	// Back navigation is disabled on this screen, as on the other tabs.
	@Override
	public void onBackPressed() {
	}
}
