/*
 * Lists the contracts held in AppState.contracts, lets the user filter them by typing in a search
 * box, and adds a tapped contract to the profile. onStart finds the list and search box in the
 * view built by onCreateView, then starts LoadContractsTask, which shows a spinner, builds the
 * adapter in the background, sets it on the list on the UI thread and dismisses the spinner.
 * Tapping a row reads its symbol and, within a 50-entry cap shared with AppState.userScrips,
 * appends it to AppState.profileSymbols. Every outcome is reported with a centered custom toast.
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

public class ContractActivity extends ListFragment {

    /**
     * Null until LoadContractsTask finds contracts; the search filter checks for this.
     */
    private SymbolListAdapter adapter;
    private ListView listView;
    private ProgressDialog progressDialog;
    private NxGEditText searchBox;
    private Bundle savedState;

    @Override
    public void onResume() {
        // Stores the value of getActivity() in AppState.currentContext.
        super.onResume();
        AppState.currentContext = getActivity();
    }

    /**
     * Runs on every start of the fragment, so the contract load and its spinner repeat each time
     * the screen comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            listView = getView().findViewById(android.R.id.list);
            listView.setFastScrollEnabled(true);
            listView.setFastScrollAlwaysVisible(true);

            searchBox = getView().findViewById(R.id.search);
            searchBox.applyDefaultBorder();
            // The task runs asynchronously, so the listeners below are registered before the
            // adapter is set on the list.
            new LoadContractsTask().execute();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // The tapped row's view is passed on because the symbol is read from its
                    // txtContract text, not from the adapter position.
                    addContractToProfile(view);

                }
            });

            searchBox.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    SessionUtils.logDebug(searchBox.getText().toString().toUpperCase());

                    // The filter gets the raw typed text. The upper-cased copy above only goes to
                    // the log. There is nothing to filter while no contracts are loaded.
                    if (adapter != null)
                        adapter.getFilter().filter(s);
                }
            });

        } catch (Exception e) {
            // A failure anywhere above only prints its stack trace, and the later steps in the
            // block are skipped.
            e.printStackTrace();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        savedState = savedInstanceState;
        return inflater.inflate(R.layout.activity_contract, container, false);
    }

    /**
     * Checks the cap first, then duplicates, then adds; for example 30 userScrips plus 19
     * profileSymbols is 49, below 50, so a new symbol is added and the next tap is refused.
     */
    public void addContractToProfile(View view) {

        // The cap of 50 counts userScrips and the contracts queued in profileSymbols.
        if (AppState.userScrips.size() + AppState.profileSymbols.size() < 50) {

            String symbol = ((TextView) view.findViewById(R.id.txtContract)).getText().toString().trim();
            // Every contract added from this screen gets market FUT.
            SymbolInfo info = new SymbolInfo(symbol, "FUT");
            SessionUtils.logDebug("Market = " + "FUT");
            // userScrips is matched against a "symbol:FUT" string, while profileSymbols is checked
            // with contains, which compares the freshly built info by equals.
            if (AppState.userScrips.contains(symbol + ":" + "FUT") || AppState.profileSymbols.contains(info)) {
                View toast_root = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, getActivity().findViewById(R.id.toast_layout_root));
                TextView txtToastText = toast_root.findViewById(R.id.toastText);
                txtToastText.setText(symbol + " " + "already exists in Profile!");

                Toast warnToast = new Toast(getActivity());
                warnToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                warnToast.setDuration(Toast.LENGTH_SHORT);
                warnToast.setView(toast_root);
                warnToast.show();
            } else {
                // The contract goes into profileSymbols, not userScrips.
                AppState.profileSymbols.add(info);
                View toast_root = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, getActivity().findViewById(R.id.toast_layout_root));
                TextView txtToastText = toast_root.findViewById(R.id.toastText);
                txtToastText.setText(symbol + " " + "added to your Profile!");

                Toast warnToast = new Toast(getActivity());
                warnToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                warnToast.setDuration(Toast.LENGTH_SHORT);
                warnToast.setView(toast_root);
                warnToast.show();
            }
        } else {

            View toast_root = getActivity().getLayoutInflater().inflate(R.layout.toast_warning, getActivity().findViewById(R.id.toast_layout_root));
            TextView txtToastText = (TextView) toast_root.findViewById(R.id.toastText);
            txtToastText.setText("You can't add more than 50 scrips!");

            Toast warnToast = new Toast(getActivity());
            warnToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            warnToast.setDuration(Toast.LENGTH_SHORT);
            warnToast.setView(toast_root);
            warnToast.show();
        }

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the
     * non-cancelable spinner blocks the screen for the whole load.
     */
    private class LoadContractsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            Thread.currentThread().setName("Loading all Contract");
            // When contracts is empty, adapter keeps its previous value.
            if (!AppState.contracts.isEmpty()) {
                // The adapter is built off the UI thread, but setting it on the list must happen
                // on the UI thread, hence the runOnUiThread post below.
                adapter = new SymbolListAdapter(getActivity(), AppState.contracts, "Contract");
            }
            // If contracts was empty on the first run, this sets a null adapter and the list stays
            // empty.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(adapter);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // progressDialog was created in onPreExecute, so it is non-null here.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait!");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }
}
