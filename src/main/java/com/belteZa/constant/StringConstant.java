/*
 * Turns numeric message-type, avatar, picture-type and error codes into display strings, drawable
 * resource ids, local picture paths and picture request URLs for a parent/teacher messaging
 * client. Everything is static: static initializers fill four insertion-ordered maps when the
 * class loads, and the type lookups read those maps and substitute a fixed fallback for keys that
 * are absent. Icon, avatar and error lookups use if-chains that start from a default, so any
 * unmatched code still yields a value. The PIC_TYPE constants choose the URL variant in
 * getMsgPicUrl and are checked again in getPicStorePath.
 */
package com.belteZa.constant;

import com.belteZa.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 
 * @ClassName: StringConstant
 */
public class StringConstant {

    /**
     * Label text shown before a message's category name.
     */
    public static String MSG_SEND_MSG_TYPE_TIP = "信息类别: ";

    /**
     * Distinguish a message's sender role; getMsgPicUrl encodes the same parent/teacher split
     * separately through its PIC_TYPE argument.
     */
    public static int MSG_FROM_TYPE_PARENT = 1;
    public static int MSG_FROM_TYPE_TEACHER = 2;

    /**
     * Parent message categories keyed 1 to 5; LinkedHashMap keeps insertion order, so iterating
     * the entry set lists keys 1, 2, 3, 4, 5 in that order.
     */
    private static Map<Integer, String> parentMsgTypeMap = new LinkedHashMap<Integer, String>();
    static {
        parentMsgTypeMap.put(1, "建议");
        parentMsgTypeMap.put(2, "请假");
        parentMsgTypeMap.put(3, "询问");
        parentMsgTypeMap.put(4, "感谢");
        parentMsgTypeMap.put(5, "其它");
    }
    /**
     * Icons for the same keys 1 to 5 as parentMsgTypeMap, so a name and its icon share one key.
     */
    private static Map<Integer, Integer> parentMsgTypeIconMap = new LinkedHashMap<Integer, Integer>();
    static {
        parentMsgTypeIconMap.put(1, R.drawable.msg_tip_p_1);
        parentMsgTypeIconMap.put(2, R.drawable.msg_tip_p_2);
        parentMsgTypeIconMap.put(3, R.drawable.msg_tip_p_3);
        parentMsgTypeIconMap.put(4, R.drawable.msg_tip_p_4);
        parentMsgTypeIconMap.put(5, R.drawable.msg_tip_p_5);
    }

    /**
     * Returns the map's live entry view rather than a copy, in key order 1 to 5, for building a
     * category list.
     */
    public static Set<Map.Entry<Integer, String>> parentMsgTypeNameEntrySet() {
        return parentMsgTypeMap.entrySet();
    }

    /**
     * A key that is not in the map, such as 0 or 9, gets the same name as key 5, so callers never
     * receive null.
     */
    public static String getParentMsgTypeName(int index) {
        String name = parentMsgTypeMap.get(index);
        if (name == null) {
            name = "其它";
        }
        return name;
    }

    /**
     * Falls back to the key-5 icon, matching the name fallback in getParentMsgTypeName, so an
     * unknown type shows the same name and icon as key 5.
     */
    public static Integer getParentMsgTypeIcon(int index) {
        Integer icon = parentMsgTypeIconMap.get(index);
        if (icon == null) {
            icon = R.drawable.msg_tip_p_5;
        }
        return icon;
    }

    /**
     * Teacher message categories keyed 1 to 4, iterated in insertion order like the parent map.
     */
    private static Map<Integer, String> teacherMsgTypeMap = new LinkedHashMap<Integer, String>();
    static {
        teacherMsgTypeMap.put(1, "作业");
        teacherMsgTypeMap.put(2, "班级通知");
        teacherMsgTypeMap.put(3, "在校表现");
        teacherMsgTypeMap.put(4, "其他通知");
    }
    private static Map<Integer, Integer> teacherMsgTypeIconMap = new LinkedHashMap<Integer, Integer>();
    static {
        teacherMsgTypeIconMap.put(1, R.drawable.msg_tip_t_1);
        teacherMsgTypeIconMap.put(2, R.drawable.msg_tip_t_2);
        teacherMsgTypeIconMap.put(3, R.drawable.msg_tip_t_3);
        teacherMsgTypeIconMap.put(4, R.drawable.msg_tip_t_4);
    }

