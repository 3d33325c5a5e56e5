/*
 * Robolectric tests that drive the login, registration, find-password, settings and
 * change-password screens by typing into fields and clicking views. They check results through
 * toasts, alert dialogs, the next started intent, the "UserInfo" shared preferences, and direct
 * BaseDataService calls. Checks a screen makes before sending anything are asserted right after
 * the click. Outcomes that depend on a backend reply are awaited with the inherited waitUntil and
 * waitForToast helpers. Two screens keep their verification codes in private fields, which the
 * tests read by reflection.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.landebex.person.kaoyandang.activities.FindPasswordActivity;
import com.landebex.person.kaoyandang.activities.LaunchPager;
import com.landebex.person.kaoyandang.activities.LoginActivity;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.ModifyPasswordActivity;
import com.landebex.person.kaoyandang.activities.PersonalInfoShow;
import com.landebex.person.kaoyandang.activities.RegisterActivity;
import com.landebex.person.kaoyandang.activities.SelectSchoolActivity;
import com.landebex.person.kaoyandang.activities.SettingActivity;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class AccountTest extends AppTestCase {
    private static final String PHONE = "13800000000";

    /**
     * True once the most recent dialog is no longer showing; the tests use this to assert that a
     * failed request does not leave a waiting dialog on screen.
     */
    private static boolean dialogGone() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Expects MainActivity with the registered userId, the phone and password saved in
     * preferences, and a token that checkToken answers with code 100. A second login screen is
     * then checked for its links to registration and password recovery.
     */
    @Test
    public void loginOpensMainAndSavesCredentials() throws Exception {
        String userId = register(PHONE, "user@example.com", "secret1");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.inputGuest, PHONE);
        type(login, R.id.inputPassword, "secret1");
        login.findViewById(R.id.login).performClick();

        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(userId, started.getStringExtra("userId"));
        // Polled rather than asserted once, so the check does not depend on when the login reply
        // is handled.
        waitUntil("the logged-in state", () -> GlobalConstantHolder.ifIsLoginedState);
        assertTrue(login.isFinishing());
        assertEquals(PHONE, prefs().getString("loginName", null));
        assertEquals("secret1", prefs().getString("password", null));
        assertEquals(100, BaseDataService.checkToken(userId, GlobalConstantHolder.token).getInt("code"));

        login = launch(LoginActivity.class);
        login.findViewById(R.id.toRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        login.findViewById(R.id.findPassword).performClick();
        assertEquals(FindPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Three refusals in order: a missing password is rejected before any request, a wrong password
     * gets the backend's refusal, and with the server stopped the right password gives "服务器错误",
     * leaving the user logged out and the screen open.
     */
    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndADownBackend() throws Exception {
        register(PHONE, "user@example.com", "secret1");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.inputGuest, PHONE);
        login.findViewById(R.id.login).performClick();
        assertEquals("登录信息不完整", ShadowToast.getTextOfLatestToast());

        type(login, R.id.inputPassword, "wrong12");
        login.findViewById(R.id.login).performClick();
        waitForToast("用户名或密码错误");

        // The server is stopped only after the wrong-password case, so the correct password that
        // follows can fail only because the backend is down.
        server.stop();
        type(login, R.id.inputPassword, "secret1");
        login.findViewById(R.id.login).performClick();
        waitForToast("服务器错误");
        assertFalse(GlobalConstantHolder.ifIsLoginedState);
        assertFalse(login.isFinishing());
    }

    /**
     * With every reply set to code 102, login reports a server error and its dialog closes. With
     * credentials saved, the launch screen still moves on to MainActivity for both code 102 and a
     * non-JSON body.
     */
    @Test
    public void anotherCodeOrABadReplyLeavesNeitherLoginNorSplashStuck() throws Exception {
        answerAll("{\"code\":102}");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.inputGuest, PHONE);
        type(login, R.id.inputPassword, "secret1");
        login.findViewById(R.id.login).performClick();
        waitForToast("服务器错误");
        assertTrue(dialogGone());

        prefs().edit().putString("loginName", PHONE).putString("password", "secret1").commit();
        // One launch per reply body, so each of the two must end with MainActivity as the next
        // started intent.
        for (String reply : new String[] {"{\"code\":102}", "<html>"}) {
            answerAll(reply);
            launch(LaunchPager.class);
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    /**
     * With the backend stopped, each screen reports the failure and stays usable. The
     * find-password button is enabled again, and the register code button is clickable again with
     * its retry text. Personal info saves fail, with and without edits, while the dialog closes
     * and the screen stays open.
     */
    @Test
    public void aDownBackendIsReportedAndFreesTheScreen() throws Exception {
        loggedInUser();
        server.stop();
        FindPasswordActivity find = launch(FindPasswordActivity.class);
        type(find, R.id.emailToFind, "first.last@mail.example.com");
        find.findViewById(R.id.sendVerificationCode).performClick();
        waitForToast("服务器错误");
        assertTrue(find.findViewById(R.id.sendVerificationCode).isEnabled());
        RegisterActivity reg = launch(RegisterActivity.class);
        type(reg, R.id.guest_register, PHONE);
        // Clears the "服务器错误" toast left by the find-password screen, so that same text cannot
        // satisfy the next wait.
        ShadowToast.reset();
        reg.findViewById(R.id.getYanzhengma).performClick();
        waitForToast("服务器错误");
        waitUntil("the code button to be free again", () -> reg.findViewById(R.id.getYanzhengma).isClickable()
                && text(reg, R.id.getYanzhengma).equals("重新获取验证码"));

        PersonalInfoShow info = launch(PersonalInfoShow.class);
        info.findViewById(R.id.lastButton).performClick();
        // Without edits no confirmation is asked for; after editing, the same button shows a
        // dialog that confirm() accepts before the save is attempted.
        waitUntil("the save without edits to fail", AccountTest::dialogGone);
        info.findViewById(R.id.edit).performClick();
        type(info, R.id.nameEdit, "小明");
        type(info, R.id.signEdit, "一战上岸");
        info.findViewById(R.id.lastButton).performClick();
        confirm();
        waitUntil("the save with edits to fail", AccountTest::dialogGone);
        assertFalse(info.isFinishing());
    }

    /**
     * A code sent to 13800000009 is refused for another number. A wrong code gives "验证码错误". The
     * real code with a different phone produces no alert, while the matching phone reaches the
     * confirmation alert that registration asks for.
     */
    @Test
    public void registerNeedsTheCodeSentToThatPhone() {
        RegisterActivity reg = launch(RegisterActivity.class);
        reg.findViewById(R.id.agreeProtocal).performClick();
        type(reg, R.id.guest_register, PHONE);
        type(reg, R.id.yanzhengma, "zzzzzz");
        type(reg, R.id.email_register, "first.last@mail.example.com");
        type(reg, R.id.password_register, "secret1");
        type(reg, R.id.again_password_register, "secret1");
        reg.findViewById(R.id.register).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.yanzhengma, requestSmsCode(reg, "13800000009"));
        // requestSmsCode left the phone field set to 13800000009, so PHONE is typed back to pair
        // the code with the wrong number.
        type(reg, R.id.guest_register, PHONE);
        reg.findViewById(R.id.register).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        type(reg, R.id.guest_register, "13800000009");
        reg.findViewById(R.id.register).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Register stays disabled until the agreement box is ticked. After confirming, the test
     * expects SelectSchoolActivity with ifReturn false, the phone saved as loginName, and a userId
     * equal to the one returned by logging in with the e-mail.
     */
    @Test
    public void registerWithSmsCodeOpensSchoolChoice() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class);
        String code = requestSmsCode(reg, PHONE);
        type(reg, R.id.yanzhengma, code);
        type(reg, R.id.email_register, "user@example.com");
        type(reg, R.id.password_register, "secret1");
        type(reg, R.id.again_password_register, "secret1");
        assertFalse(reg.findViewById(R.id.register).isEnabled());
        reg.findViewById(R.id.agreeProtocal).performClick();
        assertTrue(reg.findViewById(R.id.register).isEnabled());
        reg.findViewById(R.id.register).performClick();
        confirm();

        Intent started = nextStarted();
        assertEquals(SelectSchoolActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("ifReturn", true));
        assertEquals(PHONE, prefs().getString("loginName", null));
        assertEquals(started.getStringExtra("userId"),
                BaseDataService.userLogin("user@example.com", "secret1").getString("userId"));
    }

    /**
     * The toasts show the order in which the rules are checked. A 7-digit phone is rejected when a
     * code is requested. An empty code field makes the form incomplete, then come a wrong code, a
     * malformed e-mail, a password that is too short and a mismatch. Only after confirming does
     * the backend report the phone taken, and then the e-mail taken.
     */
    @Test
    public void registerChecksEachRuleInOrder() throws Exception {
        register(PHONE, "taken@example.com", "secret1");
        RegisterActivity reg = launch(RegisterActivity.class);
        reg.findViewById(R.id.agreeProtocal).performClick();
        type(reg, R.id.guest_register, "1380000");
        reg.findViewById(R.id.getYanzhengma).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        String code = requestSmsCode(reg, PHONE);
        type(reg, R.id.email_register, "taken@example");
        type(reg, R.id.password_register, "abc12");
        type(reg, R.id.again_password_register, "other12");
        // The code field is still empty here because requestSmsCode does not type the code, so the
        // form counts as incomplete.
        reg.findViewById(R.id.register).performClick();
        assertEquals("注册信息不完整", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.yanzhengma, code + "1");
        reg.findViewById(R.id.register).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.yanzhengma, code);
        reg.findViewById(R.id.register).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.email_register, "taken@example.com");
        reg.findViewById(R.id.register).performClick();
        // "abc12" has 5 characters and fails the six-character rule; "abc123" on the next step
        // passes it.
        assertEquals("请输入至少6位由字母和数字组成的密码", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.password_register, "abc123");
        reg.findViewById(R.id.register).performClick();
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.again_password_register, "abc123");
        reg.findViewById(R.id.register).performClick();
        confirm();
        waitForToast("该手机号已注册");

        // A phone that has not been registered lets the check reach the e-mail, which was
        // registered at the start of the test.
        type(reg, R.id.guest_register, "13800000009");
        reg.findViewById(R.id.register).performClick();
        confirm();
        waitForToast("该邮箱已注册");
        assertFalse(reg.isFinishing());
    }

    /**
     * A malformed e-mail is refused before any request, and an unknown one gets "该邮箱未注册" with the
     * button enabled again. For the registered address, the code kept in localVerificationCode is
     * read by reflection. A wrong code is refused, and the right one shows the stored password,
     * after which confirming opens LoginActivity.
     */
    @Test
    public void findPasswordShowsThePasswordAndLeadsToLogin() throws Exception {
        register(PHONE, "user@example.com", "secret1");
        FindPasswordActivity find = launch(FindPasswordActivity.class);
        type(find, R.id.emailToFind, "user@example");
        find.findViewById(R.id.sendVerificationCode).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        type(find, R.id.emailToFind, "nobody@example.com");
        find.findViewById(R.id.sendVerificationCode).performClick();
        waitForToast("该邮箱未注册");
        assertTrue(find.findViewById(R.id.sendVerificationCode).isEnabled());

        type(find, R.id.emailToFind, "user@example.com");
        find.findViewById(R.id.sendVerificationCode).performClick();
        // findedPassword turning non-null is taken as the sign that the reply was handled and the
        // local code was set.
        waitUntil("the e-mail reply", () -> field(find, "findedPassword") != null);
        String code = (String) field(find, "localVerificationCode");
        type(find, R.id.yanzhengma, code + "1");
        find.findViewById(R.id.nextButton).performClick();
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());

        type(find, R.id.yanzhengma, code);
        find.findViewById(R.id.nextButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("secret1", shadowOf(dialog).getMessage().toString());
        confirm();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * The school setting opens SelectSchoolActivity with ifMain false, and the password entry
     * opens ModifyPasswordActivity. Exiting opens LoginActivity, finishes settings, clears the
     * logged-in flag, USER_ID and the saved password, and keeps the phone, which the new login
     * screen shows.
     */
    @Test
    public void settingsOpenSchoolChoiceAndPasswordChangeAndLogOut() throws Exception {
        loggedInUser();
        prefs().edit().putString("loginName", PHONE).putString("password", "secret1").commit();
        SettingActivity settings = launch(SettingActivity.class);
        settings.findViewById(R.id.baokaoSetting).performClick();
        Intent started = nextStarted();
        assertEquals(SelectSchoolActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("ifMain", true));
        settings.findViewById(R.id.modifyPassword).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());

        settings.findViewById(R.id.exitButton).performClick();
        started = nextStarted();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(GlobalConstantHolder.ifIsLoginedState);
        assertNull(GlobalConstantHolder.USER_ID);
        assertNull(prefs().getString("password", null));
        // The login screen is launched with the exact intent that exit started, so it sees
        // whatever extras exit put there.
        LoginActivity login = launch(LoginActivity.class, started);
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.inputGuest)).getText().toString());
    }

    /**
     * Local rules come first: an empty old password, a new password that is too short, then a
     * mismatch. A wrong old password is rejected only by the backend. Success asks for a new login
     * with loginName passed along and the saved password removed; afterwards the old password gets
     * code 101 and the new one returns the same userId.
     */
    @Test
    public void changePasswordChecksEachRuleInOrderThenAsksToLogInAgain() throws Exception {
        String userId = loggedInUser();
        prefs().edit().putString("loginName", PHONE).putString("password", "secret1").commit();
        ModifyPasswordActivity modify = launch(ModifyPasswordActivity.class);
        type(modify, R.id.inputNewPassword, "abc12");
        type(modify, R.id.confirmNewPassword, "other12");
        modify.findViewById(R.id.confirmModify).performClick();
        assertEquals("信息填写不完整", ShadowToast.getTextOfLatestToast());

        // "wrong12" passes every local rule, so the refusal for it can come only after the request
        // is sent.
        type(modify, R.id.inputOldPassword, "wrong12");
        modify.findViewById(R.id.confirmModify).performClick();
        assertEquals("请输入至少6位由字母和数字组成的密码", ShadowToast.getTextOfLatestToast());

        type(modify, R.id.inputNewPassword, "abc123");
        modify.findViewById(R.id.confirmModify).performClick();
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());

        type(modify, R.id.confirmNewPassword, "abc123");
        modify.findViewById(R.id.confirmModify).performClick();
        waitForToast("旧密码输入错误，请再次确认");

        type(modify, R.id.inputOldPassword, "secret1");
        modify.findViewById(R.id.confirmModify).performClick();
        waitForToast("修改成功，请重新登录");
        Intent started = nextStarted();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PHONE, started.getStringExtra("loginName"));
        assertNull(prefs().getString("password", null));
        assertEquals(101, BaseDataService.userLogin(PHONE, "secret1").getInt("code"));
        assertEquals(userId, BaseDataService.userLogin(PHONE, "abc123").getString("userId"));
    }

    /**
     * setText replaces the field content directly, so any TextWatcher on the field still runs just
     * as it would for typed input.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the name must match the preferences file the activities
     * write, or every assertion on saved values reads empty.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0);
    }

    /**
     * Clicks the positive button of the most recently shown alert dialog; it assumes such a dialog
     * was shown by the step just before.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The SMS code is only sent to the backend, so the test reads it where the activity keeps it. */
    private static String requestSmsCode(RegisterActivity reg, String phone) {
        type(reg, R.id.guest_register, phone);
        reg.findViewById(R.id.getYanzhengma).performClick();
        // If verificationCode is already non-null from an earlier request, the wait ends at once
        // and the older code is returned.
        waitUntil("an SMS code", () -> field(reg, "verificationCode") != null);
        return (String) field(reg, "verificationCode");
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses. Reflection
     * failures become AssertionError so callers, including lambdas, need not declare checked
     * exceptions.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
