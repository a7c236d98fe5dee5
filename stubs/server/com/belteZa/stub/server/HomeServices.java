package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services of the parent's home (menus, the child's records, the personal centre) of the school server stand-in
 * (stubs/server). State read here, besides seed.json's lists: "syncActs" (the watches' device messages, type 1, and
 * alarm records, type 2), "terminalSignIns" (each time a watch signed in), "steps" (a watch's steps a day; the seed
 * gives "daysAgo", made a date when the stand-in starts), "satellites" (the satellites a watch last saw, and its
 * search state), "noticePicFiles" / "headPicFiles" (pictures by file name, base64).
 */
final class HomeServices {
    private HomeServices() {}

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A watch whose last contact is this recent is online. */
    private static final long ONLINE_MILLIS = 10 * 60 * 1000L;

    static void register(Store st, Map<String, SchoolServer.Service> parent) {
        JSONArray steps = st.list("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject day = steps.optJSONObject(i);
            if (day.has("daysAgo")) {
                Store.put(day, "date", LocalDate.now().minusDays(day.optInt("daysAgo")).toString());
                day.remove("daysAgo");
            }
        }

        // What the home shows of the child and the watch; needNewMsgTime adds the newest message time of each kind.
        parent.put("userInfo", r -> {
            Session s = st.session(r);
            JSONObject student = student(st, s);
            JSONObject t = ParentServices.terminal(st, s);
            JSONObject o = new JSONObject();
            if (student != null) o.put("name", student.getString("name"));
            String networkTime = "";
            if (t != null) {
                // C88P watches report the battery in percent and the signal in bars (0-4); Y1 and Y2 watches
                // report millivolts and the GSM level (0-31).
                boolean c88p = t.getString("softVersion").startsWith("C88P");
                int battery = t.optInt("battery");
                int signal = t.optInt("signal");
                o.put("terminalid", t.getString("id")).put("imei", t.getString("imei"))
                        .put("battery", c88p ? battery : 3600 + 6 * battery).put("signal", c88p ? signal : 6 * signal);
                JSONObject pos = t.optJSONObject("position");
                if (pos == null) pos = new JSONObject().put("lat", 0).put("lng", 0);
                for (String k : new String[] {"lat", "lng", "radius", "addr", "isGps", "positionTime"}) {
                    if (pos.has(k)) o.put(k, pos.get(k));
                }
                List<JSONObject> acts = acts(st, t.getString("id"), 0);
                int act = 0;
                String last = "";
                for (JSONObject a : acts) {
                    if (a.getInt("type") == 1) act++;
                    if (a.getString("time").compareTo(last) > 0) last = a.getString("time");
                }
                JSONArray track = t.optJSONArray("track");
                o.put("act", act).put("alarmRecordCount", acts.size() - act)
                        .put("track", track == null ? 0 : track.length())
                        .put("date", last.isEmpty() ? LocalDate.now().toString() : last.substring(0, 10));
                networkTime = lastContact(st, t);
            }
            boolean online = !networkTime.isEmpty() && System.currentTimeMillis() - millis(networkTime) < ONLINE_MILLIS;
            o.put("status", t == null ? "" : online ? "在线" : "离线").put("networkTime", networkTime);

            // The newest time of each kind of message to the child from the school (type 1 homework, 2 class
            // notice, 3 conduct, 4 other notice, 7 school notice); Y1 reads the newest one at the top level.
            JSONArray msg = new JSONArray();
            long newest = 0;
            int newestType = 0;
            if (student != null && "1".equals(r.opt("needNewMsgTime", ""))) {
                Map<Integer, Long> byType = new TreeMap<>();
                JSONArray messages = st.list("messages");
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    JSONArray to = m.optJSONArray("studentIds");
                    if (m.optInt("fromType") == 1 || to == null || !ParentServices.contains(to, student.getString("id"))) continue;
                    byType.merge(m.optInt("type"), millis(m.getString("time")), Math::max);
                }
                for (Map.Entry<Integer, Long> e : byType.entrySet()) {
                    msg.put(new JSONObject().put("newmsgtype", e.getKey()).put("newmsgtime", e.getValue()));
                    if (e.getValue() > newest) {
                        newest = e.getValue();
                        newestType = e.getKey();
                    }
                }
            }
            return o.put("msg", msg).put("newmsgtime", newest).put("newmsgtype", newestType);
        });

