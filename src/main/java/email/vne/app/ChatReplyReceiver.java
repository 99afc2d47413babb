/*
 * Handles the inline "Trả lời" action on a chat notification. It reads the typed text from the
 * RemoteInput results, then POSTs it as JSON to the conversation's messages URL on a background
 * thread kept alive by goAsync. On success the text is appended as a self message via
 * ChatNotification.appendSelf. A missing URL, a missing cookie, a non-2xx status or any exception
 * instead re-posts the conversation with an error line and the unsent text via showError.
 */
package email.vne.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Xử lý nút "Trả lời" inline trên notification hội thoại: gửi nội dung bằng POST kèm cookie
 * phiên từ CookieManager, chạy nền qua goAsync + Thread.
 */
public class ChatReplyReceiver extends BroadcastReceiver {

    /**
     * These timeouts bound how long the worker thread, and with it the goAsync result, can stay
     * open.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String surface = intent.getStringExtra(ChatNotification.EXTRA_CHAT_SURFACE);
        String convId = intent.getStringExtra(ChatNotification.EXTRA_CHAT_CONV);
        String text = extractReply(intent);
        // Text that is empty or only whitespace after trimming, or a missing extra, returns before
        // any work, so the notification is left unchanged.
        if (text.isEmpty() || surface == null || convId == null) return;

        // The application context is captured for use on the worker thread after onReceive has
        // returned.
        Context appContext = context.getApplicationContext();
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                send(appContext, surface, convId, text);
            } finally {
                // The finish call sits in finally so the broadcast is released even if send
                // throws.
                pending.finish();
            }
        }, "chathub-chat-reply").start();
    }

    private static String extractReply(Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        // With no RemoteInput results this returns an empty string, which onReceive treats as
        // nothing to send.
        if (results == null) return "";
        CharSequence value = results.getCharSequence(ChatNotification.KEY_REPLY);
        return value == null ? "" : value.toString().trim();
    }

    private void send(Context context, String surface, String convId, String text) {
        String endpoint = ChatLinks.messagesUrl(surface, convId);
        if (endpoint == null) {
            ChatNotification.showError(context, surface, convId,
                    "Chưa gửi được — chạm để mở app", text);
            return;
        }
        String cookie = null;
        try {
            // Any Throwable from CookieManager is swallowed and leaves cookie null, so it falls
            // into the expired-session branch below.
            cookie = CookieManager.getInstance().getCookie(APP_ORIGIN);
        } catch (Throwable ignored) {}
        if (cookie == null || cookie.isEmpty()) {
            ChatNotification.showError(context, surface, convId,
                    "Phiên hết hạn — chạm để mở app và trả lời", text);
            return;
        }
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject().put("body", text)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", APP_ORIGIN);
            connection.setRequestProperty("X-Requested-With", REQUESTED_WITH);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any 2xx counts as sent, so 200 and 204 both append the text. A 401 reuses the
            // expired-session message, 403 reports removal from the conversation, and any other
            // status, such as 500, gets the generic retry message.
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                ChatNotification.appendSelf(context, surface, convId, text);
            } else if (code == 401) {
                ChatNotification.showError(context, surface, convId,
                        "Phiên hết hạn — chạm để mở app và trả lời", text);
            } else if (code == 403) {
                ChatNotification.showError(context, surface, convId,
                        "Bạn không còn trong cuộc trò chuyện này", text);
            } else {
                ChatNotification.showError(context, surface, convId,
                        "Chưa gửi được — chạm để mở app", text);
            }
        } catch (Exception e) {
            ChatNotification.showError(context, surface, convId,
                    "Chưa gửi được — chạm để mở app", text);
        } finally {
            // Once openConnection has succeeded, the connection is disconnected on every path,
            // including errors.
            if (connection != null) connection.disconnect();
        }
    }

    /** Origin của web app; dùng để lấy cookie phiên và làm header Origin. */
    private static final String APP_ORIGIN = CallLinks.ORIGIN;

    /** Giá trị header X-Requested-With. */
    private static final String REQUESTED_WITH = "example.chathub.app";
}
