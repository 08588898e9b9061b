/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on
 * the JDK's HTTP server. It loads users (by token) with their ledgers and items, and quotes (by code
 * and type), from a JSON data file, answers the three requests NetWork sends from that data, and
 * serves the other files of the data file's folder by GET.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BackendServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final JsonObject data;
    private final Path folder;

    private BackendServer(int port, Path dataFile) throws IOException {
        data = GSON.fromJson(Files.readString(dataFile), JsonObject.class);
        folder = dataFile.toAbsolutePath().getParent();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/widget/items", exchange -> answerList(exchange, "items"));
        http.createContext("/api/widget/ledgers", exchange -> answerList(exchange, "ledgers"));
        http.createContext("/api/widget/quote", this::answerQuote);
        http.createContext("/", this::serveFile);
    }

    /** Starts a server on localhost:port with the users and quotes of dataFile. */
    public static BackendServer start(int port, Path dataFile) throws IOException {
        BackendServer server = new BackendServer(port, dataFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The user's items, each with its ledger in "ledgers", or the user's ledgers. */
    private void answerList(HttpExchange exchange, String what) throws IOException {
        JsonObject user = findUser(exchange.getRequestHeaders().getFirst("token"));
        if (user == null) {
            send(exchange, 401, error("invalid token"));
            return;
        }
        JsonArray list = user.getAsJsonArray(what).deepCopy();
        if (what.equals("items")) {
            for (JsonElement item : list) {
                long ledgerId = item.getAsJsonObject().get("ledgerId").getAsLong();
                for (JsonElement ledger : user.getAsJsonArray("ledgers")) {
                    if (ledger.getAsJsonObject().get("id").getAsLong() == ledgerId) {
                        item.getAsJsonObject().add("ledgers", ledger);
                    }
                }
            }
        }
        JsonObject page = new JsonObject();
        page.add("data", list);
        send(exchange, 200, success(page));
    }

    /** The quote whose code and type match the request's. */
    private void answerQuote(HttpExchange exchange) throws IOException {
        JsonObject request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String code = request.get("code").getAsString();
        String type = request.get("type").getAsString();
        for (JsonElement quote : data.getAsJsonArray("quotes")) {
            JsonObject q = quote.getAsJsonObject();
            if (q.get("code").getAsString().equals(code) && q.get("type").getAsString().equals(type)) {
                JsonObject wrapped = new JsonObject();
                wrapped.add("data", q);
                send(exchange, 200, success(wrapped));
                return;
            }
        }
        send(exchange, 404, error("no quote for " + code + " " + type));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path name = Paths.get(exchange.getRequestURI().getPath()).getFileName();
        Path file = name == null ? null : folder.resolve(name);
        if (!exchange.getRequestMethod().equals("GET") || file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, error("not found"));
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private JsonObject findUser(String token) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("token").getAsString().equals(token)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject success(JsonObject payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 1);
        answer.addProperty("msg", "ok");
        answer.add("data", payload);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
