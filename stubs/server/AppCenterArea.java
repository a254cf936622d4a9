// Stand-in server: the app center's endpoints (the catalogue, each user's added apps, categories, plug-in packages
// and their upgrade infos, SSO tokens, launch analysis, the banner, pending requests), news and discovery (with the
// articles' pages), and domains. Seed data in
// appcenter.json; what users add, remove, join and leave lives in memory.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppCenterArea implements StandInServer.Area {

    private final StandInServer server;

    private JSONObject seed;

    /** Added app and category oids by user id. */
    final Map<Integer, Set<Integer>> added = new HashMap<>();

    /** Joined domain ids by user id. */
    final Map<Integer, Set<Integer>> joinedDomains = new HashMap<>();

    /** SSO tokens made, by app id. */
    final Map<String, String> ssoTokens = new HashMap<>();

    /** Launches logged through the analysis endpoint (app oids), oldest first. */
    final List<Integer> launches = new ArrayList<>();

    /** The answer given to each pending request (approved or rejected), by request id. */
    final Map<Integer, String> pendingAnswers = new HashMap<>();

    /** Apps whose newest package is not released yet: the server offers their previous one. */
    final Set<String> withheld = new java.util.HashSet<>();

    /** Package downloads served (app id/version code, or app id/from-to.patch), oldest first. */
    final List<String> downloads = new ArrayList<>();

    AppCenterArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        seed = StandInServer.seed("appcenter.json");
        added.clear();
        JSONObject a = seed.getJSONObject("added");
        for (String user : a.keySet()) {
            added.put(Integer.parseInt(user), new LinkedHashSet<>(a.getJSONArray(user).toJavaList(Integer.class)));
        }
        joinedDomains.clear();
        JSONObject d = seed.getJSONObject("joined_domains");
        for (String user : d.keySet()) {
            joinedDomains.put(Integer.parseInt(user), new LinkedHashSet<>(d.getJSONArray(user).toJavaList(Integer.class)));
        }
        ssoTokens.clear();
        pendingAnswers.clear();
        withheld.clear();
        launches.clear();
        downloads.clear();
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        String path = r.path;
        if (r.method.equals("GET") && path.startsWith("/news/")) {
            return articlePage(path);
        }
        if (!path.startsWith("/api/v1/apps/") && !path.startsWith("/api/v2/news/") && !path.startsWith("/api/v1/domains/")
                && !path.equals("/api/v1/oauth/sso_token") && !path.equals("/api/v1/analysis")
                && !path.equals("/api/v1/ocus/image_slider") && !path.startsWith("/api/v1/pendings/")) {
            return null;
        }
        if (r.is("GET", "/api/v1/apps/noauth_update_info_list")) {
            return updateInfos(r.params.get("app_list"));
        }
        if (r.method.equals("GET") && path.matches("/api/v1/apps/[^/]+/packages/\\d+\\.zip")) {
            String appId = path.split("/")[4];
            int versionCode = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            if (version(appId, versionCode) == null) {
                return new StandInServer.Failure(404, "No such package");
            }
            downloads.add(appId + "/" + versionCode);
            return new StandInServer.Raw(200, "application/zip", pack(appId, versionCode));
        }
        if (r.method.equals("GET") && path.matches("/api/v1/apps/[^/]+/patches/\\d+-\\d+\\.patch")) {
            String appId = path.split("/")[4];
            String[] fromTo = path.substring(path.lastIndexOf('/') + 1, path.length() - 6).split("-");
            int from = Integer.parseInt(fromTo[0]);
            int to = Integer.parseInt(fromTo[1]);
            if (version(appId, from) == null || version(appId, to) == null) {
                return new StandInServer.Failure(404, "No such patch");
            }
            downloads.add(appId + "/" + from + "-" + to + ".patch");
            return new StandInServer.Raw(200, "application/octet-stream", patch(appId, from, to));
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int userId = r.user.getIntValue("user_id");
        if (path.startsWith("/api/v1/apps/")) {
            return apps(r, userId);
        }
        if (path.startsWith("/api/v2/news/")) {
            return news(r);
        }
        if (path.startsWith("/api/v1/domains/")) {
            return domains(r, userId);
        }
        if (r.is("POST", "/api/v1/oauth/sso_token")) {
            if (app(r.params.get("app_id")) == null) {
                return new StandInServer.Failure(404, "No such app");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            ssoTokens.put(r.params.get("app_id"), token);
            JSONObject answer = new JSONObject();
            answer.put("sso_token", token);
            return answer;
        }
        if (r.method.equals("POST") && path.matches("/api/v1/pendings/requests/\\d+/(approve|reject)")) {
            return answerPending(Integer.parseInt(path.split("/")[5]), path.endsWith("approve") ? "approved" : "rejected", userId);
        }
        if (r.is("GET", "/api/v1/analysis")) {
            launches.add(Integer.parseInt(r.params.get("tid")));
            return new JSONObject();
        }
        if (r.is("GET", "/api/v1/ocus/image_slider")) {
            JSONObject answer = new JSONObject();
            answer.put("last_timestamps", "0");
            answer.put("data", new JSONArray());
            return answer;
        }
        return null;
    }

    // ---- the app center

    private Object apps(StandInServer.Request r, int userId) throws Exception {
        String path = r.path;
        Set<Integer> mine = added.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        if (r.is("GET", "/api/v1/apps/added")) {
            return addedApps(userId);
        }
        if (r.is("POST", "/api/v1/apps/added")) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (String token : r.params.getOrDefault("app_id", "").split(",")) {
                JSONObject app = app(token.trim());
                if (app != null) {
                    ids.add(app.getIntValue("id"));
                    for (Object category : app.getJSONArray("categories") == null ? new JSONArray() : app.getJSONArray("categories")) {
                        ids.add(Integer.parseInt((String) category));
                    }
                } else if (!token.trim().isEmpty()) {
                    return new StandInServer.Failure(404, "No such app: " + token);
                }
            }
            if ("true".equals(r.params.get("full"))) {
                mine.clear();
            }
            mine.addAll(ids);
            JSONObject answer = server.ok("Apps added");
            String[] added = r.params.getOrDefault("app_id", "").split(",");
            if (added.length == 1 && app(added[0].trim()) != null) {
                // One app added (the host API's subscribe): the answer carries it.
                answer.put("app", app(added[0].trim()));
            }
            return answer;
        }
        if (r.method.equals("DELETE") && path.startsWith("/api/v1/apps/added/")) {
            String list = URLDecoder.decode(path.substring("/api/v1/apps/added/".length()), "UTF-8");
            for (String token : list.split(",")) {
                JSONObject app = app(token.trim());
                if (app == null) {
                    return new StandInServer.Failure(404, "No such app: " + token);
                }
                mine.remove(app.getIntValue("id"));
            }
            return server.ok("Apps removed");
        }
        if (r.is("GET", "/api/v1/apps/full")) {
            JSONObject answer = new JSONObject();
            JSONArray addedOids = new JSONArray();
            JSONArray apps = new JSONArray();
            JSONArray categories = new JSONArray();
            for (JSONObject app : all()) {
                if (mine.contains(app.getIntValue("id"))) {
                    addedOids.add(String.valueOf(app.getIntValue("id")));
                }
                (app.getIntValue("type") == 0 ? categories : apps).add(app);
            }
            answer.put("added", addedOids);
            answer.put("apps", apps);
            answer.put("categories", categories);
            return answer;
        }
        if (r.is("GET", "/api/v1/apps/to_be_added")) {
            JSONArray answer = new JSONArray();
            for (JSONObject app : all()) {
                if (app.getIntValue("type") != 0 && !mine.contains(app.getIntValue("id"))) {
                    answer.add(app);
                }
            }
            return answer;
        }
        if (r.is("GET", "/api/v1/apps/update_info_list")) {
            return updateInfos(r.params.get("app_list"));
        }
        if (r.method.equals("GET") && path.startsWith("/api/v1/apps/app/")) {
            JSONObject app = app(path.substring("/api/v1/apps/app/".length()));
            return app == null ? new StandInServer.Failure(404, "No such app") : app;
        }
        if (r.method.equals("GET") && path.matches("/api/v1/apps/[^/]+/apps")) {
            JSONObject category = app(path.split("/")[4]);
            if (category == null || category.getIntValue("type") != 0) {
                return new StandInServer.Failure(404, "No such category");
            }
            JSONArray answer = new JSONArray();
            for (Object child : category.getJSONArray("apps")) {
                answer.add(app((String) child));
            }
            return answer;
        }
        if (r.method.equals("GET") && path.matches("/api/v1/apps/[^/]+/upgrade_info")) {
            String from = r.params.get("version_code");
            JSONObject info = upgradeInfo(path.split("/")[4], from == null ? 0 : Integer.parseInt(from));
            return info == null ? new JSONObject() : info;
        }
        return new StandInServer.Failure(404, "Not found: " + r.method + " " + path);
    }

    /** The apps and categories a user has added, as the added-apps list answers them. */
    JSONArray addedApps(int userId) {
        Set<Integer> mine = added.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        JSONArray answer = new JSONArray();
        for (JSONObject app : all()) {
            if (app.getIntValue("type") == 0) {
                JSONObject category = app.clone();
                JSONArray children = new JSONArray();
                for (Object child : app.getJSONArray("apps")) {
                    if (mine.contains(Integer.parseInt((String) child))) {
                        children.add(child);
                    }
                }
                category.put("apps", children);
                if (!children.isEmpty() || mine.contains(app.getIntValue("id"))) {
                    answer.add(category);
                }
            } else if (mine.contains(app.getIntValue("id"))) {
                answer.add(app);
            }
        }
        return answer;
    }

    private List<JSONObject> all() {
        List<JSONObject> apps = new ArrayList<>();
        for (Object o : seed.getJSONArray("apps")) {
            JSONObject app = ((JSONObject) o).clone();
            app.put("network_id", 1);
            app.putIfAbsent("avatar_url", "");
            if (app.getIntValue("type") != 0) {
                JSONObject p = published(app.getString("app_id"));
                if (p != null) {
                    app.put("version", p.getString("version"));
                    app.put("version_code", p.getIntValue("version_code"));
                    app.put("max_version_size", String.valueOf(pack(app.getString("app_id"), p.getIntValue("version_code")).length));
                }
            }
            apps.add(app);
        }
        return apps;
    }

    /** An app or category by app id or oid. */
    JSONObject app(String appIdOrOid) {
        for (JSONObject app : all()) {
            if (app.getString("app_id").equals(appIdOrOid) || String.valueOf(app.getIntValue("id")).equals(appIdOrOid)) {
                return app;
            }
        }
        return null;
    }

    /** The package of an app's version (newest or previous), or null. */
    private JSONObject version(String appId, int versionCode) {
        JSONObject p = seed.getJSONObject("packages").getJSONObject(appId);
        if (p == null) {
            return null;
        }
        if (p.getIntValue("version_code") == versionCode) {
            return p;
        }
        JSONObject previous = p.getJSONObject("previous");
        return previous != null && previous.getIntValue("version_code") == versionCode ? previous : null;
    }

    /** The package the server offers for an app: its newest, or its previous while the newest is withheld. */
    private JSONObject published(String appId) {
        JSONObject p = seed.getJSONObject("packages").getJSONObject(appId);
        if (p != null && withheld.contains(appId) && p.getJSONObject("previous") != null) {
            return p.getJSONObject("previous");
        }
        return p;
    }

    /**
     * The upgrade info of the package the server offers, or null when it has none; to a client holding the
     * previous version it also offers a bsdiff patch from that version (smart upgrade).
     */
    private JSONObject upgradeInfo(String appId, int fromVersion) {
        JSONObject p = published(appId);
        JSONObject app = app(appId);
        if (p == null || app == null) {
            return null;
        }
        int versionCode = p.getIntValue("version_code");
        byte[] zip = pack(appId, versionCode);
        JSONObject info = new JSONObject();
        info.put("app_id", appId);
        info.put("app_name", app.getString("name"));
        info.put("version", p.getString("version"));
        info.put("version_code", p.getIntValue("version_code"));
        info.put("description", app.getString("description"));
        info.put("created_at", "2026-12-01T08:00:00Z");
        info.put("size", zip.length);
        info.put("fingerprint", md5(zip));
        info.put("upgrade_url", "/api/v1/apps/" + appId + "/packages/" + versionCode + ".zip");
        info.put("mandatory_upgrade", false);
        if (fromVersion > 0 && fromVersion < versionCode && version(appId, fromVersion) != null) {
            info.put("smart_url", "/api/v1/apps/" + appId + "/patches/" + fromVersion + "-" + versionCode + ".patch");
            info.put("smart_size", patch(appId, fromVersion, versionCode).length);
        }
        return info;
    }

    /** The infos of the listed apps ([{app_id, version_code}]) whose package is newer than the version given. */
    private JSONArray updateInfos(String appList) {
        JSONArray answer = new JSONArray();
        if (appList == null) {
            return answer;
        }
        for (Object o : JSON.parseArray(appList)) {
            JSONObject asked = (JSONObject) o;
            JSONObject info = upgradeInfo(asked.getString("app_id"), asked.getIntValue("version_code"));
            if (info != null && info.getIntValue("version_code") > asked.getIntValue("version_code")) {
                answer.add(info);
            }
        }
        return answer;
    }

    /** A bsdiff patch turning an app's package of one version into that of another. */
    private byte[] patch(String appId, int from, int to) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            io.sigpipe.jbsdiff.Diff.diff(pack(appId, from), pack(appId, to), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plug-in's package of a version: its plugin.properties and files, zipped (the same bytes each time). */
    byte[] pack(String appId, int versionCode) {
        String type = seed.getJSONObject("packages").getJSONObject(appId).getString("type");
        JSONObject p = version(appId, versionCode);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                Map<String, String> files = new java.util.TreeMap<>();
                files.put("plugin.properties", "type=" + type + "\nversion_code=" + p.getIntValue("version_code")
                        + "\nversion_name=" + p.getString("version") + "\n");
                for (String name : p.getJSONObject("files").keySet()) {
                    files.put(name, p.getJSONObject("files").getString(name));
                }
                for (Map.Entry<String, String> f : files.entrySet()) {
                    ZipEntry entry = new ZipEntry(appId + "/" + f.getKey());
                    entry.setTime(0);
                    zip.putNextEntry(entry);
                    zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A pending request (asking to join a group) answered by its approver, once. */
    private Object answerPending(int id, String answer, int userId) {
        for (Object o : seed.getJSONArray("pendings")) {
            JSONObject request = (JSONObject) o;
            if (request.getIntValue("id") != id) {
                continue;
            }
            if (request.getIntValue("approver") != userId) {
                return new StandInServer.Failure(403, "Not your request to answer");
            }
            if (pendingAnswers.containsKey(id)) {
                return new StandInServer.Failure(422, "This request was already " + pendingAnswers.get(id));
            }
            pendingAnswers.put(id, answer);
            return server.ok(answer);
        }
        return new StandInServer.Failure(404, "No such request");
    }

    // ---- news and discovery

    private Object news(StandInServer.Request r) {
        Map<String, String> p = r.params;
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit"))
                : p.containsKey("size") ? Integer.parseInt(p.get("size")) : 20;
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0;
        JSONObject data = new JSONObject();
        if (r.is("GET", "/api/v2/news/newApi") || r.is("GET", "/api/v2/news/home")) {
            String qid = p.getOrDefault("qid", "News");
            JSONArray categories = seed.getJSONObject("news").getJSONArray(qid.contains("|") ? qid.substring(0, qid.indexOf('|')) : qid);
            if (categories == null) {
                return new StandInServer.Failure(404, "No such news group");
            }
            if (p.get("cate") == null && p.get("q") == null) {
                data.put("categories", categories);
            } else {
                List<JSONObject> found = new ArrayList<>();
                for (Object o : seed.getJSONArray("articles")) {
                    JSONObject a = (JSONObject) o;
                    boolean inGroup = false;
                    for (Object c : categories) {
                        inGroup |= ((JSONObject) c).getIntValue("id") == a.getIntValue("cate");
                    }
                    if (inGroup && (p.get("cate") == null || p.get("cate").equals(a.getString("cate")))
                            && (p.get("q") == null || a.getString("title").toLowerCase().contains(p.get("q").toLowerCase()))) {
                        found.add(article(a));
                    }
                }
                data.put("articles", page(found, page, limit));
                JSONArray carousel = p.get("cate") == null ? null : seed.getJSONObject("carousel").getJSONArray(p.get("cate"));
                data.put("carousel_figures", carousel == null ? new JSONArray() : carousel);
            }
        } else if (r.is("GET", "/api/v2/news/newContentList")) {
            List<JSONObject> found = new ArrayList<>();
            for (Object o : seed.getJSONArray("articles")) {
                JSONObject a = (JSONObject) o;
                if (p.get("channelId") == null || p.get("channelId").equals(a.getString("channel"))) {
                    found.add(article(a));
                }
            }
            if (p.get("channelId") == null) {
                found.sort((x, y) -> y.getIntValue("reading") - x.getIntValue("reading"));
            }
            JSONObject answer = new JSONObject();
            answer.put("data", page(found, page, limit));
            return answer;
        } else if (r.is("GET", "/api/v2/news/newChannelList")) {
            data.put("channels", seed.getJSONArray("channels"));
        } else {
            return new StandInServer.Failure(404, "Not found: " + r.method + " " + r.path);
        }
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        return answer;
    }

    private static JSONObject article(JSONObject a) {
        JSONObject out = a.clone();
        out.put("pic_url", "");
        out.put("pic_urls", new JSONArray());
        out.put("article_type", "0");
        return out;
    }

    /** An article's page (its URL's path): its title and content. */
    private Object articlePage(String path) {
        for (Object o : seed.getJSONArray("articles")) {
            JSONObject a = (JSONObject) o;
            if (a.getString("url").endsWith(path)) {
                String html = "<html><head><title>" + a.getString("title") + "</title></head><body><h1>" + a.getString("title")
                        + "</h1><p>" + a.getString("content") + "</p></body></html>";
                return new StandInServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new StandInServer.Failure(404, "No such article");
    }

    /** One page of a list; pages count from 1 (page 0, where the news plug-in starts, is the first page too). */
    private static JSONArray page(List<JSONObject> list, int page, int limit) {
        JSONArray out = new JSONArray();
        int from = Math.max(page - 1, 0) * limit;
        for (int i = from; i < Math.min(list.size(), from + limit); i++) {
            out.add(list.get(i));
        }
        return out;
    }

    // ---- domains

    private Object domains(StandInServer.Request r, int userId) {
        Set<Integer> joined = joinedDomains.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        JSONArray answer = new JSONArray();
        if (r.is("GET", "/api/v1/domains/joined_domains")) {
            for (Object o : seed.getJSONArray("domains")) {
                if (joined.contains(((JSONObject) o).getIntValue("id"))) {
                    answer.add(domain((JSONObject) o));
                }
            }
            return answer;
        }
        if (r.is("GET", "/api/v1/domains/recommend") || r.is("GET", "/api/v1/domains/search")) {
            String keyword = r.params.get("keyword");
            for (Object o : seed.getJSONArray("domains")) {
                JSONObject d = (JSONObject) o;
                boolean match = keyword == null ? d.getBooleanValue("recommend")
                        : d.getString("name").toLowerCase().contains(keyword.toLowerCase());
                if (match && !joined.contains(d.getIntValue("id"))) {
                    answer.add(domain(d));
                }
            }
            return answer;
        }
        if (r.is("POST", "/api/v1/domains/join_domain") || r.is("POST", "/api/v1/domains/leave_domain")) {
            int id;
            try {
                id = Integer.parseInt(r.params.get("domain_id"));
            } catch (Exception e) {
                return new StandInServer.Failure(400, "A domain is needed");
            }
            if (domain(id) == null) {
                return new StandInServer.Failure(404, "No such domain");
            }
            if (r.path.endsWith("join_domain")) {
                joined.add(id);
                return server.ok("Joined");
            }
            if (!joined.remove(id)) {
                return new StandInServer.Failure(400, "Not a member of this domain");
            }
            return server.ok("Left");
        }
        return new StandInServer.Failure(404, "Not found: " + r.method + " " + r.path);
    }

    JSONObject domain(int id) {
        for (Object o : seed.getJSONArray("domains")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                return domain((JSONObject) o);
            }
        }
        return null;
    }

    private static JSONObject domain(JSONObject d) {
        JSONObject out = new JSONObject();
        out.put("id", d.getIntValue("id"));
        out.put("name", d.getString("name"));
        out.put("description", d.getString("description"));
        out.put("network_id", 1);
        out.put("domain_type", "normal");
        out.put("can_exit", true);
        out.put("photo_url", "");
        return out;
    }

    /** The ids of the domains a user has joined. */
    public Set<Integer> joinedDomains(int userId) {
        return joinedDomains.getOrDefault(userId, new LinkedHashSet<>());
    }

    /** The oids of the apps whose launches were logged, oldest first. */
    public List<Integer> launches() {
        return launches;
    }

    /** The plug-in packages downloaded (app id/version code), oldest first. */
    public List<String> downloads() {
        return downloads;
    }

    /** The answer given to a pending request (approved or rejected), or null while it waits. */
    public String pendingAnswer(int id) {
        return pendingAnswers.get(id);
    }

    /** Holds back (or, with false, releases) an app's newest package: the server offers the previous one meanwhile. */
    public void withhold(String appId, boolean held) {
        if (held) {
            withheld.add(appId);
        } else {
            withheld.remove(appId);
        }
    }

    /** The SSO token last made for an app, or null. */
    public String ssoToken(String appId) {
        return ssoTokens.get(appId);
    }

    /** The oids of the apps and categories a user has added. */
    public Set<Integer> added(int userId) {
        return added.getOrDefault(userId, new LinkedHashSet<>());
    }
}
