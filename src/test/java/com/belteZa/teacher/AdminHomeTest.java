package com.belteZa.teacher;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.TabActivity;
import android.view.View;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.teacher.admin.checkinfo.TchSchoolCheckInfoActivity;
import com.belteZa.teacher.admin.managecenter.TchManageCenterActivity;
import com.belteZa.teacher.admin.msg.TchAdminMsgInfoTabActivity;
import com.belteZa.teacher.admin.msg.TchBanjiMsgSendInfoActivity;
import com.belteZa.teacher.admin.msg.TchNoticeMsgSendInfoActivity;
import com.belteZa.teacher.admin.msg.TchSchoolMsgSendInfoActivity;
import com.belteZa.teacher.admin.phoneset.TchAdminStuManageTabActivity;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdminHomeTest {
    @Test
    public void adminHomeShowsItsFourTabsWithTheirTitlesAndExitsOnASecondBack() {
        TchAdminMainActivity home = next(login(1, "13900000002", "123456"), TchAdminMainActivity.class);
        assertEquals("校园通知", text(home, R.id.headtitle));
        assertEquals(View.GONE, home.findViewById(R.id.headexist).getVisibility());
        assertEquals(4, home.getTabHost().getTabWidget().getTabCount());
        TabActivity notices = (TabActivity) home.getLocalActivityManager().getCurrentActivity();
        assertTrue(notices instanceof TchAdminMsgInfoTabActivity);
        assertTrue(tab(notices, "nschool") instanceof TchSchoolMsgSendInfoActivity);
        assertTrue(tab(notices, "nclass") instanceof TchBanjiMsgSendInfoActivity);
        assertTrue(tab(notices, "nteacher") instanceof TchNoticeMsgSendInfoActivity);

        assertTrue(tab(home, "check") instanceof TchSchoolCheckInfoActivity);
        assertEquals("考勤", text(home, R.id.headtitle));
        assertTrue(tab(home, "phoneset") instanceof TchAdminStuManageTabActivity);
        assertEquals("学生管理", text(home, R.id.headtitle));
        assertTrue(tab(home, "my") instanceof TchManageCenterActivity);
        assertEquals("管理中心", text(home, R.id.headtitle));
        assertSame(notices, tab(home, "schoolmsg"));
        assertEquals("通知", text(home, R.id.headtitle));

        notices.onBackPressed();
        toast("再按一次退出" + home.getString(R.string.title_name));
        assertFalse(home.isFinishing());
        notices.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
