/*
 * Lists every loaded scrip from AppState.allScrips in a searchable ListFragment, and lets a tap
 * queue the tapped scrip in AppState.profileSymbols. onCreateView only inflates the layout.
 * onStart finds the list and search box through getView(), starts ScripLoadTask and wires the
 * click and text listeners. ScripLoadTask shows a spinner, builds the adapter off the UI thread,
 * posts setAdapter to the UI thread and then dismisses the spinner. Unlike the market and sector
 * lists, the filter is not given a market or sector first, and every addToProfile outcome uses a
 * short toast.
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

import android.app.ListFragment;

import app.adapter.SymbolListAdapter;
import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.SessionUtils;

public class ScripFragment extends ListFragment {
	
	private ListView scripList;
	/**
	 * Null until ScripLoadTask finds loaded scrips; the search listener skips filtering while it
	 * is null.
	 */
	private SymbolListAdapter scripAdapter;
	private NxGEditText searchBox;
	private Bundle savedState;
	private ProgressDialog progressDialog;
	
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
		
		// Both views are found in this fragment's own view: the tab it replaces may still be in the
		// container when this runs.
		scripList = (ListView) getView().findViewById(android.R.id.list);
		scripList.setFastScrollEnabled(true);
		// The fast-scroll thumb stays visible even when the list is not being scrolled.
		scripList.setFastScrollAlwaysVisible(true);
		
		searchBox = (NxGEditText) getView().findViewById(R.id.search);
		searchBox.applyDefaultBorder();
		
		// Starts a load on every start of the fragment, rebuilding the adapter from
		// AppState.allScrips each time.
		new ScripLoadTask().execute();
		
		scripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				addToProfile(v);
			}
		});
		
		searchBox.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When user changed the Text			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {	
				// Filtering runs asynchronously on every edit, including when the text is cleared
				// back to an empty query. There is nothing to filter while no scrips are loaded.
				if(scripAdapter != null)
					scripAdapter.getFilter().filter(s);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;
	    // The layout must hold a ListView with id android.R.id.list, which ListFragment and
	    // onStart both look up.
	    return inflater.inflate(R.layout.activity_scrip, container, false);
	}
	
	/**
	 * Applies the same rules as the other scrip lists: a cap of 50 across userScrips and
	 * profileSymbols, then a duplicate test before adding. All three outcomes share one toast
	 * setup after the branches, so the cap message is shown for LENGTH_SHORT as well.
	 */
	public void addToProfile(View v) {
		Toast toast;
		View toastView;
		// The 50 cap counts AppState.userScrips and the symbols queued in AppState.profileSymbols,
		// where new symbols are added.
		if(AppState.userScrips.size() + AppState.profileSymbols.size() < 50) {
			TextView tv_selectedSymbol = (TextView) v.findViewById(R.id.symbol);
			TextView tv_selectedExchange = (TextView) v.findViewById(R.id.market);
			// Trimming keeps whitespace around the row text out of the keys compared below.
			String selectedSymbol = tv_selectedSymbol.getText().toString().trim();
			String selectedMarket = tv_selectedExchange.getText().toString().trim();
			SymbolInfo selectedSymbolInfo = new SymbolInfo(selectedSymbol, selectedMarket);
			
			SessionUtils.logDebug("Market = " + selectedMarket);
			
			// A scrip is a duplicate if userScrips holds its "symbol:market" string or
			// profileSymbols holds an equal SymbolInfo; duplicates are not added and leave the
			// count unchanged.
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
			
		} else {			
			toastView = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, (ViewGroup) getActivity().findViewById(R.id.toast_layout_root));				
			
			TextView toastText = (TextView) toastView.findViewById(R.id.toastText);
			toastText.setText("You can't add more than 50 scrips!");
	        		        
	        toast = new Toast(getActivity());
			
		}
		
		// Every branch above assigns both toast and toastView, so this shared setup runs on each
		// path.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastView);
        toast.show();
	}
	
	/**
	 * The spinner is shown in onPreExecute, the adapter is built in doInBackground, and the
	 * spinner is dismissed in onPostExecute after the setAdapter call has been posted.
	 */
	private class ScripLoadTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setName("Loading all scrip");
			
			if(!AppState.allScrips.isEmpty()) {
				// Built off the UI thread; when no scrips are loaded, scripAdapter keeps its
				// previous value, which is null on first load.
				scripAdapter = new SymbolListAdapter(getActivity(), AppState.allScrips, "Scrip");							
			}
			
			// The ListView may only be changed on the UI thread, so setAdapter is posted there.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scripList.setAdapter(scripAdapter);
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
			
			// A new dialog is made for every run, and onPostExecute dismisses it.
			progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Please wait!");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}
	
}
