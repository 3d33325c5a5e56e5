/*
 * Robolectric tests of the personal tab and the profile screen. Logged in, the tab shows the name,
 * signature and unread dot, refreshes them after a restart, and each row starts its screen. Logged
 * out, it shows the login button and keeps the rows behind the login dialog. On PersonalInfoShow,
 * the tests edit the name and signature, pick and crop a portrait, and check that back saves all
 * of it to the server.
 */
package com.landebex.person.kaoyandang;

import static com.landebex.person.kaoyandang.ListsTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.landebex.person.kaoyandang.activities.AboutUs;
import com.landebex.person.kaoyandang.activities.HistoryOfExam;
import com.landebex.person.kaoyandang.activities.LoginActivity;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.MyCollection;
import com.landebex.person.kaoyandang.activities.MyMessages;
import com.landebex.person.kaoyandang.activities.MyQuestionActivity;
import com.landebex.person.kaoyandang.activities.PersonalInfoShow;
import com.landebex.person.kaoyandang.activities.SettingActivity;
import com.landebex.person.kaoyandang.activities.StatisticsActivity;
import com.landebex.person.kaoyandang.activities.WrongsNoteBook;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PersonalTabTest extends AppTestCase {
    /**
     * Rows that open their screen only when a user is logged in. The array is parallel to
     * GATED_SCREENS: the row at each index must start the screen at the same index, so both orders
     * have to change together.
     */
    private static final int[] GATED_ROWS = {R.id.examStatistics, R.id.examHistory, R.id.wrongNotebook,
            R.id.myCollection, R.id.myQuestionBank, R.id.myMessageList, R.id.setting};
    private static final Class<?>[] GATED_SCREENS = {StatisticsActivity.class, HistoryOfExam.class,
            WrongsNoteBook.class, MyCollection.class, MyQuestionActivity.class, MyMessages.class, SettingActivity.class};

    /**
     * Intent for MainActivity that carries the user in its userId extra.
     */
    private static Intent main(String user) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("userId", user);
    }

    private static String started() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void loggedInShowsProfileAndUnreadDotAndRowsOpenTheirScreens() throws Exception {
        String user = loggedInUser();
        // The profile is saved before main starts, so the first load already has the nickname and
        // signature.
        BaseDataService.saveNewPersonalInfoToWeb(user, "小明", null, "一战上岸");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main(user)).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.geRenZhongXin).performClick();
        settle();
        View dot = main.findViewById(R.id.notRead);
        // The dot must be visible while messages are still unread.
        waitUntil("the profile and the dot",
                () -> "小明".equals(text(main, R.id.nickName)) && dot.getVisibility() == View.VISIBLE);
        assertEquals("一战上岸", text(main, R.id.personalSign));

        main.findViewById(R.id.personalInfo).performClick();
        assertEquals(PersonalInfoShow.class.getName(), started());
        for (int i = 0; i < GATED_ROWS.length; i++) {
            main.findViewById(GATED_ROWS[i]).performClick();
            assertEquals(GATED_SCREENS[i].getName(), started());
        }

        // Marking messages 1 to 3 read and renaming the user, then taking main through stop and
        // restart, must refresh both: the new name appears and the dot is gone.
        for (String message : new String[] {"1", "2", "3"}) {
            BaseDataService.changeToHasReadState(user, message);
        }
        BaseDataService.saveNewPersonalInfoToWeb(user, "小红", null, "一战上岸");
        controller.pause().stop().restart().start().resume();
        waitUntil("the new name and no dot",
                () -> "小红".equals(text(main, R.id.nickName)) && dot.getVisibility() == View.GONE);
    }

    @Test
    public void aLoginMadeElsewhereAndNullFieldsStillShowTheProfile() throws Exception {
        // Main starts with no user, and the login happens only afterwards, so the restart cycle
        // has to pick it up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.geRenZhongXin).performClick();
        settle();
        loggedInUser();
        // The reply passed to answerAll has a null icon, name and signature and a ticket count of
        // 2. Both screens must still show a profile: "2张", the literal text "null", the name
        // visible and the login button hidden.
        answerAll("{\"code\":100,\"results\":[{\"icon\":null,\"userName\":null,"
                + "\"signature\":null,\"ticketCount\":2}]}");
        controller.pause().stop().restart().start().resume();
        PersonalInfoShow info = launch(PersonalInfoShow.class);
        waitUntil("both profiles", () -> "2张".equals(text(info, R.id.money)) && "null".equals(text(main, R.id.nickName)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.nickName).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void loggedOutShowsLoginAndRowsAskToLogIn() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.geRenZhongXin).performClick();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nickName).getVisibility());
        for (int row : GATED_ROWS) {
            main.findViewById(row).performClick();
            assertTrue(MainActivity.toLoginDialog.isShowing());
            MainActivity.toLoginDialog.dismiss();
        }
        // While logged out, no row may start an activity; each one only shows the dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // personalInfo skips the dialog and goes straight to LoginActivity.
        main.findViewById(R.id.personalInfo).performClick();
        assertEquals(LoginActivity.class.getName(), started());

        main.findViewById(R.id.aboutUs).performClick();
        AboutUs about = launch(AboutUs.class, nextStarted());
        about.findViewById(R.id.lastButton).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void profileEditsAndAPickedPortraitAreSavedOnBack() throws Exception {
        String user = loggedInUser();
        BaseDataService.saveNewPersonalInfoToWeb(user, "小明", null, "一战上岸");
        // One ticket is added so the profile shows "1张".
        server.addTicket(user, null);
        launch(MainActivity.class, main(user)); // the profile posts to the main screen's handler
        PersonalInfoShow info = launch(PersonalInfoShow.class);
        waitUntil("the profile", () -> "1张".equals(text(info, R.id.money)));
        assertEquals("小明", text(info, R.id.name));

        info.findViewById(R.id.edit).performClick();
        EditText name = info.findViewById(R.id.nameEdit), sign = info.findViewById(R.id.signEdit);
        assertEquals("一战上岸", sign.getText().toString());
        // An empty name is refused with a toast. A non-empty one is shown at once while the screen
        // stays open.
        name.setText("");
        info.findViewById(R.id.save).performClick();
        assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("小红");
        info.findViewById(R.id.save).performClick();
        assertEquals("小红", text(info, R.id.name));
        info.findViewById(R.id.edit).performClick();
        sign.setText("二战必胜");

        info.findViewById(R.id.portrait).performClick();
        // The portrait dialog's negative button starts a gallery pick. The picked URI then starts
        // a crop intent whose EXTRA_OUTPUT names the file the screen reads back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is played by copying a known image into the EXTRA_OUTPUT file before RESULT_OK
        // is delivered.
        Path picture = Paths.get("stubs/backend/img/figure.png");
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture, new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);

        // Back asks whether to save. Confirming saves name, signature and portrait, then finishes
        // with result code 1.
        info.findViewById(R.id.lastButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the save", info::isFinishing);
        assertEquals(1, shadowOf(info).getResultCode());
        JSONObject saved = BaseDataService.getPersonalInfo(user).getJSONArray("results").getJSONObject(0);
        assertEquals("小红", saved.getString("userName"));
        assertEquals("二战必胜", saved.getString("signature"));
        // The icon name saved on the server is fetched from its image path, and its bytes must
        // equal the copied picture.
        try (InputStream icon = new URL(Define.BASEADDR + "FileManagerService/img/" + saved.getString("icon"))
                .openStream()) {
            assertArrayEquals(Files.readAllBytes(picture), icon.readAllBytes());
        }
    }
}
