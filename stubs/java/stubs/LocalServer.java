package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local stand-in, on 127.0.0.1, for the servers the app calls: the translator service (token,
 * Translate handed to Debian's apertium, the cookie page) and the external ad server (the ad in
 * stubs/ad.json and the icon it names).
 */
public class LocalServer {

    public static final String MODES = "/usr/share/apertium/modes/";

    private final HttpServer server;
    /** The cookie page, on a plain socket: HttpServer would send the header as "Set-cookie". */
    private final ServerSocket cookiePage;
    /** The cookies the cookie page sets. */
    public String[] cookieNames = {"mtstkn", "MUID", "MUIDB"};
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The ad JSON file served; a relative "icon" in it is answered from this server. */
    public File adFile = new File("stubs/ad.json");

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sts/v1.0/issueToken", this::token);
        server.createContext("/v2/Http.svc/Translate", this::translate);
        server.createContext("/appad.php", this::ad);
        server.createContext("/ad-icon.png", exchange ->
                send(exchange, 200, "image/png", Files.readAllBytes(new File("stubs/ad-icon.png").toPath())));
        server.start();
        cookiePage = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread cookies = new Thread(this::cookies, "cookie page");
        cookies.setDaemon(true);
        cookies.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getCookieUrl() {
        return "http://127.0.0.1:" + cookiePage.getLocalPort() + "/translator/?cc=";
    }

    public void stop() throws IOException {
        server.stop(0);
        cookiePage.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        if (!exchange.getRequestMethod().equals("POST") || key == null || key.isEmpty()) {
            send(exchange, 401, "text/plain", "Access denied: a subscription key is needed.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any non-empty key gets a random token that never expires, unlike the real service, which
        // checks the subscription key and issues tokens that run out after a fixed time.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
    }

    private void translate(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "text/plain", "Invalid token.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = query(exchange);
        String mode = mode(query.get("from"), query.get("to"));
        String text = query.get("text");
        if (mode == null || text == null) {
            send(exchange, 400, "text/plain", "This language pair is not supported.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // apertium -u leaves unknown words without the marks it would otherwise add, and its error
        // output is merged in, so a failing run's message becomes the 500 body.
        Process apertium = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
        try (OutputStream input = apertium.getOutputStream()) {
            input.write(text.getBytes(StandardCharsets.UTF_8));
        }
        String translation = new String(apertium.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            if (apertium.waitFor() != 0) {
                send(exchange, 500, "text/plain", translation.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String body = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"
                + translation.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
        send(exchange, 200, "application/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The apertium mode of the pair, by its codes as given (es-pt) or as ISO 639-3 (eng-spa); null if none. */
    static String mode(String from, String to) {
        if (from == null || to == null)
            return null;
        String given = from + "-" + to;
        if (new File(MODES + given + ".mode").exists())
            return given;
        try {
            String iso3 = new Locale(from).getISO3Language() + "-" + new Locale(to).getISO3Language();
            return new File(MODES + iso3 + ".mode").exists() ? iso3 : null;
        } catch (java.util.MissingResourceException e) {
            return null;
        }
    }

    private void cookies() {
        while (!cookiePage.isClosed()) {
            try (Socket client = cookiePage.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                }
                StringBuilder response = new StringBuilder("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n");
                for (String name : cookieNames) {
                    response.append("Set-Cookie: ").append(name).append('=')
                            .append(UUID.randomUUID().toString().replace("-", "")).append("; path=/\r\n");
                }
                client.getOutputStream().write(response.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void ad(HttpExchange exchange) throws IOException {
        String ad = new String(Files.readAllBytes(adFile.toPath()), StandardCharsets.UTF_8);
        ad = ad.replaceAll("(\"icon\"\\s*:\\s*\")/", "$1" + getUrl() + "/");
        send(exchange, 200, "application/json", ad.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null)
            return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
