package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school admin's manage-centre services (grades, courses, classes, teachers, Wi-Fi hotspots and attendance
 * times, the students' watch settings and positions) of the school server stand-in (stubs/server), on the teacher map.
 * Seed: stubs/server/seed/manage.json.
 *
 * <p>State they read and change:
 * <ul>
 * <li>"grades" {id, name}, "courses" {id, name}, "banjis" {id, name, gradeId, year, headTeacherId,
 *   courseTeachers [{courseId, teacherId}]}, "teachers" {id, code (= loginName), password (plain), name, role ("1"
 *   admin), mbanji (ids of the classes they head), nbanji (ids of the other classes they teach), hasWifiCheck, and
 *   no, mobile, tel, nationality, email, address, sex}: the lists of seed.json. A class's change rewrites its id in
 *   every teacher's mbanji / nbanji, so the teacher login shows it. A class's name is its own ("（1）班"), as the form
 *   sends it; a service that answers one name for a class puts its grade's in front (Store.shownName).
 * <li>"schoolWifi" {wifiStartName, wifiMidName}: the prefix of every hotspot's SSID; "schoolWifiSets" {id, wifiName
 *   (the SSID's suffix), wifiDes, remark, isAttence, isAlarm}: exactly one of isAttence ("1": Wi-Fi attendance) and
 *   isAlarm ("1": electronic fence) is "1".
 * <li>"wifiAttence" {timeRange}: the school's Wi-Fi attendance windows, read by queryWifiAttenceTimeRange (the
 *   teacher's and the admin's attendance screens). timeRange is
 *   {@code "s-e,s-e,...(21 entries)##f1,f2,f3,"}: entry day*3+row (day 0 = Sunday .. 6 = Saturday, row 0..2 = the
 *   three windows), s and e minutes since midnight ("420-480" is 7:00-8:00), "0-0" none; after "##" the on/off
 *   switches (1/0) of the three windows, each followed by a comma. Saved normalised (no spaces) from
 *   updateWifiAttenceTimeRange.
 * <li>"phonesets" {id, totype (2 whole school, 1 one class), toid (class id, "" for the school), enabled (1/0),
 *   studyforbiddenkey (1/0), schooltimerange (56 "HH:mm-HH:mm", 8 lessons a day, Sunday first), schoolhometimerange
 *   (6 "HH:mm-HH:mm"), autotrunoffon ("open,type,HH:mm" groups joined by "|", type 0 power on, 1 power off)};
 *   "phoneSetSync" {issync}: true from syncPhoneSet (pushing to the watches) until the settings change again.
 * <li>"terminals"' position {lat, lng, isGps, addr, positionTime}: a student's watch position (queryPosition).
 * </ul>
 * changePasswd here is the teachers' one (the admin's and the teacher's my-info screens); queryAllBanji serves both the
 * position lookup's class list and the class-notice chooser (all classes, {id, name}).
 */
final class ManageServices {
    private ManageServices() {}

