// Replacement for the offline video SDK that this extension plugs into, which is not to be had here:
// only the members the extension calls.
package com.briridor.virtuososdk.utility;

import android.util.Log;

import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;

import java.io.File;

public class CommonUtil {
    public enum CnCLogLevel {
        DEBUG(Log.DEBUG);

        public final int priority;

        CnCLogLevel(int priority) {
            this.priority = priority;
        }
    }

    private static VirtuosoDIAssetHelper diAssetHelper;

    /** Set by the app at its start. */
    public static void setDIAssetHelper(VirtuosoDIAssetHelper helper) {
        diAssetHelper = helper;
    }

    public static VirtuosoDIAssetHelper getDIAssetHelper() {
        return diAssetHelper;
    }

    public static class Directory {
        /** Makes the folder and its parents; true when it exists afterwards. */
        public static boolean mkdirs(File dir) {
            dir.mkdirs();
            return dir.isDirectory();
        }
    }
}
