/*
 * Shows one wrong-answer question fetched from the server by the "wrongId" intent extra, and keeps
 * no local cache. onCreate wires the views, then init starts a background thread. That thread
 * calls BaseDataService.getWrongQuestion, flattens the JSON into a Map with JsonUtils.parseJson,
 * stores the two image names in fields and posts the text and image loading to the UI thread.
 * Tapping either image opens ImagePagerActivity with the full URL rebuilt from the matching stored
 * name. While alive, the activity sits in GlobalConstantHolder.allActivities so it can be closed
 * together with the rest of the app.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.ImagePagerActivity;
import com.landebex.person.kaoyandang.utils.JsonUtils;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此活动无缓存思路直接加载网络资源即可
 */
public class LookWrong extends Activity implements View.OnClickListener {
    // 声明控件
    private ImageView mLastButton;
    private TextView mTitle;
    private ImageView mTitleImg;
    private TextView mYourAnswer;
    private TextView mCorrectAnswer;
    private TextView mAnalyze;
    private ImageView mAnalysisImg;

    // 定义成员变量
    private String titleImgName = null; // 题目图片名
    /**
     * Like titleImgName, this is filled on the worker thread before the UI update is posted, and
     * onClick later rebuilds an image URL from it; both stay null until a response has been
     * parsed.
     */
    private String analysisImgName = null; // 解析图片名

    /**
     * 设置组件引用的方法
     */
    private void assignViews() {
        // The back arrow gets its own listener that only finishes this screen, while the two image
        // views share the activity's onClick below.
        mLastButton = (ImageView)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        mTitle = (TextView)findViewById(R.id.title);
        mYourAnswer = (TextView)findViewById(R.id.yourAnswer);
        mCorrectAnswer = (TextView)findViewById(R.id.correctAnswer);
        mAnalyze = (TextView)findViewById(R.id.analyze);
        mAnalysisImg = (ImageView)findViewById(R.id.analyzeImg);
        mAnalysisImg.setOnClickListener(this);
        mTitleImg = (ImageView)findViewById(R.id.titleImg);
        mTitleImg.setOnClickListener(this);
    }

    /**
     * 加载视图方法
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_wrong);
        assignViews();
        init();
        // The activity joins the global list right after the fetch thread has been started, and
        // onDestroy removes it again.
        GlobalConstantHolder.allActivities.add(this);
    }

    private void init() {
        // 由于此方法无缓存，因此只需读取网络返回的数据设置控件值即可
        final String wrongId = getIntent().getStringExtra("wrongId");
        // 开启线程发送请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 发送请求并得到返回结果
                    JSONObject jsobj = BaseDataService.getWrongQuestion(wrongId);
                    // A null response leaves every view with its layout defaults; network or JSON
                    // failures are told to the user in a toast.
                    if (jsobj != null) {
                        final Map map = JsonUtils.parseJson(jsobj);
                        // 赋值图片名
                        titleImgName = (String)map.get("titleImg");
                        analysisImgName = (String)map.get("analysisImg");
                        // View updates must run on the main thread, so the parsed map is captured
                        // as final and read inside this Runnable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 设置题目内容
                                mTitle.setText((String)map.get("title"));
                                // The image view is made visible only when a name came back; an
                                // empty or missing name leaves it as the layout declares it. The
                                // URL is Define.BASEADDR followed by "FileManagerService/img/" and
                                // the name, the same form onClick rebuilds.
                                if(!TextUtils.isEmpty(titleImgName)) {
                                    // 设置可见
                                    mTitleImg.setVisibility(View.VISIBLE);
                                    // 加载题目图片链接
                                    ImageLoader.getInstance().displayImage(Define.BASEADDR + "FileManagerService/img/" + titleImgName,
                                            mTitleImg, Define.getDisplayImageOptions());
                                }
                                // 设置你的选择
                                mYourAnswer.setText((String)map.get("yourAnswer"));
                                // 设置正确选择
                                mCorrectAnswer.setText((String)map.get("correctAnswer"));
                                // 设置题目解析
                                mAnalyze.setText((String)map.get("analyze"));
                                // Same rule as the question image: the analysis image is shown and
                                // loaded only for a non-empty analysisImgName.
                                if(!TextUtils.isEmpty(analysisImgName)) {
                                    // 设置可见
                                    mAnalysisImg.setVisibility(View.VISIBLE);
                                    // 加载题目解析图片链接
                                    ImageLoader.getInstance().displayImage(Define.BASEADDR + "FileManagerService/img/" + analysisImgName,
                                            mAnalysisImg, Define.getDisplayImageOptions());
                                }
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LookWrong.this, "服务器错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LookWrong.this, "Json错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the activity keeps the global list from holding a destroyed screen that
        // finishAll would try to close.
        GlobalConstantHolder.allActivities.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleImg:
                // The pager receives a one-element URL array with start index 0 and isLocal set to
                // false, so it treats the single entry as a remote image.
                Intent intent = new Intent(LookWrong.this, ImagePagerActivity.class);
                // 图片路径
                String titleImgPath = Define.BASEADDR + "FileManagerService/img/" + titleImgName;
                String[] urls = {titleImgPath};
                // 默认位置
                int pagerPosition = 0;
                intent.putExtra("image_index", pagerPosition);
                intent.putExtra("image_urls", urls);
                intent.putExtra("isLocal", false); // 网络图片
                startActivity(intent);
                break;
            case R.id.analyzeImg:
                // Same request as for the question image, but the URL is built from
                // analysisImgName.
                Intent intent2 = new Intent(LookWrong.this, ImagePagerActivity.class);
                // 图片路径
                String analysisImgPath = Define.BASEADDR + "FileManagerService/img/" + analysisImgName;
                String[] urls2 = {analysisImgPath};
                // 默认位置
                int pagerPosition2 = 0;
                intent2.putExtra("image_index", pagerPosition2);
                intent2.putExtra("image_urls", urls2);
                intent2.putExtra("isLocal", false); // 网络图片
                startActivity(intent2);
                break;
            default:
                break;
        }
    }
}
