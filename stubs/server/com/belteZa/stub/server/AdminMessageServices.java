package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school admin's message services (school, class and teacher notices) and school attendance of the school server
 * stand-in (stubs/server), on the teacher map. Seed: stubs/server/seed/admin.json.
 *
 * <p>State they read and change:
 * <ul>
 * <li>"messages" (shape: {@link MessageServices}): a school notice is type 7, a class notice type 6, both fromType 3
 *   from the admin's teacher id, with studentIds every child of the school (of the chosen classes) when sent, so they
 *   reach the parents' "学校通知" / "班级通知" boxes; a school notice also keeps its "title", a class notice its
 *   "banjiIds" (without them: the text after "校园通知：", the children's classes). The admin's sent lists show their
 *   own; the admin's delete withdraws the notice (the record goes).
 *   A school notice's name in the sent list is its title with the read count: parents in readBy / parents of the
 *   children it went to.
 * <li>"teacherNotices" {id, fromId (the admin), title, content, time "yyyy-MM-dd HH:mm:ss", readBy [teacher ids],
 *   deletedBy [teacher ids]}: notices to every teacher who is not an admin; the teachers' box marks readBy
 *   and deletedBy. The id, a number that grows with each new notice, is the app's indexId. The admin's
 *   querySchoolNotice shows their own with the read count (readBy / teachers) after the title; a teacher's
 *   querySchoolNotice and deleteSchoolNotice go to the teachers' services of those names registered before these.
 * <li>"wifiCheckIns" {id, studentId, time "yyyy-MM-dd HH:mm:ss"}: a watch seen at the school's attendance Wi-Fi.
 *   A check-in counts when it falls in one of the day's windows ("wifiAttence", see {@link ManageServices}: entry
 *   day*3+row, day 0 = Sunday, minutes since midnight; the on/off switches after "##" are not read, as the
 *   attendance screens do not read them).
 * </ul>
 */
