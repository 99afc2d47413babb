package email.vne.app;

import java.net.URI;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Builds call-answer URLs on the app origin from a call id and the surface the call came from.
 * The surface maps to {@code /connect} (answered with {@code ?canswer=}) or {@code /tin-nhan}
 * (answered with {@code ?answer=}); anything unknown falls back to {@code /tin-nhan}.
 */
final class CallLinks {

    static final String ORIGIN = "https://app.callhub.example";
    private static final String HOST = "app.callhub.example";
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private CallLinks() {}

    /**
     * @param surface a bare path or a full URL on the app host
     */
    static String answerUrl(String callId, String surface) {
        // Non-UUID ids give null, so callers must handle a missing URL.
        if (!isUuid(callId)) {
            return null;
        }
        String surfacePath = surfacePath(surface);
        String param = "/connect".equals(surfacePath) ? "canswer" : "answer";
        return ORIGIN + surfacePath + "?" + param + "=" + encode(callId);
    }

    static boolean isUuid(String callId) {
        return callId != null && UUID.matcher(callId).matches();
    }

    /**
     * {@code /connect} for paths starting with it; anything else, including malformed URLs,
     * non-https schemes and other hosts, returns {@code /tin-nhan}.
     */
    static String surfacePath(String surface) {
        String path = surface == null ? "" : surface;
        // Only strings containing "://" are parsed as URLs; bare paths skip the scheme and host
        // checks.
        if (path.contains("://")) {
            try {
                URI uri = URI.create(path);
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || !HOST.equalsIgnoreCase(uri.getHost())) {
                    return "/tin-nhan";
                }
                path = uri.getPath() == null ? "" : uri.getPath();
            } catch (IllegalArgumentException e) {
                // URI.create throws IllegalArgumentException on malformed input.
                return "/tin-nhan";
            }
        }
        // This is a prefix match, so "/connectfoo" also maps to "/connect".
        if (path.startsWith("/connect")) {
            return "/connect";
        }
        return "/tin-nhan";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
