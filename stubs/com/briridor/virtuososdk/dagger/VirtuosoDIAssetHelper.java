// Replacement for the offline video SDK that this extension plugs into, which is not to be had here:
// only the members the extension calls.
package com.briridor.virtuososdk.dagger;

import android.content.Context;

public class VirtuosoDIAssetHelper {
    private final Context appContext;

    public VirtuosoDIAssetHelper(Context appContext) {
        this.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }
}
