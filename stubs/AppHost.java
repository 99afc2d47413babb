package email.vne.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on its host here: Robolectric stands in for the phone. It starts the API
 * stand-in, sets the device's WebView version, launches the app's launcher activity as the
 * launcher does, and prints what the app shows: the URL its WebView loaded and the plugins its
 * Capacitor bridge registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** The device's Android System WebView version. */
    static final String WEBVIEW_VERSION = "124.0.6367.82";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ApiServer.start();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = WEBVIEW_VERSION;
        ShadowWebView.setCurrentWebViewPackage(webView);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Bridge bridge = activity.getBridge();
        WebView wv = bridge.getWebView();
        System.out.println("WebView loaded: " + shadowOf(wv).getLastLoadedUrl());
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins registered: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
    }
}