    static void register(Store st, Map<String, Service> teacher) {
        teacher.put("changePasswd", r -> {
            Session s = teacherSession(st, r);
            JSONObject t = st.byId("teachers", s.userId);
            if (!t.getString("password").equals(r.get("loginPwd"))) throw new ServiceError(100008, "旧密码错误");
            t.put("password", need(r, "newPwd", "请输入新密码"));
            st.signOutAll(true, s.userId);
            return new JSONObject().put("token", st.signIn(st.newSession(true, s.userId)));
        });

        // ---- grades ----
        teacher.put("queryGrades", r -> {
            admin(st, r);
            JSONArray a = new JSONArray();
            for (JSONObject g : each(st.list("grades"))) a.put(new JSONObject().put("id", g.getString("id")).put("name", g.getString("name")));
            return new JSONObject().put("grades", a);
        });
        teacher.put("addGrade", r -> {
            admin(st, r);
            String name = unique(st, "grades", null, need(r, "name", "请输入年级名称"), "年级名称已存在");
            st.add("grades", new JSONObject().put("name", name));
            return new JSONObject();
        });
        teacher.put("editGrade", r -> {
            admin(st, r);
            JSONObject g = st.byId("grades", r.get("id"));
            g.put("name", unique(st, "grades", g, need(r, "name", "请输入年级名称"), "年级名称已存在"));
            return new JSONObject();
        });
        teacher.put("deleteGrade", r -> {
            admin(st, r);
            st.byId("grades", r.get("id"));
            if (st.find("banjis", "gradeId", r.get("id")) != null) throw new ServiceError(100012, "该年级下还有班级，不能删除");
            st.remove("grades", r.get("id"));
            return new JSONObject();
        });

        // ---- courses ----
        teacher.put("queryCourses", r -> {
            admin(st, r);
            JSONArray a = new JSONArray();
            for (JSONObject c : each(st.list("courses"))) a.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
            return new JSONObject().put("courses", a);
        });
        teacher.put("addCourse", r -> {
            admin(st, r);
            st.add("courses", new JSONObject().put("name", unique(st, "courses", null, need(r, "name", "请输入课程名称"), "课程名称已存在")));
            return new JSONObject();
        });
        teacher.put("editCourse", r -> {
            admin(st, r);
            JSONObject c = st.byId("courses", r.get("id"));
            c.put("name", unique(st, "courses", c, need(r, "name", "请输入课程名称"), "课程名称已存在"));
            return new JSONObject();
        });
        teacher.put("deleteCourse", r -> {
            admin(st, r);
            st.byId("courses", r.get("id"));
            for (JSONObject b : each(st.list("banjis"))) {
                for (JSONObject ct : each(b.getJSONArray("courseTeachers"))) {
                    if (ct.getString("courseId").equals(r.get("id"))) throw new ServiceError(100012, "该课程已安排给班级，不能删除");
                }
            }
            st.remove("courses", r.get("id"));
            return new JSONObject();
        });

        // ---- classes ----
        teacher.put("queryBanjis", r -> {
            admin(st, r);
            JSONArray a = new JSONArray();
            for (JSONObject b : each(st.list("banjis"))) {
                a.put(new JSONObject().put("id", b.getString("id")).put("name", b.getString("name"))
                        .put("gradeName", st.byId("grades", b.getString("gradeId")).getString("name")));
            }
            return new JSONObject().put("banjis", a);
        });
        teacher.put("queryBanjiInfoForAdd", r -> {
            admin(st, r);
            return banjiChoices(st);
        });
        teacher.put("queryBanjiInfoForEdit", r -> {
            admin(st, r);
            JSONObject b = st.byId("banjis", r.get("id"));
            return banjiChoices(st).put("name", b.getString("name")).put("gradeId", b.getString("gradeId"))
                    .put("ruXueNianFen", b.getString("year")).put("leaderTeacherId", b.getString("headTeacherId"))
                    .put("courseTeachers", b.getJSONArray("courseTeachers"));
        });
        teacher.put("addBanji", r -> {
            admin(st, r);
            JSONObject b = st.add("banjis", fillBanji(st, r, null, new JSONObject()));
            linkTeachers(st, b.getString("id"), b);
            return new JSONObject();
        });
        // The edit screen sends every course row it shows, and none when all were removed.
        teacher.put("editBanji", r -> {
            admin(st, r);
            JSONObject b = st.byId("banjis", r.get("id"));
            fillBanji(st, r, b, b);
            linkTeachers(st, b.getString("id"), b);
            return new JSONObject();
        });
        teacher.put("deleteBanji", r -> {
            admin(st, r);
            String id = r.get("id");
            st.byId("banjis", id);
            if (st.find("students", "banjiId", id) != null) throw new ServiceError(100012, "该班级还有学生，不能删除");
            st.remove("banjis", id);
            linkTeachers(st, id, null);
            for (JSONObject p : each(st.list("phonesets"))) {
                if (p.getInt("totype") != 2 && id.equals(p.getString("toid"))) st.remove("phonesets", p.getString("id"));
            }
            return new JSONObject();
        });
        teacher.put("queryAllBanji", r -> {
            admin(st, r);
            return new JSONObject().put("banjis", idNames(st, "banjis", "id", "name"));
        });

        // ---- teachers ----
        teacher.put("queryTeachers", r -> {
            admin(st, r);
            JSONArray a = new JSONArray();
            for (JSONObject t : each(st.list("teachers"))) {
                a.put(new JSONObject().put("id", t.getString("id")).put("name", t.getString("name")).put("mobile", t.optString("mobile")));
            }
            return new JSONObject().put("teachers", a);
        });
        teacher.put("queryTeacherInfo", r -> {
            admin(st, r);
            JSONObject t = st.byId("teachers", r.get("id"));
            return new JSONObject().put("loginName", t.getString("code")).put("loginPwd", t.getString("password"))
                    .put("roleName", "1".equals(t.getString("role")) ? "管理员" : "教师").put("name", t.getString("name"))
                    .put("no", t.optString("no")).put("mobile", t.optString("mobile")).put("tel", t.optString("tel"))
                    .put("nationality", t.optString("nationality")).put("email", t.optString("email"))
                    .put("address", t.optString("address")).put("sex", t.optInt("sex", 1));
        });
        teacher.put("addTeacher", r -> {
            admin(st, r);
            JSONObject t = new JSONObject().put("role", "0").put("mbanji", new JSONArray()).put("nbanji", new JSONArray())
                    .put("hasWifiCheck", false);
            st.add("teachers", fillTeacher(st, r, null, t));
            return new JSONObject();
        });
        teacher.put("editTeacher", r -> {
            admin(st, r);
            JSONObject t = st.byId("teachers", r.get("id"));
            String oldPassword = t.getString("password");
            fillTeacher(st, r, t, t);
            if (!oldPassword.equals(t.getString("password"))) st.signOutAll(true, t.getString("id"));
            return new JSONObject();
        });
        teacher.put("deleteTeacher", r -> {
            Session s = admin(st, r);
            JSONObject t = st.byId("teachers", r.get("id"));
            if (s.userId.equals(r.get("id"))) throw new ServiceError(100012, "不能删除自己");
            if (t.getJSONArray("mbanji").length() > 0 || t.getJSONArray("nbanji").length() > 0) {
                throw new ServiceError(100012, "该教师是班主任或任课老师，不能删除");
            }
            st.remove("teachers", r.get("id"));
            st.signOutAll(true, r.get("id"));
            return new JSONObject();
        });

        // ---- Wi-Fi hotspots ----
        teacher.put("querySchoolWifiSets", r -> {
            admin(st, r);
            JSONArray a = new JSONArray();
            for (JSONObject w : each(st.list("schoolWifiSets"))) a.put(new JSONObject(w.toString()));
            JSONObject names = st.obj("schoolWifi");
            return new JSONObject().put("schoolWifiSet", a).put("wifiStartName", names.getString("wifiStartName"))
                    .put("wifiMidName", names.getString("wifiMidName"));
        });
        teacher.put("createSchoolWifiSet", r -> {
            admin(st, r);
            st.add("schoolWifiSets", fillWifi(st, r, null, new JSONObject()));
            return new JSONObject();
        });
        teacher.put("updateSchoolWifiSet", r -> {
            admin(st, r);
            JSONObject w = st.byId("schoolWifiSets", r.get("id"));
            fillWifi(st, r, w, w);
            return new JSONObject();
        });
        teacher.put("deleteSchoolWifiSet", r -> {
            admin(st, r);
            st.byId("schoolWifiSets", r.get("id"));
            st.remove("schoolWifiSets", r.get("id"));
            return new JSONObject();
        });

        // ---- Wi-Fi attendance windows ----
        teacher.put("queryWifiAttenceTimeRange", r -> {
            teacherSession(st, r);
            return new JSONObject().put("wifiAttenceTimeRange", st.obj("wifiAttence").getString("timeRange"));
        });
        teacher.put("updateWifiAttenceTimeRange", r -> {
            admin(st, r);
            String[] parts = r.get("wifiAttenceTimeRange").split("##", -1);
            String[] entries = parts[0].split(",");
            String[] flags = parts.length == 2 ? parts[1].split(",") : new String[0];
            if (entries.length != 21 || flags.length != 3) throw new ServiceError(100012, "考勤时间格式不正确");
            StringBuilder range = new StringBuilder();
            for (String e : entries) {
                String[] se = e.trim().split("-");
                if (se.length != 2 || minutes(se[0]) > minutes(se[1])) throw new ServiceError(100012, "考勤时间格式不正确");
                int start = minutes(se[0]), end = minutes(se[1]);
                range.append(range.length() > 0 ? "," : "").append(start).append('-').append(end);
            }
            range.append("##");
            for (String f : flags) {
                if (!f.trim().matches("[01]")) throw new ServiceError(100012, "考勤时间格式不正确");
                range.append(f.trim()).append(',');
            }
            st.obj("wifiAttence").put("timeRange", range.toString());
            return new JSONObject();
        });

        // ---- students' watch settings ----
        teacher.put("queryPhoneSet", r -> {
            admin(st, r);
            JSONArray sets = new JSONArray();
            for (JSONObject p : each(st.list("phonesets"))) {
                sets.put(new JSONObject().put("id", Integer.parseInt(p.getString("id"))).put("enabled", p.getInt("enabled"))
                        .put("totype", p.getInt("totype")).put("toid", p.getString("toid")));
            }
            return new JSONObject().put("banjis", idNames(st, "banjis", "id", "name")).put("phonesets", sets)
                    .put("issync", st.obj("phoneSetSync").getBoolean("issync"));
        });
        teacher.put("findPhoneSet", r -> {
            admin(st, r);
            JSONObject p = st.byId("phonesets", r.get("id"));
            return new JSONObject().put("studyforbiddenkey", p.getInt("studyforbiddenkey"))
                    .put("schooltimerange", p.getString("schooltimerange")).put("schoolhometimerange", p.getString("schoolhometimerange"))
                    .put("autotrunoffon", p.getString("autotrunoffon"));
        });
        teacher.put("addPhoneSet", r -> {
            admin(st, r);
            String to = r.get("toId");
            if (!to.isEmpty()) st.byId("banjis", to);
            for (JSONObject p : each(st.list("phonesets"))) {
                if (to.equals(p.getString("toid"))) throw new ServiceError(100017, to.isEmpty() ? "全校已有设置" : "该班级已有设置");
            }
            JSONObject p = new JSONObject().put("totype", to.isEmpty() ? 2 : 1).put("toid", to).put("enabled", 1);
            st.add("phonesets", fillPhoneSet(st, r, p));
            return new JSONObject();
        });
        teacher.put("editPhoneSet", r -> {
            admin(st, r);
            fillPhoneSet(st, r, st.byId("phonesets", r.get("id")));
            return new JSONObject();
        });
        teacher.put("enablePhoneSet", r -> {
            admin(st, r);
            JSONObject p = st.byId("phonesets", r.get("id"));
            if (!r.get("enabled").matches("[01]")) throw new ServiceError(100012, "非法访问");
            p.put("enabled", Integer.parseInt(r.get("enabled")));
            st.obj("phoneSetSync").put("issync", false);
            return new JSONObject();
        });
        teacher.put("syncPhoneSet", r -> {
            admin(st, r);
            if (st.list("phonesets").length() == 0) throw new ServiceError(100015, "还未进行设置");
            st.obj("phoneSetSync").put("issync", true);
            return new JSONObject();
        });

        // ---- students' positions ----
        teacher.put("queryStudentsByBanji", r -> {
            admin(st, r);
            String banjiId = st.byId("banjis", r.get("banjiId")).getString("id");
            JSONArray a = new JSONArray();
            for (JSONObject s : each(st.list("students"))) {
                if (!banjiId.equals(s.getString("banjiId"))) continue;
                JSONObject parent = parentOf(st, s.getString("id"));
                a.put(new JSONObject().put("id", s.getString("id"))
                        .put("parentName", parent == null ? "" : parent.getString("name"))
                        .put("parentPhone", parent == null ? "" : parent.getString("code"))
                        .put("hasTerminal", st.find("terminals", "id", s.optString("terminalId")) != null));
            }
            return new JSONObject().put("students", a);
        });
        teacher.put("queryPosition", r -> {
            admin(st, r);
            JSONObject s = st.byId("students", r.get("id"));
            JSONObject t = st.find("terminals", "id", s.optString("terminalId"));
            if (t == null) throw new ServiceError(100015, "该学生还未绑定设备");
            JSONObject p = t.optJSONObject("position");
            if (p == null) return new JSONObject();
            int kind = p.optInt("isGps");
            String fix = kind == 1 ? "GPS定位" : kind == 8 ? "WIFI定位" : "基站定位";
            return new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng"))
                    .put("html", "<b>" + s.getString("name") + "</b><br/>" + p.optString("addr") + "<br/>"
                            + p.optString("positionTime") + "　" + fix);
        });
    }

