package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The position services (the watch's fix, tracks, position settings) of the school server stand-in (stubs/server).
 * A watch (a "terminals" record) keeps its last fix in "position" {lat, lng, radius, isGps (1 GPS, 8 Wi-Fi, 0 none),
 * addr, positionTime} and its fixes in "track" [{lat, lng, time, isGps}]. sendT78 commands the watch to locate: an
 * online watch answers with a new fix, which the next userPosition reports (and the track keeps); a watch with
 * "online": false (seeded so, or powered off by a remote command, WatchServices) refuses. A watch's settings
 * (position mode, alarms, power off, SOS) are one "settings" record {terminalId, positionOpen, positionMode,
 * clockSetting, powerOffTime, startUpTime, sosSetting}.
 */
final class PositionServices {
    private PositionServices() {}

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    static void register(Store st, Map<String, SchoolServer.Service> parent) {
        parent.put("userPosition", r -> {
            JSONObject t = watch(st, r);
            if (t.optBoolean("locating")) {
                t.remove("locating");
                report(t);
            }
            return fix(new JSONObject(), t.optJSONObject("position"));
        });

        // positionType / sendType (C88P, Y1) or softType (Y2) only say how the command goes to the watch.
        parent.put("sendT78", r -> {
            JSONObject t = watch(st, r);
            if (!t.optBoolean("online", true)) throw new ServiceError(100016, "设备未开机或未开通GPRS功能");
            t.put("locating", true);
            return new JSONObject();
        });

        // The fixes between beginTime and endTime ("yyyy-MM-dd H:mm:ss") whose kind is in the isGps mask (1 GPS,
        // 8 Wi-Fi, 9 both), oldest first.
        parent.put("track", r -> {
            JSONObject t = watch(st, r);
            long begin = time(r.get("beginTime")), end = time(r.get("endTime"));
            int mask = Integer.parseInt(r.get("isGps"));
            JSONArray out = new JSONArray();
            JSONArray track = t.optJSONArray("track");
            for (int i = 0; track != null && i < track.length(); i++) {
                JSONObject p = track.getJSONObject(i);
                long at = time(p.getString("time"));
                if (at >= begin && at <= end && (p.getInt("isGps") & mask) != 0) {
                    out.put(new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))
                            .put("isGps", p.getInt("isGps")).put("dt", p.getString("time")));
                }
            }
            return new JSONObject().put("track", out);
        });

        // The number of fixes of each day from endTime's day back to beginTime's day (newest first).
        parent.put("trackcount", r -> {
            JSONObject t = watch(st, r);
            int mask = Integer.parseInt(r.get("isGps"));
            String first = r.get("beginTime").substring(0, 10);
            Calendar day = Calendar.getInstance();
            day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(r.get("endTime").substring(0, 10)));
            JSONArray counts = new JSONArray();
            JSONArray track = t.optJSONArray("track");
            for (int n = 0; n < 366; n++, day.add(Calendar.DAY_OF_MONTH, -1)) {
                String d = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
                int count = 0;
                for (int i = 0; track != null && i < track.length(); i++) {
                    JSONObject p = track.getJSONObject(i);
                    if (p.getString("time").startsWith(d) && (p.getInt("isGps") & mask) != 0) count++;
                }
                counts.put(new JSONObject().put("count", count));
                if (d.compareTo(first) <= 0) break;
            }
            return new JSONObject().put("trackcounts", counts);
        });

        parent.put("getSystemSetting", r -> {
            JSONObject set = settings(st, watch(st, r));
            JSONObject reply = new JSONObject().put("positionOpen", set.optString("positionOpen"));
            WatchServices.addClockSetting(reply, set);
            return reply;
        });

        parent.put("syncPositionSet", r -> {
            settings(st, watch(st, r)).put("positionOpen", r.get("positionSet"));
            return new JSONObject();
        });

        parent.put("getY2Setting", r -> {
            JSONObject set = settings(st, watch(st, r));
            JSONObject reply = new JSONObject().put("positionMode", set.optString("positionMode"));
            WatchServices.addY2Settings(reply, set);
            return reply;
        });

        // Each screen sends only its own field (positionMode, sosSetting, powerOffTime): every field sent is kept.
        parent.put("syncY2Set", r -> {
            JSONObject set = settings(st, watch(st, r));
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (!e.getKey().equals("s") && !e.getKey().equals("token") && !e.getKey().equals("j")) {
                    set.put(e.getKey(), e.getValue());
                }
            }
            WatchServices.saveY2Settings(r, set);
            return new JSONObject();
        });
    }

    /** The watch of the caller's current child; refuses a caller without one. */
    static JSONObject watch(Store st, Req r) throws Exception {
        Session s = st.session(r);
        JSONObject t = s.teacher ? null : ParentServices.terminal(st, s);
        if (t == null) throw new ServiceError(100015, "数据不存在");
        return t;
    }

    /** The watch's settings record, made (with every field empty: the app's defaults) when it has none. */
    static JSONObject settings(Store st, JSONObject terminal) throws Exception {
        JSONObject set = st.find("settings", "terminalId", terminal.getString("id"));
        if (set == null) {
            set = st.add("settings", new JSONObject().put("terminalId", terminal.getString("id")).put("positionOpen", "")
                    .put("positionMode", ""));
        }
        return set;
    }

    /** The reply fields of a fix; a watch that never reported has no lat / lng and isgps 0. */
    private static JSONObject fix(JSONObject o, JSONObject p) throws Exception {
        if (p == null) return o.put("isgps", 0).put("radius", 0).put("address", "").put("positiontime", "");
        return o.put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")).put("radius", p.getInt("radius"))
                .put("isgps", p.getInt("isGps")).put("address", p.getString("addr"))
                .put("positiontime", p.getString("positionTime"));
    }

    /** The watch answers a locate command: a fix of its kind where it is, now; its track keeps the fix. */
    private static void report(JSONObject t) throws Exception {
        JSONObject p = t.optJSONObject("position");
        if (p == null) return;
        String now = new SimpleDateFormat(TIME).format(new Date());
        p.put("positionTime", now);
        if (p.getInt("isGps") == 0) return;
        if (t.optJSONArray("track") == null) t.put("track", new JSONArray());
        t.getJSONArray("track").put(new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))
                .put("time", now).put("isGps", p.getInt("isGps")));
    }

    private static long time(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd H:mm:ss").parse(s).getTime();
    }
}
