// Stand-in for the push API server, which is not here. It serves the four calls of PushApi on
// this machine: it checks Basic auth, keeps registered devices, serves the topics of a data file
// with each device's own subscribed flags, stores subscription updates and records events.
// Run: PushApiServer PORT CLIENT_ID CLIENT_SECRET [TOPICS_FILE]
package com.quavaren.push.stub;

import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor reads the topics file once, builds the single Authorization value it will accept
 * from the client ID and secret, and binds to the loopback address only. Every request then goes
 * to handle, which checks that header before anything else, so a wrong secret gets 401 even on an
 * unknown path. Otherwise it picks the call by how the method and path begin, answers 404 for the
 * rest, logs each request to standard output and sends the answer back as JSON.
 */
public class PushApiServer {
    public final Map<String, DeviceRegistration> devices = new ConcurrentHashMap<>();
    /** Each device's own subscribed flags by topic ID. */
    public final Map<String, Map<Integer, Boolean>> subscriptions = new ConcurrentHashMap<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();

    private final Moshi moshi = new Moshi.Builder().build();
    private final List<Topic> topics;
    private final String authorization;
    private final HttpServer server;

    public PushApiServer(int port, String clientId, String clientSecret, File topicsFile) throws IOException {
        topics = moshi.adapter(TopicList.class).fromJson(new String(Files.readAllBytes(topicsFile.toPath()), StandardCharsets.UTF_8)).topics;
        authorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        Object answer;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = new PushResponse(false, "unauthorized");
        } else if (request.startsWith("POST /devices")) {
            DeviceRegistration registration = moshi.adapter(DeviceRegistration.class).fromJson(body);
            devices.put(registration.deviceId, registration);
            answer = new PushResponse(true, "registered");
        } else if (request.startsWith("GET /topics")) {
            Map<Integer, Boolean> own = subscriptions.getOrDefault(query(exchange).get("device_id"), new HashMap<>());
            List<Topic> list = new ArrayList<>();
            for (Topic topic : topics) {
                list.add(new Topic(topic.topicId, topic.name, topic.displayName, topic.description,
                        own.getOrDefault(topic.topicId, topic.subscribed), null));
            }
            answer = new TopicList(list);
        } else if (request.startsWith("POST /subscriptions")) {
            SubscriptionUpdate update = moshi.adapter(SubscriptionUpdate.class).fromJson(body);
            Map<Integer, Boolean> own = subscriptions.computeIfAbsent(update.deviceId, id -> new ConcurrentHashMap<>());
            for (Subscription subscription : update.subscriptions) {
                own.put(subscription.getTopicId(), subscription.isSubscribed());
            }
            answer = new PushResponse(true, "subscriptions updated");
        } else if (request.startsWith("POST /events")) {
            events.add(moshi.adapter(Event.class).fromJson(body));
            answer = new PushResponse(true, "event recorded");
        } else {
            code = 404;
            answer = new PushResponse(false, "not found");
        }
        System.out.println((code == 200 ? "accepted " : "refused " + code + " ") + request + " " + body);
        byte[] json = moshi.adapter(Object.class).toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        File topicsFile = new File(args.length > 3 ? args[3] : "stubs/topics.json");
        new PushApiServer(Integer.parseInt(args[0]), args[1], args[2], topicsFile).start();
        System.out.println("push API stand-in on http://localhost:" + args[0] + "/");
    }
}
