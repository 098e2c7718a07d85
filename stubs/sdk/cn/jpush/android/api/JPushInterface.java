// Stand-in for the JPush SDK: a push service that can't be had here. A push reaches the app as the
// broadcast ACTION_NOTIFICATION_RECEIVED, sent by the test or user side; the stand-in posts no notifications itself.
// Setting the alias and tags always succeeds: the callback gets code 0 on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Starts nothing, unlike JPush, whose init starts its push service.
     */
    public static void init(Context context) {
    }

    /**
     * The builder is dropped; JPush keeps it under builderId to style the notifications it posts.
     */
    public static void setPushNotificationBuilder(int builderId, BasicPushNotificationBuilder builder) {
    }

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.gotResult(0, alias, tags);
                }
            }
        });
    }

    public static void clearAllNotifications(Context context) {
    }
}
