// Stand-in server: the contacts area's endpoints (the company directory by department, search, people's cards,
// each user's own contacts and close friends (VIP), service accounts (OCUs) and their subscriptions, profile edits,
// the offline directory file, the login's sync of apps, service accounts and close friends, the slider service
// accounts), with its seed data in contacts.json. The people of data.json's accounts keep their
// user ids; their name, phone and e-mail are read from the account.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactsArea implements StandInServer.Area {

    private final StandInServer server;

    /** Departments by id (parent_id 0 for the root). */
    final Map<Integer, JSONObject> departments = new TreeMap<>();

    /** People by user id. */
    final Map<Integer, JSONObject> people = new TreeMap<>();

    /** Each user's own contacts (user id to user ids, in the order added). */
    final Map<Integer, Set<Integer>> contacts = new TreeMap<>();

    /** Each user's close friends (VIP). */
    final Map<Integer, Set<Integer>> closeFriends = new TreeMap<>();

    /** Service accounts (OCUs) by their user id. */
    final Map<Integer, JSONObject> ocus = new TreeMap<>();

    /** The service accounts' categories by id (1: not grouped). */
    final Map<Integer, JSONObject> ocuCategories = new TreeMap<>();

    /** Each user's subscribed service accounts. */
    final Map<Integer, Set<Integer>> ocuSubscriptions = new TreeMap<>();

    /** Friend requests sent (user id to the people asked, with the text). */
    final Map<Integer, Map<Integer, String>> friendRequests = new TreeMap<>();

    /** Dial-back calls asked for ("user id:phone"). */
    final List<String> dialBacks = new ArrayList<>();

    /** The add-friend links of the QR cards handed out, by user id. */
    final Map<Integer, String> friendQrLinks = new TreeMap<>();

    /** The offline directory file last offered (its version is the start of its md5). */
    private byte[] offlineDirectory;

    ContactsArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        JSONObject seed = StandInServer.seed("contacts.json");
        departments.clear();
        people.clear();
        ocus.clear();
        ocuCategories.clear();
        friendRequests.clear();
        dialBacks.clear();
        friendQrLinks.clear();
        offlineDirectory = null;
        for (Object o : seed.getJSONArray("departments")) {
            departments.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
        }
        for (Object o : seed.getJSONArray("people")) {
            people.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
        }
        for (Object o : seed.getJSONArray("ocus")) {
            ocus.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
        }
        for (Object o : seed.getJSONArray("ocu_categories")) {
            ocuCategories.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
        }
        load(seed.getJSONObject("contacts"), contacts);
        load(seed.getJSONObject("close_friends"), closeFriends);
        load(seed.getJSONObject("ocu_subscriptions"), ocuSubscriptions);
        // Group chats each user keeps in contacts: the chat area holds them (its conversations).
        load(seed.getJSONObject("saved_group_chats"), server.area(ChatArea.class).savedGroups);
        server.clientSettings().put("show_contacts", true);
    }

    /** The group chats a user keeps in contacts (ids of the chat area's conversations). */
    public Set<Integer> savedGroupChatsOf(int userId) {
        return server.area(ChatArea.class).savedGroups.getOrDefault(userId, new LinkedHashSet<>());
    }

    private static void load(JSONObject from, Map<Integer, Set<Integer>> into) {
        into.clear();
        for (String key : from.keySet()) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (Object id : from.getJSONArray(key)) {
                ids.add(((Number) id).intValue());
            }
            into.put(Integer.parseInt(key), ids);
        }
    }

    /** The contacts of a user (the set itself). */
    public Set<Integer> contactsOf(int userId) {
        return contacts.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    public Set<Integer> closeFriendsOf(int userId) {
        return closeFriends.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    public Set<Integer> ocusOf(int userId) {
        return ocuSubscriptions.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    /** The friend requests a user sent: person asked to the message. */
    public Map<Integer, String> friendRequestsOf(int userId) {
        return friendRequests.computeIfAbsent(userId, k -> new TreeMap<>());
    }

    /** The add-friend link of the QR card last handed to the user, or null. */
    public String friendQrLink(int userId) {
        return friendQrLinks.get(userId);
    }

    /** The dial-back calls asked for, as "user id:phone". */
    public List<String> dialBacks() {
        return dialBacks;
    }

    /** A person as the directory lists them: the seed entry with the account's current name, phone and e-mail. */
    public JSONObject person(int id) {
        JSONObject seed = people.get(id);
        if (seed == null) {
            return null;
        }
        JSONObject p = new JSONObject();
        p.putAll(seed);
        JSONObject account = server.accountOfUser(id);
        if (account != null) {
            p.put("name", account.getString("name"));
            p.put("login_name", account.getString("login_name"));
            p.put("cellvoice1", account.getString("phone"));
            p.put("email", account.getString("email"));
            p.put("title", account.getString("title"));
            if (account.containsKey("avatar_url")) {
                p.put("avatar_url", account.getString("avatar_url"));
            }
        }
        JSONObject dept = departments.get(p.getIntValue("dept_id"));
        p.put("type", "user");
        p.put("role_code", 1);
        if (!p.containsKey("permission")) {
            // what the person may use: 2 chat, 4 mail
            p.put("permission", 6);
        }
        p.put("dept_name", dept == null ? "" : dept.getString("short_name"));
        p.put("dept_code", dept == null ? "" : dept.getString("dept_code"));
        if (!p.containsKey("call_phones")) {
            p.put("call_phones", p.getString("cellvoice1"));
        }
        if (!p.containsKey("avatar_url")) {
            p.put("avatar_url", "");
        }
        return p;
    }

    private JSONObject department(JSONObject d) {
        JSONObject out = new JSONObject();
        out.putAll(d);
        out.put("type", "department");
        if (!d.containsKey("short_pinyin")) {
            out.put("short_pinyin", d.getString("short_name").toLowerCase().replace(" ", ""));
        }
        out.put("parent_dept_id", d.getIntValue("parent_id"));
        JSONObject parent = departments.get(d.getIntValue("parent_id"));
        out.put("parent_dept_code", parent == null ? "" : parent.getString("dept_code"));
        int count = 0;
        for (JSONObject p : people.values()) {
            if (within(p.getIntValue("dept_id"), d.getIntValue("id"))) {
                count++;
            }
        }
        out.put("users_count", count);
        return out;
    }

    /** Whether department dept is top or lies under it. */
    private boolean within(int dept, int top) {
        while (dept > 0) {
            if (dept == top) {
                return true;
            }
            JSONObject d = departments.get(dept);
            dept = d == null ? 0 : d.getIntValue("parent_id");
        }
        return top <= 0;
    }

    private static int intParam(StandInServer.Request r, String name, int otherwise) {
        String v = r.params.get(name);
        return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v);
    }

    private static JSONObject items(List<JSONObject> list) {
        JSONObject answer = new JSONObject();
        answer.put("items", list);
        return answer;
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        String path = r.path;
        boolean mine = path.startsWith("/api/v1/departments") || path.startsWith("/api/v1/subscriptions/users")
                || path.startsWith("/api/v1/subscriptions/departments") || path.startsWith("/api/v1/subscriptions/close_friends")
                || path.startsWith("/api/v1/subscriptions/ocus") || path.startsWith("/api/v1/ocus/unsubscribed")
                || path.matches("/api/v1/ocus/(\\d+|by_ocu_id/.+)") || path.equals("/api/v1/users/by_list")
                || path.startsWith("/api/v2/dept/") || path.equals("/api/v1/networks/sqlite_contacts")
                || path.matches("/api/v1/users/\\d+") && people.containsKey(Integer.parseInt(path.substring(14)))
                || path.equals("/api/v1/mobile/dialback") || path.startsWith("/downloads/contacts/")
                || path.equals("/api/v1/networks/about_user") || path.equals("/qr_add_friend/get_qrcode")
                || path.equals("/api/v1/photos") || path.matches("/photos/avatars/\\d+\\.jpg")
                || path.equals("/api/v1/subscriptions/all") || path.equals("/api/v1/ocus/image_slider_ocus");
        if (!mine) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        if (r.is("GET", "/api/v1/departments")) {
            return departmentPage(r);
        }
        if (r.is("GET", "/api/v1/departments/search")) {
            return search(r);
        }
        if (r.is("GET", "/api/v1/departments/all_users")) {
            List<JSONObject> list = new ArrayList<>();
            int dept = intParam(r, "dept_id", 0);
            if (!departments.containsKey(dept)) {
                return new StandInServer.Failure(404, "No such department");
            }
            boolean sub = "true".equals(r.params.get("include_subdivision"));
            for (Integer id : people.keySet()) {
                JSONObject p = person(id);
                if (sub ? within(p.getIntValue("dept_id"), dept) : p.getIntValue("dept_id") == dept) {
                    list.add(p);
                }
            }
            return list;
        }
        if (r.is("GET", "/api/v2/dept/deptList")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject d : departments.values()) {
                list.add(department(d));
            }
            return list;
        }
        if (r.is("GET", "/api/v1/users/by_list")) {
            List<JSONObject> list = new ArrayList<>();
            for (String id : r.params.getOrDefault("user_ids", "").split(",")) {
                if (!id.isEmpty() && people.containsKey(Integer.parseInt(id.trim()))) {
                    list.add(person(Integer.parseInt(id.trim())));
                }
            }
            return list;
        }
        if (r.is("POST", "/api/v1/photos")) {
            // My new avatar: an uploaded file of mine (uploaded_file_id) becomes the account's avatar.
            UploadArea uploads = server.area(UploadArea.class);
            String fileId = r.params.getOrDefault("uploaded_file_id", "");
            JSONObject file = uploads == null || !fileId.matches("\\d+") ? null : uploads.uploadedFile(Integer.parseInt(fileId));
            if (file == null) {
                return new StandInServer.Failure(404, "No such uploaded file");
            }
            String url = "/photos/avatars/" + fileId + ".jpg";
            server.accountOfUser(me).put("avatar_url", url);
            JSONObject photo = new JSONObject();
            photo.put("normal_url", url);
            JSONArray answer = new JSONArray();
            answer.add(photo);
            return answer;
        }
        if (r.method.equals("GET") && path.startsWith("/photos/avatars/")) {
            byte[] bytes = server.area(UploadArea.class).bytes(Integer.parseInt(path.substring(16, path.length() - 4)));
            return bytes == null ? new StandInServer.Failure(404, "No such avatar") : new StandInServer.Raw(200, "image/jpeg", bytes);
        }
        if (r.is("GET", "/qr_add_friend/get_qrcode")) {
            // My QR card: a PNG QR code of the link that asks me as a friend.
            String link = "http://127.0.0.1/qr_add_friend/add?user_id=" + me;
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(link, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            friendQrLinks.put(me, link);
            return new StandInServer.Raw(200, "image/png", png.toByteArray());
        }
        if (r.is("GET", "/api/v1/networks/about_user")) {
            // People by login name (key_values "a,b,"); names nobody holds are left out.
            if (!"login_name".equals(r.params.get("sso_key"))) {
                return new StandInServer.Failure(400, "Unknown sso_key");
            }
            List<JSONObject> list = new ArrayList<>();
            for (String login : r.params.getOrDefault("key_values", "").split(",")) {
                for (Integer id : people.keySet()) {
                    JSONObject p = person(id);
                    if (!login.trim().isEmpty() && login.trim().equals(p.getString("login_name"))) {
                        list.add(p);
                    }
                }
            }
            return items(list);
        }
        if (r.is("GET", "/api/v1/subscriptions/users") || r.is("GET", "/api/v1/subscriptions/users/all_contacts")) {
            return sync(contactsOf(me), r.params.get("user_ids"));
        }
        if (path.matches("/api/v1/subscriptions/users/\\d+")) {
            int id = Integer.parseInt(path.substring("/api/v1/subscriptions/users/".length()));
            if (!people.containsKey(id)) {
                return new StandInServer.Failure(404, "No such user");
            }
            if ("DELETE".equals(r.method)) {
                return contactsOf(me).remove(id) ? server.ok("Removed from contacts")
                        : new StandInServer.Failure(400, "Not in your contacts");
            }
            if (r.params.containsKey("confirm_info")) {
                friendRequests.computeIfAbsent(me, k -> new TreeMap<>()).put(id, r.params.get("confirm_info"));
                return server.ok("Friend request sent");
            }
            contactsOf(me).add(id);
            return server.ok("Added to contacts");
        }
        if (r.method.equals("POST") && path.matches("/api/v1/subscriptions/departments/\\d+")) {
            int dept = Integer.parseInt(path.substring("/api/v1/subscriptions/departments/".length()));
            if (!departments.containsKey(dept)) {
                return new StandInServer.Failure(404, "No such department");
            }
            List<JSONObject> added = new ArrayList<>();
            for (Integer id : people.keySet()) {
                JSONObject p = person(id);
                if (p.getIntValue("dept_id") == dept && id != me) {
                    contactsOf(me).add(id);
                    added.add(p);
                }
            }
            return added;
        }
        if (r.is("GET", "/api/v1/subscriptions/all")) {
            // The login's sync, one entry per network of the user: added apps, service accounts, close friends.
            JSONObject subscriptions = new JSONObject();
            subscriptions.put("apps", server.area(AppCenterArea.class).addedApps(me));
            List<JSONObject> subscribed = new ArrayList<>();
            for (Integer id : ocusOf(me)) {
                JSONObject o = ocu(id, me);
                o.put("category", ocuCategories.get(ocus.get(id).getIntValue("category_id")));
                subscribed.add(o);
            }
            subscriptions.put("ocus", subscribed);
            subscriptions.put("close_friends", sync(closeFriendsOf(me), null).get("items"));
            JSONObject network = new JSONObject();
            network.put("network_id", r.user.getIntValue("network_id"));
            network.put("subscriptions", subscriptions);
            JSONArray answer = new JSONArray();
            answer.add(network);
            return answer;
        }
        if (r.is("GET", "/api/v1/ocus/image_slider_ocus")) {
            List<JSONObject> list = new ArrayList<>();
            for (Integer id : ocus.keySet()) {
                if (ocus.get(id).getBooleanValue("image_slider")) {
                    list.add(ocu(id, me));
                }
            }
            return list;
        }
        if (r.is("GET", "/api/v1/subscriptions/close_friends")) {
            return sync(closeFriendsOf(me), r.params.get("user_ids"));
        }
        if (r.is("POST", "/api/v1/subscriptions/close_friends")) {
            for (String id : r.params.getOrDefault("user_ids", "").split(",")) {
                if (!id.isEmpty()) {
                    closeFriendsOf(me).add(Integer.parseInt(id.trim()));
                }
            }
            return server.ok("Added to close friends");
        }
        if (r.method.equals("DELETE") && path.matches("/api/v1/subscriptions/close_friends/\\d+")) {
            int id = Integer.parseInt(path.substring("/api/v1/subscriptions/close_friends/".length()));
            return closeFriendsOf(me).remove(id) ? server.ok("Removed from close friends")
                    : new StandInServer.Failure(400, "Not a close friend");
        }
        if (r.is("GET", "/api/v1/subscriptions/ocus")) {
            List<JSONObject> list = new ArrayList<>();
            for (Integer id : ocusOf(me)) {
                JSONObject o = ocu(id, me);
                if (!r.params.containsKey("category_id")
                        || ocus.get(id).getIntValue("category_id") == intParam(r, "category_id", 0)) {
                    list.add(o);
                }
            }
            return items(list);
        }
        if (path.matches("/api/v1/subscriptions/ocus/\\d+")) {
            int id = Integer.parseInt(path.substring("/api/v1/subscriptions/ocus/".length()));
            if (!ocus.containsKey(id)) {
                return new StandInServer.Failure(404, "No such service account");
            }
            if ("DELETE".equals(r.method)) {
                return ocusOf(me).remove(id) ? server.ok("Unsubscribed")
                        : new StandInServer.Failure(400, "Not subscribed");
            }
            ocusOf(me).add(id);
            return server.ok("Subscribed");
        }
        if (r.is("GET", "/api/v1/ocus/unsubscribed")) {
            List<JSONObject> list = new ArrayList<>();
            String query = r.params.get("query");
            for (Integer id : ocus.keySet()) {
                if (!ocusOf(me).contains(id) && (query == null
                        || ocus.get(id).getString("name").toLowerCase().contains(query.toLowerCase()))) {
                    list.add(ocu(id, me));
                }
            }
            return list;
        }
        if (path.matches("/api/v1/ocus/\\d+")) {
            JSONObject o = ocu(Integer.parseInt(path.substring("/api/v1/ocus/".length())), me);
            return o == null ? new StandInServer.Failure(404, "No such service account") : o;
        }
        if (path.startsWith("/api/v1/ocus/by_ocu_id/")) {
            String ocuId = path.substring("/api/v1/ocus/by_ocu_id/".length());
            for (JSONObject o : ocus.values()) {
                if (o.getString("ocu_id").equals(ocuId)) {
                    return ocu(o.getIntValue("id"), me);
                }
            }
            return new StandInServer.Failure(404, "No such service account");
        }
        if (r.is("GET", "/api/v1/networks/sqlite_contacts")) {
            byte[] file = directoryFile();
            offlineDirectory = file;
            String version = md5(file).substring(0, 12);
            JSONObject answer = new JSONObject();
            answer.put("network_id", r.user.getIntValue("network_id"));
            answer.put("version", version);
            if (!version.equals(r.params.get("contacts_version"))) {
                answer.put("file_url", "/downloads/contacts/" + version + ".db");
                answer.put("md5", md5(file));
                answer.put("file_size", file.length);
            }
            return answer;
        }
        if (path.startsWith("/downloads/contacts/")) {
            return offlineDirectory == null || !path.equals("/downloads/contacts/" + md5(offlineDirectory).substring(0, 12) + ".db")
                    ? new StandInServer.Failure(404, "No such file") : new StandInServer.Raw(200, "application/octet-stream", offlineDirectory);
        }
        if (r.is("POST", "/api/v1/mobile/dialback")) {
            String phone = r.params.get("phone_number");
            if (phone == null || phone.isEmpty()) {
                return new StandInServer.Failure(400, "A phone number is needed");
            }
            dialBacks.add(me + ":" + phone);
            JSONObject answer = new JSONObject();
            answer.put("status", "success");
            answer.put("message", "The call is on its way");
            return answer;
        }
        if (path.matches("/api/v1/users/\\d+")) {
            int id = Integer.parseInt(path.substring("/api/v1/users/".length()));
            if ("PUT".equals(r.method)) {
                return editProfile(r, id, me);
            }
            return card(id, intParam(r, "is_followed_by", 0));
        }
        return null;
    }

    /** The items the user has that the app does not hold yet, and meta.deleted_ids: those it holds that are gone. */
    private JSONObject sync(Set<Integer> have, String heldIds) {
        Set<Integer> held = new LinkedHashSet<>();
        if (heldIds != null) {
            for (String id : heldIds.split(",")) {
                if (!id.trim().isEmpty()) {
                    held.add(Integer.parseInt(id.trim()));
                }
            }
        }
        List<JSONObject> list = new ArrayList<>();
        for (Integer id : have) {
            if (!held.contains(id) && people.containsKey(id)) {
                list.add(person(id));
            }
        }
        JSONArray deleted = new JSONArray();
        for (Integer id : held) {
            if (!have.contains(id)) {
                deleted.add(String.valueOf(id));
            }
        }
        JSONObject meta = new JSONObject();
        meta.put("deleted_ids", deleted);
        JSONObject answer = items(list);
        answer.put("meta", meta);
        return answer;
    }

    /** One page of a department: its sub-departments then its people, each after the cursor, up to limit. */
    private Object departmentPage(StandInServer.Request r) {
        int parent = intParam(r, "parent_id", 0);
        if (parent > 0 && !departments.containsKey(parent)) {
            return new StandInServer.Failure(404, "No such department");
        }
        int lastDept = intParam(r, "last_dept_id", 0);
        int lastUser = intParam(r, "last_user_id", 0);
        int limit = Math.min(intParam(r, "limit", 20), 999);
        boolean onlyDept = "true".equals(r.params.get("only_dept"));
        List<JSONObject> list = new ArrayList<>();
        if (lastUser == 0) {
            for (JSONObject d : departments.values()) {
                if (d.getIntValue("parent_id") == parent && d.getIntValue("id") > lastDept && list.size() < limit) {
                    list.add(department(d));
                }
            }
        }
        if (!onlyDept && parent > 0) {
            for (Integer id : people.keySet()) {
                if (people.get(id).getIntValue("dept_id") == parent && id > lastUser && list.size() < limit) {
                    list.add(person(id));
                }
            }
        }
        return items(list);
    }

    private Object search(StandInServer.Request r) {
        String q = r.params.getOrDefault("q", "").toLowerCase();
        int from = intParam(r, "from_dept_id", 0);
        int limit = intParam(r, "limit", 50);
        List<JSONObject> list = new ArrayList<>();
        if (q.isEmpty()) {
            return new StandInServer.Failure(400, "A search word is needed");
        }
        if ("true".equals(r.params.get("include_departments"))) {
            for (JSONObject d : departments.values()) {
                if (d.getString("short_name").toLowerCase().contains(q) && within(d.getIntValue("id"), from)) {
                    list.add(department(d));
                }
            }
        }
        for (Integer id : people.keySet()) {
            JSONObject p = person(id);
            String[] keys = {p.getString("name"), p.getString("pinyin"), p.getString("short_pinyin"),
                    p.getString("cellvoice1"), p.getString("login_name")};
            boolean match = false;
            for (String k : keys) {
                match |= k != null && k.toLowerCase().replace(" ", "").contains(q.replace(" ", ""));
            }
            if (match && within(p.getIntValue("dept_id"), from) && list.size() < limit) {
                list.add(p);
            }
        }
        return items(list);
    }

    /**
     * The offline company directory the app downloads for caller ID: a SQLite file with the tables contacts and
     * departments, built from the directory as it is now (the same directory gives the same bytes); numbers are
     * kept as the app looks them up.
     */
    private byte[] directoryFile() throws IOException {
        File file = File.createTempFile("sqlite_contacts", ".db");
        file.delete();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE departments (id INTEGER PRIMARY KEY, name TEXT, parent_id INTEGER)");
            db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY, name TEXT, dept_id INTEGER, title TEXT,"
                    + " cellvoice TEXT, workvoice TEXT, preferred_mobile TEXT, area_code TEXT)");
            for (JSONObject d : departments.values()) {
                db.execSQL("INSERT INTO departments VALUES (?, ?, ?)",
                        new Object[]{d.getIntValue("id"), d.getString("short_name"), d.getIntValue("parent_id")});
            }
            for (Integer id : people.keySet()) {
                JSONObject p = person(id);
                db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, p.getString("name"),
                        p.getIntValue("dept_id"), p.getString("title"), lookupKey(p.getString("cellvoice1")),
                        lookupKey(p.getString("workvoice")), lookupKey(p.getString("cellvoice1")), ""});
            }
            db.setVersion(1);
        } finally {
            db.close();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        new File(file.getPath() + "-journal").delete();
        return bytes;
    }

    /** A number (the first of a list) as the app looks it up: the CRC32 of its last 8 digits as an int. */
    private static String lookupKey(String numbers) {
        String digits = numbers == null ? "" : numbers.split(";")[0].replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return null;
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(java.nio.ByteBuffer.allocate(4).putInt(Integer.parseInt(digits.substring(Math.max(0, digits.length() - 8)))).array());
        return Long.toString(crc.getValue());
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

    /** A person's card: the person, whether the asking user follows them, and the rows to show. */
    private Object card(int id, int askingUser) {
        JSONObject p = person(id);
        JSONObject account = server.accountOfUser(id);
        JSONArray show = new JSONArray();
        show.add(showItem("name", "Name", p.getString("name")));
        show.add(showItem("dept_name", "Department", p.getString("dept_name")));
        show.add(showItem("title", "Title", p.getString("title")));
        show.add(showItem("cellvoice1", "Mobile", p.getString("cellvoice1")));
        show.add(showItem("workvoice", "Work phone", p.getString("workvoice")));
        show.add(showItem("email", "Email", p.getString("email")));
        if (id == askingUser) {
            show.add(0, showItem("avatar", "Avatar", p.getString("avatar_url")));
            show.add(showItem("qrcode", "My QR card", ""));
        }
        if (account != null) {
            p.put("network_id", account.getIntValue("network_id"));
            p.put("id_number_type", account.getIntValue("id_number_type"));
            if (id == askingUser) {
                show.add(showItem("id_number", "ID number", account.getString("id_number")));
            }
        }
        p.put("followed", contactsOf(askingUser).contains(id));
        p.put("user_show", show);
        return p;
    }

    private static JSONObject showItem(String column, String name, String value) {
        JSONObject item = new JSONObject();
        item.put("column", column);
        item.put("name", name);
        item.put("value", value);
        item.put("dial", column.equals("cellvoice1") || column.equals("workvoice"));
        item.put("revisable", column.equals("title") || column.equals("email") || column.equals("workvoice")
                || column.equals("avatar"));
        return item;
    }

    private Object editProfile(StandInServer.Request r, int id, int me) {
        if (id != me) {
            return new StandInServer.Failure(403, "Only your own profile can be changed");
        }
        JSONObject seed = people.get(id);
        JSONObject account = server.accountOfUser(id);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String key = e.getKey().startsWith("user[") ? e.getKey().substring(5, e.getKey().length() - 1) : e.getKey();
            if (key.equals("name") && e.getValue().trim().isEmpty()) {
                return new StandInServer.Failure(400, "The name can't be empty");
            }
            if (key.equals("email") && !e.getValue().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return new StandInServer.Failure(400, "The e-mail address is not valid");
            }
            String accountKey = key.equals("cellvoice1") ? "phone" : key;
            if (account != null && (accountKey.equals("name") || accountKey.equals("phone")
                    || accountKey.equals("email") || accountKey.equals("title"))) {
                account.put(accountKey, e.getValue());
            } else if (!key.equals("id") && !key.equals("dept_id")) {
                seed.put(key, e.getValue());
            }
        }
        return person(id);
    }

    /** A service account as the lists and its card read it. */
    private JSONObject ocu(int id, int me) {
        JSONObject seed = ocus.get(id);
        if (seed == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", seed.getString("name"));
        o.put("avatar_url", "");
        o.put("signature", seed.getString("signature"));
        o.put("role_code", 3);
        o.put("following", ocusOf(me).contains(id));
        o.put("followed_by_current", ocusOf(me).contains(id));
        JSONObject info = new JSONObject();
        info.put("id", id);
        info.put("ocu_id", seed.getString("ocu_id"));
        info.put("ocu_type", seed.getIntValue("ocu_type"));
        o.put("ocu_info", info);
        return o;
    }
}
