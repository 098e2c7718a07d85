/*
 * Adds one to the unread count in UserPrefs for each broadcast received, then sends the
 * "pushMessageNumber" broadcast so registered receivers can read the count again.
 */
package com.dordera.yunniunet.store.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordera.yunniunet.store.common.utils.UserPrefs;

/**
 * Counts each push notification as an unread message and tells the open screens.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserPrefs.getInstance().setMessageNumber(UserPrefs.getInstance().getMessageNumber() + 1);
        context.sendBroadcast(new Intent("pushMessageNumber"));
    }
}
