/*
 * Holds exam-session state in static fields that the whole app shares: the question, answer, type
 * and analysis lists that LookAnswer reads at the current index, plus elapsed seconds and paper,
 * purchase and wrong-count data. The static initializer creates every list empty and sets the
 * counters to zero. It leaves mTimer null, so a Timer must be assigned before updateUsedTime runs.
 */
package com.landebex.person.kaoyandang.data;

import com.landebex.person.kaoyandang.activities.ExamActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExamFrame {
    /**
     * Count of questions answerable without purchase.
     */
    public static final int FREE_ANSWER_QUESTIONS = 20;//免费题数
    public static List listQuestions, listTypes, listMyAnswers, listCorrectedAnswers, currentSaved, listIfCollected, listAnalyzeAnswers;// 每道数据
    public static List<String> listTitleImgs, listAnalyzeImgs;// 每道数据
    public static int index, goneTime, selectStyleNum;
    public static StringBuilder noAnswersIndexs;
    public static String lastDate, PAPER_ID, commitIds, commitAnswers;
    public static Timer mTimer;
    public static List<Boolean> listIsBought;
    public static List<String> allPaperIds, allQuestionType;
    public static List<Integer> wrongNum;

    static {
        listQuestions = new ArrayList();
        listTitleImgs = new ArrayList<String>();
        listAnalyzeImgs = new ArrayList<String>();
        index = 0;
        listTypes = new ArrayList();
        listCorrectedAnswers = new ArrayList();
        listMyAnswers = new ArrayList();
        currentSaved = new ArrayList();
        listIfCollected = new ArrayList();
        listAnalyzeAnswers = new ArrayList();
        selectStyleNum = 0;
        goneTime = 0;
        listIsBought = new ArrayList<>();
        allPaperIds = new ArrayList<>();
        allQuestionType = new ArrayList<>();
        wrongNum = new ArrayList<>();
    }

    /**
     * Ticks at once and then every 1000 ms on the Timer's thread. Each tick posts to
     * ExamActivity.sHandler, so the label changes on that handler's thread. goneTime is
     * pre-incremented, so the first tick shows 1 second.
     */
    public static void updateUsedTime() {
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                ExamActivity.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ExamActivity.mUsedTime.setText("用时:" + (++ExamFrame.goneTime) + "秒");
                    }
                });
            }
        }, 0, 1000);
    }
}
