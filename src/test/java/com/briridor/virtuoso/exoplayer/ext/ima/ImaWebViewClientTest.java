/*
 * Runs ImaWebViewClient against a local ScriptServer: one test follows a GET from first fetch
 * through a 304 revalidation to an offline answer, the other checks that a POST, and a GET the
 * proxy cannot answer, fall through to the internal client.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImaWebViewClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WebView webView = new WebView(context);
    private final ImaWebViewClient proxy = new ImaWebViewClient(context);

    @Test
    public void getIsCachedThenRevalidatedThenServedOffline() throws Exception {
        ScriptServer server = new ScriptServer();
        String url = server.url();
        assertEquals(ScriptServer.SCRIPT, ScriptServer.read(proxy.shouldInterceptRequest(webView, ScriptServer.request("GET", url))));
        // Waits until the entry is committed, so the next request finds a Last-Modified to send as
        // If-Modified-Since.
        ScriptServer.awaitCached(context, url);

        WebResourceResponse revalidated = proxy.shouldInterceptRequest(webView, ScriptServer.request("GET", url));
        assertEquals(1, server.notModified.get());
        assertEquals(ScriptServer.SCRIPT, ScriptServer.read(revalidated));
        // The 304 carries no body or Content-Type, so the body and the bare text/javascript type,
        // its charset split off by fetchResource, come from the cache.
        assertEquals("text/javascript", revalidated.getMimeType());

        server.close();
        // With the server stopped the call throws IOException and fetchResource answers from the
        // cache.
        assertEquals(ScriptServer.SCRIPT, ScriptServer.read(proxy.shouldInterceptRequest(webView, ScriptServer.request("GET", url))));
    }

    @Test
    public void whatTheProxyCannotAnswerReachesTheInternalClient() throws Exception {
        WebResourceResponse own = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
        proxy.setInternalClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return own;
            }
        });
        ScriptServer server = new ScriptServer();
        String url = server.url();
        assertSame(own, proxy.shouldInterceptRequest(webView, ScriptServer.request("POST", url)));
        // Only GET is fetched, so the POST never reaches the server.
        assertEquals(0, server.requests.get());

        server.close();
        // The failed GET finds nothing cached for this URL, so the internal client's answer is
        // returned.
        assertSame(own, proxy.shouldInterceptRequest(webView, ScriptServer.request("GET", url)));
    }
}
