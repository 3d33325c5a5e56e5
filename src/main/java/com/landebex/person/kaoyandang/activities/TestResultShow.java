/*
 * Shows the review list after an exam: one row per question held in the static ExamFrame lists,
 * with the question text and options, the user's answer, the correct answer, the analysis, a
 * right/wrong flag and optional images. onCreate inflates the layout, registers the activity in
 * GlobalConstantHolder.allActivities (onDestroy removes it again), and assignViews attaches
 * MyAdapter to the ListView. For each row, MyAdapter.getView reuses or builds a ViewHolder and
 * rebinds the click listeners that open ImagePagerActivity. It then calls showInfo to fill the
 * texts by question type, and sets the flag and the title and analysis images. All ExamFrame lists
 * are read at the same position, so each must hold at least as many entries as listQuestions.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class TestResultShow extends Activity {

    private ImageView mLastButton;

    /**
     * Must run after setContentView, since findViewById searches the inflated layout; tapping the
     * back image just finishes the activity.
     */
    private void assignViews(){
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mResultList = (ListView) findViewById(R.id.resultList);
        // The adapter reads the ExamFrame lists directly, so rows show whatever those lists hold
        // at the moment each row is bound.
        mMyAdapter = new MyAdapter();
        mResultList.setAdapter(mMyAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result_show);
        // Pairs with the remove in onDestroy, so the shared activity list holds this screen only
        // while it exists.
        GlobalConstantHolder.allActivities.add(this);
        assignViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }

    private ListView mResultList;
    private MyAdapter mMyAdapter;
    /**
     * The row count comes from listQuestions.size(), and getItemId returns the position itself;
     * every other ExamFrame list is indexed by that same position.
     */
    private class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return ExamFrame.listQuestions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if(convertView==null){
                convertView = View.inflate(TestResultShow.this,R.layout.text_result_item_view,null);
                viewHolder = new ViewHolder();
                viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);

                viewHolder.titleImg = (ImageView) convertView.findViewById(R.id.titleImg);

                viewHolder.mYourAnswer = (TextView) convertView.findViewById(R.id.yourAnswer);
                viewHolder.mCorrectAnswer = (TextView) convertView.findViewById(R.id.correctAnswer);
                viewHolder.mAnalyze = (TextView) convertView.findViewById(R.id.analyze);
                viewHolder.analysisImg = (ImageView) convertView.findViewById(R.id.analyzeImg);

                viewHolder.ifCorrect = (ImageView) convertView.findViewById(R.id.flag);
                viewHolder.lookImg = (Button) convertView.findViewById(R.id.lookImg);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The listeners are bound on every bind, so a recycled view opens the images of the row it
            // now shows.
            viewHolder.titleImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the pager on a single remote image: the URL is BASEADDR plus
                    // "FileManagerService/img/" plus the stored name, index 0 picks that only
                    // entry, and isLocal false marks it as a network address.
                    Intent toLookBigTitleImg = new Intent(TestResultShow.this,ImagePagerActivity.class);
                    String titleUrl = Define.BASEADDR+"FileManagerService/img/"+
                            ExamFrame.listTitleImgs.get(i);
                    String[] titleUrls = {titleUrl};
                    toLookBigTitleImg.putExtra("image_index",0);
                    toLookBigTitleImg.putExtra("image_urls",titleUrls);
                    toLookBigTitleImg.putExtra("isLocal",false);
                    startActivity(toLookBigTitleImg);
                }
            });

            // Same as the title image, but the name comes from listAnalyzeImgs at this row's
            // position.
            viewHolder.analysisImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TestResultShow.this,ImagePagerActivity.class);
                    String analysisUrl = Define.BASEADDR+"FileManagerService/img/"+
                            ExamFrame.listAnalyzeImgs.get(i);
                    String[] analysisUrls = {analysisUrl};
                    intent.putExtra("image_index",0);
                    intent.putExtra("image_urls",analysisUrls);
                    intent.putExtra("isLocal",false);
                    startActivity(intent);
                }
            });

            viewHolder.lookImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TestResultShow.this,ImagePagerActivity.class);

                    // The answer photo for a row is looked up as <position>.jpg inside
                    // ExamActivity.imgDir, so row 3 reads 3.jpg; it is passed as a file URL with
                    // isLocal true and the row position as an extra.
                    File file = new File(ExamActivity.imgDir.getPath() + File.separator + i + ".jpg");
                    URL imgUrl = null;
                    try {
                        imgUrl = file.toURL();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    String[] urls = {imgUrl.toString()};
                    intent.putExtra("image_index",0);
                    intent.putExtra("position",i);
                    intent.putExtra("image_urls",urls);
                    intent.putExtra("isLocal",true);
                    startActivity(intent);
                }
            });
            // Texts are filled first by type; the flag and image views below are then set for
            // every type.
            showInfo(viewHolder,i);
            // Type "4" rows get no flag, and clearing the bitmap keeps a recycled row from showing
            // the flag of the question it held before. Other types show the wrong flag when
            // wrongNum has an entry for this position and the correct flag when it is null.
            if("4".equals(ExamFrame.listTypes.get(i))){
                viewHolder.ifCorrect.setImageBitmap(null);
            }else {
                if (ExamFrame.wrongNum.get(i)!=null){
                    viewHolder.ifCorrect.setImageResource(R.drawable.flag_wrong);
                }else if (ExamFrame.wrongNum.get(i) == null){
                    viewHolder.ifCorrect.setImageResource(R.drawable.flag_correct);
                }
            }

            String titleImgName = ExamFrame.listTitleImgs.get(i);
            // A null or empty name hides the view with GONE so it takes no space; otherwise
            // ImageLoader loads the remote image into it with the shared display options.
            if (!TextUtils.isEmpty(titleImgName)){
                viewHolder.titleImg.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(Define.BASEADDR+"FileManagerService/img/"+titleImgName,
                        viewHolder.titleImg,Define.getDisplayImageOptions());
            }else {
                viewHolder.titleImg.setVisibility(View.GONE);
            }

            String analysisImgName = ExamFrame.listAnalyzeImgs.get(i);
            if (!TextUtils.isEmpty(analysisImgName)){
                viewHolder.analysisImg.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(Define.BASEADDR+"FileManagerService/img/"+analysisImgName,
                        viewHolder.analysisImg,Define.getDisplayImageOptions());
            }else {
                viewHolder.analysisImg.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Renders one question by its type code. For "1", myAnswers.get(0) is one option index. For
         * "2", myAnswers holds several option indices. For "3", myAnswers.get(0) is 0 or another int.
         * For "4", myAnswers.get(0) is free text and myAnswers may be null.
         */
        void showInfo(ViewHolder viewHolder,int position){
            // The casts rely on each question map carrying "title" and, for the choice types,
            // "selectArr", a list of maps with "select" and "content" keys.
            Map toBeLook = (Map) ExamFrame.listQuestions.get(position);
            List myAnswers = (List) ExamFrame.listMyAnswers.get(position);
            String correctAnswer = (String) ExamFrame.listCorrectedAnswers.get(position);
            String analyzeAnswer = (String) ExamFrame.listAnalyzeAnswers.get(position);
            // A type code outside "1" to "4" matches no case, so a recycled row keeps the texts
            // from its earlier binding.
            switch ((String) ExamFrame.listTypes.get(position)) {
                case "1":
                    String title = (String)toBeLook.get("title");
                    StringBuilder singleS = new StringBuilder();
                    // position+1 is added as ints before the string join, so row 0 starts with
                    // "1(", then the question type and ")", then the title.
                    singleS.append(position+1+"(" + ExamFrame.allQuestionType.get(position) +  ")" + title);
                    List listItemsSingle = (List) toBeLook.get("selectArr");

                    for (int i = 0;i<listItemsSingle.size();i++){
                        Map itemMapSingle = (Map) listItemsSingle.get(i);
                        singleS.append("\n" + itemMapSingle.get("select") + "." + itemMapSingle.get("content"));
                        // The stored Integer is unboxed and compared with the option index; the
                        // matching option becomes the answer text, and with no match the text from
                        // an earlier binding stays.
                        if (i==(int)myAnswers.get(0)){
                            viewHolder.mYourAnswer.setText(itemMapSingle.get("select") + "." + itemMapSingle.get("content"));
                        }
                    }
                    viewHolder.mTitle.setText(singleS.toString());
                    // Maps a letter to an option index by subtracting 65, the code of 'A': "C"
                    // gives 67 - 65 = 2, the third option. Only the first character is used.
                    int keyS = ((int)correctAnswer.charAt(0))-65;
                    Map mapS = (Map) listItemsSingle.get(keyS);
                    viewHolder.mCorrectAnswer.setText(correctAnswer + "." + mapS.get("content"));
                    viewHolder.mAnalyze.setText(analyzeAnswer);
                    viewHolder.lookImg.setVisibility(View.GONE);
                    break;
                case "2":
                    title = (String)toBeLook.get("title");
                    StringBuilder multiTitle = new StringBuilder();
                    multiTitle.append(position+1+"("+ ExamFrame.allQuestionType.get(position) +")" + title);
                    List listItemsMulti = (List) toBeLook.get("selectArr");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < listItemsMulti.size(); i++){
                        Map itemMapMulti = (Map)listItemsMulti.get(i);
                        multiTitle.append("\n" + itemMapMulti.get("select") + "." + itemMapMulti.get("content"));
                        // Options are scanned in list order and each is checked against every
                        // chosen index, so answers [2, 0] still read "A、C" once the leading "、" is
                        // stripped below.
                        for (int j = 0; j < myAnswers.size();j++){
                            if (i==(int)myAnswers.get(j)){
                                sb.append("、"+itemMapMulti.get("select"));
                            }
                        }
                    }
                    viewHolder.mTitle.setText(multiTitle.toString());
                    // With no index in myAnswers that matches an option the builder is empty and
                    // there is no separator to remove.
                    if (sb.length() > 0) {
                        sb.deleteCharAt(0);
                    }
                    viewHolder.mYourAnswer.setText(sb.toString());

                    StringBuilder correctText = new StringBuilder();
                    // The correct answer is a comma-separated list of letters. For example, "A,C"
                    // gives keys 0 and 2 and builds "、A.x、C.y", and deleteCharAt(0) turns that
                    // into "A.x、C.y".
                    String[] letters = correctAnswer.split(",");

                    for (int i = 0;i<letters.length;i++){
                        int key = ((int)letters[i].charAt(0))-65;
                        Map option = (Map) listItemsMulti.get(key);
                        correctText.append("、"+letters[i]+"."+option.get("content"));
                    }
                    correctText.deleteCharAt(0);
                    viewHolder.mCorrectAnswer.setText(correctText.toString());
                    viewHolder.mAnalyze.setText(analyzeAnswer);
                    viewHolder.lookImg.setVisibility(View.GONE);
                    break;
                case "3":
                    title = (String)toBeLook.get("title");
                    viewHolder.mTitle.setText(position+1+"(" + ExamFrame.allQuestionType.get(position) + ")" + title);
                    // A chosen value of 0 shows 对 and any other value shows 错. The stored correct
                    // answer is parsed as an int, where 0 shows 错 and any other value shows 对; a
                    // non-numeric string makes parseInt throw NumberFormatException.
                    if ((int)myAnswers.get(0)==0){
                        viewHolder.mYourAnswer.setText("对");
                    }else {
                        viewHolder.mYourAnswer.setText("错");
                    }
                    int code = Integer.parseInt(correctAnswer);
                    if (code == 0){
                        viewHolder.mCorrectAnswer.setText("错");
                    }else {
                        viewHolder.mCorrectAnswer.setText("对");
                    }
                    viewHolder.mAnalyze.setText(analyzeAnswer);
                    viewHolder.lookImg.setVisibility(View.GONE);
                    break;
                case "4":
                    title = (String)toBeLook.get("title");
                    viewHolder.mTitle.setText(position+1+"(" + ExamFrame.allQuestionType.get(position) + ")" + title);
                    // An unanswered type "4" question may have a null list or a null first entry,
                    // and then the answer text is cleared.
                    if (myAnswers!=null&&myAnswers.get(0)!=null){
                        String text = (String) myAnswers.get(0);
                        viewHolder.mYourAnswer.setText(text);
                    }else {
                        viewHolder.mYourAnswer.setText("");
                    }
                    // The photo button appears only when this position's photo exists in
                    // ExamActivity.imgDir; the other three types always hide it.
                    File file = new File(ExamActivity.imgDir.getPath() + File.separator + position + ".jpg");
                    if (file.exists()){
                        viewHolder.lookImg.setVisibility(View.VISIBLE);
                    }else {
                        viewHolder.lookImg.setVisibility(View.GONE);
                    }

                    String analysisImg = ExamFrame.listAnalyzeImgs.get(position);
                    if (!TextUtils.isEmpty(analysisImg)){
                        viewHolder.analysisImg.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(Define.BASEADDR+"FileManagerService/img/"+analysisImg,
                                viewHolder.analysisImg,Define.getDisplayImageOptions());
                    }else {
                        viewHolder.analysisImg.setVisibility(View.GONE);
                    }

                    // For type "4" the stored correct answer is shown as plain text, with no
                    // option lookup.
                    viewHolder.mCorrectAnswer.setText(correctAnswer);
                    viewHolder.mAnalyze.setText(analyzeAnswer);
                    break;
            }
        }

        /**
         * Holds the child views that are found once per inflated row; getView keeps the holder as
         * that row's tag.
         */
        class ViewHolder{
            private TextView mTitle;
            private TextView mYourAnswer;
            private TextView mCorrectAnswer;
            private TextView mAnalyze;
            private ImageView analysisImg;
            private ImageView ifCorrect;
            private Button lookImg;
            private ImageView titleImg;
        }
    }

}
