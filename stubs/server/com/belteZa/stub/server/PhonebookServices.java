package com.belteZa.stub.server;

import com.belteZa.stub.server.SchoolServer.Service;
import com.belteZa.stub.server.SchoolServer.ServiceError;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family-number ("亲情号码", the watch's phone book) services of /app/parent/parent.app, part of the school
 * server stand-in (stubs/server): getTelBook and saveTelBook, used by PhonebookActivity. The list is kept in the
 * settings record of the session's current watch (WatchServices.settings), field "telBook":
 * [{name, phone, iconType (1 system, 2 custom), icon}].
 */
final class PhonebookServices {
    private PhonebookServices() {}

    /** The most entries a watch's phone book holds. */
    static final int MAX = 50;

    static void register(Store st, Map<String, Service> m) {
        m.put("getTelBook", r -> {
            JSONObject t = WatchServices.watch(st, r);
            JSONArray book = WatchServices.settings(st, t).optJSONArray("telBook");
            return new JSONObject().put("telBook", book == null ? new JSONArray() : book).put("terminalId", t.getInt("id"));
        });

        m.put("saveTelBook", r -> {
            JSONObject t = WatchServices.watch(st, r);
            JSONArray sent = new JSONArray(r.get("telBook"));
            if (sent.length() > MAX) throw new ServiceError(100026, "亲情号码最多添加50个");
            JSONArray book = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject e = sent.getJSONObject(i);
                String name = e.optString("name");
                String phone = e.optString("phone");
                if (name.trim().isEmpty() || phone.trim().isEmpty()) throw new ServiceError(2003, "名称和号码不能为空");
                book.put(new JSONObject().put("name", name).put("phone", phone)
                        .put("iconType", e.optInt("iconType", 1)).put("icon", e.optString("icon")));
            }
            WatchServices.settings(st, t).put("telBook", book);
            return new JSONObject();
        });
    }
}
