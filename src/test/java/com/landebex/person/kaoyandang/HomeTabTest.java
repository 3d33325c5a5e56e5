/*
 * Tests MainActivity's home tab: the wrong-answer and answer-sheet counters, the countdown, the
 * news list with its header and footer rows, the month calendar and the login prompt shown to
 * logged-out users. Answers are seeded with ListsTest.answer before the screen is launched. The
 * screen is then waited on, and started intents are checked or launched in turn to follow the flow
 * into LatestNews, MoreNews and HistoryOfExam.
 */
package com.landebex.person.kaoyandang;

import static com.landebex.person.kaoyandang.ListsTest.answer;
import static com.landebex.person.kaoyandang.ListsTest.loaded;
import static com.landebex.person.kaoyandang.ListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.landebex.person.kaoyandang.activities.HistoryOfExam;
import com.landebex.person.kaoyandang.activities.LatestNews;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.MoreNews;
import com.landebex.person.kaoyandang.custom_views.other_calendar_view.MonthDateView;
import com.landebex.person.kaoyandang.data.BaseDataService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

public class HomeTabTest extends AppTestCase {

    /**
     * Passes the user id as the userId extra; the logged-out tests launch MainActivity without it.
     */
    private static MainActivity home(String user) {
        return launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("userId", user));
    }

    private static ListView news(MainActivity main) {
        ListView list = main.findViewById(R.id.shouye_Scroll);
        // A count of 8 is six news rows plus the header and footer.
        waitUntil("six news rows between header and footer", () -> list.getCount() == 8);
        return list;
    }

    private static View footer(ListView list) {
        // The footer is the last adapter position, and a new view is built for it from a null
        // convert view.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    private static String month(Calendar day) {
        // Calendar months start at 0, hence the + 1: month index 2 gives "3月".
        return day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月";
    }

    /** Taps the calendar's cell of a day of the shown month: a row of week names, then six rows of 7 days. */
    private static void tap(MonthDateView calendar, Calendar month, int day) {
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        float width = calendar.getWidth() / 7f, height = calendar.getHeight() / 7f;
        float x = width * (cell % 7) + width / 2, y = height * (cell / 7 + 1) + height / 2;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a single tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void homeShowsCountsAndNewsRowsOpenTheNews() throws Exception {
        String user = loggedInUser();
        answer(user, "1", 1, "D");
        answer(user, "1", 2, "D");
        answer(user, "1", 3, "A");
        MainActivity main = home(user);
        // The counter must read two wrong questions for the three seeded answers and one answer
        // sheet. The countdown is compared with the service's own value, because that value is not
        // fixed.
        waitUntil("the counts", () -> "错题数：2".equals(text(main, R.id.cuoTiShu)));
        assertEquals("答卷数：1", text(main, R.id.daJuanShu));
        assertEquals(BaseDataService.getShouYeTitleInfo(user).getString("countDown"), text(main, R.id.days));

        ListView list = news(main);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("考前心理调节小贴士", text(first, R.id.newsTitle));
        assertEquals("12-10", text(first, R.id.newsTime));
        // Position 1 is the first news row after the header.
        list.performItemClick(first, 1, 1);
        LatestNews latest = launch(LatestNews.class, nextStarted());
        waitUntil("the news", () -> "考前心理调节小贴士".equals(text(latest, R.id.newsTitle)));
        assertEquals("保持规律作息，适度运动，合理安排复习节奏。", text(latest, R.id.newsContent));

        list.performItemClick(footer(list), list.getCount() - 1, 0);
        footer(list).performClick();
        MoreNews more = launch(MoreNews.class, nextStarted());
        ListView all = more.findViewById(R.id.allNews);
        waitUntil("all news", () -> all.getCount() == 7);
        // Position 6 of the seven news rows opens the news with id "1".
        all.performItemClick(null, 6, 6);
        assertEquals("1", nextStarted().getStringExtra("newsId"));
    }

    @Test
    public void newsMissingAFieldIsLeftOutOnHomeAndMoreNews() throws Exception {
        // Single quotes are swapped for double quotes to make valid JSON. The first item has no
        // scanNumber and must be left out.
        answerAll(("{'code':100,'results':[{'newsId':'8','img':'news.png','title':'缺','createDate':'2026-12-01 08:00'},"
                + "{'newsId':'9','img':'news.png','title':'全','scanNumber':'5','createDate':'2026-12-02 08:00'}]}")
                .replace('\'', '"'));
        ListView home = launch(MainActivity.class).findViewById(R.id.shouye_Scroll);
        waitUntil("the news row", () -> home.getCount() > 2);
        // A count of 3 is the header, the one complete row and the footer.
        assertEquals(3, home.getCount());
        assertEquals("全", text(home.getAdapter().getView(1, null, home), R.id.newsTitle));
        ListView all = launch(MoreNews.class).findViewById(R.id.allNews);
        waitUntil("the news", () -> all.getCount() > 0);
        assertEquals(1, all.getCount());
    }

    @Test
    public void calendarChangesMonthAndADayTapOpensThatDaysHistory() throws Exception {
        String user = loggedInUser();
        answer(user, "1", 1, "A");
        MainActivity main = home(user);
        MonthDateView calendar = main.findViewById(R.id.monthDateView);
        Calendar today = Calendar.getInstance(), before = Calendar.getInstance(), after = Calendar.getInstance();
        // Moving to day 1 before adding or taking away a month keeps the day from spilling into
        // another month, so only the month is compared.
        before.set(Calendar.DAY_OF_MONTH, 1);
        before.add(Calendar.MONTH, -1);
        after.set(Calendar.DAY_OF_MONTH, 1);
        after.add(Calendar.MONTH, 1);

        assertEquals(month(today), text(main, R.id.date_text));
        main.findViewById(R.id.iv_left).performClick();
        assertEquals(month(before), text(main, R.id.date_text));
        main.findViewById(R.id.iv_right).performClick();
        // Two taps right from the previous month reach the next month.
        main.findViewById(R.id.iv_right).performClick();
        assertEquals(month(after), text(main, R.id.date_text));
        main.findViewById(R.id.tv_today).performClick();
        assertEquals(month(today), text(main, R.id.date_text));

        main.findViewById(R.id.iv_left).performClick();
        tap(calendar, before, 1);
        Intent otherDay = nextStarted();
        assertEquals(month(before) + "1日历史记录", otherDay.getStringExtra("date"));
        main.findViewById(R.id.tv_today).performClick();
        tap(calendar, today, today.get(Calendar.DAY_OF_MONTH));
        Intent thatDay = nextStarted();
        assertEquals(HistoryOfExam.class.getName(), thatDay.getComponent().getClassName());
        assertEquals(month(today) + today.get(Calendar.DAY_OF_MONTH) + "日历史记录", thatDay.getStringExtra("date"));

        HistoryOfExam history = launch(HistoryOfExam.class, thatDay);
        assertEquals(thatDay.getStringExtra("date"), text(history, R.id.actionBarName));
        // Today's history holds the one seeded sitting.
        waitUntil("that day's sitting", () -> rows(history).getCount() == 1);
        HistoryOfExam empty = launch(HistoryOfExam.class, otherDay);
        // Waiting for the load to finish first means a count of 0 shows an empty day, not a list
        // still loading.
        waitUntil("the other day's history", () -> loaded(rows(empty)));
        assertEquals(0, rows(empty).getCount());
    }

    @Test
    public void loggedOutTapsAskToLogIn() {
        MainActivity main = launch(MainActivity.class);
        ListView list = news(main);
        list.performItemClick(null, 1, 1);
        assertTrue(MainActivity.toLoginDialog.isShowing());
        MainActivity.toLoginDialog.dismiss();
        footer(list).performClick();
        assertTrue(MainActivity.toLoginDialog.isShowing());
        MainActivity.toLoginDialog.dismiss();
        Calendar today = Calendar.getInstance();
        tap(main.findViewById(R.id.monthDateView), today, today.get(Calendar.DAY_OF_MONTH));
        assertTrue(MainActivity.toLoginDialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
