// Stand-in for the JPush SDK: a push service that can't be had here. A push reaches the app as the
// broadcast ACTION_NOTIFICATION_RECEIVED, sent by the test or user side; the stand-in posts no notifications itself.
// The style of the notifications the push service would post.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