final class AdminMessageServices {
    private AdminMessageServices() {}

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    static void register(Store st, Map<String, Service> teacher) {
        // ---- school notices ----
        teacher.put("sendSchoolMsg", r -> {
            Session s = admin(st, r);
            String title = need(r, "title", "请输入发送标题");
            String content = need(r, "content", "请输入发送内容");
            JSONArray children = new JSONArray();
            for (JSONObject c : each(st.list("students"))) children.put(c.getString("id"));
            st.add("messages", notice(s, 7, children, content).put("title", title));
            return new JSONObject();
        });
        teacher.put("moreSendSchoolMsg", r -> {
            Session s = admin(st, r);
            JSONArray msgs = new JSONArray();
            for (JSONObject m : page(sent(st, s, 7), r)) {
                String title = m.has("title") ? m.getString("title") : m.getString("content").replaceFirst("^校园通知：", "");
                msgs.put(item(m).put("name", title + "（已读" + readers(st, m) + "/" + parents(st, m) + "）"));
            }
            return new JSONObject().put("msgs", msgs);
        });
        teacher.put("delSendSchoolMsg", r -> withdraw(st, r, 7));

        // ---- class notices ----
        teacher.put("sendBanjiMsg", r -> {
            Session s = admin(st, r);
            JSONArray banjis = new JSONArray();
            JSONArray children = new JSONArray();
            for (String id : r.get("banjis").split(",")) {
                if (id.isEmpty()) continue;
                banjis.put(st.byId("banjis", id).getString("id"));
                for (JSONObject c : each(st.list("students"))) if (id.equals(c.getString("banjiId"))) children.put(c.getString("id"));
            }
            if (banjis.length() == 0) throw new ServiceError(100012, "请选择通知班级");
            st.add("messages", notice(s, 6, children, need(r, "content", "请输入发送内容")).put("banjiIds", banjis));
            return new JSONObject();
        });
        teacher.put("moreSendBanjiMsg", r -> {
            Session s = admin(st, r);
            JSONArray msgs = new JSONArray();
            for (JSONObject m : page(sent(st, s, 6), r)) {
                JSONArray sendto = new JSONArray();
                StringBuilder names = new StringBuilder();
                for (String id : classes(st, m)) {
                    JSONObject b = st.find("banjis", "id", id);
                    if (b == null) continue;
                    sendto.put(new JSONObject().put("gname", st.shownName(b)));
                    names.append(names.length() > 0 ? "、" : "").append(st.shownName(b));
                }
                msgs.put(item(m).put("name", names.toString()).put("sendto", sendto));
            }
            return new JSONObject().put("msgs", msgs);
        });
        teacher.put("delSendBanjiMsg", r -> withdraw(st, r, 6));

        // ---- notices to teachers ----
        teacher.put("addSchoolNotice", r -> {
            Session s = admin(st, r);
            String title = need(r, "title", "请输入发送标题");
            String content = need(r, "content", "请输入发送内容");
            int id = Integer.parseInt(st.newId());
            for (JSONObject n : each(st.list("teacherNotices"))) id = Math.max(id, Integer.parseInt(n.getString("id")) + 1);
            st.list("teacherNotices").put(new JSONObject().put("id", String.valueOf(id)).put("fromId", s.userId)
                    .put("title", title).put("content", content).put("time", new SimpleDateFormat(TIME).format(new Date()))
                    .put("readBy", new JSONArray()).put("deletedBy", new JSONArray()));
            return new JSONObject();
        });
        forAdmin(st, teacher, "querySchoolNotice", r -> {
            Session s = admin(st, r);
            int last = Integer.parseInt(r.opt("lastIndexId", "0"));
            int count = Integer.parseInt(r.opt("count", "10"));
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject n : each(st.list("teacherNotices"))) if (s.userId.equals(n.getString("fromId"))) mine.add(n);
            mine.sort(Comparator.comparingInt(AdminMessageServices::indexId));
            int teachers = 0;
            for (JSONObject t : each(st.list("teachers"))) if (!"1".equals(t.optString("role"))) teachers++;
            JSONArray msgs = new JSONArray();
            for (int i = 0; i < mine.size() && msgs.length() < count; i++) {
                JSONObject n = mine.get(last < 0 ? i : mine.size() - 1 - i);
                if (last < 0 ? indexId(n) <= -last : last > 0 && indexId(n) >= last) continue;
                msgs.put(new JSONObject().put("indexId", indexId(n)).put("msgid", n.getString("id"))
                        .put("title", n.optString("title") + "（已读" + n.getJSONArray("readBy").length() + "/" + teachers + "）")
                        .put("time", MessageServices.ms(n)).put("content", n.getString("content"))
                        .put("timeshow", n.getString("time").substring(5, 16)));
            }
            return new JSONObject().put("msgs", msgs);
        });
        forAdmin(st, teacher, "deleteSchoolNotice", r -> {
            Session s = admin(st, r);
            for (String id : r.get("msgids").split(",")) {
                JSONObject n = st.find("teacherNotices", "id", id);
                if (n == null || !s.userId.equals(n.getString("fromId"))) throw new ServiceError(100015, "数据不存在");
                st.remove("teacherNotices", id);
            }
            return new JSONObject();
        });

