package com.belteZa.msginfo;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NoticesTest {
    @Test
    public void schoolNoticesPageRefreshOpenAndDelete() throws Exception {
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        Activity notices = tab(home, "msg");
        home.newMsgNotice("8301", 7); // what the home does on a new school notice
        assertEquals(View.VISIBLE, notices.findViewById(R.id.red_1).getVisibility());
        click(notices, R.id.notice_1);
        MsgReceiveInfoActivity list = next(notices, MsgReceiveInfoActivity.class);
        assertEquals("学校通知", text(list, R.id.headtitle));
        waitUntil(() -> rows(list) == 10);
        assertEquals("校园通知：第11期校园简报已发布，请家长查看。", rowText(list, 0));
        ListView lv = (ListView) list.findViewById(R.id.xListView);
        lv.getAdapter().getView(11, null, lv).performClick(); // "查看更多"
        waitUntil(() -> rows(list) == 11);
        assertEquals("校园通知：第1期校园简报已发布，请家长查看。", rowText(list, 10));

        // the school admin adds a notice; pulling the list down shows it at the top, unread
        add("{\"id\":\"8099\",\"fromType\":3,\"fromId\":\"202\",\"type\":7,\"studentIds\":[\"8301\"],\"content\":"
                + "\"校园通知：明天运动会。\",\"time\":\"2026-12-11 20:00:00\",\"pics\":[],\"readBy\":[]}");
        list.onRefresh();
        waitUntil(() -> rows(list) == 12);
        assertEquals("校园通知：明天运动会。", rowText(list, 0));
        assertEquals(R.drawable.msg_t_xxtz_gly_u, icon(row(list, 0).findViewById(R.id.icon)));

        row(list, 0).performClick();
        assertEquals(R.drawable.msg_t_xxtz_gly, icon(row(list, 0).findViewById(R.id.icon)));
        MsgReceiveInfoDetailActivity detail = next(list, MsgReceiveInfoDetailActivity.class);
        assertEquals("李校长发来的信息", text(detail, R.id.headtitle2));
        assertEquals("校园通知：明天运动会。", text(detail, R.id.msg));
        waitUntil(() -> msg("8099").contains("\"readBy\":[\"8101\"]"));

        row(list, 1).performLongClick();
        pickMenu(0); // "删除该信息"
        waitUntil(() -> rows(list) == 11);
        assertEquals("校园通知：第10期校园简报已发布，请家长查看。", rowText(list, 1));
        assertTrue(msg("8011").contains("\"deletedBy\":[\"8101\"]"));

        backToTab(notices, 5, list);
        assertEquals(View.GONE, notices.findViewById(R.id.red_1).getVisibility());
        assertEquals("暂无任何通知", text(notices, R.id.tip_info_1));
    }
}
