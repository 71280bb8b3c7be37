/*
 * Stand-in for the shop's backend (not the real server): on 127.0.0.1 it answers the app's version
 * check against the newest version it was started with, and serves the files of one folder under
 * /files/ with their length and a Content-Disposition filename. Anything else is 404.
 * Run: java stubs/shop/ShopServer.java PORT NEWEST_VERSION FOLDER [APK_NAME]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ShopServer {

    private final HttpServer server;
    private final String newestVersion;
    private final File folder;
    private final String apkName;

    public ShopServer(int port, String newestVersion, File folder, String apkName) throws IOException {
        this.newestVersion = newestVersion;
        this.folder = folder;
        this.apkName = apkName;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app is pointed at, with a trailing slash. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/app/checkVersion")) {
            String query = exchange.getRequestURI().getRawQuery();
            String asked = query != null && query.startsWith("versionName=")
                    ? URLDecoder.decode(query.substring("versionName=".length()), StandardCharsets.UTF_8) : "";
            boolean update = compareVersions(asked, newestVersion) < 0;
            String body = String.format("{\"data\":{\"update_flag\":%d,\"filePath\":\"%sfiles/%s\",\"appDescription\":\"%s\"}}",
                    update ? 1 : 0, address(), apkName, update ? "发现新版本 " + newestVersion : "已是最新版本");
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring("/files/".length()));
            if (file.isFile() && file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) {
                send(exchange, 200, Files.readAllBytes(file.toPath()), file.getName());
                return;
            }
        }
        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String fileName) throws IOException {
        if (fileName != null) {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Compares dotted versions part by part as numbers: negative when a is older than b. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = part(x, i) - part(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(Integer.parseInt(args[0]), args[1], new File(args[2]),
                args.length > 3 ? args[3] : "pangchai.apk");
        System.out.println("shop stand-in on " + server.address());
    }
}