    /**
     * Live view of the teacher map's entries in key order 1 to 4.
     */
    public static Set<Map.Entry<Integer, String>> teacherMsgTypeNameEntrySet() {
        return teacherMsgTypeMap.entrySet();
    }

    /**
     * Unknown keys, including 5, 6 and 7, resolve to the key-4 name.
     */
    public static String getTeacherMsgTypeName(int index) {
        String name = teacherMsgTypeMap.get(index);
        if (name == null) {
            name = "其他通知";
        }
        return name;
    }

    /**
     * Unknown keys resolve to the key-4 icon, in line with getTeacherMsgTypeName.
     */
    public static Integer getTeacherMsgTypeIcon(int index) {
        Integer icon = teacherMsgTypeIconMap.get(index);
        if (icon == null) {
            icon = R.drawable.msg_tip_t_4;
        }
        return icon;
    }

    /**
     * Starts from the key-5 image, so any msgId outside 1 to 5 gets it; the explicit 5 branch
     * returns that same value.
     */
    public static int getParentMsgInfoIcon(int msgId) {
        int headId = R.drawable.msg_p_5;
        if (msgId == 1) {
            headId = R.drawable.msg_p_1;
        } else if (msgId == 2) {
            headId = R.drawable.msg_p_2;
        } else if (msgId == 3) {
            headId = R.drawable.msg_p_3;
        } else if (msgId == 4) {
            headId = R.drawable.msg_p_4;
        } else if (msgId == 5) {
            headId = R.drawable.msg_p_5;
        }
        return headId;
    }

    /**
     * Same code-to-image mapping as getParentMsgInfoIcon, but each result is the "_u" variant of
     * that image.
     */
    public static int getParentMsgInfoIconU(int msgId) {
        int headId = R.drawable.msg_p_5_u;
        if (msgId == 1) {
            headId = R.drawable.msg_p_1_u;
        } else if (msgId == 2) {
            headId = R.drawable.msg_p_2_u;
        } else if (msgId == 3) {
            headId = R.drawable.msg_p_3_u;
        } else if (msgId == 4) {
            headId = R.drawable.msg_p_4_u;
        } else if (msgId == 5) {
            headId = R.drawable.msg_p_5_u;
        }
        return headId;
    }

    /**
     * Handles 6 and 7, which have no entry in teacherMsgTypeMap; 5 and any other unmatched code
     * fall to the key-4 image, e.g. msgId 5 returns msg_t_4.
     */
    public static int getTeacherMsgInfoIcon(int msgId) {
        int headId = R.drawable.msg_t_4;
        if (msgId == 1) {
            headId = R.drawable.msg_t_1;
        } else if (msgId == 2) {
            headId = R.drawable.msg_t_2;
        } else if (msgId == 3) {
            headId = R.drawable.msg_t_3;
        } else if (msgId == 4) {
            headId = R.drawable.msg_t_4;
        } else if (msgId == 6) {
            headId = R.drawable.msg_t_bjtz_gly;
        } else if (msgId == 7) {
            headId = R.drawable.msg_t_xxtz_gly;
        }
        return headId;
    }

    /**
     * Mirrors getTeacherMsgInfoIcon branch for branch and returns the "_u" variants.
     */
    public static int getTeacherMsgInfoIconU(int msgId) {
        int headId = R.drawable.msg_t_4_u;
        if (msgId == 1) {
            headId = R.drawable.msg_t_1_u;
        } else if (msgId == 2) {
            headId = R.drawable.msg_t_2_u;
        } else if (msgId == 3) {
            headId = R.drawable.msg_t_3_u;
        } else if (msgId == 4) {
            headId = R.drawable.msg_t_4_u;
        } else if (msgId == 6) {
            headId = R.drawable.msg_t_bjtz_gly_u;
        } else if (msgId == 7) {
            headId = R.drawable.msg_t_xxtz_gly_u;
        }
        return headId;
    }

    /**
     * "2".equals(head) tolerates a null head, so null or any value other than "2", "3" or "4"
     * yields headpic1.
     */
    public static int getStudentMainHeadPic(String head) {
        int headId = R.drawable.headpic1;
        if ("2".equals(head)) {
            headId = R.drawable.headpic2;
        } else if ("3".equals(head)) {
            headId = R.drawable.headpic3;
        } else if ("4".equals(head)) {
            headId = R.drawable.headpic4;
        }
        return headId;
    }

