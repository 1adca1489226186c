/*
 * Thin wrappers around the platform ProgressDialog: show opens one with an empty title, and
 * dismiss closes it only while it is still showing.
 */
package com.elbetec.praxis_app.core.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogHelper {

    public static ProgressDialog show(Activity activity, String text) {
        return ProgressDialog.show(activity, "", text);
    }

    public static void dismiss(ProgressDialog dialog) {
        if (dialog.isShowing()) dialog.dismiss();
    }
}
