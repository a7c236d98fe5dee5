package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** The services of /app/parent/parent.app (and the parents' pages) of the school server stand-in (stubs/server). */
final class ParentServices {
    private ParentServices() {}

    static void register(Store st, Map<String, Service> m) {
        m.put("version", r -> new JSONObject().put("versioninfo", st.obj("version")));

        m.put("login", r -> {
            JSONObject parent = st.find("parents", "code", r.get("loginName"));
            if (parent == null) throw new ServiceError(100001, "用户名不存在");
            if (!parent.getString("password").equals(r.get("loginPwd"))) throw new ServiceError(100002, "密码错误");
            Session s = st.newSession(false, parent.getString("id"));
            JSONArray students = parent.getJSONArray("students");
            if (students.length() > 0) choose(st, s, parent, students.getString(0));
            return menuinfo(st, s, st.signIn(s));
        });

        m.put("verifyLogin", r -> menuinfo(st, st.session(r), r.get("token")));

        m.put("changeStudent", r -> {
            Session s = st.session(r);
            JSONObject parent = st.byId("parents", s.userId);
            if (!contains(parent.getJSONArray("students"), r.get("studentId"))) throw new ServiceError(100012, "非法访问");
            choose(st, s, parent, r.get("studentId"));
            return menuinfo(st, s, r.get("token"));
        });

        m.put("changeTerminal", r -> {
            Session s = st.session(r);
            JSONObject parent = st.byId("parents", s.userId);
            JSONObject pt = pt(parent, "id", r.get("parentsTerminalId"));
            if (pt == null) throw new ServiceError(100012, "非法访问");
            s.parentsTerminalId = pt.getString("id");
            s.studentId = "";
            JSONArray students = parent.getJSONArray("students");
            for (int i = 0; i < students.length(); i++) {
                if (pt.getString("terminalId").equals(st.byId("students", students.getString(i)).optString("terminalId"))) {
                    s.studentId = students.getString(i);
                }
            }
            return menuinfo(st, s, r.get("token"));
        });

        m.put("punchCard", r -> {
            JSONObject school = st.obj("school");
            school.put("punchCards", school.optInt("punchCards") + 1);
            return new JSONObject();
        });

        PhonebookServices.register(st, m);
    }

    /** Makes the child current, with the parent's link to the child's watch. */
    static void choose(Store st, Session s, JSONObject parent, String studentId) throws Exception {
        s.studentId = studentId;
        JSONObject pt = pt(parent, "terminalId", st.byId("students", studentId).optString("terminalId"));
        s.parentsTerminalId = pt == null ? "" : pt.getString("id");
    }

    /** The parent's link (pts entry) whose field has the value, or null. */
    static JSONObject pt(JSONObject parent, String field, String value) throws Exception {
        JSONArray pts = parent.getJSONArray("pts");
        for (int i = 0; i < pts.length(); i++) {
            if (pts.getJSONObject(i).getString(field).equals(value)) return pts.getJSONObject(i);
        }
        return null;
    }

    static boolean contains(JSONArray a, String v) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(v)) return true;
        return false;
    }

    /** The watch of the session's current choice, or null. */
    static JSONObject terminal(Store st, Session s) throws Exception {
        if (s.parentsTerminalId.isEmpty()) return null;
        JSONObject pt = pt(st.byId("parents", s.userId), "id", s.parentsTerminalId);
        return pt == null ? null : st.byId("terminals", pt.getString("terminalId"));
    }

    /** The reply of login, verifyLogin, changeStudent and changeTerminal: the parent's whole home ("menuinfo"). */
    static JSONObject menuinfo(Store st, Session s, String token) throws Exception {
        JSONObject parent = st.byId("parents", s.userId);
        JSONObject student = s.studentId.isEmpty() ? null : st.byId("students", s.studentId);
        JSONObject t = terminal(st, s);
        JSONObject pos = t == null ? null : t.optJSONObject("position");
        JSONObject o = new JSONObject()
                .put("token", token)
                .put("pid", parent.getString("id"))
                .put("htrack", t != null && t.optJSONArray("track") != null && t.getJSONArray("track").length() > 0)
                .put("isgps", pos == null ? 0 : pos.getInt("isGps"))
                .put("stidck", s.studentId)
                .put("stnameck", student == null ? "" : student.getString("name"))
                .put("stheadpicck", student == null ? "" : student.optString("headPic"))
                .put("stcusheadpicck", student == null ? "" : student.optString("customHeadPic"))
                .put("ptidck", s.parentsTerminalId)
                .put("ptterminalidck", t == null ? "" : t.getString("id"))
                .put("ptimeick", t == null ? "" : t.getString("imei"))
                .put("ptterminalphonenumck", t == null ? "" : t.getString("phone"))
                .put("softversion", t == null ? "" : t.getString("softVersion"))
                .put("sv", t == null ? "" : t.getString("sv"))
                .put("maintype", t == null ? 0 : t.getInt("maintype"))
                .put("hbd", parent.getJSONArray("pts").length() > 0)
                .put("noticepics", st.list("noticepics"));
        JSONArray sts = new JSONArray();
        JSONArray students = parent.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            JSONObject c = st.byId("students", students.getString(i));
            JSONObject ct = c.optString("terminalId").isEmpty() ? null : st.byId("terminals", c.getString("terminalId"));
            sts.put(new JSONObject().put("stname", c.getString("name")).put("stid", c.getString("id"))
                    .put("stclass", st.byId("banjis", c.getString("banjiId")).getString("name"))
                    .put("stterminalid", ct == null ? "" : ct.getString("id"))
                    .put("stimei", ct == null ? "" : ct.getString("imei"))
                    .put("stsv", ct == null ? "" : ct.getString("sv")));
        }
        JSONArray pts = new JSONArray();
        JSONArray links = parent.getJSONArray("pts");
        for (int i = 0; i < links.length(); i++) {
            JSONObject pt = st.byId("terminals", links.getJSONObject(i).getString("terminalId"));
            pts.put(new JSONObject().put("ptterminalid", pt.getString("id")).put("ptid", links.getJSONObject(i).getString("id"))
                    .put("ptsoftversion", pt.getString("softVersion")).put("ptimei", pt.getString("imei"))
                    .put("ptsv", pt.getString("sv")));
        }
        return o.put("sts", sts).put("pts", pts);
    }
}
