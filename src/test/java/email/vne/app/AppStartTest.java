/*
 * Robolectric tests of what MainActivity does at launch. It loads CallLinks.ORIGIN with the
 * PermGate and PushNotifications plugins, checks the WebView version with a soft or a hard dialog,
 * and turns system-bar insets into CSS variables inside the WebView. Each test starts the activity
 * through the TestHost helpers. Results are read back from Robolectric shadows, such as the latest
 * dialog and the last evaluated JavaScript.
 */
package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartLoadsTheAppWithItsPlugins() {
        MainActivity activity = launch().get();
        assertEquals(CallLinks.ORIGIN, loadedUrl(activity));
        assertNotNull(activity.getBridge().getPlugin("PermGate"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
    }

    /**
     * Launches with the given WebView version string and returns the dialog only if one is
     * showing. ShadowDialog.reset() runs first so that a dialog left by an earlier launch in the
     * same test is not taken for this one; null therefore means this launch showed nothing.
     */
    static AlertDialog launchWithWebView(String version) {
        ShadowDialog.reset();
        launch(version);
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : (AlertDialog) d;
    }

    /**
     * The versions pin the thresholds. 111.x shows nothing, 110.x shows a soft 'Cập nhật' dialog,
     * and 98.x shows a hard dialog that cannot be cancelled and offers 'Cập nhật ngay' and
     * 'Thoát'.
     */
    @Test
    public void webViewVersionGateBlocksBelow99AndWarnsOnceBelow111() {
        assertNull(launchWithWebView("111.0.5563.57"));

        AlertDialog soft = launchWithWebView("110.0.5481.153");
        assertEquals("Cập nhật", soft.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        soft.dismiss();
        // A second launch at the same soft version shows nothing, so the warning is remembered
        // once it has been dismissed.
        assertNull(launchWithWebView("110.0.5481.153"));

        ActivityController<MainActivity> c = launch("98.0.4758.101");
        AlertDialog hard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cập nhật ngay", hard.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Thoát", hard.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(hard).isCancelable());
        // Pausing and resuming must not stack a second hard dialog; assertSame checks that the
        // latest dialog is still the first one.
        c.pause().resume();
        assertSame(hard, ShadowDialog.getLatestDialog());
        // Pressing 'Thoát' has to finish the activity; idle() lets the click's work run before
        // isFinishing is checked.
        hard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void safeAreaInsetsBecomeCssVariablesAgainAfterEachPageLoad() throws Exception {
        MainActivity activity = launch().get();
        WebView wv = activity.getBridge().getWebView();
        // Insets of 24 at the top and 48 at the bottom must come out in the evaluated script as
        // '24.0px' and '48.0px' under the --vne-native-safe-t and -b properties.
        ViewCompat.dispatchApplyWindowInsets(wv, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        idle();
        String css = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(css, css.contains("s.setProperty('--vne-native-safe-t','24.0px');"));
        assertTrue(css, css.contains("s.setProperty('--vne-native-safe-b','48.0px');"));

        // A reload drops the page's CSS variables, so the test fires onPageLoaded on every bridge
        // listener through reflection and expects the very same script to be evaluated again.
        wv.evaluateJavascript("location.reload()", null);
        // What the bridge's WebViewClient does when a page has loaded (Robolectric keeps no progress).
        Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
        listeners.setAccessible(true);
        for (Object l : (List<?>) listeners.invoke(activity.getBridge())) ((WebViewListener) l).onPageLoaded(wv);
        idle();
        assertEquals(css, shadowOf(wv).getLastEvaluatedJavascript());
    }
}
