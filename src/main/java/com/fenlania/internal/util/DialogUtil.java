/*
 * Builds a spinner-style progress dialog for an activity without showing it; the caller decides
 * when to show and dismiss it.
 */
package com.fenlania.internal.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class DialogUtil {

    public static Dialog initLoadingSpinner(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }
}
