// Stand-in Parse server for the tests and the example: on 127.0.0.1 it keeps in memory the objects
// (classes/<Class>) and files (files/<name>) that the Parse SDK sends.
package parseserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ParseServer {
    public final Map<String, JsonObject> objects = new HashMap<>(); // by "<Class>/<objectId>"
    private final Map<String, byte[]> files = new HashMap<>();
    public final String url;

    public ParseServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/parse/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/parse/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(7);
        String[] parts = path.split("/");
        byte[] answer = exchange.getRequestBody().readAllBytes();
        JsonObject reply = new JsonObject();

        // Any GET answers only from uploaded files, or 404 otherwise; Parse Server also serves
        // objects and queries on GET.
        if (exchange.getRequestMethod().equals("GET")) {
            answer = files.get(path);
        } else if (parts[0].equals("files")) {
            files.put(path, answer);
            reply.addProperty("name", parts[1]);
            reply.addProperty("url", url + path);
        } else {
            JsonObject stored = JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : stored.keySet()) {
                // An AddUnique op stores its items, each once.
                JsonElement op = stored.get(key).isJsonObject() ? stored.getAsJsonObject(key).get("__op") : null;
                if (op != null && op.getAsString().equals("AddUnique")) {
                    JsonArray list = new JsonArray();
                    for (JsonElement item : stored.getAsJsonObject(key).getAsJsonArray("objects")) {
                        if (!list.contains(item)) {
                            list.add(item);
                        }
                    }
                    stored.add(key, list);
                }
            }
            // Every non-file write gets a fresh random objectId and is stored as a new entry, even
            // an update, which Parse Server would apply to the existing object.
            reply.addProperty("objectId", UUID.randomUUID().toString());
            if (parts[1].equals("_User")) {
                reply.addProperty("sessionToken", UUID.randomUUID().toString());
            }
            objects.put(parts[1] + "/" + reply.get("objectId").getAsString(), stored);
        }

        answer = reply.size() > 0 ? reply.toString().getBytes(StandardCharsets.UTF_8) : answer;
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        exchange.getResponseBody().write(answer == null ? new byte[0] : answer);
        exchange.close();
    }
}
