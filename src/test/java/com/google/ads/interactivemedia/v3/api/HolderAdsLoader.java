package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.webkit.WebView;

/**
 * An ads loader whose IMA objects hold their WebView as IMA's may: a holder field still null ahead
 * of the holder with the WebView, and a holder type with a static, empty instance of itself.
 */
public class HolderAdsLoader extends AdsLoader {
    /**
     * Never assigned, so it stays null; the walk must skip it and still reach full.
     */
    private Holder pending;
    private final Holder full = new Holder();

    public HolderAdsLoader(Context context, WebView webView) {
        super(context);
        full.webView = webView;
    }

    static class Holder {
        /**
         * Of its own type, so following static fields without a check would come back to Holder
         * again and again.
         */
        static final Holder SHARED = new Holder();
        WebView webView;
    }
}
