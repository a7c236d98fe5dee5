/*
 * Defines the app's folder paths as strings under one root, for local data, phone-book avatars,
 * notice and message pictures, and child head pictures.
 */
package com.belteZa.constant;

public class PathConstant {
    //主目录
    public static final String ROOT_PATH = "/belteZa";
    public static final String LOCAL_PATH = ROOT_PATH + "/local";
    //电话本头像
    public static final String TELBOOK_ICON_PATH = ROOT_PATH + "/tbip";
    //通知图片
    public static final String NOTICE_PIC_PATH = ROOT_PATH + "/np";
    //消息图片
    public static final String MSG_PIC_PATH = ROOT_PATH + "/mp";
    //小孩头像
    public static final String STUDENT_HEAD_PIC_PATH = ROOT_PATH + "/shp";

}
