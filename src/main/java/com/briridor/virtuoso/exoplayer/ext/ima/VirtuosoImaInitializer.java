/*
 * Warms the IMA WebView so its resources pass through the caching WebViewClient proxy. checkFetch
 * builds a fresh instance and posts work to the main looper. That work skips itself if it last ran
 * less than 86400 seconds ago or if there is no network. Otherwise it records the time, builds an
 * AdsLoader with an audio display container, and hooks the loader's WebViews through
 * ImaWebviewInterceptor. It then requests ads from an inline VAST document. When IMA reports an ad
 * error, loadComplete releases the proxy client and the loader on the main looper.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

/**
 * This class is used to trigger an update of IMA files to introspect within SDK and confirm
 * these assets can be cached
 */
public class VirtuosoImaInitializer {

    public static VirtuosoImaInitializer instance;
    private Context context;
    private ImaWebviewInterceptor webviewInterceptor;
    private @MonotonicNonNull AdsLoader adsLoader;
    private @MonotonicNonNull AdDisplayContainer adDisplayContainer;
    private StubbedListener stubbedListener;
    private Handler handler;
    private final String SHARED_PREFS_FILE="ima_resources";
    private final String PREFS_LAST_UPDATE="last";
    /**
     * One day in seconds (60*60*24 = 86400), matching timeNow, which divides milliseconds by 1000.
     */
    private final long UPDATE_INTERVAL=60*60*24;

    /**
     * Check if fetch is required and run. If it was last run within a 24 hour period,
     * it will not call the fetch.
     */
    public static void checkFetch() {
        // Each call makes its own instance, so the loader and listener live only as long as the
        // posted work and callbacks hold them.
        VirtuosoImaInitializer initializer = new VirtuosoImaInitializer();
        initializer.runCheck();
    }

    private VirtuosoImaInitializer() {
        VirtuosoDIAssetHelper assetHelper = CommonUtil.getDIAssetHelper();
        context = assetHelper.getAppContext();
        handler = new Handler(Looper.getMainLooper());
    }

    void runCheck() {
        // All IMA and WebView work runs on the main looper, not on the caller's thread.
        handler.post(() -> {
            try {
                SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
                // With no stored time the default 0 makes the difference larger than one day, so
                // the first run always proceeds.
                long lastTime = preferences.getLong(PREFS_LAST_UPDATE, 0);
                long timeNow = System.currentTimeMillis() / 1000;
                if (timeNow - lastTime < UPDATE_INTERVAL) {
                    return;
                }

                if (checkConnected()) {
                    // The time is stored before loading, so even a load that later fails blocks
                    // another attempt for the next 86400 seconds.
                    preferences.edit().putLong(PREFS_LAST_UPDATE, timeNow).apply();
                    webviewInterceptor = new ImaWebviewInterceptor(context);
                    ImaSdkSettings settings = ImaSdkFactory.getInstance().createImaSdkSettings();
                    settings.setDebugMode(true);

                    stubbedListener = new StubbedListener();
                    adDisplayContainer = ImaSdkFactory.createAudioAdDisplayContainer(context, stubbedListener);
                    adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, settings, adDisplayContainer);
                    adsLoader.addAdErrorListener(stubbedListener);
                    adsLoader.addAdsLoadedListener(stubbedListener);
                    // The WebViews are hooked right after the loader is created and before
                    // requestAds, so the proxy client is set when the request runs.
                    webviewInterceptor.interceptWebViews(adsLoader);

                    AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
                    // The request carries an inline VAST 3.0 document with no ad elements, given
                    // as the ads response.
                    request.setAdsResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"vast.xsd\" version=\"3.0\"></VAST>");
                    adsLoader.requestAds(request);
                } else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("IMA initialize not running, no connectivity");
                    }
                }
            } catch(Exception e) {
                CnCLogger.Log.w("Issue loading ima "+e.getMessage());
            }
        });
    }

    private void loadComplete() {
        handler.post(() -> {
            try {
                // Releases the proxy client before the loader; any exception is logged, not
                // thrown.
                webviewInterceptor.getWebViewClientProxy().release();
                adsLoader.release();
            } catch(Exception e) {
                CnCLogger.Log.w("Issue releasing ima "+e.getMessage());
            }
        });
    }

    private boolean checkConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True when an active network is connected or still connecting; false when there is no
        // active network.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Wrapper class that will listen for IMA responses
     */
    private final class StubbedListener implements AdsLoader.AdsLoadedListener,
            ContentProgressProvider, AdEvent.AdEventListener, AdErrorEvent.AdErrorListener,
            VideoAdPlayer {

        @Override
        public VideoProgressUpdate getContentProgress() {
            // No content is playing, so no progress is reported.
            return null;
        }

        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        }

        @Override
        public void onAdEvent(AdEvent adEvent) {
        }

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // An ad error is the only callback here that ends the load and releases resources.
            loadComplete();
            CnCLogger.Log.d("Ad Error");
        }

        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {

        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {

        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {

        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {

        }

        @Override
        public void release() {

        }

        @Override
        public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {

        }

        @Override
        public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {

        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            return null;
        }

        @Override
        public int getVolume() {
            // Returns a fixed volume of 10, since this player plays nothing.
            return 10;
        }
    }

    public static class VirtuosoImaInitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast this receiver gets starts a check; the 86400-second limit still
            // applies.
            VirtuosoImaInitializer.checkFetch();
        }
    }
}
