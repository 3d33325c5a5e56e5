/*
 * Shows the review of one exam question: its title, the user's answer, the correct answer, the
 * analysis, and optional title and analysis images. Everything is read from ExamFrame's static
 * lists at ExamFrame.index once, when the view is created. The fragment therefore reflects the
 * index at that moment and is not refreshed if the index changes later. Tapping either image opens
 * ImagePagerActivity on that single image and sets ExamActivity.isFromBig.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.activities.ExamActivity;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.utils.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class LookAnswer extends Fragment implements View.OnClickListener {
    private TextView mTitle, mYourAnswer, mCorrectAnswer, mAnalyze;
    private ImageView mTitleImg, mAnalyzeImg;
    /**
     * Kept from init so onClick can rebuild the image URL; each stays null or empty when the
     * question has no such image.
     */
    private String titleImgName = null, analyzeImgName = null;

    /**
     * Binds the text and image views and makes both images clickable.
     */
    private void assignViews(View view) {
        mTitle = (TextView) view.findViewById(R.id.title);
        mYourAnswer = (TextView) view.findViewById(R.id.yourAnswer);
        mCorrectAnswer = (TextView) view.findViewById(R.id.correctAnswer);
        mAnalyze = (TextView) view.findViewById(R.id.analyze);
        mAnalyzeImg = (ImageView) view.findViewById(R.id.analyzeImg);
        mAnalyzeImg.setOnClickListener(this);
        mTitleImg = (ImageView) view.findViewById(R.id.titleImg);
        mTitleImg.setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_look_answer, container, false);
        assignViews(view);
        // init needs the views bound by assignViews, so the call order here matters.
        init();
        return view;

    }

    // 按题型显示当前题目的题干、你的答案、正确答案和解析
    @SuppressWarnings("unchecked")
    private void init() {
        // Each list must hold an entry at ExamFrame.index, otherwise get throws
        // IndexOutOfBoundsException. The listMyAnswers entry is itself a list whose first element
        // is null when the question was not answered.
        Map toBeLook = (Map) ExamFrame.listQuestions.get(ExamFrame.index);
        List myAnswers = (List) ExamFrame.listMyAnswers.get(ExamFrame.index);
        String correctAnswer = (String) ExamFrame.listCorrectedAnswers.get(ExamFrame.index);
        String analyzeAnswer = (String) ExamFrame.listAnalyzeAnswers.get(ExamFrame.index);

        titleImgName = (String) toBeLook.get("titleImg");
        // A null or empty name hides the image, so onClick only fires for an image that has a
        // name.
        if (!TextUtils.isEmpty(titleImgName)) {
            mTitleImg.setVisibility(View.VISIBLE);
            String titleImgPath = Define.BASEADDR + "FileManagerService/img/" + titleImgName;
            ImageLoader.getInstance().displayImage(titleImgPath, mTitleImg, Define.getDisplayImageOptions());
        } else {
            mTitleImg.setVisibility(View.GONE);
        }

        analyzeImgName = (String) toBeLook.get("analysisImg");
        if (!TextUtils.isEmpty(analyzeImgName)) {
            mAnalyzeImg.setVisibility(View.VISIBLE);
            String analyzeImgPath = Define.BASEADDR + "FileManagerService/img/" + analyzeImgName;
            ImageLoader.getInstance().displayImage(analyzeImgPath, mAnalyzeImg, Define.getDisplayImageOptions());
        } else {
            mAnalyzeImg.setVisibility(View.GONE);
        }

        // Type codes are strings: "1" single choice, "2" multiple choice, "3" true/false, "4"
        // fill-in or short answer. Any other value matches no case and leaves the text views as
        // the layout set them.
        switch ((String) ExamFrame.listTypes.get(ExamFrame.index)) {
            case "1":
                String title = (String) toBeLook.get("title");
                mTitle.setText((ExamFrame.index + 1) + ".(单项选择题)" + title);
                List listItemsSingle = (List) toBeLook.get("selectArr");
                // For this type the stored answer is an option index into selectArr.
                if (myAnswers.get(0) == null) {
                    mYourAnswer.setText("你的答案：");
                } else {
                    // Scans the options for the one whose position equals the stored index; an
                    // index outside the list matches nothing and leaves the answer text unchanged.
                    for (int i = 0; i < listItemsSingle.size(); i++) {
                        if (i == (int) myAnswers.get(0)) {
                            Map itemMapSingle = (Map) listItemsSingle.get(i);
                            mYourAnswer.setText("你的答案：" + itemMapSingle.get("select") + "." + itemMapSingle.get("content"));
                        }
                    }
                }
                // The first letter of the correct answer maps to an option position. For example,
                // C gives 'C' - 'A' = 2, so selectArr.get(2) supplies its content.
                int keyS = correctAnswer.charAt(0) - 'A';
                Map mapS = (Map) listItemsSingle.get(keyS);
                mCorrectAnswer.setText("正确答案：" + correctAnswer + "." + mapS.get("content"));
                mAnalyze.setText("答案解析：" + analyzeAnswer);
                break;
            case "2":
                title = (String) toBeLook.get("title");
                mTitle.setText((ExamFrame.index + 1) + ".(多项选择题)" + title);
                List listItemsMulti = (List) toBeLook.get("selectArr");
                if (myAnswers.get(0) == null) {
                    mYourAnswer.setText("你的答案：");
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Looping over options first orders the output by option position rather than
                    // by the order the answers were stored. Stored indices [2, 0] give A's text,
                    // then C's.
                    for (int i = 0; i < listItemsMulti.size(); i++) {
                        for (int j = 0; j < myAnswers.size(); j++) {
                            if (i == (int) myAnswers.get(j)) {
                                Map itemMapMulti = (Map) listItemsMulti.get(i);
                                sb.append("、" + itemMapMulti.get("select") + "." + itemMapMulti.get("content"));
                            }
                        }
                    }
                    // Each item was appended with a leading 、, so removing the first character
                    // drops the separator before the first item.
                    sb.deleteCharAt(0);
                    mYourAnswer.setText("你的答案：" + sb.toString());
                }
                StringBuilder correctText = new StringBuilder();
                // The correct answer is comma-separated letters; for example, A,C gives positions
                // 0 and 2.
                String[] letters = correctAnswer.split(",");
                for (int i = 0; i < letters.length; i++) {
                    int key = letters[i].charAt(0) - 'A';
                    Map option = (Map) listItemsMulti.get(key);
                    correctText.append("、" + letters[i] + "." + option.get("content"));
                }
                correctText.deleteCharAt(0);
                mCorrectAnswer.setText("正确答案：" + correctText.toString());
                mAnalyze.setText("答案解析：" + analyzeAnswer);
                break;
            case "3":
                title = (String) toBeLook.get("title");
                mTitle.setText((ExamFrame.index + 1) + ".(判断题)" + title);
                if (myAnswers.get(0) == null) {
                    mYourAnswer.setText("你的答案：");
                } else {
                    // A stored answer of 0 is shown as 对 and any other value as 错.
                    if ((int) myAnswers.get(0) == 0) {
                        mYourAnswer.setText("你的答案：对");
                    } else {
                        mYourAnswer.setText("你的答案：错");
                    }
                }
                // parseInt throws NumberFormatException on a non-numeric correct answer. Here 0 is
                // shown as 错 and any other number as 对.
                int code = Integer.parseInt(correctAnswer);
                if (code == 0) {
                    mCorrectAnswer.setText("正确答案：错");
                } else {
                    mCorrectAnswer.setText("正确答案：对");
                }
                mAnalyze.setText("答案解析：" + analyzeAnswer);
                break;
            case "4":
                title = (String) toBeLook.get("title");
                mTitle
                        .setText((ExamFrame.index + 1) + ".(填空/简答题)" + title);
                if (myAnswers.get(0) == null) {
                    mYourAnswer.setText("你的答案：");
                } else {
                    // For this type the stored answer is the user's text rather than an index.
                    String text = (String) myAnswers.get(0);
                    mYourAnswer.setText("你的答案：" + text);
                }
                // Shown verbatim, with no option lookup.
                mCorrectAnswer.setText("正确答案：" + correctAnswer);
                mAnalyze.setText("答案解析：" + analyzeAnswer);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Both branches send a one-element URL array with image_index 0 and isLocal false, and set
        // ExamActivity.isFromBig after starting the viewer.
        switch (view.getId()) {
            case R.id.titleImg: {
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                String titleImgPath = Define.BASEADDR + "FileManagerService/img/" + titleImgName;
                String[] urls = {titleImgPath};
                intent.putExtra("image_index", 0);
                intent.putExtra("image_urls", urls);
                intent.putExtra("isLocal", false);
                startActivity(intent);
                ExamActivity.isFromBig = true;
            }
            break;
            case R.id.analyzeImg: {
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                String analyzeImgPath = Define.BASEADDR + "FileManagerService/img/" + analyzeImgName;
                String[] urls = {analyzeImgPath};
                intent.putExtra("image_index", 0);
                intent.putExtra("image_urls", urls);
                intent.putExtra("isLocal", false);
                startActivity(intent);
                ExamActivity.isFromBig = true;
            }
            break;
        }

    }
}
