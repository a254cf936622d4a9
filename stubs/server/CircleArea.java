// Stand-in server: the work circle's endpoints (circles and their members, posts and replies, likes, favourites,
// polls, tasks and events as the posts' own modules, topics, reports, search), with its seed data in circle.json.
// A user's circles are handed to the login answer through the account's "joined_groups".
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps circles, topics, files, posts and reports in memory lists, which reset fills from
 * circle.json. A seeded reply takes its parent's thread_id, so in the seed a parent has to come
 * before its replies. New circles, posts, topics and task items all draw ids from one counter that
 * starts at 1000. route answers null for any path it does not claim and refuses users who are not
 * logged in. It then hands the request to handlers, whose answers are built by item, module and
 * feed. Each handler that changes a circle ends with syncJoinedGroups, which rewrites every
 * account's joined_groups.
 */
public class CircleArea implements StandInServer.Area {

    private final StandInServer server;

    public final List<JSONObject> groups = new ArrayList<>();
    public final List<JSONObject> topics = new ArrayList<>();
    public final List<JSONObject> files = new ArrayList<>();
    /** Posts and replies, oldest first; a deleted one is taken out. */
    public final List<JSONObject> messages = new ArrayList<>();
    public final List<JSONObject> reports = new ArrayList<>();
    private JSONArray reasons;
    private int nextId;

    CircleArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws java.io.IOException {
        JSONObject seed = StandInServer.seed("circle.json");
        groups.clear();
        topics.clear();
        files.clear();
        messages.clear();
        reports.clear();
        nextId = 1000;
        for (Object o : seed.getJSONArray("groups")) {
            groups.add((JSONObject) o);
        }
        for (Object o : seed.getJSONArray("topics")) {
            topics.add((JSONObject) o);
        }
        for (Object o : seed.getJSONArray("files")) {
            files.add((JSONObject) o);
        }
        reasons = seed.getJSONArray("report_reasons");
        for (Object o : seed.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            JSONObject replied = m.containsKey("replied_to_id") ? message(m.getIntValue("replied_to_id")) : null;
            m.put("thread_id", replied == null ? m.getIntValue("id") : replied.getIntValue("thread_id"));
            messages.add(m);
        }
        syncJoinedGroups();
        JSONObject settings = server.data().getJSONObject("client_settings");
        if (settings == null) {
            settings = new JSONObject();
            server.data().put("client_settings", settings);
        }
        settings.putAll(seed.getJSONObject("client_settings"));
    }

    // ---- state helpers ----

    /** The newest post or reply. */
    public JSONObject newest() {
        return messages.get(messages.size() - 1);
    }

    public JSONObject group(int id) {
        for (JSONObject g : groups) {
            if (g.getIntValue("id") == id) {
                return g;
            }
        }
        return null;
    }

    public JSONObject message(int id) {
        for (JSONObject m : messages) {
            if (m.getIntValue("id") == id) {
                return m;
            }
        }
        return null;
    }

    public JSONObject topic(int id) {
        for (JSONObject t : topics) {
            if (t.getIntValue("id") == id) {
                return t;
            }
        }
        return null;
    }

    /** Whether the user is a member of the circle. */
    public boolean isMember(JSONObject group, int userId) {
        return group.getJSONArray("members").contains(userId);
    }

    /** Each account's circles as the login answer hands them on (read by StandInServer.identity). */
    void syncJoinedGroups() {
        for (Object o : server.data().getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            JSONArray joined = new JSONArray();
            for (JSONObject g : groups) {
                if (isMember(g, a.getIntValue("user_id"))) {
                    joined.add(groupJson(g, a.getIntValue("user_id")));
                }
            }
            a.put("joined_groups", joined);
        }
    }

    JSONObject groupJson(JSONObject g, int userId) {
        JSONObject j = new JSONObject();
        j.put("id", g.getIntValue("id"));
        j.put("type", "group");
        j.put("name", g.getString("name"));
        j.put("public", g.getBooleanValue("public"));
        j.put("main", g.getBooleanValue("main"));
        j.put("admin", g.getIntValue("creator") == userId);
        j.put("free_leave", !g.getBooleanValue("main"));
        j.put("members_count", g.getJSONArray("members").size());
        j.put("has_joined", String.valueOf(isMember(g, userId)));
        j.put("avatar_url", "");
        j.put("limit_post", false);
        j.put("can_post_user_ids", new JSONArray());
        j.put("display_order", g.getIntValue("id"));
        return j;
    }

    private String now() {
        return java.time.OffsetDateTime.now().withNano(0).toString();
    }

    /** All values of a form or query key (attached[], topic[]), in order. */
    static List<String> all(StandInServer.Request r, String key) {
        List<String> out = new ArrayList<>();
        String type = r.headers.getFirst("Content-Type");
        String body = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? new String(r.body, StandardCharsets.UTF_8) : "";
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                out.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (out.isEmpty() && r.params.containsKey(key)) {
            out.add(r.params.get(key));
        }
        return out;
    }

    // ---- answers in the form the client parses ----

    private JSONObject userRef(int userId) {
        JSONObject a = server.accountOfUser(userId);
        a = a == null ? server.area(ContactsArea.class).person(userId) : a;
        JSONObject u = new JSONObject();
        u.put("type", "user");
        u.put("id", userId);
        u.put("name", a == null ? String.valueOf(userId) : a.getString("name"));
        u.put("login_name", a == null ? null : a.getString("login_name"));
        u.put("avatar_url", "");
        return u;
    }

    private JSONObject attribute(JSONArray ids, int userId) {
        JSONObject a = new JSONObject();
        a.put("count", ids == null ? 0 : ids.size());
        JSONArray list = new JSONArray();
        if (ids != null) {
            for (Object id : ids) {
                list.add(String.valueOf(id));
            }
        }
        a.put("ids", list);
        return a;
    }

