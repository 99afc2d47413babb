package email.vne.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the Capacitor bridge, or
        // PermGate is not exposed to the web layer.
        registerPlugin(PermGate.class);
        super.onCreate(savedInstanceState);
        // An intent is handled as at most one action, and a call-accept takes precedence over a
        // chat-open.
        if (!handleAccept(getIntent())) {
            handleChatOpen(getIntent());
        }
        WebViewVersionGate.check(this);

        // Hoist system-bar + display-cutout insets into CSS vars and re-apply on each page load.
        final Bridge bridge = getBridge();
        // Without a bridge there is no WebView, so no safe-area CSS variables are set.
        if (bridge != null) {
            SafeAreaInjector.install(this, bridge.getWebView());
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    SafeAreaInjector.reapply(webView);
                }
            });
        }
    }

    /** Re-check the WebView version on every resume. */
    @Override
    public void onResume() {
        super.onResume();
        WebViewVersionGate.check(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cookies are flushed on both pause and stop, so they are persisted even if only one of
        // the callbacks runs.
        flushCookies();
    }

    @Override
    public void onStop() {
        super.onStop();
        flushCookies();
    }

    /** Best-effort cookie persistence on backgrounding. */
    private void flushCookies() {
        // Throwable is caught so that a failed flush can never crash a lifecycle callback.
        try { CookieManager.getInstance().flush(); } catch (Throwable t) { /* never surfaces */ }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!handleAccept(intent)) {
            handleChatOpen(intent);
        }
    }

    /**
     * Accept from the ringing notification: stop the ring service, dismiss, resolve the case,
     * then navigate the WebView to the answer URL. Returns true if this intent was a call-accept.
     */
    private boolean handleAccept(Intent intent) {
        // A missing or false accept extra means this is not a call-accept. The call id may be
        // null, and RingService.stop then stops any active ring.
        if (intent == null || !intent.getBooleanExtra("vne.call.accept", false)) return false;
        final String callId = intent.getStringExtra("vne.call.id");
        final String surface = intent.getStringExtra("vne.call.surface");
        RingService.stop(this, callId);
        IncomingCall.dismiss(this, callId);
        // Marking the case resolved stops a later ring timeout or cancel push from posting a
        // missed-call card for a call that was accepted.
        CallStore.markResolved(this, callId);
        final String answerUrl = CallLinks.answerUrl(callId, surface);
        if (answerUrl != null) {
            final Bridge bridge = getBridge();
            if (bridge != null) {
                final WebView wv = bridge.getWebView();
                // The load is posted so it runs on the WebView's thread, after the work already
                // queued there.
                if (wv != null) wv.post(() -> wv.loadUrl(answerUrl));
            }
        }
        // Returns true even when no answer URL exists, so the intent is never reinterpreted as a
        // chat-open.
        return true;
    }

    /**
     * Tap chat notification: navigate the WebView to the conversation and cancel the tray
     * notification for it. Returns true if this intent was a chat-open.
     */
    private boolean handleChatOpen(Intent intent) {
        if (intent == null) return false;
        final String surface = intent.getStringExtra(ChatNotification.EXTRA_CHAT_SURFACE);
        final String conv = intent.getStringExtra(ChatNotification.EXTRA_CHAT_CONV);
        // Both extras are required. Otherwise nothing is cleared and the intent is not treated as
        // a chat-open.
        if (surface == null || conv == null) return false;
        ChatNotification.clearConversation(this, surface, conv);
        final String chatUrl = ChatLinks.chatUrl(surface, conv);
        if (chatUrl != null) {
            final Bridge bridge = getBridge();
            if (bridge != null) {
                final WebView wv = bridge.getWebView();
                if (wv != null) wv.post(() -> wv.loadUrl(chatUrl));
            }
        }
        return true;
    }
}
