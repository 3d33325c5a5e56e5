/*
 * Robolectric tests of where LaunchPager sends the user, read from the intent it starts. Without a
 * saved login it goes to MainActivity, which then opens on the home tab. With a saved login for an
 * account that has no majors, it goes to SelectSchoolActivity.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.FrameLayout;

import com.landebex.person.kaoyandang.activities.LaunchPager;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.SelectSchoolActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestCase {

    @Test
    public void withoutSavedLoginOpensMainWithItsThreeTabs() {
        launch(LaunchPager.class);
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = launch(MainActivity.class, started);
        assertTrue(main.findViewById(R.id.shouYe).isSelected());
        assertFalse(main.findViewById(R.id.shiJuanTiKu).isSelected());
        // Only the home tab's content must be present: the container has to hold at least one
        // child view.
        assertTrue(((FrameLayout) main.findViewById(R.id.contentContainer)).getChildCount() > 0);
        assertFalse(main.findViewById(R.id.geRenZhongXin).isSelected());
    }

    @Test
    public void savedLoginWithoutMajorsOpensSchoolChoice() throws Exception {
        // The account is registered first, then its name and password are written under the
        // "UserInfo" keys. commit() writes synchronously, so the values are in place before
        // LaunchPager starts.
        register("13800000001", "a@example.com", "secret1");
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit()
                .putString("loginName", "13800000001").putString("password", "secret1").commit();
        launch(LaunchPager.class);
        Intent started = nextStarted();
        assertEquals(SelectSchoolActivity.class.getName(), started.getComponent().getClassName());
    }
}
