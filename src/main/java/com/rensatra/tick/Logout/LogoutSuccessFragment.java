/*
 * Final logout screen. It shows the user id, the current time of day and the session length
 * measured from AppState.loginTime. The OK button starts LoginActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the host activity. onStart marks
 * AppState.loginScreenVisible and fills the fields. The times are computed only on the first
 * start, and later starts keep the values already shown.
 */
package com.rensatra.tick.Logout;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import android.app.Fragment;

import com.rensatra.azee.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.Util.AppState;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LogoutSuccessFragment extends Fragment {

	private View rootView;
	private ImageView logoImage;
	private TextView logoutText, userInfoText, clockText, durationText;
	private Button okButton;
	/**
	 * Also acts as a flag. It stays 0 until the first onStart computes the session length, which
	 * stops later starts from recomputing the times.
	 */
	private long elapsed = 0;

	/**
	 * CLEAR_TOP removes any activities above an existing LoginActivity in the task. The extra
	 * "Login" is set to 1, and the host activity is finished so that back does not return here.
	 */
	private void returnToLogin() {
		Intent i = new Intent(getActivity(),
				LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("Login", 1);
		startActivity(i);
		getActivity().finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Set on every start of this screen, before any view is bound.
		AppState.loginScreenVisible = true;

		logoutText = (TextView) rootView.findViewById(R.id.textLogout);
		userInfoText = (TextView) rootView.findViewById(R.id.label1Value);
		clockText = (TextView) rootView.findViewById(R.id.label2Value);
		durationText = (TextView) rootView.findViewById(R.id.label3Value);
		okButton = (Button) rootView.findViewById(R.id.btnLogoutOk);
		logoImage = (ImageView) rootView.findViewById(R.id.houseImageTwo);
		logoImage.setImageResource(R.drawable.house_logo);

		logoutText
				.setText(Html
						.fromHtml("Thank you for using <i><font color=\""
								+ getResources().getColor(R.color.orange)
								+ "\">Tick  </i></font> 5.2"));
		userInfoText.setText(AppState.userId);

		// Clock and session duration are only filled in once
		if (elapsed == 0) {
			Calendar c = Calendar.getInstance();
			int seconds = c.get(Calendar.SECOND);
			int minutes = c.get(Calendar.MINUTE);
			int hours = c.get(Calendar.HOUR_OF_DAY);

			String secondsS = String.valueOf(seconds);
			String minutesS = String.valueOf(minutes);
			String hoursS = String.valueOf(hours);

			// Single digits are zero-padded; for example, 9:05:07 gives hours "9", which becomes
			// "09", so the result is "09:05:07".
			if (secondsS.length() == 1) {
				secondsS = "0" + secondsS;
			}
			if (minutesS.length() == 1) {
				minutesS = "0" + minutesS;
			}
			if (hoursS.length() == 1) {
				hoursS = "0" + hoursS;
			}

			String timeClock = hoursS + ":" + minutesS + ":" + secondsS;

			clockText.setText(timeClock);

			// Example: 3,725,000 ms gives 3725 s, so seconds = 3725 % 60 = 5, minutes = 62 % 60 =
			// 2 and hours = 1, which formats as "01:02:05".
			elapsed = (System.currentTimeMillis() - AppState.loginTime.getTime());
			long seconds1 = TimeUnit.MILLISECONDS.toSeconds(elapsed)
					% 60;
			long minutes1 = TimeUnit.MILLISECONDS.toMinutes(elapsed)
					% 60;
			// Hours are not taken modulo 24, so a session over a day shows totals such as
			// "27:00:00". Three-digit hours are left unpadded.
			long hours1 = TimeUnit.MILLISECONDS.toHours(elapsed);

			String secondsS1 = String.valueOf(seconds1);
			String minutesS1 = String.valueOf(minutes1);
			String hoursS1 = String.valueOf(hours1);

			if (secondsS1.length() == 1) {
				secondsS1 = "0" + secondsS1;
			}
			if (minutesS1.length() == 1) {
				minutesS1 = "0" + minutesS1;
			}
			if (hoursS1.length() == 1) {
				hoursS1 = "0" + hoursS1;
			}

			String timeDuration = hoursS1 + ":" + minutesS1 + ":" + secondsS1;

			durationText.setText(timeDuration);
		}

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnToLogin();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// As in the confirmation screen, this relaxes StrictMode for the calling thread on API
		// levels above 9.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		rootView = inflater.inflate(R.layout.logout_fragment_two, container,
				false);
		return rootView;
	}
}
