package com.belteZa.login;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.db.UserDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LoginTest {
    @Test
    public void parentLogsInToHomeAndIsRemembered() {
        CommonLoginActivity a = login(0, "13800000001", "123456");
        assertEquals("家长登录", text(a, R.id.headtitle));
        MaipuMainActivity home = next(a, MaipuMainActivity.class);
        assertTrue(home.getIntent().getStringExtra("menuinfo").contains("\"stnameck\":\"张明\""));
        assertEquals("13800000001", new UserDB(RuntimeEnvironment.getApplication()).select().getCode());
    }

    @Test
    public void loginFormChecksItsFields() {
        login(0, "", "123456");
        toast("请输入账户");
        login(0, "13800000001", "");
        toast(RuntimeEnvironment.getApplication().getString(R.string.toast_need_user_pw));
        login(0, "13800000001", "wrong");
        toast("密码错误");
    }

    @Test
    public void teacherAndAdminLogInToTheirHomes() {
        CommonLoginActivity a = login(1, "13900000001", "123456");
        TchMainActivity teacher = next(a, TchMainActivity.class);
        assertTrue(teacher.getIntent().getBooleanExtra("hasWifiCheck", false));
        next(login(1, "13900000002", "123456"), TchAdminMainActivity.class);
        login(1, "13900000001", "654321");
        toast("密码错误");
    }
}
