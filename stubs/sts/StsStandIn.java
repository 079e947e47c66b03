/*
 * Serves GetSessionToken over HTTP on loopback, parsing the form-encoded request body and
 * recording each issued duration so that tests can check what a client asked for.
 */
package sts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for AWS STS, which cannot be had here: an HTTP server on this machine that answers the
 * query-protocol action GetSessionToken with freshly generated session credentials. Any other
 * action gets an error response. Start: java sts.StsStandIn PORT
 */
public class StsStandIn {
    private static final Logger logger = LoggerFactory.getLogger(StsStandIn.class);
    private static final String NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";
    private static final int DEFAULT_DURATION_SECONDS = 43200;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /**
     * The duration of each token issued, in order.
     */
    private final List<Integer> issuedDurations = new CopyOnWriteArrayList<>();

    public StsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        logger.info("The STS stand-in listens on port [{}].", getPort());
    }

    public static void main(String[] args) throws IOException {
        new StsStandIn(Integer.parseInt(args[0]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Integer> getIssuedDurations() {
        return issuedDurations;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String requestId = randomHex(16);
        String action = params.get("Action");
        if ("GetSessionToken".equals(action)) {
            // The default of 43200 matches STS. Unlike STS, which rejects unsigned requests and
            // durations outside its allowed range, this server checks no signature and accepts any
            // integer.
            int duration = params.containsKey("DurationSeconds")
                    ? Integer.parseInt(params.get("DurationSeconds")) : DEFAULT_DURATION_SECONDS;
            String accessKeyId = "ASIA" + randomHex(8).toUpperCase();
            Instant expiration = Instant.now().plusSeconds(duration).truncatedTo(ChronoUnit.SECONDS);
            respond(exchange, 200, "<GetSessionTokenResponse xmlns=\"" + NAMESPACE + "\">"
                    + "<GetSessionTokenResult><Credentials>"
                    + "<AccessKeyId>" + accessKeyId + "</AccessKeyId>"
                    + "<SecretAccessKey>" + randomHex(20) + "</SecretAccessKey>"
                    + "<SessionToken>" + randomHex(64) + "</SessionToken>"
                    + "<Expiration>" + expiration + "</Expiration>"
                    + "</Credentials></GetSessionTokenResult>"
                    + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata>"
                    + "</GetSessionTokenResponse>");
            issuedDurations.add(duration);
            logger.info("Issued session token for access key [{}] with a duration of [{}] seconds.",
                    accessKeyId, duration);
        } else {
            respond(exchange, 400, "<ErrorResponse xmlns=\"" + NAMESPACE + "\">"
                    + "<Error><Type>Sender</Type><Code>InvalidAction</Code>"
                    + "<Message>The action [" + action + "] is not supported.</Message></Error>"
                    + "<RequestId>" + requestId + "</RequestId></ErrorResponse>");
        }
    }

    private void respond(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }
}