    // ---- who may call ----

    private static Session teacherSession(Store st, Req r) {
        Session s = st.session(r);
        if (!s.teacher) throw new ServiceError(100012, "非法访问");
        return s;
    }

    private static Session admin(Store st, Req r) {
        Session s = teacherSession(st, r);
        if (!"1".equals(st.byId("teachers", s.userId).optString("role"))) throw new ServiceError(100013, "操作失败，您不是管理员");
        return s;
    }

    // ---- records from the forms ----

    /** The trimmed parameter; refuses it empty with this message. */
    private static String need(Req r, String name, String emptyMsg) {
        String v = r.get(name).trim();
        if (v.isEmpty()) throw new ServiceError(100012, emptyMsg);
        return v;
    }

    /** The name, refused when another record of the list (not self) has it. */
    private static String unique(Store st, String list, JSONObject self, String name, String takenMsg) {
        JSONObject other = st.find(list, "name", name);
        if (other != null && other != self) throw new ServiceError(100017, takenMsg);
        return name;
    }

    private static JSONObject fillBanji(Store st, Req r, JSONObject self, JSONObject b) throws Exception {
        String gradeId = st.byId("grades", r.get("gradeId")).getString("id");
        String name = need(r, "name", "请输入班级名称");
        for (JSONObject other : each(st.list("banjis"))) {
            if (other != self && gradeId.equals(other.getString("gradeId")) && name.equals(other.getString("name"))) {
                throw new ServiceError(100017, "班级名称已存在");
            }
        }
        if (!r.get("ruXueNianFen").matches("\\d{4}")) throw new ServiceError(100012, "请选择入学年份");
        String head = st.byId("teachers", r.get("leaderTeacherId")).getString("id");
        JSONArray rows = new JSONArray(r.opt("courseTeachers", "[]"));
        JSONArray cts = new JSONArray();
        for (JSONObject row : each(rows)) {
            String courseId = row.getString("courseId"), teacherId = row.getString("teacherId");
            if ("0".equals(courseId) || "0".equals(teacherId)) throw new ServiceError(100012, "请选择任课科目和老师");
            st.byId("courses", courseId);
            st.byId("teachers", teacherId);
            cts.put(new JSONObject().put("courseId", courseId).put("teacherId", teacherId));
        }
        return b.put("name", name).put("gradeId", gradeId).put("year", r.get("ruXueNianFen")).put("headTeacherId", head)
                .put("courseTeachers", cts);
    }

