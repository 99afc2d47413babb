package email.vne.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the web app's API server at https://app.callhub.example, which can't be had here.
 * It serves, on 127.0.0.1:443 (the hosts file in stubs/ maps the name here), the paths that the app
 * calls: chat messages sent with a web session cookie, and the ringing and decline receipts of
 * calls. The key for that name is made at build time (scripts/android-resources.sh).
 */
public final class ApiServer {

    private static final Pattern MESSAGES = Pattern.compile(
            "^/api/v1/(?:chat/channels|app/conversations)/([0-9a-fA-F-]{36})/messages$");
    private static final Pattern RECEIPT = Pattern.compile(
            "^/api/v1/(?:app/calls|call)/([0-9a-fA-F-]{36})/(?:ringing-push|decline-push)$");

    private static ApiServer running;

    /** Session cookie ("name=value") to the conversations that session belongs to. */
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    /** Conversation id to the message bodies posted to it. */
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    /** Request path of a call receipt to the receipts posted there (token, exp, uid). */
    private final Map<String, List<JSONObject>> receipts = new ConcurrentHashMap<>();

    private ApiServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("vne.stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this process and returns it. */
    public static synchronized ApiServer start() throws Exception {
        if (running == null) running = new ApiServer();
        return running;
    }

    /** Logs a web session in: the cookie it sends, and the conversations it belongs to. */
    public void addSession(String cookie, String... conversationIds) {
        sessions.computeIfAbsent(cookie, k -> ConcurrentHashMap.newKeySet())
                .addAll(List.of(conversationIds));
    }

    /** The bodies stored for a conversation, oldest first. */
    public List<String> messages(String conversationId) {
        return messages.getOrDefault(conversationId, Collections.emptyList());
    }

    /** The receipts posted to a call path such as /api/v1/app/calls/{id}/ringing-push. */
    public List<JSONObject> receipts(String path) {
        return receipts.getOrDefault(path, Collections.emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if ((m = MESSAGES.matcher(path)).matches()) {
                status = postMessage(exchange.getRequestHeaders().getFirst("Cookie"), m.group(1),
                        new JSONObject(body).getString("body"));
            } else if (RECEIPT.matcher(path).matches()) {
                JSONObject in = new JSONObject(body);
                JSONObject receipt = new JSONObject().put("token", in.getString("token"))
                        .put("exp", in.optString("exp")).put("uid", in.optString("uid"));
                receipts.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(receipt);
                status = 204;
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int postMessage(String cookieHeader, String conversationId, String text) {
        Set<String> member = null;
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                Set<String> s = sessions.get(cookie.trim());
                if (s != null) member = s;
            }
        }
        if (member == null) return 401;
        if (!member.contains(conversationId)) {
            boolean exists = sessions.values().stream().anyMatch(s -> s.contains(conversationId));
            return exists ? 403 : 404;
        }
        messages.computeIfAbsent(conversationId, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(text);
        return 201;
    }
}
