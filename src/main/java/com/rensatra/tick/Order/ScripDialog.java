/*
 * Dialog for choosing a market and a scrip symbol. The market spinner lists the keys of
 * AppState.scripsByMarket and preselects the market passed in the arguments. Each market selection
 * rebuilds the autocomplete suggestions from that market's symbols, and for FUT it also adds
 * AppState.pmexSymbols. OK and cancel only notify the host through DialogListener; the host reads
 * the choice from the public scripInput and marketSpinner.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import app.model.SymbolInfo;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DialogListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ScripDialog extends DialogFragment {
    private DialogListener listener;
    /**
     * Both values are read from the arguments in onCreateDialog, so they are filled again when the
     * system re-creates the dialog.
     */
    String scrip,market;

    public AutoCompleteTextView scripInput;
    public Spinner marketSpinner;

    private void setupMarketSpinner() {
        // Every selection, including the market preselected below, reloads the suggestions, so the
        // list always matches the spinner.
        marketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                loadScripSuggestions(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> markets = new ArrayList<String>();
        // The spinner shows markets in the key iteration order of scripsByMarket.
        markets.addAll(AppState.scripsByMarket.keySet());

        // Spinner Drop down dialog_elements
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.my_spinner_default, markets);
        dataAdapter.setDropDownViewResource(R.layout.my_spinner_dropdown);

        // attaching dialog_elements adapter to spinner
        marketSpinner.setAdapter(dataAdapter);
        // ArrayAdapter.getPosition returns -1 when the market passed in is not one of the keys.
        marketSpinner.setSelection(dataAdapter.getPosition(market));
    }

    private void loadScripSuggestions(String market) {
        // The TreeSet sorts the codes and drops duplicates, so a code listed in both pmexSymbols
        // and the FUT list appears only once.
        TreeSet<String> scripSet = new TreeSet<String>();
        // The market must be a key of scripsByMarket; otherwise the list is null and the loop
        // below throws.
        ArrayList<SymbolInfo> symbolInfoList = AppState.scripsByMarket.get(market);
        if(market.equalsIgnoreCase("FUT"))
            scripSet.addAll(AppState.pmexSymbols);
        System.out.print(symbolInfoList);
        for (int k = 0; k < symbolInfoList.size(); k++) {
            scripSet.add(symbolInfoList.get(k).getCode());
        }

        // Clear the Autocomplete adapters, resets
        scripInput.setAdapter(null);
        final ArrayAdapter<String> suggestionsAdapter =
                new ArrayAdapter<String>(getActivity(), R.layout.my_auto_search_list_item,new ArrayList<String>(scripSet));
        // Add the adapters to the autocompletetextview
        scripInput.setAdapter(suggestionsAdapter);
    }

    public ScripDialog() {
    }

    public ScripDialog(DialogListener listener, String scrip, String market) {
        this.listener = listener;
        // kept in the arguments, so a dialog the system re-creates shows them too
        Bundle arguments = new Bundle();
        arguments.putString("Scrip", scrip);
        arguments.putString("Market", market);
        setArguments(arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        scrip = getArguments().getString("Scrip");
        market = getArguments().getString("Market");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        View layout = inflater.inflate(R.layout.order_scrip_settings, null);
        builder.setView(layout);

        scripInput = (AutoCompleteTextView) layout.findViewById(R.id.txtScripInput);
        marketSpinner = (Spinner) layout.findViewById(R.id.spinnerMarket);
        // A threshold of 1 shows suggestions from the first typed character.
        scripInput.setThreshold(1);
        scripInput.setFocusable(true);
        // Typing is forced to capital letters, in line with the upper-case codes in the
        // suggestions.
        scripInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        scripInput.setText(scrip);
        setupMarketSpinner();

        builder.setMessage(R.string.order_change_scrip)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onFragmentConfirm(ScripDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        listener.onFragmentCancel(ScripDialog.this);
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focuses the scrip field and asks for the keyboard once the dialog has started and its
        // views exist.
        scripInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(scripInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
