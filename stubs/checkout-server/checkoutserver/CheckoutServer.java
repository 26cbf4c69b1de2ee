// Stand-in for the checkout (billing) server that R.string.checkout_controller points at. It runs
// on this machine only: java -cp target/test-classes checkoutserver.CheckoutServer [PORT [PRICING]]
package checkoutserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /checkout/pricing?PRODUCT_ID=… answers that product's line of the pricing file (one JSON
 * object per product id), or 404. POST /checkout/check takes DEVICE_SERIAL, PRODUCT_ID and, from
 * the checkout screen, ORDER_TOKEN. A device is unpaid (DEVICE_ID 0) until a token that was paid
 * is checked from it; that binds the token to the device, which then gets its own DEVICE_ID on
 * every check. A paid token checked from another device gets a server message. Nothing but a
 * caller in the same process (a test) can mark a token paid: this stand-in sells nothing.
 */
public class CheckoutServer {
    public static final int DEFAULT_PORT = 8787;
    public static final String DEFAULT_PRICING = "stubs/checkout-server/pricing.properties";

    private final HttpServer server;
    private final Properties pricing = new Properties();
    private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokenDevices = new ConcurrentHashMap<>();
    private final Map<String, Long> deviceIds = new ConcurrentHashMap<>();

    public CheckoutServer(int port, String pricingFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(pricingFile), StandardCharsets.UTF_8)) {
            pricing.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/checkout/pricing", this::pricing);
        server.createContext("/checkout/check", this::check);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new CheckoutServer(port, args.length > 1 ? args[1] : DEFAULT_PRICING);
        System.out.println("Checkout stand-in on http://localhost:" + port + "/checkout/");
    }

    /** A payment that went through: only a caller in this process can record one. */
    public void markPaid(String token) {
        paidTokens.add(token.trim().toLowerCase());
    }

    public void stop() {
        server.stop(0);
    }

    private void pricing(HttpExchange exchange) throws IOException {
        String product = parse(exchange.getRequestURI().getRawQuery()).get("PRODUCT_ID");
        String answer = product == null ? null : pricing.getProperty(product);
        reply(exchange, answer == null ? 404 : 200, answer == null ? "{}" : answer);
    }

    private void check(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{}");
            return;
        }
        Map<String, String> form;
        try (InputStream body = exchange.getRequestBody()) {
            form = parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        String serial = form.get("DEVICE_SERIAL");
        String token = form.get("ORDER_TOKEN");
        if (serial == null || !pricing.containsKey(form.get("PRODUCT_ID"))) {
            reply(exchange, 400, "{}");
            return;
        }
        if (token != null && paidTokens.contains(token)) {
            String boundTo = tokenDevices.putIfAbsent(token, serial);
            if (boundTo != null && !boundTo.equals(serial)) {
                reply(exchange, 200, "{\"SERVER_MESSAGE_TITLE\":\"Token used\","
                        + "\"SERVER_MESSAGE_BODY\":\"This token is already used on another device.\"}");
                return;
            }
            deviceIds.computeIfAbsent(serial, s -> deviceIds.size() + 1L);
        }
        reply(exchange, 200, "{\"DEVICE_ID\":" + deviceIds.getOrDefault(serial, 0L) + "}");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
