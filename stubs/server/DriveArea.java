// Stand-in server: the cloud drive's endpoints (/api/v2/pan/*). A tree of folders and files per user ("space"
// u<user id>) and per shared group (space g<group fid>, seen by the group's members), in memory, seeded from
// drive.json. The incremental sync (syncV3?time=) answers what changed after the time the app last got; files
// come in from a finished tus upload or from an uploaded (chat) file, are served back for download and preview,
// and a drive file sent to a chat becomes a message in the chat area's state.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DriveArea implements StandInServer.Area {

    private static final String PAN = "/api/v2/pan/";

    private final StandInServer server;

    /** Items by fid: the fields the app reads plus space, bytes (files), key (download key) and members (groups). */
    final Map<Long, JSONObject> items = new LinkedHashMap<>();
    final Map<Long, byte[]> contents = new HashMap<>();
    /** Deleted fids with the version they were deleted at and the space they were in. */
    final List<JSONObject> deleted = new ArrayList<>();
    private long nextFid;
    private long version;

    DriveArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws java.io.IOException {
        items.clear();
        contents.clear();
        deleted.clear();
        version = 1000;
        JSONObject seed = StandInServer.seed("drive.json");
        for (Object o : seed.getJSONArray("items")) {
            JSONObject item = ((JSONObject) o).clone();
            long fid = item.getLongValue("fid");
            String text = (String) item.remove("text");
            if (text != null) {
                contents.put(fid, text.getBytes(StandardCharsets.UTF_8));
                item.put("size", contents.get(fid).length);
            }
            item.put("s_mtime", version);
            item.put("key", UUID.randomUUID().toString());
            items.put(fid, item);
            nextFid = Math.max(nextFid, fid + 1);
        }
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if (!r.path.startsWith(PAN)) {
            return null;
        }
        String op = r.path.substring(PAN.length());
        if ("GET".equals(r.method) && ("download".equals(op) || "preview/page".equals(op))) {
            return serve(r, "download".equals(op));
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        switch (r.method + " " + op) {
            case "GET syncV3":
                return sync(me, r.params.get("time"));
            case "POST createDir":
                return createDir(r, me);
            case "POST upload":
                return upload(r, me);
            case "POST mx/upload":
                return saveUploadedFile(r, me);
            case "GET getDownloadUrl":
                return link(r, me, "download", "downloadUrl");
            case "GET preview":
                return link(r, me, "preview/page", "previewUrl");
            case "DELETE delete":
                return delete(r, me);
            case "PUT move":
                return move(r, me);
            case "PUT rename":
                return rename(r, me);
            case "GET group":
                return group(r, me);
            case "POST conversation/message":
                return send(r, me, number(r.params.get("cid")));
            case "POST sendToUser/message":
                return sendToUser(r, me);
            default:
                return null;
        }
    }

    // ---- the tree

    private static String space(JSONObject item) {
        return item.getString("space");
    }

    private boolean visible(JSONObject item, int user) {
        String space = space(item);
        if (space.equals("u" + user)) {
            return true;
        }
        JSONObject group = space.startsWith("g") ? items.get(Long.parseLong(space.substring(1))) : null;
        return group != null && group.getJSONArray("members").contains(user);
    }

    /** The item of a fid the user may see, or null. */
    private JSONObject item(String fid, int user) {
        JSONObject item = items.get(number(fid));
        return item != null && visible(item, user) ? item : null;
    }

    /** The space a new item under parent goes to, or null when the parent is no folder the user may write in. */
    private String spaceUnder(long parent, int user) {
        if (parent == 0) {
            return "u" + user;
        }
        JSONObject p = items.get(parent);
        if (p == null || !visible(p, user) || "file".equals(p.getString("type"))) {
            return null;
        }
        return "group".equals(p.getString("type")) ? "g" + p.getLongValue("fid") : space(p);
    }

    private boolean nameTaken(long parent, String space, String name, long except) {
        for (JSONObject i : items.values()) {
            if (i.getLongValue("parent") == parent && space(i).equals(space) && name.equals(i.getString("name"))
                    && i.getLongValue("fid") != except) {
                return true;
            }
        }
        return false;
    }

    private long tick() {
        version = Math.max(version + 1, System.currentTimeMillis());
        return version;
    }

    private JSONObject newItem(long parent, String space, String name, String type, JSONObject user) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject item = new JSONObject();
        item.put("fid", nextFid++);
        item.put("parent", parent);
        item.put("name", name);
        item.put("size", 0);
        item.put("type", type);
        item.put("icon", "dir".equals(type) ? "folder" : UploadArea.contentType(name));
        item.put("contentType", "dir".equals(type) ? "" : UploadArea.contentType(name));
        item.put("c_ctime", now);
        item.put("c_atime", now);
        item.put("c_mtime", now);
        item.put("creator", user.getString("name"));
        item.put("editor", user.getString("name"));
        item.put("read", 1);
        item.put("write", 1);
        item.put("space", space);
        item.put("key", UUID.randomUUID().toString());
        item.put("s_mtime", tick());
        items.put(item.getLongValue("fid"), item);
        return item;
    }

    /** An item as the app reads it (without the server's own fields). */
    private static JSONObject out(JSONObject item) {
        JSONObject o = item.clone();
        o.remove("space");
        o.remove("key");
        o.remove("members");
        return o;
    }

    // ---- endpoints

    private Object sync(int me, String time) {
        long since = number(time);
        JSONArray all = new JSONArray();
        JSONArray added = new JSONArray();
        for (JSONObject i : items.values()) {
            if (visible(i, me)) {
                all.add(out(i));
                if (i.getLongValue("s_mtime") > since) {
                    added.add(out(i));
                }
            }
        }
        JSONArray gone = new JSONArray();
        for (JSONObject d : deleted) {
            if (d.getLongValue("at") > since && (d.getString("space").equals("u" + me) || groupMember(d.getString("space"), me))) {
                gone.add(d.getLongValue("fid"));
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("items", all);
        answer.put("added", added);
        answer.put("deleted", gone);
        answer.put("renamed", new JSONArray());
        answer.put("changed", new JSONArray());
        answer.put("time", String.valueOf(version));
        return answer;
    }

    private boolean groupMember(String space, int me) {
        JSONObject group = space.startsWith("g") ? items.get(Long.parseLong(space.substring(1))) : null;
        return group != null && group.getJSONArray("members").contains(me);
    }

    private Object createDir(StandInServer.Request r, int me) {
        String name = r.params.get("name") == null ? "" : r.params.get("name").trim();
        long parent = number(r.params.get("parent"));
        String space = spaceUnder(parent, me);
        if (name.isEmpty()) {
            return new StandInServer.Failure(400, "A folder name is needed");
        }
        if (space == null) {
            return new StandInServer.Failure(404, "No such folder");
        }
        if (nameTaken(parent, space, name, -1)) {
            return new StandInServer.Failure(400, "A file or folder of that name is already there");
        }
        return out(newItem(parent, space, name, "dir", r.user));
    }

    /** POST upload: a finished tus upload (uuid) becomes a file named name in folder pos. */
    private Object upload(StandInServer.Request r, int me) {
        UploadArea uploads = server.area(UploadArea.class);
        byte[] bytes = uploads == null ? null : uploads.tusBytes(r.params.get("uuid"), r.user);
        if (bytes == null) {
            return new StandInServer.Failure(400, "The upload is not complete");
        }
        return addFile(r, me, r.params.get("name"), bytes);
    }

    /** POST mx/upload: an uploaded (chat) file (mxfid) is copied into folder pos. */
    private Object saveUploadedFile(StandInServer.Request r, int me) {
        UploadArea uploads = server.area(UploadArea.class);
        int id = (int) number(r.params.get("mxfid"));
        JSONObject file = uploads == null ? null : uploads.uploadedFile(id);
        if (file == null || uploads.bytes(id) == null) {
            return new StandInServer.Failure(404, "No such file");
        }
        return addFile(r, me, file.getString("name"), uploads.bytes(id));
    }

    private Object addFile(StandInServer.Request r, int me, String name, byte[] bytes) {
        long parent = number(r.params.get("pos"));
        String space = spaceUnder(parent, me);
        if (space == null) {
            return new StandInServer.Failure(404, "No such folder");
        }
        if (name == null || name.trim().isEmpty()) {
            return new StandInServer.Failure(400, "A file name is needed");
        }
        String unique = name;
        for (int n = 1; nameTaken(parent, space, unique, -1); n++) {
            int dot = name.lastIndexOf('.');
            unique = dot > 0 ? name.substring(0, dot) + "(" + n + ")" + name.substring(dot) : name + "(" + n + ")";
        }
        JSONObject item = newItem(parent, space, unique, "file", r.user);
        item.put("size", bytes.length);
        contents.put(item.getLongValue("fid"), bytes);
        return out(item);
    }

    private Object link(StandInServer.Request r, int me, String path, String field) {
        JSONObject item = item(r.params.get("fid"), me);
        if (item == null || !"file".equals(item.getString("type"))) {
            return new StandInServer.Failure(404, "No such file");
        }
        String host = r.headers.getFirst("Host");
        JSONObject answer = new JSONObject();
        answer.put(field, "http://" + host + PAN + path + "?fid=" + item.getLongValue("fid") + "&key=" + item.getString("key"));
        return answer;
    }

    /** The download (the bytes as uploaded) or the preview page of a file, for the key its link carries. */
    private Object serve(StandInServer.Request r, boolean download) {
        JSONObject item = items.get(number(r.params.get("fid")));
        if (item == null || !item.getString("key").equals(r.params.get("key"))) {
            return new StandInServer.Failure(404, "No such file");
        }
        byte[] bytes = contents.getOrDefault(item.getLongValue("fid"), new byte[0]);
        String type = UploadArea.contentType(item.getString("name"));
        if (download) {
            StandInServer.Raw raw = new StandInServer.Raw(200, type, bytes);
            raw.headers.put("Content-Disposition", "attachment; filename=\""
                    + java.net.URLEncoder.encode(item.getString("name"), StandardCharsets.UTF_8) + "\"");
            return raw;
        }
        String name = escape(item.getString("name"));
        String body = type.startsWith("text/") ? "<pre>" + escape(new String(bytes, StandardCharsets.UTF_8)) + "</pre>"
                : type.startsWith("image/") ? "<img src=\"download?fid=" + item.getLongValue("fid") + "&key="
                + item.getString("key") + "\">" : "<p>" + bytes.length + " bytes</p>";
        String page = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>" + body + "</body></html>";
        return new StandInServer.Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Object delete(StandInServer.Request r, int me) {
        String fids = r.params.get("fids");
        List<JSONObject> found = new ArrayList<>();
        for (String fid : (fids == null ? "" : fids).split(",")) {
            JSONObject item = item(fid.trim(), me);
            if (item == null || "group".equals(item.getString("type"))) {
                return new StandInServer.Failure(404, "No such file or folder");
            }
            found.add(item);
        }
        long at = tick();
        for (JSONObject item : found) {
            remove(item, at);
        }
        return server.ok("Deleted");
    }

    private void remove(JSONObject item, long at) {
        long fid = item.getLongValue("fid");
        for (JSONObject child : new ArrayList<>(items.values())) {
            if (child.getLongValue("parent") == fid && child.getString("space").equals(item.getString("space"))) {
                remove(child, at);
            }
        }
        items.remove(fid);
        contents.remove(fid);
        JSONObject d = new JSONObject();
        d.put("fid", fid);
        d.put("at", at);
        d.put("space", item.getString("space"));
        deleted.add(d);
    }

    private Object move(StandInServer.Request r, int me) {
        JSONObject item = item(r.params.get("srcFid"), me);
        long dest = number(r.params.get("destParent"));
        if (item == null || "group".equals(item.getString("type"))) {
            return new StandInServer.Failure(404, "No such file or folder");
        }
        String space = spaceUnder(dest, me);
        if (space == null) {
            return new StandInServer.Failure(404, "No such folder");
        }
        for (long p = dest; p != 0; p = items.get(p).getLongValue("parent")) {
            if (p == item.getLongValue("fid")) {
                return new StandInServer.Failure(400, "A folder can't be moved into itself");
            }
        }
        if (nameTaken(dest, space, item.getString("name"), item.getLongValue("fid"))) {
            return new StandInServer.Failure(400, "A file or folder of that name is already there");
        }
        long at = tick();
        if (!space.equals(space(item))) {
            // Moved out of a space: the old space's members see it and what it holds go.
            respace(item, space(item), space, at);
        }
        item.put("parent", dest);
        item.put("s_mtime", at);
        return out(item);
    }

    private void respace(JSONObject item, String from, String to, long at) {
        for (JSONObject child : items.values()) {
            if (child.getLongValue("parent") == item.getLongValue("fid") && child.getString("space").equals(from)) {
                respace(child, from, to, at);
            }
        }
        JSONObject d = new JSONObject();
        d.put("fid", item.getLongValue("fid"));
        d.put("at", at);
        d.put("space", from);
        deleted.add(d);
        item.put("space", to);
        item.put("s_mtime", at);
    }

    private Object rename(StandInServer.Request r, int me) {
        JSONObject item = item(r.params.get("fid"), me);
        String name = r.params.get("name") == null ? "" : r.params.get("name").trim();
        if (item == null || "group".equals(item.getString("type"))) {
            return new StandInServer.Failure(404, "No such file or folder");
        }
        if (name.isEmpty()) {
            return new StandInServer.Failure(400, "A name is needed");
        }
        if (nameTaken(item.getLongValue("parent"), space(item), name, item.getLongValue("fid"))) {
            return new StandInServer.Failure(400, "A file or folder of that name is already there");
        }
        item.put("name", name);
        item.put("c_mtime", System.currentTimeMillis() / 1000);
        item.put("editor", r.user.getString("name"));
        item.put("s_mtime", tick());
        return out(item);
    }

    private Object group(StandInServer.Request r, int me) {
        JSONObject group = item(r.params.get("gid"), me);
        if (group == null || !"group".equals(group.getString("type"))) {
            return new StandInServer.Failure(404, "No such group");
        }
        JSONObject answer = new JSONObject();
        answer.put("gid", group.getLongValue("fid"));
        answer.put("name", group.getString("name"));
        answer.put("member_count", group.getJSONArray("members").size());
        answer.put("members", group.getJSONArray("members"));
        return answer;
    }

    /** A drive file sent to a chat: stored as an uploaded file and posted to the conversation as a file message. */
    private Object send(StandInServer.Request r, int me, long conversationId) {
        JSONObject item = item(r.params.get("fid"), me);
        if (item == null || !"file".equals(item.getString("type"))) {
            return new StandInServer.Failure(404, "No such file");
        }
        if (conversationId <= 0) {
            return new StandInServer.Failure(400, "No conversation");
        }
        UploadArea uploads = server.area(UploadArea.class);
        ChatArea chat = server.area(ChatArea.class);
        JSONObject file = uploads.storeFile(r.user, item.getString("name"),
                contents.getOrDefault(item.getLongValue("fid"), new byte[0])).clone();
        String type = file.getString("content_type");
        type = type.startsWith("image/") ? "image" : type.startsWith("video/") ? "video" : "file";
        file.put("message_type", type);
        JSONArray attachments = new JSONArray();
        attachments.add(file);
        JSONObject message = chat.addMessage((int) conversationId, r.user, type, null, attachments).clone();
        // The app files the answer under the message's network; a chat store that names none gets the first network's.
        message.putIfAbsent("network_id", server.data().getJSONArray("networks").getJSONObject(0).getIntValue("id"));
        message.putIfAbsent("type", "conversation_message");
        message.putIfAbsent("id", chat.messages((int) conversationId).size());
        return message;
    }

    /**
     * A drive file sent to a person: the message goes to their one-to-one chat, whose id here is fixed by the two
     * users (the smaller user id times 100000 plus the larger); the answer names the chat and holds the message.
     */
    private Object sendToUser(StandInServer.Request r, int me) {
        long other = number(r.params.get("uid"));
        if (server.accountOfUser((int) other) == null) {
            return new StandInServer.Failure(404, "No such user");
        }
        long conversationId = Math.min(me, other) * 100000 + Math.max(me, other);
        Object sent = send(r, me, conversationId);
        if (!(sent instanceof JSONObject)) {
            return sent;
        }
        JSONObject message = (JSONObject) sent;
        JSONObject conversation = new JSONObject();
        conversation.put("type", "conversation");
        conversation.put("id", conversationId);
        conversation.put("network_id", message.getIntValue("network_id"));
        conversation.put("creator_id", me);
        conversation.put("is_multi_user", "false");
        JSONObject users = new JSONObject();
        JSONArray ids = new JSONArray();
        ids.add(me);
        ids.add(other);
        users.put("ids", ids);
        conversation.put("user_ids", users);
        conversation.put("last_message", message);
        conversation.put("stats", new JSONObject());
        conversation.put("updated_at", message.getString("created_at"));
        JSONArray references = new JSONArray();
        references.add(conversation);
        JSONArray items = new JSONArray();
        items.add(message);
        JSONObject answer = new JSONObject();
        answer.put("references", references);
        answer.put("items", items);
        return answer;
    }

    /** A drive item's JSON as stored (space, members...), or null; for tests and other areas. */
    public JSONObject item(long fid) {
        return items.get(fid);
    }

    /** The item named name under parent (0: the root) in a space (u<user id> or g<group fid>), or null. */
    public JSONObject find(String space, long parent, String name) {
        for (JSONObject i : items.values()) {
            if (i.getLongValue("parent") == parent && space(i).equals(space) && name.equals(i.getString("name"))) {
                return i;
            }
        }
        return null;
    }

    /** All items, oldest first. */
    public List<JSONObject> items() {
        return new ArrayList<>(items.values());
    }

    /** A file's bytes, or null. */
    public byte[] bytes(long fid) {
        return contents.get(fid);
    }

    private static long number(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
