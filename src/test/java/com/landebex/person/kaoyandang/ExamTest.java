/*
 * Drives the exam screen end to end under Robolectric, checking its prompts, started intents,
 * result lists and what is saved through BaseDataService. Each test opens a paper with an intent
 * that carries its id, bought flag and title, waits until the question counter and option views
 * are shown, then clicks options and navigation buttons. The helpers build on one another: open
 * launches and waits for the first question, answer clicks options and then the next button,
 * answerInTurn repeats that and waits for each following counter, and submitExpecting submits and
 * reads the result rows. Option views come from the static QuestionContent.listOptionView, so they
 * are read only after a wait confirms the new question has filled it. A logged-in user id is set
 * before every test.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.landebex.person.kaoyandang.activities.Buy;
import com.landebex.person.kaoyandang.activities.ExamActivity;
import com.landebex.person.kaoyandang.activities.MyQuestionActivity;
import com.landebex.person.kaoyandang.activities.TestResultShow;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.fragments.DraftBoard;
import com.landebex.person.kaoyandang.fragments.LookAnswer;
import com.landebex.person.kaoyandang.fragments.QuestionContent;
import com.landebex.person.kaoyandang.utils.ImagePagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class ExamTest extends AppTestCase {

    /** Stands for the device's media provider, which the platform asks about a camera's file target. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Whatever method is called, returns a bundle whose stream extra is a file URI built from
         * arg, the path the caller passed.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set before each test and used to buy papers and to read back saved answers, history and
     * collections for the same user.
     */
    private String userId;

    @Before
    public void logIn() throws Exception {
        userId = loggedInUser();
    }

    /**
     * Launches ExamActivity with the paperId, isBought and paperTitle extras, with the title set
     * to "paper " plus the id, and blocks until the counter reads firstShown. A fresh paper of
     * three questions shows "第1题(1/3)"; a reopened paper can resume later, as "第4题(4/5)".
     */
    private static ExamActivity open(String paperId, boolean bought, String firstShown) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class)
                .putExtra("paperId", paperId).putExtra("isBought", bought).putExtra("paperTitle", "paper " + paperId);
        ExamActivity exam = launch(ExamActivity.class, intent);
        waitForQuestion(exam, firstShown);
        return exam;
    }

    /**
     * Both conditions must hold, because later checks read option views from the static list, and
     * a matching counter alone does not show that the list has been filled for this question.
     */
    private static void waitForQuestion(ExamActivity exam, String shown) {
        waitUntil("question " + shown, () -> text(exam.getWindow().getDecorView(), R.id.whichQuestion).equals(shown)
                && QuestionContent.listOptionView.size() > 0);
    }

    /** Clicks the given options of the question on screen, then "next" (or "submit"). */
    private static void answer(ExamActivity exam, int... options) {
        // Options are zero-based indexes into the option views, and several clicks tick several
        // boxes on a multiple-choice question. With no options the loop is skipped and only the
        // button is pressed.
        for (int option : options) {
            ((View) QuestionContent.listOptionView.get(option)).performClick();
        }
        // On the last question this button reads "提交", so the same call submits the paper.
        exam.findViewById(R.id.nextQuestion).performClick();
    }

    /** Answers the questions on screen in turn, from question {@code from} of {@code total}, each with its options. */
    private static void answerInTurn(ExamActivity exam, int from, int total, int[]... choices) {
        // Each array answers one question, and from is the number now shown. From 1 of 3, the
        // first array leads to a wait for "第2题(2/3)", and two arrays leave question 3 on screen.
        for (int[] options : choices) {
            answer(exam, options);
            from++;
            waitForQuestion(exam, "第" + from + "题(" + from + "/" + total + ")");
        }
    }

    /**
     * A 1080 by 20000 pixel layout makes every row of a short result list a child view, so
     * getChildAt(i) is row i.
     */
    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /**
     * Progress dialogs are passed over, so the wait ends at a prompt or result dialog rather than
     * a loading spinner.
     */
    private static AlertDialog waitForDialog() {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void submitCountsWrongChoicesAndResultListShowsEachPapersOwnAnalysis() throws Exception {
        // Both papers are bought first, so submitting them shows the result dialog instead of a
        // buy prompt.
        buyWithTicket(userId, "4");
        buyWithTicket(userId, "2");

        ExamActivity exam = open("4", true, "第1题(1/3)");
        answerInTurn(exam, 1, 3, new int[]{0}, new int[]{0});
        assertEquals("提交", text(exam.getWindow().getDecorView(), R.id.nextQuestion));
        // All four options are clicked on the third and last question of paper 4, and that same
        // press submits. The dialog reports 0 wrong out of 3.
        answer(exam, 0, 1, 2, 3);
        AlertDialog done = waitForDialog();
        assertEquals("一共有3道选择/判断题，做错了0道~", text(shadowOf(done).getView(), R.id.showWrongs));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(TestResultShow.class.getName(), nextStarted().getComponent().getClassName());

        exam = open("2", true, "第1题(1/5)");
        // Four objective answers on paper 2 lead to its fifth question, whose first option view is
        // a text field.
        answerInTurn(exam, 1, 5, new int[]{0}, new int[]{0, 1, 2}, new int[]{1}, new int[]{1});
        ((EditText) QuestionContent.listOptionView.get(0)).setText("普遍性寓于特殊性之中");
        // Registered before the camera button is pressed, so calls to the media store authority
        // reach the provider above.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        exam.findViewById(R.id.takePic).performClick();
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A small JPEG is written to the path the activity asked the camera to fill, and RESULT_OK
        // is then delivered, as a camera app would do.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(exam).receiveResult(camera, Activity.RESULT_OK, null);
        exam.findViewById(R.id.img).performClick();
        Intent zoom = nextStarted();
        assertEquals(ImagePagerActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen gets the photo as a file URL built from the same path.
        assertEquals(new File(photo.getPath()).toURI().toURL().toString(), zoom.getStringArrayExtra("image_urls")[0]);
        answer(exam);
        done = waitForDialog();
        // Two of the four objective answers were wrong: the first and third rows carry the wrong
        // flag.
        assertEquals("一共有4道选择/判断题，做错了2道~", text(shadowOf(done).getView(), R.id.showWrongs));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = nextStarted();
        assertEquals(TestResultShow.class.getName(), started.getComponent().getClassName());

        TestResultShow result = launch(TestResultShow.class, started);
        ListView list = result.findViewById(R.id.resultList);
        layOut(list);
        // There are five rows, but only the first four are objective and carry a flag, so the loop
        // checks flags just for i < 4.
        assertEquals(5, list.getChildCount());
        int[] flags = {R.drawable.flag_wrong, R.drawable.flag_correct, R.drawable.flag_wrong, R.drawable.flag_correct};
        String[] analyses = {"德国古典哲学是马克思主义哲学的直接理论来源。", "价值规律是经济规律。", "正确。",
                "意识的源泉是客观世界。", "共性与个性的关系。"};
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            assertEquals(analyses[i], text(row, R.id.analyze));
            if (i < 4) {
                ImageView flag = row.findViewById(R.id.flag);
                assertEquals(flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
            }
        }
        assertEquals("A.古希腊朴素唯物主义", text(list.getChildAt(0), R.id.yourAnswer));
        assertEquals("A、B、C", text(list.getChildAt(1), R.id.yourAnswer));
        assertEquals("错", text(list.getChildAt(2), R.id.yourAnswer));
        assertEquals("普遍性寓于特殊性之中", text(list.getChildAt(4), R.id.yourAnswer));
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.lookImg).getVisibility());
        // The newest history entry is the first of page 1 with page size 10, and its fifth
        // question record keeps the uploaded photo's .jpg path.
        String historyId = BaseDataService.getHistory(userId, "", "1", "10")
                .getJSONArray("results").getJSONObject(0).getString("historyId");
        JSONObject written = BaseDataService.getHistoryTestInfo(userId, historyId, "1", "10")
                .getJSONArray("results").getJSONObject(4);
        assertTrue(written.getString("img").endsWith(".jpg"));
    }

    /** Submits the paper on screen and checks the dialog's count and which result rows are flagged wrong. */
    private static ActivityController<TestResultShow> submitExpecting(ExamActivity exam, int wrongs, boolean... rowWrong) {
        answer(exam);
        AlertDialog done = waitForDialog();
        assertEquals("一共有4道选择/判断题，做错了" + wrongs + "道~", text(shadowOf(done).getView(), R.id.showWrongs));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<TestResultShow> result = Robolectric.buildActivity(TestResultShow.class, nextStarted()).setup();
        ListView list = result.get().findViewById(R.id.resultList);
        layOut(list);
        for (int i = 0; i < rowWrong.length; i++) {
            ImageView flag = list.getChildAt(i).findViewById(R.id.flag);
            assertEquals("row " + (i + 1), rowWrong[i] ? R.drawable.flag_wrong : R.drawable.flag_correct,
                    shadowOf(flag.getDrawable()).getCreatedFromResId());
        }
        return result;
    }

    /** Leaves the result screen with Back, as a user does, which destroys it. */
    private static void leave(ActivityController<TestResultShow> result) {
        // Back is pressed first, then pause, stop and destroy are driven in that order, as they
        // would run when a user backs out.
        result.get().onBackPressed();
        result.pause().stop().destroy();
    }

    @Test
    public void wrongMarksFollowTheLastJudgedAnswerOnRedoGoingBackAndResuming() throws Exception {
        buyWithTicket(userId, "3");
        // Redo: every objective question wrong, then redone with only the fourth wrong.
        ExamActivity exam = open("3", true, "第1题(1/5)");
        answerInTurn(exam, 1, 5, new int[]{0}, new int[]{1}, new int[]{1}, new int[]{0});
        // Redo asks for confirmation, and accepting it goes back to the first question.
        exam.findViewById(R.id.reAnswer).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForQuestion(exam, "第1题(1/5)");
        answerInTurn(exam, 1, 5, new int[]{1}, new int[]{0, 2}, new int[]{0}, new int[]{0});
        // After the redo only the fourth answer is wrong, so the count is 1 and only row 4 is
        // flagged.
        leave(submitExpecting(exam, 1, false, false, false, true));

        // Going back: the first answer is changed from wrong to right.
        exam = open("3", true, "第1题(1/5)");
        // Option 0 answers question 1 wrongly, and the test then steps back to it.
        answer(exam, 0);
        waitForQuestion(exam, "第2题(2/5)");
        exam.findViewById(R.id.lastQuestion).performClick();
        waitForQuestion(exam, "第1题(1/5)");
        // Question 1 is now answered with option 1 and the last question with option 1, so nothing
        // is flagged.
        answerInTurn(exam, 1, 5, new int[]{1}, new int[]{0, 2}, new int[]{0}, new int[]{1});
        leave(submitExpecting(exam, 0, false, false, false, false));

        // Resuming: the wrong answer saved before leaving still counts.
        exam = open("3", true, "第1题(1/5)");
        answer(exam, 0);
        waitForQuestion(exam, "第2题(2/5)");
        // The exam is left after a wrong first answer, and reopening resumes at question 2, not
        // question 1.
        exam.findViewById(R.id.lastButton).performClick();
        exam = open("3", true, "第2题(2/5)");
        answerInTurn(exam, 2, 5, new int[]{0, 2}, new int[]{0}, new int[]{1});
        TestResultShow result = submitExpecting(exam, 1, true, false, false, false).get();
        // Row 1 still shows the answer saved before leaving, "A.2", and it is counted wrong.
        assertEquals("A.2", text(((ListView) result.findViewById(R.id.resultList)).getChildAt(0), R.id.yourAnswer));
    }

    @Test
    public void unboughtPaperAsksToBuyBeforeCollectingLookingAtAnswersAndSubmitting() throws Exception {
        ExamActivity exam = open("4", false, "第1题(1/3)");
        // Collecting is refused on an unbought paper with a buy prompt.
        exam.findViewById(R.id.collectionLay).performClick();
        assertEquals("购买后才可收藏题目，是否去购买？", shadowOf(waitForDialog()).getMessage());
        exam.findViewById(R.id.lookAnswerLay).performClick();
        AlertDialog prompt = waitForDialog();
        assertEquals("购买后才可查看答案，是否去购买？", shadowOf(prompt).getMessage());
        // Accepting the prompt starts Buy with the paper id and the title taken from the exam's
        // extras.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent buy = nextStarted();
        assertEquals(Buy.class.getName(), buy.getComponent().getClassName());
        assertEquals("4", buy.getStringExtra("paperId"));
        assertEquals("paper 4", buy.getStringExtra("paperTitle"));

        answerInTurn(exam, 1, 3, new int[]{0}, new int[]{0});
        // The last question's answer goes with the blocked submit, so only the two earlier answers
        // are saved. The third record is empty, and nothing was collected.
        answer(exam, 0);
        assertEquals("购买后才可提交保存，是否去购买？", shadowOf(waitForDialog()).getMessage());
        JSONArray saved = BaseDataService.getAllQuestions(userId, "4", "").getJSONArray("results");
        assertEquals("1", saved.getJSONObject(1).getString("myAnswer"));
        assertEquals("", saved.getJSONObject(2).getString("myAnswer"));
        assertEquals(0, BaseDataService.getCollection(userId, "1", "10").getJSONArray("results").length());
    }

    @Test
    public void twentyQuestionsAreFreeThenTheNextAsksToBuy() throws Exception {
        // Paper 1 has 24 questions and is not bought. The loop makes 20 answers, for i from 2 to
        // 21, and ends on question 21; answering that one brings the free-limit prompt.
        ExamActivity exam = open("1", false, "第1题(1/24)");
        for (int i = 2; i <= 21; i++) {
            answer(exam, 0);
            waitForQuestion(exam, "第" + i + "题(" + i + "/24)");
        }
        answer(exam, 0);
        assertEquals("你的免费答题数到了哦，购买后才可继续答题，是否去购买？", shadowOf(waitForDialog()).getMessage());
        JSONArray saved = BaseDataService.getAllQuestions(userId, "1", "").getJSONArray("results");
        for (int i = 0; i < 24; i++) {
            // Exactly the first 20 records hold an answer, and the rest are empty.
            assertEquals(i < 20, !saved.getJSONObject(i).getString("myAnswer").isEmpty());
        }
    }

    @Test
    public void reopenedPaperResumesAtIndexQWithSavedAnswers() throws Exception {
        // Three answers are made on the unbought paper 2 before leaving with lastButton, so
        // reopening starts at question 4.
        ExamActivity exam = open("2", false, "第1题(1/5)");
        answerInTurn(exam, 1, 5, new int[]{1}, new int[]{0, 2}, new int[]{0});
        exam.findViewById(R.id.lastButton).performClick();

        exam = open("2", false, "第4题(4/5)");
        assertTrue(exam.findViewById(R.id.lastQuestion).isEnabled());
        exam.findViewById(R.id.lastQuestion).performClick();
        waitForQuestion(exam, "第3题(3/5)");
        // Question 3's options are selectable views, question 2's are check boxes, and question 1
        // marks its choice on a child select view. Each check matches its own layout.
        assertTrue(((View) QuestionContent.listOptionView.get(0)).isSelected());
        assertFalse(((View) QuestionContent.listOptionView.get(1)).isSelected());
        exam.findViewById(R.id.lastQuestion).performClick();
        waitForQuestion(exam, "第2题(2/5)");
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 0 || i == 2, ((CheckBox) QuestionContent.listOptionView.get(i)).isChecked());
        }
        exam.findViewById(R.id.lastQuestion).performClick();
        waitForQuestion(exam, "第1题(1/5)");
        for (int i = 0; i < 4; i++) {
            View mark = ((View) QuestionContent.listOptionView.get(i)).findViewById(R.id.select);
            assertEquals(i == 1, mark.isSelected());
        }
        // On the first question the previous button is disabled.
        assertFalse(exam.findViewById(R.id.lastQuestion).isEnabled());
    }

    @Test
    public void boughtPaperCollectsDraftsShowsAnswerZoomsAndRedoes() throws Exception {
        buyWithTicket(userId, "3");
        ExamActivity exam = open("3", true, "第1题(1/5)");
        View titleImg = exam.findViewById(R.id.titleImg);
        assertEquals(View.VISIBLE, titleImg.getVisibility());
        titleImg.performClick();
        Intent zoom = nextStarted();
        assertEquals(ImagePagerActivity.class.getName(), zoom.getComponent().getClassName());
        // The title image URL is built from the test server's base URL.
        assertEquals(server.baseUrl() + "FileManagerService/img/figure.png", zoom.getStringArrayExtra("image_urls")[0]);

        exam.findViewById(R.id.collectionLay).performClick();
        // Collecting switches the label to "取消收藏", and the user then has one collected question.
        waitUntil("collected", () -> text(exam.getWindow().getDecorView(), R.id.collection).equals("取消收藏"));
        assertEquals(1, BaseDataService.getCollection(userId, "1", "10").getJSONArray("results").length());

        exam.findViewById(R.id.draftLay).performClick();
        // The draft board takes the question container's place and renames the action bar.
        // reAnswer brings the question back.
        waitUntil("draft board", () -> exam.getFragmentManager().findFragmentById(R.id.questionContainer) instanceof DraftBoard);
        assertEquals("草稿", text(exam.getWindow().getDecorView(), R.id.actionBarName));
        exam.findViewById(R.id.reAnswer).performClick();
        waitForQuestion(exam, "第1题(1/5)");

        ((View) QuestionContent.listOptionView.get(1)).performClick();
        // With option B picked, the answer view shows both the user's answer and the correct one.
        exam.findViewById(R.id.lookAnswerLay).performClick();
        waitUntil("answer", () -> exam.getFragmentManager().findFragmentById(R.id.questionContainer) instanceof LookAnswer);
        View answerView = exam.getFragmentManager().findFragmentById(R.id.questionContainer).getView();
        assertEquals("你的答案：B.3", text(answerView, R.id.yourAnswer));
        assertEquals("正确答案：B.3", text(answerView, R.id.correctAnswer));
        assertEquals("答案解析：7 个结点的完全二叉树高度为 3。", text(answerView, R.id.analyze));
        exam.findViewById(R.id.reAnswer).performClick();
        waitForQuestion(exam, "第1题(1/5)");

        answer(exam);
        waitForQuestion(exam, "第2题(2/5)");
        exam.findViewById(R.id.reAnswer).performClick();
        // Redo with confirmation clears the earlier choice and goes back to the first question,
        // where previous is disabled.
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForQuestion(exam, "第1题(1/5)");
        View mark = ((View) QuestionContent.listOptionView.get(1)).findViewById(R.id.select);
        assertFalse(mark.isSelected());
        assertFalse(exam.findViewById(R.id.lastQuestion).isEnabled());
    }

    @Test
    public void paperOpenedFromMyPapersCountsAsBought() throws Exception {
        buyWithTicket(userId, "4");
        // The paper is opened by tapping its row in My papers rather than through open, so the
        // test sets no isBought extra itself.
        MyQuestionActivity mine = launch(MyQuestionActivity.class);
        ListView list = (ListView) ((ViewGroup) mine.findViewById(R.id.refresher)).getChildAt(0);
        waitUntil("my papers", () -> list.getAdapter().getCount() == 1);
        layOut(list);
        list.getChildAt(0).performClick();
        ExamActivity exam = launch(ExamActivity.class, nextStarted());
        waitForQuestion(exam, "第1题(1/3)");
        exam.findViewById(R.id.lookAnswerLay).performClick();
        // An answer fragment, rather than a buy prompt, shows that the paper is treated as bought.
        waitUntil("the answer, not a buy prompt",
                () -> exam.getFragmentManager().findFragmentById(R.id.questionContainer) instanceof LookAnswer);
    }

    @Test
    public void networkFailureWhileAnsweringGoingBackOrLoadingClosesTheDialogWithAMessage() throws Exception {
        ExamActivity exam = open("4", false, "第1题(1/3)");
        answer(exam, 0);
        waitForQuestion(exam, "第2题(2/3)");
        // Once the server is stopped, each following action must end in the "服务器错误" toast.
        server.stop();
        closesWithToast("服务器错误", () -> answer(exam, 0));
        closesWithToast("服务器错误", () -> exam.findViewById(R.id.lastQuestion).performClick());
        // A failed step back leaves the counter on question 2.
        assertEquals("第2题(2/3)", text(exam, R.id.whichQuestion));
        // Relaunching with the same intent fails at the initial load.
        closesWithToast("服务器错误", () -> launch(ExamActivity.class, exam.getIntent()));
    }

    @Test
    public void recycledResultRowsShowAndOpenTheirOwnQuestion() throws Exception {
        buyWithTicket(userId, "3");
        ExamActivity exam = open("3", true, "第1题(1/5)");
        answerInTurn(exam, 1, 5, new int[]{1}, new int[]{0, 2}, new int[]{0}, new int[]{1});
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Question 5 gets a photo but no text.
        exam.findViewById(R.id.takePic).performClick(); // a photo, but no text
        nextStarted();
        answer(exam);
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // nextStarted is the result screen started by accepting the dialog.
        ListView list = launch(TestResultShow.class, nextStarted()).findViewById(R.id.resultList);
        // A short list, so scrolling hands rows views made for other rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        // Scrolls 50 pixels at a time until row index 4 is visible.
        while (list.getLastVisiblePosition() < 4) {
            list.scrollListBy(50);
        }
        // Children are numbered from the first visible row, so row 4's child index is 4 minus that
        // position.
        View last = list.getChildAt(4 - list.getFirstVisiblePosition());
        // The recycled row shows row 5's own empty text and opens its own photo, the one whose
        // path ends in /4.jpg.
        assertEquals("", text(last, R.id.yourAnswer));
        last.findViewById(R.id.lookImg).performClick();
        assertTrue(nextStarted().getStringArrayExtra("image_urls")[0].endsWith("/4.jpg"));
    }
}