        // The home's banner pictures (menuinfo's noticepics[].url).
        parent.put("getNoticePic", r -> file(st, "noticePicFiles", r.get("name")));

        parent.put("terminalsyncmsg", r -> {
            JSONObject t = watch(st, r);
            JSONArray out = new JSONArray();
            for (JSONObject a : acts(st, t.getString("id"), Integer.parseInt(r.get("type")))) {
                out.put(new JSONObject().put("actId", a.getString("id")).put("actName", a.getString("name"))
                        .put("actTime", a.getString("time")).put("actMsg", a.getString("msg")));
            }
            return new JSONObject().put("acts", out);
        });

        parent.put("delSyncAct", r -> {
            JSONObject t = watch(st, r);
            JSONObject a = st.byId("syncActs", r.get("actId"));
            if (!t.getString("id").equals(a.getString("terminalId"))) throw new ServiceError(100012, "非法访问");
            st.remove("syncActs", a.getString("id"));
            return new JSONObject();
        });

        // The watch's sign-ins counted by day, newest day first.
        parent.put("initLoginTimes", r -> {
            Session s = st.session(r);
            JSONObject t = ParentServices.terminal(st, s);
            JSONObject student = student(st, s);
            String terminalId = t != null ? t.getString("id") : student == null ? "" : student.optString("terminalId");
            Map<String, Integer> byDay = new TreeMap<>(java.util.Collections.reverseOrder());
            JSONArray signIns = st.list("terminalSignIns");
            for (int i = 0; i < signIns.length(); i++) {
                JSONObject in = signIns.getJSONObject(i);
                if (in.getString("terminalId").equals(terminalId)) byDay.merge(in.getString("time").substring(0, 10), 1, Integer::sum);
            }
            JSONArray out = new JSONArray();
            for (Map.Entry<String, Integer> e : byDay.entrySet()) {
                out.put(new JSONObject().put("time", e.getKey()).put("loginTimes", String.valueOf(e.getValue())));
            }
            return new JSONObject().put("LoginTimes", out);
        });

