// Replacement for the offline video SDK that this extension plugs into, which is not to be had here:
// only the members the extension calls.
package com.briridor.virtuososdk.utility.logger;

import com.briridor.virtuososdk.utility.CommonUtil;

public class CnCLogger {
    public static final CnCLogger Log = new CnCLogger("CnCLogger");

    private final String tag;

    private CnCLogger(String tag) {
        this.tag = tag;
    }

    public boolean shouldLog(CommonUtil.CnCLogLevel level) {
        return android.util.Log.isLoggable(tag, level.priority);
    }

    public void d(String message) {
        android.util.Log.d(tag, message);
    }

    /** Developer detail, below debug. */
    public void dev(String message) {
        android.util.Log.v(tag, message);
    }

    public void w(String message) {
        android.util.Log.w(tag, message);
    }

    public void w(String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }
}
