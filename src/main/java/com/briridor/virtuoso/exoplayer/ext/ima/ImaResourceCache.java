/*
 * Caches ad resources on disk, keyed by a caller-supplied hash, and serves them back as WebView
 * responses. cacheResource records a resource's MIME type, encoding, status and headers in
 * detailsCache and hands back a source for the caller to read. A CacheRunnable on the executor
 * copies the mirrored stream into a temporary "_cache" file. On a complete copy it renames that
 * file to the bare hash name and persists all details to SharedPreferences. getResponseForHash and
 * getLastModifiedForHash answer only when both a recorded detail and a committed file exist.
 */
package com.briridor.virtuoso.exoplayer.ext.ima;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebResourceResponse;

import androidx.annotation.RequiresApi;

import com.briridor.virtuososdk.proxy.MirroredSource;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.NamedRunnable;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImaResourceCache {

    /**
     * VirtuosoImaInitializer opens a preferences file of the same name to store its last-update
     * time.
     */
    private final String SHARED_PREFS_FILE="ima_resources";

    private static final String HASHES="HASHES";
    private static final String MIME_KEY="MIME";
    private static final String ENCODING_KEY="ENC";
    private static final String CODE_KEY="CODE";
    private static final String HEADERS_KEY="HEAD";

    private ExecutorService executor;
    /**
     * Keys are resource hashes; entries are added by cacheResource and loadFromPrefs and are never
     * removed one by one.
     */
    private final Map<String, CacheItem> detailsCache;
    private Context context;
    private SharedPreferences resourcesDetails;
    private File cacheDir;

    /**
     * Setup the cache for IMA resources. In order to be retained think carefully about lifecycle
     * and release appropriately
     * @param context
     */
    public ImaResourceCache(Context context) {
        this.context=context;
        resourcesDetails = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Concurrent, as cache threads save the details while new resources are recorded.
        detailsCache = new ConcurrentHashMap<>();
        // Details are restored before the directory and executor exist, so lookups can answer for
        // files committed in earlier runs.
        loadFromPrefs();
        createCacheDirectory();
        this.executor = Executors.newCachedThreadPool(
                Util.threadFactory("AdsResourceCache", false));
    }

    /**
     * Release the cache by shutting down the executor that saves resources to file
     */
    public void release() {
        // Writes already queued keep running, but any later cacheResource call is rejected by the
        // executor and caught in setupCaching, leaving that resource uncached.
        this.executor.shutdown();
    }

    /**
     * Record the details of a resource and mirror its source into a cache file. The returned
     * source must be read by the caller in place of the supplied one.
     */
    public BufferedSource cacheResource(String hash, String mimeType, String encoding, int responseCode, Map<String, String> responseHeaders,
                                 BufferedSource bufferedInputSource, long expectedSize ) {
        CacheItem item = new CacheItem();
        item.mimeType=mimeType;
        item.encoding=encoding;
        item.responseCode=responseCode;
        item.responseHeaders=responseHeaders;
        // The detail is stored before the copy finishes; lookups still return null until the
        // committed file exists.
        detailsCache.put(hash,item);
        return setupCaching(bufferedInputSource, hash, expectedSize);
    }

    /**
     * Get the webresponse for the hash of the resource supplied. If resources are available
     * these will be returned, otherwise null
     * @param hash
     * @return
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse getResponseForHash(String hash) {
        // Both a detail and the committed file (named by the bare hash, not the "_cache" one) are
        // needed; either alone gives null.
        if (detailsCache.containsKey(hash)) {
            File cacheFile = createCacheFileFromHash(hash, false);
            if (cacheFile.exists() ) {
                try {
                    Source fileSource = Okio.source(cacheFile);
                    BufferedSource bufferedSource=Okio.buffer(fileSource);
                    // The stream is left open and handed to the returned response for the WebView
                    // to read.
                    return createResponseForHash(hash, bufferedSource.inputStream());
                } catch (FileNotFoundException fnf) {
                    // the check says file should exist, but it may have been removed in the meantime
                    CnCLogger.Log.w("Existing file cannot be opened: "+cacheFile.getName());
                }
            }
        }
        return null;
    }

    /**
     * Return the last modified header if present. If no detail exists or no header,
     * then null
     * @param hash
     * @return
     */
    public String getLastModifiedForHash(String hash) {
        if (detailsCache.containsKey(hash)) {
            File cacheFile = createCacheFileFromHash(hash, false);
            if (cacheFile.exists() ) {
                CacheItem item = detailsCache.get(hash);
                // The item is read only after the committed file is found, so a resource still
                // being written has no last-modified value.
                return findLastModifiedHeaderValue(item);
            }
        }
        return null;
    }



    private BufferedSource setupCaching(BufferedSource bufferedInputSource, String hash, long expectedSize) {
        // The caller receives a buffer over the original side while the mirror side goes to the
        // cache thread.
        MirroredSource source = new MirroredSource(bufferedInputSource);
        BufferedSource outputSource=Okio.buffer(source.original());
        BufferedSource bufferedFileSource=Okio.buffer(source.mirror());
        BufferedSink bufferedFileSink = null;
        try {
            File cacheFile = createCacheFileFromHash(hash, true);
            // Removes a leftover temporary file from an earlier copy that never committed.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(cacheFile);
            bufferedFileSink = Okio.buffer(Okio.sink(fos));
            executor.execute(new CacheRunnable(this, hash, bufferedFileSink, bufferedFileSource, expectedSize));
        } catch (FileNotFoundException fnf) {
            CnCLogger.Log.w("Not able to cache ima content - failed to set up cache file: "+fnf.getMessage());
        } catch (RejectedExecutionException ree) {
            CnCLogger.Log.w("Not able to cache ima content - execution rejected on cache saver: "+ree.getMessage());
            // On rejection the caller still gets outputSource, but the file sink and mirror are
            // closed because no thread will drain them.
            Util.closeQuietly(bufferedFileSink);
            Util.closeQuietly(bufferedFileSource);
        }
        return outputSource;
    }

    private void loadFromPrefs() {
        detailsCache.clear();
        // HASHES lists every hash whose details were saved; each detail lives under keys built as
        // hash plus a suffix, such as "abcMIME" for hash "abc".
        Set<String> hashes = resourcesDetails.getStringSet(HASHES, Collections.emptySet());
        for (String hash : hashes) {
            CacheItem item = new CacheItem();
            item.mimeType=resourcesDetails.getString(hash+MIME_KEY, "");
            item.encoding=resourcesDetails.getString(hash+ENCODING_KEY, "");
            // Missing values fall back to empty strings and status 200.
            item.responseCode=resourcesDetails.getInt(hash+CODE_KEY, 200);
            item.responseHeaders = new HashMap<>();
            String headersString = resourcesDetails.getString(hash+HEADERS_KEY, null);
            try {
                if (headersString != null) {
                    JSONObject obj = new JSONObject(headersString);
                    JSONArray array = obj.names();
                    // names() is null for an empty JSON object, which the array != null test
                    // covers.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        String key = array.getString(i);
                        String val = obj.getString(key);
                        item.responseHeaders.put(key, val);
                    }
                }
            } catch (JSONException ex) {
                // A bad headers string leaves that item with an empty header map, but the item is
                // still kept.
                CnCLogger.Log.w("Issue loading headers: "+ex.getMessage());
            }
            detailsCache.put(hash, item);
        }
    }

    /**
     * Writes every entry in detailsCache, including ones whose copy is still running, and rewrites
     * HASHES from scratch. Synchronized because several CacheRunnables can finish at once.
     */
    private synchronized void saveToPrefs() {
        SharedPreferences.Editor editor = resourcesDetails.edit();
        Set<String> hashes = new HashSet<>();
        for (String hash : detailsCache.keySet()) {
            CacheItem item = detailsCache.get(hash);
            editor.putString(hash+MIME_KEY, item.mimeType);
            editor.putString(hash+ENCODING_KEY, item.encoding);
            editor.putInt(hash+CODE_KEY, item.responseCode);
            try {
                JSONObject headerObj = new JSONObject();
                for (String key : item.responseHeaders.keySet()) {
                    String val = item.responseHeaders.get(key);
                    headerObj.put(key, val);
                }
                // Headers are stored as one JSON object string per hash, read back by
                // loadFromPrefs.
                editor.putString(hash+HEADERS_KEY, headerObj.toString());
            } catch (JSONException ex) {
                CnCLogger.Log.w("Issue storing headers: "+ex.getMessage());
            }
            hashes.add(hash);
        }
        editor.putStringSet(HASHES, hashes);
        editor.apply();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private WebResourceResponse createResponseForHash(String hash, InputStream inputStream) {
        CacheItem item = detailsCache.get(hash);
        String reasonPhrase;
        // Only 204 gets "No Content"; every other status, whatever its value, is reported with
        // "OK".
        if (item.responseCode==204) {
            reasonPhrase="No Content";
        } else {
            reasonPhrase="OK";
        }
        return new WebResourceResponse(item.mimeType, item.encoding, item.responseCode,reasonPhrase, item.responseHeaders, inputStream);
    }

    /**
     * Search the headers for last-modified
     * @param cacheItem
     * @return
     */
    private String findLastModifiedHeaderValue(CacheItem cacheItem) {
        if (cacheItem.responseHeaders != null) {
            // The lookup matches only the exact lowercase key "last-modified", since HashMap keys
            // are case-sensitive.
            return cacheItem.responseHeaders.get("last-modified");
        }
        return null;
    }

    private File createCacheFileFromHash(String hash, boolean toWrite) {
        if (cacheDir == null) {
            return null;
        }
        // For hash "abc", toWrite gives "abc_cache" (the file being written) and otherwise "abc"
        // (the committed file read by lookups).
        StringBuffer sb = new StringBuffer(hash);
        if (toWrite) {
            sb.append("_cache");
        }
        return new File(cacheDir, sb.toString());
    }

    /**
     * When the cache save has completed, we want to remove the existing content
     * and update with the new.
     * @param hash
     */
    private void commitDownloadedFile(String hash) {
        // Called from the cache thread once a copy completes.
        File old=createCacheFileFromHash(hash, false);
        File temp=createCacheFileFromHash(hash, true);
        if (temp.exists()) {
            boolean ok=true;
            // The old file must be gone before the rename; if it cannot be deleted, the new copy
            // is dropped so the old one stays in use.
            if (old.exists()) {
                ok= old.delete();
            }
            if (ok) {
                temp.renameTo(old);
            } else {
                CnCLogger.Log.w("Cannot replace old cached item with new. Deleting: "+hash);
                temp.delete();
            }
        }
    }

    private void createCacheDirectory() {
        StringBuilder sb = new StringBuilder();
        // The directory is built as the app's external files directory followed by
        // "/virtuoso/imacache/".
        File root = context.getExternalFilesDir(null);
        sb.append(root);
        sb.append("/");
        sb.append("virtuoso");
        sb.append("/imacache/");
        cacheDir = new File(sb.toString());
        if (!cacheDir.exists()) {
            // On failure the error is only logged; later file opens in setupCaching then fail and
            // are caught there.
            if (!CommonUtil.Directory.mkdirs(cacheDir)) {
                CnCLogger.Log.w("Directory issue. Cannot cache IMA contents");
            }
        }
    }

    /**
     * Holds the details needed to rebuild a WebResourceResponse for one hash.
     */
    private class CacheItem {
        int responseCode;
        String mimeType;
        String encoding;
        Map<String, String> responseHeaders;
    }

    /**
     * Handles getting data from the supplied BufferedSource. Will read into a buffer and write to file. Until it has completed
     * or the expected size was reached, it will keep reading. Progress is logged at debug level.
     */
    static class CacheRunnable extends NamedRunnable {
        private final ImaResourceCache cache;
        private final String hash;
        private final BufferedSource bufferedInputSource;
        private final BufferedSink fileSink;
        /**
         * A negative expectedSize means the length is unknown.
         */
        private final long expectedSize;

        public CacheRunnable(ImaResourceCache cache, String hash, BufferedSink fileSink, BufferedSource bufferedInputSource, long expectedSize) {
            super("IMACache_%s", hash);
            this.cache=cache;
            this.hash=hash;
            this.fileSink=fileSink;
            this.bufferedInputSource=bufferedInputSource;
            this.expectedSize=expectedSize;
        }

        @Override
        protected void execute() {
            try {
                try {
                    long sizeWritten = 0;
                    long bytesRemaining = 0;
                    Buffer buffer = new Buffer();

                    // Copies until the source is exhausted, or, for a known size, until that many
                    // bytes are written. With expectedSize 0 the loop is skipped and an empty file
                    // is committed.
                    while (!bufferedInputSource.exhausted() && (expectedSize<=-1 || sizeWritten<expectedSize)) {
                        // For a known size it asks for no more than what is left, capped at 8192
                        // per read. For example, with expectedSize 20000 and 16384 written, 3616
                        // remains, so 3616 is requested. For an unknown size it reads up to 5000
                        // at a time.
                        bytesRemaining = expectedSize>0 ? expectedSize-sizeWritten : 5000;
                        long read=bufferedInputSource.read(buffer, bytesRemaining < 8192 ? bytesRemaining : 8192);
                        fileSink.write(buffer, read);
                        sizeWritten+=read;
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.dev("Written file bytes so far/of/remaining: " + sizeWritten + " / " + expectedSize + " / " + bytesRemaining + " on " + fileSink.toString());
                        }
                        // Flushing each chunk keeps the file in step with what has been read.
                        this.fileSink.flush();
                    }

                    // The sink is closed before the rename in commitDownloadedFile, so the file is
                    // complete when it becomes visible.
                    fileSink.close();

                    // A copy that ends short of the expected size is neither committed nor saved,
                    // so lookups keep returning the previous file or null.
                    if (expectedSize == -1 || sizeWritten == expectedSize) {
                        cache.commitDownloadedFile(hash);
                        cache.saveToPrefs();
                    }
                } catch (IOException ioe) {
                    // An I/O error only closes the sink; the partial "_cache" file is left and
                    // overwritten by the next setupCaching for that hash.
                    if (this.fileSink != null) {
                        try {
                            this.fileSink.close();
                        } catch (Exception e) {
                            CnCLogger.Log.w("problem buffered File sync lock", e);
                        }
                    }
                }
            } finally {
                // The mirror source is closed on every path, including success, failure and an
                // empty copy.
                try {
                    bufferedInputSource.close();
                } catch (IOException ioe) { }
            }
        }
    }
}