        parent.put("attendance", r -> {
            JSONObject student = child(st, r);
            LocalDate from = LocalDate.parse(r.get("st"));
            LocalDate to = LocalDate.parse(r.get("et"));
            if (to.isAfter(from.plusDays(31))) throw new ServiceError(1, "查询起止日期不能超过31天");
            List<JSONObject> days = new ArrayList<>();
            JSONArray all = st.list("attendance");
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (!a.optString("studentId").equals(student.getString("id"))) continue;
                LocalDate d = LocalDate.parse(a.getString("date"));
                if (!d.isBefore(from) && !d.isAfter(to)) days.add(a);
            }
            days.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
            JSONArray out = new JSONArray();
            for (JSONObject a : days) {
                out.put(new JSONObject().put("date", a.getString("date")).put("inschool", a.getString("time") + " " + a.getString("warn")));
            }
            return new JSONObject().put("attendance", out);
        });

        // The class timetable, one row a lesson period: dayN is the Calendar weekday N (day1 Sunday, day2 Monday, ...),
        // as the app reads it; the seed's weekday is 1 Monday .. 7 Sunday.
        parent.put("getCourses", r -> {
            JSONObject banji = st.byId("banjis", child(st, r).getString("banjiId"));
            JSONArray[] lessons = new JSONArray[8];
            int rows = 0;
            JSONArray table = st.list("timetable");
            for (int i = 0; i < table.length(); i++) {
                JSONObject day = table.getJSONObject(i);
                if (!day.optString("banjiId").equals(banji.getString("id"))) continue;
                lessons[day.getInt("weekday") % 7 + 1] = day.getJSONArray("lessons");
                rows = Math.max(rows, day.getJSONArray("lessons").length());
            }
            JSONArray courses = new JSONArray();
            for (int row = 0; row < rows; row++) {
                JSONObject c = new JSONObject();
                for (int d = 1; d <= 7; d++) {
                    JSONObject l = lessons[d] == null ? null : lessons[d].optJSONObject(row);
                    if (l != null && !c.has("time")) c.put("time", l.getString("time"));
                    String tid = l == null ? "" : l.optString("teacherId");
                    c.put("day" + d, l == null ? "无" : st.byId("courses", l.getString("courseId")).getString("name"))
                            .put("day" + d + "tname", tid.isEmpty() ? "" : st.byId("teachers", tid).getString("name"))
                            .put("day" + d + "tid", tid);
                }
                courses.put(c);
            }
            return new JSONObject().put("banjiname", st.shownName(banji)).put("courses", courses);
        });

        parent.put("getBanjiCourses", r -> {
            JSONObject banji = st.byId("banjis", child(st, r).getString("banjiId"));
            JSONArray out = new JSONArray();
            JSONArray cts = banji.getJSONArray("courseTeachers");
            for (int i = 0; i < cts.length(); i++) {
                String courseId = cts.getJSONObject(i).getString("courseId");
                out.put(new JSONObject().put("courseName", st.byId("courses", courseId).getString("name")).put("courseid", courseId));
            }
            return new JSONObject().put("banji", st.shownName(banji)).put("courses", out);
        });

        // The child's exams of the course, newest first, each with the child's rank in the class for that exam.
        parent.put("getStudentExamRank", r -> {
            JSONObject student = child(st, r);
            List<JSONObject> mine = new ArrayList<>();
            JSONArray exams = st.list("exams");
            for (int i = 0; i < exams.length(); i++) {
                JSONObject e = exams.getJSONObject(i);
                if (e.optString("studentId").equals(student.getString("id")) && e.optString("courseId").equals(r.get("courseId"))) mine.add(e);
            }
            mine.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
            JSONArray out = new JSONArray();
            for (JSONObject e : mine) {
                int rank = 1;
                for (int i = 0; i < exams.length(); i++) {
                    JSONObject o = exams.getJSONObject(i);
                    JSONObject who = st.find("students", "id", o.optString("studentId"));
                    if (who != null && who.optString("banjiId").equals(student.getString("banjiId"))
                            && o.optString("courseId").equals(e.getString("courseId")) && o.optString("name").equals(e.getString("name"))
                            && o.optString("time").equals(e.getString("time"))
                            && Double.parseDouble(o.getString("score")) > Double.parseDouble(e.getString("score"))) {
                        rank++;
                    }
                }
                out.put(new JSONObject().put("examName", e.getString("name")).put("examTime", e.getString("time"))
                        .put("score", e.getString("score")).put("rank", rank).put("maxScore", e.getString("maxScore")));
            }
            return new JSONObject().put("exams", out);
        });

        // The watch's steps of each day from beginTime to endTime.
        parent.put("initStepsDistribution", r -> {
            JSONObject t = watch(st, r);
            String from = r.get("beginTime").substring(0, 10);
            String to = r.get("endTime").substring(0, 10);
            JSONArray out = new JSONArray();
            JSONArray all = st.list("steps");
            for (int i = 0; i < all.length(); i++) {
                JSONObject d = all.getJSONObject(i);
                String date = d.getString("date");
                if (d.getString("terminalId").equals(t.getString("id")) && date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                    out.put(new JSONObject().put("step", String.valueOf(d.getInt("step"))).put("time", date));
                }
            }
            return new JSONObject().put("Steps", out);
        });

        // Today's steps of the child's classmates that wear a watch, most first.
        parent.put("initStepRank", r -> {
            JSONObject student = child(st, r);
            List<JSONObject> rank = new ArrayList<>();
            JSONArray students = st.list("students");
            for (int i = 0; i < students.length(); i++) {
                JSONObject c = students.getJSONObject(i);
                if (!c.optString("banjiId").equals(student.getString("banjiId")) || c.optString("terminalId").isEmpty()) continue;
                int today = 0;
                JSONArray all = st.list("steps");
                for (int j = 0; j < all.length(); j++) {
                    JSONObject d = all.getJSONObject(j);
                    if (d.getString("terminalId").equals(c.getString("terminalId")) && d.getString("date").equals(LocalDate.now().toString())) {
                        today += d.getInt("step");
                    }
                }
                rank.add(new JSONObject().put("terminalId", c.getString("terminalId")).put("step", today)
                        .put("sname", c.getString("name")).put("customHeadPic", c.optString("customHeadPic"))
                        .put("headPic", c.optString("headPic")));
            }
            rank.sort((a, b) -> b.optInt("step") - a.optInt("step"));
            return new JSONObject().put("Steps", new JSONArray(rank));
        });

        parent.put("terminalinfo", r -> terminalInfo(st, st.byId("parents", st.session(r).userId)));

        // Binds a watch to the parent by its IMEI (type 1); the M1 account form (type 2) finds no watch here.
        parent.put("terminalbind", r -> {
            JSONObject p = st.byId("parents", st.session(r).userId);
            JSONObject t = "1".equals(r.get("type")) ? st.find("terminals", "imei", r.get("imei")) : null;
            if (t == null) throw new ServiceError(100034, "系统未查询到该设备账号");
            if (ParentServices.pt(p, "terminalId", t.getString("id")) != null) throw new ServiceError(100011, "您已绑定该设备");
            p.getJSONArray("pts").put(new JSONObject().put("id", st.newId()).put("terminalId", t.getString("id")));
            return terminalInfo(st, p);
        });

        // Ends the parent's link with a watch (phoneId is the link's id).
        parent.put("terminalunbind", r -> {
            Session s = st.session(r);
            JSONObject p = st.byId("parents", s.userId);
            JSONArray pts = p.getJSONArray("pts");
            for (int i = 0; i < pts.length(); i++) {
                if (pts.getJSONObject(i).getString("id").equals(r.get("phoneId"))) {
                    pts.remove(i);
                    if (s.parentsTerminalId.equals(r.get("phoneId"))) s.parentsTerminalId = "";
                    return terminalInfo(st, p);
                }
            }
            throw new ServiceError(100015, "数据不存在");
        });

        // Gives the parent's child the watch with this IMEI (the parent is linked to it too).
        parent.put("stbind", r -> {
            Session s = st.session(r);
            JSONObject p = st.byId("parents", s.userId);
            JSONObject student = parentsChild(st, p, r.get("studentId"));
            JSONObject t = st.find("terminals", "imei", r.get("newImei"));
            if (t == null) throw new ServiceError(100034, "系统未查询到该设备账号");
            JSONObject owner = st.find("students", "terminalId", t.getString("id"));
            if (owner != null && owner != student) throw new ServiceError(100012, "非法访问");
            student.put("terminalId", t.getString("id"));
            if (ParentServices.pt(p, "terminalId", t.getString("id")) == null) {
                p.getJSONArray("pts").put(new JSONObject().put("id", st.newId()).put("terminalId", t.getString("id")));
            }
            if (s.studentId.equals(student.getString("id"))) ParentServices.choose(st, s, p, s.studentId);
            return terminalInfo(st, p);
        });

        // Ends the child's relation with the watch; the parent keeps the watch.
        parent.put("stunbind", r -> {
            Session s = st.session(r);
            JSONObject p = st.byId("parents", s.userId);
            JSONObject student = parentsChild(st, p, r.get("studentId"));
            student.put("terminalId", "");
            if (s.studentId.equals(student.getString("id"))) s.parentsTerminalId = "";
            return terminalInfo(st, p);
        });

        parent.put("updateHeadPic", r -> {
            JSONObject student = child(st, r);
            if (!r.get("headPic").matches("[1-4]")) throw new ServiceError(100012, "非法访问");
            student.put("headPic", r.get("headPic")).put("customHeadPic", "");
            return new JSONObject();
        });

        // The child's own head picture (multipart part "pic"); the reply names the kept file.
        parent.put("uploadHeadPic", r -> {
            JSONObject student = child(st, r);
            byte[] pic = r.files.get("pic");
            if (pic == null || pic.length == 0) throw new ServiceError(2003, "缺少参数：pic");
            String fileName = "hp" + student.getString("id") + "_" + System.currentTimeMillis() + ".jpg";
            if (st.obj("headPicFiles") == null) st.set("headPicFiles", "{}");
            st.obj("headPicFiles").put(fileName, Base64.getEncoder().encodeToString(pic));
            student.put("customHeadPic", fileName);
            return new JSONObject().put("fileName", fileName);
        });

        parent.put("getHeadPicStream", r -> {
            st.session(r);
            return file(st, "headPicFiles", r.get("fileName"));
        });

        // Satellite search: sendNow=1 sends the search command to the watch (serverTime is when); while the search is
        // on, each query gets the watch's answer: the satellites it sees, stamped when asked (after the command).
        parent.put("requestSatellite", r -> {
            JSONObject sat = satellites(st, watch(st, r));
            long now = System.currentTimeMillis();
            if ("1".equals(r.get("sendNow"))) {
                sat.put("searching", true).put("requestTime", now);
            }
            if (sat.optBoolean("searching")) sat.put("reportTime", Math.max(now, sat.getLong("requestTime") + 1));
            return new JSONObject().put("serverTime", sat.optLong("requestTime")).put("reportTime", sat.optLong("reportTime"))
                    .put("posType", sat.getInt("posType")).put("bdSatelliteStatus", sat.getJSONArray("bd"))
                    .put("gpsSatelliteStatus", sat.getJSONArray("gps"));
        });

        parent.put("stopSatellite", r -> {
            satellites(st, watch(st, r)).put("searching", false);
            return new JSONObject();
        });
    }

    /** The session's current child, or null. */
    private static JSONObject student(Store st, Session s) {
        return s.studentId.isEmpty() ? null : st.byId("students", s.studentId);
    }

    /** The session's current child; refuses the request when there is none. */
    private static JSONObject child(Store st, Req r) {
        JSONObject student = student(st, st.session(r));
        if (student == null) throw new ServiceError(100015, "数据不存在");
        return student;
    }

    /** The session's current watch; refuses the request when there is none. */
    private static JSONObject watch(Store st, Req r) throws Exception {
        JSONObject t = ParentServices.terminal(st, st.session(r));
        if (t == null) throw new ServiceError(100015, "数据不存在");
        return t;
    }

    private static JSONObject parentsChild(Store st, JSONObject parent, String studentId) throws Exception {
        if (!ParentServices.contains(parent.getJSONArray("students"), studentId)) throw new ServiceError(100012, "非法访问");
        return st.byId("students", studentId);
    }

    /** The watch's device messages (type 1), alarm records (type 2) or both (type 0), newest first. */
    private static List<JSONObject> acts(Store st, String terminalId, int type) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = st.list("syncActs");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (a.optString("terminalId").equals(terminalId) && (type == 0 || a.optInt("type") == type)) out.add(a);
        }
        out.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
        return out;
    }

    /** When the watch last reached the server: its newest position, message or sign-in ("" when never). */
    private static String lastContact(Store st, JSONObject t) throws Exception {
        String id = t.getString("id");
        String last = t.optJSONObject("position") == null ? "" : t.getJSONObject("position").optString("positionTime");
        List<JSONObject> times = acts(st, id, 0);
        JSONArray signIns = st.list("terminalSignIns");
        for (int i = 0; i < signIns.length(); i++) {
            if (signIns.getJSONObject(i).getString("terminalId").equals(id)) times.add(signIns.getJSONObject(i));
        }
        for (JSONObject o : times) {
            if (o.getString("time").compareTo(last) > 0) last = o.getString("time");
        }
        return last;
    }

    private static JSONObject satellites(Store st, JSONObject t) throws Exception {
        JSONObject sat = st.find("satellites", "terminalId", t.getString("id"));
        if (sat == null) throw new ServiceError(100016, "设备未开机或未开通GPRS功能");
        return sat;
    }

    /** The reply of terminalinfo and of the bind services: the parent's children and linked watches. */
    private static JSONObject terminalInfo(Store st, JSONObject parent) throws Exception {
        JSONArray students = new JSONArray();
        JSONArray ids = parent.getJSONArray("students");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = st.byId("students", ids.getString(i));
            JSONObject t = c.optString("terminalId").isEmpty() ? null : st.byId("terminals", c.getString("terminalId"));
            students.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("terminalId", t == null ? "" : t.getString("id")).put("imei", t == null ? "" : t.getString("imei"))
                    .put("sv", t == null ? "" : t.getString("sv")).put("rfidId", "").put("rfidIdCanDel", false));
        }
        JSONArray terminals = new JSONArray();
        JSONArray pts = parent.getJSONArray("pts");
        for (int i = 0; i < pts.length(); i++) {
            JSONObject pt = pts.getJSONObject(i);
            JSONObject t = st.byId("terminals", pt.getString("terminalId"));
            terminals.put(new JSONObject().put("id", pt.getString("id")).put("phoneId", pt.getString("id"))
                    .put("terminalId", t.getString("id")).put("imei", t.getString("imei"))
                    .put("softVersion", t.getString("softVersion")).put("sv", t.getString("sv")));
        }
        return new JSONObject().put("student", students).put("terminal", terminals);
    }

    /** A kept picture (base64 in the state object {@code files}) as bytes; a missing one answers 404. */
    private static byte[] file(Store st, String files, String name) {
        JSONObject all = st.obj(files);
        String data = all == null ? null : all.optString(name, null);
        if (data == null) throw new SchoolServer.NotFound("no picture " + name);
        return Base64.getDecoder().decode(data);
    }

    private static long millis(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
