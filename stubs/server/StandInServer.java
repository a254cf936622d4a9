// Stand-in for the product's HTTP server (the kit's MXInterface paths on the configured server host and the
// client's AuthCodeApi/UpgradeService paths), which can't be had. A small working replacement on the JDK's HTTP
// server, bound to 127.0.0.1: accounts, networks and the mobile release come from stubs/server/data.json; state
// (tokens, SMS codes, registered users, passwords, bound phones) lives in memory and changes with the requests.
// Its login answer names no licensed modules, so licence checks in the app stay in force. Each area's endpoints
// (chat, contacts, circle, ...) are an Area in a file of their own beside this one, with their own seed data file.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    /** The data file it ships; -Dstandin.data=path points at another. */
    public static final String DATA_FILE = "stubs/server/data.json";

    private static StandInServer instance;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private JSONObject data;
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    private final List<Area> areas = new ArrayList<>();

    /** One area's endpoints, in a file of its own beside this one, with its seed data in a data file of its own. */
    public interface Area {
        /** The answer to a request of this area (a JSON-able object, a {@link Failure} or a {@link Raw}), else null. */
        Object route(Request request) throws Exception;

        /** Drops the area's state and reloads its seed data: the state a fresh server starts with. */
        default void reset() throws IOException {
        }
    }

    /** A request as an area sees it: the logged-in user is null without a valid bearer token. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;
        public final com.sun.net.httpserver.Headers headers;
        public final JSONObject user;

        Request(String method, String path, Map<String, String> params, byte[] body,
                com.sun.net.httpserver.Headers headers, JSONObject user) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.headers = headers;
            this.user = user;
        }

        public boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }
    }

    /** A non-JSON answer: status, content type, extra headers and bytes. */
    public static final class Raw {
        public final int status;
        public final String contentType;
        public final byte[] bytes;
        public final Map<String, String> headers = new HashMap<>();

        public Raw(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        // The areas' endpoints, one line an area (files of their own beside this one).
        areas.add(new ChatArea(this));
        areas.add(new KitLoginArea(this));
        areas.add(new PushArea(this));
        areas.add(new ChatPushArea(this));
        areas.add(new UploadArea(this));
        areas.add(new DriveArea(this));
        areas.add(new TodoArea(this));
        areas.add(new MailArea(this));
        areas.add(new ContactsArea(this));
        areas.add(new WebArea(this));
        areas.add(new CircleArea(this));
        areas.add(new AppCenterArea(this));
        areas.add(new CommonArea(this));
        areas.add(new HealthArea(this));
        areas.add(new ReportArea(this));
        reset();
        http.start();
    }

    /** Starts the server on 127.0.0.1:port once per process; later calls return the running one. */
    public static synchronized StandInServer start(int port) throws IOException {
        if (instance == null) {
            instance = new StandInServer(port);
        }
        return instance;
    }

    public static synchronized StandInServer get() {
        return instance;
    }

    /** The running area of a class, for areas that share state. */
    public synchronized <T extends Area> T area(Class<T> type) {
        for (Area a : areas) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    /** The data file of the server as loaded (accounts, networks); areas read and change it. */
    public synchronized JSONObject data() {
        return data;
    }

    /** The account of a user id, or null. */
    public synchronized JSONObject accountOfUser(int userId) {
        for (Object o : data.getJSONArray("accounts")) {
            if (((JSONObject) o).getIntValue("user_id") == userId) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The client settings the login answers carry; areas switch theirs on in reset(). */
    public synchronized JSONObject clientSettings() {
        if (!data.containsKey("client_settings")) {
            data.put("client_settings", new JSONObject());
        }
        return data.getJSONObject("client_settings");
    }

    /** The network preferences the login answers carry (one entry per network); areas add theirs in reset(). */
    public synchronized JSONArray networkPreferences() {
        if (!data.containsKey("network_preferences")) {
            data.put("network_preferences", new JSONArray());
        }
        return data.getJSONArray("network_preferences");
    }

    /** An area's seed data file beside data.json (stubs/server/NAME). */
    public static JSONObject seed(String name) throws IOException {
        File dir = new File(System.getProperty("standin.data", DATA_FILE)).getParentFile();
        return JSON.parseObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Reloads the data file and forgets codes: the state a fresh server starts with. Tokens already given out stay
     * valid for the accounts as they were (a test's app may still send a late request after the next test began;
     * it must not be refused into the next test's session).
     */
    public synchronized void reset() throws IOException {
        File file = new File(System.getProperty("standin.data", DATA_FILE));
        data = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        smsCodes.clear();
        for (Area a : areas) {
            a.reset();
        }
    }

    /** The last SMS code sent to a phone (no phone exists here, so a test reads it from the server). */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The account held under a login name or phone, or null. */
    public synchronized JSONObject account(String loginNameOrPhone) {
        for (Object o : data.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            if (loginNameOrPhone != null && (loginNameOrPhone.equals(a.getString("login_name"))
                    || loginNameOrPhone.equals(a.getString("phone")))) {
                return a;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(buf);
            Map<String, String> p = params(ex, buf.toByteArray());
            Object answer = null;
            synchronized (this) {
                Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), p,
                        buf.toByteArray(), ex.getRequestHeaders(), bearer(ex));
                for (Area a : areas) {
                    if (answer == null) {
                        answer = a.route(request);
                    }
                }
                if (answer == null) {
                    answer = route(request.method, request.path, p, request.user);
                }
            }
            if (answer instanceof Raw) {
                Raw raw = (Raw) answer;
                for (Map.Entry<String, String> h : raw.headers.entrySet()) {
                    ex.getResponseHeaders().set(h.getKey(), h.getValue());
                }
                if (raw.contentType != null) {
                    ex.getResponseHeaders().set("Content-Type", raw.contentType);
                }
                ex.sendResponseHeaders(raw.status, raw.bytes == null || raw.bytes.length == 0 ? -1 : raw.bytes.length);
                if (raw.bytes != null && raw.bytes.length > 0) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(raw.bytes);
                    }
                }
                ex.close();
            } else if (answer instanceof Failure) {
                Failure f = (Failure) answer;
                JSONObject errors = new JSONObject();
                errors.put("message", f.message);
                JSONObject body = new JSONObject();
                body.put("errors", errors);
                send(ex, f.status, body.toJSONString());
            } else {
                send(ex, 200, JSON.toJSONString(answer));
            }
        } catch (Exception e) {
            send(ex, 500, "");
        }
    }

    private Object route(String method, String path, Map<String, String> p, JSONObject user) {
        if ("POST".equals(method) && "/oauth2/token".equals(path)) {
            return token(p);
        }
        if ("POST".equals(method) && "/api/v1/auth_code/login/send".equals(path)) {
            return sendCode(p.get("phone"));
        }
        if ("POST".equals(method) && "/api/v1/auth_code/login".equals(path)) {
            return loginWithCode(p);
        }
        if ("POST".equals(method) && "/api/v1/registers/send_auth_code".equals(path)) {
            return account(p.get("mobile")) != null ? new Failure(400, "The phone number is already registered")
                    : sendCode(p.get("mobile"));
        }
        if ("POST".equals(method) && "/api/v1/registers".equals(path)) {
            return register(p);
        }
        if ("POST".equals(method) && "/api/v1/forget_password/send_auth_code".equals(path)) {
            return account(p.get("mobile")) == null ? new Failure(400, "The phone number is not registered")
                    : sendCode(p.get("mobile"));
        }
        if ("POST".equals(method) && "/api/v1/password/reset".equals(path)) {
            return resetPassword(p);
        }
        if ("POST".equals(method) && "/api/v1/user_infos/bind_real_name".equals(path)) {
            return bindRealName(p);
        }
        if ("GET".equals(method) && "/api/v1/mobile/update_info".equals(path)) {
            return data.getJSONObject("mobile_release");
        }
        if (user == null) {
            return new Failure(401, "Not logged in");
        }
        if ("GET".equals(method) && "/api/v1/users/current/networks".equals(path)) {
            JSONObject answer = userInfo(user);
            answer.putAll(settings());
            return answer;
        }
        if ("POST".equals(method) && "/api/v1/users/current/devices".equals(path)) {
            user.put("device", p.get("device_uuid") != null ? p.get("device_uuid") : p.get("device_code"));
            return ok("Device registered");
        }
        if ("DELETE".equals(method) && path.startsWith("/api/v1/users/current/devices/")) {
            accessTokens.values().removeIf(u -> u == user);
            refreshTokens.values().removeIf(u -> u == user);
            return ok("Logged out");
        }
        if ("POST".equals(method) && "/api/v1/auth_code/change_mobile/send".equals(path)) {
            return account(p.get("phone")) != null ? new Failure(400, "The phone number is already in use")
                    : sendCode(p.get("phone"));
        }
        if ("POST".equals(method) && "/api/v1/auth_code/change_mobile/validate_and_save".equals(path)) {
            return changePhone(user, p);
        }
        if ("POST".equals(method) && "/api/v1/users/reset_password".equals(path)) {
            if (!user.getString("password").equals(p.get("current_pwd"))) {
                return new Failure(400, "The current password is wrong");
            }
            user.put("password", p.get("new_pwd"));
            return ok("Password changed");
        }
        if ("GET".equals(method) && path.matches("/api/v1/users/\\d+")) {
            return personDetail(Integer.parseInt(path.substring("/api/v1/users/".length())));
        }
        return new Failure(404, "Not found: " + method + " " + path);
    }

    private Object token(Map<String, String> p) {
        if ("refresh_token".equals(p.get("grant_type"))) {
            JSONObject user = refreshTokens.remove(p.get("refresh_token"));
            return user == null ? new Failure(400, "Invalid refresh token") : tokenAnswer(user);
        }
        JSONObject user = account(p.get("login_name"));
        String password = decrypt(p.get("nonce"), p.get("password"));
        if (user == null || password == null || !password.equals(user.getString("password"))) {
            return new Failure(400, "Incorrect login name or password");
        }
        return tokenAnswer(user);
    }

    private Object loginWithCode(Map<String, String> p) {
        String phone = p.get("phone");
        if (!codeMatches(phone, p.get("auth_code"))) {
            return new Failure(400, "The verification code is wrong");
        }
        JSONObject user = account(phone);
        if (user == null && "true".equals(p.get("include_register"))) {
            user = newAccount(phone, null);
        }
        return user == null ? new Failure(400, "The phone number is not registered") : tokenAnswer(user);
    }

    private Object register(Map<String, String> p) {
        String phone = p.get("mobile");
        if (account(phone) != null) {
            return new Failure(400, "The phone number is already registered");
        }
        if (!codeMatches(phone, p.get("auth_code"))) {
            return new Failure(400, "The verification code is wrong");
        }
        newAccount(phone, p.get("password"));
        return ok("Registered");
    }

    private Object resetPassword(Map<String, String> p) {
        JSONObject user = account(p.get("phone"));
        if (user == null) {
            return new Failure(400, "The phone number is not registered");
        }
        if (!codeMatches(p.get("phone"), p.get("auth_code"))) {
            return new Failure(400, "The verification code is wrong");
        }
        String password = decrypt(p.get("nonce"), p.get("password"));
        if (password == null) {
            return new Failure(400, "The password can't be read");
        }
        user.put("password", password);
        return ok("Password reset");
    }

    private Object bindRealName(Map<String, String> p) {
        JSONObject user = account(p.get("phone"));
        if (user == null) {
            return new Failure(400, "The phone number is not registered");
        }
        user.put("name", p.get("real_name"));
        user.put("id_number_type", Integer.parseInt(p.get("id_number_type")));
        user.put("id_number", p.get("id_number"));
        user.put("bind_id_number", true);
        return ok("Real name bound");
    }

    private Object changePhone(JSONObject user, Map<String, String> p) {
        String phone = p.get("phone");
        if (!codeMatches(phone, p.get("auth_code"))) {
            return new Failure(400, "The verification code is wrong");
        }
        if ("true".equals(p.get("change_login_name")) && user.getString("login_name").equals(user.getString("phone"))) {
            user.put("login_name", phone);
        }
        user.put("phone", phone);
        return ok("Phone changed");
    }

    private Object personDetail(int userId) {
        for (Object o : data.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            if (a.getIntValue("user_id") == userId) {
                JSONObject person = identity(a);
                person.put("id_number_type", a.getIntValue("id_number_type"));
                JSONArray show = new JSONArray();
                show.add(showItem("name", "Name", a.getString("name")));
                show.add(showItem("cellvoice1", "Mobile", a.getString("phone")));
                show.add(showItem("id_number", "ID number", a.getString("id_number")));
                show.add(showItem("email", "Email", a.getString("email")));
                person.put("user_show", show);
                return person;
            }
        }
        return new Failure(404, "No such user");
    }

    private JSONObject showItem(String column, String name, String value) {
        JSONObject item = new JSONObject();
        item.put("column", column);
        item.put("name", name);
        item.put("value", value);
        return item;
    }

    public JSONObject newAccount(String phone, String password) {
        JSONArray accounts = data.getJSONArray("accounts");
        int next = 1;
        for (Object o : accounts) {
            next = Math.max(next, ((JSONObject) o).getIntValue("account_id") + 1);
        }
        JSONObject a = new JSONObject();
        a.put("account_id", next);
        a.put("user_id", 100 + next);
        a.put("login_name", phone);
        a.put("phone", phone);
        a.put("password", password);
        a.put("name", phone);
        a.put("network_id", data.getJSONArray("networks").getJSONObject(0).getIntValue("id"));
        a.put("bind_id_number", false);
        accounts.add(a);
        return a;
    }

    public Object sendCode(String phone) {
        if (phone == null || phone.isEmpty()) {
            return new Failure(400, "A phone number is needed");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return ok("The verification code has been sent");
    }

    public boolean codeMatches(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone)) && smsCodes.remove(phone) != null;
    }

    public JSONObject tokenAnswer(JSONObject user) {
        JSONObject t = new JSONObject();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        t.put("access_token", access);
        t.put("token_type", "bearer");
        // Nothing here checks a token's age. An access token stays valid until a logout of its
        // account removes it, even though expires_in says 7200 seconds, which OAuth 2.0 defines as
        // the access token's lifetime.
        t.put("expires_in", 7200);
        t.put("refresh_token", refresh);
        t.put("mqtt_password", UUID.randomUUID().toString());
        area(PushArea.class).loginFields(user, t);
        t.put("user_info", userInfo(user));
        t.put("ext_param", user.get("ext_param"));
        t.putAll(settings());
        return t;
    }

    private JSONObject settings() {
        JSONObject s = new JSONObject();
        s.put("client_settings", clientSettings());
        s.put("network_preferences", networkPreferences());
        return s;
    }

    public JSONObject userInfo(JSONObject a) {
        JSONObject info = new JSONObject();
        info.put("account_id", a.getIntValue("account_id"));
        info.put("login_name", a.getString("login_name"));
        info.put("email", a.getString("email"));
        info.put("bind_id_number", a.getBooleanValue("bind_id_number"));
        area(PushArea.class).pushFields(a, info);
        JSONArray users = new JSONArray();
        users.add(identity(a));
        users.addAll(area(CommonArea.class).joinedIdentities(a));
        info.put("users", users);
        return info;
    }

    public JSONObject identity(JSONObject a) {
        JSONObject network = null;
        for (Object o : data.getJSONArray("networks")) {
            if (((JSONObject) o).getIntValue("id") == a.getIntValue("network_id")) {
                network = (JSONObject) o;
            }
        }
        JSONObject u = new JSONObject();
        u.put("id", a.getIntValue("user_id"));
        u.put("name", a.getString("name"));
        u.put("network_id", network.getIntValue("id"));
        u.put("network_name", network.getString("name"));
        u.put("network_unique_name", network.getString("unique_name"));
        u.put("home_user", true);
        u.put("type", "user");
        u.put("avatar_url", "");
        u.put("dept_name", a.getString("dept_name"));
        u.put("title", a.getString("title"));
        u.put("email", a.getString("email"));
        u.put("cellvoice1", a.getString("phone"));
        u.put("id_number", a.getString("id_number"));
        u.put("joined_groups", a.containsKey("joined_groups") ? a.getJSONArray("joined_groups") : new JSONArray());
        u.put("following_feed_unseen_count", a.getIntValue("following_feed_unseen_count"));
        JSONArray domains = new JSONArray();
        for (int id : area(AppCenterArea.class).joinedDomains(a.getIntValue("user_id"))) {
            domains.add(area(AppCenterArea.class).domain(id));
        }
        u.put("joined_domains", domains);
        return u;
    }

    public JSONObject ok(String desc) {
        JSONObject answer = new JSONObject();
        answer.put("status", 200);
        answer.put("desc", desc);
        return answer;
    }

    /** The password the client sends: AES (ECB, PKCS5) under the nonce as key, Base64. Null when unreadable. */
    public static String decrypt(String nonce, String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(nonce.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
    }

    private static Map<String, String> params(HttpExchange ex, byte[] raw) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && !type.startsWith("application/x-www-form-urlencoded") && !type.startsWith("application/json")
                && !type.startsWith("text/")) {
            return p;
        }
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, Object> e : JSON.parseObject(body).entrySet()) {
                p.put(e.getKey(), String.valueOf(e.getValue()));
            }
        } else {
            form(body, p);
        }
        return p;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** An error answer: the status and {"errors": {"message": ...}}, as the app parses it. */
    public static class Failure {
        final int status;
        final String message;

        public Failure(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }
}
