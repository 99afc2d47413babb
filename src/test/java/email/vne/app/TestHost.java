package email.vne.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: the device's state, the launcher, pushes and the web layer's calls. */
final class TestHost {

    static final String CALL_ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static final String CONV_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private TestHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void webViewVersion(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    /** The app's process goes to the background, so call and chat pushes are shown natively. */
    static void background() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    /** Launches the app as the launcher does. */
    static ActivityController<MainActivity> launch() {
        return launch("124.0.6367.82");
    }

    /** Launches the app as the launcher does, on a device with that WebView version. */
    static ActivityController<MainActivity> launch(String webViewVersion) {
        webViewVersion(webViewVersion);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return c;
    }

    /** A push as Firebase's client hands it to the messaging service. */
    static void push(Map<String, String> data) {
        Robolectric.buildService(VneMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static String loadedUrl(MainActivity activity) {
        idle();
        WebView wv = activity.getBridge().getWebView();
        return shadowOf(wv).getLastLoadedUrl();
    }

    private static int calls;

    /** Calls a plugin method as the page's JS does, through the bridge's androidBridge handler. */
    static String send(MainActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        Object handler = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        String callbackId = method + (calls++);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", plugin).put("methodName", method).put("options", options);
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, msg.toString());
        return callbackId;
    }

    /** The script the page receives next for that call. */
    static String answer(MainActivity activity, String callbackId) throws InterruptedException {
        WebView wv = activity.getBridge().getWebView();
        return await(() -> {
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"") ? js : null;
        });
    }

    static String callPlugin(MainActivity activity, String plugin, String method, JSONObject options)
            throws Exception {
        return answer(activity, send(activity, plugin, method, options));
    }

    /** Waits up to 10 s for work on other threads (the network) to give a result. */
    static <T> T await(Supplier<T> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        T value = result.get();
        while (!truthy(value) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
            value = result.get();
        }
        return value;
    }

    private static boolean truthy(Object value) {
        return value instanceof Boolean ? (Boolean) value
                : value instanceof List ? !((List<?>) value).isEmpty() : value != null;
    }
}
