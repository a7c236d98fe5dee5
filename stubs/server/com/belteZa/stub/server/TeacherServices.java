package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** The services of /app/teacher/teacher.app of the school server stand-in (stubs/server). */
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
            a.put(new JSONObject().put("id", b.getString("id")).put("name", b.getString("name")));
        }
        return a;
    }
}
