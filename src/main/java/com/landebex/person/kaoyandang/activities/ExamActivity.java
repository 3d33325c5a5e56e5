/*
 * Runs one exam session: on start it fetches a paper's questions on a worker thread and unpacks
 * each question into parallel static lists held by ExamFrame, then puts a QuestionContent fragment
 * into the question container for ExamFrame.index. The next button reads the answer from the
 * option views that QuestionContent exposes statically, records right or wrong in
 * ExamFrame.wrongNum, and commits it to the server before moving on; on the last question it shows
 * a result dialog instead. The draft and look-answer panels replace the question fragment until
 * the reAnswer label switches back. Because this state is static and shared with the fragments,
 * init must fill ExamFrame before any QuestionContent reads it. Unbought papers get purchase
 * prompts for submitting, collecting, viewing answers and going past the free question count.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.fragments.DraftBoard;
import com.landebex.person.kaoyandang.fragments.LookAnswer;
import com.landebex.person.kaoyandang.fragments.QuestionContent;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.JsonUtils;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试界面
 */
public class ExamActivity extends Activity implements View.OnClickListener {
    /**
     * Static so other classes can reach it; created and shown non-cancelable in assignViews, shown
     * again before each previous/next request, and dismissed on the UI thread after a successful
     * request or in requestFailed.
     */
    public static ProgressDialog mProgressDialog;
    /**
     * Read from the "isBought" extra, false when absent; when false, collecting, viewing answers,
     * submitting and answering at or past ExamFrame.FREE_ANSWER_QUESTIONS all open a purchase
     * dialog.
     */
    private boolean mIsBought;
    /**
     * Only forwarded to the Buy screen together with the paper id.
     */
    private String mPaperTitle;

    // 三个面板
    public static LinearLayout mCollectionLay;
    /**
     * The collection trio is selected when the current question is collected, and disabled while
     * the draft or answer panel is shown.
     */
    public static ImageView mCollectionImg;
    private LinearLayout mDraftLay;
    private ImageView mDraftImg;
    private LinearLayout mLookAnswerLay;
    private ImageView mLookAnswerImg;

    // 操作条
    public static RelativeLayout mTitle;
    /**
     * Static so show() can update it; it holds the "question n (n/total)" label.
     */
    private static TextView mWhichQuestion;
    public static TextView mUsedTime;                                            // 用时显示
    public static TextView mCollection;

    // ActionBar
    private ImageView mLastButton;
    /**
     * Its text follows the mode: question mode, draft or look-answer.
     */
    public TextView mActionBarName;

    // 底部按钮
    private LinearLayout mButtonLayout;
    private Button mLastQuestion;
    /**
     * Its label also works as state: "提交" on the last question makes onClick ask for purchase and
     * makes singleCommit show the result dialog instead of advancing.
     */
    private Button mNextQuestion;

    private FragmentManager mFragmentManager;

    /**
     * Its label also works as a mode flag: "重新答卷" in question mode and "返回答题" while a panel is
     * shown, and onClick switches on that text.
     */
    private TextView mReAnswer;
    private TextView mDraft;
    private TextView mLookAnswer;

    /**
     * Folder for per-question images named "<index>.jpg"; singleCommit uploads the file matching
     * the committed index, and onActivityResult shows the one for the current index.
     */
    public static File imgDir;

    /**
     * Set true by onActivityResult for request codes 30 and 100, so the following onStart keeps
     * the loaded questions and only refreshes the time display.
     */
    private boolean fromCamera = false;
    /**
     * Set by init's worker thread to the first 19 characters of a Timestamp string (yyyy-mm-dd
     * hh:mm:ss, with the fraction dropped), and sent with the question fetch and with every
     * single-answer commit.
     */
    private String createDate;

    public static Handler sHandler = new Handler();

    // 为true时onStart不重置定时器也不重新加载题目，只复位该标记
    public static boolean isFromBig = false;

    /**
     * Shows the progress dialog first so it is up during loading, then binds every view and click
     * listener; it must run before onStart because init and the click handlers use these fields.
     */
    private void assignViews() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.show();

        mCollectionLay = (LinearLayout) findViewById(R.id.collectionLay);
        mCollectionLay.setOnClickListener(this);
        mCollectionImg = (ImageView) findViewById(R.id.collectionImg);

        mDraftLay = (LinearLayout) findViewById(R.id.draftLay);
        mDraftLay.setOnClickListener(this);
        mDraftImg = (ImageView) findViewById(R.id.draftImg);

