package email.vne.app;

import android.app.Activity;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

/**
 * Writes the system-bar + display-cutout insets into CSS custom properties on the document root,
 * so the web UI can pad against the real system-bar sizes with no per-page wiring.
 */
final class SafeAreaInjector {

    /**
     * Shared by all WebViews. It is volatile because page-load callbacks read it from another
     * thread.
     */
    private static volatile String lastCss;

    private SafeAreaInjector() {}

    /** Install an insets listener on the WebView and apply the current insets now. */
    static void install(Activity activity, final WebView webView) {
        if (webView == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
            Insets s = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Insets arrive in physical pixels. Dividing by density gives CSS px: a 96 px top at
            // density 3.0 becomes '32.0px'.
            float density = v.getResources().getDisplayMetrics().density;
            // This guards the division against a zero or negative density.
            if (density <= 0f) density = 1f;
            String css = String.format(Locale.US,
                "var s=document.documentElement.style;"
                    + "s.setProperty('--vne-native-safe-t','%.1fpx');"
                    + "s.setProperty('--vne-native-safe-b','%.1fpx');"
                    + "s.setProperty('--vne-native-safe-l','%.1fpx');"
                    + "s.setProperty('--vne-native-safe-r','%.1fpx');",
                s.top / density, s.bottom / density, s.left / density, s.right / density);
            // Cached so reapply can restore the variables after a page load, because a new
            // document starts without them.
            lastCss = css;
            apply(webView, css);
            // The insets are returned unconsumed, so the WebView still receives them.
            return windowInsets;
        });
        // This forces a dispatch, so the variables are set now rather than only on the next inset
        // change.
        ViewCompat.requestApplyInsets(webView);
    }

    /** Re-apply the last known insets after a page load. */
    static void reapply(final WebView webView) {
        String css = lastCss;
        // Nothing is applied before the first insets dispatch has produced CSS.
        if (css != null) apply(webView, css);
    }

    /** Marshal onto the WebView's thread and swallow transient eval failures. */
    private static void apply(final WebView webView, final String css) {
        try {
            webView.post(() -> {
                try {
                    webView.evaluateJavascript(css, null);
                } catch (RuntimeException ignored) {}
            });
        } catch (RuntimeException ignored) {}
    }
}
