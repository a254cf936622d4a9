// Stand-in server: the health (step ranking) and attendance endpoints, with their seed data in health.json
// ("TODAY" in a seed date is the server's current day). Steps, likes, settings and punches live in memory and
// change with each request.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.time.LocalDate;

public class HealthArea implements StandInServer.Area {

    private static final String BASE = "/api/app/running_man/";

    private final StandInServer server;

    private JSONObject state;

    HealthArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        state = StandInServer.seed("health.json");
        String today = LocalDate.now().toString();
        for (String list : new String[]{"steps", "likes"}) {
            for (Object o : state.getJSONArray(list)) {
                if ("TODAY".equals(((JSONObject) o).getString("date"))) {
                    ((JSONObject) o).put("date", today);
                }
            }
        }
    }

    /** A list of the area's state ("steps", "likes", "settings", "punches"), as requests have left it. */
    public JSONArray list(String name) {
        return state.getJSONArray(name);
    }

    /** A user's steps on a day (yyyy-MM-dd), 0 when none were uploaded. */
    public int steps(int userId, String date) {
        JSONObject s = stepsOf(userId, date, false);
        return s == null ? 0 : s.getIntValue("steps");
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if (r.path.startsWith("/api/v2/attendance/")) {
            return attendance(r);
        }
        if (!r.path.startsWith(BASE)) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        int me = r.user.getIntValue("user_id");
        String[] parts = r.path.substring(BASE.length()).split("/");
        if ("POST".equals(r.method) && parts.length == 2 && "step".equals(parts[0])) {
            stepsOf(me, LocalDate.now().toString(), true).put("steps", Integer.parseInt(parts[1]));
            return server.ok("Steps saved");
        }
        if ("GET".equals(r.method) && parts.length == 3 && "ranking".equals(parts[0]) && "poly".equals(parts[1])) {
            String date = parts[2];
            if (r.params.get("step") != null && date.equals(LocalDate.now().toString())) {
                stepsOf(me, date, true).put("steps", Math.max(steps(me, date), Integer.parseInt(r.params.get("step"))));
            }
            return ranking(me, date);
        }
        if ("POST".equals(r.method) && parts.length == 3 && "like".equals(parts[0])) {
            return like(me, Integer.parseInt(parts[1]), parts[2]);
        }
        if ("GET".equals(r.method) && parts.length == 3 && "like".equals(parts[0]) && "me".equals(parts[1])) {
            JSONArray answer = new JSONArray();
            for (Object o : list("likes")) {
                JSONObject l = (JSONObject) o;
                JSONObject from = server.accountOfUser(l.getIntValue("from"));
                if (l.getIntValue("to") == me && l.getString("date").equals(parts[2]) && from != null) {
                    JSONObject item = new JSONObject();
                    item.put("running_date", l.getString("date"));
                    item.put("account_id", from.getIntValue("account_id"));
                    item.put("avatar_url", "");
                    item.put("user_name", from.getString("name"));
                    item.put("time", l.getLongValue("time"));
                    answer.add(item);
                }
            }
            return answer;
        }
        if ("GET".equals(r.method) && parts.length == 1 && "setting".equals(parts[0])) {
            JSONObject s = settings(me).clone();
            s.put("account_id", r.user.getIntValue("account_id"));
            s.remove("user_id");
            return s;
        }
        if ("POST".equals(r.method) && parts.length == 3 && "setting".equals(parts[0])) {
            if (!parts[1].matches("join_ranking|rev_ranking|rev_like")) {
                return new StandInServer.Failure(404, "No such setting");
            }
            settings(me).put(parts[1], Boolean.parseBoolean(parts[2]));
            return server.ok("Setting saved");
        }
        if ("POST".equals(r.method) && parts.length == 2 && "setting".equals(parts[0]) && "avatar".equals(parts[1])) {
            byte[] picture = uploadedFile(r);
            if (picture == null) {
                return new StandInServer.Failure(400, "No picture in the body");
            }
            JSONObject file = server.area(UploadArea.class).storeFile(r.user, "cover.jpg", picture);
            settings(me).put("image_url", file.getString("download_url"));
            return server.ok("Cover saved");
        }
        if ("GET".equals(r.method) && parts.length == 2 && "main_page".equals(parts[0])) {
            int user = Integer.parseInt(parts[1]);
            JSONObject account = server.accountOfUser(user);
            if (account == null) {
                return new StandInServer.Failure(404, "No such user");
            }
            int days = "month".equals(r.params.get("range")) ? 30 : 7;
            JSONArray steps = new JSONArray();
            for (int i = days - 1; i >= 0; i--) {
                steps.add(steps(user, LocalDate.now().minusDays(i).toString()));
            }
            JSONObject answer = new JSONObject();
            answer.put("account_id", account.getIntValue("account_id"));
            answer.put("user_id", user);
            answer.put("avatar_url", "");
            answer.put("image_url", settings(user).getString("image_url"));
            answer.put("steps", steps);
            return answer;
        }
        return new StandInServer.Failure(404, "Not found: " + r.method + " " + r.path);
    }

    /** The content of the first file part of a multipart/form-data body, or null. */
    private static byte[] uploadedFile(StandInServer.Request r) {
        String type = r.headers.getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0 && part.substring(0, headEnd).contains("filename=")) {
                String content = part.substring(headEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                return content.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private Object attendance(StandInServer.Request r) {
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        JSONObject policy = null;
        for (Object o : list("attendance")) {
            if (((JSONObject) o).getIntValue("network_id") == r.user.getIntValue("network_id")) {
                policy = (JSONObject) o;
            }
        }
        if (policy == null) {
            return new StandInServer.Failure(404, "No attendance policy for this network");
        }
        String day = LocalDate.now().toString();
        if (r.is("GET", "/api/v2/attendance/state")) {
            JSONObject data = new JSONObject();
            data.put("needCheckIn", policy.getBooleanValue("need_check_in") ? 1 : 0);
            data.put("needAutoCheckIn", policy.getBooleanValue("need_auto_check_in") ? 1 : 0);
            data.put("autoCheckInTimeStart", day + "T" + policy.getString("start") + ":00+08:00");
            data.put("autoCheckInTimeEnd", day + "T" + policy.getString("end") + ":59+08:00");
            data.put("timestamp", System.currentTimeMillis());
            JSONArray places = new JSONArray();
            for (Object o : policy.getJSONArray("places")) {
                JSONObject p = (JSONObject) o;
                JSONObject place = new JSONObject();
                place.put("lat", p.getString("latitude"));
                place.put("lon", p.getString("longitude"));
                place.put("range", p.getDoubleValue("range"));
                place.put("address", p.getString("name"));
                places.add(place);
            }
            data.put("placeList", places);
            JSONArray wifi = new JSONArray();
            for (Object o : policy.getJSONArray("wifi")) {
                JSONObject w = new JSONObject();
                w.put("macAddress", ((JSONObject) o).getString("mac"));
                w.put("wifiName", ((JSONObject) o).getString("name"));
                wifi.add(w);
            }
            data.put("wifiInfoList", wifi);
            JSONObject answer = new JSONObject();
            answer.put("msg", "ok");
            answer.put("data", data);
            return answer;
        }
        if (r.is("POST", "/api/v2/attendance/punch")) {
            String mac = r.params.get("wifiMacAddress");
            boolean byWifi = false;
            for (Object o : policy.getJSONArray("wifi")) {
                byWifi |= mac != null && mac.equalsIgnoreCase(((JSONObject) o).getString("mac"));
            }
            boolean inPlace = false;
            try {
                double lat = Double.parseDouble(r.params.get("latitude"));
                double lng = Double.parseDouble(r.params.get("longitude"));
                for (Object o : policy.getJSONArray("places")) {
                    JSONObject p = (JSONObject) o;
                    inPlace |= metres(lat, lng, p.getDoubleValue("latitude"), p.getDoubleValue("longitude")) <= p.getDoubleValue("range");
                }
            } catch (RuntimeException e) {
                inPlace = false;
            }
            if (!byWifi && !inPlace) {
                return new StandInServer.Failure(400, "Not at a place of the attendance policy");
            }
            JSONObject punch = new JSONObject();
            punch.put("user_id", r.user.getIntValue("user_id"));
            punch.put("automatic", "true".equals(r.params.get("isAutomatic")) || "1".equals(r.params.get("isAutomatic")));
            punch.put("latitude", r.params.get("latitude"));
            punch.put("longitude", r.params.get("longitude"));
            punch.put("wifi", mac);
            punch.put("date", java.time.LocalDateTime.now().withNano(0).toString());
            list("punches").add(punch);
            JSONObject answer = new JSONObject();
            answer.put("msg", "ok");
            answer.put("punchDate", punch.getString("date"));
            return answer;
        }
        return new StandInServer.Failure(404, "Not found: " + r.method + " " + r.path);
    }

    /** The great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject ranking(int me, String date) {
        JSONArray ranking = new JSONArray();
        for (Object o : server.data().getJSONArray("accounts")) {
            int user = ((JSONObject) o).getIntValue("user_id");
            if (settings(user).getBooleanValue("join_ranking")) {
                ranking.add(person(me, user, date));
            }
        }
        ranking.sort((a, b) -> ((JSONObject) b).getIntValue("step_count") - ((JSONObject) a).getIntValue("step_count"));
        for (int i = 0; i < ranking.size(); i++) {
            ranking.getJSONObject(i).put("ranking", i + 1);
        }
        JSONObject self = person(me, me, date);
        JSONArray likeMe = new JSONArray();
        for (Object o : ranking) {
            if (((JSONObject) o).getIntValue("user_id") == me) {
                self.put("ranking", ((JSONObject) o).getIntValue("ranking"));
            }
        }
        for (Object o : list("likes")) {
            JSONObject l = (JSONObject) o;
            if (l.getIntValue("to") == me && l.getString("date").equals(date)) {
                likeMe.add(person(me, l.getIntValue("from"), date));
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("me", self);
        answer.put("like_me", likeMe);
        answer.put("ranking", ranking);
        return answer;
    }

    private JSONObject person(int me, int user, String date) {
        JSONObject account = server.accountOfUser(user);
        JSONObject p = new JSONObject();
        p.put("account_id", account.getIntValue("account_id"));
        p.put("user_id", user);
        p.put("user_name", account.getString("name"));
        p.put("step_count", steps(user, date));
        p.put("like_count", likes(user, date));
        p.put("running_date", date);
        p.put("avatar_url", "");
        p.put("image_url", settings(user).getString("image_url"));
        p.put("has_like", liked(me, user, date));
        p.put("ranking", 0);
        return p;
    }

    private Object like(int me, int user, String date) {
        if (server.accountOfUser(user) == null) {
            return new StandInServer.Failure(404, "No such user");
        }
        if (user == me) {
            return new StandInServer.Failure(400, "You can't like yourself");
        }
        if (!liked(me, user, date)) {
            JSONObject l = new JSONObject();
            l.put("from", me);
            l.put("to", user);
            l.put("date", date);
            l.put("time", System.currentTimeMillis());
            list("likes").add(l);
        }
        JSONObject answer = new JSONObject();
        answer.put("like_count", likes(user, date));
        return answer;
    }

    private int likes(int user, String date) {
        int n = 0;
        for (Object o : list("likes")) {
            JSONObject l = (JSONObject) o;
            if (l.getIntValue("to") == user && l.getString("date").equals(date)) {
                n++;
            }
        }
        return n;
    }

    private boolean liked(int from, int to, String date) {
        for (Object o : list("likes")) {
            JSONObject l = (JSONObject) o;
            if (l.getIntValue("from") == from && l.getIntValue("to") == to && l.getString("date").equals(date)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject stepsOf(int user, String date, boolean create) {
        for (Object o : list("steps")) {
            JSONObject s = (JSONObject) o;
            if (s.getIntValue("user_id") == user && s.getString("date").equals(date)) {
                return s;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject s = new JSONObject();
        s.put("user_id", user);
        s.put("date", date);
        s.put("steps", 0);
        list("steps").add(s);
        return s;
    }

    private JSONObject settings(int user) {
        for (Object o : list("settings")) {
            if (((JSONObject) o).getIntValue("user_id") == user) {
                return (JSONObject) o;
            }
        }
        JSONObject s = new JSONObject();
        s.put("user_id", user);
        s.put("join_ranking", true);
        s.put("rev_ranking", true);
        s.put("rev_like", true);
        s.put("image_url", "");
        list("settings").add(s);
        return s;
    }
}
