package email.vne.app;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Fire-and-forget JSON POST of a call token to a path on the app origin.
 */
final class CallBeacon {

    private static final int TIMEOUT_MS = 5000;

    private CallBeacon() {}

    /**
     * POSTs {@code token} to {@code apiPath} on the app origin. Best-effort: runs
     * on its own thread and swallows any failure.
     */
    static void post(String apiPath, String token, String expiresMs, String appUserId) {
        // Network calls cannot run on the Android main thread, so the request gets its own thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                // Null expiry or user id is sent as an empty string, so both keys are always in
                // the body.
                body.put("exp", expiresMs != null ? expiresMs : "");
                body.put("uid", appUserId != null ? appUserId : "");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

                // apiPath is appended as is and must start with "/".
                URL url = new URL(CallLinks.ORIGIN + apiPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                // Reading the response code makes the request complete; the code itself is not
                // checked.
                connection.getResponseCode();
            } catch (Exception ignored) {
                // best-effort: failures are ignored
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "vne-call-beacon").start();
    }
}
