// Stand-in server: the kit's common screens' endpoints (favourites, logged-in devices, uploaded files, groups,
// networks and the login's identities in those joined, the safe deposit box), with their seed data in common.json.
// State lives in memory and changes with each request.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonArea implements StandInServer.Area {

    private final StandInServer server;

    private JSONObject state;

    CommonArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        state = StandInServer.seed("common.json");
        // The seed's safe-box entries are kept as the client uploads them: sealed under the owner's random code.
        for (Object o : list("strongbox")) {
            JSONObject entry = (JSONObject) o;
            String code = state.getJSONObject("strongbox_codes").getString(entry.getString("owner"));
            entry.put("data", seal(code, entry.remove("items").toString()));
        }
    }

    /** The client's safe-box sealing (AES/CBC, PKCS5, Base64) under its fixed IV text and the user's random code. */
    static String seal(String code, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(code.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf("YOUR_AES_KEY".getBytes(StandardCharsets.UTF_8), 16)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object strongbox(StandInServer.Request r, String me) {
        JSONArray all = list("strongbox");
        if (r.is("GET", "/api/v2/strongbox/randomcode")) {
            JSONObject codes = state.getJSONObject("strongbox_codes");
            if (!codes.containsKey(me)) {
                codes.put(me, java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            }
            JSONObject answer = new JSONObject();
            answer.put("randomcode", codes.getString(me));
            return answer;
        }
        if (r.is("GET", "/api/v2/strongbox/data")) {
            int below = r.params.containsKey("id") ? Integer.parseInt(r.params.get("id")) : Integer.MAX_VALUE;
            int size = Integer.parseInt(r.params.getOrDefault("pageSize", "20"));
            JSONArray page = new JSONArray();
            for (int i = all.size() - 1; i >= 0 && page.size() < size; i--) {
                JSONObject e = all.getJSONObject(i);
                if (me.equals(e.getString("owner")) && e.getIntValue("id") < below) {
                    JSONObject item = new JSONObject();
                    item.put("id", e.getIntValue("id"));
                    item.put("data", e.getString("data"));
                    page.add(item);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("confidentialdata", page);
            return answer;
        }
        if (r.is("POST", "/api/v2/strongbox/data") || r.is("PUT", "/api/v2/strongbox/updata")) {
            if (r.params.get("data") == null || r.params.get("data").isEmpty()) {
                return new StandInServer.Failure(400, "Nothing to keep");
            }
            JSONObject entry = null;
            if (r.params.containsKey("id")) {
                for (Object o : all) {
                    if (((JSONObject) o).getString("id").equals(r.params.get("id")) && me.equals(((JSONObject) o).getString("owner"))) {
                        entry = (JSONObject) o;
                    }
                }
            }
            if (entry == null) {
                int next = 1;
                for (Object o : all) {
                    next = Math.max(next, ((JSONObject) o).getIntValue("id") + 1);
                }
                entry = new JSONObject();
                entry.put("id", next);
                entry.put("owner", me);
                all.add(entry);
            }
            entry.put("data", r.params.get("data"));
            JSONObject answer = server.ok("Kept");
            answer.put("id", entry.getIntValue("id"));
            return answer;
        }
        if (r.is("GET", "/api/v2/strongbox/file")) {
            // The uploaded files (ids joined by commas) taken into the box, in that order: each one's box file id and name.
            JSONArray taken = new JSONArray();
            for (String id : r.params.get("uploadfileid").split(",")) {
                JSONObject file = new JSONObject();
                file.put("boxfileid", Integer.parseInt(id));
                file.put("filename", server.area(UploadArea.class).uploadedFile(Integer.parseInt(id)).getString("name"));
                taken.add(file);
            }
            return taken;
        }
        if (r.is("DELETE", "/api/v2/strongbox/data")) {
            String id = r.params.get("id");
            boolean removed = all.removeIf(o -> ((JSONObject) o).getString("id").equals(id) && me.equals(((JSONObject) o).getString("owner")));
            return removed ? server.ok("Deleted") : new StandInServer.Failure(404, "No such entry");
        }
        return new StandInServer.Failure(404, "Not found: " + r.method + " " + r.path);
    }

    /**
     * The account's identities in the networks it joined besides its home network (with the home one they are the
     * login's identities): its person there is numbered network id * 1000 + account id.
     */
    public JSONArray joinedIdentities(JSONObject account) {
        JSONArray out = new JSONArray();
        for (Object o : list("network_list")) {
            JSONObject n = (JSONObject) o;
            if (n.getIntValue("id") != account.getIntValue("network_id") && n.getJSONArray("members").contains(account.getString("login_name"))) {
                JSONObject u = server.identity(account);
                u.put("id", n.getIntValue("id") * 1000 + account.getIntValue("account_id"));
                u.put("network_id", n.getIntValue("id"));
                u.put("network_name", n.getString("name"));
                u.put("network_unique_name", n.getString("name").toLowerCase().replace(' ', '-'));
                u.put("external_network", "related".equals(n.getString("kind")));
                u.put("home_user", false);
                u.put("joined_groups", new JSONArray());
                out.add(u);
            }
        }
        return out;
    }

    /** A list of the area's state ("favorites", "devices", ...), as requests have left it. */
    public JSONArray list(String name) {
        return state.getJSONArray(name);
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        String path = r.path;
        java.util.regex.Matcher picture = java.util.regex.Pattern
                .compile("/api/v1/favorite_pictures/(\\d+)/(thumbnail|download)(/\\d+x\\d+)?").matcher(path);
        if ("GET".equals(r.method) && picture.matches()) {
            return picture(picture.group(1));
        }
        if (!path.startsWith("/api/v1/messages/favorite/") && !path.startsWith("/api/v1/users/current/devices/by_id/")
                && !(r.is("GET", "/api/v1/users/current/devices")) && !path.startsWith("/api/v2/strongbox/")
                && !r.is("GET", "/api/v2/change/skin")
                && !path.matches("/api/v1/uploaded_files/(uploaded_by_me|by_file_ids|\\d+)")
                && !path.matches("/api/v1/networks/(my_joined|ours|related|\\d+/members)")) {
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
        if (path.equals("/api/v2/change/skin")) {
            return state.getJSONObject("skin");
        }
        if (path.startsWith("/api/v1/uploaded_files/")) {
            return uploadedFiles(r, me);
        }
        if (path.startsWith("/api/v1/networks/")) {
            return networks(r, me);
        }
        if (path.startsWith("/api/v2/strongbox/")) {
            return strongbox(r, me);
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
                JSONObject item = f.clone();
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

    /** A favourite picture (one whose seed names the text its QR code holds), as PNG; 404 for others. */
    private Object picture(String id) throws IOException {
        for (Object o : list("favorites")) {
            JSONObject f = (JSONObject) o;
            if (f.getString("picture_text") != null && id.equals(f.getString("id"))) {
                try {
                    com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                            .encode(f.getString("picture_text"), com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
                    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 240,
                            java.awt.image.BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < 240; y++) {
                        for (int x = 0; x < 240; x++) {
                            image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                        }
                    }
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(image, "png", out);
                    return new StandInServer.Raw(200, "image/png", out.toByteArray());
                } catch (com.google.zxing.WriterException e) {
                    throw new IOException(e);
                }
            }
        }
        return new StandInServer.Failure(404, "No such picture");
    }

    private Object uploadedFiles(StandInServer.Request r, String me) {
        JSONArray all = list("uploaded_files");
        if (r.is("GET", "/api/v1/uploaded_files/uploaded_by_me")) {
            String q = r.params.get("q");
            int page = Integer.parseInt(r.params.getOrDefault("page", "1"));
            int limit = Integer.parseInt(r.params.getOrDefault("limit", "20"));
            JSONArray mine = new JSONArray();
            // the files I uploaded to the server (newest first), then the seed's
            java.util.List<JSONObject> uploaded = new java.util.ArrayList<>(server.area(UploadArea.class).files.values());
            uploaded.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
            for (JSONObject f : uploaded) {
                if (f.getIntValue("creator_id") == r.user.getIntValue("user_id")
                        && (q == null || f.getString("name").toLowerCase().contains(q.toLowerCase()))) {
                    mine.add(withOrigin(f.clone()));
                }
            }
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject f = all.getJSONObject(i);
                if (me.equals(f.getString("owner")) && (q == null || f.getString("name").toLowerCase().contains(q.toLowerCase()))) {
                    JSONObject file = f.clone();
                    file.remove("owner");
                    mine.add(file);
                }
            }
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * limit; i < Math.min(mine.size(), page * limit); i++) {
                items.add(mine.get(i));
            }
            JSONObject answer = new JSONObject();
            answer.put("items", items);
            JSONArray references = new JSONArray();
            JSONObject ref = server.identity(r.user);
            ref.put("login_name", me);
            references.add(ref);
            answer.put("references", references);
            return answer;
        }
        if ("DELETE".equals(r.method)) {
            String ids = r.path.endsWith("by_file_ids") ? r.params.getOrDefault("file_ids", "")
                    : r.path.substring(r.path.lastIndexOf('/') + 1);
            java.util.List<String> wanted = Arrays.asList(ids.split(","));
            boolean removed = all.removeIf(o -> me.equals(((JSONObject) o).getString("owner"))
                    && wanted.contains(((JSONObject) o).getString("id")));
            return removed ? server.ok("Deleted") : new StandInServer.Failure(404, "No such file");
        }
        return null;
    }

    /**
     * An uploaded file with where it went, as the app reads it: the chat (conversation_id) or circle (group_id) whose
     * message carries it, and original_type/original_id (1 group chat, 2 one-to-one chat, 3 service account, 4 circle).
     */
    private JSONObject withOrigin(JSONObject file) {
        int id = file.getIntValue("id");
        ChatArea chat = server.area(ChatArea.class);
        for (java.util.List<JSONObject> messages : chat.messages.values()) {
            for (JSONObject m : messages) {
                if (m.containsKey("file_id") && m.getIntValue("file_id") == id) {
                    JSONObject conv = chat.conversation(m.getIntValue("conversation_id"));
                    int type = conv != null && conv.getBooleanValue("multi") ? 1 : conv != null && conv.getIntValue("ocu_id") != 0 ? 3 : 2;
                    file.put("conversation_id", m.getString("conversation_id"));
                    file.put("original_type", String.valueOf(type));
                    file.put("original_id", m.getString("conversation_id"));
                    return file;
                }
            }
        }
        for (JSONObject post : server.area(CircleArea.class).messages) {
            if (post.getJSONArray("attached") != null && post.getJSONArray("attached").contains(id)) {
                file.put("group_id", post.getString("group_id"));
                file.put("original_type", "4");
                file.put("original_id", post.getString("group_id"));
                return file;
            }
        }
        return file;
    }

    private Object networks(StandInServer.Request r, String me) {
        String which = r.path.substring("/api/v1/networks/".length());
        if ("GET".equals(r.method)) {
            JSONArray answer = new JSONArray();
            for (Object o : list("network_list")) {
                JSONObject n = (JSONObject) o;
                boolean joined = n.getJSONArray("members").contains(me);
                if ("my_joined".equals(which) ? joined : which.equals(n.getString("kind"))) {
                    answer.add(network(n, me));
                }
            }
            return answer;
        }
        int id = Integer.parseInt(which.substring(0, which.indexOf('/')));
        JSONObject n = null;
        for (Object o : list("network_list")) {
            if (((JSONObject) o).getIntValue("id") == id) {
                n = (JSONObject) o;
            }
        }
        if (n == null) {
            return new StandInServer.Failure(404, "No such network");
        }
        if ("POST".equals(r.method)) {
            JSONArray to = n.getBooleanValue("open") ? n.getJSONArray("members") : n.getJSONArray("pending");
            if (to == null) {
                to = new JSONArray();
                n.put("pending", to);
            }
            if (!to.contains(me)) {
                to.add(me);
            }
        } else if ("DELETE".equals(r.method)) {
            n.getJSONArray("members").remove(me);
        }
        JSONObject meta = new JSONObject();
        meta.put("network", network(n, me));
        JSONObject answer = new JSONObject();
        answer.put("meta", meta);
        return answer;
    }

    private static JSONObject network(JSONObject n, String me) {
        JSONObject net = new JSONObject();
        net.put("id", n.getIntValue("id"));
        net.put("name", n.getString("name"));
        net.put("avatar_url", "");
        net.put("permission", n.getBooleanValue("open") ? 0 : 1);
        net.put("joined", n.getJSONArray("members").contains(me) ? "true"
                : n.getJSONArray("pending") != null && n.getJSONArray("pending").contains(me) ? "pending" : "false");
        return net;
    }

    private Object devices(StandInServer.Request r, String me) {
        JSONArray all = list("devices");
        if (r.is("GET", "/api/v1/users/current/devices")) {
            JSONArray mine = new JSONArray();
            for (Object o : all) {
                if (me.equals(((JSONObject) o).getString("owner"))) {
                    JSONObject d = ((JSONObject) o).clone();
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
            JSONObject answer = device.clone();
            answer.remove("owner");
            return answer;
        }
        return null;
    }
}
