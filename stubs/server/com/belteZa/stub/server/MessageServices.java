package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import com.belteZa.stub.server.Store.Session;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message services of parents and teachers (notices, homework, reviews, leave requests, messages to and from
 * teachers) of the school server stand-in (stubs/server).
 *
 * Every message, of every sender and in both directions, is one record of the state's list "messages":
 * <pre>
 *   id          String    the message id ("msgid" in the app)
 *   fromType    int       who sent it: 1 a parent, 2 a teacher, 3 the school admin (a "teachers" record, role "1")
 *   fromId      String    the sender's id in "parents" or "teachers"
 *   type        int       the kind (constant/StringConstant), given back to the app as "msgtype":
 *                         a parent's 1 建议 2 请假 3 询问 4 感谢 5 其它; a teacher's 1 作业 2 班级通知 3 在校表现 4 其他通知;
 *                         the admin's 6 class notice, 7 school notice, 9 grade notice. A reply carries the packed form the
 *                         app sends, family*1000+kind, family 1 for a parent's kinds and 2 for a teacher's (a teacher's
 *                         answer to a leave request is 1002, a parent's reply to a review 2003).
 *   studentIds  [String]  the children it concerns: a teacher's or admin's message reaches the parents of these children
 *                         (a class or school notice lists every child of the classes or school when sent, an answer
 *                         to a parent the child of the parent's message); a parent's message concerns the child
 *                         chosen when sending
 *   teacherIds  [String]  the teachers it goes to: a parent's recipients (or the admin's notice to teachers);
 *                         teachers' messages to parents leave it out or empty
 *   content     String    the text as sent (the app puts the type's name in front, e.g. "请假：...")
 *   time        String    "yyyy-MM-dd HH:mm:ss", the server's local time; lists are ordered and paged by it
 *   pics        [String]  picture file names, each uploaded first with uploadMsgPic (list "msgPics")
 *   readBy      [String]  ids of the parents and teachers who have read it (a parent's sent list shows each teacher's)
 *   deletedBy   [String]  ids of those who removed it from their own box (the other side keeps it); may be absent
 * </pre>
 * A side may add fields it needs (e.g. a notice's title); the parent side reads only these.
 * A parent sees in their boxes: received, the messages of teachers and the admin (fromType 2, 3) whose studentIds hold
 * the current child; sent, their own (fromType 1) about the current child; neither what they deleted. The received
 * box is split by {@link #category}: homework, leave answers, reviews and teachers' answers ("3"), class notices
 * ("6": kinds 6 and 2), and the other notices by kind ("7", "9", "4").
 * "msgPics" holds each uploaded picture: {id, fileName, fromType, fromId, data (base64)}; {@link #uploadMsgPic} and
 * {@link #msgPicStream} serve parent.app and teacher.app.
 * A teacher sees in their boxes: received, the parents' messages (fromType 1) whose teacherIds hold them; sent, their
 * own (fromType 2), each child's parent with whether they read it; neither what they deleted. A teacher's message to
 * whole classes also keeps their ids in "banjiIds" [String] (the sent box names the classes).
 * The school admin's notices to teachers are the separate list "teacherNotices": {id, fromId (the admin's id),
 * content, time ("yyyy-MM-dd HH:mm:ss"), readBy, deletedBy (teacher ids)}, optionally title; every teacher but its
 * sender receives each (a teacher's querySchoolNotice, {@link #noticesToTeacher}; the admin's is the admin side's).
 */
final class MessageServices {
    private MessageServices() {}

    static void register(Store st, Map<String, Service> parent, Map<String, Service> teacher) {
        parent.put("moreRecMsg", r -> received(st, r, r.opt("type", "3")));
        parent.put("moreZuoyeRecMsg", r -> received(st, r, "zuoye"));
        parent.put("moreQingjiaRecMsg", r -> received(st, r, "qingjia"));
        parent.put("moreSendMsg", r -> sent(st, r, false));
        parent.put("moreQingjiaSendMsg", r -> sent(st, r, true));

        parent.put("readRecMsg", r -> {
            Session s = parentSession(st, r);
            add(receivedOne(st, s, r.get("msgid")), "readBy", s.userId);
            return new JSONObject();
        });
        parent.put("delRecMsg", r -> {
            Session s = parentSession(st, r);
            add(receivedOne(st, s, r.get("msgid")), "deletedBy", s.userId);
            return new JSONObject();
        });
        parent.put("readSendMsg", r -> {
            JSONObject m = sentOne(st, parentSession(st, r), r.get("msgid"));
            return new JSONObject().put("detail", new JSONObject().put("readst", readst(st, m)));
        });
        parent.put("delSendMsg", r -> {
            Session s = parentSession(st, r);
            add(sentOne(st, s, r.get("msgid")), "deletedBy", s.userId);
            return new JSONObject();
        });

        // The current child's class teachers: the head teacher and the course teachers.
        parent.put("getTeachers", r -> {
            JSONArray teachers = new JSONArray();
            for (Map.Entry<String, String> t : classTeachers(st, parentSession(st, r).studentId).entrySet()) {
                teachers.put(new JSONObject().put("tid", t.getKey())
                        .put("tsname", st.byId("teachers", t.getKey()).getString("name")).put("coursename", t.getValue()));
            }
            return new JSONObject().put("teachers", teachers);
        });

        // A parent's message (also a leave request) to some of the child's class teachers.
        parent.put("sendMsg", r -> {
            Session s = parentSession(st, r);
            Map<String, String> allowed = classTeachers(st, s.studentId);
            JSONArray to = new JSONArray();
            for (String t : r.get("teachers").split(",")) {
                if (!allowed.containsKey(t)) throw new ServiceError(100012, "收信人不是孩子的老师");
                to.put(t);
            }
            if (r.get("msg").trim().isEmpty()) throw new ServiceError(1, "请输入发送内容");
            JSONArray pics = new JSONArray();
            for (String p : r.get("pics").split("\\|")) {
                if (p.isEmpty()) continue;
                JSONObject pic = st.find("msgPics", "fileName", p);
                if (pic == null || pic.getInt("fromType") != 1 || !s.userId.equals(pic.getString("fromId"))) {
                    throw new ServiceError(100015, "图片不存在");
                }
                pics.put(p);
            }
            st.add("messages", new JSONObject().put("fromType", 1).put("fromId", s.userId)
                    .put("type", Integer.parseInt(r.get("msgtype"))).put("studentIds", new JSONArray().put(s.studentId))
                    .put("teacherIds", to).put("content", r.get("msg"))
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("pics", pics)
                    .put("readBy", new JSONArray()).put("deletedBy", new JSONArray()));
            return new JSONObject();
        });

        parent.put("uploadMsgPic", r -> uploadMsgPic(st, r, 1, parentSession(st, r).userId));
        parent.put("getMsgPicStream", r -> msgPicStream(st, r));

        // ---- the teacher's side ----
        // The parents' messages to the teacher; nuc=1 also counts the unread ones.
        teacher.put("moreRecMsg", r -> {
            Session s = teacherSession(st, r);
            List<JSONObject> box = new ArrayList<>();
            int unread = 0;
            JSONArray all = st.list("messages");
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (!inTeacherReceived(s, m)) continue;
                box.add(m);
                if (!has(m.optJSONArray("readBy"), s.userId)) unread++;
            }
            JSONArray msgs = new JSONArray();
            for (JSONObject m : page(box, r)) {
                JSONObject from = st.find("parents", "id", m.getString("fromId"));
                int type = m.getInt("type");
                msgs.put(item(m).put("name", from == null ? "" : from.getString("name"))
                        .put("studentid", m.getJSONArray("studentIds").optString(0))
                        .put("isread", has(m.optJSONArray("readBy"), s.userId) ? 1 : 0)
                        .put("msgtype", type < 1000 ? 1000 + type : type));
            }
            JSONObject reply = new JSONObject().put("msgs", msgs);
            return "1".equals(r.opt("nuc", "")) ? reply.put("unreadc", unread) : reply;
        });
        teacher.put("readRecMsg", r -> {
            Session s = teacherSession(st, r);
            add(teacherReceivedOne(st, s, r.get("msgid")), "readBy", s.userId);
            return new JSONObject();
        });
        teacher.put("delRecMsg", r -> {
            Session s = teacherSession(st, r);
            for (String id : r.get("msgids").split(",")) add(teacherReceivedOne(st, s, id), "deletedBy", s.userId);
            return new JSONObject();
        });

        // The teacher's own messages: to whom (the classes, or the children's parents) and each parent's read state.
        teacher.put("moreSendMsg", r -> {
            Session s = teacherSession(st, r);
            List<JSONObject> box = new ArrayList<>();
            JSONArray all = st.list("messages");
            for (int i = 0; i < all.length(); i++) {
                if (inTeacherSent(s, all.getJSONObject(i))) box.add(all.getJSONObject(i));
            }
            JSONArray msgs = new JSONArray();
            for (JSONObject m : page(box, r)) {
                StringBuilder name = new StringBuilder();
                JSONArray sendto = new JSONArray();
                JSONArray children = m.getJSONArray("studentIds");
                java.util.Set<JSONObject> parents = new java.util.HashSet<>();
                for (int i = 0; i < children.length(); i++) {
                    JSONObject p = TeacherServices.parentOf(st, children.getString(i));
                    if (p == null || !parents.add(p)) continue; // once for a parent of two of the children
                    boolean read = has(m.optJSONArray("readBy"), p.getString("id"));
                    sendto.put(new JSONObject().put("pname", p.getString("name") + (read ? "(已读)" : "(未读)")));
                    if (m.optJSONArray("banjiIds") == null) name.append(name.length() > 0 ? "、" : "").append(p.getString("name"));
                }
                JSONArray banjis = m.optJSONArray("banjiIds");
                for (int i = 0; banjis != null && i < banjis.length(); i++) {
                    JSONObject b = st.find("banjis", "id", banjis.getString(i));
                    if (b != null) name.append(name.length() > 0 ? "、" : "").append(st.shownName(b));
                }
                msgs.put(item(m).put("name", name.toString()).put("sendto", sendto));
            }
            return new JSONObject().put("msgs", msgs);
        });
        teacher.put("delSendMsg", r -> {
            Session s = teacherSession(st, r);
            for (String id : r.get("msgids").split(",")) {
                JSONObject m = st.find("messages", "id", id);
                if (m == null || !inTeacherSent(s, m)) throw new ServiceError(100015, "数据不存在");
                add(m, "deletedBy", s.userId);
            }
            return new JSONObject();
        });

        // A teacher's message to children of their classes (students) or to whole classes (banjis).
        teacher.put("sendMsg", r -> {
            Session s = teacherSession(st, r);
            JSONObject t = st.byId("teachers", s.userId);
            JSONArray children = new JSONArray();
            JSONArray banjiIds = null;
            if (r.params.containsKey("banjis")) {
                banjiIds = new JSONArray();
                for (String b : r.get("banjis").split(",")) {
                    if (!TeacherServices.teaches(t, b)) throw new ServiceError(100012, "收信班级不是您任课的班级");
                    banjiIds.put(b);
                    JSONArray students = st.list("students");
                    for (int i = 0; i < students.length(); i++) {
                        if (b.equals(students.getJSONObject(i).optString("banjiId"))) children.put(students.getJSONObject(i).getString("id"));
                    }
                }
            } else {
                for (String c : r.get("students").split(",")) {
                    JSONObject child = st.find("students", "id", c);
                    if (child == null || !TeacherServices.teaches(t, child.getString("banjiId"))) {
                        throw new ServiceError(100012, "收信人不是您班级的学生");
                    }
                    children.put(c);
                }
            }
            int type;
            try {
                type = Integer.parseInt(r.get("msgtype"));
            } catch (NumberFormatException e) {
                type = 0;
            }
            if (!(type >= 1 && type <= 4 || type >= 1001 && type <= 1005 || type >= 2001 && type <= 2004)) {
                throw new ServiceError(100012, "请选择信息类别");
            }
            if (r.get("content").trim().isEmpty()) throw new ServiceError(1, "请输入发送内容");
            JSONArray pics = new JSONArray();
            for (String p : r.get("pics").split("\\|")) {
                if (p.isEmpty()) continue;
                JSONObject pic = st.find("msgPics", "fileName", p);
                if (pic == null || pic.getInt("fromType") == 1 || !s.userId.equals(pic.getString("fromId"))) {
                    throw new ServiceError(100015, "图片不存在");
                }
                pics.put(p);
            }
            JSONObject m = new JSONObject().put("fromType", 2).put("fromId", s.userId).put("type", type)
                    .put("studentIds", children).put("content", r.get("content"))
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("pics", pics)
                    .put("readBy", new JSONArray()).put("deletedBy", new JSONArray());
            st.add("messages", banjiIds == null ? m : m.put("banjiIds", banjiIds));
            return new JSONObject();
        });

        teacher.put("uploadMsgPic", r -> uploadMsgPic(st, r, 2, teacherSession(st, r).userId));
        teacher.put("getMsgPicStream", r -> msgPicStream(st, r));

        // A teacher's received school notices; the admin's own sent list is the admin side's (same service name).
        teacher.put("querySchoolNotice", r -> noticesToTeacher(st, r, teacherSession(st, r)));
    }

    /**
     * The school notices ("teacherNotices") a teacher receives, paged by indexId (the notice's id, a number that
     * grows with each new notice): lastIndexId 0 the newest "count", &gt; 0 the "count" before it (newest first),
     * &lt; 0 those after -lastIndexId (oldest first, as the app puts each at the top). Items: title (the admin's name
     * when the notice has none), msgid, time (ms), content, timeshow, indexId. The list shows each whole, and the
     * app has no other read call: a notice given to the teacher here counts as read by them (readBy).
     */
    static JSONObject noticesToTeacher(Store st, Req r, Session s) throws Exception {
        long last = Long.parseLong(r.opt("lastIndexId", "0"));
        int count = Integer.parseInt(r.opt("count", "10"));
        List<JSONObject> box = new ArrayList<>();
        JSONArray all = st.list("teacherNotices");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (!s.userId.equals(n.getString("fromId")) && !has(n.optJSONArray("deletedBy"), s.userId)) box.add(n);
        }
        box.sort(Comparator.comparingInt(n -> Integer.parseInt(n.optString("id"))));
        JSONArray msgs = new JSONArray();
        for (int i = 0; i < box.size() && msgs.length() < count; i++) {
            JSONObject n = box.get(last < 0 ? i : box.size() - 1 - i);
            int index = Integer.parseInt(n.getString("id"));
            if (last < 0 ? index > -last : last == 0 || index < last) {
                JSONObject from = st.find("teachers", "id", n.getString("fromId"));
                String title = n.optString("title", "");
                msgs.put(new JSONObject().put("title", title.isEmpty() && from != null ? from.getString("name") : title)
                        .put("msgid", n.getString("id")).put("time", ms(n)).put("content", n.getString("content"))
                        .put("timeshow", n.getString("time").substring(5, 16)).put("indexId", index));
                add(n, "readBy", s.userId);
            }
        }
        return new JSONObject().put("msgs", msgs);
    }

    static Session teacherSession(Store st, Req r) {
        Session s = st.session(r);
        if (!s.teacher) throw new ServiceError(100012, "非法访问");
        return s;
    }

    private static boolean inTeacherReceived(Session s, JSONObject m) throws Exception {
        return m.getInt("fromType") == 1 && has(m.optJSONArray("teacherIds"), s.userId)
                && !has(m.optJSONArray("deletedBy"), s.userId);
    }

    private static boolean inTeacherSent(Session s, JSONObject m) throws Exception {
        return m.getInt("fromType") == 2 && s.userId.equals(m.getString("fromId")) && !has(m.optJSONArray("deletedBy"), s.userId);
    }

    private static JSONObject teacherReceivedOne(Store st, Session s, String id) throws Exception {
        JSONObject m = st.find("messages", "id", id);
        if (m == null || !inTeacherReceived(s, m)) throw new ServiceError(100015, "数据不存在");
        return m;
    }

    /** Keeps the multipart file "pic" in "msgPics" under a new name "yyyyMMddHHmmss<id>.<ext>"; replies fileName. */
    static JSONObject uploadMsgPic(Store st, Req r, int fromType, String fromId) throws Exception {
        byte[] data = r.files.get("pic");
        if (data == null || data.length == 0) throw new ServiceError(2003, "缺少参数：pic");
        String given = r.fileNames.getOrDefault("pic", "");
        String ext = given.lastIndexOf('.') > 0 ? given.substring(given.lastIndexOf('.')).toLowerCase() : ".jpg";
        JSONObject pic = st.add("msgPics", new JSONObject().put("fromType", fromType).put("fromId", fromId)
                .put("data", Base64.getEncoder().encodeToString(data)));
        pic.put("fileName", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + pic.getString("id") + ext);
        return new JSONObject().put("fileName", pic.getString("fileName"));
    }

    /**
     * The bytes of picture fileName of message id (thumbnail=1 gets the same picture) for one who may see the
     * message; type "p" asks for a parent's picture, "t" for a teacher's. Anything else is a 404.
     */
    static Object msgPicStream(Store st, Req r) throws Exception {
        Session s = st.session(r);
        JSONObject m = st.find("messages", "id", r.get("id"));
        String name = r.get("fileName");
        JSONObject pic = st.find("msgPics", "fileName", name);
        if (m == null || pic == null || !has(m.optJSONArray("pics"), name) || !canSee(st, s, m)
                || "p".equals(r.get("type")) != (m.getInt("fromType") == 1)) {
            throw new SchoolServer.NotFound("no picture " + name);
        }
        return Base64.getDecoder().decode(pic.getString("data"));
    }

    /** The sender, a parent of a child it concerns (a teacher's message), or a teacher it was sent to. */
    static boolean canSee(Store st, Session s, JSONObject m) throws Exception {
        boolean fromParent = m.getInt("fromType") == 1;
        if (s.teacher != fromParent && s.userId.equals(m.getString("fromId"))) return true;
        if (s.teacher) return has(m.optJSONArray("teacherIds"), s.userId);
        if (fromParent) return false;
        JSONArray children = st.byId("parents", s.userId).getJSONArray("students");
        for (int i = 0; i < children.length(); i++) {
            if (has(m.optJSONArray("studentIds"), children.getString(i))) return true;
        }
        return false;
    }

    /**
     * The box of the parent's received list a teacher's or admin's message belongs in: "qingjia" (answers to leave
     * requests), "3" (reviews, and answers to the parent's other kinds), "zuoye" (homework), "6" (class notices:
     * the admin's 6 and a teacher's 2), else the kind ("7" school, "9" grade, "4" other notices).
     */
    static String category(JSONObject m) {
        int kind = m.optInt("type") % 1000;
        if (parentKind(m)) return kind == 2 ? "qingjia" : "3";
        return kind == 1 ? "zuoye" : kind == 2 ? "6" : String.valueOf(kind);
    }

    /** Whether the type is one of a parent's kinds (a parent's own message, or a reply packed with family 1). */
    static boolean parentKind(JSONObject m) {
        int family = m.optInt("type") / 1000;
        return family == 1 || family == 0 && m.optInt("fromType") == 1;
    }

    static Session parentSession(Store st, Req r) {
        Session s = st.session(r);
        if (s.teacher) throw new ServiceError(100012, "非法访问");
        return s;
    }

    private static JSONObject received(Store st, Req r, String category) throws Exception {
        Session s = parentSession(st, r);
        List<JSONObject> box = new ArrayList<>();
        JSONArray all = st.list("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (inReceived(s, m) && category.equals(category(m))) box.add(m);
        }
        JSONArray msgs = new JSONArray();
        for (JSONObject m : page(box, r)) {
            JSONObject from = st.find("teachers", "id", m.getString("fromId"));
            msgs.put(item(m).put("username", from == null ? "" : from.getString("name"))
                    .put("teacherid", m.getString("fromId")).put("isread", has(m.optJSONArray("readBy"), s.userId) ? 1 : 0)
                    .put("canreply", m.getInt("fromType") == 2).put("candelete", true));
        }
        return new JSONObject().put("msgs", msgs);
    }

    private static JSONObject sent(Store st, Req r, boolean leave) throws Exception {
        Session s = parentSession(st, r);
        List<JSONObject> box = new ArrayList<>();
        JSONArray all = st.list("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (inSent(s, m) && leave == "qingjia".equals(category(m))) box.add(m);
        }
        JSONArray msgs = new JSONArray();
        for (JSONObject m : page(box, r)) {
            StringBuilder to = new StringBuilder();
            JSONArray teachers = m.optJSONArray("teacherIds");
            for (int i = 0; teachers != null && i < teachers.length(); i++) {
                to.append(i > 0 ? "、" : "").append(st.byId("teachers", teachers.getString(i)).getString("name"));
            }
            msgs.put(item(m).put("username", to.toString()).put("readst", readst(st, m)));
        }
        return new JSONObject().put("msgs", msgs);
    }

    private static boolean inReceived(Session s, JSONObject m) throws Exception {
        return m.getInt("fromType") != 1 && has(m.optJSONArray("studentIds"), s.studentId)
                && !has(m.optJSONArray("deletedBy"), s.userId);
    }

    private static boolean inSent(Session s, JSONObject m) throws Exception {
        return m.getInt("fromType") == 1 && s.userId.equals(m.getString("fromId"))
                && has(m.optJSONArray("studentIds"), s.studentId) && !has(m.optJSONArray("deletedBy"), s.userId);
    }

    private static JSONObject receivedOne(Store st, Session s, String id) throws Exception {
        JSONObject m = st.find("messages", "id", id);
        if (m == null || !inReceived(s, m)) throw new ServiceError(100015, "数据不存在");
        return m;
    }

    private static JSONObject sentOne(Store st, Session s, String id) throws Exception {
        JSONObject m = st.find("messages", "id", id);
        if (m == null || !inSent(s, m)) throw new ServiceError(100015, "数据不存在");
        return m;
    }

    /**
     * A page of the box: "last" 0 the newest "count", last &gt; 0 the "count" before that time (newest first),
     * last &lt; 0 the "count" after time -last (oldest first, as the app puts each at the top).
     */
    private static List<JSONObject> page(List<JSONObject> box, Req r) throws Exception {
        long last = Long.parseLong(r.opt("last", "0"));
        int count = Integer.parseInt(r.opt("count", "10"));
        box.sort(Comparator.comparingLong(MessageServices::ms).thenComparingLong(m -> Long.parseLong(m.optString("id"))));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < box.size() && out.size() < count; i++) {
            JSONObject m = box.get(last < 0 ? i : box.size() - 1 - i);
            if (last < 0 ? ms(m) > -last : last == 0 || ms(m) < last) out.add(m);
        }
        return out;
    }

    /** The fields both boxes show. */
    private static JSONObject item(JSONObject m) throws Exception {
        StringBuilder pics = new StringBuilder();
        JSONArray p = m.optJSONArray("pics");
        for (int i = 0; p != null && i < p.length(); i++) pics.append(i > 0 ? "|" : "").append(p.getString(i));
        return new JSONObject().put("msgid", m.getString("id")).put("time", ms(m)).put("content", m.getString("content"))
                .put("timeshow", m.getString("time").substring(5, 16)).put("msgtype", m.getInt("type"))
                .put("pics", pics.toString());
    }

    /** Each receiving teacher of a parent's message and whether they read it. */
    private static JSONArray readst(Store st, JSONObject m) throws Exception {
        JSONArray readst = new JSONArray();
        JSONArray teachers = m.optJSONArray("teacherIds");
        for (int i = 0; teachers != null && i < teachers.length(); i++) {
            readst.put(new JSONObject().put("tnamer", st.byId("teachers", teachers.getString(i)).getString("name"))
                    .put("read", has(m.optJSONArray("readBy"), teachers.getString(i)) ? "已读" : "未读"));
        }
        return readst;
    }

    /** Teacher id to what they are to the child's class ("班主任", course names). */
    static Map<String, String> classTeachers(Store st, String studentId) throws Exception {
        Map<String, String> teachers = new LinkedHashMap<>();
        if (studentId.isEmpty()) return teachers;
        JSONObject banji = st.byId("banjis", st.byId("students", studentId).getString("banjiId"));
        teachers.put(banji.getString("headTeacherId"), "班主任");
        JSONArray courses = banji.getJSONArray("courseTeachers");
        for (int i = 0; i < courses.length(); i++) {
            String course = st.byId("courses", courses.getJSONObject(i).getString("courseId")).getString("name");
            teachers.merge(courses.getJSONObject(i).getString("teacherId"), course, (a, b) -> a + " " + b);
        }
        return teachers;
    }

    static long ms(JSONObject m) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.getString("time")).getTime();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean has(JSONArray a, String v) throws Exception {
        return a != null && ParentServices.contains(a, v);
    }

    /** Adds the id to the record's list (created when absent) unless it is there. */
    static void add(JSONObject m, String list, String id) throws Exception {
        if (m.optJSONArray(list) == null) m.put(list, new JSONArray());
        if (!has(m.getJSONArray(list), id)) m.getJSONArray(list).put(id);
    }
}
