package com.belteZa.msginfo;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.belteZa.R;
import com.belteZa.main.ImageCheckActivity;
import com.belteZa.stub.server.SchoolServer;
import java.lang.reflect.Method;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the message tests: list rows, popups, results going back, the server's message records. */
public final class Msgs {
    private Msgs() {}

    /** A message record of the server stand-in, as JSON text. */
    public static String msg(String id) {
        try {
            JSONArray all = new JSONObject(server()).getJSONArray("messages");
            for (int i = 0; i < all.length(); i++) if (id.equals(all.getJSONObject(i).getString("id"))) return all.getString(i);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** Adds a message record, as the other side's screens would. */
    public static void add(String record) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray("messages");
        SchoolServer.ensureStarted().store().set("messages", all.put(new JSONObject(record)).toString());
    }

    /** Sets a list field of a message record, as the other side's screens would. */
    public static void change(String id, String field, String json) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) all.getJSONObject(i).put(field, new JSONArray(json));
        }
        SchoolServer.ensureStarted().store().set("messages", all.toString());
    }

    /** Row i of a message list (item 0 of its adapter is the pull header). */
    public static View row(Activity list, int i) {
        ListView lv = (ListView) list.findViewById(R.id.xListView);
        return lv.getAdapter().getView(i + 1, null, lv);
    }

    public static String rowText(Activity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.msg)).getText().toString();
    }

    public static int rows(Activity list) {
        return ((ListView) list.findViewById(R.id.xListView)).getAdapter().getCount() - 2;
    }

    public static int rowOf(Activity list, String text) {
        for (int i = 0; i < rows(list); i++) if (rowText(list, i).equals(text)) return i;
        return -1;
    }

    /** The drawable resource an ImageView shows. */
    public static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Taps item i of the long-press menu. */
    public static void pickMenu(int i) {
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
    }

    /** The screen goes back; its result reaches the top-level screen that started it, as Android delivers it. */
    public static void back(Activity starter, Activity screen) {
        if (!screen.isFinishing()) screen.onBackPressed();
        shadowOf(starter).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen goes back to the tab screen that started it: as a tab host (ActivityGroup) does on a device, the
     * result goes to that tab's onActivityResult (Robolectric's receiveResult does not hand it on to a tab).
     */
    public static void backToTab(Activity tab, int requestCode, Activity screen) throws Exception {
        if (!screen.isFinishing()) screen.onBackPressed();
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(tab, requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a gallery picture: ImageMenu "local", the gallery's answer, ImageCheckActivity "send", the upload. */
    public static void addPicture(Activity send, java.io.File picture) {
        ViewGroup imgLL = (ViewGroup) send.findViewById(R.id.imgLL);
        int before = imgLL.getChildCount();
        click(send, R.id.imgAdd);
        waitUntil(() -> popup() != null);
        popup().findViewById(R.id.local).performClick();
        Intent gallery = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(send).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ImageCheckActivity check = next(send, ImageCheckActivity.class);
        click(check, R.id.send);
        back(send, check);
        waitUntil(() -> imgLL.getChildCount() == before + 1);
    }
}