    /**
     * Same mapping as getStudentMainHeadPic: "3" gives headpic3, while "5" or null gives headpic1.
     */
    public static int getStudentMapHeadPic(String head) {
        int headId = R.drawable.headpic1;
        if ("2".equals(head)) {
            headId = R.drawable.headpic2;
        } else if ("3".equals(head)) {
            headId = R.drawable.headpic3;
        } else if ("4".equals(head)) {
            headId = R.drawable.headpic4;
        }
        return headId;
    }

    /**
     * Non-final ints, compared by current value in getPicStorePath and getMsgPicUrl; reassigning
     * one changes which type each branch matches.
     */
    public static int PIC_TYPE_PARENT_SEND_MSG = 1;
    public static int PIC_TYPE_PARENT_REC_MSG = 2;
    public static int PIC_TYPE_TEACHER_SEND_MSG = 3;
    public static int PIC_TYPE_TEACHER_REC_MSG = 4;

    /**
     * All four picture types produce the same path from getMsgPicPath; any other type returns null
     * without reading pictureName.
     */
    public static String getPicStorePath(int type, String pictureName) {
        String savePath = null;
        if (type == PIC_TYPE_PARENT_SEND_MSG) {
            savePath = getMsgPicPath(pictureName);
        } else if (type == PIC_TYPE_PARENT_REC_MSG) {
            savePath = getMsgPicPath(pictureName);
        } else if (type == PIC_TYPE_TEACHER_SEND_MSG) {
            savePath = getMsgPicPath(pictureName);
        } else if (type == PIC_TYPE_TEACHER_REC_MSG) {
            savePath = getMsgPicPath(pictureName);
        }
        return savePath;
    }

    /**
     * The type query parameter names the sender's role: a parent sending or a teacher receiving
     * uses "p", while a parent receiving or a teacher sending uses "t". The parent or teacher
     * endpoint follows whose app is asking. An unmatched type returns null.
     */
    public static String getMsgPicUrl(int type, String token, String teacherId, String pictureName,
            String width) {
        // Every argument is concatenated into the query string as given; a null token or name
        // shows up as the text "null".
        String imageUrl = null;
        if (type == PIC_TYPE_PARENT_SEND_MSG) {
            imageUrl = "https://www.campus-link.example/app/parent/parent.app?s=getMsgPicStream"
                    + "&token=" + token + "&id=" + teacherId + "&type=p&fileName=" + pictureName
                    + "&thumbnail=" + width;
        } else if (type == PIC_TYPE_PARENT_REC_MSG) {
            imageUrl = "https://www.campus-link.example/app/parent/parent.app?s=getMsgPicStream"
                    + "&token=" + token + "&id=" + teacherId + "&type=t&fileName=" + pictureName
                    + "&thumbnail=" + width;
        } else if (type == PIC_TYPE_TEACHER_SEND_MSG) {
            imageUrl = "https://www.campus-link.example/app/teacher/teacher.app?s=getMsgPicStream"
                    + "&token=" + token + "&id=" + teacherId + "&type=t&fileName=" + pictureName
                    + "&thumbnail=" + width;
        } else if (type == PIC_TYPE_TEACHER_REC_MSG) {
            imageUrl = "https://www.campus-link.example/app/teacher/teacher.app?s=getMsgPicStream"
                    + "&token=" + token + "&id=" + teacherId + "&type=p&fileName=" + pictureName
                    + "&thumbnail=" + width;
        }
        return imageUrl;
    }

    /**
     * Builds the avatar request on the parent endpoint; head is passed unchanged as the fileName
     * parameter.
     */
    public static String getStudentHeadPicUrl(String token_id, String head) {
        return "https://www.campus-link.example/app/parent/parent.app?s=getHeadPicStream&token="
                + token_id + "&fileName=" + head;
    }

    /**
     * Splits the first eight characters of the name into three directory levels: "12345678x.jpg"
     * gives "/belteZa/mp/1234/56/78". A name shorter than eight characters throws
     * StringIndexOutOfBoundsException, and a null name throws NullPointerException.
     */
    public static String getMsgPicPath(String fileName) {
        return "/belteZa/mp/" + fileName.substring(0, 4) + "/" + fileName.substring(4, 6)
                + "/" + fileName.substring(6, 8);
    }

