// Stand-in for the HP print SDK's Log helper: passes straight to android.util.Log.
package com.hp.mss.hpprint.util;

public class Log {
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
