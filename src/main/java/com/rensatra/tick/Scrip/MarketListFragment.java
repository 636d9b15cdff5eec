/*
 * Shows the market names kept in AppState.marketNames as a list, and opens a MarketFragment for
 * the market a user taps. onStart binds the cached names straight away when there are any. When
 * the cache is empty it starts MarketNamesLoadTask, which fetches and labels the names, stores
 * them in the shared cache and then installs the adapter. The cache is static shared state, so
 * later visits skip the request once it holds names. The progress dialog field is created in the
 * task's onPreExecute and dismissed in its onPostExecute.
 */
package com.rensatra.tick.Scrip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.app.FragmentTransaction;

import android.app.Fragment;
import android.app.ListFragment;

import app.adapter.MarketAdapter;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.HttpHelper;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.util.Arrays;
import java.util.Collections;

public class MarketListFragment extends ListFragment {
		
	private ListView listView;
	private Toast toast;
	ProgressDialog 				progressDialog;
	private Bundle savedState;
	private MarketAdapter marketAdapter;
		
	@Override 
	public void onResume() {
		super.onResume();
		// Publishes the hosting activity as the shared current context each time the fragment
		// resumes.
		AppState.currentContext = this.getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		listView = (ListView) getView().findViewById(android.R.id.list);
		listView.setFastScrollEnabled(true);
		// An empty shared cache means no successful load has happened yet, so the names are
		// fetched; otherwise the cached names are bound without a request.
		if(AppState.marketNames.size()<=0) {
			new MarketNamesLoadTask().execute();	
		}else {
			marketAdapter = new MarketAdapter(getActivity(), AppState.marketNames);		
			setListAdapter(marketAdapter);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, final View view, int position, long id ) {
				String market = (String) parent.getItemAtPosition(position);	
				// Only rows containing a hyphen open a market, which includes every code the load
				// task labels; rows without one are ignored.
				if(market.indexOf("-")>=0) {
					FragmentTransaction ft = MarketListFragment.this.getFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_left);
					Fragment newFragment = new MarketFragment();											// Create a new Fragment to be placed in the activity layout
					Bundle args = new Bundle();
					// The market code is the text before the first hyphen, trimmed, so "REG -
					// Regular" passes "REG".
					args.putString("market", market.split("-")[0].trim());
					newFragment.setArguments(args);
					// The fragment is added over the tab's container rather than replacing it,
					// under the tag "MarketSub".
					ft.add(R.id.realtabcontent, newFragment, "MarketSub");							// Add the fragment to the 'realtabcontent' container
					ft.commit(); // Commit the transaction
				}
			}
		});
		// Session Manager
		View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText("Your Session has been expired!");
		toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG); 
		toast.setView(layout);
		
	}
	
	/**
	 * Load the markets list data.
	 */
	private class MarketNamesLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground( Void... params ) {
			Thread.currentThread().setName("MarketNames");
			new HttpHelper();	
			try {
				// The request is made only while the list shows no rows.
				if(listView.getCount()<=0) {
					String data = HttpHelper.fetch(AppConfig.baseUrl + "Util?type=MarketNames");
					// A response containing "ENDUP" leaves the cache untouched, so onPostExecute
					// reports the failure when the cache is still empty.
					if(!data.contains("ENDUP")) {
					   String[] markets = data.split(";");
					   if(markets.length>0) {
					   	 // Each code gains a readable label, and only the first matching branch
					   	 // applies: "ODL" becomes "ODL - Odd Lot", and a code matching no branch
					   	 // stays as sent.
					   	 for(int i=0;i<markets.length;i++) {
					   		if(markets[i].contains("REG")) {
					   			markets[i] = markets[i].replace("REG", "REG - Regular"); 
					   		}else if(markets[i].contains("FUT")) {
					   			markets[i] = markets[i].replace("FUT", "FUT - Future"); 
					   		}else if(markets[i].contains("IPO")) {
					   			markets[i] = markets[i].replace("IPO", "IPO - Initial Public Offering"); 
					   		}else if(markets[i].contains("ODL")) {
					   			markets[i] = markets[i].replace("ODL", "ODL - Odd Lot"); 
					   		}else if(markets[i].contains("CSF")) {
					   			markets[i] = markets[i].replace("CSF", "CSF - Cash Settled Future"); 
					   		}else if(markets[i].contains("SIF")) {
					   			markets[i] = markets[i].replace("SIF", "SIF - Stock Index Future"); 
					   		}else if(markets[i].contains("LB")) {
					   			markets[i] = markets[i].replace("LB", "LB - Leverage Buy"); 
					   		}
					   	} 
					   }else {
						   Toast.makeText(getActivity(), "Unable to Load the Markets Names!", Toast.LENGTH_LONG).show();
					   }
					   // Sorting after labelling still orders by code, because each labelled
					   // string starts with its code.
					   Arrays.sort(markets);
					   // Clearing before adding makes the fetched list replace the cache instead
					   // of appending to it.
					   AppState.marketNames.clear();
					   Collections.addAll(AppState.marketNames, markets);
					   Arrays.sort(markets);
					   ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility( View.GONE );
					}
				}
			} catch (Exception e) {
				// Any failure is logged and the task still finishes, so onPostExecute runs and
				// binds whatever the cache holds.
				SessionUtils.logException(e);
			}
			return null;
		}
		
		// This is called when doInBackground() is finished
		protected void onPostExecute( final Void unused ) {
			super.onPostExecute(unused);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// A failed fetch leaves the cache empty, and the next visit to the tab fetches again.
			if (AppState.marketNames.isEmpty())
				Toast.makeText(getActivity(), "Unable to Load the Markets Names!", Toast.LENGTH_LONG).show();
			// The adapter is installed even when the cache is empty, which leaves the list empty.
			marketAdapter = new MarketAdapter(getActivity(), AppState.marketNames);		
			setListAdapter(marketAdapter);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Retrieving Market Names!");
			progressDialog.show();		
			ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.GONE);
		}
	}
		
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the restored state bundle in the savedState field.
		savedState = savedInstanceState;
		View view = inflater.inflate(R.layout.activity_market, container, false);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		SessionUtils.logDebug(imm.isAcceptingText());
		return view;
	}
	
	public MarketListFragment() {
		new SessionUtils();
	}
		
}