    /** Puts the class's id into its head teacher's mbanji and its other teachers' nbanji, and out of everyone else's. */
    private static void linkTeachers(Store st, String banjiId, JSONObject b) throws Exception {
        for (JSONObject t : each(st.list("teachers"))) {
            drop(t.getJSONArray("mbanji"), banjiId);
            drop(t.getJSONArray("nbanji"), banjiId);
        }
        if (b == null) return;
        st.byId("teachers", b.getString("headTeacherId")).getJSONArray("mbanji").put(banjiId);
        for (JSONObject ct : each(b.getJSONArray("courseTeachers"))) {
            JSONObject t = st.byId("teachers", ct.getString("teacherId"));
            if (!has(t.getJSONArray("mbanji"), banjiId) && !has(t.getJSONArray("nbanji"), banjiId)) t.getJSONArray("nbanji").put(banjiId);
        }
    }

    private static JSONObject banjiChoices(Store st) throws Exception {
        return new JSONObject().put("courses", idNames(st, "courses", "id", "courseName"))
                .put("teachers", idNames(st, "teachers", "id", "teacherName"))
                .put("grades", idNames(st, "grades", "id", "gradeName"));
    }

    private static JSONObject fillTeacher(Store st, Req r, JSONObject self, JSONObject t) throws Exception {
        String loginName = need(r, "loginName", "请输入用户名");
        JSONObject other = st.find("teachers", "code", loginName);
        if (other != null && other != self) throw new ServiceError(100017, "用户名已存在");
        String mobile = r.get("mobile").trim();
        if (!mobile.isEmpty() && !mobile.matches("[1][358]\\d{9}")) throw new ServiceError(100012, "请输入有效的11位手机号码");
        t.put("code", loginName).put("password", need(r, "loginPwd", "请输入密码")).put("name", need(r, "name", "请输入姓名"))
                .put("sex", "1".equals(r.get("sex")) ? 1 : 2).put("mobile", mobile);
        for (String f : new String[] {"no", "tel", "nationality", "email", "address"}) t.put(f, r.get(f).trim());
        return t;
    }

