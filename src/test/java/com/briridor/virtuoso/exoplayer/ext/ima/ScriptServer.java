/*
 * Gives the IMA tests a local origin they can count and stop: requests counts every hit and
 * notModified the 304s, and close makes later connections fail so the proxy's offline path runs.
 * The static helpers compute the cache key as ImaWebViewClient does, read responses to a string,
 * reach private fields by reflection and build WebResourceRequest objects without a WebView.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import okio.ByteString;
import okio.Okio;

/**
 * Serves one script on 127.0.0.1 with a Content-Type and a Last-Modified, answering 304 to a
 * matching If-Modified-Since; with the helpers that the tests and the example share.
 */
class ScriptServer implements AutoCloseable {
    static final String SCRIPT = "window.ima = {version: 3};";
    static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";

    final AtomicInteger requests = new AtomicInteger();
    final AtomicInteger notModified = new AtomicInteger();
    private final HttpServer server;

    ScriptServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            // Only the exact LAST_MODIFIED string matches; any other date, or none, gets the full
            // 200.
            if (LAST_MODIFIED.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                notModified.incrementAndGet();
                // A length of -1 tells HttpExchange there is no body.
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = SCRIPT.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ima3.js";
    }

    @Override
    public void close() {
        // Delay 0 stops at once; afterwards connections to the port are refused.
        server.stop(0);
    }

    /** What a new cache of the context answers for the URL, once the cache thread has committed it. */
    static WebResourceResponse awaitCached(Context context, String url) throws InterruptedException {
        // Must match the key fetchResource derives, the MD5 hex of the URL's UTF-8 bytes, or the
        // lookup misses.
        String hash = ByteString.encodeUtf8(url).md5().hex();
        // 100 tries 50 ms apart give the cache thread about 5 seconds to commit.
        for (int i = 0; i < 100; i++) {
            WebResourceResponse response = new ImaResourceCache(context).getResponseForHash(hash);
            if (response != null) {
                return response;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not cached: " + url);
    }

    static String read(WebResourceResponse response) throws IOException {
        try (InputStream data = response.getData()) {
            return Okio.buffer(Okio.source(data)).readUtf8();
        }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static WebResourceRequest request(String method, String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, called, args) -> {
                    switch (called.getName()) {
                        case "getUrl": return Uri.parse(url);
                        case "getMethod": return method;
                        case "getRequestHeaders": return Collections.emptyMap();
                        // Every other method gets false, which fits isForMainFrame, isRedirect and
                        // hasGesture; one returning another type, hashCode or toString included,
                        // would throw ClassCastException.
                        default: return false;
                    }
                });
    }
}
