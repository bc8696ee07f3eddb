/*
 * Checks ImaWebviewInterceptor: it must find the WebView held inside an ads loader's objects,
 * whether behind the bridge field or beside a null field and a static self-typed instance, and set
 * the shared proxy as its client with the earlier client behind it.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.HolderAdsLoader;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImaWebviewInterceptorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void proxyGoesOnceInFrontOfTheOwnClient() throws Exception {
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdsLoader adsLoader = factory.createAdsLoader(context, factory.createImaSdkSettings(),
                ImaSdkFactory.createAudioAdDisplayContainer(context, null));
        WebView webView = (WebView) ScriptServer.field(ScriptServer.field(adsLoader, "bridge"), "webView");
        List<String> finished = new ArrayList<>();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                finished.add(url);
            }
        });
        ImaWebviewInterceptor interceptor = new ImaWebviewInterceptor(context);

        interceptor.interceptWebViews(adsLoader);
        // The second walk finds the proxy already set; had the proxy become its own internal
        // client, onPageFinished would forward to itself without end, so one recorded call shows
        // the original client is still behind it.
        interceptor.interceptWebViews(adsLoader);

        assertSame(interceptor.getWebViewClientProxy(), webView.getWebViewClient());
        webView.getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(1, finished.size());
    }

    @Test
    public void emptyAndSelfTypedImaFieldsLeaveTheWalkGoing() {
        WebView webView = new WebView(context);
        ImaWebviewInterceptor interceptor = new ImaWebviewInterceptor(context);

        // HolderAdsLoader's pending holder is null and Holder.SHARED is a static instance of its
        // own type; the walk is expected to get past both to the WebView in full.
        interceptor.interceptWebViews(new HolderAdsLoader(context, webView));

        assertSame(interceptor.getWebViewClientProxy(), webView.getWebViewClient());
    }
}
