/*
 * Logs at info level; String.valueOf turns a null message into "null".
 */
package com.dordera.yunniunet.store.common.utils;

import android.util.Log;

public class LogUtils {

    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
