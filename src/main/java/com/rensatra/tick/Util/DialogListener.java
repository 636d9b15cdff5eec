/*
 * A callback pair through which a dialog reports its outcome, passing itself so that one host can
 * tell several dialogs apart.
 */
package com.rensatra.tick.Util;

import android.app.DialogFragment;

/**
 * The host Activity of a dialog; the dialog calls back when it is confirmed or cancelled.
 */
public interface DialogListener {

    void onFragmentConfirm(DialogFragment dialog);

    void onFragmentCancel(DialogFragment dialog);
}
