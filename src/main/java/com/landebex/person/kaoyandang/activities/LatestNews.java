/*
 * Loads and shows a single news item. onCreate binds the views first. init then fetches the item
 * on a background thread and passes the parsed object to showNews through runOnUiThread, so every
 * view update happens on the main thread. When the reply code is not 100, or the request or
 * parsing fails, nothing is shown and the views keep their layout defaults.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示一条资讯：extra "newsId" 交给 getNewsContent，回来的一条显示标题、时间、浏览数、图片和正文。
 */
public class LatestNews extends Activity {
    private ImageView mLastButton;
    private TextView mNewsTitle;
    private TextView mNewsDate;
    private TextView mScanNumber;
    private ImageView mNewsImg;
    private TextView mNewsContent;

    private void assignViews() {
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mNewsTitle = (TextView) findViewById(R.id.newsTitle);
        mNewsDate = (TextView) findViewById(R.id.newsDate);
        mScanNumber = (TextView) findViewById(R.id.scanNumber);
        mNewsImg = (ImageView) findViewById(R.id.newsImg);
        mNewsContent = (TextView) findViewById(R.id.newsContent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_news);
        GlobalConstantHolder.allActivities.add(this);
        assignViews();
        // assignViews must run before init, because the background result writes into the view
        // fields.
        init(getIntent().getStringExtra("newsId"));
    }

    private void init(final String newsId) {
        // The network call runs off the main thread, since Android rejects network access on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getNewsContent(newsId);
                    // Only reply code 100 leads to display; any other code is ignored without a
                    // message.
                    if (jsobj.getInt("code") == 100) {
                        // theNews.do 的 results 里只有这一条资讯
                        final JSONObject news = jsobj.getJSONArray("results").getJSONObject(0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNews(news);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    // Failures are only logged, and the screen keeps its placeholder content.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showNews(JSONObject news) {
        // optString returns an empty string for absent keys, so a missing field shows blank
        // instead of throwing.
        mNewsTitle.setText(news.optString("title"));
        mNewsDate.setText(news.optString("createDate"));
        mScanNumber.setText("浏览：" + news.optString("scanNumber"));
        String img = news.optString("img");
        // With no image name the view is hidden so the layout closes the gap. Otherwise the name
        // is appended to the file-service path, e.g. "a.jpg" becomes BASEADDR +
        // "FileManagerService/img/a.jpg".
        if (!TextUtils.isEmpty(img)) {
            mNewsImg.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(Define.BASEADDR + "FileManagerService/img/" + img,
                    mNewsImg, Define.getDisplayImageOptions());
        } else {
            mNewsImg.setVisibility(View.GONE);
        }
        mNewsContent.setText(news.optString("content"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
