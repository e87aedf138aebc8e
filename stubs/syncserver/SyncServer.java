/*
 * Stands in for the GPS day sync server at https://sync.example that app.bridge.GpsDaySync calls,
 * with its four calls only: POST /auth/refresh, POST /api/sync/v2/gps-day,
 * GET /api/sync/v2/changes and GET /api/sync/v2/gps-days. It runs on 127.0.0.1 (any free port) with
 * Java's own HTTP server; the app is pointed at it with the system property solvaren.sync.url.
 * Sign-in is not one of the four calls, so the code that starts it gets a session's refresh token
 * from issueRefreshToken(), and deletes a day on the server with deleteDay().
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer {
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    /** Lifetime of an access token; a request with an expired one gets 401. */
    public volatile long accessTokenTtlMs = 15L * 60_000L;

    /** Largest page of the change feed, whatever limit the client asks for. */
    public volatile int maxPageSize = 200;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    /** deviceId -> date -> {deviceId, date, revision, updatedAt, payload} */
    private final Map<String, TreeMap<String, JSONObject>> days = new HashMap<>();
    private final Set<String> deletedDays = new HashSet<>();
    private final List<JSONObject> changes = new ArrayList<>();

    private interface Call {
        int answer(HttpExchange exchange, JSONObject reply) throws Exception;
    }

    public SyncServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/auth/refresh", exchange -> serve(exchange, "POST", false, this::refresh));
        http.createContext("/api/sync/v2/gps-day", exchange -> serve(exchange, "POST", true, this::uploadDay));
        http.createContext("/api/sync/v2/changes", exchange -> serve(exchange, "GET", true, this::listChanges));
        http.createContext("/api/sync/v2/gps-days", exchange -> serve(exchange, "GET", true, this::listDays));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Opens a session as a sign-in would and returns its refresh token. */
    public synchronized String issueRefreshToken() {
        String token = newToken();
        refreshTokens.add(token);
        return token;
    }

    /** Deletes the day on the server for every device; the deletion enters the change feed. */
    public synchronized long deleteDay(String date) {
        if (date == null || !date.matches(DATE)) throw new IllegalArgumentException("date");
        deletedDays.add(date);
        for (TreeMap<String, JSONObject> deviceDays : days.values()) deviceDays.remove(date);
        return addChange("delete", date, "");
    }

    /** The stored record of a device's day, or null. */
    public synchronized JSONObject day(String deviceId, String date) {
        TreeMap<String, JSONObject> deviceDays = days.get(deviceId);
        JSONObject record = deviceDays == null ? null : deviceDays.get(date);
        try {
            return record == null ? null : new JSONObject(record.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private int refresh(HttpExchange exchange, JSONObject reply) throws Exception {
        String token = readBody(exchange).optString("refreshToken", "");
        // A refresh token is good for one use: it is rotated with every refresh.
        if (!refreshTokens.remove(token)) {
            reply.put("error", "invalid_refresh_token");
            return 401;
        }
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, System.currentTimeMillis() + accessTokenTtlMs);
        refreshTokens.add(refreshToken);
        reply.put("accessToken", accessToken);
        reply.put("refreshToken", refreshToken);
        reply.put("expiresIn", accessTokenTtlMs / 1000L);
        return 200;
    }

    private int uploadDay(HttpExchange exchange, JSONObject reply) throws Exception {
        JSONObject payload = readBody(exchange);
        String deviceId = payload.optString("deviceId", "");
        String date = payload.optString("date", "");
        if (deviceId.isEmpty() || !date.matches(DATE)) {
            reply.put("error", "invalid_day");
            return 400;
        }
        if (deletedDays.contains(date)) {
            reply.put("error", "day_deleted");
            return 409;
        }
        long revision = addChange("upsert", date, deviceId);
        JSONObject record = new JSONObject();
        record.put("deviceId", deviceId);
        record.put("date", date);
        record.put("revision", revision);
        record.put("updatedAt", System.currentTimeMillis());
        record.put("payload", payload);
        days.computeIfAbsent(deviceId, key -> new TreeMap<>()).put(date, record);
        reply.put("ok", true);
        reply.put("revision", revision);
        return 200;
    }

    private int listChanges(HttpExchange exchange, JSONObject reply) throws Exception {
        Map<String, String> query = query(exchange);
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        int limit = Math.max(1, Math.min(maxPageSize, Integer.parseInt(query.getOrDefault("limit", "200"))));
        JSONArray page = new JSONArray();
        long revision = changes.size();
        int remaining = 0;
        for (JSONObject change : changes) {
            if (change.getLong("revision") <= after) continue;
            if (page.length() < limit) {
                page.put(change);
                revision = change.getLong("revision");
            } else {
                remaining++;
            }
        }
        reply.put("changes", page);
        reply.put("revision", revision);
        reply.put("hasMore", remaining > 0);
        return 200;
    }

    private int listDays(HttpExchange exchange, JSONObject reply) throws Exception {
        Map<String, String> query = query(exchange);
        String from = query.getOrDefault("from", "");
        String to = query.getOrDefault("to", "");
        if (!from.matches(DATE) || !to.matches(DATE)) {
            reply.put("error", "invalid_range");
            return 400;
        }
        TreeMap<String, JSONObject> byDate = new TreeMap<>();
        for (TreeMap<String, JSONObject> deviceDays : days.values()) {
            for (JSONObject record : deviceDays.subMap(from, true, to, true).values()) {
                JSONObject day = byDate.get(record.getString("date"));
                if (day == null) {
                    day = new JSONObject().put("date", record.getString("date")).put("deviceIds", new JSONArray());
                    byDate.put(record.getString("date"), day);
                }
                day.getJSONArray("deviceIds").put(record.getString("deviceId"));
                day.put("updatedAt", Math.max(day.optLong("updatedAt", 0L), record.getLong("updatedAt")));
            }
        }
        reply.put("days", new JSONArray(byDate.values()));
        return 200;
    }

    private void serve(HttpExchange exchange, String method, boolean authorized, Call call) throws IOException {
        JSONObject reply = new JSONObject();
        int status;
        try {
            synchronized (this) {
                if (!exchange.getHttpContext().getPath().equals(exchange.getRequestURI().getPath())) {
                    status = 404;
                } else if (!method.equals(exchange.getRequestMethod())) {
                    status = 405;
                } else if (authorized && !isAuthorized(exchange)) {
                    reply.put("error", "unauthorized");
                    status = 401;
                } else {
                    status = call.answer(exchange, reply);
                }
            }
        } catch (Exception e) {
            reply = new JSONObject();
            try { reply.put("error", "bad_request"); } catch (JSONException ignored) {}
            status = 400;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return false;
        String token = header.substring(7);
        Long expiresAt = accessTokens.get(token);
        if (expiresAt != null && System.currentTimeMillis() >= expiresAt) accessTokens.remove(token);
        return expiresAt != null && System.currentTimeMillis() < expiresAt;
    }

    private long addChange(String action, String date, String deviceId) {
        long revision = changes.size() + 1;
        try {
            changes.add(new JSONObject()
                    .put("revision", revision)
                    .put("entityType", "gps_day")
                    .put("action", action)
                    .put("entityKey", date)
                    .put("deviceId", deviceId)
                    .put("changedAt", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return revision;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
