/*
 * Shows one exam question, the one at ExamFrame.index when the view is created, and records the
 * answer given to it. onCreateView binds the views, and init builds the answer area for the
 * question type: single choice rows for "1", check boxes for "2", yes/no images for "3", or a text
 * box plus a camera photo for "4". init also fills the static listOptionView, and
 * restoreQuestionUI then marks the answer stored in ExamFrame.listMyAnswers. When the view is
 * destroyed, updateSavedItems reads listOptionView back into an answer list and stores it in the
 * same slot. The question index, option list, text box and photo view are static, so static code
 * reaches the views of the instance created last.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.activities.ExamActivity;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.utils.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clicks on the title image, camera button, photo and yes/no images all come to this class's
 * onClick.
 */
public class QuestionContent extends Fragment implements View.OnClickListener {

    private TextView mQuestionTitle;
    private ImageView mTitleImgShow;
    /**
     * Static so that the static updateSavedItems can read the written answer; it holds the text
     * box of the instance created last.
     */
    private static EditText mWrite;
    /**
     * Shows the photo saved for a written question; onDestroyView recycles its bitmap.
     */
    public static ImageView showPicture;
    private LinearLayout mJudge;
    private ImageView mYes,mNo;
    private LinearLayout mItems;
    private LinearLayout mMultiItems;

    /**
     * Index of the question this view shows, copied from ExamFrame.index in onCreateView; static,
     * so a newer instance overwrites it.
     */
    private static int whichQuestion;

    /**
     * Answer views of the current question in option order: single choice rows, check boxes, mYes
     * then mNo, or just mWrite. A position in this list is the number saved as the answer, e.g. 2
     * means the third option.
     */
    public static List listOptionView=new ArrayList();
    /**
     * Request code for the camera; the result goes to the activity, because the activity starts
     * it.
     */
    public static int QUESTION_CAPTURE = 100;

    /**
     * Photo file that restoreQuestionUI looks up and its background thread decodes.
     */
    private File file = null;

    private Button takePicture;
    private Handler mHandler = new Handler();
    /**
     * Where the camera is told to write the photo; set each time the camera button is pressed.
     */
    public static Uri imageUri;
    /**
     * Request code for the title image viewer, whose result also goes to the activity.
     */
    private static final int ZOOM_REQUEST_CODE = 30;

