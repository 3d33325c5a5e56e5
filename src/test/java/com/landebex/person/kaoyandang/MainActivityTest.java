/*
 * Robolectric tests of MainActivity: swapping fragments through the bottom tabs, the static login
 * dialog, the double back press that finishes every open activity, the move back to login when a
 * second login has replaced the current one, and the static timer being stopped when the screen is
 * recreated. shown idles the main looper before reading the content container, because fragment
 * transactions run later on that looper.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.landebex.person.kaoyandang.activities.LoginActivity;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.SettingActivity;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.fragments.GeRenZhongXinFragment;
import com.landebex.person.kaoyandang.fragments.ShiJuanTiKuFragment;
import com.landebex.person.kaoyandang.fragments.ShouYeFragment;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivityTest extends AppTestCase {

    @Test
    public void tabsSwapFragmentsAndTheLoginPromptOpensLogin() {
        MainActivity main = launch(MainActivity.class);
        assertTrue(shown(main) instanceof ShouYeFragment);
        main.findViewById(R.id.shiJuanTiKu).performClick();
        assertTrue(shown(main) instanceof ShiJuanTiKuFragment);
        assertFalse(main.findViewById(R.id.shouYe).isSelected());
        main.findViewById(R.id.geRenZhongXin).performClick();
        assertTrue(shown(main) instanceof GeRenZhongXinFragment);
        assertTrue(main.findViewById(R.id.geRenZhongXin).isSelected());

        // toLoginDialog is static, so the same dialog is checked across clicks. Both cancle and
        // toLogin dismiss it, but only toLogin starts LoginActivity.
        assertFalse(MainActivity.toLoginDialog.isShowing());
        main.findViewById(R.id.setting).performClick();
        assertTrue(MainActivity.toLoginDialog.isShowing());
        MainActivity.toLoginDialog.findViewById(R.id.cancle).performClick();
        assertFalse(MainActivity.toLoginDialog.isShowing());
        main.findViewById(R.id.setting).performClick();
        MainActivity.toLoginDialog.findViewById(R.id.toLogin).performClick();
        assertFalse(MainActivity.toLoginDialog.isShowing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backTwiceClosesEveryActivity() {
        MainActivity main = launch(MainActivity.class);
        // A second activity is opened so the test can see that the exit finishes it as well as
        // main.
        SettingActivity other = launch(SettingActivity.class);
        // The first back press only shows a toast and leaves main open; the second finishes both
        // activities.
        main.onBackPressed();
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
    }

    @Test
    public void rejectedTokenAfterASecondLoginEndsOnTheLoginScreen() throws Exception {
        register("13800000000", "user@example.com", "secret1");
        LoginActivity login = launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.inputGuest)).setText("13800000000");
        ((TextView) login.findViewById(R.id.inputPassword)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        Intent toMain = nextStarted();
        // The login runs in the background, so the test waits for the global logged-in flag before
        // going on.
        waitUntil("the logged-in state", () -> GlobalConstantHolder.ifIsLoginedState);

        // The same account then logs in again through the service. Opening main from the first
        // login's intent must start LoginActivity with the login name filled in, finish main,
        // clear the flag, remove the saved password and say why in a toast.
        assertEquals(100, BaseDataService.userLogin("13800000000", "secret1").getInt("code"));
        MainActivity main = launch(MainActivity.class, toMain);
        Intent started = nextStarted();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("13800000000", started.getStringExtra("loginName"));
        assertTrue(main.isFinishing());
        assertFalse(GlobalConstantHolder.ifIsLoginedState);
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0)
                .getString("password", null));
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingTheMainScreenStopsTheOldTokenTimer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("userId", loggedInUser());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // MainActivity.timer is static, so the old Timer is captured before recreate.
        // java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
        // so the throw proves the old timer was stopped.
        Timer old = MainActivity.timer;
        main.recreate();
        assertThrows(IllegalStateException.class, () -> old.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    private static Fragment shown(MainActivity main) {
        // Runs pending fragment transactions before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.contentContainer);
    }
}
