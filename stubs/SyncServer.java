// Stand-in for the cloud sync server (sync_push.php / sync_pull.php), which also checks the licence.
// It can't be had here, so this stand-in always refuses: it reads the form SyncEngine sends, stores
// nothing, and answers {"ok":false,...} naming the email it got. It has no key and no way to accept.
// Start: java stubs/SyncServer.java PORT (0 takes a free port); it prints the port it listens on.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SyncServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/sync_push.php", SyncServer::refuse);
        server.createContext("/api/sync_pull.php", SyncServer::refuse);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void refuse(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        String email = "";
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.startsWith("email=")) email = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        String escaped = email.replace("\\", "\\\\").replace("\"", "\\\"");
        String body = "{\"ok\":false,\"message\":\"Lisans do\u011frulanamad\u0131: " + escaped + " i\u00e7in ge\u00e7erli lisans yok.\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