        mLookAnswerLay = (LinearLayout) findViewById(R.id.lookAnswerLay);
        mLookAnswerLay.setOnClickListener(this);
        mLookAnswerImg = (ImageView) findViewById(R.id.lookAnswerImg);

        mActionBarName = (TextView) findViewById(R.id.actionBarName);

        mTitle = (RelativeLayout) findViewById(R.id.title);

        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);

        mWhichQuestion = (TextView) findViewById(R.id.whichQuestion);
        mUsedTime = (TextView) findViewById(R.id.usedTime);

        mCollection = (TextView) findViewById(R.id.collection);
        mDraft = (TextView) findViewById(R.id.draft);
        mLookAnswer = (TextView) findViewById(R.id.lookAnswer);

        mButtonLayout = (LinearLayout) findViewById(R.id.switchQuestion);
        mLastQuestion = (Button) findViewById(R.id.lastQuestion);
        mLastQuestion.setOnClickListener(this);
        mNextQuestion = (Button) findViewById(R.id.nextQuestion);
        mNextQuestion.setOnClickListener(this);

        mFragmentManager = getFragmentManager();

        mReAnswer = (TextView) findViewById(R.id.reAnswer);
        mReAnswer.setOnClickListener(this);

        // The folder is recreated each time the activity is created so it exists before any image
        // is written into it; init then removes the files left inside it.
        imgDir = new File(Environment.getExternalStorageDirectory(), "KaoYanJie");
        if (imgDir.exists()) {
            imgDir.delete();
        }
        imgDir.mkdir();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);

        // Both extras are read once here; the paper id itself is read from the intent later in
        // init.
        mIsBought = getIntent().getBooleanExtra("isBought", false);
        mPaperTitle = getIntent().getStringExtra("paperTitle");

        // After a process restart, this restores the paper id that onSaveInstanceState stored, so
        // ExamFrame.PAPER_ID is set before onStart.
        if (savedInstanceState != null) {
            ExamFrame.PAPER_ID = savedInstanceState.getString("paperId");
        }

        assignViews();

        // Registered in a global activity list and removed again in onDestroy.
        GlobalConstantHolder.allActivities.add(this);
    }

    /**
     * 从其他界面返回时，本界面调用的回调方法
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Three cases: returning from a screen that set isFromBig leaves everything alone;
        // returning from a camera result replaces the timer and refreshes the time; any other
        // start resets the elapsed time and reloads the paper.
        if (!isFromBig) {
            // 定时器
            if (ExamFrame.mTimer != null) {
                // The old Timer is cancelled before a new one is made, so only one Timer is held
                // in ExamFrame at a time.
                ExamFrame.mTimer.cancel();
                ExamFrame.mTimer = null;
            }
            ExamFrame.mTimer = new Timer();

            // 生成题目界面
            if (fromCamera) {// 从照相界面回来的：只恢复计时，不重新加载题目
                ExamFrame.updateUsedTime();
            } else {
                // Elapsed time restarts at zero for a fresh load, which matches the server-side
                // session marked by the new createDate in init.
                ExamFrame.goneTime = 0;
                init();
            }
        } else {
            isFromBig = false;
        }
    }

    /**
     * 显示第几道题(第几道题/总题数)
     *
     * @param indexQues 很显然数组从0开始计数
     */
    public void show(int indexQues) {
        // Index is zero-based, so with 20 questions and index 4 the label reads "第5题(5/20)".
        mTitle.setVisibility(View.VISIBLE);
        mWhichQuestion.setText("第" + (indexQues + 1) + "题(" + (indexQues + 1) + "/" + ExamFrame.listQuestions.size() + ")");
    }

    /**
     * 根据题目生成Fragment
     */
    private void init() {
        // Removes every image left in the folder so an image saved for the same index on an
        // earlier paper is not uploaded with this paper's answer.
        File[] imgs = imgDir.listFiles();
        if (imgs != null) {
            for (int i = 0; i < imgs.length; i++) {
                if (imgs[i].exists()) {
                    imgs[i].delete();
                }
            }
        }

        // 初始化一些重用的数据，以防留有上套试卷的
        ExamFrame.selectStyleNum = 0;

        // All shared lists are emptied before the fetch; the loop below then adds one entry per
        // question to each of them, except listMyAnswers, which gets an entry only for an empty
        // answer or types "1" to "4".
        ExamFrame.listMyAnswers.clear();
        ExamFrame.listCorrectedAnswers.clear();
        ExamFrame.listTypes.clear();
        ExamFrame.index = 0;
        ExamFrame.listQuestions.clear();
        ExamFrame.listIfCollected.clear();
        ExamFrame.listAnalyzeAnswers.clear();
        ExamFrame.commitIds = null;
        ExamFrame.commitAnswers = null;
        ExamFrame.wrongNum.clear();
        ExamFrame.listTitleImgs.clear();
        ExamFrame.listAnalyzeImgs.clear();
        ExamFrame.allQuestionType.clear();

        // 获得试卷ID
        ExamFrame.PAPER_ID = getIntent().getStringExtra("paperId");

        // The fetch runs on a worker thread because BaseDataService makes blocking network calls;
        // all view changes are posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Timestamp timestamp = new Timestamp(new Date().getTime());
                    createDate = timestamp.toString().substring(0, 19);
                    JSONObject object = BaseDataService.getAllQuestions(GlobalConstantHolder.USER_ID, ExamFrame.PAPER_ID, createDate);
                    int code = object.getInt("code");
                    // Only code 100 fills the lists; any other code leaves them empty and still
                    // runs the UI step below.
                    if (code == 100) {
                        ExamFrame.lastDate = object.getString("lastDate");
                        // The parsed array replaces the list object; each element is then used as
                        // a Map of question fields.
                        ExamFrame.listQuestions = JsonUtils.parseJsonArray(object.getJSONArray("results"));
                        // 修改index为上次退出的地方
                        int lastIndex = object.getInt("indexQ") - 1; // 上一次的位置
                        if (lastIndex >= ExamFrame.listQuestions.size()) {
                            ExamFrame.index = 0;
                        } else {
                            ExamFrame.index = (object.getInt("indexQ") - 1);
                        }

                        for (int i = 0; i < ExamFrame.listQuestions.size(); i++) {
                            Map question = (Map) ExamFrame.listQuestions.get(i);
                            // The correct answer, type and type name are added in question order,
                            // so position i in every list refers to question i.
                            ExamFrame.listCorrectedAnswers.add(question.get("answer"));
                            String type = (String) question.get("type");
                            ExamFrame.listTypes.add(type);
                            String questionTypeName = (String) question.get("typeName");
                            ExamFrame.allQuestionType.add(questionTypeName);
                            String myAnswer = (String) question.get("myAnswer");
                            List<Object> parsedAnswer = new ArrayList<>();//存放答案
                            // A null entry for an unanswered question keeps listMyAnswers aligned
                            // with the question list.
                            if (TextUtils.isEmpty(myAnswer)) {
                                ExamFrame.listMyAnswers.add(null);
                            } else if ("1".equals(type)) {//如果是单选
                                // Converts the stored letter to an option index by subtracting 'A'
                                // (65): "B" becomes [1].
                                parsedAnswer.add(myAnswer.charAt(0) - 65);//将字符转化为数字下标
                                ExamFrame.listMyAnswers.add(parsedAnswer);
                            } else if ("2".equals(type)) {//如果是多选
                                // Multi-choice answers are comma-separated letters: "A,C" becomes
                                // [0, 2].
                                String[] letters = myAnswer.split(",");
                                for (int j = 0; j < letters.length; j++) {
                                    parsedAnswer.add(letters[j].charAt(0) - 65);//将字符转化为数字下标
                                }
                                ExamFrame.listMyAnswers.add(parsedAnswer);
                            } else if ("3".equals(type)) {
                                // For a true/false answer, "1" maps to option 0 and any other
                                // value to option 1, matching packageYourAnswer, where option 0
                                // submits "1".
                                if ("1".equals(myAnswer)) {
                                    parsedAnswer.add(0);
                                } else {
                                    parsedAnswer.add(1);
                                }
                                ExamFrame.listMyAnswers.add(parsedAnswer);
                            } else if ("4".equals(type)) {
                                // Free-text answers are kept as the raw string.
                                parsedAnswer.add(myAnswer);
                                ExamFrame.listMyAnswers.add(parsedAnswer);
                            }
                            ExamFrame.listIfCollected.add(question.get("collected"));
                            ExamFrame.listAnalyzeAnswers.add(question.get("analyzeAnswer"));

                            // Counts types 1 to 3; this count is the total shown in the result
                            // dialog.
                            if ("1".equals(question.get("type")) || "2".equals(question.get("type")) || "3".equals(question.get("type"))) {
                                ExamFrame.selectStyleNum++; // 本套试题中的客观题数量统计
                            }

                            // 上次已答错的选择/判断题同样记为错题
                            if (!TextUtils.isEmpty(myAnswer) && !"4".equals(type) && !myAnswer.equals(question.get("answer"))) {
                                ExamFrame.wrongNum.add(i);
                            } else {
                                ExamFrame.wrongNum.add(null);
                            }

                            String imgName = (String) question.get("titleImg");
                            // Empty names are stored as null, so later readers of the image lists
                            // only need to check for null.
                            if (TextUtils.isEmpty(imgName)) {
                                ExamFrame.listTitleImgs.add(null);
                            } else {
                                ExamFrame.listTitleImgs.add(imgName);
                            }

                            String anaImgName = (String) question.get("analysisImg");
                            if (TextUtils.isEmpty(anaImgName)) {
                                ExamFrame.listAnalyzeImgs.add(null);
                            } else {
                                ExamFrame.listAnalyzeImgs.add(anaImgName);
                            }
                        }
                    }

                    // Runs on the UI thread after the list is filled, so buttons and the fragment
                    // reflect the restored index.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 按钮状态的变更(因为上次退到哪里都不知道，所以上一题与下一题与提交要根据情况而判断)
                            if (ExamFrame.index == 0) {
                                mLastQuestion.setEnabled(false);
                            } else {
                                mLastQuestion.setEnabled(true);
                            }

                            // When the restored position is the last question, the next button
                            // starts out as submit.
                            if (ExamFrame.index == ExamFrame.listQuestions.size() - 1) {
                                mNextQuestion.setText("提交");
                            }

                            // The fragment is created with no arguments and relies on the
                            // ExamFrame state filled above.
                            QuestionContent questionContent = new QuestionContent();
                            mFragmentManager.beginTransaction().replace(R.id.questionContainer, questionContent).commit();
                            show(ExamFrame.index);
                            ExamFrame.updateUsedTime();
                        }
                    });
                } catch (NetConnectionException e) {
                    requestFailed("服务器错误");
                    e.printStackTrace();
                } catch (JSONException e) {
                    requestFailed("Json错误");
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Clears the selection of both panel tabs, selects the given tab, then sets collection enabled
     * from the panel texts; both callers pass a panel text, so collection always ends up disabled
     * here and is only re-enabled by "返回答题".
     */
    private void setSelected(LinearLayout layout, ImageView img, TextView text) {
        mDraftLay.setSelected(false);
        mDraftImg.setSelected(false);
        mDraft.setSelected(false);
        mLookAnswerLay.setSelected(false);
        mLookAnswerImg.setSelected(false);
        mLookAnswer.setSelected(false);
        layout.setSelected(true);
        img.setSelected(true);
        text.setSelected(true);

        // 草稿或查看答案界面不可收藏
        if (mLookAnswer.isSelected() || mDraft.isSelected()) {
            mCollectionLay.setEnabled(false);
            mCollectionImg.setEnabled(false);
            mCollection.setEnabled(false);
        } else {
            mCollectionLay.setEnabled(true);
            mCollectionImg.setEnabled(true);
            mCollection.setEnabled(true);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the paper id so onCreate can restore ExamFrame.PAPER_ID if the activity is
        // recreated.
        super.onSaveInstanceState(outState);
        outState.putString("paperId", ExamFrame.PAPER_ID);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lastButton://返回
                finish();
                break;
            case R.id.reAnswer://重新答卷按钮的处理
                // The reAnswer label decides the action, so any label change must keep these two
                // exact strings.
                switch (mReAnswer.getText().toString()) {
                    case "重新答卷":
                        new AlertDialog.Builder(this).setCancelable(false).setTitle("重新答卷确认").setMessage("确定要重新开始答卷？(已经答过的将不予记录)").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // After confirmation, time and position go back to question 0, the
                                // buttons return to the first-question state, and a
                                // QuestionContent with a "reset" argument of true replaces the
                                // current fragment.
                                ExamFrame.goneTime = 0;
                                ExamFrame.index = 0;
                                show(ExamFrame.index);

                                mLastQuestion.setEnabled(false);
                                mNextQuestion.setEnabled(true);
                                mNextQuestion.setText("下一题");

                                QuestionContent reSetNo1 = new QuestionContent();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("reset", true);
                                reSetNo1.setArguments(bundle);

                                mFragmentManager.beginTransaction().replace(R.id.questionContainer, reSetNo1).commit();
                            }
                        }).setNegativeButton("取消", null).show();
                        break;
                    case "返回答题":
                        // Leaves a panel for question mode: the tabs are deselected by hand
                        // because setSelected always selects one panel, the title and buttons
                        // reappear, and collection is enabled again.
                        mActionBarName.setText("答题");
                        mReAnswer.setText("重新答卷");

                        show(ExamFrame.index); // 重新显示题号栏

                        // 注意所有分栏的状态设为false
                        mDraftLay.setSelected(false);
                        mDraftImg.setSelected(false);
                        mDraft.setSelected(false);
                        mLookAnswerLay.setSelected(false);
                        mLookAnswerImg.setSelected(false);
                        mLookAnswer.setSelected(false);

                        mButtonLayout.setVisibility(View.VISIBLE);

                        mCollectionLay.setEnabled(true);
                        mCollectionImg.setEnabled(true);
                        mCollection.setEnabled(true);

                        // A new fragment is built for the current ExamFrame.index; earlier answers
                        // come from the shared static state.
                        QuestionContent savedQuestion = new QuestionContent();
                        mFragmentManager.beginTransaction().replace(R.id.questionContainer, savedQuestion).commit();
                        break;
                }
                break;
            case R.id.collectionLay://收藏
                // Unbought papers get a dialog that opens Buy with the paper id and title;
                // dismissing it changes nothing.
                if (!mIsBought) {
                    new AlertDialog.Builder(this)
                            .setMessage("购买后才可收藏题目，是否去购买？")
                            .setPositiveButton("去购买", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(ExamActivity.this, Buy.class);
                                    intent.putExtra("paperId", ExamFrame.PAPER_ID);
                                    intent.putExtra("paperTitle", mPaperTitle);
                                    startActivity(intent);
                                }

                            })
                            .setNegativeButton("放弃", null).show();
                } else {
                    // The toggle request runs off the UI thread; the server call gets no
                    // collect-or-cancel flag, only the user and question ids.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The question id is read from the current index when the worker
                            // thread runs.
                            String questionId = (String) ((Map) ExamFrame.listQuestions.get(ExamFrame.index)).get("questionId");
                            try {
                                JSONObject object = BaseDataService.toCollectOrCancleCollect(GlobalConstantHolder.USER_ID, questionId);
                                // Only code 100 updates the view; errors are only logged, with no
                                // toast and no change.
                                if (object.getInt("code") == 100) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The current label decides the direction: "收藏" means
                                            // the question is now collected, so the tab is
                                            // selected and listIfCollected gets "1"; otherwise it
                                            // gets "0" and the tab is cleared.
                                            if ("收藏".equals(mCollection.getText().toString())) {
                                                mCollectionLay.setSelected(true);
                                                mCollectionImg.setSelected(true);
                                                mCollection.setText("取消收藏");
                                                ExamFrame.listIfCollected.set(ExamFrame.index, "1");
                                            } else {
                                                ExamFrame.listIfCollected.set(ExamFrame.index, "0");
                                                mCollectionLay.setSelected(false);
                                                mCollectionImg.setSelected(false);
                                                mCollection.setText("收藏");
                                            }
                                        }
                                    });
                                }
                            } catch (NetConnectionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.draftLay://草稿
                // A tap while the draft panel is already shown does nothing, so the draft fragment
                // is not replaced by a fresh one.
                if (!mDraftLay.isSelected()) {
                    setSelected(mDraftLay, mDraftImg, mDraft);
                    mActionBarName.setText("草稿");
                    mReAnswer.setText("返回答题");
                    mTitle.setVisibility(View.GONE);
                    mButtonLayout.setVisibility(View.GONE);

                    DraftBoard draftBoard = new DraftBoard();
                    mFragmentManager.beginTransaction().replace(R.id.questionContainer, draftBoard).commit();
                }
                break;

            case R.id.lookAnswerLay://查看答案
                // A tap while the answer panel is already shown is ignored; otherwise an unbought
                // paper gets the purchase dialog instead of the panel.
                if (!mLookAnswerLay.isSelected()) {
                    if (!mIsBought) {
                        new AlertDialog.Builder(this)
                                .setMessage("购买后才可查看答案，是否去购买？")
                                .setPositiveButton("去购买", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(ExamActivity.this, Buy.class);
                                        intent.putExtra("paperId", ExamFrame.PAPER_ID);
                                        intent.putExtra("paperTitle", mPaperTitle);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton("放弃", null).show();
                    } else {
                        setSelected(mLookAnswerLay, mLookAnswerImg, mLookAnswer);
                        mActionBarName.setText("查看答案");
                        mReAnswer.setText("返回答题");
                        mTitle.setVisibility(View.GONE);
                        mButtonLayout.setVisibility(View.GONE);
                        LookAnswer lookAnswer = new LookAnswer();
                        mFragmentManager.beginTransaction().replace(R.id.questionContainer, lookAnswer).commit();
                    }
                }
                break;
            case R.id.lastQuestion://上一题
                // Moving back first sends updateIndexQ with the user, paper and lastDate; the
                // index changes only after that call returns.
                mProgressDialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BaseDataService.updateIndexQ(GlobalConstantHolder.USER_ID, ExamFrame.PAPER_ID, ExamFrame.lastDate);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    // Checked before decrementing: from index 1 the move lands on
                                    // 0, so the previous button is disabled.
                                    if ((ExamFrame.index - 1) == 0) {//如果上一个按钮不可用
                                        mLastQuestion.setEnabled(false);
                                    }
                                    ExamFrame.index--;//减去
                                    show(ExamFrame.index);
                                    QuestionContent lastQuestion = new QuestionContent();
                                    mFragmentManager.beginTransaction().replace(R.id.questionContainer, lastQuestion).commit();
                                    //将下一个按钮放开
                                    mNextQuestion.setEnabled(true);
                                    // After stepping back the question is no longer the last one,
                                    // so the label goes back from "提交" to "下一题".
                                    mNextQuestion.setText("下一题");
                                    mActionBarName.setText("答题");
                                    mReAnswer.setVisibility(View.VISIBLE);
                                    mTitle.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (NetConnectionException e) {
                            requestFailed("服务器错误");
                            e.printStackTrace();
                        } catch (JSONException e) {
                            requestFailed("Json错误");
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case R.id.nextQuestion://下一题

                // The last question's submit is blocked for unbought papers before any answer is
                // collected or sent.
                if ("提交".equals(mNextQuestion.getText().toString()) && !mIsBought) {
                    new AlertDialog.Builder(this)
                            .setMessage("购买后才可提交保存，是否去购买？")
                            .setPositiveButton("去购买", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(ExamActivity.this, Buy.class);
                                    intent.putExtra("paperId", ExamFrame.PAPER_ID);
                                    intent.putExtra("paperTitle", mPaperTitle);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("放弃", null).show();
                    break;
                }

                // For unbought papers, once index reaches FREE_ANSWER_QUESTIONS the answer at that
                // index is not collected, so the user can't move past it.
                if (!mIsBought && ExamFrame.index >= ExamFrame.FREE_ANSWER_QUESTIONS) {
                    new AlertDialog.Builder(this)
                            .setMessage("你的免费答题数到了哦，购买后才可继续答题，是否去购买？")
                            .setPositiveButton("去购买", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(ExamActivity.this, Buy.class);
                                    intent.putExtra("paperId", ExamFrame.PAPER_ID);
                                    intent.putExtra("paperTitle", mPaperTitle);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("放弃", null).show();
                    break;
                }

                // 答案收集并传递
                packageYourAnswer(ExamFrame.index);
                break;
        }
    }

    /**
     * 答案收集
     *
     * @param currentIndex 当前试题的Index，也用作草稿图片的文件名
     * @return true表示答案已收集并开始提交，false表示答案为空
     */
    private boolean packageYourAnswer(int currentIndex) {
        // The only caller passes ExamFrame.index, so the type and the question are looked up for
        // the same question.
        String type = ExamFrame.listTypes.get(ExamFrame.index).toString();
        // Final so the worker threads can read it; when not empty it holds exactly one string,
        // which singleCommit reads.
        final List<String> listThisAnswer = new ArrayList<>();
        Map question = (Map) ExamFrame.listQuestions.get(currentIndex);
        final String questionId = (String) question.get("questionId");

        switch (type) {
            case "1"://单选题
                // Each option view holds an ImageView with id select whose selected state marks
                // the choice; the first selected option wins, and index 2 becomes "C".
                for (int i = 0; i < QuestionContent.listOptionView.size(); i++) {//按照选项数量来做for循环
                    View optionView = (View) QuestionContent.listOptionView.get(i);
                    ImageView iv = (ImageView) optionView.findViewById(R.id.select);
                    if (iv.isSelected()) {//如果该选项被选中
                        final String s = String.valueOf((char) (i + 65));
                        // 错题记录
                        if (!s.equals(ExamFrame.listCorrectedAnswers.get(ExamFrame.index).toString())) {
                            ExamFrame.wrongNum.set(ExamFrame.index, ExamFrame.index);
                        } else {
                            ExamFrame.wrongNum.set(ExamFrame.index, null);
                        }
                        listThisAnswer.add(s);//将答案放入数组
                        break;
                    }
                }

                if (listThisAnswer.isEmpty()) {
                    Toast.makeText(ExamActivity.this, "单选题不能为空哦~", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // Shown before the commit thread starts; singleCommit's UI step or requestFailed
                // dismisses it.
                mProgressDialog.show();
                // singleCommit starts its own worker thread, so this thread only hands the answer
                // over.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        singleCommit("1", listThisAnswer, questionId, currentIndex);
                    }
                }).start();
                break;

            case "2"://多选题
                // For multi-choice the option list holds CheckBoxes; checked boxes 0, 2 and 3
                // build ",A,C,D", and removing the leading comma gives "A,C,D", in option order.
                StringBuilder sb = new StringBuilder();
                List views = QuestionContent.listOptionView;
                for (int i = 0; i < views.size(); i++) {
                    CheckBox checkBox = (CheckBox) views.get(i);
                    if (checkBox.isChecked()) {
                        String s = String.valueOf((char) (i + 65));
                        sb.append(",").append(s);//按照index取出字母 加上逗号,A,C,D
                    }
                }

                // With no box checked the builder stays empty, nothing is added to the answer
                // list, and the empty check below stops the commit.
                if (sb.length() > 0) {
                    String sa = sb.deleteCharAt(0).toString();//将前面一个逗号删掉
                    listThisAnswer.add(sa);
                    // 错题记录
                    if (!sa.equals(ExamFrame.listCorrectedAnswers.get(ExamFrame.index).toString())) {
                        ExamFrame.wrongNum.set(ExamFrame.index, ExamFrame.index);
                    } else {
                        ExamFrame.wrongNum.set(ExamFrame.index, null);
                    }
                }

                if (listThisAnswer.isEmpty()) {
                    Toast.makeText(ExamActivity.this, "多选题不能为空哦~", Toast.LENGTH_SHORT).show();
                    return false;
                }

                mProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        singleCommit("2", listThisAnswer, questionId, currentIndex);
                    }
                }).start();
                break;

            case "3": // 判断题
                // For true/false the selected state sits on the option view itself; option 0
                // submits "1" and any other option submits "0".
                for (int i = 0; i < QuestionContent.listOptionView.size(); i++) {//按照选项数量来做for循环
                    View optionView = (View) QuestionContent.listOptionView.get(i);
                    if (optionView.isSelected()) {
                        // 答案1为正确，0为错误，第一个选项是正确
                        if (i == 0) {
                            listThisAnswer.add("1");
                            // Compares with the stored correct answer object, so it counts as
                            // right only when that value is the string "1".
                            if (!"1".equals(ExamFrame.listCorrectedAnswers.get(ExamFrame.index))) {
                                ExamFrame.wrongNum.set(ExamFrame.index, ExamFrame.index);
                            } else {
                                ExamFrame.wrongNum.set(ExamFrame.index, null);
                            }
                        } else {
                            listThisAnswer.add("0");
                            if (!"0".equals(ExamFrame.listCorrectedAnswers.get(ExamFrame.index))) {
                                ExamFrame.wrongNum.set(ExamFrame.index, ExamFrame.index);
                            } else {
                                ExamFrame.wrongNum.set(ExamFrame.index, null);
                            }
                        }
                        break;
                    }
                }

                if (listThisAnswer.isEmpty()) {
                    Toast.makeText(ExamActivity.this, "判断题不能为空哦~", Toast.LENGTH_SHORT).show();
                    return false;
                }

                mProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        singleCommit("3", listThisAnswer, questionId, currentIndex);
                    }
                }).start();
                break;

            case "4": // 简答题
                // The first entry of the option list is the text field for free-text questions.
                EditText editText = (EditText) QuestionContent.listOptionView.get(0);
                // 简答题不记录对错
                listThisAnswer.add(editText.getText().toString());//取EditText中的答案

                mProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        singleCommit("4", listThisAnswer, questionId, currentIndex);
                    }
                }).start();
                break;
        }

        return true;
    }

    /**
     * 每次下一题时都提交答案
     *
     * @param type              题型
     * @param singleAnswer      当前题目的答案
     * @param questionId        所属的questionId
     * @param currentIndex      当前Index的标记
     */
    private void singleCommit(String type, List<String> singleAnswer, String questionId, final int currentIndex) {
        // Only the first element is sent; every caller puts exactly one string in the list.
        final String finalAnswer = singleAnswer.get(0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {//调用提交服务
                    // 提交图片(没有就传空字符串)
                    File file = new File(imgDir.getPath() + File.separator + currentIndex + ".jpg");
                    String path = "";
                    if (file.exists()) {
                        path = file.getPath();
                    }
                    // A blocking call that sends the answer, the optional image path and the
                    // createDate set in init.
                    BaseDataService.commitSingleAnswer(GlobalConstantHolder.USER_ID, type, ExamFrame.PAPER_ID, questionId, finalAnswer, path, createDate);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            // Runs after every successful commit, before the submit-or-advance
                            // choice.
                            QuestionContent.updateSavedItems();
                            // The button label decides whether to finish or advance, so it must be
                            // "提交" exactly on the last question.
                            if (TextUtils.equals("提交", mNextQuestion.getText().toString())) {
                                // Counts non-null wrongNum slots: [null, 1, null, 3] gives 2, and
                                // that count includes wrong answers loaded at init that were not
                                // answered again.
                                int wrongCount = 0;
                                for (int q = 0; q < ExamFrame.wrongNum.size(); q++) {
                                    if (ExamFrame.wrongNum.get(q) != null) {
                                        wrongCount++;
                                    }
                                }

                                View resultView = View.inflate(ExamActivity.this, R.layout.show_test_result, null);
                                TextView showWrongs = (TextView) resultView.findViewById(R.id.showWrongs);
                                showWrongs.setText("一共有" + ExamFrame.selectStyleNum + "道选择/判断题，做错了" + wrongCount + "道~");
                                // Non-cancelable, so the only way on is "查看详细", which opens
                                // TestResultShow and finishes this activity.
                                new AlertDialog.Builder(ExamActivity.this).setView(resultView).setPositiveButton("查看详细", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(ExamActivity.this, TestResultShow.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).setCancelable(false).show();
                            } else {//如果是下一题
                                // Any forward move leaves a question behind, so the previous
                                // button is enabled.
                                mLastQuestion.setEnabled(true);
                                // Checked before the increment: with 20 questions, index 18 gives
                                // 19 == 19, so the label becomes "提交" and index moves to 19.
                                if (ExamFrame.index + 1 == ExamFrame.listQuestions.size() - 1) {
                                    mNextQuestion.setText("提交");
                                }
                                ExamFrame.index++;
                                show(ExamFrame.index);
                                //切换题目
                                QuestionContent nextQuestion = new QuestionContent();
                                mFragmentManager.beginTransaction().replace(R.id.questionContainer, nextQuestion).commit();
                                mActionBarName.setText("答题");
                                mReAnswer.setVisibility(View.VISIBLE);
                                mTitle.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (NetConnectionException e) {
                    requestFailed("服务器错误");
                    e.printStackTrace();
                } catch (JSONException e) {
                    requestFailed("Json错误");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Request codes 30 and 100 both set fromCamera so the next onStart keeps the loaded paper;
     * only 100 with RESULT_OK shows an image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 30:
                fromCamera = true;
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    // Loads the image named after the current index and shows it in
                    // QuestionContent's static image view, then makes the view clickable.
                    File file = new File(imgDir.getPath() + File.separator + ExamFrame.index + ".jpg");
                    String path = file.getPath();
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    QuestionContent.showPicture.setImageBitmap(bitmap);
                    QuestionContent.showPicture.setClickable(true);
                }
                fromCamera = true;
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets the shared index and cancels the shared timer so the next exam activity starts
        // with neither.
        GlobalConstantHolder.allActivities.remove(this);
        ExamFrame.index = 0;
        if (ExamFrame.mTimer != null) {
            ExamFrame.mTimer.cancel();
            ExamFrame.mTimer = null;
        }
    }

    /** 请求失败时关闭进度框，并提示原因 */
    private void requestFailed(final String msg) {
        // Called from worker threads, so the dismiss and the toast are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                Toast.makeText(ExamActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
