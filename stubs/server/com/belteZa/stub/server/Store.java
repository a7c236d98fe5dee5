package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school server stand-in's state: lists of records (school, grades, banjis, courses, teachers, parents,
 * students, terminals, ...) kept in memory as JSON, seeded from stubs/server/seed.json, and the sign-in sessions.
 * Part of the stand-in in stubs/server (see {@link SchoolServer}).
 */
public final class Store {
    /** Who a token belongs to; for a parent also the chosen child and watch. */
    public static final class Session {
        public final boolean teacher;
        public final String userId;
        public String studentId = "";
        public String parentsTerminalId = "";
        Session(boolean teacher, String userId) { this.teacher = teacher; this.userId = userId; }
    }

    private final JSONObject data;
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1000;

    private Store(JSONObject data) { this.data = data; }

    /**
     * seed.json, plus the top-level entries of each stubs/server/seed/*.json (one file an area of services): a list
     * that seed.json has too gets the area's records appended; other entries are added.
     */
    static Store load() throws Exception {
        JSONObject data = read(Paths.get("stubs/server/seed.json"));
        java.io.File[] areas = new java.io.File("stubs/server/seed").listFiles((d, n) -> n.endsWith(".json"));
        for (java.io.File area : areas == null ? new java.io.File[0] : areas) {
            JSONObject more = read(area.toPath());
            for (java.util.Iterator<String> k = more.keys(); k.hasNext(); ) {
                String key = k.next();
                JSONArray list = data.optJSONArray(key);
                if (list != null && more.optJSONArray(key) != null) {
                    for (int i = 0; i < more.getJSONArray(key).length(); i++) list.put(more.getJSONArray(key).get(i));
                } else {
                    data.put(key, more.get(key));
                }
            }
        }
        return new Store(data);
    }

    /** A seed file; "@DAY-n" in it stands for the date n days before today (yyyy-MM-dd), so seeded days stay recent. */
    private static JSONObject read(java.nio.file.Path file) throws Exception {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("@DAY-(\\d+)").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, java.time.LocalDate.now().minusDays(Integer.parseInt(m.group(1))).toString());
        }
        return new JSONObject(m.appendTail(out).toString());
    }

    /** A top-level record or value of the state, e.g. "school". */
    public JSONObject obj(String name) { return data.optJSONObject(name); }

    /** A list of the state, created empty when absent. */
    public JSONArray list(String name) {
        JSONArray a = data.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            put(data, name, a);
        }
        return a;
    }

    /** The record of a list whose field has the value, or null. */
    public JSONObject find(String list, String field, String value) {
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(field, null))) return o;
        }
        return null;
    }

    /** The record of a list with this id; refuses the request when there is none. */
    public JSONObject byId(String list, String id) {
        JSONObject o = find(list, "id", id);
        if (o == null) throw new ServiceError(100015, "数据不存在");
        return o;
    }

    /** Removes the record with this id from a list; true when there was one. */
    public boolean remove(String list, String id) {
        JSONArray a = list(list);
        for (int i = 0; i < a.length(); i++) {
            if (id.equals(a.optJSONObject(i).optString("id"))) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Appends a record to a list, giving it a new id; returns the record. */
    public JSONObject add(String list, JSONObject record) {
        put(record, "id", newId());
        list(list).put(record);
        return record;
    }

    public String newId() { return String.valueOf(nextId++); }

    /** The name a screen shows for a record: a class keeps its own name ("（1）班"), shown after its grade's ("一年级"). */
    public String shownName(JSONObject o) {
        JSONObject grade = find("grades", "id", o.optString("gradeId", null));
        return (grade == null ? "" : grade.optString("name")) + o.optString("name");
    }

    /** A new session token for this user. */
    public String signIn(Session s) {
        String token = (s.teacher ? "t" : "p") + s.userId + "-" + UUID.randomUUID();
        sessions.put(token, s);
        return token;
    }

    public Session newSession(boolean teacher, String userId) { return new Session(teacher, userId); }

    /** The session of the request's token; refuses an unknown token. */
    public Session session(Req r) {
        Session s = sessions.get(r.opt("token", ""));
        if (s == null) throw new ServiceError(100003, "登陆过期，请重新登陆");
        return s;
    }

    /** Ends every session of this user (a changed password signs the old sessions out). */
    public void signOutAll(boolean teacher, String userId) {
        sessions.values().removeIf(s -> s.teacher == teacher && s.userId.equals(userId));
    }

    /** Lower-case hex MD5 of the UTF-8 text, as the app sends teacher passwords. */
    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSONObject.put without the checked exception. */
    public static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces a top-level value of the state with the given JSON text (a test's own change, e.g. "version"). */
    public synchronized void set(String name, String json) throws Exception {
        data.put(name, json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json));
    }

    /** The whole state as JSON text, for tests that check what a job left on the server. */
    public synchronized String dump() { return data.toString(); }
}
