/*
 * Builds and shows a non-cancelable AlertDialog with a message, a title, a positive button bound
 * to the given listener and an optional cancel button, then returns the shown dialog.
 */
package com.dordera.yunniunet.store.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class DialogUtils {
    public static AlertDialog showAlertDialog(String message, String title,
                                              DialogInterface.OnClickListener onClickListener, Context context, String okText, String cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // The back key and taps outside do not close it; only a button does.
        builder.setCancelable(false);
        builder.setPositiveButton(okText,
                onClickListener);
        // An empty or null cancelText leaves out the negative button. Its listener does nothing,
        // because AlertDialog closes itself when one of its buttons is clicked.
        if (!TextUtils.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return builder.show();
    }
}