    /**
     * Inserts "_1" before the first dot, so "a.jpg" becomes "a_1.jpg" and "a.b.jpg" becomes
     * "a_1.b.jpg"; a name with no dot returns null.
     */
    public static String getMsgPicThumbnailName(String fileName) {
        String imgName = null;
        int idx = fileName.indexOf(".");
        if (idx >= 0) {
            imgName = fileName.substring(0, idx) + "_1" + fileName.substring(idx);
        }
        return imgName;
    }

    /**
     * Prefix test on the version string; a null version returns false instead of throwing.
     */
    public static boolean showTerminalId(String softVersion) {
        return softVersion != null
                && (softVersion.startsWith("Y1") || softVersion.startsWith("Y2"));
    }

    /**
     * True only when the version begins with "C88P"; null gives false.
     */
    public static boolean needSendT78(String softVersion) {
        return softVersion != null && (softVersion.startsWith("C88P"));
    }

    /**
     * Starts from a generic failure text that any unmatched code keeps, including 100023, 100024
     * and all codes above 100035. Codes 1 and 100016 map to the same message, and 2003 is the only
     * code handled outside the 1000xx range besides 1.
     */
    public static String getErrorMsg(int code) {
        String message = "请求失败";
        if (code == 100001) {
            message = "用户名不存在";
        } else if (code == 100002) {
            message = "密码错误";
        } else if (code == 100003) {
            message = "登陆过期，请重新登陆";
        } else if (code == 100004) {
            message = "请先获取验证码";
        } else if (code == 100005) {
            message = "验证码失效，请重新获取";
        } else if (code == 100006) {
            message = "验证码错误";
        } else if (code == 100007) {
            message = "已注册成功，请使用密码登陆";
        } else if (code == 100008) {
            message = "旧密码错误";
        } else if (code == 100009) {
            message = "设备账号密码错误";
        } else if (code == 100010) {
            message = "账号机型不是APP机型";
        } else if (code == 100011) {
            message = "您已绑定该设备";
        } else if (code == 100012) {
            message = "非法访问";
        } else if (code == 100013) {
            message = "操作失败，您不是管理员";
        } else if (code == 100014) {
            message = "您是该设备管理员并且该设备绑定人数超过2人，请切换至该设备进入管理员界面先转移管理员给他人再解除绑定关系";
        } else if (code == 100015) {
            message = "数据不存在";
        } else if (code == 100016) {
            message = "设备未开机或未开通GPRS功能";
        } else if (code == 100017) {
            message = "用户名已存在";
        } else if (code == 100018) {
            message = "获取短信次数受限";
        } else if (code == 100019) {
            message = "获取短信太频繁，请稍后再进行获取";
        } else if (code == 100020) {
            message = "图片内容输入不正确";
        } else if (code == 100021) {
            message = "绑定请求成功发送给管理员，等待管理员确认";
        } else if (code == 100022) {
            message = "绑定请求已发送给管理员，等待管理员确认";
        } else if (code == 100025) {
            message = "个人信息不完善，请去个人信息设置对我称呼";
        } else if (code == 100026) {
            message = "亲情号码最多添加50个";
        } else if (code == 100027) {
            message = "家长管理密码不正确";
        } else if (code == 100028) {
            message = "监护人号码未设置，请去号码管理进行设置";
        } else if (code == 100029) {
            message = "未及时确认，已按照默认设置处理";
        } else if (code == 100030) {
            message = "保存失败，该授权请求已被确认不允许使用";
        } else if (code == 100031) {
            message = "保存失败，该授权请求已被确认允许使用10分钟";
        } else if (code == 100032) {
            message = "保存失败，该授权请求已被确认允许使用20分钟";
        } else if (code == 100033) {
            message = "保存失败，该授权请求已被确认允许使用30分钟";
        } else if (code == 100034) {
            message = "系统未查询到该设备账号，请确认输入是否有误，或参考说明书'家长管理APP'章节，重新输入正确的设备账号。";
        } else if (code == 100035) {
            message = "该设备只支持通过输入设备帐号和密码的方式绑定";
        } else if (code == 2003) {
            message = "设备信息发生变化，请重新登陆";
        } else if (code == 1) {
            message = "设备未开机或未开通GPRS功能";
        }

        return message;
    }
}
