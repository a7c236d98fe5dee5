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
            return signIn(st, parent);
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

        m.put("checkPhone", r -> {
            if (st.find("parents", "code", r.get("phone")) != null) throw new ServiceError(100017, "用户名已存在");
            return new JSONObject();
        });

        // An SMS code for registering (type 1, a new phone: six digits) or resetting a password (type 2, a known phone:
        // four digits); kept in the state ("smsCodes") as the phone would receive it.
        m.put("code", r -> {
            boolean known = st.find("parents", "code", r.get("phone")) != null;
            if ("1".equals(r.get("type")) && known) throw new ServiceError(100017, "用户名已存在");
            if ("2".equals(r.get("type")) && !known) throw new ServiceError(100001, "用户名不存在");
            String code = String.format("%06d", new java.util.Random().nextInt(1000000));
            if ("2".equals(r.get("type"))) code = code.substring(2);
            if (st.obj("smsCodes") == null) st.set("smsCodes", "{}");
            st.obj("smsCodes").put(r.get("phone"), code);
            return new JSONObject();
        });

        m.put("register", r -> {
            checkCode(st, r);
            if (st.find("parents", "code", r.get("phone")) != null) throw new ServiceError(100007, "已注册成功，请使用密码登陆");
            JSONObject parent = st.add("parents", new JSONObject().put("code", r.get("phone"))
                    .put("password", r.get("passwd")).put("name", r.get("name"))
                    .put("students", new JSONArray()).put("pts", new JSONArray()));
            Session s = st.newSession(false, parent.getString("id"));
            return menuinfo(st, s, st.signIn(s));
        });

        m.put("resetPasswd", r -> {
            checkCode(st, r);
            JSONObject parent = st.find("parents", "code", r.get("phone"));
            if (parent == null) throw new ServiceError(100001, "用户名不存在");
            parent.put("password", r.get("passwd"));
            st.signOutAll(false, parent.getString("id"));
            return signIn(st, parent);
        });

        m.put("changePasswd", r -> {
            JSONObject parent = st.find("parents", "code", r.get("loginName"));
            if (parent == null) throw new ServiceError(100001, "用户名不存在");
            if (!parent.getString("password").equals(r.get("loginPwd"))) throw new ServiceError(100008, "旧密码错误");
            parent.put("password", r.get("newPwd"));
            return new JSONObject();
        });

        // The password-reset XML service (port 12346): a parent's account and guardian phone give a new password.
        m.put("/resetpwd", r -> {
            JSONObject parent = st.find("parents", "code", r.opt("loginName", ""));
            if (parent == null || !parent.optString("guardian").equals(r.opt("guardian", ""))) {
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><code>404</code></reply>";
            }
            String pwd = String.format("%06d", new java.util.Random().nextInt(1000000));
            parent.put("password", pwd);
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><code>200</code><pwd>" + pwd + "</pwd></reply>";
        });

        PhonebookServices.register(st, m);
    }

    /** A new session for the parent, with the first child current: the reply is the parent's menuinfo. */
    static JSONObject signIn(Store st, JSONObject parent) throws Exception {
        Session s = st.newSession(false, parent.getString("id"));
        JSONArray students = parent.getJSONArray("students");
        if (students.length() > 0) choose(st, s, parent, students.getString(0));
        return menuinfo(st, s, st.signIn(s));
    }

    /** Refuses a request whose SMS code is not the one last sent to its phone; a code is used once. */
    static void checkCode(Store st, Req r) throws Exception {
        JSONObject codes = st.obj("smsCodes");
        String sent = codes == null ? null : codes.optString(r.get("phone"), null);
        if (sent == null) throw new ServiceError(100004, "请先获取验证码");
        if (!sent.equals(r.get("code"))) throw new ServiceError(100006, "验证码错误");
        codes.remove(r.get("phone"));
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
                    .put("stclass", st.shownName(st.byId("banjis", c.getString("banjiId"))))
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
