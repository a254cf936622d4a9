// Stand-in server: the mobile log report (POST /api/v1/mobile/report), where the scheduled background upload sends
// the device's zipped logs in the upload area's chunked form. The reports received live in memory.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReportArea implements StandInServer.Area {

    private final StandInServer server;

    /** The reports received: the stored files (upload area) of complete uploads, oldest first. */
    private final List<JSONObject> reports = new ArrayList<>();

    ReportArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() {
        synchronized (reports) {
            reports.clear();
        }
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        if (!r.is("POST", "/api/v1/mobile/report")) {
            return null;
        }
        if (r.user == null) {
            return new StandInServer.Failure(401, "Not logged in");
        }
        Object answer = server.area(UploadArea.class).chunk(r);
        if (answer instanceof JSONArray) {
            synchronized (reports) {
                reports.add(((JSONArray) answer).getJSONObject(0));
            }
        }
        return answer;
    }

    /** The bytes of the reports the account's device sent, oldest first. */
    public List<byte[]> reports(JSONObject account) {
        List<byte[]> out = new ArrayList<>();
        synchronized (reports) {
            for (JSONObject file : reports) {
                if (file.getIntValue("creator_id") == account.getIntValue("user_id")) {
                    out.add(server.area(UploadArea.class).bytes(file.getIntValue("id")));
                }
            }
        }
        return out;
    }
}
