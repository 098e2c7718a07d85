// Stand-in for the JPush SDK: a push service that can't be had here. A push reaches the app as the
// broadcast ACTION_NOTIFICATION_RECEIVED, sent by the test or user side; the stand-in posts no notifications itself.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
