package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's device registration server, with which the SDK registers dual-mode
 * (Bluetooth and Wi-Fi) scales; it cannot be had here. It answers HTTP on loopback at {@link #url()}:
 * a JSON POST of app_id, mac and model_id is checked (app id given, MAC of six hex octets, model id
 * given), the scale is kept under its app, and the answer is {"code":200} or a refusal with "code"
 * and "msg". A MAC already held by another app is refused.
 */
public class RegisterServer implements AutoCloseable {
    private static final String PATH = "/device/register";
    private final HttpServer server;
    private final Map<String, String> scales = new ConcurrentHashMap<>();

    public RegisterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::register);
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + PATH;
    }

    /**
     * "app model" of the scale registered under this MAC, or null.
     */
    public String scale(String mac) {
        return scales.get(mac.toUpperCase());
    }

    private void register(HttpExchange exchange) throws IOException {
        int code = 200;
        String msg = "registered";
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String appId = request.optString("app_id");
            String mac = request.optString("mac").toUpperCase();
            String model = request.optString("model_id");
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                msg = "POST only";
            } else if (appId.isEmpty()) {
                code = 401;
                msg = "no app id";
            } else if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") || model.isEmpty()) {
                code = 400;
                msg = "bad mac or model";
            } else {
                String held = scales.putIfAbsent(mac, appId + " " + model);
                if (held != null && !held.startsWith(appId + " ")) {
                    code = 409;
                    msg = "registered to another app";
                }
            }
        } catch (Exception e) {
            code = 400;
            msg = "bad request: " + e.getMessage();
        }
        byte[] answer = ("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
