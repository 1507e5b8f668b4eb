/*
 * Stand-in for the collection server that the library posts to, which can't be had here. It is not
 * that server: it listens on 127.0.0.1, keeps each POST and prints it as one line (path, then the
 * JSON), answers 200, and 400 to a body that is not JSON. A POST to /inapp gets the in-app
 * messages that the messages file holds for the request's "pak", as {"result":"OK","payloadlist":[...]}.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=collector.Collector
 *          -Dexec.args="8765 stubs/collector/messages.json"
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collector {
    /** One POST as it arrived. */
    public static class Received {
        public final String path;
        public final JSONObject json;

        Received(String path, JSONObject json) {
            this.path = path;
            this.json = json;
        }
    }

    private final HttpServer server;
    // In-app messages by app key, each as the messages file gives it.
    private final JSONObject messages;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public Collector(int port, JSONObject messages) throws IOException {
        this.messages = messages;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject json;
        try {
            json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, "{\"result\":\"NOT JSON\"}");
            return;
        }
        received.add(new Received(path, json));
        System.out.println(path + " " + json);
        if (path.endsWith("/inapp")) {
            try {
                answer(exchange, 200, inAppMessages(json.optString("pak")).toString());
            } catch (JSONException e) {
                answer(exchange, 500, "{\"result\":\"BAD MESSAGES FILE\"}");
            }
        } else {
            answer(exchange, 200, "{\"result\":\"OK\"}");
        }
    }

    /** The app key's messages, each with its templateData as a JSON string. */
    private JSONObject inAppMessages(String appKey) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray forKey = messages.optJSONArray(appKey);
        for (int i = 0; forKey != null && i < forKey.length(); i++) {
            JSONObject message = new JSONObject(forKey.getJSONObject(i).toString());
            Object templateData = message.opt("templateData");
            message.put("templateData", templateData == null ? "" : templateData.toString());
            list.put(message);
        }
        return new JSONObject().put("result", "OK").put("payloadlist", list);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        JSONObject messages = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        Collector collector = new Collector(Integer.parseInt(args[0]), messages);
        System.out.println("Collector stand-in listening on http://127.0.0.1:" + collector.getPort() + "/");
    }
}
