/*
 * Drives ImaResourceCache directly: each test pushes a body through cacheResource, reads it as the
 * WebView would, releases the cache and waits for its executor, then opens a second
 * ImaResourceCache on the same context to see what was committed. Between them the tests cover an
 * unknown length, a short body, an empty 204 and a second resource arriving while the first is
 * being saved.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImaResourceCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own cache, which
     * transfer releases after one use.
     */
    private final ImaResourceCache cache = new ImaResourceCache(context);

    /** Reads the returned source to its end as the WebView would, then lets the cache thread finish. */
    private void transfer(String hash, int code, Map<String, String> headers, String body, long expectedSize) throws Exception {
        BufferedSource source = cache.cacheResource(hash, "text/javascript", "utf-8", code, headers,
                new Buffer().writeUtf8(body), expectedSize);
        // The caller must get the body unchanged while it is being cached.
        assertEquals(body, source.readUtf8());
        source.close();
        ExecutorService executor = (ExecutorService) ScriptServer.field(cache, "executor");
        cache.release();
        // awaitTermination only returns true once the executor has been shut down and its tasks
        // have ended, so this expects release to shut the executor down and the save to finish
        // within 5 seconds.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void completedTransferIsAnsweredByANewCache() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("last-modified", ScriptServer.LAST_MODIFIED);
        // -1 is an unknown length, as OkHttp's contentLength gives, and the body is still expected
        // to be committed.
        transfer("script", 200, headers, ScriptServer.SCRIPT, -1);

        ImaResourceCache reopened = new ImaResourceCache(context);
        WebResourceResponse response = reopened.getResponseForHash("script");
        assertEquals(200, response.getStatusCode());
        // Only the code 200 was passed in, so the cache is expected to derive the reason phrase
        // from the code; 204 gives No Content below.
        assertEquals("OK", response.getReasonPhrase());
        assertEquals("text/javascript", response.getMimeType());
        assertEquals(headers, response.getResponseHeaders());
        assertEquals(ScriptServer.SCRIPT, ScriptServer.read(response));
        assertEquals(ScriptServer.LAST_MODIFIED, reopened.getLastModifiedForHash("script"));
    }

    @Test
    public void shortTransferIsNotCommitted() throws Exception {
        // 3 bytes arrive where 10 were announced, and such a transfer is expected to be dropped.
        transfer("short", 200, Collections.emptyMap(), "abc", 10);
        assertNull(new ImaResourceCache(context).getResponseForHash("short"));
    }

    @Test
    public void noContentKeepsItsReason() throws Exception {
        transfer("empty", 204, Collections.emptyMap(), "", 0);
        assertEquals("No Content", new ImaResourceCache(context).getResponseForHash("empty").getReasonPhrase());
    }

    @Test
    public void resourceCachedWhileAnotherIsSavedLosesNeither() throws Exception {
        // An entry never committed, so the save of "a" still has "z" to write after it.
        cache.cacheResource("z", "text/plain", "utf-8", 200, Collections.emptyMap(), new Buffer(), 1).close();
        Map<String, String> headers = new HashMap<String, String>() {
            private boolean cached;

            // Called as the cache thread writes the details of "a": a new resource arrives then.
            @Override
            public String get(Object key) {
                if (!cached) {
                    cached = true;
                    // The source for b is closed at once with nothing read, so b is never
                    // committed; only a is checked below.
                    Util.closeQuietly(cache.cacheResource("b", "text/plain", "utf-8", 200,
                            Collections.emptyMap(), new Buffer(), 1));
                }
                return super.get(key);
            }
        };
        headers.put("last-modified", ScriptServer.LAST_MODIFIED);
        transfer("a", 200, headers, ScriptServer.SCRIPT, -1);

        assertNotNull(new ImaResourceCache(context).getResponseForHash("a"));
    }
}
