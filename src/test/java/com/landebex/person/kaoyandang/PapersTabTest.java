/*
 * Robolectric tests of the papers tab inside MainActivity. They cover listing the papers, opening
 * one for free or to buy, the login prompt when no user is set, and the gift-ticket dialog that
 * shows only once. openPapersTab launches main with a userId extra and clicks the tab. papers then
 * waits on the fragment's static mNoticeList and lays it out at a fixed size, so each row exists
 * as a child view.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.activities.Buy;
import com.landebex.person.kaoyandang.activities.ExamActivity;
import com.landebex.person.kaoyandang.activities.LookAllTickets;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.fragments.ShiJuanTiKuFragment;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PapersTabTest extends AppTestCase {

    private static MainActivity openPapersTab(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("userId", userId);
        MainActivity main = launch(MainActivity.class, intent);
        main.findViewById(R.id.shiJuanTiKu).performClick();
        return main;
    }

    /** Waits for the papers list of the tab now shown and lays out its rows. */
    private static ListView papers(int count) {
        // The list is static and set by the fragment, so it is null until the tab has built it;
        // the count check waits for the load to finish.
        waitUntil("papers", () -> ShiJuanTiKuFragment.mNoticeList != null
                && ShiJuanTiKuFragment.mNoticeList.getAdapter().getCount() == count);
        ListView list = ShiJuanTiKuFragment.mNoticeList;
        // An exact 1080 by 20000 layout fits all four rows, so getChildAt reaches each one without
        // scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    @Test
    public void listsPapersAndOpensThemFreeOrToBuy() throws Exception {
        String userId = loggedInUser();
        // Only paper 2 is bought, so row 0 (paper 1) shows toBuy and row 1 (paper 2) hides it.
        buyWithTicket(userId, "2");

        MainActivity main = openPapersTab(userId);
        ListView list = papers(4);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("英语一 词汇与语法专项练习", ((TextView) first.findViewById(R.id.ti_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.toBuy).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.toBuy).getVisibility());

        // ti_free opens the exam either way, and the isBought extra tells ExamActivity which case
        // it is: false for paper 1, true for paper 2.
        first.findViewById(R.id.ti_free).performClick();
        Intent exam = nextStarted();
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("1", exam.getStringExtra("paperId"));
        assertFalse(exam.getBooleanExtra("isBought", true));
        assertEquals("英语一 词汇与语法专项练习", exam.getStringExtra("paperTitle"));
        second.findViewById(R.id.ti_free).performClick();
        exam = nextStarted();
        assertEquals("2", exam.getStringExtra("paperId"));
        assertTrue(exam.getBooleanExtra("isBought", false));

        first.findViewById(R.id.toBuy).performClick();
        Intent buy = nextStarted();
        assertEquals(Buy.class.getName(), buy.getComponent().getClassName());
        assertEquals("1", buy.getStringExtra("paperId"));
        // Paper 1 is bought on the server before RESULT_OK reaches main, so the reloaded list must
        // hide its buy button.
        buyWithTicket(userId, "1");
        shadowOf(main).receiveResult(buy, Activity.RESULT_OK, null);
        list = papers(4);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.toBuy).getVisibility());
    }

    @Test
    public void loggedOutFreeAsksToLogIn() {
        openPapersTab(null);
        // A null userId makes the free button raise the login dialog instead of starting an exam.
        papers(4).getChildAt(0).findViewById(R.id.ti_free).performClick();
        assertTrue(MainActivity.toLoginDialog.isShowing());
    }

    @Test
    public void giftTicketDialogShowsOnceAndLeadsToTickets() throws Exception {
        String userId = loggedInUser();
        // Setting the static subject name before the tab opens brings up the gift dialog. Its
        // positive button opens LookAllTickets and clears the name, so reopening the tab must
        // leave the same dialog as the latest one, with no new one shown.
        GlobalConstantHolder.freeAdmissionSubjectName = "英语一";
        MainActivity main = openPapersTab(userId);
        waitUntil("gift dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog gift = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恭喜你获得了一张英语一兑换券", shadowOf(gift).getMessage());
        gift.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LookAllTickets.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(GlobalConstantHolder.freeAdmissionSubjectName);
        main.findViewById(R.id.shouYe).performClick();
        main.findViewById(R.id.shiJuanTiKu).performClick();
        papers(4);
        assertEquals(gift, ShadowAlertDialog.getLatestAlertDialog());
    }
}
