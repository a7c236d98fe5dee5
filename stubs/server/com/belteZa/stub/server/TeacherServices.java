package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.text.SimpleDateFormat;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The services of /app/teacher/teacher.app of the school server stand-in (stubs/server): the teacher's login, the
 * contacts (the students of the teacher's classes with their parents), the Wi-Fi check-in hotspot of a class.
 * Seed: stubs/server/seed/teacher.json. The teacher's password change is ManageServices' changePasswd (both
 * my-info screens).
 *
 * <p>State they read and change: "students" {id, name, banjiId, number, sex ("1" boy, "2" girl), birthday
 * (yyyy-MM-dd or "")} and "parents" {id, code (= the parent's phone), name, students}: a student's parent is the
 * parent whose students hold the id. "wifiCheckSets" {id, banjiId, name, macAddr, startTime, endTime ("yyyy-MM-dd
 * HH:mm")}: one hotspot a class, set by a teacher of the class.
 */
final class TeacherServices {
    private TeacherServices() {}

    static void register(Store st, Map<String, Service> m) {
        m.put("login", r -> {
            JSONObject teacher = st.find("teachers", "code", r.get("loginName"));
            if (teacher == null) throw new ServiceError(100001, "用户名不存在");
            if (!Store.md5(teacher.getString("password")).equals(r.get("loginPwd"))) {
                throw new ServiceError(100002, "密码错误");
            }
            return teacherInfo(st, teacher, st.signIn(st.newSession(true, teacher.getString("id"))));
        });

        m.put("verifyLogin", r -> {
            Session s = st.session(r);
            return teacherInfo(st, st.byId("teachers", s.userId), r.get("token"));
        });

        // ---- contacts ----
        // The students of the asked classes that the teacher teaches, each with the parent's name and phone.
        m.put("queryStudents", r -> {
            JSONObject t = teacherOf(st, r);
            JSONArray students = new JSONArray();
            for (String banjiId : r.get("banjiIds").split(",")) {
                if (!teaches(t, banjiId)) continue;
                JSONArray all = st.list("students");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    if (!banjiId.equals(c.optString("banjiId"))) continue;
                    JSONObject p = parentOf(st, c.getString("id"));
                    students.put(new JSONObject().put("id", c.getString("id"))
                            .put("parentName", p == null ? "" : p.getString("name"))
                            .put("parentPhone", p == null ? "" : p.getString("code")));
                }
            }
            return new JSONObject().put("students", students);
        });

        // A new student of a class the teacher heads, with the parent (a known phone gets the child added).
        m.put("addStudent", r -> {
            JSONObject t = teacherOf(st, r);
            if (!ParentServices.contains(t.getJSONArray("mbanji"), r.get("banjiId"))) {
                throw new ServiceError(100012, "您不是该班班主任");
            }
            String phone = phone(r);
            JSONObject c = fillStudent(r, new JSONObject().put("banjiId", r.get("banjiId")).put("headPic", "1")
                    .put("customHeadPic", "").put("terminalId", ""));
            JSONObject p = st.find("parents", "code", phone);
            st.add("students", c);
            if (p == null) {
                p = st.add("parents", new JSONObject().put("code", phone).put("password", "").put("name", "")
                        .put("students", new JSONArray()).put("pts", new JSONArray()));
            }
            if (!r.get("parentName").trim().isEmpty()) p.put("name", r.get("parentName").trim());
            p.getJSONArray("students").put(c.getString("id"));
            return new JSONObject().put("id", c.getString("id")).put("parentName", p.getString("name"))
                    .put("parentPhone", p.getString("code"));
        });

        // One student of the teacher's classes; a student that is gone answers without id.
        m.put("queryStudent", r -> {
            JSONObject t = teacherOf(st, r);
            JSONObject c = st.find("students", "id", r.get("id"));
            if (c == null) return new JSONObject();
            if (!teaches(t, c.getString("banjiId"))) throw new ServiceError(100012, "非法访问");
            JSONObject p = parentOf(st, c.getString("id"));
            return new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("banjiId", c.getString("banjiId")).put("number", c.getString("number"))
                    .put("gender", "1".equals(c.optString("sex")) ? 1 : 2).put("birthday", c.optString("birthday"))
                    .put("parentName", p == null ? "" : p.getString("name"))
                    .put("parentPhone", p == null ? "" : p.getString("code"));
        });

        // The head teacher changes a student of the class and the parent's name and phone.
        m.put("editStudent", r -> {
            JSONObject c = headTeachersStudent(st, r);
            String phone = phone(r);
            JSONObject p = parentOf(st, c.getString("id"));
            JSONObject other = st.find("parents", "code", phone);
            if (other != null && other != p) throw new ServiceError(100017, "该手机号已是其他家长的账号");
            fillStudent(r, c);
            if (p == null) {
                p = st.add("parents", new JSONObject().put("password", "").put("students", new JSONArray().put(c.getString("id")))
                        .put("pts", new JSONArray()));
            }
            p.put("code", phone).put("name", r.get("parentName").trim());
            return new JSONObject();
        });

        m.put("deleteStudent", r -> {
            JSONObject c = headTeachersStudent(st, r);
            JSONObject p = parentOf(st, c.getString("id"));
            if (p != null) {
                JSONArray children = p.getJSONArray("students");
                for (int i = children.length() - 1; i >= 0; i--) {
                    if (c.getString("id").equals(children.getString(i))) children.remove(i);
                }
            }
            st.remove("students", c.getString("id"));
            return new JSONObject();
        });

        // ---- the Wi-Fi check-in hotspot of a class ----
        m.put("queryWifiCheckSet", r -> {
            JSONObject t = teacherOf(st, r);
            if (!teaches(t, r.get("banjiId"))) throw new ServiceError(100012, "非法访问");
            JSONObject w = st.find("wifiCheckSets", "banjiId", r.get("banjiId"));
            if (w == null) return new JSONObject().put("id", "");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            return new JSONObject().put("id", w.getString("id")).put("name", w.getString("name"))
                    .put("macAddr", w.getString("macAddr")).put("startTime", f.parse(w.getString("startTime")).getTime())
                    .put("endTime", f.parse(w.getString("endTime")).getTime());
        });

        m.put("saveAndSyncWifiCheckSet", r -> {
            JSONObject t = teacherOf(st, r);
            String banjiId = r.get("banjiId");
            if (!teaches(t, banjiId)) throw new ServiceError(100012, "非法访问");
            String name = r.get("name").trim(), mac = r.get("macAddr").trim();
            if (name.isEmpty()) throw new ServiceError(100012, "请输入地点名称");
            if (!mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) throw new ServiceError(100012, "请正确输入设备MAC地址");
            String date = r.get("date"), from = r.get("sTime"), to = r.get("eTime");
            if (!date.matches("\\d{4}-\\d\\d-\\d\\d") || !from.matches("\\d\\d:\\d\\d") || !to.matches("\\d\\d:\\d\\d")
                    || from.compareTo(to) >= 0) {
                throw new ServiceError(100012, "考勤时间格式不正确");
            }
            JSONObject w = st.find("wifiCheckSets", "banjiId", banjiId);
            if (w == null) w = st.add("wifiCheckSets", new JSONObject().put("banjiId", banjiId));
            w.put("name", name).put("macAddr", mac).put("startTime", date + " " + from).put("endTime", date + " " + to);
            return new JSONObject();
        });
    }

    /** The calling teacher's record; refuses a parent's token. */
    static JSONObject teacherOf(Store st, SchoolServer.Req r) {
        Session s = st.session(r);
        if (!s.teacher) throw new ServiceError(100012, "非法访问");
        return st.byId("teachers", s.userId);
    }

    /** Whether the class is one the teacher heads or teaches. */
    static boolean teaches(JSONObject teacher, String banjiId) throws Exception {
        return ParentServices.contains(teacher.getJSONArray("mbanji"), banjiId)
                || ParentServices.contains(teacher.getJSONArray("nbanji"), banjiId);
    }

    /** The parent whose children hold the student, or null. */
    static JSONObject parentOf(Store st, String studentId) throws Exception {
        JSONArray parents = st.list("parents");
        for (int i = 0; i < parents.length(); i++) {
            JSONArray children = parents.getJSONObject(i).optJSONArray("students");
            if (children != null && ParentServices.contains(children, studentId)) return parents.getJSONObject(i);
        }
        return null;
    }

    /** The student "id" of a class the calling teacher heads. */
    private static JSONObject headTeachersStudent(Store st, SchoolServer.Req r) throws Exception {
        JSONObject t = teacherOf(st, r);
        JSONObject c = st.byId("students", r.get("id"));
        if (!ParentServices.contains(t.getJSONArray("mbanji"), c.getString("banjiId"))) {
            throw new ServiceError(100012, "您不是该班班主任");
        }
        return c;
    }

    /** The checked parentPhone of the form. */
    private static String phone(SchoolServer.Req r) {
        String phone = r.get("parentPhone").trim();
        if (!phone.matches("[1][3-9]\\d{9}")) throw new ServiceError(100012, "请输入有效的11位手机号码");
        return phone;
    }

    /** The student's fields of the add and edit forms, checked, into the record. */
    private static JSONObject fillStudent(SchoolServer.Req r, JSONObject c) throws Exception {
        String name = r.get("name").trim(), number = r.get("number").trim(), birthday = r.get("birthday");
        if (name.isEmpty()) throw new ServiceError(100012, "请输入学生姓名");
        if (number.isEmpty()) throw new ServiceError(100012, "请输入学生学号");
        if (!birthday.matches("\\d{4}-\\d\\d-\\d\\d")) throw new ServiceError(100012, "请输入学生生日");
        if (!r.get("gender").matches("[12]")) throw new ServiceError(100012, "请选择学生性别");
        return c.put("name", name).put("number", number).put("sex", r.get("gender")).put("birthday", birthday);
    }

    /** The reply of a teacher's login and verifyLogin. */
    static JSONObject teacherInfo(Store st, JSONObject teacher, String token) throws Exception {
        return new JSONObject()
                .put("token", token)
                .put("userId", teacher.getString("id"))
                .put("name", teacher.getString("name"))
                .put("school", st.obj("school").getString("name"))
                .put("role", teacher.getString("role"))
                .put("hasWifiCheck", teacher.optBoolean("hasWifiCheck"))
                .put("mbanji", banjis(st, teacher.getJSONArray("mbanji")))
                .put("nbanji", banjis(st, teacher.getJSONArray("nbanji")));
    }

    /** [{id, name}] of the classes with these ids. */
    static JSONArray banjis(Store st, JSONArray ids) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject b = st.byId("banjis", ids.getString(i));
            a.put(new JSONObject().put("id", b.getString("id")).put("name", st.shownName(b)));
        }
        return a;
    }
}
