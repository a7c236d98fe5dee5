package com.belteZa.teacher.msgsend;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.widget.WordWrapView;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class TchMsgSendTest {
    @Test
    public void homeworkWithAPictureToAChosenChildShowsInTheParentsHomework() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TchMainActivity home = next(login(1, "13911000001", "123456"), TchMainActivity.class);
        click(home, R.id.headexist);
        TchMsgSendActivity send = next(home, TchMsgSendActivity.class);
        click(send, R.id.submit);
        toast("请输入发送内容");
        type(send, R.id.msgcontent, "背诵课文第三段。");
        click(send, R.id.submit);
        toast("请选择收信人");

        click(send, R.id.add);
        TchMsgSendToChooseActivity choose = next(send, TchMsgSendToChooseActivity.class);
        ViewGroup students = (ViewGroup) choose.findViewById(R.id.chooseLayout);
        waitUntil(() -> students.getChildCount() > 0);
        for (int i = 0; i < students.getChildCount(); i++) {
            View row = students.getChildAt(i);
            if ("钱小宝妈妈".equals(((TextView) row.findViewById(R.id.name)).getText().toString())) row.performClick();
        }
        click(choose, R.id.headbutton2);
        back(send, choose);
        WordWrapView to = (WordWrapView) send.findViewById(R.id.msgto);
        assertEquals("钱小宝妈妈", ((TextView) to.getChildAt(0)).getText().toString());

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
        assertEquals("", text(send, R.id.msgcontent));
        assertEquals(1, imgLL.getChildCount());
        assertTrue(server().contains("\"fromType\":2,\"fromId\":\"11201\",\"type\":1,\"studentIds\":[\"11301\"],"
                + "\"content\":\"作业：背诵课文第三段。\""));
        assertTrue(server().contains("\"pics\":[\"" + kept + "\"]"));

        MaipuMainActivity parent = next(login(0, "13811000001", "123456"), MaipuMainActivity.class);
        MenuActivity menu = (MenuActivity) tab(parent, "main");
        click(menu, R.id.fun_zy);
        MsgInfoZuoyeTabActivity homework = next(menu, MsgInfoZuoyeTabActivity.class);
        Activity list = homework.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rows(list) > 0);
        assertEquals("作业：背诵课文第三段。", rowText(list, 0));
    }
}
