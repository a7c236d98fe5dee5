package com.belteZa.msginfo;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.ImageShowActivity;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.msgsend.MsgSendActivity;
import com.belteZa.msgsend.MsgSendToChooseActivity;
import com.belteZa.stub.server.SchoolServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class MessageErrorsTest {
    @Test
    public void refusedDeleteSendPictureAndEndedSession() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        Activity notices = tab(home, "msg");
        click(notices, R.id.notice_4);
        MsgReceiveInfoActivity list = next(notices, MsgReceiveInfoActivity.class);
        waitUntil(() -> rows(list) == 1);
        change("8014", "deletedBy", "[\"8101\"]"); // removed meanwhile on the parent's other phone
        row(list, 0).performLongClick();
        pickMenu(0);
        toast("数据不存在");
        assertEquals(1, rows(list));

        // a reply to a teacher who does not teach the child
        MsgSendActivity reply = open(MsgSendActivity.class, new Intent().putExtra("toid", "202")
                .putExtra("toname", "李校长").putExtra("msgtype", 4));
        type(reply, R.id.msgcontent, "收到。");
        click(reply, R.id.submit);
        toast("收信人不是孩子的老师");

        // a picture of another child's message
        ImageShowActivity show = open(ImageShowActivity.class, new Intent().putExtra("local", false)
                .putExtra("type", 2).putExtra("id", "9005").putExtra("filename", "202612111530008901.png"));
        ImageView image = (ImageView) show.findViewById(R.id.image);
        waitUntil(() -> image.getDrawable() != null && icon(image) == R.drawable.picloadfail);

        SchoolServer.ensureStarted().store().signOutAll(false, "8101"); // e.g. the password was changed elsewhere
        MsgSendToChooseActivity choose = open(MsgSendToChooseActivity.class, new Intent());
        waitUntil(() -> choose.findViewById(R.id.waitingFailText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, choose.findViewById(R.id.statusWaiting).getVisibility());
    }
}
