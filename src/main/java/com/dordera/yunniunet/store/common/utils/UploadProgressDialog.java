/*
 * Reuses the request HUD for image uploads: showMessage only forwards to showWithStatus, so the
 * dialog stays up until dismiss is called.
 */
package com.dordera.yunniunet.store.common.utils;

import android.content.Context;

import com.dordera.yunniunet.store.common.utils.svprogresshud.SVProgressHUD;

/**
 * The busy indicator shown while an image uploads.
 */
public class UploadProgressDialog extends SVProgressHUD {

    public UploadProgressDialog(Context context) {
        super(context);
    }

    public void showMessage(String message) {
        showWithStatus(message);
    }
}
