package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Req;
import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The watch's settings, remote commands, web pages and payment services of the school server stand-in (stubs/server).
 * Each watch's settings are one record of the state's "settings" list (PositionServices.settings), seeded in
 * stubs/server/seed/position.json and watch.json: clockSetting, powerOffTime, startUpTime, sosSetting, telBook (PhonebookServices),
 * commands (the remote commands kept for the watch), reports (its start-ups and network reports), payType,
 * earnestDue, amountDetails; whether the watch is on is its "terminals" record's "online" (PositionServices). A watch
 * without a record gets the defaults below; the recharge amounts on offer are the state's "rechargePlans", the orders
 * made "rechargeOrders".
 */
final class WatchServices {
    private WatchServices() {}

    /** Alarms of a watch never set: five closed alarms at 00:00 on weekdays, ring 0, nothing after the parts mark. */
    static final String DEFAULT_CLOCKS = "0,0,00:00,159,0$%$%$%1,0,00:00,159,0$%$%$%2,0,00:00,159,0"
            + "$%$%$%3,0,00:00,159,0$%$%$%4,0,00:00,159,0~@~@~@";

    static void register(Store st, Map<String, Service> parent) {
        parent.put("setClockSetting", r -> {
            String clocks = r.get("clockSetting");
            for (String entry : clocks.split("~@~@~@", -1)[0].split("\\$%\\$%\\$%")) {
                if (!entry.matches("\\d+,[01],([01]\\d|2[0-3]):[0-5]\\d,\\d+,[0-4]")) {
                    throw new ServiceError(100015, "闹钟设置有误：" + entry);
                }
            }
            settings(st, watch(st, r)).put("clockSetting", clocks);
            return new JSONObject();
        });

        // A remote command is kept for the watch to fetch; a watch that was powered off takes none.
        parent.put("doremote", r -> {
            String act = r.get("act");
            if (!act.matches("poweroff|reset|callback1")) throw new ServiceError(1, "不支持的指令");
            JSONObject t = watch(st, r), s = settings(st, t);
            if (!t.optBoolean("online", true)) throw new ServiceError(1, "设备未开机或未开通GPRS功能");
            JSONArray commands = s.optJSONArray("commands");
            if (commands == null) s.put("commands", commands = new JSONArray());
            commands.put(new JSONObject().put("act", act).put("time", now()).put("parentId", st.session(r).userId));
            if (act.equals("poweroff")) t.put("online", false);
            return new JSONObject();
        });

        // Start-ups and network reports of the watch, counted per day, the latest day first.
        parent.put("initReportTimes", r -> {
            JSONArray reports = settings(st, watch(st, r)).optJSONArray("reports");
            TreeMap<String, int[]> days = new TreeMap<>(java.util.Collections.reverseOrder());
            for (int i = 0; reports != null && i < reports.length(); i++) {
                JSONObject rep = reports.getJSONObject(i);
                int[] n = days.computeIfAbsent(rep.getString("time").substring(0, 10), d -> new int[2]);
                n["startup".equals(rep.getString("type")) ? 0 : 1]++;
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, int[]> d : days.entrySet()) {
                list.put(new JSONObject().put("time", d.getKey()).put("startupTimes", String.valueOf(d.getValue()[0]))
                        .put("reportTimes", String.valueOf(d.getValue()[1])));
            }
            return new JSONObject().put("ReportTimes", list);
        });

        // The pages of the watch opened in LoginWebViewActivity (posted "from=hjy&token=...&ttt=...").
        page(st, parent, "/app/parent/trackRailM.jsp", "电子围栏");
        page(st, parent, "/app/parent/trackRailY.jsp", "电子围栏");
        page(st, parent, "/app/parent/indexSet.jsp", "安全管理");

        // Recharge: type 0 not open for this watch, 1 first opening with an earnest due, 2 prepaid top-up.
        parent.put("getRechargePayInfo", r -> {
            JSONObject s = settings(st, watch(st, r));
            return new JSONObject().put("type", s.optInt("payType", 0)).put("earnestAmountY", s.optInt("earnestDue", 0))
                    .put("rechargeInfo", st.list("rechargePlans"));
        });
        parent.put("wxRechargeAppPay", r -> {
            JSONObject order = order(st, r, "WXPAY");
            return new JSONObject().put("payJson", new JSONObject().put("orderId", order.getString("id"))
                    .put("total", order.getInt("total")).put("body", order.getString("subject")).toString());
        });
        parent.put("aliRechargeAppPay", r -> {
            JSONObject order = order(st, r, "ALIPAY");
            return new JSONObject().put("orderInfo", "out_trade_no=" + order.getString("id") + "&total_fee="
                    + order.getInt("total") + "&subject=" + order.getString("subject"));
        });
        parent.put("initRecharge", r -> {
            JSONArray details = settings(st, watch(st, r)).optJSONArray("amountDetails");
            return new JSONObject().put("AmountDetails", details == null ? new JSONArray() : details);
        });
    }