        // ---- school attendance ----
        // Per class, the children checked in during one of the day's windows; studentTotal is the school's sum.
        teacher.put("querySchoolCheckStat", r -> {
            admin(st, r);
            String date = r.get("date");
            List<int[]> windows = windows(st, date);
            JSONArray info = new JSONArray();
            int total = 0;
            for (JSONObject b : each(st.list("banjis"))) {
                int sc = 0;
                for (JSONObject c : each(st.list("students"))) {
                    if (b.getString("id").equals(c.getString("banjiId")) && firstCheckIn(st, c, date + " 00:00:00", date + " 23:59:59", windows) != null) sc++;
                }
                total += sc;
                info.put(new JSONObject().put("id", b.getString("id")).put("name", st.shownName(b)).put("sc", sc));
            }
            return new JSONObject().put("studentTotal", total).put("checkInfo", info);
        });
        // One class's children with a check-in from stDate to edDate (the first one's time) and those without.
        teacher.put("queryCheckStatCount", r -> {
            Session s = teacherSession(st, r);
            JSONObject banji = st.byId("banjis", r.get("banjiId"));
            JSONObject me = st.byId("teachers", s.userId);
            if (!"1".equals(me.optString("role")) && !MessageServices.has(me.optJSONArray("mbanji"), banji.getString("id"))
                    && !MessageServices.has(me.optJSONArray("nbanji"), banji.getString("id"))) {
                throw new ServiceError(100013, "您不是该班级的老师");
            }
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            in.setLenient(false);
            String from, to;
            try {
                from = new SimpleDateFormat(TIME).format(in.parse(r.get("stDate")));
                to = new SimpleDateFormat(TIME).format(in.parse(r.get("edDate")));
            } catch (java.text.ParseException e) {
                throw new ServiceError(100012, "时间格式不正确");
            }
            if (from.compareTo(to) > 0 || !from.substring(0, 10).equals(to.substring(0, 10))) throw new ServiceError(100012, "时间格式不正确");
            List<int[]> windows = windows(st, from.substring(0, 10));
            JSONArray inStudents = new JSONArray(), notIn = new JSONArray();
            for (JSONObject c : each(st.list("students"))) {
                if (!banji.getString("id").equals(c.getString("banjiId"))) continue;
                String time = firstCheckIn(st, c, from, to, windows);
                if (time != null) {
                    inStudents.put(new JSONObject().put("name", c.getString("name")).put("time", time.substring(11, 16)));
                } else {
                    notIn.put(new JSONObject().put("name", c.getString("name")));
                }
            }
            return new JSONObject().put("inStudents", inStudents).put("notInStudents", notIn);
        });
    }

    /**
     * Puts an admin's service; when a service of that name was registered before (the teachers' own, e.g. the
     * teachers' notice box), a teacher who is not an admin gets that one.
     */
    private static void forAdmin(Store st, Map<String, Service> teacher, String name, Service service) {
        Service teachers = teacher.get(name);
        teacher.put(name, r -> teachers == null || isAdmin(st, teacherSession(st, r)) ? service.call(r) : teachers.call(r));
    }

    private static JSONObject notice(Session s, int type, JSONArray children, String content) throws Exception {
        return new JSONObject().put("fromType", 3).put("fromId", s.userId).put("type", type).put("studentIds", children)
                .put("teacherIds", new JSONArray()).put("content", content)
                .put("time", new SimpleDateFormat(TIME).format(new Date())).put("pics", new JSONArray())
                .put("readBy", new JSONArray()).put("deletedBy", new JSONArray());
    }

    /** The admin's own notices of this type in "messages". */
    private static List<JSONObject> sent(Store st, Session s, int type) throws Exception {
        List<JSONObject> box = new ArrayList<>();
        for (JSONObject m : each(st.list("messages"))) {
            if (m.optInt("fromType") == 3 && m.optInt("type") == type && s.userId.equals(m.optString("fromId"))) box.add(m);
        }
        return box;
    }

    /** Removes the admin's notices msgids (comma-joined) of this type: a withdrawn notice leaves every box. */
    private static JSONObject withdraw(Store st, Req r, int type) throws Exception {
        List<JSONObject> mine = sent(st, admin(st, r), type);
        String[] ids = r.get("msgids").split(",");
        for (String id : ids) {
            boolean found = false;
            for (JSONObject m : mine) found |= m.getString("id").equals(id);
            if (!found) throw new ServiceError(100015, "数据不存在");
        }
        for (String id : ids) st.remove("messages", id);
        return new JSONObject();
    }

    /**
     * A page by time: "last" 0 the newest "count", last &gt; 0 the "count" before that time (newest first), last &lt; 0
     * the "count" after time -last (oldest first, as the app puts each at the top).
     */
    private static List<JSONObject> page(List<JSONObject> box, Req r) {
        long last = Long.parseLong(r.opt("last", "0"));
        int count = Integer.parseInt(r.opt("count", "10"));
        box.sort(Comparator.comparingLong(MessageServices::ms).thenComparingLong(m -> Long.parseLong(m.optString("id"))));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < box.size() && out.size() < count; i++) {
            JSONObject m = box.get(last < 0 ? i : box.size() - 1 - i);
            if (last < 0 ? MessageServices.ms(m) > -last : last == 0 || MessageServices.ms(m) < last) out.add(m);
        }
        return out;
    }

    private static JSONObject item(JSONObject m) throws Exception {
        return new JSONObject().put("msgid", m.getString("id")).put("time", MessageServices.ms(m))
                .put("content", m.getString("content")).put("timeshow", m.getString("time").substring(5, 16));
    }

    /** The ids of the classes a class notice went to: its banjiIds, or else the classes of its children. */
    private static java.util.Set<String> classes(Store st, JSONObject m) throws Exception {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        JSONArray banjis = m.optJSONArray("banjiIds");
        for (int i = 0; banjis != null && i < banjis.length(); i++) ids.add(banjis.getString(i));
        JSONArray children = m.getJSONArray("studentIds");
        for (int i = 0; banjis == null && i < children.length(); i++) {
            JSONObject c = st.find("students", "id", children.getString(i));
            if (c != null) ids.add(c.getString("banjiId"));
        }
        return ids;
    }

    /** How many parents of the children the notice went to read it. */
    private static int readers(Store st, JSONObject m) throws Exception {
        int n = 0;
        for (JSONObject p : each(st.list("parents"))) if (isParentOf(p, m) && MessageServices.has(m.optJSONArray("readBy"), p.getString("id"))) n++;
        return n;
    }

    /** How many parents the notice went to. */
    private static int parents(Store st, JSONObject m) throws Exception {
        int n = 0;
        for (JSONObject p : each(st.list("parents"))) if (isParentOf(p, m)) n++;
        return n;
    }

    private static boolean isParentOf(JSONObject p, JSONObject m) throws Exception {
        JSONArray children = p.optJSONArray("students");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (MessageServices.has(m.optJSONArray("studentIds"), children.getString(i))) return true;
        }
        return false;
    }

    /** The attendance windows [start, end] (minutes since midnight) of the date's weekday. */
    private static List<int[]> windows(Store st, String date) throws Exception {
        java.time.LocalDate day;
        try {
            day = java.time.LocalDate.parse(date);
        } catch (java.time.format.DateTimeParseException e) {
            throw new ServiceError(100012, "日期格式不正确");
        }
        String[] entries = st.obj("wifiAttence").getString("timeRange").split("##", -1)[0].split(",");
        int d = day.getDayOfWeek().getValue() % 7;
        List<int[]> windows = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            String[] se = entries[d * 3 + row].trim().split("-");
            int s = Integer.parseInt(se[0].trim()), e = Integer.parseInt(se[1].trim());
            if (s != 0 || e != 0) windows.add(new int[] {s, e});
        }
        return windows;
    }

    /** The time of the child's first check-in from..to ("yyyy-MM-dd HH:mm:ss") inside one of the windows, or null. */
    private static String firstCheckIn(Store st, JSONObject child, String from, String to, List<int[]> windows) throws Exception {
        String first = null;
        for (JSONObject c : each(st.list("wifiCheckIns"))) {
            String t = c.getString("time");
            if (!child.getString("id").equals(c.getString("studentId")) || t.compareTo(from) < 0 || t.compareTo(to) > 0) continue;
            int min = Integer.parseInt(t.substring(11, 13)) * 60 + Integer.parseInt(t.substring(14, 16));
            for (int[] w : windows) {
                if (min >= w[0] && min <= w[1] && (first == null || t.compareTo(first) < 0)) first = t;
            }
        }
        return first;
    }

    private static int indexId(JSONObject n) {
        return Integer.parseInt(n.optString("id"));
    }

    // ---- who may call ----

    private static Session teacherSession(Store st, Req r) {
        Session s = st.session(r);
        if (!s.teacher) throw new ServiceError(100012, "非法访问");
        return s;
    }

    private static boolean isAdmin(Store st, Session s) {
        return "1".equals(st.byId("teachers", s.userId).optString("role"));
    }

    private static Session admin(Store st, Req r) {
        Session s = teacherSession(st, r);
        if (!isAdmin(st, s)) throw new ServiceError(100013, "操作失败，您不是管理员");
        return s;
    }

    /** The trimmed parameter; refuses it empty with this message. */
    private static String need(Req r, String name, String emptyMsg) {
        String v = r.get(name).trim();
        if (v.isEmpty()) throw new ServiceError(100012, emptyMsg);
        return v;
    }

    /** The objects of a JSON array, as a list (a copy: the loop may remove from the array). */
    private static List<JSONObject> each(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }
}
