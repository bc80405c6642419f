/*
 * Launches MainActivity under Robolectric from the app's own launcher intent and then drives the
 * ScreenAudio plugin the way the web page does. The constructor has to run first. It registers a
 * WebView package so the bridge can build its WebView, then brings the activity up with setup().
 * Each call() builds a bridge message with a fresh callback id and posts it to the handler
 * registered as "androidBridge". It then drains the loopers and parses the last JavaScript the
 * WebView evaluated. An answer can only be found if it is the most recent script evaluated.
 */
package tw.com.welnetix.sudokubattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Robolectric launches it from its manifest, called as the web game's Capacitor
 * JavaScript calls it: a JSON message to the bridge's handler, the answer read from the WebView.
 */
final class LaunchedApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Counts calls so that each message gets its own callback id, starting at 1: the first call
     * sends "1", the second "2". The answer is matched against that id.
     */
    private int calls;

    LaunchedApp() {
        // The WebView provider that a device has and Robolectric lacks.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    /** Calls ScreenAudio's method and returns the data that it answered with. */
    JSObject call(String method, String options) throws Exception {
        String callbackId = String.valueOf(++calls);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The method name and options are spliced in unescaped, so options must already be JSON
        // object text such as {"on":true}.
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"ScreenAudio\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        // The bridge runs plugin calls on its own thread; the plugin and the answer go on the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Background loopers are idled before the main one because the bridge thread posts the
            // plugin's work onto main. Idling main first would leave that work unrun and no answer
            // evaluated.
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.endsWith(")"));
        // Strips the wrapper, so "window.Capacitor.fromNative({...})" leaves just "{...}" to
        // parse.
        JSObject answer = new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
        assertEquals(callbackId, answer.getString("callbackId"));
        // A rejected call fails here, with the full script as the message.
        assertTrue(js, answer.getBool("success"));
        return answer.getJSObject("data");
    }
}
