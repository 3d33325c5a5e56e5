/*
 * Robolectric tests of the list screens (wrongs notebook, collection, my papers, messages, exam
 * history) and the statistics screen. Each test seeds data through BaseDataService, launches a
 * screen and waits for its NoticeList to fill. It then clicks rows and checks the intents started,
 * the toasts shown and the records left on the server. Rows arrive from background loads, so each
 * check first waits on a condition and then calls settle, which lets getChildAt see the laid-out
 * rows. The static helpers are package-visible, and settle is also imported by PersonalTabTest.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.landebex.person.kaoyandang.activities.Buy;
import com.landebex.person.kaoyandang.activities.HistoryOfExam;
import com.landebex.person.kaoyandang.activities.JPushMessageShow;
import com.landebex.person.kaoyandang.activities.LookCollection;
import com.landebex.person.kaoyandang.activities.LookWrong;
import com.landebex.person.kaoyandang.activities.MoreNews;
import com.landebex.person.kaoyandang.activities.MyCollection;
import com.landebex.person.kaoyandang.activities.MyMessages;
import com.landebex.person.kaoyandang.activities.MyQuestionActivity;
import com.landebex.person.kaoyandang.activities.SearchActivity;
import com.landebex.person.kaoyandang.activities.StatisticsActivity;
import com.landebex.person.kaoyandang.activities.WrongsNoteBook;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.views.NoticeList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

public class ListsTest extends AppTestCase {

    /**
     * Commits one answer and requires code 100 in the reply. ExamFrame.lastDate is reset to empty
     * before every commit, so each call starts from the same static value whatever an earlier
     * answer left there.
     */
    static void answer(String user, String paper, int question, String myAnswer) throws Exception {
        ExamFrame.lastDate = "";
        assertEquals(100, BaseDataService.commitSingleAnswer(user, "1", paper, "" + question, myAnswer, null, "")
                .getInt("code"));
    }

    /**
     * On every screen passed in here, the list is the first child of the R.id.refresher layout, so
     * one helper reaches the rows of each of them.
     */
    static ListView rows(Activity activity) {
        return (ListView) ((LinearLayout) activity.findViewById(R.id.refresher)).getChildAt(0);
    }

    /** Lays the rows out again, as the next frame would. */
    static void settle() {
        // Advancing the main looper by 100 ms runs the posted layout and adapter work, so rows
        // added by a finished load become child views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Reads NoticeList's private loading flag by reflection and returns true when no page load is
     * running. A missing or inaccessible field surfaces as an AssertionError rather than as a
     * false result.
     */
    static boolean loaded(ListView list) {
        try {
            Field loading = NoticeList.class.getDeclaredField("loading");
            loading.setAccessible(true);
            return !loading.getBoolean(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wrongsOpenABoughtOneAskToBuyTheOtherAndDelete() throws Exception {
        String user = loggedInUser();
        // Only paper 3 is bought, so the wrong answer from paper 3 can be opened and the one from
        // paper 1 is locked.
        buyWithTicket(user, "3");
        answer(user, "1", 1, "D");
        answer(user, "3", 30, "A");
        WrongsNoteBook wrongs = launch(WrongsNoteBook.class);
        ListView list = rows(wrongs);
        waitUntil("two wrongs", () -> list.getCount() == 2);
        settle();

        // Row 0 is the paper-3 wrong answer, recorded as "A"; LookWrong must show it against the
        // correct answer "B".
        list.getChildAt(0).performClick();
        Intent look = nextStarted();
        assertEquals(LookWrong.class.getName(), look.getComponent().getClassName());
        LookWrong wrong = launch(LookWrong.class, look);
        waitUntil("the wrong answer", () -> "A".equals(text(wrong, R.id.yourAnswer)));
        assertEquals("B", text(wrong, R.id.correctAnswer));
        assertTrue(text(wrong, R.id.title).startsWith("图中所示的二叉树"));
        assertEquals("7 个结点的完全二叉树高度为 3。", text(wrong, R.id.analyze));

        // Row 1 is the paper-1 wrong answer. Paper 1 is not bought, so a dialog offers to buy it,
        // and its positive button starts Buy with paperId "1".
        list.getChildAt(1).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("购买后才可查看错题详情，是否去购买？", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent buy = nextStarted();
        assertEquals(Buy.class.getName(), buy.getComponent().getClassName());
        assertEquals("1", buy.getStringExtra("paperId"));

        // Deleting row 0 removes the paper-3 record, so the server keeps only question 1.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        waitForToast("删除成功");
        waitUntil("one wrong", () -> list.getCount() == 1);
        JSONArray left = BaseDataService.getWrongs(user, "1", "10").getJSONArray("results");
        assertEquals(1, left.length());
        assertEquals("1", left.getJSONObject(0).getString("questionId"));
    }

    @Test
    public void aListLoadsItsSecondPageWhenScrolledToTheEnd() throws Exception {
        String user = loggedInUser();
        buyWithTicket(user, "1");
        // Twelve wrong answers on one paper make one full page of 10 plus a second page of 2.
        for (int question = 1; question <= 12; question++) {
            answer(user, "1", question, "D");
        }
        WrongsNoteBook wrongs = launch(WrongsNoteBook.class);
        ListView list = rows(wrongs);
        waitUntil("the first page", () -> list.getCount() == 10);
        settle();
        assertEquals(10, list.getCount());
        // Selecting position 9, the last row of page one, reaches the end of the list, and the
        // load of page two must raise the count to 12.
        list.setSelection(9);
        settle();
        waitUntil("the second page", () -> list.getCount() == 12);
        list.setSelection(11);
        settle();
        assertEquals(11, list.getLastVisiblePosition());
        list.getChildAt(list.getChildCount() - 1).performClick();
        // With position 11 as the last visible row, the last child is the twelfth record. At 10
        // per page that is index 1 of page "2", and its wrongId must be the one passed on in the
        // click's intent.
        String last = BaseDataService.getWrongs(user, "2", "10").getJSONArray("results").getJSONObject(1)
                .getString("wrongId");
        assertEquals(last, nextStarted().getStringExtra("wrongId"));
    }

    @Test
    public void collectionOpensAndDeletes() throws Exception {
        String user = loggedInUser();
        // Question 33 is collected after question 2. The row opened below shows correct answer
        // "B", and deleting it leaves question "2".
        BaseDataService.toCollectOrCancleCollect(user, "2");
        BaseDataService.toCollectOrCancleCollect(user, "33");
        MyCollection collection = launch(MyCollection.class);
        ListView list = rows(collection);
        waitUntil("two collected", () -> list.getCount() == 2);
        settle();

        list.getChildAt(0).performClick();
        Intent look = nextStarted();
        assertEquals(LookCollection.class.getName(), look.getComponent().getClassName());
        LookCollection one = launch(LookCollection.class, look);
        waitUntil("the question", () -> "B".equals(text(one, R.id.correctAnswer)));
        assertTrue(text(one, R.id.title).startsWith("进程从运行态转为就绪态的原因可能是"));
        assertEquals("时间片用完回到就绪态。", text(one, R.id.analyze));

        // The delete must show its toast within 2 seconds of the click; a slower one fails with
        // "the screen was held".
        long start = System.currentTimeMillis();
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        waitForToast("取消收藏成功");
        assertTrue("the screen was held", System.currentTimeMillis() - start < 2000);
        waitUntil("one collected", () -> list.getCount() == 1);
        JSONArray left = BaseDataService.getCollection(user, "1", "10").getJSONArray("results");
        assertEquals(1, left.length());
        assertEquals("2", left.getJSONObject(0).getString("questionId"));
    }

    @Test
    public void failedDeletesAndLoadsCloseTheDialogAndSayWhy() throws Exception {
        String user = loggedInUser();
        BaseDataService.toCollectOrCancleCollect(user, "2");
        answer(user, "1", 1, "D");
        ListView collected = rows(launch(MyCollection.class));
        ListView wrongs = rows(launch(WrongsNoteBook.class));
        waitUntil("the rows", () -> collected.getCount() == 1 && wrongs.getCount() == 1);
        settle();
        // Both records are removed directly through the service: calling toCollectOrCancleCollect
        // again for question 2 uncollects it, and the wrong answer is deleted by its id. The rows
        // still on screen then point at records that no longer exist.
        BaseDataService.toCollectOrCancleCollect(user, "2");
        BaseDataService.deleteWrong(BaseDataService.getWrongs(user, "1", "10").getJSONArray("results")
                .getJSONObject(0).getString("wrongId"));
        // The collection delete reports the server's "记录不存在", while the wrongs delete reports
        // "服务器错误".
        closesWithToast("记录不存在", () -> collected.getChildAt(0).findViewById(R.id.delete).performClick());
        closesWithToast("服务器错误", () -> wrongs.getChildAt(0).findViewById(R.id.delete).performClick());

        // Once the server is stopped, both deletes and the loads of StatisticsActivity and
        // MoreNews must each end on the "服务器错误" toast.
        server.stop();
        closesWithToast("服务器错误", () -> collected.getChildAt(0).findViewById(R.id.delete).performClick());
        closesWithToast("服务器错误", () -> wrongs.getChildAt(0).findViewById(R.id.delete).performClick());
        closesWithToast("服务器错误", () -> launch(StatisticsActivity.class));
        closesWithToast("服务器错误", () -> launch(MoreNews.class));
    }

    /**
     * The My papers screen opened by searchMyPapers, kept so that filter can deliver the search
     * result back to it.
     */
    private MyQuestionActivity papers;

    /** Opens My papers with two bought papers and its search screen from there. */
    private SearchActivity searchMyPapers() throws Exception {
        String user = loggedInUser();
        buyWithTicket(user, "1");
        buyWithTicket(user, "3");
        papers = launch(MyQuestionActivity.class);
        waitUntil("two papers", () -> rows(papers).getCount() == 2);
        papers.findViewById(R.id.search).performClick();
        return launch(SearchActivity.class, nextStarted());
    }

    /** Hands the search result back to My papers, which then lists only the paper with that title. */
    private void filter(SearchActivity search, String title) {
        // overButton must already have finished the search screen. Its result code and result
        // intent are then handed to papers, as onActivityResult would receive them.
        assertTrue(search.isFinishing());
        shadowOf(papers).receiveResult(search.getIntent(), shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
        ListView list = rows(papers);
        waitUntil("one paper", () -> list.getCount() == 1);
        settle();
        assertEquals(title, text(list.getChildAt(0), R.id.paperTitle));
    }

    @Test
    public void myPapersFilterBySubject() throws Exception {
        SearchActivity search = searchMyPapers();
        // An empty form is refused with one toast, and opening subjects before a major is chosen
        // is refused with another.
        search.findViewById(R.id.overButton).performClick();
        assertEquals("信息选择不完整", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.selectSubject).performClick();
        assertEquals("请先选择专业", ShadowToast.getTextOfLatestToast());
        // Major 金融学 with subject 英语一 matches only paper 1 of the two papers bought.
        pick(search, R.id.selectMajor, "金融学");
        pick(search, R.id.selectSubject, "英语一");
        search.findViewById(R.id.overButton).performClick();
        filter(search, "英语一 词汇与语法专项练习");
    }

    @Test
    public void myPapersFilterByPlace() throws Exception {
        SearchActivity search = searchMyPapers();
        // After the zhuanShu click, the area picker refuses to open until a province is chosen.
        // The choices then narrow from province to subject and match only paper 3.
        search.findViewById(R.id.zhuanShu).performClick();
        settle();
        search.findViewById(R.id.selectArea).performClick();
        assertEquals("请先选择省份", ShadowToast.getTextOfLatestToast());
        pick(search, R.id.province, "江苏");
        pick(search, R.id.selectArea, "南京市");
        pick(search, R.id.selectUniversity, "南京大学");
        pick(search, R.id.selectCollege, "计算机科学与技术系");
        pick(search, R.id.selectMajor, "计算机技术");
        pick(search, R.id.selectSubject, "计算机学科专业基础综合");
        search.findViewById(R.id.overButton).performClick();
        filter(search, "计算机学科专业基础综合 真题精选");
    }

    @Test
    public void messagesOpenOne() {
        MyMessages messages = launch(MyMessages.class);
        ListView list = rows(messages);
        // No messages are seeded in this test, yet exactly three are expected.
        waitUntil("three messages", () -> list.getCount() == 3);
        settle();
        assertEquals("2026-12-05 10:00:00", text(list.getChildAt(0), R.id.date));
        list.getChildAt(0).performClick();
        JPushMessageShow shown = launch(JPushMessageShow.class, nextStarted());
        assertEquals("兑换券使用说明", text(shown, R.id.messageTitle));
        assertEquals("兑换券可在购买试卷时抵扣一套试卷的费用。", text(shown, R.id.messageContent));
    }

    @Test
    public void statisticsAndHistoryCountTheAnswers() throws Exception {
        String user = loggedInUser();
        StatisticsActivity none = launch(StatisticsActivity.class);
        // With no answers yet, the accuracy shows "0%".
        waitUntil("no answers", () -> "0%".equals(text(none, R.id.accuracy)));

        // Paper 1 question 1 "A" and paper 3 question 30 "B" are right, and paper 1 question 2 "D"
        // is wrong: 2 of 3 gives 66.67%, shown with two decimals.
        answer(user, "1", 1, "A");
        answer(user, "1", 2, "D");
        answer(user, "3", 30, "B");
        StatisticsActivity stats = launch(StatisticsActivity.class);
        waitUntil("the accuracy", () -> "66.67%".equals(text(stats, R.id.accuracy)));
        assertEquals("总题数:3", text(stats, R.id.sumQuestions));

        HistoryOfExam history = launch(HistoryOfExam.class);
        ListView list = rows(history);
        // Answers are grouped by paper. Row 0 is paper 3 with one answer, and row 1 is paper 1
        // with two answers, one of them right.
        waitUntil("two sittings", () -> list.getCount() == 2);
        settle();
        assertEquals("计算机学科专业基础综合 真题精选", text(list.getChildAt(0), R.id.title));
        assertEquals("答题数：2  答对：1", text(list.getChildAt(1), R.id.count));
    }
}
