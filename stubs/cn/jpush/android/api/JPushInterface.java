/*
 * Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api), not the SDK: there is no
 * push service here, so nothing is registered; setting an alias or tags only answers success.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {

    /** Does nothing: no push service to start. */
    public static void init(Context context) {
    }

    /** Registers nothing and answers the callback with code 0 on the main thread. */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
            final TagAliasCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
