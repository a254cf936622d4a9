// Stand-in server: the to-do endpoints (/api/v2/gtasks/*). Tasks per user in memory, seeded from todo.json (days
// given relative to today, so the seed always falls inside the app's calendar), the default categories, the days
// that hold to-dos (the calendar's month markers), the badge of undone to-dos, and assistants who may read and
// write a leader's list (todo.json "assistants": leader user id -> assistant user ids).
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TodoArea implements StandInServer.Area {

    private static final String GTASKS = "/api/v2/gtasks/";

    private final StandInServer server;

    final Map<Integer, JSONObject> tasks = new LinkedHashMap<>();
    JSONArray categories;
    JSONObject assistants;
    private int nextId;

    TodoArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws java.io.IOException {
        JSONObject seed = StandInServer.seed("todo.json");
        tasks.clear();
        categories = seed.getJSONArray("categories");
        assistants = seed.getJSONObject("assistants");
        nextId = 1;
        long today = startOfToday();
        for (Object o : seed.getJSONArray("tasks")) {
            JSONObject t = ((JSONObject) o).clone();
            long start = today + t.getIntValue("day") * 86400L + t.getIntValue("hour") * 3600L;
            t.remove("day");
            t.remove("hour");
            t.put("startAt", start);
            store(t, t.getIntValue("userId"), t.getIntValue("createUserId"));
        }
    }

    private static long startOfToday() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private JSONObject store(JSONObject t, int owner, int creator) {
        int id = nextId++;
        long now = System.currentTimeMillis() / 1000;
        t.put("id", id);
        t.put("userId", owner);
        t.put("createUserId", creator);
        t.putIfAbsent("completed", false);
        t.putIfAbsent("public", true);
        t.putIfAbsent("source", "To-do");
        t.putIfAbsent("type", 0);
        t.putIfAbsent("createAt", now);
        t.put("updateAt", now);
        JSONArray cats = new JSONArray();
        int categoryId = t.containsKey("categoryId") ? t.getIntValue("categoryId") : categories.getJSONObject(0).getIntValue("id");
        JSONObject link = new JSONObject();
        link.put("id", id);
        link.put("gtaskId", id);
        link.put("categoryId", categoryId);
        cats.add(link);
        t.remove("categoryId");
        t.put("categories", cats);
        tasks.put(id, t);
        return t;
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if (!r.path.startsWith(GTASKS)) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        String op = r.path.substring(GTASKS.length());
        if (r.is("GET", GTASKS + "tasks/date")) {
            return days(me, r.params.get("startDate"), r.params.get("endDate"));
        }
        if (r.is("GET", GTASKS + "tasks/list")) {
            return list(r, me);
        }
        if (r.is("GET", GTASKS + "category/list/default")) {
            return data(categories);
        }
        if (r.is("GET", GTASKS + "badge")) {
            return badge(me);
        }
        if (r.is("POST", GTASKS + "tasks")) {
            return create(r, me);
        }
        if (op.matches("tasks/\\d+(/status)?")) {
            String[] parts = op.split("/");
            JSONObject task = tasks.get(Integer.parseInt(parts[1]));
            if (task == null || !may(me, task.getIntValue("userId"), false)) {
                return new StandInServer.Failure(404, "No such to-do");
            }
            if (parts.length == 3 && "PUT".equals(r.method)) {
                return status(r, me, task);
            }
            switch (r.method) {
                case "GET":
                    return detail(me, task);
                case "PUT":
                    return update(r, me, task);
                case "DELETE":
                    if (!may(me, task.getIntValue("userId"), true)) {
                        return new StandInServer.Failure(403, "Not allowed");
                    }
                    tasks.remove(task.getIntValue("id"));
                    return data(null);
                default:
                    return null;
            }
        }
        return null;
    }

    /** A user may read (and write) their own list and the list of a leader they assist. */
    private boolean may(int me, int owner, boolean write) {
        if (me == owner) {
            return true;
        }
        JSONArray helpers = assistants == null ? null : assistants.getJSONArray(String.valueOf(owner));
        return helpers != null && helpers.contains(me);
    }

    private static JSONObject data(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        return answer;
    }

    private JSONObject permission(int me, int owner) {
        JSONObject p = new JSONObject();
        p.put("read", may(me, owner, false));
        p.put("write", may(me, owner, true));
        p.put("publicity", me != owner);
        return p;
    }

    private static String day(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    private Object days(int me, String from, String to) {
        java.util.TreeSet<String> days = new java.util.TreeSet<>();
        for (JSONObject t : tasks.values()) {
            String d = day(t.getLongValue("startAt"), "yyyyMMdd");
            if (t.getIntValue("userId") == me && (from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0)) {
                days.add(d);
            }
        }
        return data(new JSONArray(new ArrayList<>(days)));
    }

    private Object list(StandInServer.Request r, int me) {
        int owner = r.params.get("userId") == null ? me : Integer.parseInt(r.params.get("userId"));
        if (!may(me, owner, false)) {
            return new StandInServer.Failure(403, "Not allowed to see this list");
        }
        String completed = r.params.get("completed");
        String date = r.params.get("date");
        String category = r.params.get("categoryId");
        String key = r.params.get("key");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : tasks.values()) {
            if (t.getIntValue("userId") != owner
                    || completed != null && t.getBooleanValue("completed") != "1".equals(completed)
                    || date != null && !date.equals(day(t.getLongValue("startAt"), "yyyy-MM-dd"))
                    || category != null && !String.valueOf(t.getJSONArray("categories").getJSONObject(0).getIntValue("categoryId")).equals(category)
                    || key != null && !(t.getString("title") + " " + t.getString("remark")).toLowerCase().contains(key.toLowerCase())) {
                continue;
            }
            found.add(t);
        }
        found.sort((a, b) -> Long.compare(a.getLongValue("startAt"), b.getLongValue("startAt")));
        int limit = r.params.get("limit") == null ? 20 : Integer.parseInt(r.params.get("limit"));
        int page = r.params.get("page") == null ? 1 : Integer.parseInt(r.params.get("page"));
        JSONObject body = new JSONObject();
        body.put("categories", categories);
        body.put("tasks", new JSONArray(new ArrayList<>(found.subList(Math.min(found.size(), (page - 1) * limit),
                Math.min(found.size(), page * limit)))));
        JSONObject answer = data(body);
        answer.put("permission", permission(me, owner));
        return answer;
    }

    private Object badge(int me) {
        int undone = 0;
        for (JSONObject t : tasks.values()) {
            if (t.getIntValue("userId") == me && !t.getBooleanValue("completed")) {
                undone++;
            }
        }
        JSONObject b = new JSONObject();
        b.put("appId", "gtasks");
        b.put("name", "To-do");
        b.put("sign", "gtasks");
        b.put("badge", undone);
        JSONArray all = new JSONArray();
        all.add(b);
        return data(all);
    }

    private Object detail(int me, JSONObject task) {
        JSONObject body = new JSONObject();
        body.put("categories", categories);
        body.put("task", task);
        JSONObject answer = data(body);
        answer.put("permission", permission(me, task.getIntValue("userId")));
        return answer;
    }

    /** Fills a task's fields from a create or update request; null when the title is missing. */
    private static String fill(JSONObject t, StandInServer.Request r) {
        String title = r.params.get("title") == null ? "" : r.params.get("title").trim();
        if (title.isEmpty()) {
            return "A title is needed";
        }
        t.put("title", title);
        t.put("remark", r.params.get("remark"));
        t.put("startAt", r.params.get("startAt") == null ? System.currentTimeMillis() / 1000 : Long.parseLong(r.params.get("startAt")));
        t.put("endAt", r.params.get("endAt") == null ? 0 : Long.parseLong(r.params.get("endAt")));
        JSONArray remind = new JSONArray();
        if (r.params.get("remindTime") != null) {
            remind.add(Long.parseLong(r.params.get("remindTime")));
        }
        t.put("remindTime", remind);
        if (r.params.get("isPublic") != null) {
            t.put("public", "1".equals(r.params.get("isPublic")));
        }
        if (t.containsKey("endAt") && t.getLongValue("endAt") != 0 && t.getLongValue("endAt") < t.getLongValue("startAt")) {
            return "The end is before the start";
        }
        return null;
    }

    private Object create(StandInServer.Request r, int me) {
        int owner = r.params.get("userId") == null ? me : Integer.parseInt(r.params.get("userId"));
        if (!may(me, owner, true)) {
            return new StandInServer.Failure(403, "Not allowed to add to this list");
        }
        JSONObject t = new JSONObject();
        String refused = fill(t, r);
        if (refused != null) {
            return new StandInServer.Failure(400, refused);
        }
        JSONObject body = new JSONObject();
        body.put("task", store(t, owner, me));
        return data(body);
    }

    private Object update(StandInServer.Request r, int me, JSONObject task) {
        if (!may(me, task.getIntValue("userId"), true)) {
            return new StandInServer.Failure(403, "Not allowed");
        }
        JSONObject changed = task.clone();
        String refused = fill(changed, r);
        if (refused != null) {
            return new StandInServer.Failure(400, refused);
        }
        changed.put("updateAt", System.currentTimeMillis() / 1000);
        tasks.put(task.getIntValue("id"), changed);
        JSONObject body = new JSONObject();
        body.put("task", changed);
        return data(body);
    }

    private Object status(StandInServer.Request r, int me, JSONObject task) {
        if (!may(me, task.getIntValue("userId"), true)) {
            return new StandInServer.Failure(403, "Not allowed");
        }
        task.put("completed", "1".equals(r.params.get("status")));
        task.put("updateAt", System.currentTimeMillis() / 1000);
        JSONObject body = new JSONObject();
        body.put("task", task);
        return data(body);
    }

    /** A to-do as stored, or null. */
    public JSONObject task(int id) {
        return tasks.get(id);
    }

    /** The to-dos of a user whose title is title. */
    public List<JSONObject> tasksTitled(int userId, String title) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : tasks.values()) {
            if (t.getIntValue("userId") == userId && title.equals(t.getString("title"))) {
                found.add(t);
            }
        }
        return found;
    }
}
