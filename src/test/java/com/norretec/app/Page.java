/*
 * Tests use one Page per activity: the constructor launches it, setUsageAccess and installApp
 * change what system services report, and call posts one message and reads its reply from the last
 * script the bridge evaluated. Calls must therefore run one at a time.
 */
package com.norretec.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the host's part under Robolectric: the installed WebView, and the web page that posts
 * Capacitor's messages to the bridge and reads its replies.
 */
final class Page {
    final MainActivity activity;
    private final WebView webView;
    /**
     * Last id used; call pre-increments it, so ids run 1, 2, 3 within one Page.
     */
    private int callbackId;

    /** Launches MainActivity as Android would, once a WebView is installed. */
    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start and resume, so onCreate has registered
        // the plugin and built the bridge before getBridge is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    void setUsageAccess(int mode) {
        // Sets the usage-stats op for this app's own uid and package; mode is an AppOpsManager
        // MODE_* value.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), mode);
    }

    void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Posts a ScreenTime call as Capacitor's JavaScript does and returns the bridge's reply to the page. */
    JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "ScreenTime").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin runs on the bridge's own thread; once it is past the call, the reply waits on the main looper.
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind the plugin call on the bridge's thread; await gives up after 10 seconds
        // without throwing, and the id check below then fails instead.
        activity.getBridge().execute(done::countDown);
        done.await(10, SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply is the JSON argument of the evaluated script, taken between its first ( and
        // its last ).
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // A reply to an earlier call, still the last script, fails here.
        if (!id.equals(reply.getString("callbackId"))) throw new AssertionError("no reply to " + method);
        return reply;
    }
}
