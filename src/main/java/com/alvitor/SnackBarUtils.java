/*
 * Shows a long-duration Snackbar on the given view, with its background set from a colour resource
 * resolved through the context.
 */
package com.alvitor;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class SnackBarUtils {
    public static void showMessage(Context context, View view, int color, String message) {
        Snackbar snackbar= Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ContextCompat.getColor(context,color));
        snackbar.show();
    }

}
