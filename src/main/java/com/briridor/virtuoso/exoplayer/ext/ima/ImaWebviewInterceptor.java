package com.briridor.virtuoso.exoplayer.ext.ima;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds the WebViews inside an IMA AdsLoader by reflection and puts a proxy client in front of
 * their own client, so ad resource requests can be served from the cache.
 */
public class ImaWebviewInterceptor {
    private Context context;
    private ImaWebViewClient webViewClientProxy;
    private ArrayList<WebView> webviews;
    private final Map<Object, Set<Field>> walkedFields = new IdentityHashMap<>();

    public ImaWebviewInterceptor(Context context) {
        this.context=context;
        this.webviews=new ArrayList<>();
        webViewClientProxy=new ImaWebViewClient(context);
    }

    public ImaWebViewClient getWebViewClientProxy() {
        return webViewClientProxy;
    }

    /**
     * Obtain all references to webviews within the AdsLoader class via field introspection. This
     * is required in order to be able to insert request intercepters to allow the retrieval of ima
     * resources from cache
     * @param adsLoader
     */
    public void interceptWebViews(AdsLoader adsLoader) {
        walkedFields.clear();
        try {
            Field[] fields = adsLoader.getClass().getDeclaredFields();
            for (Field f : fields) {
                iterateFields(f, adsLoader);
            }
        } catch(Exception e) {
            CnCLogger.Log.w("Cannot find field");
        }

    }

    /**
     * Iterate through the fields within the AdsLoader class. When we come across classes that are from the IMA SDK, we will then go deeper.
     * When fields occur that are classes from the Android Webkit package, then we will attempt to intercept them. These packaging filters
     * ensure we don't go too nuts and loop longer than needed. If all objects within the structure are finally exhausted, then recursion will
     * stop
     * @param field
     * @param parent
     */
    private void iterateFields(Field field, Object parent) {
        // Each field is walked once for each object that holds it, so a type holding itself (such
        // as a static instance) or a cycle of objects ends the walk there.
        Set<Field> walked = walkedFields.get(parent);
        if (walked == null) {
            walked = new HashSet<>();
            walkedFields.put(parent, walked);
        }
        if (!walked.add(field)) {
            return;
        }
        // Recursion descends only into fields whose types are in the IMA package, which keeps the
        // walk within IMA's own object graph.
        Field[] childFields = field.getType().getDeclaredFields();
        for (Field child : childFields) {
            Package p = child.getType().getPackage();
            if (p != null) {
                if (p.getName().startsWith("com.google.ads.interactivemedia.v3")) {
                    try {
                        CnCLogger.Log.d("Child class package of IMA: " + p.getName());
                        field.setAccessible(true);
                        // The value passed down is the object held in the current field, because
                        // the child fields belong to that object's type.
                        Object childParent=field.get(parent);
                        // A field still empty holds nothing to walk.
                        if (childParent != null) {
                            iterateFields(child, childParent);
                        }
                    } catch (IllegalAccessException iae) {
                        CnCLogger.Log.w("Could not process fields within ima");
                    }
                }
                else if (p.getName().startsWith("android.webkit")) {
                    CnCLogger.Log.d("Webkit class name and package: "+ p.getName() + "."+child.getType().getSimpleName());
                    // True only for fields typed as WebView or a supertype of it, so the cast in
                    // interceptWebView can succeed.
                    if (child.getType().isAssignableFrom(WebView.class)) {
                        try {
                            field.setAccessible(true);
                            Object childParent = field.get(parent);
                            if (childParent != null) {
                                interceptWebView(child, childParent);
                            }
                        } catch (IllegalAccessException iae) {
                            CnCLogger.Log.w("Could not process class within webkit");
                        }
                    }
                }
            }
        }
    }

    private void interceptWebView(Field webviewField, Object parent) {
        try {
            webviewField.setAccessible(true);
            WebView webview=(WebView)webviewField.get(parent);
            // The list stops the same WebView from being wrapped twice when it is reachable
            // through several fields.
            if (webview != null && !webviews.contains(webview)) {
                webviews.add(webview);
                webview.setNetworkAvailable(true);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    interceptWebViewClientAPI26(webview);
                } else {
                    interceptWebViewClientOld(webview, parent);
                }
            }
        } catch (IllegalAccessException iae) {
            CnCLogger.Log.w("Could not intercept webview field within IMA, caching will not work");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void interceptWebViewClientAPI26(WebView webView) {
        WebViewClient internalClient = webView.getWebViewClient();
        webView.setWebViewClient(webViewClientProxy);
        // The existing client is kept so the proxy can hand on what it does not handle itself.
        webViewClientProxy.setInternalClient(internalClient);
    }

    /**
     * Before API 26 a WebView's client cannot be read back, so IMA's client class is found by
     * scanning the app dex for a concrete WebViewClient in the parent's package whose constructor
     * takes the parent, and a new instance is made.
     */
    private void interceptWebViewClientOld(WebView webView, Object parentObject) {
        DexFile dexFile = null;
        try {
            PathClassLoader classLoader = (PathClassLoader) context.getClassLoader();
            Package imaPackage=parentObject.getClass().getPackage();
            String packageName=imaPackage.getName();
            dexFile = new DexFile(context.getPackageCodePath());
            Enumeration<String> classNames = dexFile.entries();
            while (classNames.hasMoreElements()) {
                String className = classNames.nextElement();
                // Nested and anonymous classes, whose names contain "$", are skipped.
                if (className.startsWith(packageName) && !className.contains("$")) {
                    Class<?> aClass = classLoader.loadClass(className);
                    if (WebViewClient.class.isAssignableFrom(aClass) && !Modifier.isAbstract(aClass.getModifiers())) {
                        try {
                            Constructor[] constructors = aClass.getDeclaredConstructors();
                            // Only the first declared constructor is tried; a class whose matching
                            // constructor is not first is passed over.
                            Constructor constructor = constructors[0];
                            constructor.setAccessible(true);
                            Class[] parameters = constructor.getParameterTypes();
                            if (parameters.length == 1 && parameters[0].isAssignableFrom(parentObject.getClass())) {
                                Object imaInternalWebClient = constructor.newInstance(parentObject);
                                // Every match sets the client again, so when several classes fit
                                // the last one found is used.
                                webView.setWebViewClient(webViewClientProxy);
                                webViewClientProxy.setInternalClient((WebViewClient) imaInternalWebClient);
                                CnCLogger.Log.d("Found webViewClient class within ima: " + className);
                            }
                        } catch (Exception e) {
                            CnCLogger.Log.w("Could not get assignable or create instance of webviewclient. This may not be an issue if more than one client class is tested: "+e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            CnCLogger.Log.w("Could not intercept webview field within IMA, caching will not work. Device API < 26");
        } finally {
            if (dexFile != null) {
                try {
                    dexFile.close();
                } catch (IOException ioe) { }
            }
        }
    }
}
