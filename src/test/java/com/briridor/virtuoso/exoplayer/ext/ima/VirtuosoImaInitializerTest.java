/*
 * Runs VirtuosoImaInitializer's receiver against a local ScriptServer and checks the once-a-day
 * rule through the ima_resources preference last and the server's request count.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtuosoImaInitializerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("ima_resources", Context.MODE_PRIVATE);
    private ScriptServer server;

    @Before
    public void startHost() throws Exception {
        server = new ScriptServer();
        // The AdsLoader stub loads its script from this property, so it points at the local
        // server.
        System.setProperty("ima.sdk.url", server.url());
        // The extension reads the application context through CommonUtil, so the helper must be
        // set before any broadcast.
        CommonUtil.setDIAssetHelper(new VirtuosoDIAssetHelper(context));
    }

    @After
    public void stopHost() {
        // Cleared so a later test does not point at this stopped server.
        System.clearProperty("ima.sdk.url");
        server.close();
    }

    private void broadcast() {
        context.sendBroadcast(new Intent(context, VirtuosoImaInitializer.VirtuosoImaInitReceiver.class));
        // Robolectric delivers the broadcast on the main looper; idling it runs the receiver
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastCachesScriptOnceADay() throws Exception {
        broadcast();
        assertEquals(ScriptServer.SCRIPT, ScriptServer.read(ScriptServer.awaitCached(context, server.url())));
        // Within 60 seconds of now, as last is stored in seconds.
        assertEquals(System.currentTimeMillis() / 1000, prefs.getLong("last", 0), 60);

        broadcast();
        // A second broadcast the same day leaves the count at the one first fetch.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void noActiveNetworkFetchesNothing() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        broadcast();
        assertFalse(prefs.contains("last"));
        assertEquals(0, server.requests.get());
    }
}
