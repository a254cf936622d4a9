// Stand-in server: the kit's common screens' endpoints (favourites, logged-in devices, uploaded files, groups,
// networks, the safe deposit box, dial-back), with their seed data in common.json. State lives in memory and
// changes with each request.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class CommonArea implements StandInServer.Area {

    private final StandInServer server;

    private JSONObject state;

    CommonArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        state = StandInServer.seed("common.json");
    }

    /** A list of the area's state ("favorites", "devices", ...), as requests have left it. */
    public JSONArray list(String name) {
        return state.getJSONArray(name);
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        String path = r.path;
        if (!path.startsWith("/api/v1/messages/favorite/") && !path.startsWith("/api/v1/users/current/devices/by_id/")
                && !(r.is("GET", "/api/v1/users/current/devices"))) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        String me = r.user.getString("login_name");
        if (path.equals("/api/v1/messages/favorite/current")) {
            return favorites(r, me);
        }
        if (path.startsWith("/api/v1/users/current/devices")) {
            return devices(r, me);
        }
        return null;
    }

    private Object favorites(StandInServer.Request r, String me) {
        JSONArray all = list("favorites");
        if ("GET".equals(r.method)) {
            String q = r.params.get("q");
            int olderThan = r.params.containsKey("older_than") ? Integer.parseInt(r.params.get("older_than")) : Integer.MAX_VALUE;
            int limit = r.params.containsKey("limit") ? Integer.parseInt(r.params.get("limit")) : 20;
            JSONArray items = new JSONArray();
            JSONArray references = new JSONArray();
            for (int i = all.size() - 1; i >= 0 && items.size() < limit; i--) {
                JSONObject f = all.getJSONObject(i);
                if (!me.equals(f.getString("owner")) || f.getIntValue("id") >= olderThan) {
                    continue;
                }
                String text = (f.getString("title") == null ? "" : f.getString("title"))
                        + (f.getString("file_name") == null ? "" : f.getString("file_name"));
                if (q != null && !text.toLowerCase().contains(q.toLowerCase())) {
                    continue;
                }
                JSONObject item = (JSONObject) f.clone();
                item.remove("owner");
                items.add(item);
                JSONObject sender = server.accountOfUser(f.getIntValue("sender_id"));
                if (sender != null) {
                    JSONObject ref = server.identity(sender);
                    ref.put("login_name", sender.getString("login_name"));
                    references.add(ref);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("items", items);
            answer.put("references", references);
            return answer;
        }
        if ("DELETE".equals(r.method)) {
            int id = Integer.parseInt(r.params.getOrDefault("id", "0"));
            boolean removed = all.removeIf(o -> ((JSONObject) o).getIntValue("id") == id
                    && me.equals(((JSONObject) o).getString("owner")));
            return removed ? server.ok("Deleted") : new StandInServer.Failure(404, "No such favourite");
        }
        if ("POST".equals(r.method)) {
            JSONObject f = new JSONObject();
            int next = 1;
            for (Object o : all) {
                next = Math.max(next, ((JSONObject) o).getIntValue("id") + 1);
            }
            f.put("id", next);
            f.put("owner", me);
            for (String key : new String[]{"message_id", "title", "url", "app_url", "source_id", "source_type"}) {
                if (r.params.get(key) != null && !"null".equals(r.params.get(key))) {
                    f.put(key, r.params.get(key));
                }
            }
            f.put("message_type", f.containsKey("message_id") ? "text_message" : "link");
            f.put("sender_id", r.user.getIntValue("user_id"));
            f.put("created_at", java.time.OffsetDateTime.now().toString());
            all.add(f);
            return server.ok("Added to favourites");
        }
        return null;
    }

    private Object devices(StandInServer.Request r, String me) {
        JSONArray all = list("devices");
        if (r.is("GET", "/api/v1/users/current/devices")) {
            JSONArray mine = new JSONArray();
            for (Object o : all) {
                if (me.equals(((JSONObject) o).getString("owner"))) {
                    JSONObject d = (JSONObject) ((JSONObject) o).clone();
                    d.remove("owner");
                    mine.add(d);
                }
            }
            return mine;
        }
        int id = Integer.parseInt(r.path.substring(r.path.lastIndexOf('/') + 1));
        JSONObject device = null;
        for (Object o : all) {
            if (((JSONObject) o).getIntValue("id") == id && me.equals(((JSONObject) o).getString("owner"))) {
                device = (JSONObject) o;
            }
        }
        if (device == null) {
            return new StandInServer.Failure(404, "No such device");
        }
        if ("DELETE".equals(r.method)) {
            all.remove(device);
            return server.ok("Device removed");
        }
        if ("PUT".equals(r.method)) {
            String name = r.params.get("device_name");
            if (name == null || name.trim().isEmpty()) {
                return new StandInServer.Failure(400, "A device name is needed");
            }
            device.put("device_name", name);
            JSONObject answer = (JSONObject) device.clone();
            answer.remove("owner");
            return answer;
        }
        return null;
    }
}
