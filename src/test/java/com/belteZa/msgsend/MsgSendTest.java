package com.belteZa.msgsend;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.widget.WordWrapView;
import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class MsgSendTest {
    @Test
    public void messageToTeachersWithTypeAndPictures() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        tab(home, "msg");
        click(home, R.id.headexist);
        MsgSendActivity send = next(home, MsgSendActivity.class);
        click(send, R.id.submit);
        toast("请输入发送内容");
        type(send, R.id.msgcontent, "谢谢老师的关心。");
        click(send, R.id.submit);
        toast("请选择收信人");

        click(send, R.id.add);
        MsgSendToChooseActivity choose = next(send, MsgSendToChooseActivity.class);
        LinearLayout teachers = (LinearLayout) choose.findViewById(R.id.chooseLayout);
        waitUntil(() -> teachers.getChildCount() == 2);
        teachers.getChildAt(0).performClick();
        teachers.getChildAt(1).performClick();
        click(choose, R.id.headbutton2);
        back(send, choose);
        WordWrapView to = (WordWrapView) send.findViewById(R.id.msgto);
        assertEquals(2, to.getChildCount());
        to.getChildAt(1).performClick(); // 赵老师 is taken off
        to.getChildAt(0).performClick();
        toast("至少保留一个收信人");
        assertEquals("王老师", ((TextView) to.getChildAt(0)).getText().toString());

        click(send, R.id.msgtype);
        ((ViewGroup) popup().findViewById(R.id.itemLL)).getChildAt(3).performClick(); // 感谢

        File picture = new File(send.getCacheDir(), "gallery.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        addPicture(send, picture);
        addPicture(send, picture);
        ViewGroup imgLL = (ViewGroup) send.findViewById(R.id.imgLL);
        String kept = imgLL.getChildAt(1).getTag().toString();
        ((ViewGroup) imgLL.getChildAt(0)).getChildAt(1).performClick(); // the first picture's "X"
        assertEquals(2, imgLL.getChildCount());

        click(send, R.id.submit);
        toast("信息发送成功");
        assertTrue(send.isFinishing());
        assertTrue(server().contains("\"fromType\":1,\"fromId\":\"8101\",\"type\":4,\"studentIds\":[\"8301\"],"
                + "\"teacherIds\":[\"201\"],\"content\":\"感谢：谢谢老师的关心。\""));
        assertTrue(server().contains("\"pics\":[\"" + kept + "\"]"));
        assertTrue(server().contains("\"fileName\":\"" + kept + "\""));
    }
}