    private static JSONObject fillWifi(Store st, Req r, JSONObject self, JSONObject w) throws Exception {
        String name = need(r, "wifiName", "请输入WIFI名称");
        JSONObject other = st.find("schoolWifiSets", "wifiName", name);
        if (other != null && other != self) throw new ServiceError(100017, "WIFI名称已存在");
        String attence = r.get("isAttence"), alarm = r.get("isAlarm");
        if (!(("1".equals(attence) && "0".equals(alarm)) || ("0".equals(attence) && "1".equals(alarm)))) {
            throw new ServiceError(100012, "请选择WIFI考勤或电子围栏");
        }
        return w.put("wifiName", name).put("wifiDes", need(r, "wifiDes", "请输入WIFI地址")).put("remark", r.get("remark").trim())
                .put("isAttence", attence).put("isAlarm", alarm);
    }

    private static JSONObject fillPhoneSet(Store st, Req r, JSONObject p) throws Exception {
        String lessons = r.get("schoolTimeRange"), home = r.get("schoolHomeTimeRange"), power = r.get("autoTrunOffOn");
        if (!ranges(lessons, 56) || !ranges(home, 6) || !power.matches("[01],[01],\\d\\d:\\d\\d(\\|[01],[01],\\d\\d:\\d\\d){3}")
                || !r.get("studyForbiddenKey").matches("[01]")) {
            throw new ServiceError(100012, "设置格式不正确");
        }
        st.obj("phoneSetSync").put("issync", false);
        return p.put("studyforbiddenkey", Integer.parseInt(r.get("studyForbiddenKey"))).put("schooltimerange", lessons)
                .put("schoolhometimerange", home).put("autotrunoffon", power);
    }

