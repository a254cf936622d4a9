// Stand-in server: the upload engine's endpoints, shared by chat, circle, drive and the web plug-ins. A tus 1.0
// endpoint at /tusd/files/ (creation, HEAD for the offset, PATCH appends at the offset, DELETE ends an upload), the
// pre/post upload calls around it, the chunked fallback's Content-Range posts (conv_file, group_file), the plain
// multipart upload, and the uploaded files served back as they were uploaded (/api/v1/uploaded_files/ID/download).
// State lives in memory; other areas store and read files through storeFile, file, bytes and tusBytes.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadArea implements StandInServer.Area {

    static final String TUS = "/tusd/files/";
    private static final Pattern RANGE = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)");
    private static final Pattern SERVED = Pattern.compile("/api/v1/uploaded_files/(\\d+)/(download|thumbnail|preview)");

    private final StandInServer server;

    /** tus uploads by id: their declared length, owner, metadata and the bytes received so far. */
    final Map<String, Tus> tus = new HashMap<>();
    /** Chunked fallback sessions by user, path and Session-ID: the bytes received so far. */
    final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();
    /** Uploaded files by id (the answer's JSON) and their bytes (null while announced but not yet uploaded). */
    final Map<Integer, JSONObject> files = new HashMap<>();
    final Map<Integer, byte[]> contents = new HashMap<>();
    private int nextId;

    static final class Tus {
        final long length;
        final int owner;
        final String fileName;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Tus(long length, int owner, String fileName) {
            this.length = length;
            this.owner = owner;
            this.fileName = fileName;
        }
    }

    UploadArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() {
        tus.clear();
        sessions.clear();
        files.clear();
        contents.clear();
        nextId = 5001;
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        Matcher served = SERVED.matcher(r.path);
        if (r.path.startsWith(TUS) || r.path.equals("/tusd/files")) {
            return r.user == null ? new StandInServer.Raw(401, null, null) : tus(r);
        }
        if (!r.path.startsWith("/api/v1/uploaded_files")) {
            return null;
        }
        if ("GET".equals(r.method) && served.matches()) {
            return serve(Integer.parseInt(served.group(1)));
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        if (r.is("POST", "/api/v1/uploaded_files/pre_upload_file")) {
            String name = r.params.get("file_name");
            if (name == null || name.isEmpty()) {
                return new StandInServer.Failure(400, "A file name is needed");
            }
            JSONObject file = newFile(r.user, name, parseLong(r.params.get("file_size")));
            return array(file);
        }
        if (r.is("POST", "/api/v1/uploaded_files/post_upload_file")) {
            return postUpload(r);
        }
        if (r.is("POST", "/api/v1/uploaded_files/conv_file") || r.is("POST", "/api/v1/uploaded_files/group_file")) {
            return chunk(r);
        }
        if (r.is("POST", "/api/v1/uploaded_files")) {
            return multipart(r);
        }
        return null;
    }

    // ---- tus 1.0 (core protocol and the creation and termination extensions)

    private Object tus(StandInServer.Request r) {
        String method = r.method;
        String override = r.headers.getFirst("X-HTTP-Method-Override");
        if ("POST".equals(method) && override != null) {
            method = override.toUpperCase();
        }
        String id = r.path.length() > TUS.length() ? r.path.substring(TUS.length()) : "";
        if ("OPTIONS".equals(method)) {
            StandInServer.Raw raw = tusAnswer(204);
            raw.headers.put("Tus-Version", "1.0.0");
            raw.headers.put("Tus-Extension", "creation,termination");
            return raw;
        }
        if ("POST".equals(method) && id.isEmpty()) {
            String length = r.headers.getFirst("Upload-Length");
            if (length == null) {
                return tusAnswer(400);
            }
            String newId = UUID.randomUUID().toString().replace("-", "");
            tus.put(newId, new Tus(Long.parseLong(length), r.user.getIntValue("user_id"),
                    metadata(r.headers.getFirst("Upload-Metadata")).get("filename")));
            StandInServer.Raw raw = tusAnswer(201);
            String host = r.headers.getFirst("Host");
            raw.headers.put("Location", (host == null ? "" : "http://" + host) + TUS + newId);
            return raw;
        }
        Tus upload = tus.get(id);
        if (upload == null || upload.owner != r.user.getIntValue("user_id")) {
            return tusAnswer(404);
        }
        if ("HEAD".equals(method)) {
            StandInServer.Raw raw = tusAnswer(200);
            raw.headers.put("Upload-Offset", String.valueOf(upload.data.size()));
            raw.headers.put("Upload-Length", String.valueOf(upload.length));
            raw.headers.put("Cache-Control", "no-store");
            return raw;
        }
        if ("PATCH".equals(method)) {
            String type = r.headers.getFirst("Content-Type");
            if (type == null || !type.startsWith("application/offset+octet-stream")) {
                return tusAnswer(415);
            }
            String offset = r.headers.getFirst("Upload-Offset");
            if (offset == null || Long.parseLong(offset) != upload.data.size()) {
                return tusAnswer(409);
            }
            if (upload.data.size() + r.body.length > upload.length) {
                return tusAnswer(413);
            }
            upload.data.write(r.body, 0, r.body.length);
            StandInServer.Raw raw = tusAnswer(204);
            raw.headers.put("Upload-Offset", String.valueOf(upload.data.size()));
            return raw;
        }
        if ("DELETE".equals(method)) {
            tus.remove(id);
            return tusAnswer(204);
        }
        return tusAnswer(405);
    }

    private static StandInServer.Raw tusAnswer(int status) {
        StandInServer.Raw raw = new StandInServer.Raw(status, null, null);
        raw.headers.put("Tus-Resumable", "1.0.0");
        return raw;
    }

    /** Upload-Metadata: comma-separated "key base64value" pairs. */
    private static Map<String, String> metadata(String header) {
        Map<String, String> m = new HashMap<>();
        if (header == null) {
            return m;
        }
        for (String pair : header.split(",")) {
            String[] kv = pair.trim().split(" ");
            m.put(kv[0], kv.length > 1 ? new String(Base64.getDecoder().decode(kv[1]), StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    /** The bytes of a finished tus upload of this user, or null (unknown, another user's, or not all received). */
    public byte[] tusBytes(String uploadId, JSONObject user) {
        Tus upload = uploadId == null ? null : tus.get(uploadId);
        if (upload == null || user == null || upload.owner != user.getIntValue("user_id")
                || upload.data.size() != upload.length) {
            return null;
        }
        return upload.data.toByteArray();
    }

    /** The file name a tus upload was created with (its filename metadata), or null. */
    public String tusFileName(String uploadId) {
        Tus upload = uploadId == null ? null : tus.get(uploadId);
        return upload == null ? null : upload.fileName;
    }

    /** The offset a tus upload has reached, or -1 for none. */
    public long tusOffset(String uploadId) {
        Tus upload = tus.get(uploadId);
        return upload == null ? -1 : upload.data.size();
    }

    // ---- pre/post upload around tus

    private Object postUpload(StandInServer.Request r) {
        String uid = r.params.get("uid") != null ? r.params.get("uid") : r.params.get("fingerprint");
        byte[] bytes = tusBytes(uid, r.user);
        if (bytes == null) {
            return new StandInServer.Failure(400, "The upload is not complete");
        }
        JSONObject file = files.get((int) parseLong(r.params.get("file_pointer")));
        if (file == null || file.getIntValue("creator_id") != r.user.getIntValue("user_id")) {
            String name = tusFileName(uid);
            file = newFile(r.user, name == null ? uid : name, bytes.length);
        }
        file.put("size", bytes.length);
        file.put("fingerprint", uid);
        contents.put(file.getIntValue("id"), bytes);
        return array(file);
    }

    // ---- the chunked fallback: POSTs of raw segments with Content-Range and Session-ID

    Object chunk(StandInServer.Request r) throws Exception {
        String range = r.headers.getFirst("Content-Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            return new StandInServer.Failure(400, "A Content-Range is needed");
        }
        long start = Long.parseLong(m.group(1));
        long end = Long.parseLong(m.group(2));
        long total = Long.parseLong(m.group(3));
        if (end - start + 1 != r.body.length || end >= total) {
            return new StandInServer.Failure(400, "The Content-Range does not match the body");
        }
        String key = r.user.getIntValue("user_id") + " " + r.path + " " + r.headers.getFirst("Session-ID");
        ByteArrayOutputStream received = sessions.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        if (start > received.size()) {
            return new StandInServer.Failure(400, "Bytes before " + start + " are missing");
        }
        if (start < received.size()) {
            byte[] kept = received.toByteArray();
            received.reset();
            received.write(kept, 0, (int) start);
        }
        received.write(r.body);
        if (received.size() < total) {
            return new StandInServer.Raw(201, null, null);
        }
        sessions.remove(key);
        String name = fileName(r.headers.getFirst("Content-Disposition"));
        return array(storeFile(r.user, name, received.toByteArray()));
    }

    private static String fileName(String disposition) throws Exception {
        Matcher m = disposition == null ? null : Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
        return m != null && m.find() ? java.net.URLDecoder.decode(m.group(1), "UTF-8") : "file";
    }

    // ---- a plain multipart/form-data upload (the body as sent; every part with a filename is a file)

    private Object multipart(StandInServer.Request r) throws Exception {
        String type = r.headers.getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return new StandInServer.Failure(400, "A multipart body is needed");
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        JSONArray answer = new JSONArray();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String fileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            answer.add(storeFile(r.user, fileName, content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return answer.isEmpty() ? new StandInServer.Failure(400, "No file in the body") : answer;
    }

    // ---- the stored files

    private Object serve(int id) {
        JSONObject file = files.get(id);
        byte[] bytes = contents.get(id);
        if (file == null || bytes == null) {
            return new StandInServer.Failure(404, "No such file");
        }
        StandInServer.Raw raw = new StandInServer.Raw(200, file.getString("content_type"), bytes);
        raw.headers.put("Content-Disposition", "attachment; filename=\""
                + java.net.URLEncoder.encode(file.getString("name"), StandardCharsets.UTF_8) + "\"");
        return raw;
    }

    private JSONObject newFile(JSONObject user, String name, long size) {
        int id = nextId++;
        JSONObject file = new JSONObject();
        file.put("id", id);
        file.put("file_id", id);
        file.put("name", name);
        file.put("size", size);
        file.put("content_type", contentType(name));
        file.put("creator_id", user.getIntValue("user_id"));
        file.put("created_at", String.valueOf(System.currentTimeMillis()));
        file.put("file_pointer", String.valueOf(id));
        file.put("download_url", "/api/v1/uploaded_files/" + id + "/download");
        file.put("preview_url", "/api/v1/uploaded_files/" + id + "/preview");
        file.put("thumbnail_url", "/api/v1/uploaded_files/" + id + "/thumbnail");
        files.put(id, file);
        return file;
    }

    /** Stores a file uploaded by a user; its JSON as the upload answers carry it. */
    public JSONObject storeFile(JSONObject user, String name, byte[] bytes) {
        JSONObject file = newFile(user, name, bytes.length);
        contents.put(file.getIntValue("id"), bytes);
        return file;
    }

    /** An uploaded file's JSON, or null. */
    public JSONObject uploadedFile(int id) {
        return files.get(id);
    }

    /** An uploaded file's bytes, or null. */
    public byte[] bytes(int id) {
        return contents.get(id);
    }

    static String contentType(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".txt")) {
            return "text/plain";
        }
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (n.endsWith(".amr")) {
            return "audio/amr";
        }
        return "application/octet-stream";
    }

    private static JSONArray array(JSONObject file) {
        JSONArray a = new JSONArray();
        a.add(file);
        return a;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
