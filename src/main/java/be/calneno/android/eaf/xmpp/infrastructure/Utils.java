/*
 * Thin static wrappers that forward info and error messages to Android's Log.
 */
package be.calneno.android.eaf.xmpp.infrastructure;

import android.util.Log;

public class Utils {

    public static void LogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LogError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