    /** Adds the watch's alarms (getSystemSetting's clockSetting). */
    static void addClockSetting(JSONObject reply, JSONObject settings) throws Exception {
        reply.put("clockSetting", settings.optString("clockSetting", DEFAULT_CLOCKS));
    }

    /** Adds the watch's timed power off / on ("flag,HH:mm" each, "" when never set) and SOS switch (getY2Setting). */
    static void addY2Settings(JSONObject reply, JSONObject settings) throws Exception {
        reply.put("powerOffTime", settings.optString("powerOffTime")).put("startUpTime", settings.optString("startUpTime"))
                .put("sosSetting", settings.optString("sosSetting"));
    }

    /** Saves what syncY2Set sends of this area: powerOffTime "flag,HH:mm(off),HH:mm(on)" and sosSetting "0"/"1". */
    static void saveY2Settings(Req r, JSONObject settings) throws Exception {
        String power = r.opt("powerOffTime", null);
        if (power != null) {
            if (!power.matches("[01],\\d\\d:\\d\\d,\\d\\d:\\d\\d")) throw new ServiceError(100015, "定时开关机设置有误");
            String[] p = power.split(",");
            settings.put("powerOffTime", p[0] + "," + p[1]).put("startUpTime", p[0] + "," + p[2]);
        }
        String sos = r.opt("sosSetting", null);
        if (sos != null) {
            if (!sos.matches("[01]")) throw new ServiceError(100015, "SOS设置有误");
            settings.put("sosSetting", sos);
        }
    }

    /** The session's current watch; refuses the request when the parent has none. */
    static JSONObject watch(Store st, Req r) throws Exception {
        return PositionServices.watch(st, r);
    }

    /** The watch's settings record (one record of the "settings" list a watch, see PositionServices). */
    static JSONObject settings(Store st, JSONObject watch) throws Exception {
        return PositionServices.settings(st, watch);
    }

    /** A new unpaid recharge order of the chosen amount (plus the earnest still due), kept in "rechargeOrders". */
    private static JSONObject order(Store st, Req r, String payMode) throws Exception {
        JSONObject t = watch(st, r);
        JSONObject s = settings(st, t);
        if (s.optInt("payType", 0) == 0) throw new ServiceError(1, "该设备暂未开通充值");
        JSONObject plan = st.find("rechargePlans", "key", r.opt("rechargeKey", ""));
        if (plan == null) throw new ServiceError(100015, "请选择充值金额");
        int total = Integer.parseInt(plan.getString("amount")) + s.optInt("earnestDue", 0);
        return st.add("rechargeOrders", new JSONObject().put("terminalId", t.getString("id"))
                .put("parentId", st.session(r).userId).put("rechargeKey", plan.getString("key"))
                .put("total", total).put("payMode", payMode).put("status", "unpaid").put("time", now())
                .put("subject", "话费充值" + plan.getString("amount") + "元"));
    }

    /** A plain page that shows whose watch it is; an unknown token gets the sign-in message. */
    private static void page(Store st, Map<String, Service> parent, String path, String title) {
        parent.put(path, r -> {
            String body;
            try {
                JSONObject t = watch(st, r);
                JSONObject student = st.find("students", "terminalId", t.getString("id"));
                body = "<p>" + (student == null ? "" : student.getString("name")) + "的手表</p><p>号码："
                        + t.getString("phone") + "</p><p>IMEI：" + t.getString("imei") + "</p>";
            } catch (ServiceError e) {
                body = "<p>" + e.getMessage() + "</p>";
            }
            return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                    + title + "</h3>" + body + "<p><a href=\"javascript:lg.exitH()\">返回</a></p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        });
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
