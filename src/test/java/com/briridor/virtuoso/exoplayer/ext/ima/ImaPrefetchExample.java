package com.briridor.virtuoso.exoplayer.ext.ima;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the daily prefetch in its host, as an app does: serves IMA's script on 127.0.0.1, gives the
 * SDK the application context, sends the broadcast to the receiver and prints what the cache then
 * answers. Start it with: mvn -q test -Dtest=ImaPrefetchExample
 */
@RunWith(RobolectricTestRunner.class)
public class ImaPrefetchExample {

    @Test
    public void prefetch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ScriptServer server = new ScriptServer()) {
            // Points the IMA script at the local server; it must be set before the broadcast,
            // which builds the loader.
            System.setProperty("ima.sdk.url", server.url());
            // The initializer reads its context from this helper, so it has to exist before the
            // broadcast.
            CommonUtil.setDIAssetHelper(new VirtuosoDIAssetHelper(context));

            context.sendBroadcast(new Intent(context, VirtuosoImaInitializer.VirtuosoImaInitReceiver.class));
            // The check is posted to the main looper; without idling it never runs.
            shadowOf(Looper.getMainLooper()).idle();

            // The cache is written on another thread, so this polls instead of reading once.
            WebResourceResponse cached = ScriptServer.awaitCached(context, server.url());
            System.out.println("Cached IMA script:");
            System.out.println("  mime type:     " + cached.getMimeType());
            System.out.println("  code:          " + cached.getStatusCode() + " " + cached.getReasonPhrase());
            System.out.println("  last-modified: " + cached.getResponseHeaders().get("last-modified"));
            System.out.println("  body:          " + ScriptServer.read(cached));
            System.out.println("Last update (seconds): "
                    + context.getSharedPreferences("ima_resources", Context.MODE_PRIVATE).getLong("last", 0));
        }
    }
}