    /** n comma-joined "HH:mm-HH:mm". */
    private static boolean ranges(String s, int n) {
        return s.matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d(,\\d\\d:\\d\\d-\\d\\d:\\d\\d){" + (n - 1) + "}");
    }

    /** Minutes since midnight, 0..1440; refuses anything else. */
    private static int minutes(String s) {
        try {
            int m = Integer.parseInt(s.trim());
            if (m >= 0 && m <= 1440) return m;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new ServiceError(100012, "考勤时间格式不正确");
    }

    // ---- small helpers ----

    private static JSONObject parentOf(Store st, String studentId) {
        for (JSONObject p : each(st.list("parents"))) {
            if (has(p.optJSONArray("students"), studentId)) return p;
        }
        return null;
    }

    /** [{idKey: id, nameKey: name as shown (a class's after its grade's)}] of a list. */
    private static JSONArray idNames(Store st, String list, String idKey, String nameKey) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : each(st.list(list))) a.put(new JSONObject().put(idKey, o.getString("id")).put(nameKey, st.shownName(o)));
        return a;
    }

    /** The objects of a JSON array, as a list (a copy: the loop may remove from the array). */
    private static java.util.List<JSONObject> each(JSONArray a) {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (v.equals(a.optString(i))) return true;
        }
        return false;
    }

    private static void drop(JSONArray a, String v) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (v.equals(a.optString(i))) a.remove(i);
        }
    }
}