    /**
     * Finds the views in the inflated layout and routes their clicks to onClick; it must run
     * before init, which uses these fields.
     */
    private void assignViews(View view) {
        mQuestionTitle = (TextView) view.findViewById(R.id.questionTitle);
        mTitleImgShow = (ImageView) view.findViewById(R.id.titleImg);
        mTitleImgShow.setOnClickListener(this);

        mWrite = (EditText) view.findViewById(R.id.write);
        takePicture = (Button) view.findViewById(R.id.takePic);
        takePicture.setOnClickListener(this);
        showPicture = (ImageView) view.findViewById(R.id.img);
        showPicture.setOnClickListener(this);
        mJudge = (LinearLayout) view.findViewById(R.id.judge);
        mYes = (ImageView) view.findViewById(R.id.yes);
        mYes.setOnClickListener(this);
        mNo = (ImageView) view.findViewById(R.id.no);
        mNo.setOnClickListener(this);
        mItems = (LinearLayout) view.findViewById(R.id.items);
        mMultiItems = (LinearLayout) view.findViewById(R.id.multiItems);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_question_content,container,false);
        assignViews(view);
        // Set before init and restoreQuestionUI, which both index the ExamFrame lists by
        // whichQuestion.
        whichQuestion=ExamFrame.index;
        init();
        // Runs after init because it marks answers on the views init put in listOptionView.
        restoreQuestionUI();
        return view;
    }

    /**
     * Builds the answer area for the question at whichQuestion and sets ExamActivity's collection
     * controls; nothing is built when listIfCollected has no entry for this index.
     */
    private void init(){
        if (getArguments() != null) {
            // A true "reset" argument clears every stored answer to null but keeps the list's
            // size, so later set calls still find their slot.
            boolean isReset = getArguments().getBoolean("reset",false);
            if(isReset){
                for(int i=0;i<ExamFrame.listMyAnswers.size();i++){
                    ExamFrame.listMyAnswers.set(i,null);
                }
            }
        }

        // The photo is clickable only when it already holds an image; restoreQuestionUI turns
        // clicking on once a saved photo is decoded.
        if(showPicture.getDrawable()==null){
            showPicture.setClickable(false);
        }else{
            showPicture.setClickable(true);
        }

        // Cleared first because the list is static and still holds the option views of the
        // question shown before.
        listOptionView.clear();

        if(ExamFrame.listIfCollected.size()>whichQuestion){
            // "0" marks a question as not collected; any other value shows the collected state
            // with the other label.
            if("0".equals(ExamFrame.listIfCollected.get(whichQuestion))){
                ExamActivity.mCollection.setText("收藏");
                ExamActivity.mCollection.setSelected(false);
                ExamActivity.mCollectionLay.setSelected(false);
                ExamActivity.mCollectionImg.setSelected(false);
            }else{
                ExamActivity.mCollection.setText("取消收藏");
                ExamActivity.mCollection.setSelected(true);
                ExamActivity.mCollectionLay.setSelected(true);
                ExamActivity.mCollectionImg.setSelected(true);
            }
            final Map map = (Map) ExamFrame.listQuestions.get(whichQuestion);
            // Uses ExamFrame.index, which equals whichQuestion here because onCreateView just
            // copied it; an empty name hides the image.
            String titleImgName = ExamFrame.listTitleImgs.get(ExamFrame.index);

            if (!TextUtils.isEmpty(titleImgName)) {
                mTitleImgShow.setVisibility(View.VISIBLE);

                ImageLoader.getInstance().displayImage(Define.BASEADDR + "FileManagerService/img/"
                                + titleImgName , mTitleImgShow,
                        Define.getDisplayImageOptions());
            }else{
                mTitleImgShow.setVisibility(View.GONE);
            }

            String type = (String) map.get("type");
            // The title reads number, type label in brackets, then text; for whichQuestion 4 it
            // starts with "5(".
            mQuestionTitle.setText(((whichQuestion) + 1) + "(" + ExamFrame.allQuestionType.get(whichQuestion) + ")" + map.get("title"));
            // Each case shows one answer area and hides the other three; only type "4" shows the
            // camera button and photo.
            switch (type) {
                case "1": {
                    mItems.setVisibility(View.VISIBLE);
                    mWrite.setVisibility(View.GONE);
                    mJudge.setVisibility(View.GONE);
                    mMultiItems.setVisibility(View.GONE);

                    List listItems = (List) map.get("selectArr");
                    // Each option becomes one row, with text like "A." followed by its content
                    // when the select value is A; the row's position in listOptionView is the
                    // index that gets saved.
                    for (int i = 0; i < listItems.size(); i++) {
                        final Map itemMap = (Map) listItems.get(i);
                        View itemView = View.inflate(getActivity(), R.layout.single_selected_item, null);
                        TextView content = (TextView) itemView.findViewById(R.id.content);
                        content.setText(itemMap.get("select") + "." + itemMap.get("content"));
                        mItems.addView(itemView);
                        listOptionView.add(itemView);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the mark on every row, then sets the clicked row's mark,
                                // so at most one option is marked, like a radio group.
                                for (int i = 0; i < listOptionView.size(); i++) {
                                    View view = (View) listOptionView.get(i);
                                    ImageView checkMark = (ImageView) view.findViewById(R.id.select);
                                    checkMark.setSelected(false);
                                }
                                ImageView checkMark = (ImageView) v.findViewById(R.id.select);
                                checkMark.setSelected(true);
                            }
                        });
                    }
                    takePicture.setVisibility(View.GONE);
                    showPicture.setVisibility(View.GONE);
                    break;
                }
                case "2": {
                    mItems.setVisibility(View.GONE);
                    mWrite.setVisibility(View.GONE);
                    mJudge.setVisibility(View.GONE);
                    mMultiItems.setVisibility(View.VISIBLE);

                    List listMultiItems = (List) map.get("selectArr");
                    // Check boxes keep their own checked state; updateSavedItems reads it back by
                    // position.
                    for (int i = 0; i < listMultiItems.size(); i++) {
                        Map multiItemMap = (Map) listMultiItems.get(i);
                        CheckBox itemView = (CheckBox) View.inflate(getActivity(), R.layout.multi_selected_item, null);
                        itemView.setText(multiItemMap.get("select") + "." + multiItemMap.get("content"));
                        mMultiItems.addView(itemView);
                        listOptionView.add(itemView);
                    }
                    takePicture.setVisibility(View.GONE);
                    showPicture.setVisibility(View.GONE);
                    break;
                }
                case "3": {
                    mItems.setVisibility(View.GONE);
                    mWrite.setVisibility(View.GONE);
                    mJudge.setVisibility(View.VISIBLE);
                    mMultiItems.setVisibility(View.GONE);

                    // Yes comes first, so a saved 0 means yes and 1 means no.
                    listOptionView.add(mYes);
                    listOptionView.add(mNo);
                    takePicture.setVisibility(View.GONE);
                    showPicture.setVisibility(View.GONE);
                    break;
                }
                case "4":{
                    mItems.setVisibility(View.GONE);
                    mWrite.setVisibility(View.VISIBLE);
                    mJudge.setVisibility(View.GONE);
                    mMultiItems.setVisibility(View.GONE);

                    // The text box is the only entry, at position 0, which is where
                    // restoreQuestionUI writes the saved text.
                    listOptionView.add(mWrite);
                    takePicture.setVisibility(View.VISIBLE);
                    showPicture.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Puts the stored answer for whichQuestion back on the views init built, relying on
     * listOptionView being filled in the same order as when the answer was saved. An empty
     * listMyAnswers only clears the photo.
     */
    public void restoreQuestionUI(){
        if(ExamFrame.listMyAnswers.isEmpty()){
            showPicture.setImageBitmap(null);
        }else if(ExamFrame.listQuestions.size()>whichQuestion){
            if("4".equals(ExamFrame.listTypes.get(whichQuestion))){
                // Photos are stored per question as index plus ".jpg" in ExamActivity.imgDir, the
                // same name the camera button writes, e.g. 3.jpg for the fourth question.
                file = new File(ExamActivity.imgDir.getPath()+ File.separator + whichQuestion + ".jpg");
                if (file.exists()) {
                    // The file is decoded off the main thread, and the bitmap is handed back
                    // through mHandler, because views may only be touched on the UI thread. It goes
                    // to this view's image, not to whatever view the static field holds by then.
                    final ImageView picture = showPicture;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    picture.setImageBitmap(bitmap);
                                    picture.setClickable(true);
                                }
                            });
                        }
                    }).start();
                }
                // A saved written answer is a one-item list holding the text, or null when the box
                // was left empty.
                if ((List)ExamFrame.listMyAnswers.get(whichQuestion) != null && ((List)ExamFrame.listMyAnswers
                        .get(whichQuestion)).get(0) != null) {
                    ((EditText)listOptionView.get(0)).setText(((List)
                            ExamFrame.listMyAnswers.get(whichQuestion)).get(0).toString());
                }
            }else{
                if(ExamFrame.listMyAnswers.get(whichQuestion)!=null){
                    List lastSaved = (List)ExamFrame.listMyAnswers.get(whichQuestion);
                    // A null first item means nothing was chosen, so no view is marked.
                    if( lastSaved.get(0) != null){
                        String type = (String)ExamFrame.listTypes.get(whichQuestion);
                        switch (type){
                            case "2":{
                                for(int i=0;i<listOptionView.size();i++){
                                    CheckBox checkBox = (CheckBox)listOptionView.get(i);
                                    // Saved items are Integer positions, so contains matches the
                                    // boxed i; a saved [0, 2] checks the first and third boxes.
                                    if ( lastSaved.contains(i)) {
                                        checkBox.setChecked(true);
                                    }
                                }
                                break;
                            }
                            default:{
                                for(int i=0;i<listOptionView.size();i++){
                                    // Only the first item is read; a saved [1, null] marks the
                                    // second option, which for a judge question is mNo.
                                    if ( i==(int)lastSaved.get(0)) {
                                        try {
                                            // Single choice rows carry their mark in a child view
                                            // with id R.id.select.
                                            ImageView checkMark = (ImageView)((View)listOptionView.get(i)).findViewById(R.id.select);
                                            checkMark.setSelected(true);
                                        } catch (NullPointerException e) {
                                            // judge options are plain ImageViews without a nested R.id.select
                                            ImageView checkMark = (ImageView) listOptionView.get(i);
                                            checkMark.setSelected(true);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses the progress dialog that ExamActivity holds once the question is on screen;
        // this fragment never shows that dialog.
        ExamActivity.mProgressDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the title image full size in ImagePagerActivity as its only, remote, URL; the
            // activity starts it, so the result reaches the activity with ZOOM_REQUEST_CODE.
            case R.id.titleImg: {
                Intent toLookBigTitleImg = new Intent(getActivity(),ImagePagerActivity.class);
                String titleUrl=Define.BASEADDR + "FileManagerService/img/"+ ExamFrame.listTitleImgs.get(ExamFrame.index);
                String[] titleUrls = {titleUrl};

                toLookBigTitleImg.putExtra("image_index", 0);
                toLookBigTitleImg.putExtra("image_urls", titleUrls);
                toLookBigTitleImg.putExtra("isLocal",false);
                getActivity().startActivityForResult(toLookBigTitleImg, ZOOM_REQUEST_CODE);
                break;
            }
            case R.id.takePic: {
                File file;
                try {
                    // Deletes any old photo for this question and makes an empty file in its
                    // place; if that fails, the camera is not started.
                    file = new File(ExamActivity.imgDir.getPath() + File.separator + whichQuestion + ".jpg");
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                imageUri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full picture into that file; imageUri
                // keeps the path for whatever handles QUESTION_CAPTURE.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                getActivity().startActivityForResult(intent, QUESTION_CAPTURE);
                break;
            }
            case R.id.img: {
                Intent toLookBigImg = new Intent(getActivity(), ImagePagerActivity.class);
                // Opens the saved photo full size as a local file URL and also passes the question
                // index as position; nothing happens when no photo exists.
                File file = new File(ExamActivity.imgDir.getPath() + File.separator + ExamFrame.index + ".jpg");
                if(file.exists()){
                    URL url = null;
                    try {
                        url = file.toURL();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    String[] urls = {url.toString()};
                    toLookBigImg.putExtra("image_index", 0);
                    toLookBigImg.putExtra("position", ExamFrame.index);
                    toLookBigImg.putExtra("image_urls", urls);
                    toLookBigImg.putExtra("isLocal",true);
                    startActivity(toLookBigImg);
                }
                break;
            }
            case R.id.yes:
                // Yes and no are exclusive: selecting one clears the other, and updateSavedItems
                // reads this selected state.
                mYes.setSelected(true);
                mNo.setSelected(false);
                break;
            case R.id.no:
                mYes.setSelected(false);
                mNo.setSelected(true);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the photo's bitmap to free its memory; restoreQuestionUI decodes it again from
        // the file next time.
        Drawable drawable = showPicture.getDrawable();
        if(drawable!=null){
            if (drawable instanceof BitmapDrawable){
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
        }

        // Saves the answer as the view goes away, so leaving a question keeps what was entered.
        updateSavedItems();
    }

    /**
     * Reads the current state of listOptionView into a new ExamFrame.currentSaved list and, when
     * listMyAnswers is not empty, stores it at whichQuestion. It is static, so it works on the
     * views of the instance created last.
     */
    public static void updateSavedItems(){
        if(ExamFrame.listQuestions.size()>whichQuestion){
            ExamFrame.currentSaved = new ArrayList();
            switch ((String) ExamFrame.listTypes.get(whichQuestion)){
                case "2":{
                    for(int i=0;i<listOptionView.size();i++){
                        CheckBox view = (CheckBox) listOptionView.get(i);
                        if (view.isChecked()) {
                            // Collects the positions of all checked boxes, e.g. boxes 0 and 2
                            // checked gives [0, 2].
                            ExamFrame.currentSaved.add(i);
                        }
                    }
                    // With no box checked the list is [null], which restoreQuestionUI reads as no
                    // answer.
                    if (ExamFrame.currentSaved.size() == 0) {
                        ExamFrame.currentSaved.add(null);
                    }
                    break;
                }
                case "4":{
                    String editContent = mWrite.getText().toString();

                    if (!TextUtils.isEmpty(editContent)) {
                        ExamFrame.currentSaved.add(editContent);
                    } else {
                        ExamFrame.currentSaved.add(null);
                    }
                    break;
                }
                default:{
                    // Stores the position of the first marked option and stops. Single choice rows
                    // are checked through their R.id.select child, and yes/no images through their
                    // own state.
                    for(int i=0;i<listOptionView.size();i++){
                        View view = (View) listOptionView.get(i);
                        try {
                            ImageView iv = (ImageView) view.findViewById(R.id.select);
                            if (iv.isSelected()) {
                                ExamFrame.currentSaved.add(i);
                                break;
                            }
                        } catch (NullPointerException e) {
                            // judge options are plain ImageViews without a nested R.id.select
                            if (view.isSelected()) {
                                ExamFrame.currentSaved.add(i);
                                break;
                            }
                        }
                    }
                    // A null is added in every case, so a chosen option saves as, for example, [1,
                    // null] and no choice saves as [null]; only the first item is read back.
                    ExamFrame.currentSaved.add(null);
                    break;
                }
            }

            // set needs an existing slot, so nothing is stored while listMyAnswers is empty;
            // currentSaved still holds the result.
            if(!ExamFrame.listMyAnswers.isEmpty()){
                ExamFrame.listMyAnswers.set(whichQuestion,ExamFrame.currentSaved);
            }
        }
    }
}
