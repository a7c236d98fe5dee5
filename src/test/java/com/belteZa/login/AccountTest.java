package com.belteZa.login;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import cn.jpush.android.api.JPushInterface;
import com.belteZa.AppTestRunner;
import com.belteZa.GKInitActivity;
import com.belteZa.R;
import com.belteZa.db.UserDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class AccountTest {
    private static String smsCode(String phone, int digits) {
        Matcher m = Pattern.compile("\"" + phone + "\":\"(\\d{" + digits + "})\"").matcher(server());
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void rememberedParentGoesHomeAndSeesANewerVersion() throws Exception {
        next(login(0, "13800000001", "123456"), MaipuMainActivity.class);
        String version = "{\"VersionCode\":1,\"VersionName\":\"1.0.0\",\"FileName\":\"belteZa.apk\",\"size\":\"8.2M\","
                + "\"Url\":\"http://www.school-app.example/download/belteZa.apk\"}";
        SchoolServer.ensureStarted().store().set("version", version.replace(":1,", ":2,").replace("1.0.0", "1.1.0"));
        try {
            next(open(GKInitActivity.class, new Intent()), MaipuMainActivity.class);
        } finally {
            SchoolServer.ensureStarted().store().set("version", version);
        }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.1.0"));
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(android.app.AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }

    @Test
    public void rememberedTeacherGoesToTeacherHome() {
        next(login(1, "13900000001", "123456"), TchMainActivity.class);
        TchMainActivity home = next(open(GKInitActivity.class, new Intent()), TchMainActivity.class);
        assertEquals(View.VISIBLE, tab(home, "my").findViewById(R.id.wificheckset).getVisibility());
    }

    @Test
    public void rememberedAdminGoesToAdminHome() {
        next(login(1, "13900000002", "123456"), TchAdminMainActivity.class);
        next(open(GKInitActivity.class, new Intent()), TchAdminMainActivity.class);
    }

    @Test
    public void refusedStoredLoginReturnsToTheFilledLoginForm() {
        new UserDB(RuntimeEnvironment.getApplication()).insert("13800000002", "stale-token", 1, null, 0, 0, 0, "", "");
        CommonLoginActivity form = next(open(GKInitActivity.class, new Intent()), CommonLoginActivity.class);
        assertEquals("13800000002", text(form, R.id.userCode));
    }

    @Test
    public void parentRegistersWithTheSmsCode() {
        RegisterActivity r = open(RegisterActivity.class, new Intent());
        type(r, R.id.phone, "13811112222");
        type(r, R.id.name, "孙妈妈");
        type(r, R.id.passwd, "abc123");
        type(r, R.id.passwdrepeat, "abc124");
        click(r, R.id.submit);
        toast("登录密码和确认登录密码不一致");
        type(r, R.id.passwdrepeat, "abc123");
        click(r, R.id.submit);
        RegisterStep2Activity step2 = next(r, RegisterStep2Activity.class);
        click(step2, R.id.getcode);
        toast("成功发送验证码");
        type(step2, R.id.code, "000000".equals(smsCode("13811112222", 6)) ? "111111" : "000000");
        click(step2, R.id.submit);
        toast("验证码错误");
        type(step2, R.id.code, smsCode("13811112222", 6));
        click(step2, R.id.submit);
        next(step2, MaipuMainActivity.class);
        assertTrue(server().contains("\"name\":\"孙妈妈\""));
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        ForgetStep1Activity f1 = open(ForgetStep1Activity.class, new Intent().putExtra("phone", "13800000005"));
        click(f1, R.id.submit);
        ForgetStep2Activity f2 = next(f1, ForgetStep2Activity.class);
        click(f2, R.id.getcode);
        toast("成功发送验证码");
        type(f2, R.id.code, smsCode("13800000005", 4));
        type(f2, R.id.newpasswd, "newpw5");
        click(f2, R.id.submit);
        next(f2, MaipuMainActivity.class);
        login(0, "13800000005", "123456");
        toast("密码错误");
        next(login(0, "13800000005", "newpw5"), MaipuMainActivity.class);
    }

    @Test
    public void passwordIsChangedFromThePersonalCentre() {
        MaipuMainActivity home = next(login(0, "13800000006", "123456"), MaipuMainActivity.class);
        Activity my = tab(home, "my");
        click(my, R.id.xgmm);
        PasswdModifyActivity m = next(my, PasswdModifyActivity.class);
        assertEquals("13800000006", text(m, R.id.userCode));
        type(m, R.id.oldpasswd, "000000");
        type(m, R.id.newpasswd, "pw6new");
        type(m, R.id.newpasswdrepeat, "pw6new");
        click(m, R.id.submit);
        toast("旧密码错误");
        type(m, R.id.oldpasswd, "123456");
        click(m, R.id.submit);
        toast("密码修改成功");
        next(login(0, "13800000006", "pw6new"), MaipuMainActivity.class);
    }

    @Test
    public void passwordResetByGuardianPhoneShowsTheNewPassword() {
        PasswdResetActivity r = open(PasswdResetActivity.class, new Intent().putExtra("usercode", "13800000007"));
        type(r, R.id.phone, "13600000000");
        click(r, R.id.submit);
        toast("输入资料不匹配");
        type(r, R.id.phone, "13600000007");
        click(r, R.id.submit);
        waitUntil(() -> text(r, R.id.result).startsWith("您的新密码为："));
        next(login(0, "13800000007", text(r, R.id.result).substring(7)), MaipuMainActivity.class);
    }

    @Test
    public void logOutAndSwitchLogin() {
        MaipuMainActivity home = next(login(0, "13800000003", "123456"), MaipuMainActivity.class);
        click(tab(home, "my"), R.id.qhdl);
        CommonLoginActivity form = next(home, CommonLoginActivity.class);
        assertEquals("13800000003", text(form, R.id.userCode));
        assertEquals("logout", JPushInterface.getAlias());
        click(form, R.id.changeLogin);
        next(form, LoginChooseActivity.class);

        TchMainActivity teacher = next(login(1, "13900000003", "123456"), TchMainActivity.class);
        click(tab(teacher, "my"), R.id.changeuser);
        next(teacher, CommonLoginActivity.class);

        TchAdminMainActivity admin = next(login(1, "13900000002", "123456"), TchAdminMainActivity.class);
        click(tab(admin, "my"), R.id.qhzz);
        next(admin, CommonLoginActivity.class);
    }
}
