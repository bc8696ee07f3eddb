package com.briridor.virtuoso.exoplayer.ext.ima;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.ByteString;

/**
 * Proxy client put in front of IMA's own WebViewClient. GET resource requests are fetched over the
 * network and mirrored into the ImaResourceCache while the WebView reads them, revalidated against
 * the cached copy, or answered from the cache when the network fails. Everything else is handed on
 * to the internal (IMA's) client.
 */
public class ImaWebViewClient extends WebViewClient {
    private final ImaResourceCache resourceCache;
    private final OkHttpClient httpClient;
    private WebViewClient internalClient;

    public ImaWebViewClient(Context context) {
        resourceCache=new ImaResourceCache(context);
        httpClient=new OkHttpClient();
    }

    /**
     * The WebView's own client, which gets whatever the proxy does not answer itself
     * @param internalClient
     */
    public void setInternalClient(WebViewClient internalClient) {
        this.internalClient=internalClient;
    }

    /**
     * Release the resource cache once IMA is done with the WebViews
     */
    public void release() {
        resourceCache.release();
    }

    /**
     * Only GET is fetched here, since WebResourceRequest exposes no request body. A null from
     * fetchResource passes to the internal client. A null from both lets the WebView load the
     * request itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            response = fetchResource(request);
        }
        if (response == null && internalClient != null) {
            response = internalClient.shouldInterceptRequest(view, request);
        }
        return response;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse fetchResource(WebResourceRequest webRequest) {
        String url = webRequest.getUrl().toString();
        // The hash names the cache file, so it must be usable as a file name.
        String hash = ByteString.encodeUtf8(url).md5().hex();
        Request.Builder builder = new Request.Builder().url(url).headers(Headers.of(webRequest.getRequestHeaders()));
        // A stored Last-Modified value makes the request conditional, and a 304 answer is then
        // served from the cached copy.
        String lastModified = resourceCache.getLastModifiedForHash(hash);
        if (lastModified != null) {
            builder.header("If-Modified-Since", lastModified);
        }
        Response response;
        try {
            response = httpClient.newCall(builder.build()).execute();
        } catch (IOException ioe) {
            CnCLogger.Log.w("Ima resource not fetched, answering from cache: "+ioe.getMessage());
            // Without network this is the only answer. It is null when nothing was committed for
            // this URL.
            return resourceCache.getResponseForHash(hash);
        }
        int code = response.code();
        if (code == 304) {
            response.close();
            // Can still be null, and the request then passes to the internal client.
            return resourceCache.getResponseForHash(hash);
        }
        if (code >= 300 && code < 400) {
            // WebResourceResponse refuses redirect codes, so the WebView follows these itself.
            response.close();
            return null;
        }
        // Every remaining code, including 4xx and 5xx, is mirrored into the cache and answered
        // with its own status.
        ResponseBody body = response.body();
        MediaType contentType = body.contentType();
        String mimeType = null;
        String encoding = null;
        if (contentType != null) {
            // Parameters are dropped: "text/html; charset=utf-8" gives mime type "text/html" and
            // encoding "UTF-8".
            mimeType = contentType.type()+"/"+contentType.subtype();
            Charset charset = contentType.charset();
            encoding = charset != null ? charset.name() : null;
        }
        // Names come in lower case from toMultimap, as the cache looks up "last-modified".
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : response.headers().toMultimap().entrySet()) {
            headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
        }
        // contentLength is -1 when the length is unknown, and CacheRunnable then reads until the
        // body ends.
        BufferedSource source = resourceCache.cacheResource(hash, mimeType, encoding, code, headers, body.source(), body.contentLength());
        // An HTTP/2 answer has no reason phrase, which WebResourceResponse refuses.
        String reasonPhrase = TextUtils.isEmpty(response.message()) ? "OK" : response.message();
        // The WebView reads this stream, and its reads drive the copy into the cache file.
        return new WebResourceResponse(mimeType, encoding, code, reasonPhrase, headers, source.inputStream());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (internalClient != null) {
            internalClient.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (internalClient != null) {
            internalClient.onPageFinished(view, url);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Without an internal client, false lets the WebView load the URL itself.
        return internalClient != null && internalClient.shouldOverrideUrlLoading(view, request);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (internalClient != null) {
            internalClient.onReceivedError(view, request, error);
        }
    }
}
