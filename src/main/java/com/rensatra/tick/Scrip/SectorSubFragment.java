/*
 * Shows the scrips of one sector, named by the "sector" argument, in a searchable list, and lets a
 * tap queue the tapped scrip in AppState.profileSymbols. SectorFragment adds this fragment over
 * itself with a back stack entry. onCreateView inflates the layout, reads the sector name and
 * shows the tab widget. onStart finds the views in that root, starts SectorLoadTask and wires the
 * click and search listeners. SectorLoadTask builds the adapter from AppState.scripsBySector off
 * the UI thread, posts setAdapter back to it, and shows a spinner from onPreExecute until
 * onPostExecute.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.app.Fragment;

import app.adapter.SymbolListAdapter;
import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

import java.util.ArrayList;

public class SectorSubFragment extends Fragment {
	
	ListView sectorList;
	/**
	 * Stays null while AppState.allScrips is empty, so the search listener checks it before
	 * filtering.
	 */
	SymbolListAdapter sectorAdapter;
	NxGEditText searchBox;
	/**
	 * Set from the "sector" argument in onCreateView; it selects the list in
	 * AppState.scripsBySector and is passed to the adapter before each filter call.
	 */
	String sectorName;
	View rootView;
	Bundle savedState;
	private ProgressDialog progressDialog;

	public SectorSubFragment() {
		new ArrayList<>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records getActivity() as AppState.currentContext each time this runs, so the fragment
		// whose onResume() ran last holds it.
		AppState.currentContext = getActivity();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// rootView is assigned in onCreateView(...), which must have run before these lookups.
		sectorList = (ListView) rootView.findViewById(R.id.sectorList);
		sectorList.setFastScrollEnabled(true);
		
		searchBox = (NxGEditText) rootView.findViewById(R.id.sectorSearch);
		searchBox.applyDefaultBorder();
		
		// Runs on every start of the fragment, so each return rebuilds the adapter and shows the
		// spinner again.
		new SectorLoadTask().execute();
		
		sectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long id) {
				// addToProfile takes the symbol and market from the tapped row view.
				addToProfile(v);
			}
		});
		
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {	
				// There is nothing to filter while no scrips are loaded.
				if(sectorAdapter == null)
					return;
				// The sector name is handed to the adapter before every filter call, so the
				// adapter has it each time it filters.
				sectorAdapter.setSector(sectorName);
				sectorAdapter.getFilter().filter(s);				
			}
		});		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = inflater.inflate(R.layout.sector_list, container,false);
		// The "sector" value comes from the bundle built in SectorFragment's click listener.
		sectorName = getArguments().getString("sector");			
		// The tab widget is shown again here because SectorFragment hid it in its onCreateView.
		ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.VISIBLE);
	    
	    return rootView;
	}
	
	/**
	 * Queues the tapped row's scrip, unless it is already present, while the combined count stays
	 * below 50, and reports the outcome in a custom toast. For example, 45 user scrips plus 4
	 * queued gives 49, so a new scrip is accepted. With 5 queued the sum is 50, and the cap
	 * message shows instead.
	 */
	public void addToProfile(View v) {
		Toast toast;
		View toastView;
		// The 50 cap counts AppState.userScrips and the symbols queued in AppState.profileSymbols,
		// where new symbols are added.
		if(AppState.userScrips.size() + AppState.profileSymbols.size() < 50) {
			TextView tv_selectedSymbol = (TextView) v.findViewById(R.id.symbol);
			TextView tv_selectedExchange = (TextView) v.findViewById(R.id.market);
			// Trimming keeps surrounding whitespace out of the keys compared below.
			String selectedSymbol = tv_selectedSymbol.getText().toString().trim();
			String selectedMarket = tv_selectedExchange.getText().toString().trim();
			SymbolInfo selectedSymbolInfo = new SymbolInfo(selectedSymbol, selectedMarket);
			
			SessionUtils.logDebug("Market = " + selectedMarket);
			
			// userScrips is checked with a "symbol:market" string and profileSymbols with an equal
			// SymbolInfo; a match on either skips the add.
			if(!AppState.userScrips.contains(selectedSymbol+":"+selectedMarket) && !AppState.profileSymbols.contains(selectedSymbolInfo)) {
				AppState.profileSymbols.add(selectedSymbolInfo);	
				toastView = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));							
				TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
				toastText.setText(selectedSymbol + " added to your Profile!");						
				toast = new Toast(getActivity());						
			} else {						
				toastView = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));								
				TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
				toastText.setText(selectedSymbol + " already exists in Profile!");						
				toast = new Toast(getActivity());
			}
			// The added and duplicate messages get a short toast; the cap message below gets a
			// long one.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);						
		} else {
			// The cap branch inflates through the tapped row's context, while the other branches
			// use the activity's inflater.
			toastView = LayoutInflater.from(v.getContext()).inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));								
			TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
			toastText.setText("You can't add more than 50 scrips!");
	        		        
	        toast = new Toast(getActivity());
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
		}		
     
		toast.setView(toastView);
        toast.show();
	}
	
	/**
	 * onPreExecute shows a non-cancelable spinner, doInBackground builds the adapter and posts
	 * setAdapter, and onPostExecute dismisses the spinner.
	 */
	private class SectorLoadTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setName("Loading Sector");
			
			if(!AppState.allScrips.isEmpty()) {				
				// Built on the background thread; when no scrips are loaded, sectorAdapter keeps
				// its previous value, which is null on first load.
				sectorAdapter = new SymbolListAdapter(getActivity(), AppState.scripsBySector.get(sectorName), "Sector");							
			}
			
			// The ListView may only be changed on the UI thread, so setAdapter is posted there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sectorList.setAdapter(sectorAdapter);
				}
			});
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog != null) {
				progressDialog = null;
			}
			
			// Each run builds its own dialog, and onPostExecute dismisses it.
			progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait!");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}
	
}
