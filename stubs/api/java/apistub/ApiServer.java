// Stand-in for the app's backend API (not the real server), used by tests and the local start:
// a small HTTP server on 127.0.0.1 answering the endpoints the app calls, computed from
// stubs/api/data.json and from what clients create while it runs.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    static final String REGISTER_KEY = "REGISTER_API_KEY_PLACEHOLDER";
    static final String REGISTER_SECRET = "REGISTER_API_SECRET_PLACEHOLDER";
    /** Server error codes the app knows (AlriRoJsonObjectRequest.AlriRoError). */
    static final int AUTH = 7, NOT_LOGGED_IN = 101, BAD_INPUT = 104, BAD_LOGIN = 105, EMAIL_TAKEN = 106,
            USERNAME_TAKEN = 109, BAD_USERNAME = 110, NOT_FOUND = 404, BAD_METHOD = 405, INTERNAL = 500;

    /** An error answer in the app's shape {"code":int,"error_alert_message":string}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: method, path without the leading slash, merged query and form parameters. */
    static final class Call {
        String method;
        String path;
        String[] parts;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> params = new LinkedHashMap<>();
        String key;
        HttpExchange exchange;

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Catalog catalog;
    private final Accounts accounts;
    private final JSONArray seedUsers;
    private final boolean log = Boolean.getBoolean("apistub.log");
    /** The most items one list page holds; tests lower it to page through short lists. */
    public volatile int pageLimit = 100;

    private ApiServer(int port) throws IOException, JSONException {
        String path = System.getProperty("apistub.data", "stubs/api/data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        catalog = new Catalog(data, now);
        accounts = new Accounts(data.optJSONArray("users"), now);
        seedUsers = data.optJSONArray("users");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "apistub");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** Starts on a port picked by the OS. */
    public static ApiServer start() {
        return start(0);
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API stand-in could not start: " + e, e);
        }
    }

    /** For example "http://127.0.0.1:41234/", with the trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Queues a server command ({"command":..,"params":{..}}) for the next ping answer, to whichever device pings. */
    public void addCommand(JSONObject command) {
        synchronized (this) {
            accounts.commands.add(command);
        }
    }

    /** The parameters of the last ping sent with this public key, or null: for tests to look at. */
    public synchronized Map<String, String> lastPing(String key) {
        return accounts.devices.get(key);
    }

    /** The texts of every comment stored for an item ("offer/<id>"), held ones included: for tests to look at. */
    public synchronized List<String> storedComments(String item) {
        List<String> texts = new ArrayList<>();
        for (JSONObject c : catalog.allComments(item)) {
            texts.add(c.optString("comment"));
        }
        return texts;
    }

    /** The account as the server holds it, {"user":{..,"alerts":[..]},"saved":["offer/<id>",..]}: for tests to look at. */
    public synchronized JSONObject account(String email) throws JSONException {
        Accounts.User u = accounts.byEmail(email);
        return Accounts.userJson(u).put("saved", new JSONArray(u.saved.keySet()));
    }

    /** Puts the seeded accounts back as data.json has them, signed in where they were: for tests that change one. */
    public synchronized void resetAccounts() throws JSONException {
        for (Accounts.User u : new Accounts(seedUsers, System.currentTimeMillis() / 1000).users) {
            Accounts.User old = accounts.byEmail(u.email);
            accounts.users.set(accounts.users.indexOf(old), u);
            for (Map.Entry<String, Accounts.User> session : accounts.sessions.entrySet()) {
                if (session.getValue() == old) session.setValue(u);
            }
        }
    }

    /** The push token last sent with notify under this public key, or null: for tests to look at. */
    public synchronized String pushToken(String key) {
        return accounts.pushTokens.get(key);
    }

    /** How many key pairs handed out by register are still valid. */
    public synchronized int liveKeys() {
        return accounts.secrets.size();
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    // ---- transport ------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Call call = new Call();
        try {
            Object reply = dispatch(ex, call);
            if (reply instanceof byte[]) {
                type = "image/png";
                body = (byte[]) reply;
            } else if (reply instanceof String) {
                type = "text/html; charset=utf-8";
                body = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = errorBody(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = errorBody(INTERNAL, "Something went wrong on our side (" + e + ").");
        }
        if (log) System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        // Some HttpURLConnection versions fail on a 401 without a challenge.
        if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "DN realm=\"api\"");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] errorBody(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("error_alert_message", message).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- auth -----------------------------------------------------------------------------------

    /**
     * Checks "DN key" or "DN key:hex", hex being HmacSHA1(secret, METHOD\n/endpoint\nx-dn-date). The
     * endpoint is the path (raw or decoded), with the query when the app named one in the endpoint.
     */
    private void authenticate(Call c) {
        String auth = c.exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("DN ")) throw new ApiError(401, AUTH, "Missing API key.");
        String cred = auth.substring(3).trim();
        int colon = cred.indexOf(':');
        String key = colon < 0 ? cred : cred.substring(0, colon);
        String sig = colon < 0 ? null : cred.substring(colon + 1);
        boolean register = c.path.equals("register");
        String secret = register ? (key.equals(REGISTER_KEY) ? REGISTER_SECRET : null) : accounts.secrets.get(key);
        if (secret == null) {
            throw new ApiError(401, AUTH, register ? "register needs the registration key." : "Unknown API key.");
        }
        if (register && sig == null) throw new ApiError(401, AUTH, "register must be signed.");
        if (sig != null && !signatureMatches(c, secret, sig)) throw new ApiError(401, AUTH, "Bad request signature.");
        c.key = key;
    }

    private boolean signatureMatches(Call c, String secret, String sig) {
        String date = c.exchange.getRequestHeaders().getFirst("x-dn-date");
        String rawPath = c.exchange.getRequestURI().getRawPath();
        String rawQuery = c.exchange.getRequestURI().getRawQuery();
        List<String> endpoints = new ArrayList<>();
        for (String p : new String[]{rawPath.substring(1), c.exchange.getRequestURI().getPath().substring(1)}) {
            endpoints.add(p);
            if (rawQuery != null) endpoints.add(p + "?" + rawQuery);
        }
        for (String endpoint : endpoints) {
            String data = c.method + "\n/" + endpoint + "\n" + (date == null ? "" : date);
            if (hmacSha1(secret, data).equalsIgnoreCase(sig)) return true;
        }
        return false;
    }

    static String hmacSha1(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private Accounts.User user(Call c) {
        Accounts.User u = accounts.sessions.get(c.key);
        if (u == null) throw new ApiError(403, NOT_LOGGED_IN, "Please sign in first.");
        return u;
    }

    private static void requirePost(Call c) {
        if (!c.method.equals("POST")) throw new ApiError(405, BAD_METHOD, c.path + " needs a POST.");
    }

    // ---- routing --------------------------------------------------------------------------------

    private Object dispatch(HttpExchange ex, Call c) throws Exception {
        c.exchange = ex;
        c.method = ex.getRequestMethod().toUpperCase();
        c.path = ex.getRequestURI().getPath().substring(1);
        String trimmed = c.path.replaceAll("/+$", "");
        c.parts = trimmed.isEmpty() ? new String[]{""} : trimmed.split("/");
        parseForm(ex.getRequestURI().getRawQuery(), c.query);
        c.params.putAll(c.query);
        parseForm(readBody(ex.getRequestBody()), c.params);
        String first = c.parts[0];
        // Images and the About/Privacy/Disclaimer pages are also loaded by image loaders and web
        // views, which send no API key.
        if (first.equals("images") && c.parts.length == 2 && c.parts[1].endsWith(".png")) {
            return placeholderPng(c.parts[1]);
        }
        if (c.parts.length == 1 && catalog.pages.has(first)) {
            String html = catalog.pages.getString(first);
            String accept = ex.getRequestHeaders().getFirst("Content-Accept");
            return accept != null && accept.contains("json") ? new JSONObject().put("html", html) : html;
        }
        synchronized (this) {
            authenticate(c);
            return route(c);
        }
    }

    private JSONObject route(Call c) throws JSONException {
        String[] p = c.parts;
        int n = p.length;
        switch (p[0]) {
            case "register":
                return register(c);
            case "ping":
                return ping(c);
            case "login":
                return login(c);
            case "logout":
                accounts.sessions.remove(c.key);
                return success();
            case "notify":
                return notify(c);
            case "categories":
            case "stores":
            case "brands":
                if (n == 1) return referenceList(c, p[0]);
                break;
            case "user":
                if (n == 1) return c.method.equals("POST") ? postUser(c) : Accounts.userJson(user(c));
                if (p[1].equals("alert") && n <= 3) return n == 2 ? createAlert(c) : updateAlert(c, p[2]);
                if (p[1].equals("save") && n == 4) return save(c, p[2], p[3], true);
                if (p[1].equals("remove_saved") && n == 4) return save(c, p[2], p[3], false);
                if (p[1].equals("saved") && n == 3) return saved(c, p[2]);
                break;
            case "ro":
                if (n == 2 || n == 3) {
                    boolean offers = p[1].equals("Offer");
                    if (!offers && !p[1].equals("BlogPost")) break;
                    return n == 2 ? list(c, offers) : byIds(c, offers, p[2]);
                }
                break;
            case "item":
                if (n == 4 && p[3].equals("related")) return related(c, p[1], p[2]);
                if (n == 4 && p[3].equals("comments")) return comments(c, p[1], p[2]);
                break;
            default:
                break;
        }
        throw new ApiError(404, NOT_FOUND, "No such endpoint: " + c.path);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    // ---- device and account endpoints -----------------------------------------------------------

    private JSONObject register(Call c) throws JSONException {
        String old = c.param("old_api_key");
        if (!old.isEmpty()) accounts.dropKey(old);
        String[] pair = accounts.newKey();
        return new JSONObject().put("api_key", new JSONObject().put("public_key", pair[0]).put("secret_key", pair[1]))
                .put("commands", new JSONArray());
    }

    private JSONObject ping(Call c) throws JSONException {
        accounts.devices.put(c.key, new LinkedHashMap<>(c.params));
        JSONArray commands = new JSONArray();
        while (!accounts.commands.isEmpty()) {
            commands.put(accounts.commands.poll());
        }
        return success().put("commands", commands);
    }

    private JSONObject login(Call c) throws JSONException {
        requirePost(c);
        String email = c.param("email");
        String password = c.params.containsKey("password") ? c.params.get("password") : "";
        if (email.isEmpty() || password.isEmpty()) {
            throw new ApiError(400, BAD_INPUT, "Please enter your email address and password.");
        }
        Accounts.User u = accounts.byEmail(email);
        if (u == null || !u.password.equals(password)) {
            throw new ApiError(400, BAD_LOGIN, "The email address or password is incorrect.");
        }
        accounts.sessions.put(c.key, u);
        return Accounts.userJson(u);
    }

    /** POST user: creates an account (email, password, username), or with only username renames the signed-in user. */
    private JSONObject postUser(Call c) throws JSONException {
        String email = c.param("email");
        String username = c.param("username");
        if (!c.params.containsKey("email") && c.params.containsKey("username")) {
            Accounts.User u = user(c);
            checkUsername(username, u);
            u.username = username;
            return Accounts.userJson(u);
        }
        String password = c.params.containsKey("password") ? c.params.get("password") : "";
        if (email.length() < 6 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, BAD_INPUT, "Please enter a valid email address.");
        }
        if (password.length() < 6 || password.length() > 255) {
            throw new ApiError(400, BAD_INPUT, "Passwords must be 6 to 255 characters long.");
        }
        if (accounts.byEmail(email) != null) {
            throw new ApiError(409, EMAIL_TAKEN, "An account with this email address already exists.");
        }
        if (!username.isEmpty()) checkUsername(username, null);
        Accounts.User u = accounts.create(email, password, username, c.param("name").isEmpty() ? username : c.param("name"));
        u.newsletterCampaigns = Catalog.toInt(c.param("newsletter_campaigns"));
        accounts.sessions.put(c.key, u);
        return Accounts.userJson(u);
    }

    private void checkUsername(String username, Accounts.User self) {
        if (username.length() < 4 || username.length() > 32 || !username.matches("[0-9a-zA-Z _-]+")) {
            throw new ApiError(400, BAD_USERNAME,
                    "Usernames must be 4 to 32 letters, digits, spaces, underscores or hyphens.");
        }
        Accounts.User other = accounts.byUsername(username);
        if (other != null && other != self) throw new ApiError(409, USERNAME_TAKEN, "That username is already taken.");
    }

    private JSONObject notify(Call c) throws JSONException {
        requirePost(c);
        String token = c.param("aid");
        if (token.isEmpty()) throw new ApiError(400, BAD_INPUT, "Missing push token.");
        accounts.pushTokens.put(c.key, token);
        return success();
    }

    private JSONObject createAlert(Call c) throws JSONException {
        requirePost(c);
        Accounts.User u = user(c);
        int category = c.param("category_id").isEmpty() ? 0 : Catalog.toInt(c.param("category_id"));
        int store = c.param("store_id").isEmpty() ? 0 : Catalog.toInt(c.param("store_id"));
        String keyword = c.param("keyword");
        if (category == 0 && store == 0 && keyword.isEmpty()) {
            throw new ApiError(400, BAD_INPUT, "An alert needs a keyword, a category or a store.");
        }
        if (category != 0 && !catalog.categories.containsKey(category)) {
            throw new ApiError(400, BAD_INPUT, "Unknown category.");
        }
        if (store != 0 && !catalog.stores.containsKey(store)) throw new ApiError(400, BAD_INPUT, "Unknown store.");
        for (JSONObject a : u.alerts) {
            if (a.getInt("category_id") == category && a.getInt("store_id") == store
                    && a.getString("keyword").equalsIgnoreCase(keyword)) {
                return success().put("created_alert_id", a.getInt("alert_id"));
            }
        }
        int id = accounts.nextAlertId();
        u.alerts.add(new JSONObject().put("alert_id", id).put("category_id", category).put("store_id", store)
                .put("keyword", keyword).put("send_to_email", flag(c, "send_to_email", 0))
                .put("send_to_device", flag(c, "send_to_device", 1)));
        return success().put("created_alert_id", id);
    }

    private static int flag(Call c, String name, int fallback) {
        String v = c.param(name);
        return v.isEmpty() ? fallback : v.equals("1") || v.equalsIgnoreCase("true") ? 1 : 0;
    }

    private JSONObject updateAlert(Call c, String id) throws JSONException {
        requirePost(c);
        Accounts.User u = user(c);
        for (Iterator<JSONObject> it = u.alerts.iterator(); it.hasNext(); ) {
            JSONObject a = it.next();
            if (String.valueOf(a.getInt("alert_id")).equals(id)) {
                if (flag(c, "remove_alert", 0) == 1) {
                    it.remove();
                } else {
                    a.put("send_to_device", flag(c, "send_to_device", a.getInt("send_to_device")));
                    a.put("send_to_email", flag(c, "send_to_email", a.getInt("send_to_email")));
                }
                return success();
            }
        }
        throw new ApiError(404, NOT_FOUND, "No such alert.");
    }

    private JSONObject save(Call c, String type, String id, boolean save) throws JSONException {
        Accounts.User u = user(c);
        String key = itemKey(type, id);
        u.saved.remove(key);
        if (save) u.saved.put(key, System.currentTimeMillis() / 1000);
        return success();
    }

    /** "offer/<id>" or "feature/<id>" of an existing item, else a 404. */
    private String itemKey(String type, String id) {
        String slug = Catalog.slug(type);
        String key = slug + "/" + id;
        if (slug == null || catalog.find(key) == null) throw new ApiError(404, NOT_FOUND, "No such item.");
        return key;
    }

    /** user/saved/offer,blogpost: the saved items of each asked type, newest save first, with saved_date. */
    private JSONObject saved(Call c, String types) throws JSONException {
        final Accounts.User u = user(c);
        List<String> keys = new ArrayList<>(u.saved.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(u.saved.get(b), u.saved.get(a));
            }
        });
        JSONArray datasets = new JSONArray();
        for (String type : Catalog.split(types)) {
            String slug = Catalog.slug(type);
            if (slug == null) continue;
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                JSONObject item = keys.get(i).startsWith(slug + "/") ? catalog.find(keys.get(i)) : null;
                if (item != null) {
                    items.add(catalog.itemJson(item, baseUrl).put("saved_date", Catalog.formatDate(u.saved.get(keys.get(i)))));
                }
            }
            datasets.put(dataset(slug.equals("offer") ? "offer" : "blogpost", items, items.size(), null));
        }
        return new JSONObject().put("datasets", datasets);
    }

    // ---- content endpoints ----------------------------------------------------------------------

    private static JSONObject dataset(String name, List<JSONObject> items, int found, String next) throws JSONException {
        JSONArray resources = new JSONArray();
        if (next != null) resources.put(new JSONObject().put("tag", "array_next").put("url", next));
        return new JSONObject().put("name", name).put(name, new JSONArray(items)).put(name + "_found", found)
                .put("resources", resources);
    }

    private static JSONObject datasets(JSONObject... sets) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : sets) {
            a.put(s);
        }
        return new JSONObject().put("datasets", a);
    }

    /** The URL of the same list with offset moved on, or null when nothing remains. */
    private String nextUrl(Call c, int offset, int count, int total) throws JSONException {
        if (offset + count >= total) return null;
        Map<String, String> q = new LinkedHashMap<>(c.query);
        q.put("offset", String.valueOf(offset + count));
        StringBuilder sb = new StringBuilder(baseUrl).append(c.path).append('?');
        try {
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (sb.charAt(sb.length() - 1) != '?') sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private JSONObject page(Call c, String name, List<JSONObject> all, int defaultCount) throws JSONException {
        int offset = Math.max(0, c.param("offset").isEmpty() ? 0 : Catalog.toInt(c.param("offset")));
        int count = c.param("count").isEmpty() ? defaultCount : Catalog.toInt(c.param("count"));
        count = Math.max(1, Math.min(pageLimit, count));
        List<JSONObject> items = new ArrayList<>();
        for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
            items.add(catalog.itemJson(all.get(i), baseUrl));
        }
        return datasets(dataset(name, items, all.size(), nextUrl(c, offset, count, all.size())));
    }

    private JSONObject list(Call c, boolean offers) throws JSONException {
        return offers ? page(c, "offer", catalog.findOffers(c.params), 20)
                : page(c, "blogpost", catalog.findPosts(c.params), 20);
    }

    /** ro/Offer/<id,id,...> and ro/BlogPost/<id,...>: the found items in the order asked. */
    private JSONObject byIds(Call c, boolean offers, String ids) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (String id : Catalog.split(ids)) {
            JSONObject item = catalog.find((offers ? "offer/" : "feature/") + id);
            if (item == null || (offers && c.param("expired").equals("false") && catalog.isExpired(item))) continue;
            items.add(catalog.itemJson(item, baseUrl));
        }
        return datasets(dataset(offers ? "offer" : "blogpost", items, items.size(), null));
    }

    private JSONObject referenceList(Call c, String name) throws JSONException {
        JSONArray all = catalog.referenceList(name, baseUrl);
        String since = c.param("since");
        if (!since.isEmpty() && Catalog.toInt(since) >= catalog.listsUpdated) all = new JSONArray();
        int offset = Math.max(0, c.param("offset").isEmpty() ? 0 : Catalog.toInt(c.param("offset")));
        int limit = c.param("limit").isEmpty() ? Math.max(1, all.length()) : Math.max(1, Catalog.toInt(c.param("limit")));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            items.put(all.get(i));
        }
        String next = nextUrl(c, offset, limit, all.length());
        JSONArray resources = new JSONArray();
        if (next != null) resources.put(new JSONObject().put("tag", "array_next").put("url", next));
        return datasets(new JSONObject().put("name", name).put(name, items).put(name + "_found", all.length())
                .put("resources", resources));
    }

    /** item/offer/<id>/related: offers of the same top category and of the same store; posts get the hottest offers. */
    private JSONObject related(Call c, String type, String id) throws JSONException {
        JSONObject item = catalog.find(itemKey(type, id));
        JSONArray sets = new JSONArray();
        if (item.has("offer_id")) {
            addRelated(sets, "category", "More " + catalog.categoryName(catalog.topCategory(item.getInt("category_id")))
                    + " Deals", catalog.related(item, false));
            addRelated(sets, "store", "More from " + catalog.stores.get(item.getInt("vendor_id")).getString("name"),
                    catalog.related(item, true));
        } else {
            Map<String, String> q = new LinkedHashMap<>();
            q.put("promoted", "true");
            q.put("sort", "hotness");
            List<JSONObject> hot = catalog.findOffers(q);
            addRelated(sets, "popular", "Popular Deals", hot.subList(0, Math.min(6, hot.size())));
        }
        return new JSONObject().put("datasets", sets);
    }

    private void addRelated(JSONArray sets, String relation, String title, List<JSONObject> offers) throws JSONException {
        if (offers.isEmpty()) return;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject o : offers) {
            items.add(catalog.offerJson(o, baseUrl));
        }
        sets.put(dataset("offer", items, items.size(), null).put("relation", relation).put("title", title));
    }

    /** item/<type>/<id>/comments: GET lists them; POST (comment, error 0/1) adds one. */
    private JSONObject comments(Call c, String type, String id) throws JSONException {
        String key = itemKey(type, id);
        if (c.method.equals("POST")) {
            Accounts.User u = user(c);
            String text = c.param("comment");
            if (u.username.isEmpty()) throw new ApiError(400, BAD_USERNAME, "Please choose a username before commenting.");
            if (text.isEmpty()) throw new ApiError(400, BAD_INPUT, "Please enter a comment.");
            long now = System.currentTimeMillis() / 1000;
            if (flag(c, "error", 0) == 1) {
                catalog.addComment(key, u.username, u.email, text, now, false);
                return new JSONObject().put("warnings", new JSONArray().put("error_report_received_1"));
            }
            if (text.split("https?://", -1).length > 3) {
                catalog.addComment(key, u.username, u.email, text, now, false);
                return new JSONObject().put("warnings", new JSONArray().put("comment_held_as_spam_2"));
            }
            catalog.addComment(key, u.username, u.email, text, now, true);
            return commentList(key).put("comment_approved", true);
        }
        return commentList(key);
    }

    private JSONObject commentList(String key) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject r : catalog.listComments(key)) {
            list.put(new JSONObject().put("id", r.getInt("id")).put("username", r.getString("username"))
                    .put("gravatar_url", baseUrl + "images/avatar-" + md5(r.getString("email").trim().toLowerCase()) + ".png?s=80")
                    .put("comment", r.getString("comment")).put("comment_date", Catalog.formatDate(r.getLong("ts"))));
        }
        return datasets(new JSONObject().put("name", "comments").put("comments", list).put("comments_found", list.length())
                .put("resources", new JSONArray()));
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- placeholder image ----------------------------------------------------------------------

    /** A 32x32 solid-colour PNG, the colour taken from the file name. */
    static byte[] placeholderPng(String name) throws IOException {
        int size = 32;
        int rgb = name.replaceAll("-(small|medium|large|xl|xxl|maximum|original)\\.png$", "").hashCode();
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (0x60 | (rgb >> 16));
                raw[i++] = (byte) (0x60 | (rgb >> 8));
                raw[i++] = (byte) (0x60 | rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
