// Stand-in for the live room service (live-service.example): an HTTPS server on 127.0.0.1:443 that keeps the rooms in memory.
package roomservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RoomService {
    private static final String[] STRING_FIELDS = {"channelId", "creatorId", "creatorName", "customData", "title"};

    private static HttpsServer server;

    // channelId -> room, in the order created; touched only by the server's single thread
    private static final Map<String, JsonObject> rooms = new LinkedHashMap<>();

    /** Starts the server once; the key store is the PKCS12 file named by -Droomservice.keystore. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = create();
        } catch (Exception e) {
            throw new IllegalStateException("room service did not start", e);
        }
    }

    private static HttpsServer create() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("roomservice.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "room-service");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/livedemo/cn/message/", RoomService::handle);
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return s;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        JsonObject reply;
        String action = String.valueOf(query.get("a"));
        if (action.equals("T_get_channellist")) {
            JsonArray list = new JsonArray();
            rooms.values().forEach(list::add);
            reply = reply(0, "ok");
            reply.add("data", list);
        } else if (action.equals("T_create_channel")) {
            JsonObject room = toData(body);
            if (room == null) {
                reply = reply(1, "the body is not a channel's data");
            } else if (rooms.containsKey(room.get("channelId").getAsString())) {
                reply = reply(1, "channel exists");
            } else {
                rooms.put(room.get("channelId").getAsString(), room);
                reply = reply(0, "ok");
            }
        } else if (action.equals("T_delete_channel")) {
            reply = rooms.remove(String.valueOf(query.get("channelId"))) != null
                    ? reply(0, "ok") : reply(1, "no such channel");
        } else {
            reply = reply(1, "unknown action " + action);
        }

        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The posted channel with exactly the Data fields, or null when the body is not one. */
    private static JsonObject toData(String body) {
        JsonObject posted;
        try {
            posted = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        JsonObject room = new JsonObject();
        for (String name : STRING_FIELDS) {
            JsonElement e = posted.get(name);
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                return null;
            }
            room.add(name, e);
        }
        JsonElement needPassword = posted.get("needPassword");
        if (needPassword == null || !needPassword.isJsonPrimitive() || !needPassword.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        room.add("needPassword", needPassword);
        return room;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }
}
