// Stand-in server: the mail area's endpoints, with its seed data in mail.json. It replaces the product
// server's mail-server directory (/api/v1/mailserver: the IMAP/POP3 and SMTP hosts and ports of a mail
// domain) and its Exchange push service (register, logout, attachment preview). The mail protocols
// themselves are served by a mail server on 127.0.0.1 (GreenMail in the tests) at the hosts and ports
// mail.json names; the attachment preview reads the message from there with the registered login.
package server;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

public class MailArea implements StandInServer.Area {

    /** The IV the client encrypts the mail password with (AES/CBC, the address as key). */
    static final String PASSWORD_IV = "a6l1ap3lam0r6hl6";

    private final StandInServer server;
    private JSONObject seed;

    /** Addresses registered for Exchange push: address to {user_id, username, password}. */
    final Map<String, JSONObject> registrations = new LinkedHashMap<>();

    MailArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        seed = StandInServer.seed("mail.json");
        registrations.clear();
    }

    /** The seed data: mail servers by domain and the mailboxes the test mail server holds. */
    public JSONObject seed() {
        return seed;
    }

    /** The Exchange push registration of an address, or null. */
    public synchronized JSONObject registration(String email) {
        return registrations.get(email);
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if (r.is("GET", "/api/v1/mailserver")) {
            if (r.user == null) {
                return new StandInServer.Failure(401, "Not logged in");
            }
            return mailServer(r.params.get("address"));
        }
        if (r.is("POST", "/api/v2/exchange/register")) {
            return r.user == null ? new StandInServer.Failure(401, "Not logged in") : register(r);
        }
        if (r.is("POST", "/api/v2/exchange/logout")) {
            return r.user == null ? new StandInServer.Failure(401, "Not logged in") : logout(r);
        }
        if (r.is("GET", "/api/v2/exchange/attachment/preview")) {
            return preview(r.params);
        }
        return null;
    }

    private JSONObject serverOf(String domain) {
        for (Object o : seed.getJSONArray("servers")) {
            if (((JSONObject) o).getString("domain").equalsIgnoreCase(domain)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject mailbox(String email) {
        for (Object o : seed.getJSONArray("mailboxes")) {
            if (((JSONObject) o).getString("email").equalsIgnoreCase(email)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private Object mailServer(String address) {
        String domain = address == null ? "" : address.substring(address.indexOf('@') + 1);
        JSONObject found = serverOf(domain);
        if (found == null) {
            return new StandInServer.Failure(404, "No mail server is known for " + domain);
        }
        JSONObject answer = found.clone();
        answer.remove("domain");
        answer.remove("pop3_port");
        return answer;
    }

    private boolean signed(StandInServer.Request r) throws Exception {
        String name = server.identity(r.user).getString("name");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(r.headers.getFirst("EMAIL_DISTRIBUTE_SIGN"));
    }

    private Object register(StandInServer.Request r) throws Exception {
        if (!signed(r)) {
            return new StandInServer.Failure(403, "Bad signature");
        }
        String email = r.params.get("email");
        String password = decrypt(email, r.params.get("password"));
        JSONObject box = email == null ? null : mailbox(email);
        if (box == null || password == null || !password.equals(box.getString("password"))) {
            return new StandInServer.Failure(400, "The mail server refused the login");
        }
        JSONObject registration = new JSONObject();
        registration.put("user_id", r.user.getIntValue("user_id"));
        registration.put("username", r.params.get("username"));
        registration.put("login", box.getString("login"));
        registration.put("password", password);
        registrations.put(email, registration);
        return msgOk();
    }

    private Object logout(StandInServer.Request r) throws Exception {
        if (!signed(r)) {
            return new StandInServer.Failure(403, "Bad signature");
        }
        String email = r.params.get("email");
        int userId = r.user.getIntValue("user_id");
        registrations.entrySet().removeIf(e -> e.getValue().getIntValue("user_id") == userId
                && (email == null || email.equalsIgnoreCase(e.getKey())));
        return msgOk();
    }

    private static JSONObject msgOk() {
        JSONObject answer = new JSONObject();
        answer.put("msg", "OK");
        return answer;
    }

    /** The password as the client sends it: AES/CBC/PKCS5 under the address (16 bytes) and the IV, Base64. */
    static String decrypt(String email, String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes16(email), "AES"),
                    new IvParameterSpec(bytes16(PASSWORD_IV)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] bytes16(String value) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), 16);
    }

    /** The index-th (1-based) attachment of the message with that IMAP UID, read from the mail server. */
    private Object preview(Map<String, String> p) throws Exception {
        String email = p.get("email");
        JSONObject registration = email == null ? null : registrations.get(email);
        if (registration == null) {
            return new StandInServer.Failure(403, "The address is not registered");
        }
        JSONObject mailServer = serverOf(email.substring(email.indexOf('@') + 1));
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(mailServer.getString("mailbox"), mailServer.getIntValue("mailbox_port"),
                registration.getString("login"), registration.getString("password"));
        try {
            Folder folder = store.getFolder(p.get("folder"));
            folder.open(Folder.READ_ONLY);
            javax.mail.Message message = ((UIDFolder) folder).getMessageByUID(Long.parseLong(p.get("mid")));
            List<Part> attachments = new ArrayList<>();
            if (message != null) {
                collect(message, attachments);
            }
            int index = p.get("index") == null || p.get("index").isEmpty() ? 0 : Integer.parseInt(p.get("index"));
            if (index < 1 || index > attachments.size()) {
                return new StandInServer.Failure(404, "No such attachment");
            }
            Part part = attachments.get(index - 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = part.getInputStream()) {
                in.transferTo(out);
            }
            String type = part.getContentType().split(";")[0].trim();
            return new StandInServer.Raw(200, type, out.toByteArray());
        } finally {
            store.close();
        }
    }

    private static void collect(Part part, List<Part> attachments) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collect(multipart.getBodyPart(i), attachments);
            }
        } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
            attachments.add(part);
        }
    }
}
