// Stand-in for the JPush Android client SDK class cn.jpush.android.api.JPushInterface (not served on Maven Central).
// A plain stand-in: no push service runs; the debug flag, the init state and the alias are kept in memory.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static boolean debugMode;
    private static boolean initialised;
    private static String alias;

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void init(Context context) {
        initialised = context != null;
    }

    /** Like the real client, an alias is bound only after init. */
    public static synchronized void setAlias(Context context, int sequence, String newAlias) {
        // Binds at once and ignores the sequence; the real client binds the alias asynchronously
        // and reports the result with that sequence to its message receiver.
        if (initialised) {
            alias = newAlias;
        }
    }

    public static synchronized void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    /** Test hook: the alias the app has bound, null when none. */
    public static synchronized String getAlias() {
        return alias;
    }
}
