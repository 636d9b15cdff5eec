/*
 * Hosts three tabs, for exposure, open positions and collateral, that share the single container
 * fragment_place. Each tab button removes the other two fragments, adds its own and restyles the
 * three buttons. The three boolean flags record which tab is showing, so pressing the current tab
 * does nothing. The same three fragment instances are reused for the life of the activity. The
 * refresh button looks each fragment up by tag and asks only the visible one to reload, and the
 * back key does nothing.
 */
package com.rensatra.tick.Exposure;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

public class ExposureTabsFragmentActivity extends Activity {
	/**
	 * Exactly one of these flags is true once onCreate has run, and each click handler checks its
	 * own flag first.
	 */
	boolean exposureActive;
	boolean openPositionActive;
	boolean collateralActive;

	/**
	 * Created once with the activity and then added or removed as tabs change, so each fragment
	 * keeps its instance fields between visits.
	 */
	ExposureFragment exposureFragment = new ExposureFragment();
	OpenPositionFragment openPositionFragment = new OpenPositionFragment();
	CollateralFragment collateralFragment = new CollateralFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exposure_tab_fragment);

		final Button exposureButton = (Button) findViewById(R.id.btnExposure);
		final Button openPositionButton = (Button) findViewById(R.id.btnOpenPosition);
		final Button collateralButton = (Button) findViewById(R.id.btnCollateral);
		final ImageButton refreshButton = (ImageButton) findViewById(R.id.btnRefresh);

		// A comma-separated title setting renames two tabs: the second part labels open positions
		// and the first part labels collateral, so X,Y gives Y and X. Without a comma the layout's
		// own titles stay.
		if (AppState.exposureTabTitles.indexOf(",") >= 0) {
			openPositionButton.setText(AppState.exposureTabTitles
					.split(",")[1]);
			collateralButton.setText(AppState.exposureTabTitles
					.split(",")[0]);
		}

		// Only the exposure fragment is placed at start; the other two are placed on first
		// selection of their tab. Tabs that a re-created activity gets back from its saved state
		// are removed, so it starts again on the exposure tab like a new one.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (String tag : new String[] {"ExposureFragment", "OpenPositionFragment", "CollateralFragment"}) {
			android.app.Fragment restored = getFragmentManager().findFragmentByTag(tag);
			if (restored != null)
				transaction.remove(restored);
		}

		// The exposure tab is marked active here, and the button handlers keep the flags in step
		// with whichever fragment is added.
		transaction.add(R.id.fragment_place, exposureFragment,
				"ExposureFragment");
		transaction.commit();

		exposureActive = true;

		exposureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The active tab ignores its own button. Three transactions are committed in turn:
				// removal of each of the other two tabs, then the add.
				if (exposureActive == false) {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.remove(openPositionFragment);
					transaction.commit();

					transaction = getFragmentManager().beginTransaction();
					transaction.remove(collateralFragment);
					transaction.commit();

					transaction = getFragmentManager().beginTransaction();
					transaction.add(R.id.fragment_place, exposureFragment,
							"ExposureFragment");
					transaction.commit();

					// Orange text, a tab background drawable and 3 pixels of bottom padding mark
					// the selected button; the other buttons get white text, a transparent
					// background and no padding.
					exposureButton.setTextColor(getResources().getColor(
							R.color.orange));
					openPositionButton.setTextColor(getResources().getColor(
							R.color.white));
					collateralButton.setTextColor(getResources().getColor(
							R.color.white));

					exposureButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.exposure_button100));
					openPositionButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											android.R.color.transparent));
					collateralButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											android.R.color.transparent));

					exposureButton.setPadding(0, 0, 0, 3);
					openPositionButton.setPadding(0, 0, 0, 0);
					collateralButton.setPadding(0, 0, 0, 0);

					exposureActive = true;
					openPositionActive = false;
					collateralActive = false;
				}
			}
		});// end exposureButton.setOnClickListener

		openPositionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps as the exposure handler, with exposure_button130 as the selected
				// background.
				if (openPositionActive == false) {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.remove(exposureFragment);
					transaction.commit();

					transaction = getFragmentManager().beginTransaction();
					transaction.remove(collateralFragment);
					transaction.commit();

					transaction = getFragmentManager().beginTransaction();
					transaction.add(R.id.fragment_place,
							openPositionFragment, "OpenPositionFragment");
					transaction.commit();

					exposureButton.setTextColor(getResources().getColor(
							R.color.white));
					openPositionButton.setTextColor(getResources().getColor(
							R.color.orange));
					collateralButton.setTextColor(getResources().getColor(
							R.color.white));

					exposureButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											android.R.color.transparent));
					openPositionButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.exposure_button130));
					collateralButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											android.R.color.transparent));

					exposureButton.setPadding(0, 0, 0, 0);
					openPositionButton.setPadding(0, 0, 0, 3);
					collateralButton.setPadding(0, 0, 0, 0);

					exposureActive = false;
					openPositionActive = true;
					collateralActive = false;
				}
			}
		});// end openPositionButton.setOnClickListener

		collateralButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps again for the collateral tab.
				if (collateralActive == false) {
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.remove(exposureFragment);
					transaction.commit();

					transaction = getFragmentManager().beginTransaction();
					transaction.remove(openPositionFragment);
					transaction.commit();

					transaction = getFragmentManager().beginTransaction();
					transaction.add(R.id.fragment_place, collateralFragment,
							"CollateralFragment");
					transaction.commit();

					exposureButton.setTextColor(getResources().getColor(
							R.color.white));
					openPositionButton.setTextColor(getResources().getColor(
							R.color.white));
					collateralButton.setTextColor(getResources().getColor(
							R.color.orange));

					exposureButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											android.R.color.transparent));
					openPositionButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											android.R.color.transparent));
					collateralButton
							.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.exposure_button100));

					exposureButton.setPadding(0, 0, 0, 0);
					openPositionButton.setPadding(0, 0, 0, 0);
					collateralButton.setPadding(0, 0, 0, 3);

					exposureActive = false;
					openPositionActive = false;
					collateralActive = true;
				}
			}
		});// end collateralButton.setOnClickListener

		// A lookup returns null for a tab never opened, and that tab is skipped. A reload runs
		// only when isVisible() also returns true. The casts rely on each tag belonging to the
		// matching fragment class.
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SessionUtils
						.logDebug("Refresh Button of Scrip is Pressed!");

				android.app.Fragment exposureFrg = getFragmentManager()
						.findFragmentByTag("ExposureFragment");
				android.app.Fragment openPositionFrg = getFragmentManager()
						.findFragmentByTag("OpenPositionFragment");
				android.app.Fragment collateralFrg = getFragmentManager()
						.findFragmentByTag("CollateralFragment");

				// ExposureFragment reloads through reloadData and the other two through
				// onClickRefresh, each called with a null argument.
				if (exposureFrg != null) {
					if (exposureFrg.isVisible()) {
						SessionUtils.logDebug("exposureFragment");

						((ExposureFragment) exposureFrg)
								.reloadData(null);
					}
				}// end if(exposureFrg!=null)

				if (openPositionFrg != null) {
					if (openPositionFrg.isVisible()) {
						SessionUtils
								.logDebug("openPositionFragment");
						((OpenPositionFragment) openPositionFrg).onClickRefresh(null);
					}
				}// end if(openPositionFrg!=null)

				if (collateralFrg != null) {
					if (collateralFrg.isVisible()) {
						SessionUtils
								.logDebug("collateralFragment");
						((CollateralFragment) collateralFrg)
								.onClickRefresh(null);
					}
				}// end if(collateralFrg!=null)

			}// end onClick
		});
	}// end onCreate

	/**
	 * Adds the exposure menu to the action bar; returning true lets it show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exposure, menu);
		return true;
	}

	@Override
	public void onBackPressed() {// back navigation is disabled
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {

		// Only the first back press, not its auto-repeats, goes to the empty onBackPressed; the
		// event is then still passed to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is only consumed and opens nothing.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
