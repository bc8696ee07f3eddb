// Stand-in for the IMA ad SDK, which the registries here do not serve: just what the extension calls.
// Like IMA's, it keeps its WebView inside an object of its own package, and that WebView first
// loads the SDK's script (the address in the system property ima.sdk.url) through its client.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * IMA's AdsLoader is an interface; in this stub it is a class whose requestAds reads the script
 * through the client synchronously, then decides only by matching an Ad element in the given
 * response and calls the listeners at once on the calling thread, where IMA loads ads in its
 * WebView and reports asynchronously.
 */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final JsBridge bridge;

    AdsLoader(Context context) {
        bridge = new JsBridge(context);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(AdsRequest request) throws IOException {
        String sdkUrl = System.getProperty("ima.sdk.url");
        if (sdkUrl != null) {
            WebResourceResponse response = bridge.webView.getWebViewClient()
                    .shouldInterceptRequest(bridge.webView, new GetRequest(Uri.parse(sdkUrl)));
            if (response != null && response.getData() != null) {
                try (InputStream data = response.getData()) {
                    while (data.read() != -1) {
                    }
                }
            }
        }
        if (request.getAdsResponse().matches("(?s).*<Ad[\\s>].*")) {
            for (AdsLoadedListener listener : loadedListeners) {
                listener.onAdsManagerLoaded(new AdsManagerLoadedEvent() { });
            }
        } else {
            for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                listener.onAdError(new AdErrorEvent() { });
            }
        }
    }

    public void release() {
        bridge.webView = null;
    }

    static class JsBridge {
        WebView webView;

        JsBridge(Context context) {
            webView = new WebView(context);
            webView.setWebViewClient(new WebViewClient());
        }
    }

    private static class GetRequest implements WebResourceRequest {
        private final Uri url;

        GetRequest(Uri url) {
            this.url = url;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return false;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
