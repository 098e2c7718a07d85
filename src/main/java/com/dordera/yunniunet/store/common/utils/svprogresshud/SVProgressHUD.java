/*
 * Wraps one ProgressDialog that shows a status message and cannot be cancelled by the user.
 * Calling showWithStatus again replaces the message, and only dismiss closes it.
 */
package com.dordera.yunniunet.store.common.utils.svprogresshud;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The busy indicator shown while a request runs.
 */
public class SVProgressHUD {

    private final ProgressDialog dialog;

    public SVProgressHUD(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void showWithStatus(String status) {
        dialog.setMessage(status);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // The check makes a second dismiss, or a dismiss before any show, do nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
