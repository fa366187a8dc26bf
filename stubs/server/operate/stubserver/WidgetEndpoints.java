// Stand-in for the SDK's own server, which is not to be had; written for the tests and the example game.
package operate.stubserver;

import static operate.stubserver.StandInServer.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The endpoints that only the SDK's widgets call: the game circle's visit record (GameCircleView
 * opens a post and records it; the answer is only logged by the SDK). The other calls the widgets
 * make go through endpoints of {@link CoreEndpoints} (real name, message-centre page, delayed
 * coupons, captcha and sms). A test reaches the recorded visits through {@link #of(StandInServer)}.
 */
public class WidgetEndpoints {
    private static final Map<StandInServer, WidgetEndpoints> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final List<String[]> visits = new ArrayList<>();   // {uid, forum_id}

    private WidgetEndpoints() {
    }

    /** Adds the widgets' endpoints to the server. */
    public static void install(StandInServer server) {
        WidgetEndpoints widgets = new WidgetEndpoints();
        INSTALLED.put(server, widgets);
        server.route("/visit/history", widgets::visitHistory);
    }

    /** The endpoint set installed on the server, or null. */
    public static WidgetEndpoints of(StandInServer server) {
        return INSTALLED.get(server);
    }

    /** Every visit recorded so far, as {uid, forum_id}. */
    public synchronized List<String[]> visits() {
        return new ArrayList<>(visits);
    }

    /** How often the user has opened the topic. */
    public synchronized int visitCount(String uid, String forumId) {
        int n = 0;
        for (String[] v : visits) {
            if (v[0].equals(uid) && v[1].equals(forumId)) n++;
        }
        return n;
    }

    /**
     * Visit record: signed params uid and forum_id (the topic's id). A user, a numeric topic and a
     * signature are needed; the answer counts the user's visits of the topic.
     */
    private synchronized StandInServer.Response visitHistory(StandInServer.Request r) {
        String uid = r.param("uid");
        String forumId = r.param("forum_id");
        if (uid.isEmpty()) return StandInServer.Response.json(result(10001, "缺少用户"));
        if (!forumId.matches("\\d+")) return StandInServer.Response.json(result(10002, "帖子编号有误"));
        if (r.param("sign").isEmpty()) return StandInServer.Response.json(result(10601, "签名错误"));
        visits.add(new String[]{uid, forumId});
        Map<String, Object> answer = result(200, "ok");
        Map<String, Object> visit = new LinkedHashMap<>();
        visit.put("uid", uid);
        visit.put("forum_id", forumId);
        visit.put("visits", visitCount(uid, forumId));
        answer.put("result", visit);
        return StandInServer.Response.json(answer);
    }
}
