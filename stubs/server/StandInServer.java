/*
 * Stand-in for the servers the SDK names: the sdk agent and sdk BI hosts of
 * com.velsavan.core.config.ServerInfo and the privacy API of com.velsavan.core.ZenUserConsent.
 * One HTTPS server on the loopback address, port 443 (the port of the app's https URLs). stubs/hosts
 * points those host names here and the build makes the key and trust store (build/resources.sh);
 * both are passed only to the test JVM and the start. Answers come from the data files in
 * stubs/server/data, read afresh at each start; what the app writes is kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String DATA_DIR = "stubs/server/data/";
    private static final String KEY_STORE = "target/stubs/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] DATA_FILES = {"sdk_config", "privacy", "user_profiles", "user_act_events"};

    private static HttpsServer server;
    private static ExecutorService executor;
    private static final Map<String, JsonObject> data = new ConcurrentHashMap<>();
    private static final List<JsonObject> packages = new CopyOnWriteArrayList<>();

    private StandInServer() {
    }

    /**
     * Starts serving with the data files as they are on disk and no received packages. Does
     * nothing when already running.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        for (String name : DATA_FILES) {
            try (Reader reader = Files.newBufferedReader(Paths.get(DATA_DIR + name + ".json"))) {
                data.put(name, JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        packages.clear();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own
        // TLS cannot start in the same JVM.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/api3/sdk_config", route(StandInServer::sdkConfig));
        s.createContext("/api3/user_profile", route(StandInServer::userProfile));
        s.createContext("/api3/user_profile/write", route(StandInServer::writeUserProfile));
        s.createContext("/api3/user_act_events", route(StandInServer::userActEvents));
        s.createContext("/get_privacy", route(StandInServer::privacy));
        // sdkBiConfigServerUrl: /sdk, and /sdk-cn on the CN hosts
        s.createContext("/sdk", route(StandInServer::eventPackage));
        executor = Executors.newFixedThreadPool(2);
        s.setExecutor(executor);
        s.start();
        server = s;
        System.out.println("[stand-in server] serving the SDK hosts on https://localhost:443");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The live data of one data file (name without .json); a test's own call may change it. */
    public static JsonObject data(String name) {
        return data.get(name);
    }

    /** The event packages received at the BI URL, in order. */
    public static List<JsonObject> packages() {
        return packages;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private interface Route {
        String answer(JsonObject request);
    }

    /**
     * POST JSON in, body of the route out with 200. A body that is not a JSON object, or lacks what
     * the route needs, gets 400 with no body.
     */
    private static HttpHandler route(Route route) {
        return exchange -> {
            int code = 200;
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
                JsonObject request = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (data) {
                    answer = route.answer(request);
                }
            } catch (RuntimeException e) {
                code = 400;
                answer = "";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** The config of data.appId: its entry for data.channel when there is one, else its default. */
    private static String sdkConfig(JsonObject request) {
        JsonObject params = request.getAsJsonObject("data");
        String appId = string(params, "appId");
        JsonObject app = appId == null ? null : data("sdk_config").getAsJsonObject(appId);
        if (app == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "unknown app: " + appId);
            return error.toString();
        }
        String channel = string(params, "channel");
        JsonObject channels = app.getAsJsonObject("channels");
        if (channel != null && channels != null && channels.has(channel)) {
            return channels.get(channel).toString();
        }
        return app.get("default").toString();
    }

    /** {enable, privacy_url, country, region} for the package; an unknown package gets no body. */
    private static String privacy(JsonObject request) {
        JsonObject answer = data("privacy").getAsJsonObject(string(request, "packageName"));
        return answer == null ? "" : answer.toString();
    }

    private static String eventPackage(JsonObject request) {
        if (string(request, "eventName") == null) {
            throw new IllegalArgumentException("no eventName");
        }
        packages.add(request);
        System.out.println("[stand-in server] event package: " + request.get("eventName").getAsString());
        return "";
    }

    /** payback = adRevenue + iapRevenue * 0.7 > cpi; a payback user gets the package's triggers. */
    private static String userProfile(JsonObject request) {
        JsonObject app = data("user_profiles").getAsJsonObject(string(request, "packageName"));
        String user = userKey(request);
        JsonObject profile = app == null || user == null ? null : app.getAsJsonObject("profiles").getAsJsonObject(user);
        JsonObject answer = new JsonObject();
        if (profile == null) {
            answer.addProperty("err_code", "NOT_FOUND");
            return answer.toString();
        }
        boolean payback = profile.get("adRevenue").getAsDouble() + profile.get("iapRevenue").getAsDouble() * 0.7
                > profile.get("cpi").getAsDouble();
        answer.addProperty("err_code", "OK");
        answer.addProperty("payback", payback);
        answer.add("events", payback ? app.get("triggers") : new JsonArray());
        return answer.toString();
    }

    private static String writeUserProfile(JsonObject request) {
        JsonObject app = data("user_profiles").getAsJsonObject(string(request, "packageName"));
        String user = userKey(request);
        JsonObject answer = new JsonObject();
        if (app == null || user == null) {
            answer.addProperty("err_code", "NOT_FOUND");
            return answer.toString();
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("installSource", string(request, "installSource"));
        for (String key : new String[]{"adRevenue", "iapRevenue", "cpi"}) {
            profile.addProperty(key, request.get(key).getAsDouble());
        }
        app.getAsJsonObject("profiles").add(user, profile);
        answer.addProperty("err_code", "OK");
        return answer.toString();
    }

    /** The user's act events; an unknown package or user has none. */
    private static String userActEvents(JsonObject request) {
        JsonObject app = data("user_act_events").getAsJsonObject(string(request, "packageName"));
        String user = userKey(request);
        JsonElement events = app == null || user == null ? null : app.get(user);
        JsonObject answer = new JsonObject();
        answer.addProperty("err_code", "OK");
        answer.add("events", events == null ? new JsonArray() : events);
        return answer.toString();
    }

    /** A user is known by userId when set, else by adjustId. */
    private static String userKey(JsonObject request) {
        String userId = string(request, "userId");
        return userId != null && !userId.isEmpty() ? userId : string(request, "adjustId");
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
