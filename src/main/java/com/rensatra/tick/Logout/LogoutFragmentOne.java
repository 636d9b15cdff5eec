/*
 * Asks the user to confirm closing the app and logs them out on the server. On "yes" it hides the
 * tab bar, stretches the tab content to the full display, clears AppState.pingPongActive and sends
 * the logout request through HttpCallTask. When the callback fires, LogoutSuccessFragment slides
 * in on top. "No" switches back to tab 0. Views are looked up in onStart, which relies on
 * onCreateView having set rootView first.
 */
package com.rensatra.tick.Logout;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.app.Fragment;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

public class LogoutFragmentOne extends Fragment {

	private View rootView;
	private TextView messageText;
	private ImageView logoImage;
	private Button yesButton, noButton;

	private void logout() {
		logoutFromServer();
	}

	private void logoutFromServer() {
		SessionUtils.logDebug("Logout -> logoutFromServer");
		// THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queuing it
		// behind them on the default serial executor.
		AsyncTask<String, String, String> task = new HttpCallTask(this.getActivity(), new LogoutResultHandler());
		try {
			Date date = Calendar.getInstance().getTime();
			// The current time is sent as Date.toString() text, URL-encoded.
			String sendDate = URLEncoder.encode(date.toString(), "UTF-8");
			String session = URLEncoder.encode(AppState.sessionId, "UTF-8");
			String activity = URLEncoder.encode("LogoutActivity", "UTF-8");

			String url = AppConfig.baseUrl + "LogOut?FromActivity=" + activity
					+ "&date=" + sendDate + "&userid=" + AppState.userId
					+ "&SESSION_ID=" + session;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} catch (Exception e) {
			// If building the URL fails, no request is sent, the handler never runs and the
			// success screen does not appear.
			SessionUtils.logException(e);
		}
	}

	private class LogoutResultHandler implements ResponseCallback {

		@Override
		public String onResult(String result) {
			try {
				LogoutSuccessFragment fragment = new LogoutSuccessFragment();
				android.app.FragmentTransaction fTrans = getFragmentManager()
						.beginTransaction();
				// The success fragment enters with slide_in_up and leaves with slide_out_down when
				// popped. It is added rather than replacing anything, so this fragment stays
				// underneath.
				fTrans.setCustomAnimations(R.anim.slide_in_up, 0, 0, R.anim.slide_out_down);
				fTrans.add(R.id.fragment_place, fragment);
				fTrans.commit();
			} catch (Exception e) {
				SessionUtils.logException(e);
			}
			return null;
		}
	}

	// ************************* Fragment overriding methods
	// *************************
	@Override
	public void onStart() {
		super.onStart();

		// Views and listeners are bound again on every start, using the view from onCreateView.
		logoImage = (ImageView) rootView.findViewById(R.id.houseImage);
		messageText = (TextView) rootView.findViewById(R.id.text);
		messageText
				.setText(Html
						.fromHtml("Do you want to close <i><font color=\""
								+ getResources().getColor(R.color.orange)
								+ "\">Tick  </i></font> 5.2?"));
		yesButton = (Button) rootView.findViewById(R.id.btnYes);
		noButton = (Button) rootView.findViewById(R.id.btnNo);

		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the tab bar and sizes the tab content to the full display so that the
				// logout screens cover the whole screen.
				MainTabActivity.tabHost.getTabWidget().setVisibility(View.INVISIBLE);
				MainTabActivity.tabHost.getTabContentView().setLayoutParams(
						new RelativeLayout.LayoutParams(MainTabActivity.displaySize.x,
								MainTabActivity.displaySize.y));
				// The flag is cleared before the request is sent, whatever its outcome.
				AppState.pingPongActive = false;
				logout();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainTabActivity.tabHost.setCurrentTab(0);
			}
		});

		logoImage.setImageResource(R.drawable.house_logo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// On API levels above 9 this relaxes the calling thread's StrictMode policy, so disk or
		// network work on that thread is not flagged.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		rootView = inflater.inflate(R.layout.logout_fragment_one, container,
				false);
		return rootView;
	}
}
