/*
 * Stand-in for the company's update and bind server. It serves the files of one folder (the
 * version XML, htmlUpdateConfig.xml, the pages, an APK) and takes the push-token bind POST,
 * recording what it was sent and answering JSON. In served .xml files, "{server}" becomes this
 * server's own address, so a folder needs no fixed host or port.
 *
 * Run: java -cp target/classes kcserver.KcServer PORT FOLDER [HOST]   (HOST: 127.0.0.1)
 */
package kcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KcServer {
    private final File folder;
    private final HttpServer server;
    /** Each request as "METHOD /path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The body of each POST. */
    public final List<String> posts = new CopyOnWriteArrayList<>();

    public KcServer(String host, int port, File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(body);
            System.out.println("KcServer POST " + path + " " + body);
            answer(exchange, 200, "application/json", "{\"code\":0,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".xml")) {
            content = new String(content, StandardCharsets.UTF_8).replace("{server}", getUrl()).getBytes(StandardCharsets.UTF_8);
        }
        answer(exchange, 200, "application/octet-stream", content);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: KcServer PORT FOLDER [HOST]");
            System.exit(2);
        }
        KcServer server = new KcServer(args.length > 2 ? args[2] : "127.0.0.1", Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("KcServer serving " + server.folder + " at " + server.getUrl());
    }
}
