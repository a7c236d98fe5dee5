package com.belteZa.teacher;

import static com.belteZa.Ui.*;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.pick;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.ABDApplication;
import com.belteZa.R;
import com.belteZa.db.UserDB;
import com.belteZa.login.CommonLoginActivity;
import com.belteZa.teacher.widget.TchSelectTextView;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TeacherTest {
    @Test
    public void homeTabsHaveTheirTitlesAndTheHeaderWritesAMessage() {
        TchMainActivity home = next(login(1, "13911000001", "123456"), TchMainActivity.class);
        assertEquals("消息", text(home, R.id.headtitle));
        String[][] tabs = {{"contact", "通讯录"}, {"check", "考勤"}, {"my", "个人中心"}, {"msg", "消息"}};
        for (String[] t : tabs) {
            tab(home, t[0]);
            assertEquals(t[1], text(home, R.id.headtitle));
            assertEquals("msg".equals(t[0]) ? View.VISIBLE : View.INVISIBLE, home.findViewById(R.id.headexist).getVisibility());
        }
        click(home, R.id.headexist);
        TchMsgSendActivity send = next(home, TchMsgSendActivity.class);
        assertEquals(View.VISIBLE, send.findViewById(R.id.toStudent).getVisibility());
    }

    @Test
    public void myInfoShowsClassesChangesPasswordSetsTheClassHotspotAndSwitchesUser() throws Exception {
        TchMainActivity home = next(login(1, "13911000003", "123456"), TchMainActivity.class);
        Activity my = tab(home, "my");
        ViewGroup rows = my.findViewById(R.id.myInfoLayout);
        String[] shown = {"阳光实验小学", "卫老师", "一年级（6）班", "班主任（有添加新学生权限）", "二年级（5）班", "任课老师"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], ((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText().toString());
        }

        click(my, R.id.submit);
        toast("请输入旧密码");
        type(my, R.id.oldpasswd, "000000");
        type(my, R.id.newpasswd, "pw11203");
        type(my, R.id.newpasswdrepeat, "pw11204");
        click(my, R.id.submit);
        toast("新密码和确认新密码不一致");
        type(my, R.id.newpasswdrepeat, "pw11203");
        click(my, R.id.submit);
        toast("旧密码错误");
        type(my, R.id.oldpasswd, "123456");
        click(my, R.id.submit);
        toast("密码修改成功");
        assertEquals("pw11203", record("teachers", "id", "11203").getString("password"));
        String token = ((ABDApplication) my.getApplication()).getToken_2(my);
        assertTrue(token.startsWith("t11203-"));
        assertEquals(token, new UserDB(my).select().getPassword());

        click(my, R.id.wificheckset); // with the new token
        TchWifiCheckSetActivity wifi = next(my, TchWifiCheckSetActivity.class);
        waitUntil(() -> wifi.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
        assertEquals("一年级（6）班", ((TchSelectTextView) wifi.findViewById(R.id.banjick)).getText());
        assertEquals("08:00-09:00", text(wifi, R.id.timeck));
        click(wifi, R.id.submit);
        toast("请输入地点名称");
        type(wifi, R.id.name, "一年级教室");
        type(wifi, R.id.macAddr, "a0-b1-c2-d3-e4-f6");
        click(wifi, R.id.submit);
        toast("请正确输入设备MAC地址");
        type(wifi, R.id.macAddr, "A0:B1:C2:D3:E4:F6");
        click(wifi, R.id.submit);
        toast("同步成功");
        JSONObject set = record("wifiCheckSets", "banjiId", "11013");
        assertEquals("A0:B1:C2:D3:E4:F6", set.getString("macAddr"));
        assertEquals(java.time.LocalDate.now() + " 08:00", set.getString("startTime"));
        click(wifi, R.id.banjick);
        pick("二年级（5）班");
        waitUntil(() -> "二年级教室".equals(text(wifi, R.id.name)));
        assertEquals("07:30-08:10", text(wifi, R.id.timeck));

        click(my, R.id.changeuser);
        CommonLoginActivity form = next(my, CommonLoginActivity.class);
        assertEquals(1, form.getIntent().getIntExtra("isteacher", 0));
        assertTrue(home.isFinishing());
        assertEquals(null, new UserDB(my).select().getPassword());
    }
}
