/*
 * Dialog for editing the default price increment, stored as a float under DEFAULT_PRICE_INCREMENT
 * in the "iTick_STORAGE_FILE_NAME" shared preferences. It opens showing the stored value, or 0.01
 * when none is stored. The plus and minus buttons change the value in steps of priceStep, and OK
 * first notifies the host through DialogListener and then saves the field. The host activity must
 * implement DialogListener; otherwise onAttach throws.
 */
package com.rensatra.tick.Order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.SessionUtils;

public class PriceSettingsDialog extends DialogFragment {
    private DialogListener listener;
    public EditText priceInput;
    private Button plusButton, minusButton;
    /**
     * Fixed step for the plus and minus buttons; nothing in the dialog changes it.
     */
    private double priceStep = 0.01;
    SharedPreferences preferences;

    public PriceSettingsDialog() {
    }

    /**
     * onAttach replaces this listener with the host activity, so the one passed here is only kept
     * until the dialog is attached.
     */
    public PriceSettingsDialog(DialogListener listener) {
        this.listener = listener;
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
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        View layout = inflater.inflate(R.layout.order_price_settings, null);
        builder.setView(layout);

        priceInput = (EditText) layout.findViewById(R.id.txtPriceInput);
        plusButton = (Button) layout.findViewById(R.id.btnPricePlus);
        minusButton = (Button) layout.findViewById(R.id.btnPriceMinus);

        // "0.99" stays only if reading the preferences fails; otherwise the stored increment
        // overwrites it.
        priceInput.setText("0.99");
        try {
            preferences = getActivity().getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
            float increment = preferences.getFloat("DEFAULT_PRICE_INCREMENT", (float)0.01);
            priceInput.setText(""+increment);
        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }

        builder.setMessage(R.string.order_price_setting_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onFragmentConfirm(PriceSettingsDialog.this);
                        try {
                            SharedPreferences.Editor editor= preferences.edit();
                            // Commas are removed before parsing, so "1,000.5" is saved as 1000.5.
                            // Text that still fails to parse is only logged, and the stored value
                            // stays unchanged.
                            editor.putFloat("DEFAULT_PRICE_INCREMENT", Float.parseFloat(priceInput.getText().toString().replaceAll("\\,", "")));
                            editor.commit();
                        } catch (Exception ex) {
                            SessionUtils.logException(ex);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        listener.onFragmentCancel(PriceSettingsDialog.this);
                    }
                });

        plusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPricePlusClick(v);
            }
        });
        minusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPriceMinusClick(v);
            }
        });

        return builder.create();
    }

    public void onPricePlusClick(View v) {
        try {
            String price = priceInput.getText().toString().replaceAll("\\,", "");
            double p = Double.parseDouble(price);
            // The field is read again on every click, so any typed value becomes the new base;
            // 0.50 becomes 0.51 after the sum goes through SessionUtils.roundTo with 2.
            priceInput.setText("" + SessionUtils.roundTo(p + priceStep, 2));
        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    public void onPriceMinusClick(View v) {
        try {
            String price = priceInput.getText().toString().replaceAll("\\,", "");
            double p = Double.parseDouble(price);
            // The check is made on the value before subtracting, so at 0 or below a click changes
            // nothing.
            if (p > 0)
                priceInput.setText("" + SessionUtils.roundTo(p - priceStep, 2));
        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog is started, so the field exists and can take focus and ask for the
        // soft keyboard.
        priceInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(priceInput, InputMethodManager.SHOW_IMPLICIT);
    }
}
