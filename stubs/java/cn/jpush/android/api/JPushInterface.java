// Stand-in for the JPush Android SDK 3.1.1 (not served by Maven Central): only the members this app calls, written from its callers.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import java.util.UUID;

/**
 * No push service is contacted: the registration id is generated once and kept, with the alias, in
 * the SharedPreferences file "jpush_standin" (keys "registration_id" and "alias").
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

    public static final String PREFS = "jpush_standin";
    public static final String KEY_REGISTRATION_ID = "registration_id";
    public static final String KEY_ALIAS = "alias";

    private static boolean sDebug;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /** Creates the registration id if there is none yet. */
    public static void init(Context context) {
        getRegistrationID(context);
    }

    /** A 19-hex-digit id, the same on every call for this app's data. */
    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            p.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        // Only stored locally. The real SDK sends the alias to its service and reports the result
        // to a JPushMessageReceiver, which never happens here.
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        if (sDebug) Log.d("JPush", "setAlias " + sequence + " " + alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        if (sDebug) Log.d("JPush", "deleteAlias " + sequence);
    }
}
