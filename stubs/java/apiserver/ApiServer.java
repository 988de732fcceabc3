/*
 * Stand-in for the app's API server (the Remote Config value "api_host"). Everything is kept in
 * memory: users, contributions and their approvals, optionally starting from a seed file (see
 * stubs/api-seed.json). Only the JDK's com.sun.net.httpserver and Moshi are used.
 *
 * Caller identity: the request body's "idToken" is the URL-safe Base64 (padding optional) of the
 * UTF-8 JSON {"uid":"...","name":"..."}. A caller is added, or renamed, as a user when seen.
 *
 *   GET    /v1/contributions/pending            every contribution that is not VALID
 *   POST   /v1/contributions                    PENDING_NEW/_EDIT/_REPORT add one; PENDING_DELETE
 *                                               removes the caller's own pending mapEntityId
 *   POST   /v1/contributions/{id}/approve       caller's approval; ten approvals make it VALID
 *   POST   /v1/contributions/{id}/unapprove     takes the caller's approval back
 *   POST   /v1/contributions/{id}/admin-approve admins only: state VALID
 *   DELETE /v1/contributions/{id}               admins only: removes it
 *   POST   /v1/users                            {"admin":bool,"contributions":[caller's, any state]}
 *   POST   /v1/users/fcm                        keeps the caller's FCM token
 *   GET    /v1/users/top                        [{"name","contributions"}] by VALID count
 *
 * Checks run in this order: body is a JSON object (400), token (401), admin rights (403),
 * request fields (400), contribution exists (404), ownership (403), approval state (409).
 * Errors answer {"errorCode":"<CODE>"}; an unexpected failure answers 500 INVALID_REQUEST.
 */
package apiserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    static final int APPROVALS_FOR_VALID = 10;
    static final List<String> ENTITY_TYPES = Arrays.asList("CHEST", "VENDING_MACHINE");
    static final List<String> REQUEST_TYPES =
            Arrays.asList("PENDING_NEW", "PENDING_EDIT", "PENDING_REPORT", "PENDING_DELETE");
    static final List<String> STATES =
            Arrays.asList("PENDING_NEW", "PENDING_EDIT", "PENDING_REPORT", "PENDING_DELETE", "VALID");
    private static final Pattern CONTRIBUTION_PATH =
            Pattern.compile("/v1/contributions/(\\d{1,18})(/approve|/unapprove|/admin-approve)?");
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    static final class User {
        final String firebaseId;
        String name, fcmToken;

        User(String firebaseId, String name) { this.firebaseId = firebaseId; this.name = name; }
    }

    static final class Contribution {
        final long id;
        final String type;
        final double lat, lng;
        final String addedBy; // firebaseId
        String state;
        final Set<String> approvals = new LinkedHashSet<>(); // firebaseIds, in approval order

        Contribution(long id, String type, double lat, double lng, String addedBy, String state) {
            this.id = id;
            this.type = type;
            this.lat = lat;
            this.lng = lng;
            this.addedBy = addedBy;
            this.state = state;
        }
    }

    /** Answered as {"errorCode": code} with the given HTTP status. */
    @SuppressWarnings("serial")
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code) { super(code, null, false, false); this.status = status; this.code = code; }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Contribution> contributions = new TreeMap<>();
    private final Set<String> admins;
    private long lastId;
    private HttpServer http;

    private ApiServer(Set<String> adminUids) {
        admins = adminUids == null ? Collections.<String>emptySet() : new HashSet<>(adminUids);
    }

    /** Serves on 127.0.0.1:port (0 = any free port); seedFile may be null. */
    public static ApiServer start(int port, String seedFile, Set<String> adminUids) {
        ApiServer s = new ApiServer(adminUids);
        try {
            if (seedFile != null) {
                s.loadSeed(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
            }
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** args: port [seedFile ("-" = none) [adminUid,adminUid...]] */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: ApiServer port [seedFile|- [adminUid,adminUid...]]");
            System.exit(2);
        }
        String seed = args.length > 1 && !args[1].isEmpty() && !args[1].equals("-") ? args[1] : null;
        Set<String> admins = new HashSet<>();
        if (args.length > 2) {
            for (String uid : args[2].split(",")) if (!uid.trim().isEmpty()) admins.add(uid.trim());
        }
        ApiServer s = start(Integer.parseInt(args[0]), seed, admins);
        System.out.println("http://127.0.0.1:" + s.getPort());
    }

    private void loadSeed(String text) throws IOException {
        Map<String, Object> seed = need(map(JSON.fromJson(text)), "seed object");
        for (Object o : list(seed.get("users"))) {
            Map<String, Object> u = need(map(o), "seed user");
            user(need(str(u, "firebaseId"), "user firebaseId"), str(u, "name"));
        }
        for (Object o : list(seed.get("contributions"))) {
            Map<String, Object> m = need(map(o), "seed contribution");
            Contribution c = new Contribution(need(num(m, "id"), "id").longValue(),
                    need(oneOf(m, "type", ENTITY_TYPES), "type"), need(num(m, "lat"), "lat"),
                    need(num(m, "lng"), "lng"), known(str(m, "addedBy")), need(oneOf(m, "state", STATES), "state"));
            for (Object a : list(m.get("approvals"))) c.approvals.add(known(a instanceof String ? (String) a : null));
            contributions.put(c.id, c);
            lastId = Math.max(lastId, c.id);
        }
    }

    private String known(String firebaseId) {
        if (firebaseId == null || !users.containsKey(firebaseId)) {
            throw new IllegalArgumentException("seed refers to unknown user " + firebaseId);
        }
        return firebaseId;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
        } catch (ApiError e) {
            status = e.status;
            out = error(e.code);
        } catch (IllegalArgumentException e) {
            status = 400;
            out = error("INVALID_REQUEST");
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = error("INVALID_REQUEST");
        }
        byte[] bytes = JSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object route(String method, String path, HttpExchange ex) throws IOException {
        switch (method + " " + path) {
            case "GET /v1/contributions/pending": return pending();
            case "GET /v1/users/top": return top();
            case "POST /v1/contributions": return contribute(body(ex));
            case "POST /v1/users": return userInfo(body(ex));
            case "POST /v1/users/fcm": return fcm(body(ex));
            default: break;
        }
        Matcher m = CONTRIBUTION_PATH.matcher(path);
        if (m.matches() && (m.group(2) == null ? method.equals("DELETE") : method.equals("POST"))) {
            return act(Long.parseLong(m.group(1)), m.group(2) == null ? "delete" : m.group(2).substring(1), body(ex));
        }
        throw new ApiError(404, "NOT_FOUND");
    }

    private List<Object> pending() {
        List<Object> out = new ArrayList<>();
        for (Contribution c : contributions.values()) if (!c.state.equals("VALID")) out.add(json(c));
        return out;
    }

    private List<Object> top() {
        Map<String, Integer> counts = new HashMap<>();
        for (Contribution c : contributions.values()) {
            if (c.state.equals("VALID")) counts.merge(c.addedBy, 1, Integer::sum);
        }
        List<User> ranked = new ArrayList<>();
        for (String uid : counts.keySet()) ranked.add(users.get(uid));
        ranked.sort(Comparator.comparing((User u) -> -counts.get(u.firebaseId))
                .thenComparing(u -> u.name).thenComparing(u -> u.firebaseId));
        List<Object> out = new ArrayList<>();
        for (User u : ranked) out.add(obj("name", u.name, "contributions", counts.get(u.firebaseId)));
        return out;
    }

    private Object contribute(Map<String, Object> body) {
        User u = caller(body);
        String type = need(oneOf(body, "type", REQUEST_TYPES), "type");
        if (type.equals("PENDING_DELETE")) {
            Contribution c = contributions.get(need(num(body, "mapEntityId"), "mapEntityId").longValue());
            if (c == null || c.state.equals("VALID")) throw new ApiError(404, "NOT_FOUND");
            if (!c.addedBy.equals(u.firebaseId)) throw new ApiError(403, "NOT_OWNER");
            contributions.remove(c.id);
            return obj();
        }
        String entityType = need(oneOf(body, "mapEntityType", ENTITY_TYPES), "mapEntityType");
        double lat = need(num(body, "lat"), "lat"), lng = need(num(body, "lng"), "lng");
        Contribution c = new Contribution(++lastId, entityType, lat, lng, u.firebaseId, type);
        contributions.put(c.id, c);
        return json(c);
    }

    private Object act(long id, String action, Map<String, Object> body) {
        User u = caller(body);
        boolean adminOnly = action.equals("delete") || action.equals("admin-approve");
        if (adminOnly && !admins.contains(u.firebaseId)) throw new ApiError(403, "NOT_ADMIN");
        Contribution c = contributions.get(id);
        if (c == null) throw new ApiError(404, "NOT_FOUND");
        switch (action) {
            case "delete":
                contributions.remove(id);
                return obj();
            case "admin-approve":
                c.state = "VALID";
                break;
            case "approve":
                if (!c.approvals.add(u.firebaseId)) throw new ApiError(409, "ALREADY_APPROVED");
                if (c.approvals.size() >= APPROVALS_FOR_VALID) c.state = "VALID";
                break;
            default: // unapprove; a contribution already VALID stays VALID
                if (!c.approvals.remove(u.firebaseId)) throw new ApiError(409, "NOT_APPROVED");
        }
        return json(c);
    }

    private Object userInfo(Map<String, Object> body) {
        User u = caller(body);
        if (str(body, "fcmToken") != null) u.fcmToken = str(body, "fcmToken");
        List<Object> mine = new ArrayList<>();
        for (Contribution c : contributions.values()) if (c.addedBy.equals(u.firebaseId)) mine.add(json(c));
        return obj("admin", admins.contains(u.firebaseId), "contributions", mine);
    }

    private Object fcm(Map<String, Object> body) {
        User u = caller(body);
        u.fcmToken = need(str(body, "token"), "token");
        return obj();
    }

    /** The user named by the body's idToken, added or renamed; 401 INVALID_TOKEN otherwise. */
    private User caller(Map<String, Object> body) {
        String token = str(body, "idToken");
        Map<String, Object> claims = null;
        try {
            byte[] raw = Base64.getUrlDecoder().decode(token);
            claims = map(JSON.fromJson(new String(raw, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            // unreadable: falls through to 401
        }
        String uid = claims == null ? null : str(claims, "uid");
        if (uid == null || uid.isEmpty()) throw new ApiError(401, "INVALID_TOKEN");
        return user(uid, str(claims, "name"));
    }

    private User user(String uid, String name) {
        User u = users.get(uid);
        if (u == null) users.put(uid, u = new User(uid, name == null || name.isEmpty() ? uid : name));
        else if (name != null && !name.isEmpty()) u.name = name;
        return u;
    }

    private Map<String, Object> json(Contribution c) {
        List<Object> approvals = new ArrayList<>();
        for (String uid : c.approvals) approvals.add(obj("user", json(users.get(uid))));
        return obj("id", c.id, "type", c.type, "lat", c.lat, "lng", c.lng,
                "addedBy", json(users.get(c.addedBy)), "state", c.state, "approvals", approvals);
    }

    private static Map<String, Object> json(User u) { return obj("name", u.name, "firebaseId", u.firebaseId); }

    private static Map<String, Object> error(String code) { return obj("errorCode", code); }

    // ---- small JSON helpers; a null from them plus need(...) means 400 INVALID_REQUEST ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return obj();
        try {
            return need(map(JSON.fromJson(text)), "JSON object body");
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("body is not a JSON object", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    private static List<?> list(Object o) { return o instanceof List ? (List<?>) o : Collections.emptyList(); }

    private static String str(Map<String, Object> m, String key) {
        return m.get(key) instanceof String ? (String) m.get(key) : null;
    }

    private static Double num(Map<String, Object> m, String key) {
        return m.get(key) instanceof Number ? ((Number) m.get(key)).doubleValue() : null;
    }

    private static String oneOf(Map<String, Object> m, String key, List<String> allowed) {
        return allowed.contains(str(m, key)) ? str(m, key) : null;
    }

    private static <T> T need(T value, String what) {
        if (value == null) throw new IllegalArgumentException("missing or invalid " + what);
        return value;
    }
}