    private JSONArray ids(JSONObject m, String key) {
        JSONArray a = m.getJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            m.put(key, a);
        }
        return a;
    }

    /** A post's module (poll, task, event) as the client's attachment beans read it, for the user asking. */
    JSONObject module(JSONObject m, int userId) {
        JSONObject story = m.getJSONObject("story");
        String app = m.getString("app_type");
        JSONObject j = new JSONObject();
        j.put("type", "mmodule");
        j.put("id", m.getIntValue("id"));
        j.put("api_url", "/api/v1/mmodules/" + m.getIntValue("id"));
        j.put("title", story.getString("title"));
        j.put("group_id", m.getIntValue("group_id"));
        j.put("thread_id", m.getIntValue("thread_id"));
        j.put("created_by_id", m.getIntValue("sender_id"));
        j.put("created_at", m.getString("created_at"));
        if ("poll".equals(app)) {
            JSONObject votes = story.getJSONObject("votes");
            if (votes == null) {
                votes = new JSONObject();
                story.put("votes", votes);
            }
            JSONArray options = new JSONArray();
            JSONArray names = story.getJSONArray("options");
            for (int i = 0; i < names.size(); i++) {
                int count = 0;
                for (Object v : votes.values()) {
                    if (((JSONArray) v).contains(i)) {
                        count++;
                    }
                }
                JSONObject option = new JSONObject();
                option.put("index", i);
                option.put("name", names.getString(i));
                option.put("users_count", count);
                options.add(option);
            }
            j.put("options", options);
            j.put("users_voted", votes.size());
            JSONArray mine = votes.getJSONArray(String.valueOf(userId));
            j.put("has_voted", mine != null);
            if (mine != null) {
                StringBuilder s = new StringBuilder();
                for (Object i : mine) {
                    s.append(s.length() > 0 ? "," : "").append(i);
                }
                j.put("select_index", s.toString());
            }
            for (String k : new String[]{"min_option_quantity", "max_option_quantity", "can_modify", "see_result",
                    "start_date", "end_date"}) {
                j.put(k, story.get(k));
            }
        } else if ("mini_task".equals(app)) {
            JSONArray items = new JSONArray();
            JSONArray check = story.getJSONArray("check_items");
            int done = 0;
            for (int i = 0; i < check.size(); i++) {
                JSONObject c = check.getJSONObject(i);
                if (!c.containsKey("id")) {
                    c.put("id", m.getIntValue("id") * 100 + i + 1);
                }
                boolean checked = "true".equals(c.getString("checked"));
                done += checked ? 1 : 0;
                JSONObject item = new JSONObject();
                item.put("id", c.getIntValue("id"));
                item.put("number", i + 1);
                item.put("content", c.getString("content"));
                item.put("assignee_id", c.getString("assignee_id"));
                item.put("due_date", c.getString("due_date"));
                item.put("checked", checked);
                item.put("status", dueStatus(c.getString("due_date")));
                item.put("completer_id", c.getString("completer_id"));
                item.put("completed_at", c.getString("completed_at"));
                items.add(item);
            }
            j.put("check_items", items);
            j.put("finished", done);
            j.put("can_modify", m.getIntValue("sender_id") == userId);
            j.put("status", dueStatus(story.getString("due_date")));
        } else if ("event".equals(app)) {
            for (String k : new String[]{"location", "description", "start", "end", "confirm_end_time"}) {
                j.put(k, story.getString(k));
            }
            JSONObject answers = story.getJSONObject("responses");
            if (answers == null) {
                answers = new JSONObject();
                story.put("responses", answers);
            }
            JSONObject responses = new JSONObject();
            for (String status : new String[]{"yes", "no", "maybe"}) {
                JSONArray who = new JSONArray();
                for (String user : answers.keySet()) {
                    if (status.equals(answers.getString(user))) {
                        who.add(user);
                    }
                }
                responses.put(status, attribute(who, userId));
            }
            j.put("responses", responses);
        }
        return j;
    }

    /** A due date's status as the client's task cards read it. */
    private static String dueStatus(String due) {
        if (due == null || due.isEmpty()) {
            return "unsetting";
        }
        try {
            return java.time.OffsetDateTime.parse(due).isBefore(java.time.OffsetDateTime.now()) ? "overdue" : "ongoing";
        } catch (RuntimeException e) {
            return "ongoing";
        }
    }

    JSONObject fileJson(JSONObject f) {
        JSONObject j = new JSONObject(f);
        j.put("type", "uploaded_file");
        j.put("catalog", f.getString("content_type") != null && f.getString("content_type").startsWith("image/")
                ? "image" : "document");
        j.put("download_url", "/api/v1/uploaded_files/" + f.getIntValue("id") + "/download");
        return j;
    }

    JSONObject item(JSONObject m, int userId) {
        JSONObject j = new JSONObject();
        for (String k : new String[]{"id", "sender_id", "group_id", "thread_id", "created_at", "app_type"}) {
            j.put(k, m.get(k));
        }
        j.put("type", "message");
        if (m.getString("app_type") == null) {
            j.put("app_type", "update");
        }
        if (m.containsKey("replied_to_id")) {
            j.put("replied_to_id", String.valueOf(m.getIntValue("replied_to_id")));
            j.put("replied_to_type", "message");
        }
        if (m.containsKey("replied_to_objects")) {
            j.put("replied_to_objects", m.getJSONArray("replied_to_objects"));
        }
        if (m.containsKey("shared_message_id")) {
            j.put("shared_message_id", m.getString("shared_message_id"));
        }
        JSONObject body = new JSONObject();
        body.put("plain", m.getString("body"));
        body.put("rich", m.getString("body"));
        j.put("body", body);
        j.put("forwardable", !m.containsKey("forwardable") || m.getBooleanValue("forwardable"));
        j.put("liked_by", attribute(m.getJSONArray("liked_by"), userId));
        j.put("dis_liked_by", attribute(m.getJSONArray("dis_liked_by"), userId));
        j.put("bookmarked_by", attribute(m.getJSONArray("bookmarked_by"), userId));
        JSONArray attachments = new JSONArray();
        if (m.containsKey("story") && m.getString("app_type") != null) {
            attachments.add(module(m, userId));
        }
        JSONObject link = m.getJSONObject("share_story") == null ? null : m.getJSONObject("share_story").getJSONObject("share_link");
        if (link != null) {
            JSONObject graph = new JSONObject();
            graph.put("type", "share_link");
            graph.put("title", link.getString("title"));
            graph.put("description", link.getString("description"));
            graph.put("thumbnail_url", link.getString("image_url"));
            graph.put("url", link.getString("url"));
            graph.put("app_url", link.getString("app_url"));
            attachments.add(graph);
        }
        for (Object id : ids(m, "attached")) {
            for (JSONObject f : files) {
                if (f.getIntValue("id") == Integer.parseInt(String.valueOf(id))) {
                    attachments.add(fileJson(f));
                }
            }
        }
        j.put("attachments", attachments);
        return j;
    }

    private JSONObject thread(JSONObject starter) {
        JSONObject t = new JSONObject();
        t.put("type", "thread");
        t.put("id", starter.getIntValue("thread_id"));
        t.put("thread_starter_id", starter.getIntValue("id"));
        t.put("updated_at", starter.getString("created_at"));
        JSONArray topicIds = new JSONArray();
        topicIds.addAll(ids(starter, "topics"));
        t.put("topics", topicIds);
        JSONObject stats = new JSONObject();
        stats.put("updates", replies(starter.getIntValue("thread_id")).size() + 1);
        int shares = 0;
        for (JSONObject m : messages) {
            if (String.valueOf(starter.getIntValue("thread_id")).equals(m.getString("shared_message_id"))) {
                shares++;
            }
        }
        stats.put("shares", shares);
        t.put("stats", stats);
        return t;
    }

    List<JSONObject> replies(int threadId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) {
            if (m.getIntValue("thread_id") == threadId && m.getIntValue("id") != threadId) {
                out.add(m);
            }
        }
        return out;
    }

    /** A list answer: items (newest first), their replies under threaded_extended, and the references. */
    JSONObject feed(List<JSONObject> starters, int userId, boolean withReplies) {
        JSONObject answer = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject threaded = new JSONObject();
        Set<Integer> users = new LinkedHashSet<>();
        Set<Integer> groupIds = new LinkedHashSet<>();
        Set<Integer> topicIds = new LinkedHashSet<>();
        JSONArray references = new JSONArray();
        for (JSONObject m : starters) {
            items.add(item(m, userId));
            users.add(m.getIntValue("sender_id"));
            groupIds.add(m.getIntValue("group_id"));
            JSONObject starter = message(m.getIntValue("thread_id"));
            starter = starter == null ? m : starter;
            references.add(thread(starter));
            for (Object t : ids(starter, "topics")) {
                topicIds.add(Integer.parseInt(String.valueOf(t)));
            }
            if (withReplies) {
                JSONArray list = new JSONArray();
                for (JSONObject r : replies(m.getIntValue("thread_id"))) {
                    list.add(item(r, userId));
                    users.add(r.getIntValue("sender_id"));
                }
                threaded.put(String.valueOf(m.getIntValue("thread_id")), list);
            }
            if (m.containsKey("shared_message_id")) {
                JSONObject shared = message(m.getIntValue("shared_message_id"));
                if (shared != null) {
                    JSONObject ref = item(shared, userId);
                    ref.put("type", "message");
                    references.add(ref);
                    users.add(shared.getIntValue("sender_id"));
                }
            }
        }
        for (int u : users) {
            references.add(userRef(u));
        }
        for (int g : groupIds) {
            JSONObject group = group(g);
            if (group != null) {
                references.add(groupJson(group, userId));
            }
        }
        for (int t : topicIds) {
            JSONObject topic = topic(t);
            if (topic != null) {
                references.add(topicJson(topic));
            }
        }
        answer.put("items", items);
        answer.put("references", references);
        answer.put("threaded_extended", threaded);
        JSONObject meta = new JSONObject();
        meta.put("feed", new JSONObject());
        meta.put("thread_order", "updated_at");
        answer.put("meta", meta);
        return answer;
    }

    JSONObject topicJson(JSONObject t) {
        JSONObject j = new JSONObject();
        j.put("type", "topic");
        j.put("id", t.getIntValue("id"));
        j.put("name", t.getString("name"));
        return j;
    }

    /** Thread starters the user may see, newest first, that pass the filter; paged by older_than and limit. */
    List<JSONObject> starters(StandInServer.Request r, java.util.function.Predicate<JSONObject> filter) {
        List<JSONObject> out = new ArrayList<>();
        int olderThan = r.params.containsKey("older_than") ? Integer.parseInt(r.params.get("older_than")) : 0;
        for (JSONObject m : messages) {
            JSONObject g = group(m.getIntValue("group_id"));
            boolean visible = g != null && (g.getBooleanValue("public") || isMember(g, r.user.getIntValue("user_id")));
            if (m.getIntValue("id") == m.getIntValue("thread_id") && visible && filter.test(m)
                    && (olderThan <= 0 || m.getIntValue("id") < olderThan)) {
                out.add(m);
            }
        }
        Collections.reverse(out);
        int limit = r.params.containsKey("limit") ? Integer.parseInt(r.params.get("limit")) : 20;
        return out.size() > limit && limit > 0 ? out.subList(0, limit) : out;
    }

    // ---- routes ----

    private static final Pattern NUM = Pattern.compile("(\\d+)");

    private static int num(String path, int index) {
        Matcher m = NUM.matcher(path);
        for (int i = 0; i <= index; i++) {
            if (!m.find()) {
                return -1;
            }
        }
        return Integer.parseInt(m.group(1));
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        String p = r.path;
        boolean mine = p.startsWith("/api/v1/messages") || p.startsWith("/api/v1/groups")
                || p.startsWith("/api/v1/topics") || p.startsWith("/api/v1/reports") || p.startsWith("/api/v1/threads")
                || p.startsWith("/api/v1/mmodules") || p.startsWith("/api/v1/search/in_group")
                || p.startsWith("/api/v1/mini_tasks") || p.equals("/api/v1/networks/notification_counts")
                || p.matches("/api/v1/uploaded_files/(in_group/\\d+|followed_by_me)")
                || p.matches("/api/v1/subscriptions/uploaded_files/\\d+");
        boolean topicSearch = p.equals("/api/v1/autocomplete") && r.params.getOrDefault("models", "").startsWith("topic");
        boolean userSearch = p.equals("/api/v1/autocomplete") && r.params.getOrDefault("models", "").startsWith("user:")
                && r.params.containsKey("g");
        if (!mine && !topicSearch && !userSearch) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        if (topicSearch) {
            JSONArray found = new JSONArray();
            for (JSONObject t : topics) {
                if (t.getString("name").toLowerCase().contains(r.params.getOrDefault("q", "").toLowerCase())) {
                    found.add(topicJson(t));
                }
            }
            return found;
        }
        if (userSearch) {
            return circleUsers(r);
        }
        if (p.startsWith("/api/v1/messages")) {
            return messages(r, p, me);
        }
        if (p.startsWith("/api/v1/groups")) {
            return groups(r, p, me);
        }
        if (p.startsWith("/api/v1/topics") || p.startsWith("/api/v1/threads/")) {
            return topics(r, p, me);
        }
        if (r.is("GET", "/api/v1/reports/reasons")) {
            return reasons;
        }
        if (r.is("POST", "/api/v1/reports")) {
            JSONObject m = message(Integer.parseInt(r.params.getOrDefault("message_id", "0")));
            if (m == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            JSONObject report = new JSONObject();
            report.put("message_id", m.getIntValue("id"));
            report.put("reason_type", Integer.parseInt(r.params.get("reason_type")));
            report.put("user", me);
            reports.add(report);
            return server.ok("Reported");
        }
        if (r.is("GET", "/api/v1/search/in_group")) {
            return search(r, me);
        }
        if (p.startsWith("/api/v1/mmodules/")) {
            return moduleAction(r, num(p, 1), me);
        }
        if (p.startsWith("/api/v1/uploaded_files/") || p.startsWith("/api/v1/subscriptions/uploaded_files/")) {
            return circleFiles(r, p, me);
        }
        if (r.method.equals("POST") && p.matches("/api/v1/mini_tasks/\\d+") && "merge".equals(r.params.get("method"))) {
            return mergeTask(r, num(p, 1), me);
        }
        return null;
    }

    /** GET /api/v1/autocomplete g=ID models=user:N (page, q): the circle's members whose name holds q, N a page. */
    private Object circleUsers(StandInServer.Request r) {
        JSONObject g = group(Integer.parseInt(r.params.get("g")));
        String q = r.params.getOrDefault("q", "").toLowerCase();
        int limit = Integer.parseInt(r.params.get("models").substring("user:".length()));
        int page = Integer.parseInt(r.params.getOrDefault("page", "1"));
        List<JSONObject> found = new ArrayList<>();
        for (Object u : g == null ? new JSONArray() : g.getJSONArray("members")) {
            JSONObject person = server.area(ContactsArea.class).person((Integer) u);
            person = person == null ? userRef((Integer) u) : person;
            if ((person.getString("name") + " " + person.getString("login_name")).toLowerCase().contains(q)) {
                found.add(person);
            }
        }
        return new JSONArray(new ArrayList<>(found.subList(Math.min(found.size(), (page - 1) * limit),
                Math.min(found.size(), page * limit))));
    }

    /**
     * The circles' files: a circle's (GET /api/v1/uploaded_files/in_group/ID, its members only), the ones the user
     * follows (followed_by_me), and following or unfollowing one (POST/DELETE /api/v1/subscriptions/uploaded_files/ID).
     */
    private Object circleFiles(StandInServer.Request r, String p, int me) {
        if (p.startsWith("/api/v1/subscriptions/")) {
            JSONObject file = null;
            for (JSONObject f : files) {
                if (f.getIntValue("id") == num(p, 1)) {
                    file = f;
                }
            }
            if (file == null || !inCircle(file.getIntValue("group_id"), me)) {
                return new StandInServer.Failure(404, "No such file");
            }
            JSONArray followers = file.getJSONArray("followers");
            if (followers == null) {
                followers = new JSONArray();
                file.put("followers", followers);
            }
            followers.remove((Object) me);
            if (r.method.equals("POST")) {
                followers.add(me);
            }
            return server.ok(r.method.equals("POST") ? "Followed" : "Unfollowed");
        }
        if (!r.method.equals("GET")) {
            return null;
        }
        boolean followed = p.endsWith("/followed_by_me");
        int groupId = followed ? -1 : num(p, 1);
        if (!followed && !inCircle(groupId, me)) {
            return new StandInServer.Failure(403, "You are not a member of this circle");
        }
        List<JSONObject> chosen = new ArrayList<>();
        for (int i = files.size() - 1; i >= 0; i--) {
            JSONObject f = files.get(i);
            JSONArray followers = f.getJSONArray("followers");
            if (followed ? followers != null && followers.contains(me) && inCircle(f.getIntValue("group_id"), me)
                    : f.getIntValue("group_id") == groupId) {
                chosen.add(f);
            }
        }
        int page = Integer.parseInt(r.params.getOrDefault("page", "1"));
        int limit = Integer.parseInt(r.params.getOrDefault("limit", "20"));
        JSONArray items = new JSONArray();
        JSONArray references = new JSONArray();
        Set<Integer> users = new LinkedHashSet<>();
        Set<Integer> groupIds = new LinkedHashSet<>();
        for (int i = (page - 1) * limit; i < Math.min(chosen.size(), page * limit); i++) {
            JSONObject f = chosen.get(i);
            JSONObject j = fileJson(f);
            j.remove("followers");
            j.put("creator_id", f.getIntValue("sender_id"));
            j.put("is_followed_by", f.getJSONArray("followers") != null && f.getJSONArray("followers").contains(me));
            items.add(j);
            users.add(f.getIntValue("sender_id"));
            groupIds.add(f.getIntValue("group_id"));
        }
        for (int u : users) {
            references.add(userRef(u));
        }
        for (int g : groupIds) {
            references.add(groupJson(group(g), me));
        }
        JSONObject answer = new JSONObject();
        answer.put("items", items);
        answer.put("references", references);
        return answer;
    }

    private boolean inCircle(int groupId, int me) {
        JSONObject g = group(groupId);
        return g != null && isMember(g, me);
    }

    /** POST /api/v1/mini_tasks/ID method=merge: the task's creator changes its title and items; the task's module. */
    private Object mergeTask(StandInServer.Request r, int id, int me) {
        JSONObject m = message(id);
        if (m == null || !"mini_task".equals(m.getString("app_type"))) {
            return new StandInServer.Failure(404, "The task has been deleted");
        }
        if (m.getIntValue("sender_id") != me) {
            return new StandInServer.Failure(403, "Only the task's creator can change it");
        }
        JSONObject props = JSON.parseObject(r.params.getOrDefault("story", "{}")).getJSONObject("properties");
        if (props == null || props.getString("title") == null || props.getString("title").trim().isEmpty()) {
            return new StandInServer.Failure(400, "The task needs a title");
        }
        JSONObject story = m.getJSONObject("story");
        story.put("title", props.getString("title"));
        JSONArray items = new JSONArray();
        for (Object o : props.getJSONArray("check_items")) {
            JSONObject c = (JSONObject) o;
            if (!c.containsKey("id")) {
                c.put("id", String.valueOf(nextId++));
            }
            items.add(c);
        }
        story.put("check_items", items);
        JSONObject answer = new JSONObject();
        JSONArray list = new JSONArray();
        list.add(module(m, me));
        answer.put("items", list);
        answer.put("references", new JSONArray());
        return answer;
    }

    private Object messages(StandInServer.Request r, String p, int me) {
        if (r.is("GET", "/api/v1/messages/following")) {
            server.accountOfUser(me).remove("following_feed_unseen_count");
            return feed(starters(r, m -> isMember(group(m.getIntValue("group_id")), me)), me, true);
        }
        if (r.is("GET", "/api/v1/messages")) {
            return feed(starters(r, m -> true), me, true);
        }
        if (r.method.equals("GET") && p.startsWith("/api/v1/messages/in_group/")) {
            int g = num(p, 1);
            return feed(starters(r, m -> m.getIntValue("group_id") == g), me, true);
        }
        if (r.is("GET", "/api/v1/messages/from_user/current")) {
            return feed(starters(r, m -> m.getIntValue("sender_id") == me), me, true);
        }
        if (r.is("GET", "/api/v1/messages/bookmarked_by/current")) {
            List<JSONObject> marked = new ArrayList<>();
            for (JSONObject m : messages) {
                if (ids(m, "bookmarked_by").contains(me)) {
                    marked.add(0, m);
                }
            }
            return feed(marked, me, true);
        }
        if (r.is("POST", "/api/v1/messages/favorite/current") && r.params.getOrDefault("url", "").startsWith("#groups/")) {
            JSONObject m = message(Integer.parseInt(r.params.getOrDefault("message_id", "0")));
            if (m == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            if (!ids(m, "bookmarked_by").contains(me)) {
                ids(m, "bookmarked_by").add(me);
            }
            // one favourites store for all (the common area's), the post kept as a thread
            JSONArray store = server.area(CommonArea.class).list("favorites");
            JSONObject f = new JSONObject();
            f.put("id", store.stream().mapToInt(o -> ((JSONObject) o).getIntValue("id")).max().orElse(0) + 1);
            f.put("owner", r.user.getString("login_name"));
            f.put("message_id", m.getIntValue("id"));
            f.put("message_type", "thread");
            f.put("app_type", m.getString("app_type") == null ? "update" : m.getString("app_type"));
            f.put("sender_id", m.getIntValue("sender_id"));
            f.put("created_at", now());
            f.put("title", r.params.get("title"));
            f.put("url", r.params.get("url"));
            f.put("app_url", r.params.get("app_url"));
            store.add(f);
            return f;
        }
        if (r.method.equals("GET") && p.startsWith("/api/v1/messages/about_topic/")) {
            int t = num(p, 1);
            return feed(starters(r, m -> ids(m, "topics").contains(t)), me, true);
        }
        if (r.method.equals("GET") && p.startsWith("/api/v1/messages/in_thread/")) {
            JSONObject m = message(num(p, 1));
            if (m == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            return feed(Collections.singletonList(message(m.getIntValue("thread_id"))), me, true);
        }
        if (r.is("POST", "/api/v1/messages")) {
            return post(r, me);
        }
        if (r.is("POST", "/api/v1/messages/liked_by/current") || r.is("POST", "/api/v1/messages/dis_liked_by/current")
                || r.is("POST", "/api/v1/messages/bookmarked_by/current")) {
            JSONObject m = message(Integer.parseInt(r.params.get("message_id")));
            if (m == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            JSONArray who = ids(m, p.split("/")[4]);
            if (!who.contains(me)) {
                who.add(me);
            }
            return server.ok("Done");
        }
        if (r.is("DELETE", "/api/v1/messages/liked_by/current") || r.is("DELETE", "/api/v1/messages/dis_liked_by/current")
                || r.is("DELETE", "/api/v1/messages/bookmarked_by/current")) {
            JSONObject m = message(Integer.parseInt(r.params.get("message_id")));
            if (m == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            ids(m, p.split("/")[4]).remove((Object) me);
            return server.ok("Done");
        }
        if (r.method.equals("DELETE") && p.matches("/api/v1/messages/\\d+")) {
            JSONObject m = message(num(p, 1));
            if (m == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            if (m.getIntValue("sender_id") != me) {
                return new StandInServer.Failure(403, "Only the author can delete this");
            }
            if (m.getIntValue("id") == m.getIntValue("thread_id")) {
                messages.removeIf(x -> x.getIntValue("thread_id") == m.getIntValue("id"));
            } else {
                messages.remove(m);
            }
            return server.ok("Deleted");
        }
        return null;
    }

    /** Circles: list, create, join and leave, members, rename, delete. */
    private Object groups(StandInServer.Request r, String p, int me) {
        if (r.is("GET", "/api/v1/groups")) {
            JSONArray items = new JSONArray();
            for (JSONObject g : groups) {
                if (g.getBooleanValue("public") || isMember(g, me)) {
                    items.add(groupJson(g, me));
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("items", items);
            return answer;
        }
        if (r.is("POST", "/api/v1/groups")) {
            String name = r.params.getOrDefault("name", "").trim();
            if (name.isEmpty()) {
                return new StandInServer.Failure(400, "A circle needs a name");
            }
            JSONObject g = new JSONObject();
            g.put("id", nextId++);
            g.put("name", name);
            g.put("main", false);
            g.put("public", Boolean.parseBoolean(r.params.getOrDefault("public", "false")));
            g.put("creator", me);
            JSONArray members = new JSONArray();
            members.add(me);
            g.put("members", members);
            groups.add(g);
            syncJoinedGroups();
            JSONArray answer = new JSONArray();
            answer.add(groupJson(g, me));
            return answer;
        }
        JSONObject g = group(num(p, 1));
        if (g == null) {
            return p.matches("/api/v1/groups/\\d+.*") ? new StandInServer.Failure(404, "The circle no longer exists") : null;
        }
        boolean admin = g.getIntValue("creator") == me;
        JSONArray members = g.getJSONArray("members");
        if (r.method.equals("GET") && p.endsWith("/all_members")) {
            JSONArray users = new JSONArray();
            for (Object u : members) {
                JSONObject a = server.accountOfUser((Integer) u);
                users.add(a == null ? userRef((Integer) u) : server.identity(a));
            }
            JSONObject answer = new JSONObject();
            answer.put("users", users);
            answer.put("is_admin", admin);
            answer.put("free_leave", !g.getBooleanValue("main"));
            return answer;
        }
        if (p.matches("/api/v1/groups/\\d+/members")) {
            if (r.method.equals("POST")) {
                String userIds = r.params.get("user_ids");
                if (userIds == null || userIds.isEmpty()) {
                    if (!g.getBooleanValue("public")) {
                        return new StandInServer.Failure(403, "This circle is private");
                    }
                    if (!members.contains(me)) {
                        members.add(me);
                    }
                    syncJoinedGroups();
                    return groupJson(g, me);
                }
                if (!isMember(g, me)) {
                    return new StandInServer.Failure(403, "You are not a member of this circle");
                }
                for (String id : userIds.split(",")) {
                    int u = Integer.parseInt(id.trim());
                    if (server.area(ContactsArea.class).person(u) == null) {
                        return new StandInServer.Failure(404, "No such user: " + u);
                    }
                    if (!members.contains(u)) {
                        members.add(u);
                    }
                }
                syncJoinedGroups();
                return withGroupMeta(g, me);
            }
            if (r.method.equals("DELETE")) {
                if (g.getBooleanValue("main")) {
                    return new StandInServer.Failure(403, "Nobody leaves the company circle");
                }
                members.remove((Object) me);
                syncJoinedGroups();
                return groupJson(g, me);
            }
        }
        if (r.method.equals("DELETE") && p.matches("/api/v1/groups/\\d+/members/\\d+")) {
            if (!admin) {
                return new StandInServer.Failure(403, "Only the circle's creator removes members");
            }
            members.remove((Object) num(p, 2));
            syncJoinedGroups();
            return withGroupMeta(g, me);
        }
        if (r.method.equals("PUT") && p.matches("/api/v1/groups/\\d+")) {
            String name = r.params.getOrDefault("name", "").trim();
            if (!admin) {
                return new StandInServer.Failure(403, "Only the circle's creator renames it");
            }
            if (name.isEmpty()) {
                return new StandInServer.Failure(400, "A circle needs a name");
            }
            g.put("name", name);
            syncJoinedGroups();
            return groupJson(g, me);
        }
        if (r.method.equals("DELETE") && p.matches("/api/v1/groups/\\d+")) {
            if (!admin || g.getBooleanValue("main")) {
                return new StandInServer.Failure(403, "Only the circle's creator deletes it");
            }
            groups.remove(g);
            messages.removeIf(m -> m.getIntValue("group_id") == g.getIntValue("id"));
            syncJoinedGroups();
            return server.ok("Deleted");
        }
        return null;
    }

    private JSONObject withGroupMeta(JSONObject g, int me) {
        JSONObject meta = new JSONObject();
        meta.put("group", groupJson(g, me));
        JSONObject answer = new JSONObject();
        answer.put("meta", meta);
        return answer;
    }

    /** Topics: list, create, tag a thread, a topic's files. */
    private Object topics(StandInServer.Request r, String p, int me) {
        if (r.is("GET", "/api/v1/topics")) {
            int lastId = Integer.parseInt(r.params.getOrDefault("last_id", "0"));
            JSONArray list = new JSONArray();
            for (JSONObject t : topics) {
                if (t.getIntValue("id") > lastId && list.size() < Integer.parseInt(r.params.getOrDefault("limit", "20"))) {
                    list.add(topicJson(t));
                }
            }
            return list;
        }
        if (r.is("POST", "/api/v1/topics")) {
            String name = r.params.getOrDefault("name", "").trim();
            if (name.isEmpty()) {
                return new StandInServer.Failure(400, "A topic needs a name");
            }
            for (JSONObject t : topics) {
                if (t.getString("name").equalsIgnoreCase(name)) {
                    return new StandInServer.Failure(400, "The topic already exists");
                }
            }
            return topicJson(topicNamed(name, me));
        }
        if (r.method.equals("GET") && p.matches("/api/v1/topics/\\d+/uploaded_files")) {
            int t = num(p, 1);
            JSONArray list = new JSONArray();
            for (JSONObject m : messages) {
                JSONObject starter = message(m.getIntValue("thread_id"));
                if (starter != null && ids(starter, "topics").contains(t)) {
                    for (Object id : ids(m, "attached")) {
                        for (JSONObject f : files) {
                            if (f.getIntValue("id") == (Integer) id) {
                                list.add(fileJson(f));
                            }
                        }
                    }
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("items", list);
            return answer;
        }
        if (r.method.equals("POST") && p.matches("/api/v1/threads/\\d+/add_topics")) {
            JSONObject starter = message(num(p, 1));
            if (starter == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            JSONArray tagged = ids(starter, "topics");
            tagged.clear();
            JSONArray answer = new JSONArray();
            for (String id : r.params.getOrDefault("topic_ids", "").split(",")) {
                if (!id.trim().isEmpty() && topic(Integer.parseInt(id.trim())) != null) {
                    tagged.add(Integer.parseInt(id.trim()));
                    answer.add(topicJson(topic(Integer.parseInt(id.trim()))));
                }
            }
            return answer;
        }
        return null;
    }

    /** GET /api/v1/search/in_group: posts and replies the user may see whose text holds q, newest first, by page. */
    private Object search(StandInServer.Request r, int me) {
        String q = r.params.getOrDefault("q", "").trim().toLowerCase();
        if (q.isEmpty()) {
            return new StandInServer.Failure(400, "Enter a search word");
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject m : messages) {
            JSONObject g = group(m.getIntValue("group_id"));
            String text = m.getString("body") + " " + (m.containsKey("story") ? m.getJSONObject("story").getString("title") : "");
            if (g != null && (g.getBooleanValue("public") || isMember(g, me)) && text.toLowerCase().contains(q)) {
                hits.add(0, m);
            }
        }
        int page = Math.max(1, Integer.parseInt(r.params.getOrDefault("page", "1")));
        int size = Integer.parseInt(r.params.getOrDefault("page_size", "20"));
        JSONArray items = new JSONArray();
        JSONArray references = new JSONArray();
        Set<Integer> users = new LinkedHashSet<>();
        Set<Integer> groupIds = new LinkedHashSet<>();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            JSONObject m = hits.get(i);
            JSONObject item = new JSONObject();
            item.put("id", m.getIntValue("id"));
            item.put("app_type", m.getString("app_type") == null ? "update" : m.getString("app_type"));
            item.put("body", m.containsKey("story") && m.getString("body").isEmpty()
                    ? m.getJSONObject("story").getString("title") : m.getString("body"));
            item.put("created_at", m.getString("created_at"));
            item.put("group_id", m.getIntValue("group_id"));
            item.put("message_thread_id", m.getIntValue("thread_id"));
            item.put("sender_id", m.getIntValue("sender_id"));
            items.add(item);
            users.add(m.getIntValue("sender_id"));
            groupIds.add(m.getIntValue("group_id"));
        }
        for (int u : users) {
            references.add(userRef(u));
        }
        for (int g : groupIds) {
            references.add(groupJson(group(g), me));
        }
        JSONObject answer = new JSONObject();
        answer.put("items", items);
        answer.put("references", references);
        return answer;
    }

    /** POST /api/v1/messages: a post (group_id), a reply (replied_to_id), or a module post (story). */
    private Object post(StandInServer.Request r, int me) {
        String body = r.params.getOrDefault("body", "");
        JSONObject m = new JSONObject();
        m.put("id", nextId++);
        m.put("sender_id", me);
        m.put("created_at", now());
        m.put("body", body);
        JSONArray attached = new JSONArray();
        for (String a : all(r, "attached[]")) {
            if (!a.isEmpty()) {
                // the client names an uploaded file "uploaded_file:ID"
                attached.add(Integer.parseInt(a.substring(a.indexOf(':') + 1)));
            }
        }
        m.put("attached", attached);
        String replied = r.params.get("replied_to_id");
        if (replied != null && !replied.isEmpty()) {
            JSONObject to = message(Integer.parseInt(replied));
            if (to == null) {
                return new StandInServer.Failure(404, "The post has been deleted");
            }
            m.put("replied_to_id", to.getIntValue("id"));
            m.put("thread_id", to.getIntValue("thread_id"));
            m.put("group_id", to.getIntValue("group_id"));
            JSONArray targets = new JSONArray();
            for (String target : all(r, "replied_to_objects")) {
                // the client names each target "type:id" (user:102, check_item:7)
                JSONObject t = new JSONObject();
                t.put("type", target.substring(0, target.indexOf(':')));
                t.put("id", target.substring(target.indexOf(':') + 1));
                targets.add(t);
            }
            if (!targets.isEmpty()) {
                m.put("replied_to_objects", targets);
            }
        } else {
            String story = r.params.get("story");
            JSONObject storyJson = story == null || story.isEmpty() ? null : JSON.parseObject(story);
            String app = storyJson == null ? null : storyJson.getString("app_name");
            if (body.trim().isEmpty() && attached.isEmpty() && (app == null || "share_link".equals(app))
                    && !r.params.containsKey("shared_message_id") && storyJson == null) {
                return new StandInServer.Failure(400, "The post is empty");
            }
            int groupId = Integer.parseInt(r.params.getOrDefault("group_id", "0"));
            JSONObject g = group(groupId);
            if (g == null || !isMember(g, me)) {
                return new StandInServer.Failure(403, "You are not a member of this circle");
            }
            m.put("group_id", groupId);
            m.put("thread_id", m.getIntValue("id"));
            if (r.params.containsKey("forwardable")) {
                m.put("forwardable", Boolean.parseBoolean(r.params.get("forwardable")));
            }
            if (r.params.get("shared_message_id") != null) {
                m.put("shared_message_id", r.params.get("shared_message_id"));
            }
            if (app != null && storyJson.getJSONObject("properties") != null) {
                m.put("app_type", app);
                JSONObject props = storyJson.getJSONObject("properties");
                if (props.containsKey("endDate")) {
                    props.put("end_date", props.remove("endDate"));
                }
                m.put("story", props);
            } else if (storyJson != null) {
                m.put("share_story", storyJson);
            }
            JSONArray topicIds = new JSONArray();
            for (String name : all(r, "topic[]")) {
                topicIds.add(topicNamed(name, me).getIntValue("id"));
            }
            m.put("topics", topicIds);
        }
        for (Object id : attached) {
            keepUploaded((Integer) id, m);
        }
        messages.add(m);
        // the one replied to gets an unseen mark and the circle notification pushed
        JSONObject notified = m.containsKey("replied_to_id")
                ? server.accountOfUser(message(m.getIntValue("replied_to_id")).getIntValue("sender_id")) : null;
        if (notified != null && notified.getIntValue("user_id") != me) {
            notified.put("following_feed_unseen_count", notified.getIntValue("following_feed_unseen_count") + 1);
            JSONObject data = new JSONObject();
            data.put("network_id", notified.getString("network_id"));
            server.area(PushArea.class).publish(notified, "notification", data);
        }
        return feed(Collections.singletonList(m), me, false);
    }

    /** A file of the upload engine attached to a post becomes a file of the post's circle. */
    private void keepUploaded(int id, JSONObject post) {
        for (JSONObject f : files) {
            if (f.getIntValue("id") == id) {
                return;
            }
        }
        JSONObject uploaded = server.area(UploadArea.class).uploadedFile(id);
        if (uploaded != null) {
            JSONObject f = new JSONObject();
            for (String k : new String[]{"id", "name", "size", "content_type", "created_at"}) {
                f.put(k, uploaded.get(k));
            }
            f.put("group_id", post.getIntValue("group_id"));
            f.put("sender_id", post.getIntValue("sender_id"));
            files.add(f);
        }
    }

    JSONObject topicNamed(String name, int me) {
        for (JSONObject t : topics) {
            if (t.getString("name").equals(name)) {
                return t;
            }
        }
        JSONObject t = new JSONObject();
        t.put("id", nextId++);
        t.put("name", name);
        t.put("creator", me);
        topics.add(t);
        return t;
    }

    /** The posts' own module actions at their api_url: vote, mark_check_item, merge (task edit or RSVP), update. */
    private Object moduleAction(StandInServer.Request r, int id, int me) {
        JSONObject m = message(id);
        if (m == null || !m.containsKey("story")) {
            return new StandInServer.Failure(404, "The post has been deleted");
        }
        JSONObject story = m.getJSONObject("story");
        if (r.method.equals("GET")) {
            return module(m, me);
        }
        String app = m.getString("app_type");
        if ("poll".equals(app)) {
            JSONObject votes = story.getJSONObject("votes");
            if (votes == null) {
                votes = new JSONObject();
                story.put("votes", votes);
            }
            if (votes.containsKey(String.valueOf(me)) && !story.getBooleanValue("can_modify")) {
                return new StandInServer.Failure(400, "This poll can't be changed");
            }
            JSONArray chosen = new JSONArray();
            for (String i : r.params.getOrDefault("index", "").split(",")) {
                if (!i.trim().isEmpty()) {
                    chosen.add(Integer.parseInt(i.trim()));
                }
            }
            int min = Math.max(1, story.getIntValue("min_option_quantity"));
            int max = story.getIntValue("max_option_quantity") <= 0 ? Integer.MAX_VALUE : story.getIntValue("max_option_quantity");
            if (chosen.size() < min || chosen.size() > max) {
                return new StandInServer.Failure(400, "Choose between " + min + " and " + max + " options");
            }
            votes.put(String.valueOf(me), chosen);
            return module(m, me);
        }
        if ("mini_task".equals(app)) {
            if ("mark_check_item".equals(r.params.get("method"))) {
                for (Object o : story.getJSONArray("check_items")) {
                    JSONObject c = (JSONObject) o;
                    if (c.getString("id").equals(r.params.get("check_item_id"))) {
                        c.put("checked", r.params.get("checked"));
                        c.put("completer_id", "true".equals(r.params.get("checked")) ? String.valueOf(me) : null);
                        c.put("completed_at", "true".equals(r.params.get("checked")) ? now() : null);
                        JSONObject answer = new JSONObject();
                        JSONArray items = new JSONArray();
                        items.add(module(m, me));
                        answer.put("items", items);
                        return answer;
                    }
                }
                return new StandInServer.Failure(404, "No such item");
            }
            return new StandInServer.Failure(400, "Unknown task action");
        }
        if ("event".equals(app)) {
            if ("merge".equals(r.params.get("proc_name"))) {
                JSONObject answers = story.getJSONObject("responses");
                if (answers == null) {
                    answers = new JSONObject();
                    story.put("responses", answers);
                }
                answers.put(String.valueOf(me), r.params.get("status"));
                return module(m, me);
            }
            if ("update".equals(r.params.get("proc_name"))) {
                if (m.getIntValue("sender_id") != me) {
                    return new StandInServer.Failure(403, "Only the organiser can change the event");
                }
                for (String k : new String[]{"title", "location", "description", "start", "end", "confirm_end_time"}) {
                    if (r.params.containsKey(k)) {
                        story.put(k, r.params.get(k));
                    }
                }
                return module(m, me);
            }
        }
        return new StandInServer.Failure(400, "Unknown action");
    }
}
