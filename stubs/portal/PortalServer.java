// Stands in for the portal's contacts API (GET /api/contacts.php): a local HTTP server that serves
// the customers it was given, or answers with the status it was told to fail with.
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalServer {

    public final HttpServer server;
    public volatile int status = 200;
    public volatile int hits;
    // The Cookie header of the last request.
    public volatile String cookie;
    private volatile String body = "{\"success\":true,\"contacts\":[]}";

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/contacts.php", exchange -> {
            hits++;
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Each customer is {id, name, note, phone...}. */
    public void customers(String[]... rows) throws Exception {
        JSONArray contacts = new JSONArray();
        for (String[] row : rows) {
            JSONArray phones = new JSONArray();
            for (int i = 3; i < row.length; i++) {
                phones.put(row[i]);
            }
            contacts.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("note", row[2]).put("phones", phones));
        }
        body = new JSONObject().put("success", true).put("contacts", contacts).toString();
    }
}
