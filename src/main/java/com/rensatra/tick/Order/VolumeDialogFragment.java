/*
 * Shows a dark-themed dialog for choosing an order volume and a volume increment, each an editable
 * number with its own minus and plus buttons. onCreateDialog inflates the layout, fills both
 * fields from the shared preferences file (100 and 1 when nothing is stored) and wires the
 * buttons. onStart then focuses the volume field, relying on the views set there. OK first
 * notifies the listener and then writes both fields back under the same keys, so the next dialog
 * opens with them, while Cancel only notifies the listener.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.SessionUtils;

public class VolumeDialogFragment extends DialogFragment {

    /**
     * Amount each minus or plus press changes a field by; it stays 1, so the increment field's
     * value does not feed into these buttons.
     */
    private int step = 1;
    SharedPreferences preferences;
    public EditText volumeInput;
    public EditText volumeIncrementInput;
    Button volumeMinusButton;
    Button volumePlusButton;
    Button volumeIncrementMinusButton;
    Button volumeIncrementPlusButton;
    /**
     * Receives confirm and cancel; once attached, onAttach has replaced whatever the constructor
     * set with the host activity.
     */
    DialogListener listener;

    /**
     * For the system when it re-creates the dialog; onAttach sets the listener.
     */
    public VolumeDialogFragment()
    {
    }

    public VolumeDialogFragment(DialogListener listener)
    {
        this.listener = listener;
    }

    /**
     * Lowers the increment field by step only while it is above zero, so 1 becomes 0 and 0 stays
     * 0. Text that Integer.parseInt rejects, such as an empty field or "1,000", is logged and left
     * unchanged.
     */
    public void onVolumeIncrementMinusClick(View view)
    {
        try {
            int volumeInt = Integer.parseInt(volumeIncrementInput.getText().toString());
            if (volumeInt > 0)
                volumeIncrementInput.setText("" + (volumeInt - step));

        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    /**
     * Raises the increment field by step with no upper bound; at Integer.MAX_VALUE the int sum
     * wraps to a negative number. Unparseable text is logged and left as is.
     */
    public void onVolumeIncrementPlusClick(View view)
    {
        try {
            int volumeInt = Integer.parseInt(volumeIncrementInput.getText().toString());
            volumeIncrementInput.setText("" + (volumeInt + step));

        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    /**
     * Runs when the fragment attaches, so the listener used by OK and Cancel becomes the host
     * activity; a host that does not implement DialogListener makes attaching fail with
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
                 /* Verify that the host activity implements the callback interface */
        try {
            // Keep the host as listener so we can send events to it
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.order_volume_settings, null);
        builder.setView(view);

        volumeInput = (EditText)view.findViewById(R.id.txtScripInput);
        volumeIncrementInput = (EditText)view.findViewById(R.id.txtVolumeIncrementInput);
        volumeMinusButton = (Button)view.findViewById(R.id.btnVolumeMinus);
        volumePlusButton = (Button)view.findViewById(R.id.btnVolumePlus);
        volumeIncrementMinusButton = (Button)view.findViewById(R.id.btnVolumeIncrementMinus);
        volumeIncrementPlusButton = (Button)view.findViewById(R.id.btnVolumeIncrementPlus);

        // Fallback values that stay in place if reading preferences below throws; in that case
        // preferences stays null and the OK handler's save fails inside its own try and is only
        // logged.
        volumeInput.setText("100");
        volumeIncrementInput.setText("1");
        try
        {
            preferences = this.getActivity().getSharedPreferences("iTick_STORAGE_FILE_NAME", Context.MODE_PRIVATE);
            long defaultVolume = preferences.getLong("DEFAULT_VOLUME", 100);
            volumeInput.setText("" + defaultVolume);
            long defaultIncrement = preferences.getLong("DEFAULT_VOLUME_INCREMENT", 1);
            volumeIncrementInput.setText("" + defaultIncrement);
        }
        catch (Exception ex)
        {
            SessionUtils.logException(ex);
        }
        builder.setMessage(R.string.order_volume_setting_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The listener runs before the values are written below, so anything it
                        // reads from preferences still holds the previous values; it can read the
                        // new ones from the public fields.
                        listener.onFragmentConfirm(VolumeDialogFragment.this);
                        try {
                            SharedPreferences.Editor editor = preferences.edit();
                            // Commas are stripped first, so "1,000" is saved as 1000. Any other
                            // non-digit, or an empty field, is logged and nothing is saved.
                            editor.putLong("DEFAULT_VOLUME", Long.parseLong(volumeInput.getText().toString().replaceAll("\\,","")));
                            editor.putLong("DEFAULT_VOLUME_INCREMENT", Long.parseLong(volumeIncrementInput.getText().toString().replaceAll("\\,","")));
                            // commit writes synchronously and is reached only if both parses
                            // succeed.
                            editor.commit();
                        } catch (Exception ex) {
                            SessionUtils.logException(ex);
                        }
                    }

                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFragmentCancel(VolumeDialogFragment.this);
                    }
                });

        // These buttons live inside the custom view, so pressing them changes a field without
        // closing the dialog, unlike OK and Cancel.
        volumeMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onVolumeMinusClick(v);
            }
        });
        volumePlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onVolumePlusClick(v);
            }
        });
        volumeIncrementMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onVolumeIncrementMinusClick(v);
            }
        });
        volumeIncrementPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onVolumeIncrementPlusClick(v);
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Runs after onCreateDialog has set volumeInput; SHOW_IMPLICIT asks for the keyboard without
     * forcing it.
     */
    @Override
    public void onStart() {
        super.onStart();
        volumeInput.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(volumeInput, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Same rule as the increment minus: 100 becomes 99 and 0 stays 0. Commas in the field make
     * parsing fail here, although the OK handler strips them before saving.
     */
    public void onVolumeMinusClick(View view)
    {
        try {
            int volumeInt = Integer.parseInt(volumeInput.getText().toString());
            if (volumeInt > 0)
                volumeInput.setText("" + (volumeInt - step));

        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }

    /**
     * Steps the volume up by step with no cap; unparseable text is only logged.
     */
    public void onVolumePlusClick(View view)
    {
        try {
            int volumeInt = Integer.parseInt(volumeInput.getText().toString());
            volumeInput.setText("" + (volumeInt + step));

        } catch (Exception ex) {
            SessionUtils.logException(ex);
        }
    }
}
