/*
 * Shows the logout layout and places the first logout fragment into R.id.fragment_place once; each
 * later logout step swaps fragments inside that same container rather than starting new screens.
 */
package com.rensatra.tick.Logout;

import android.app.Activity;
import android.os.Bundle;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;

/**
 * The "Logout" tab: hosts LogoutFragmentOne, which asks for confirmation and then replaces
 * itself in R.id.fragment_place with LogoutSuccessFragment.
 */
public class LogoutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		// Only on a fresh start: after recreation the FragmentManager restores the fragment that
		// was showing, and adding another would stack a second one over it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.fragment_place, new LogoutFragmentOne()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen as the one on display; NetworkChecker reaches system services through
		// this field.
		AppState.currentActivity = this;
	}

	// Back navigation is disabled on this screen; the fragment's buttons are used instead.
	@Override
	public void onBackPressed() {
	}
}
