/*
 * Stand-in for the app's notification server, which can't be had here. A POST to /notifications is answered with the
 * newest (highest id) notification for its appName in a JSON data file, read on each request; anything else, a 404.
 * Start: java stubs/notify/NotifyServer.java DATA_FILE [PORT, 80 if not given]
 */
package notify;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotifyServer {
    private static final Pattern NOTIFICATION = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final Pattern APP_NAME = Pattern.compile("(?:^|&)appName=([^&]*)");

    public static void main(String[] args) throws IOException {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 80, Paths.get(args[0]));
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/notifications", exchange -> {
            String newest = "";
            Matcher appName = APP_NAME.matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (exchange.getRequestMethod().equals("POST") && appName.find()) {
                Pattern ofApp = Pattern.compile("\"appName\"\\s*:\\s*\"" + Pattern.quote(URLDecoder.decode(appName.group(1), UTF_8)) + "\"");
                int newestId = -1;
                for (Matcher notification = NOTIFICATION.matcher(Files.readString(data)); notification.find(); ) {
                    Matcher id = ID.matcher(notification.group());
                    if (ofApp.matcher(notification.group()).find() && id.find() && Integer.parseInt(id.group(1)) > newestId) {
                        newestId = Integer.parseInt(id.group(1));
                        newest = notification.group();
                    }
                }
            }
            byte[] body = newest.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
