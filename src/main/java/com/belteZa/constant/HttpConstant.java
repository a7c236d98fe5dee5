/*
 * Holds server endpoints, short request parameter names and the builder for phone-book avatar
 * image URLs.
 */
package com.belteZa.constant;

public class HttpConstant {

    //服务器地址
    public static final String JSP_URL = "http://www.school-app.example/";
    public static final String URL = "https://www.school-app.example/app/parent/parent.app";
    
    public static final String TOKEN = "token";
    public static final String JSON = "j";
    public static final String SERVICE = "s";


    //电话本头像地址前缀
    public static final String TELBOOK_ICON_URL = "http://img.school-media.example/telhead/";

    //电话本头像地址：按终端ID拆成两级三位数目录，再接文件名
    public static String getTelBookIconUrl(Integer terminalId, String icon) {
        // Splits the id into thousands and remainder, each zero-padded to at least three digits:
        // 123456 gives 123/456 and 5007 gives 005/007. A null id throws on unboxing.
        String t1 = String.format("%1$03d", terminalId / 1000);
        String t2 = String.format("%1$03d", terminalId % 1000);
        return TELBOOK_ICON_URL + t1 + "/" + t2 + "/" + icon;
    }

}
