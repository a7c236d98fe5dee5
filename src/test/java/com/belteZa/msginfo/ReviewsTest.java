package com.belteZa.msginfo;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ReviewsTest {
    @Test
    public void reviewsAndSentFeedbackWithReadStatesAndDelete() throws Exception {
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        MenuActivity menu = (MenuActivity) tab(home, "main");
        // what the home does when the server reports a new review (2026-12-11 15:30)
        new StudentNewMsgDB(menu).insert("8301", StudentNewMsgDB.TYPE_REVIEWS,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-11 15:30").getTime(), 0);
        menu.newMsgNotice("8301", StudentNewMsgDB.TYPE_REVIEWS);
        waitUntil(() -> icon(menu.findViewById(R.id.fun_dp)) == R.drawable.mp_m9_u);

        click(menu, R.id.fun_dp);
        MsgInfoTeaReviewsTabActivity host = next(menu, MsgInfoTeaReviewsTabActivity.class);
        assertEquals("老师点评", text(host, R.id.headtitle));
        Activity received = tab(host, "receive");
        waitUntil(() -> rows(received) == 3);
        assertEquals("在校表现：孙丽今天课堂发言积极。", rowText(received, 0));
        assertEquals("回复询问：孙丽最近表现很好，请放心。", rowText(received, 2));

        Activity sent = tab(host, "send");
        assertEquals(View.GONE, sent.findViewById(R.id.headview).getVisibility());
        waitUntil(() -> rowOf(sent, "感谢：谢谢王老师的照顾。") >= 0);
        change("8040", "readBy", "[\"201\",\"203\"]"); // 赵老师 reads it now
        row(sent, rowOf(sent, "询问：孙丽最近在校表现如何？")).performClick();
        MsgSendInfoDetailActivity detail = next(sent, MsgSendInfoDetailActivity.class);
        assertEquals("发送给王老师、赵老师的信息", text(detail, R.id.headtitle2));
        waitUntil(() -> text(detail, R.id.sendto).equals("王老师 已读\n赵老师 已读"));
        back(host, detail);
        row(sent, rowOf(sent, "询问：孙丽最近在校表现如何？")).performClick();
        assertTrue(next(sent, MsgSendInfoDetailActivity.class).getIntent().getStringExtra("readst").contains("赵老师  已读"));

        row(sent, rowOf(sent, "感谢：谢谢王老师的照顾。")).performClick();
        MsgSendInfoDetailActivity thanks = next(sent, MsgSendInfoDetailActivity.class);
        click(thanks, R.id.delete);
        popup().findViewById(R.id.submit).performClick();
        toast("信息删除成功");
        back(host, thanks);
        assertEquals(-1, rowOf(sent, "感谢：谢谢王老师的照顾。"));
        assertTrue(msg("8041").contains("\"deletedBy\":[\"8101\"]"));

        backToTab(menu, 14, host);
        waitUntil(() -> icon(menu.findViewById(R.id.fun_dp)) == R.drawable.mp_m9);
    }
}
