/*
 * Drives the school and major choice screens under Robolectric against the local GraduateServer.
 * Each test clicks rows, makes picks in the choice dialogs they open, and then checks one of four
 * things: the shown texts, the latest toast, the next started activity, or what BaseDataService
 * reads back for the user. Dialog steps go through openList, which clicks a row and waits for a
 * choice dialog that is not a progress dialog, and pickMajors, which ticks matching rows and
 * presses the positive button. After those clicks the main looper is idled so posted UI work runs
 * before the assertions. Registration, launching, waiting and the server field come from
 * AppTestCase.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import backend.GraduateServer;

import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.SearchActivity;
import com.landebex.person.kaoyandang.activities.SelectSchoolActivity;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class SchoolChoiceTest extends AppTestCase {

    @Test
    public void choosingDownToTwoMajorsSavesThemAndOpensMain() throws Exception {
        String userId = register("13800000000", "user@example.com", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSchoolActivity.class)
                .putExtra("ifReturn", false).putExtra("userId", userId);
        SelectSchoolActivity select = launch(SelectSchoolActivity.class, intent);
        select.findViewById(R.id.area).performClick();
        // Rows must be picked in order. Clicking the area row before any province only toasts and
        // opens nothing.
        assertEquals("请先选择省份", ShadowToast.getTextOfLatestToast());

        pick(select, R.id.province, "北京");
        pick(select, R.id.area, "北京市");
        pick(select, R.id.university, "北京大学");
        pick(select, R.id.college, "信息科学技术学院");
        select.findViewById(R.id.overButton).performClick();
        // With no major chosen yet, the finish button toasts instead of saving.
        assertEquals("选择信息不完整", ShadowToast.getTextOfLatestToast());
        pickMajors(select, "计算机科学与技术", "软件工程");
        // The chosen names are joined with ";" in list order.
        assertEquals("计算机科学与技术;软件工程", text(select, R.id.majorName));

        select.findViewById(R.id.overButton).performClick();
        // Opened as registration does (ifReturn false), finishing starts MainActivity and passes
        // the same userId on.
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(userId, started.getStringExtra("userId"));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        JSONArray saved = BaseDataService.getSelectedMajorToShow(userId).getJSONArray("results");
        assertEquals(2, saved.length());
        // The two majors come back in the order chosen, with collegeMajorIds 1 and 2.
        assertEquals("1", saved.getJSONObject(0).getString("collegeMajorId"));
        assertEquals("2", saved.getJSONObject(1).getString("collegeMajorId"));
    }

    @Test
    public void fromSettingsItReloadsTheSavedChoiceAndSavesAChange() throws Exception {
        String userId = loggedInUser();
        // Saves majors 1 and 2 directly first, so the screen has a saved choice to reload; 100 is
        // the success code.
        assertEquals(100, BaseDataService.saveSelectedInfoToWeb(userId, "1,2").getInt("code"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectSchoolActivity.class)
                .putExtra("ifMain", false);
        SelectSchoolActivity select = launch(SelectSchoolActivity.class, intent);
        // The saved choice loads asynchronously, so the test waits before it reads the four place
        // names.
        waitUntil("the saved choice", () -> "计算机科学与技术;软件工程".equals(text(select, R.id.majorName)));
        assertEquals("北京", text(select, R.id.provinceName));
        assertEquals("北京市", text(select, R.id.areaName));
        assertEquals("北京大学", text(select, R.id.universityName));
        assertEquals("信息科学技术学院", text(select, R.id.collegeName));

        pick(select, R.id.college, "经济学院");
        // Picking another college clears the major picked under the old one.
        assertEquals("请选择专业", text(select, R.id.majorName));
        pickMajors(select, "金融学");
        select.findViewById(R.id.overButton).performClick();
        // Opened from settings (ifMain false), finishing closes the screen instead of starting
        // MainActivity.
        waitUntil("the screen to close", select::isFinishing);
        JSONArray saved = BaseDataService.getSelectedMajorToShow(userId).getJSONArray("results");
        assertEquals(1, saved.length());
        assertEquals("经济学院", saved.getJSONObject(0).getString("college"));
        assertEquals("金融学", saved.getJSONObject(0).getString("major"));
    }

    @Test
    public void aMajorCheckedFurtherDownALongListIsTheOneSaved() throws Exception {
        // Copies the default seed and appends 30 majors to the first college of the first
        // university of the first city of the first province.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(GraduateServer.DEFAULT_SEED)), "UTF-8"));
        JSONArray majors = seed.getJSONArray("provinces").getJSONObject(0).getJSONArray("cities").getJSONObject(0)
                .getJSONArray("universities").getJSONObject(0).getJSONArray("colleges").getJSONObject(0)
                .getJSONArray("majors");
        for (int i = 1; i <= 30; i++) {
            // The new majors get ids "91" to "930" and names 专业1 to 专业30, so the list is too long
            // for every row to be shown at once.
            majors.put(new JSONObject().put("id", "9" + i).put("name", "专业" + i).put("subjects", new JSONArray()));
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes("UTF-8"));
        // The server is restarted on a free port with the enlarged seed. Define.BASEURL must
        // follow the new URL, or the app would keep calling the stopped server.
        server.stop();
        server = GraduateServer.start(0, file);
        Define.BASEURL = server.baseUrl();
        String userId = register("13800000000", "user@example.com", "secret1");
        SelectSchoolActivity select = pickDownTo("信息科学技术学院", userId);
        ListView list = openList(select, R.id.major);
        // Scrolls toward the end of the list. The idle lets the ListView lay out the rows now on
        // screen.
        list.setSelection(31);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the rows on screen, so this is the last visible row. The
        // assertions below check that the saved major is that entry, 专业30, and not the one at the
        // same child index near the top.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.selected).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("专业30", text(select, R.id.majorName));
        select.findViewById(R.id.overButton).performClick();
        nextStarted();
        // "930" is the id given to 专业30 above.
        assertEquals("930", BaseDataService.getSelectedMajorToShow(userId).getJSONArray("results")
                .getJSONObject(0).getString("collegeMajorId"));
    }

    @Test
    public void failedLoadsAndSavesCloseTheProgressDialogWithAMessage() throws Exception {
        String userId = register("13800000000", "user@example.com", "secret1");
        // Three screens are brought to a fully picked state while the server is still up. Stopping
        // it afterwards makes every later request fail.
        SelectSchoolActivity select = pickDownTo("经济学院", userId);
        pickMajors(select, "金融学");
        SearchActivity common = launch(SearchActivity.class);
        pick(common, R.id.selectMajor, "金融学");
        SearchActivity own = launch(SearchActivity.class);
        own.findViewById(R.id.zhuanShu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(own, R.id.province, "北京");
        pick(own, R.id.selectArea, "北京市");
        pick(own, R.id.selectUniversity, "北京大学");
        pick(own, R.id.selectCollege, "经济学院");
        pick(own, R.id.selectMajor, "金融学");
        server.stop();

        // Each listed row and the finish button must end its request by closing the progress
        // dialog and toasting 服务器错误.
        failsWithMessage(select, R.id.province, R.id.university, R.id.college, R.id.major, R.id.overButton);
        // A failed save must leave registration marked incomplete in the UserInfo preferences.
        assertFalse(select.getSharedPreferences("UserInfo", 0).getBoolean("isRegisterCompleted", false));
        failsWithMessage(common, R.id.selectMajor, R.id.selectSubject);
        failsWithMessage(own, R.id.province, R.id.selectUniversity, R.id.selectCollege, R.id.selectMajor,
                R.id.selectSubject);
        // With the server down, the first load of a freshly launched screen must also end with the
        // same toast.
        closesWithToast("服务器错误", () -> launch(SelectSchoolActivity.class));
    }

    @Test
    public void anotherMajorClearsTheSubjectPickedUnderTheFirst() {
        SearchActivity search = launch(SearchActivity.class);
        pick(search, R.id.selectMajor, "计算机科学与技术");
        pick(search, R.id.selectSubject, "计算机学科专业基础综合");
        pick(search, R.id.selectMajor, "软件工程");
        // Choosing another major resets the subject, so the finish button then reports incomplete
        // information.
        assertEquals("请选择科目", text(search, R.id.subjectName));
        search.findViewById(R.id.overButton).performClick();
        assertEquals("信息选择不完整", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen as registration does and picks down to the college. */
    private static SelectSchoolActivity pickDownTo(String college, String userId) {
        SelectSchoolActivity select = launch(SelectSchoolActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectSchoolActivity.class)
                        .putExtra("ifReturn", false).putExtra("userId", userId));
        pick(select, R.id.province, "北京");
        pick(select, R.id.area, "北京市");
        pick(select, R.id.university, "北京大学");
        pick(select, R.id.college, college);
        return select;
    }

    /**
     * Clicks each row in turn, each on its own, and expects every click to end in the 服务器错误 toast.
     */
    private static void failsWithMessage(Activity screen, int... rows) {
        for (int row : rows) {
            closesWithToast("服务器错误", () -> screen.findViewById(row).performClick());
        }
    }

    /**
     * Ticks rows whose shown name is in names. Only rows currently laid out are checked, so a name
     * further down is silently skipped; the long-list test scrolls by hand for that reason.
     */
    private static void pickMajors(SelectSchoolActivity select, String... names) {
        ListView list = openList(select, R.id.major);
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = ((TextView) list.getChildAt(i).findViewById(R.id.majors)).getText().toString();
            if (Arrays.asList(names).contains(shown)) {
                list.getChildAt(i).findViewById(R.id.selected).performClick();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView openList(SelectSchoolActivity select, int row) {
        select.findViewById(row).performClick();
        // The rows may load behind a ProgressDialog, so the wait ends only on a showing dialog
        // that is not a progress dialog.
        waitUntil("a choice dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        // The choice dialog's view is the ListView. The idle lays out its rows so getChildAt can
        // reach them.
        ListView list = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
