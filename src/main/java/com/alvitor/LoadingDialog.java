/*
 * newInstance stores the message in the fragment's arguments, and onCreateDialog reads it back to
 * build a ProgressDialog.
 */
package com.alvitor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Shows its message with a spinner while a request runs.
 */
public class LoadingDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static LoadingDialog newInstance(String message) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        // Arguments, unlike a field, are kept when the fragment is recreated, so the message comes
        // back after a rotation.
        dialog.setArguments(args);
        // Not cancelable: neither back nor a tap outside closes it, so the caller must call
        // dismiss.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }
}
