// Stand-in server: the chat area's endpoints (conversations and their messages), with its seed data in chat.json.
// Other areas add messages through addMessage (a drive file sent to a chat, a shared post).
// State in memory: conversations (members, name, announcement, admin settings, each member's mute and read mark,
// the groups saved to contacts) and their messages in the form the app parses, numbered by one sequence that the
// app's "from last seen" sync follows.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatArea implements StandInServer.Area {

    private static final String API = "/api/v1/conversations";

    private final StandInServer server;

    /** Messages by conversation id, oldest first, each in the form the app parses. */
    final Map<Integer, List<JSONObject>> messages = new HashMap<>();

    /** Conversations by id: members, name, notice, settings (see seed data). */
    final Map<Integer, JSONObject> conversations = new LinkedHashMap<>();

    /** Service accounts (OCUs) by their user id. */
    final Map<Integer, JSONObject> ocus = new HashMap<>();

    /** user id -> conversation id -> id of the last message the user has read. */
    final Map<Integer, Map<Integer, Integer>> readMarks = new HashMap<>();

    /** user id -> group conversations saved to the user's contacts. */
    final Map<Integer, Set<Integer>> savedGroups = new HashMap<>();

    private int nextMessageId;
    private int nextConversationId;
    /** user id -> the user's sequence of changes the sync follows (messages and conversations he sees). */
    final Map<Integer, Integer> seqs = new HashMap<>();
    private int revokeMinutes;

    ChatArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws java.io.IOException {
        messages.clear();
        conversations.clear();
        ocus.clear();
        readMarks.clear();
        savedGroups.clear();
        nextMessageId = 1000;
        nextConversationId = 100;
        seqs.clear();
        sendingPaused = false;
        qrCodes.clear();
        requests.clear();
        nextRequestId = 1;
        topics.clear();
        nextTopicId = 90000;
        JSONObject seed = StandInServer.seed("chat.json");
        revokeMinutes = seed.getIntValue("revoke_minutes");
        JSONArray accounts = server.data().getJSONArray("accounts");
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            if (server.account(a.getString("login_name")) == null) {
                accounts.add(a);
            }
        }
        for (Object o : seed.getJSONArray("ocus")) {
            ocus.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
        }
        long now = System.currentTimeMillis();
        for (Object o : seed.getJSONArray("conversations")) {
            JSONObject c = (JSONObject) o;
            JSONObject conv = newConversation(c.getIntValue("id"), c.getBooleanValue("multi"), c.getIntValue("creator_id"),
                    toIds(c.getJSONArray("members")));
            conv.put("name", c.getString("name"));
            conv.put("ocu_id", c.getIntValue("ocu_id"));
            if (c.getString("notice") != null) {
                setNotice(conv, c.getString("notice"), now - 3600000L);
            }
            nextConversationId = Math.max(nextConversationId, conv.getIntValue("id") + 1);
            for (Object m : c.getJSONArray("messages")) {
                JSONObject seedMessage = (JSONObject) m;
                JSONObject message = store(conv.getIntValue("id"), seedMessage.getIntValue("from"), "text_message",
                        seedMessage.getString("body"), null);
                message.put("created_at", iso(now - seedMessage.getLongValue("minutes_ago") * 60000L));
                // a member has read what he sent himself
                read(seedMessage.getIntValue("from"), conv.getIntValue("id"), message.getIntValue("id"));
                conv.put("updated_at", message.getString("created_at"));
            }
        }
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if ("/qr_conversation/get_qrcode".equals(r.path)) {
            return groupQrCode(r);
        }
        Matcher inConv = match(r.path, "/api/v1/messages/in_conv/(\\d+)");
        if (inConv != null && "GET".equals(r.method)) {
            return topicList(r, id(inConv, 1));
        }
        Matcher pending = match(r.path, "/api/v1/pendings/requests/(\\d+)/(approve|reject)");
        if (pending != null && "POST".equals(r.method) && requests.containsKey(id(pending, 1))) { // others: the app center's
            return decide(r, id(pending, 1), "approve".equals(pending.group(2)) ? "approved" : "rejected");
        }
        if (!r.path.startsWith(API) && !r.path.startsWith("/api/v1/users/current/conversations")) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        String path = r.path;
        Matcher m;
        if (r.is("GET", API + "/from_last_seen")) {
            return sync(me, intParam(r, "last_seq"), r.params.get("missing_seqs"), intParam(r, "limit"));
        }
        if ((m = match(path, API + "/mark_read/(\\d+)")) != null && "POST".equals(r.method)) {
            // the app names the last message read (the conversation's last message when opened)
            for (JSONObject conv : conversations.values()) {
                for (JSONObject message : messages(conv.getIntValue("id"))) {
                    if (message.getIntValue("id") == id(m, 1) && members(conv).contains(me)) {
                        read(me, conv.getIntValue("id"), message.getIntValue("id"));
                        return server.ok("Marked read");
                    }
                }
            }
            return new StandInServer.Failure(404, "No such message");
        }
        if ((m = match(path, API + "/to_user/(\\d+)")) != null) {
            int other = id(m, 1);
            if (person(other) == null) {
                return new StandInServer.Failure(404, "No such user");
            }
            JSONObject conv = oneToOne(me, other);
            if ("GET".equals(r.method)) {
                return view(conv, me);
            }
            return created(conv, me, r);
        }
        if (r.is("POST", API)) {
            List<Integer> ids = new ArrayList<>();
            ids.add(me);
            for (int id : csv(r.params.get("direct_to_user_ids"))) {
                if (person(id) != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            for (int dept : csv(r.params.get("direct_to_dept_ids"))) {
                for (Object o : server.data().getJSONArray("accounts")) {
                    JSONObject a = (JSONObject) o;
                    if (a.getIntValue("dept_id") == dept && !ids.contains(a.getIntValue("user_id"))) {
                        ids.add(a.getIntValue("user_id"));
                    }
                }
            }
            if (ids.size() < 2) {
                return new StandInServer.Failure(400, "Choose at least one person");
            }
            JSONObject conv = ids.size() == 2 ? oneToOne(me, ids.get(1))
                    : newConversation(nextConversationId++, true, me, ids);
            if (r.params.get("body") == null && r.params.get("attached[]") == null && conv.getBooleanValue("multi")) {
                store(conv.getIntValue("id"), me, "text_message", name(me) + " created the group", null).put("system", "true");
            }
            return created(conv, me, r);
        }
        if ((m = match(path, API + "/(\\d+)/messages")) != null && "POST".equals(r.method) && sendingPaused) {
            return new StandInServer.Failure(503, "Sending is paused for maintenance");
        }
        if ((m = match(path, API + "/(\\d+)/messages")) != null && "POST".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            return reply(conv, me, r);
        }
        if ((m = match(path, API + "/(\\d+)/messages/(\\d+)")) != null && "DELETE".equals(r.method)) {
            return revoke(id(m, 1), id(m, 2), me);
        }
        if ((m = match(path, API + "/(\\d+)")) != null) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            if ("GET".equals(r.method)) {
                return info(conv, me);
            }
            if ("PUT".equals(r.method)) {
                return rename(conv, me, r.params.get("name"));
            }
            if ("DELETE".equals(r.method)) {
                return leave(conv, me);
            }
        }
        if ((m = match(path, API + "/(\\d+)/users")) != null && "POST".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            return invite(conv, me, values(r, "user_id[]"));
        }
        if ((m = match(path, API + "/(\\d+)/users/(\\d+)")) != null && "DELETE".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            if (conv.getIntValue("creator_id") != me) {
                return new StandInServer.Failure(403, "Only the group's administrator can remove members");
            }
            int gone = id(m, 2);
            if (!members(conv).remove(Integer.valueOf(gone))) {
                return new StandInServer.Failure(404, "Not a member");
            }
            store(conv.getIntValue("id"), me, "text_message", name(me) + " removed " + name(gone), null).put("system", "true");
            touch(conv);
            return server.ok("Removed");
        }
        if ((m = match(path, API + "/(\\d+)/notice")) != null) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            if ("PUT".equals(r.method)) {
                if (conv.getIntValue("creator_id") != me) {
                    return new StandInServer.Failure(403, "Only the group's administrator can set the announcement");
                }
                String text = r.params.get("notice_text") == null ? "" : r.params.get("notice_text");
                setNotice(conv, text, System.currentTimeMillis());
                if (!"true".equals(r.params.get("only_save")) && !text.isEmpty()) {
                    store(conv.getIntValue("id"), me, "text_message", "Announcement: " + text, null);
                }
                touch(conv);
            }
            JSONObject notice = new JSONObject();
            notice.put("notice_id", conv.getString("notice_id"));
            notice.put("updated_at", conv.getString("notice_updated_at"));
            notice.put("body", conv.getString("notice"));
            return notice;
        }
        if ((m = match(path, API + "/(\\d+)/setting")) != null && "PUT".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            conv.getJSONObject("remind").put(String.valueOf(me), !"false".equals(r.params.get("remind")));
            touch(conv);
            return server.ok("Saved");
        }
        if ((m = match(path, API + "/(\\d+)/(invite_confirm|only_admin_change_name)")) != null && "PUT".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            if (conv.getIntValue("creator_id") != me) {
                return new StandInServer.Failure(403, "Only the group's administrator can change this");
            }
            String key = m.group(2);
            String value = r.params.get(key);
            conv.put(key, String.valueOf("true".equals(value) || "1".equals(value)));
            touch(conv);
            return server.ok("Saved");
        }
        if ((m = match(path, API + "/(\\d+)/set_new_admin")) != null && "POST".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            int admin = intValue(r.params.get("user_id"));
            if (conv.getIntValue("creator_id") != me || !members(conv).contains(admin)) {
                return new StandInServer.Failure(403, "Only the administrator can hand the group to a member");
            }
            conv.put("creator_id", admin);
            touch(conv);
            return server.ok("Administrator changed");
        }
        if ((m = match(path, API + "/break_up_conv/(\\d+)")) != null && "DELETE".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            if (conv.getIntValue("creator_id") != me) {
                return new StandInServer.Failure(403, "Only the group's administrator can dissolve it");
            }
            members(conv).clear();
            touch(conv);
            return server.ok("Dissolved");
        }
        if ((m = match(path, API + "/(\\d+)/close_friends")) != null && "POST".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            List<Integer> added = new ArrayList<>();
            for (int id : csv(r.params.get("user_ids"))) {
                if (members(conv).contains(id) && id != me && !closeFriends(conv, me).contains(id)) {
                    added.add(id);
                }
            }
            if (added.isEmpty()) {
                return new StandInServer.Failure(400, "Choose other members of the chat");
            }
            closeFriends(conv, me).addAll(added);
            touch(conv);
            return server.ok("Saved");
        }
        if ((m = match(path, API + "/(\\d+)/close_friends/(\\d+)")) != null && "DELETE".equals(r.method)) {
            JSONObject conv = member(id(m, 1), me);
            if (conv == null) {
                return notFound();
            }
            if (!closeFriends(conv, me).remove(Integer.valueOf(id(m, 2)))) {
                return new StandInServer.Failure(404, "Not among your close friends here");
            }
            touch(conv);
            return server.ok("Removed");
        }
        if ((m = match(path, API + "/about_ocu/(\\d+)")) != null && "GET".equals(r.method)) {
            return aboutOcu(id(m, 1), me);
        }
        if (r.is("GET", "/api/v1/users/current/conversations")) {
            JSONObject answer = new JSONObject();
            JSONArray items = new JSONArray();
            for (int id : savedGroups.getOrDefault(me, new HashSet<>())) {
                JSONObject conv = member(id, me);
                if (conv != null) {
                    items.add(view(conv, me));
                }
            }
            answer.put("items", items);
            answer.put("references", references(items, me));
            return answer;
        }
        if (r.is("POST", "/api/v1/users/current/conversations")) {
            JSONObject conv = member(intValue(r.params.get("id")), me);
            if (conv == null) {
                return notFound();
            }
            savedGroups.computeIfAbsent(me, k -> new HashSet<>()).add(conv.getIntValue("id"));
            return server.ok("Saved to contacts");
        }
        if ((m = match(path, "/api/v1/users/current/conversations/(\\d+)")) != null && "DELETE".equals(r.method)) {
            savedGroups.computeIfAbsent(me, k -> new HashSet<>()).remove(id(m, 1));
            return server.ok("Removed from contacts");
        }
        return null;
    }

    // ---- the contract other areas use

    /** Adds a message from a user to a conversation; the message as stored (in the form the app parses). */
    public JSONObject addMessage(int conversationId, JSONObject fromUser, String messageType, String body,
                                 JSONArray attachments) {
        return store(conversationId, fromUser.getIntValue("user_id"), messageType, body, attachments);
    }

    /** The messages of a conversation, oldest first. */
    public List<JSONObject> messages(int conversationId) {
        return messages.getOrDefault(conversationId, new ArrayList<>());
    }

    /** The id of the last message of a conversation the user has read (0: none). */
    public int readMark(int userId, int conversationId) {
        return readMarks.getOrDefault(userId, new HashMap<>()).getOrDefault(conversationId, 0);
    }

    /** The newest conversation the user has made, or null. */
    public JSONObject newestMadeBy(int creatorUserId) {
        JSONObject found = null;
        for (JSONObject conv : conversations.values()) {
            if (conv.getIntValue("creator_id") == creatorUserId && conv.getIntValue("id") >= 100) {
                found = conv;
            }
        }
        return found;
    }

    /** The one-to-one conversation of two users, or null. */
    public JSONObject conversationOf(int userId, int otherUserId) {
        for (JSONObject conv : conversations.values()) {
            List<Integer> ids = members(conv);
            if (!conv.getBooleanValue("multi") && !conv.getBooleanValue("secret") && ids.size() == 2 && ids.contains(userId) && ids.contains(otherUserId)) {
                return conv;
            }
        }
        return null;
    }

    /** The chat of a user with a service account (a seed "ocus" entry), made on first ask; as stored. */
    public JSONObject serviceAccountChat(int userId, int ocuUserId) {
        return ocus.containsKey(ocuUserId) ? oneToOne(userId, ocuUserId) : null;
    }

    /** A conversation as stored (members under "members"), or null. */
    public JSONObject conversation(int conversationId) {
        return conversations.get(conversationId);
    }

    // ---- secret chats (routed by ChatPushArea)

    /** The secret chat of two users, made on first ask; the conversation as the app parses it. */
    JSONObject secretChat(int me, int other) {
        for (JSONObject conv : conversations.values()) {
            if (conv.getBooleanValue("secret") && members(conv).contains(me) && members(conv).contains(other)) {
                return view(conv, me);
            }
        }
        List<Integer> ids = new ArrayList<>();
        ids.add(me);
        ids.add(other);
        JSONObject conv = newConversation(nextConversationId++, false, me, ids);
        conv.put("secret", true);
        return view(conv, me);
    }

    /** A message sent to a secret chat: stored as a reply is (marked secret); its answer. */
    Object secretReply(int conversationId, int me, StandInServer.Request r) {
        JSONObject conv = member(conversationId, me);
        if (conv == null || !conv.getBooleanValue("secret")) {
            return notFound();
        }
        return reply(conv, me, r);
    }

    /** Group QR codes handed out: conversation id -> the join link each encodes. */
    final Map<Integer, String> qrCodes = new HashMap<>();

    /**
     * GET /qr_conversation/get_qrcode?conversation_id=N: a PNG QR code of a link to join the group, for a
     * member; the link is kept (qrCodes).
     */
    private Object groupQrCode(StandInServer.Request r) throws Exception {
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        JSONObject conv = member(intParam(r, "conversation_id"), r.user.getIntValue("user_id"));
        if (conv == null || !conv.getBooleanValue("multi")) {
            return notFound();
        }
        String link = "http://127.0.0.1/qr_conversation/join?conversation_id=" + conv.getIntValue("id")
                + "&by=" + r.user.getIntValue("user_id");
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(link, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(),
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        qrCodes.put(conv.getIntValue("id"), link);
        return new StandInServer.Raw(200, "image/png", png.toByteArray());
    }

    /** The join link of the QR code the group's last handed out, or null. */
    public String qrCodeLink(int conversationId) {
        return qrCodes.get(conversationId);
    }

    // ---- topics of a conversation (posts in the form the circle's lists take)

    /** Conversation id -> its topics, oldest first, each stored as the circle area stores a post. */
    final Map<Integer, List<JSONObject>> topics = new HashMap<>();
    private int nextTopicId;

    private int startTopic(JSONObject conv, int me, String text) {
        JSONObject post = new JSONObject();
        post.put("id", nextTopicId++);
        post.put("thread_id", post.getIntValue("id"));
        post.put("sender_id", me);
        post.put("body", text.trim());
        post.put("created_at", iso(System.currentTimeMillis()));
        post.put("conversation_id", conv.getIntValue("id"));
        post.put("group_id", topicGroupId(conv.getIntValue("id")));
        topics.computeIfAbsent(conv.getIntValue("id"), k -> new ArrayList<>()).add(post);
        return post.getIntValue("id");
    }

    /** The topics started in a conversation, oldest first. */
    public List<JSONObject> topics(int conversationId) {
        return topics.getOrDefault(conversationId, new ArrayList<>());
    }

    /** GET /api/v1/messages/in_conv/N: a member's list of the conversation's topics, newest first. */
    private Object topicList(StandInServer.Request r, int conversationId) {
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        if (member(conversationId, me) == null) {
            return notFound();
        }
        List<JSONObject> list = new ArrayList<>(topics(conversationId));
        java.util.Collections.reverse(list);
        CircleArea circle = server.area(CircleArea.class);
        JSONObject answer = circle.feed(list, me, false);
        // the topics' circle: the conversation's own, of its members
        JSONObject conv = conversations.get(conversationId);
        JSONObject group = new JSONObject();
        group.put("id", topicGroupId(conversationId));
        group.put("name", conv.getString("name"));
        group.put("creator", conv.getIntValue("creator_id"));
        group.put("members", new JSONArray(new ArrayList<Object>(members(conv))));
        answer.getJSONArray("references").add(circle.groupJson(group, me));
        return answer;
    }

    /** The id of the circle a conversation's topics are posted in. */
    private static int topicGroupId(int conversationId) {
        return 80000 + conversationId;
    }

    /** The user's close friends (VIPs) in a conversation: their messages stand out to him. */
    JSONArray closeFriends(JSONObject conv, int user) {
        JSONObject all = conv.getJSONObject("close_friends");
        if (!all.containsKey(String.valueOf(user))) {
            all.put(String.valueOf(user), new JSONArray());
        }
        return all.getJSONArray(String.valueOf(user));
    }

    /** The user makes another member of the conversation one of his close friends there. */
    public void addCloseFriend(int conversationId, int userId, int friendId) {
        closeFriends(conversations.get(conversationId), userId).add(friendId);
        touch(conversations.get(conversationId));
    }

    /** The user's close friends in a conversation, as user ids. */
    public List<Integer> closeFriendsOf(int conversationId, int userId) {
        return toIds(closeFriends(conversations.get(conversationId), userId));
    }

    // ---- pending requests shown as notification messages

    /** Pending requests by id: the message that shows it, its conversation, requester and state. */
    final Map<Integer, JSONObject> requests = new HashMap<>();
    private int nextRequestId;

    /**
     * A request from a member waiting for another member's approval, shown in the conversation as a notification
     * message whose one article carries the approve action ("init" until decided); the message as stored.
     */
    public JSONObject addRequest(int conversationId, JSONObject fromUser, String title, String description) {
        int id = nextRequestId++;
        JSONObject article = new JSONObject();
        article.put("title", title);
        article.put("description", description);
        article.put("app_url", "approveRequest?" + id);
        article.put("action", "init");
        JSONArray articles = new JSONArray();
        articles.add(article);
        JSONObject body = new JSONObject();
        body.put("article_count", 1);
        body.put("articles", articles);
        JSONObject message = store(conversationId, fromUser.getIntValue("user_id"), "notification",
                body.toJSONString(), null);
        JSONObject request = new JSONObject();
        request.put("id", id);
        request.put("conversation_id", conversationId);
        request.put("requester_id", fromUser.getIntValue("user_id"));
        request.put("message_id", message.getIntValue("id"));
        request.put("state", "init");
        requests.put(id, request);
        message.put("request_id", id);
        return message;
    }

    /** A pending request as stored (state "init", "approved" or "rejected", decided_by), or null. */
    public JSONObject request(int requestId) {
        return requests.get(requestId);
    }

    /** POST /api/v1/pendings/requests/N/approve or reject: another member of its conversation decides it once. */
    private Object decide(StandInServer.Request r, int requestId, String state) {
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        JSONObject request = requests.get(requestId);
        if (request == null || member(request.getIntValue("conversation_id"), me) == null) {
            return new StandInServer.Failure(404, "No such request");
        }
        if (request.getIntValue("requester_id") == me) {
            return new StandInServer.Failure(403, "A request can't be decided by the one who made it");
        }
        if (!"init".equals(request.getString("state"))) {
            return new StandInServer.Failure(409, "The request has been decided already");
        }
        request.put("state", state);
        request.put("decided_by", me);
        for (JSONObject message : messages(request.getIntValue("conversation_id"))) {
            if (message.getIntValue("id") == request.getIntValue("message_id")) {
                JSONObject body = message.getJSONObject("body");
                body.getJSONArray("articles").getJSONObject(0).put("action", state);
                message.put("body", body.toJSONString());
            }
        }
        return server.ok("approved".equals(state) ? "Approved" : "Rejected");
    }

    /** While true the message service is down for maintenance: new messages are refused. */
    private volatile boolean sendingPaused;

    /** Takes the message service down for maintenance (true) or back up (false). */
    public void pauseSending(boolean paused) {
        sendingPaused = paused;
    }

    // ---- state

    private JSONObject newConversation(int id, boolean multi, int creator, List<Integer> members) {
        JSONObject conv = new JSONObject();
        conv.put("id", id);
        conv.put("multi", multi);
        conv.put("creator_id", creator);
        conv.put("members", new ArrayList<>(members));
        conv.put("remind", new JSONObject());
        conv.put("close_friends", new JSONObject());
        conv.put("invite_confirm", "false");
        conv.put("only_admin_change_name", "false");
        conv.put("created_at", iso(System.currentTimeMillis()));
        conversations.put(id, conv);
        touch(conv);
        return conv;
    }

    private JSONObject oneToOne(int me, int other) {
        for (JSONObject conv : conversations.values()) {
            List<Integer> ids = members(conv);
            if (!conv.getBooleanValue("multi") && !conv.getBooleanValue("secret") && ids.size() == 2 && ids.contains(me) && ids.contains(other)) {
                return conv;
            }
        }
        List<Integer> ids = new ArrayList<>();
        ids.add(me);
        ids.add(other);
        JSONObject conv = newConversation(nextConversationId++, false, me, ids);
        if (ocus.containsKey(other)) {
            conv.put("ocu_id", other);
        }
        return conv;
    }

    private JSONObject store(int conversationId, int sender, String messageType, String body, JSONArray attachments) {
        JSONObject message = new JSONObject();
        message.put("id", nextMessageId++);
        message.put("type", "conversation_message");
        message.put("network_id", server.data().getJSONArray("networks").getJSONObject(0).getIntValue("id"));
        message.put("conversation_id", conversationId);
        message.put("sender_id", sender);
        message.put("message_type", messageType == null ? "text_message" : messageType);
        message.put("body", body);
        message.put("created_at", iso(System.currentTimeMillis()));
        message.put("system", "false");
        if (attachments != null && !attachments.isEmpty()) {
            message.put("attachments", attachments);
            // the app reads one attachment's fields on the message itself
            JSONObject file = attachments.getJSONObject(0);
            for (String key : new String[]{"file_id", "name", "size", "content_type", "download_url", "thumbnail_url",
                    "preview_url", "owa_url", "duration"}) {
                if (file.containsKey(key)) {
                    message.put(key, file.get(key));
                }
            }
        }
        messages.computeIfAbsent(conversationId, k -> new ArrayList<>()).add(message);
        read(sender, conversationId, message.getIntValue("id"));
        JSONObject conv = conversations.get(conversationId);
        if (conv != null && conv.getBooleanValue("secret")) {
            message.put("is_secret_chat", "true");
        }
        if (conv != null) {
            number(message, conv);
            conv.put("updated_at", message.getString("created_at"));
            for (int member : members(conv)) {
                push(member, sender, "private_message", out(message, member));
            }
        }
        return message;
    }

    /** Publishes to a member's push channel, but not to the one who acted. */
    private void push(int member, int actor, String type, JSONObject data) {
        JSONObject account = server.accountOfUser(member);
        if (member != actor && account != null) {
            server.area(PushArea.class).publish(account, type, data);
        }
    }

    private void read(int user, int conversationId, int messageId) {
        Map<Integer, Integer> marks = readMarks.computeIfAbsent(user, k -> new HashMap<>());
        marks.put(conversationId, Math.max(messageId, marks.getOrDefault(conversationId, 0)));
    }

    /** The conversation has changed: the next sync of each member brings it again. */
    private void touch(JSONObject conv) {
        number(conv, conv);
        conv.put("updated_at", iso(System.currentTimeMillis()));
    }

    /** Gives a message or conversation the next number of each member's sequence ("seqs": user id -> seq). */
    private void number(JSONObject changed, JSONObject conv) {
        JSONObject numbers = new JSONObject();
        for (int member : members(conv)) {
            int next = seqs.getOrDefault(member, 0) + 1;
            seqs.put(member, next);
            numbers.put(String.valueOf(member), next);
        }
        changed.put("seqs", numbers);
    }

    /** A message as the user gets it: his seq and whether he has read it. */
    private JSONObject out(JSONObject message, int me) {
        JSONObject item = message.clone();
        item.remove("seqs");
        JSONObject numbers = message.getJSONObject("seqs");
        item.put("seq", numbers == null ? 0 : numbers.getIntValue(String.valueOf(me)));
        item.put("unread", item.getIntValue("id") > readMarks.getOrDefault(me, new HashMap<>())
                .getOrDefault(item.getIntValue("conversation_id"), 0));
        if (item.getIntValue("sender_id") == me) {
            // one's own message is unread until another member sends its read receipt (ChatPushArea)
            item.put("unread", !server.area(ChatPushArea.class).readByOthers(item.getIntValue("id")));
        }
        return item;
    }

    private static int seqOf(JSONObject changed, int me) {
        JSONObject numbers = changed.getJSONObject("seqs");
        return numbers == null ? 0 : numbers.getIntValue(String.valueOf(me));
    }

    private void setNotice(JSONObject conv, String text, long at) {
        conv.put("notice", text);
        conv.put("notice_id", String.valueOf(conv.getIntValue("notice_id") + 1));
        conv.put("notice_updated_at", iso(at));
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> members(JSONObject conv) {
        return (List<Integer>) conv.get("members");
    }

    private JSONObject member(int conversationId, int user) {
        JSONObject conv = conversations.get(conversationId);
        return conv != null && members(conv).contains(user) ? conv : null;
    }

    // ---- answers

    /** GET from_last_seen: the user's messages after last_seq (and those of the missing seqs), with their conversations. */
    private Object sync(int me, int lastSeq, String missingSeqs, int limit) {
        Set<Integer> missing = new HashSet<>(csv(missingSeqs));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject conv : conversations.values()) {
            if (members(conv).contains(me)) {
                for (JSONObject message : messages(conv.getIntValue("id"))) {
                    int s = seqOf(message, me);
                    if (s > lastSeq || missing.contains(s)) {
                        found.add(message);
                    }
                }
            }
        }
        found.sort((a, b) -> Integer.compare(seqOf(a, me), seqOf(b, me)));
        limit = limit > 0 ? limit : 100;
        boolean more = found.size() > limit;
        List<JSONObject> batch = found.subList(0, Math.min(limit, found.size()));
        Set<Integer> convIds = new HashSet<>();
        JSONArray items = new JSONArray();
        for (JSONObject message : batch) {
            JSONObject item = out(message, me);
            items.add(item);
            convIds.add(item.getIntValue("conversation_id"));
        }
        JSONArray convs = new JSONArray();
        for (JSONObject conv : conversations.values()) {
            if (members(conv).contains(me) && (convIds.contains(conv.getIntValue("id")) || seqOf(conv, me) > lastSeq)) {
                convs.add(view(conv, me));
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("conversations", convs);
        answer.put("items", items);
        answer.put("references", references(convs, me));
        answer.put("has_more", more);
        answer.put("server_time", System.currentTimeMillis() / 1000);
        return answer;
    }

    /** A conversation as the user sees it, in the form the app parses. */
    private JSONObject view(JSONObject conv, int me) {
        JSONObject v = new JSONObject();
        int id = conv.getIntValue("id");
        v.put("type", "conversation");
        v.put("id", id);
        v.put("network_id", server.data().getJSONArray("networks").getJSONObject(0).getIntValue("id"));
        v.put("name", conv.getString("name"));
        List<String> others = new ArrayList<>();
        for (int member : members(conv)) {
            if (member != me) {
                others.add(name(member));
            }
        }
        v.put("default_name", String.join(",", others));
        v.put("creator_id", conv.getIntValue("creator_id"));
        v.put("is_multi_user", String.valueOf(conv.getBooleanValue("multi")));
        v.put("remind", String.valueOf(conv.getJSONObject("remind").getBooleanValue(String.valueOf(me))
                || !conv.getJSONObject("remind").containsKey(String.valueOf(me))));
        JSONObject userIds = new JSONObject();
        userIds.put("ids", new JSONArray(new ArrayList<>(members(conv))));
        v.put("user_ids", userIds);
        v.put("close_friends", closeFriends(conv, me));
        List<JSONObject> list = messages(id);
        int read = readMarks.getOrDefault(me, new HashMap<>()).getOrDefault(id, 0);
        int unread = 0;
        for (JSONObject message : list) {
            if (message.getIntValue("id") > read) {
                unread++;
            }
        }
        if (!list.isEmpty()) {
            v.put("last_message", out(list.get(list.size() - 1), me));
        }
        JSONObject stats = new JSONObject();
        stats.put("unread_messages_count", unread);
        v.put("stats", stats);
        v.put("ocu_id", conv.getIntValue("ocu_id"));
        v.put("updated_at", conv.getString("updated_at"));
        v.put("avatar_url", "");
        v.put("version", seqOf(conv, me));
        v.put("invite_confirm", conv.getString("invite_confirm"));
        v.put("only_admin_change_name", conv.getString("only_admin_change_name"));
        v.put("forbid_exit", false);
        v.put("is_secret_chat", conv.getBooleanValue("secret"));
        v.put("message_order", "asc");
        return v;
    }

    /** The people (and service accounts) of conversations, as the app caches them. */
    private JSONArray references(JSONArray views, int me) {
        Set<Integer> ids = new HashSet<>();
        for (Object o : views) {
            for (Object id : ((JSONObject) o).getJSONObject("user_ids").getJSONArray("ids")) {
                ids.add((Integer) id);
            }
        }
        JSONArray refs = new JSONArray();
        for (int id : ids) {
            JSONObject person = person(id);
            if (person != null) {
                refs.add(person);
            }
        }
        return refs;
    }

    private Object info(JSONObject conv, int me) {
        JSONObject answer = new JSONObject();
        JSONArray items = new JSONArray();
        items.add(view(conv, me));
        answer.put("items", items);
        answer.put("references", references(items, me));
        return answer;
    }

    /** A chat made (and its first message, when one is sent): the message under items, the conversation in references. */
    private Object created(JSONObject conv, int me, StandInServer.Request r) {
        JSONArray items = new JSONArray();
        if (r.params.get("body") != null || r.params.get("attached[]") != null || r.params.get("share_link") != null) {
            Object message = reply(conv, me, r);
            if (!(message instanceof JSONObject)) {
                return message;
            }
            items.add(message);
        } else {
            List<JSONObject> list = messages(conv.getIntValue("id"));
            if (!list.isEmpty()) {
                items.add(out(list.get(list.size() - 1), me));
            }
        }
        JSONArray convs = new JSONArray();
        convs.add(view(conv, me));
        JSONArray refs = references(convs, me);
        refs.addAll(convs);
        JSONObject answer = new JSONObject();
        answer.put("items", items);
        answer.put("references", refs);
        return answer;
    }

    /** POST .../messages: text, plug-in, share link, card or uploaded file; the message as stored. */
    private Object reply(JSONObject conv, int me, StandInServer.Request r) {
        Map<String, String> p = r.params;
        String type = p.get("message_type");
        String body = p.get("body");
        JSONArray attachments = null;
        if (p.get("share_link") != null) {
            JSONObject link = com.alibaba.fastjson.JSON.parseObject(p.get("share_link"));
            type = "share_link";
            body = link.getString("title");
            JSONObject message = store(conv.getIntValue("id"), me, type, body, null);
            message.put("title", link.getString("title"));
            message.put("description", link.getString("description"));
            message.put("url", link.getString("url"));
            message.put("thumbnail_url", link.getString("image_url"));
            message.put("app_url", link.getString("app_url"));
            message.put("source_id", link.getString("source_id"));
            message.put("source_type", link.getString("source_type"));
            return withLocalId(out(message, me), p);
        }
        if ("interact_message".equals(type)) {
            JSONObject card = com.alibaba.fastjson.JSON.parseObject(p.get("interact_body"));
            if (card != null && card.getString("app_url") == null) {
                if (card.getString("body") == null || card.getString("body").trim().isEmpty()) {
                    return new StandInServer.Failure(400, "The topic is empty");
                }
                // a topic started in the chat: a post of the conversation's topic list, opened as its thread
                card.put("app_url", "native://showThread?" + startTopic(conv, me, card.getString("body")));
            }
            JSONObject message = store(conv.getIntValue("id"), me, type, null, null);
            if (card != null) {
                message.put("title", card.getString("title"));
                message.put("description", card.getString("body"));
                message.put("thumbnail_url", card.getString("thumbnail_url"));
                message.put("app_url", card.getString("app_url"));
                message.put("web_url", card.getString("web_url"));
            }
            return withLocalId(out(message, me), p);
        }
        if (p.get("attached[]") != null) {
            JSONObject file = attachment(p.get("attached[]"));
            if (file == null) {
                return new StandInServer.Failure(400, "No such uploaded file");
            }
            attachments = new JSONArray();
            attachments.add(file);
            type = file.getString("message_type");
            body = null;
        } else if (body == null || body.trim().isEmpty()) {
            return new StandInServer.Failure(400, "The message is empty");
        }
        if (type == null) {
            type = "text_message";
        }
        JSONObject stored = store(conv.getIntValue("id"), me, type, body, attachments);
        // a notice the app posts (a screenshot's) is the system's line in the chat
        stored.put("system", String.valueOf("system".equals(type)));
        // the message keeps its sender's local_id: a later sync brings it back with it, as a server does
        return out(withLocalId(stored, p), me);
    }

    private JSONObject withLocalId(JSONObject message, Map<String, String> p) {
        if (p.get("local_id") != null) {
            message.put("local_id", p.get("local_id"));
        }
        return message;
    }

    /**
     * An "uploaded_file:N" attachment as a message's file fields, from the upload area when it runs
     * (its public uploadedFile(id) answers the file's JSON), else null.
     */
    private JSONObject attachment(String attached) {
        // a voice ("voice_file:N") and an original picture ("original_image:N") name an upload too
        if (attached == null || !attached.matches("(uploaded_file|voice_file|original_image):\\d+")) {
            return null;
        }
        int fileId = intValue(attached.substring(attached.indexOf(':') + 1));
        for (String areaName : new String[]{"server.UploadArea"}) {
            try {
                Class<?> type = Class.forName(areaName);
                Object area = server.area(type.asSubclass(StandInServer.Area.class));
                Object file = area == null ? null : type.getMethod("uploadedFile", int.class).invoke(area, fileId);
                if (file instanceof JSONObject) {
                    JSONObject f = ((JSONObject) file).clone();
                    f.put("file_id", fileId);
                    String contentType = f.getString("content_type") == null ? "" : f.getString("content_type");
                    String name = f.getString("name") == null ? "" : f.getString("name").toLowerCase();
                    f.put("message_type", contentType.startsWith("image/") ? "image"
                            : contentType.startsWith("video/") ? "video"
                            : contentType.startsWith("audio/") || name.endsWith(".amr") ? "voice_file" : "file");
                    return f;
                }
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    private Object revoke(int conversationId, int messageId, int me) {
        JSONObject conv = member(conversationId, me);
        if (conv == null) {
            return notFound();
        }
        for (JSONObject message : messages(conversationId)) {
            if (message.getIntValue("id") == messageId) {
                boolean admin = conv.getBooleanValue("multi") && conv.getIntValue("creator_id") == me;
                if (message.getIntValue("sender_id") != me && !admin) {
                    return new StandInServer.Failure(403, "Only the sender can revoke this message");
                }
                long age = System.currentTimeMillis() - Instant.parse(message.getString("created_at")).toEpochMilli();
                if (message.getIntValue("sender_id") == me && age > revokeMinutes * 60000L) {
                    return new StandInServer.Failure(400, "A message older than " + revokeMinutes
                            + " minutes can't be revoked");
                }
                message.put("message_type", "revoked_message");
                message.put("body", "");
                message.remove("attachments");
                number(message, conv);
                touch(conv);
                JSONObject revoked = new JSONObject();
                revoked.put("message_id", messageId);
                revoked.put("conversation_id", conversationId);
                revoked.put("network_id", message.getIntValue("network_id"));
                revoked.put("revoker_id", me);
                for (int member : members(conv)) {
                    push(member, me, "revoke_message", revoked);
                }
                return server.ok("Revoked");
            }
        }
        return new StandInServer.Failure(404, "No such message");
    }

    private Object rename(JSONObject conv, int me, String name) {
        if (!conv.getBooleanValue("multi")) {
            return new StandInServer.Failure(400, "A one-to-one chat has no name");
        }
        if (name == null || name.trim().isEmpty()) {
            return new StandInServer.Failure(400, "The name is empty");
        }
        if ("true".equals(conv.getString("only_admin_change_name")) && conv.getIntValue("creator_id") != me) {
            return new StandInServer.Failure(403, "Only the group's administrator can rename it");
        }
        conv.put("name", name.trim());
        store(conv.getIntValue("id"), me, "text_message", name(me) + " renamed the group to " + name.trim(), null)
                .put("system", "true");
        touch(conv);
        return server.ok("Renamed");
    }

    private Object leave(JSONObject conv, int me) {
        members(conv).remove(Integer.valueOf(me));
        if (conv.getBooleanValue("multi")) {
            store(conv.getIntValue("id"), me, "text_message", name(me) + " left the group", null).put("system", "true");
            if (conv.getIntValue("creator_id") == me && !members(conv).isEmpty()) {
                conv.put("creator_id", members(conv).get(0));
            }
        }
        savedGroups.getOrDefault(me, new HashSet<>()).remove(conv.getIntValue("id"));
        touch(conv);
        return server.ok("Left");
    }

    /** POST .../users: people join a group; in a one-to-one chat a new group of the three is made. */
    private Object invite(JSONObject conv, int me, List<String> userIds) {
        List<Integer> added = new ArrayList<>();
        for (String id : userIds) {
            int user = intValue(id);
            if (person(user) != null && !members(conv).contains(user) && !added.contains(user)) {
                added.add(user);
            }
        }
        if (added.isEmpty()) {
            return new StandInServer.Failure(400, "Everyone chosen is in the chat already");
        }
        if (!conv.getBooleanValue("multi")) {
            List<Integer> ids = new ArrayList<>(members(conv));
            ids.addAll(added);
            conv = newConversation(nextConversationId++, true, me, ids);
            store(conv.getIntValue("id"), me, "text_message", name(me) + " created the group", null).put("system", "true");
        } else {
            if ("true".equals(conv.getString("invite_confirm")) && conv.getIntValue("creator_id") != me) {
                return new StandInServer.Failure(403, "The administrator has to confirm new members");
            }
            members(conv).addAll(added);
            List<String> names = new ArrayList<>();
            for (int user : added) {
                names.add(name(user));
            }
            store(conv.getIntValue("id"), me, "text_message", name(me) + " invited " + String.join(", ", names), null)
                    .put("system", "true");
            touch(conv);
        }
        return info(conv, me);
    }

    private Object aboutOcu(int ocuUserId, int me) {
        if (!ocus.containsKey(ocuUserId)) {
            return new StandInServer.Failure(404, "No such service account");
        }
        return info(oneToOne(me, ocuUserId), me);
    }

    /** A person as the app caches one ("user", or "ocu" with its ocu_info), or null. */
    private JSONObject person(int id) {
        JSONObject ocu = ocus.get(id);
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("avatar_url", "");
        if (ocu != null) {
            p.put("type", "ocu");
            p.put("name", ocu.getString("name"));
            JSONObject info = new JSONObject();
            info.put("id", id);
            info.put("ocu_id", ocu.getString("ocu_id"));
            info.put("ocu_type", ocu.getIntValue("ocu_type"));
            info.put("conv_can_rm", true);
            info.put("menus", new JSONArray());
            p.put("ocu_info", info);
            return p;
        }
        JSONObject account = server.accountOfUser(id);
        if (account == null) {
            account = server.area(ContactsArea.class).person(id);
        }
        if (account == null) {
            return null;
        }
        p.put("type", "user");
        p.put("name", account.getString("name"));
        p.put("login_name", account.getString("login_name"));
        return p;
    }

    private String name(int id) {
        JSONObject p = person(id);
        return p == null ? String.valueOf(id) : p.getString("name");
    }

    // ---- helpers

    private static StandInServer.Failure notFound() {
        return new StandInServer.Failure(404, "No such conversation");
    }

    private static Matcher match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static int id(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    private static int intParam(StandInServer.Request r, String name) {
        return intValue(r.params.get(name));
    }

    private static int intValue(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<Integer> csv(String text) {
        List<Integer> ids = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty() && intValue(part) != 0) {
                    ids.add(intValue(part));
                }
            }
        }
        return ids;
    }

    private static List<Integer> toIds(JSONArray array) {
        List<Integer> ids = new ArrayList<>();
        for (Object o : array) {
            ids.add(((Number) o).intValue());
        }
        return ids;
    }

    /** Every value of a repeated form field (name[]=a&name[]=b), which the server's params keep only once. */
    private static List<String> values(StandInServer.Request r, String name) {
        List<String> out = new ArrayList<>();
        String query = r.body == null ? "" : new String(r.body, StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                out.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (out.isEmpty() && r.params.get(name) != null) {
            out.add(r.params.get(name));
        }
        return out;
    }

    private static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }
}
