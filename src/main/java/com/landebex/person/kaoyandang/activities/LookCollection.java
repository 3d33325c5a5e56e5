/*
 * Shows one saved question, chosen by the "collectionId" intent extra: its title, answer, analysis
 * text, and optional title and analysis images. init fetches the question on a worker thread,
 * keeps the two image file names in fields, and posts the text and image loading to the UI thread.
 * Tapping either image opens ImagePagerActivity on that one image, with the same URL built from
 * Define.BASEADDR and the file name.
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

/** 收藏夹 */
public class LookCollection extends Activity implements View.OnClickListener {

	/** 返回按钮 */
	private ImageView mLastButton;
	
	/** 问题 */
	private TextView mTitle;
	/** 问题的图片 */
	private ImageView mTitleImg;
	/** 正确答案 */
	private TextView mAnswer;
	/** 解析 */
	private TextView mAnalyze;
	/** 图片解析 */
	private ImageView mAnalysisImg;
	
	
	/** 问题图片的文件名，为空表示没有图片 */
	private String titleImgName = null;
	
	/**
	 * File name of the analysis image; null or empty means no analysis image is loaded.
	 */
	private String analysisImgName = null;
	
	private void assignViews() {
		/** 实例化返回图片按钮 */
		mLastButton = (ImageView) findViewById(R.id.lastButton);
		/** 给返回图片按钮加监听器 */
		mLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mTitle = (TextView) findViewById(R.id.title);
		mAnswer = (TextView) findViewById(R.id.correctAnswer);
		mAnalyze = (TextView) findViewById(R.id.analyze);
		mAnalysisImg = (ImageView) findViewById(R.id.analyzeImg);
		// Both images route to this activity's onClick; the back button has its own listener.
		mAnalysisImg.setOnClickListener(this);
		mTitleImg = (ImageView) findViewById(R.id.titleImg);
		mTitleImg.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_collection);
		assignViews();
		init();
		// Added to the shared list after init has started the request; onDestroy removes it again.
		GlobalConstantHolder.allActivities.add(this);
	}
	
	private void init() {
		Intent intent = getIntent();
		// The extra is passed to the request unchanged, even when it is null.
		final String collectionId = intent.getStringExtra("collectionId");
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsobj;
				try {
					jsobj = BaseDataService.getCollectionQuestion(collectionId);
					// 解析服务器返回的data数据
					if (jsobj != null) {
						// A null response leaves the screen blank and shows no message.
						final Map map = JsonUtils.parseJson(jsobj);
						// Both names are written on the worker thread before the UI task is
						// posted, so the task and later clicks read the values set here.
						titleImgName = (String) map
								.get("titleImg");
						analysisImgName = (String) map
								.get("analysisImg");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTitle.setText((String) map.get("title"));
								// The image view is made visible only when a name exists. The URL
								// is Define.BASEADDR, then "FileManagerService/img/", then the
								// file name.
								if(!TextUtils.isEmpty(titleImgName)) {
									mTitleImg.setVisibility(View.VISIBLE);
									ImageLoader.getInstance().displayImage(Define.BASEADDR
											+ "FileManagerService/img/" + titleImgName, mTitleImg, Define.getDisplayImageOptions());
								}
								mAnswer.setText((String) map.get("answer"));
								mAnalyze.setText((String) map.get("analyze"));
								// Same rule for the analysis image: no file name means the view is
								// left as the layout declares it.
								if(!TextUtils.isEmpty(analysisImgName)) {
									mAnalysisImg.setVisibility(View.VISIBLE);
									ImageLoader.getInstance().displayImage(Define.BASEADDR
											+ "FileManagerService/img/" + analysisImgName, mAnalysisImg, Define.getDisplayImageOptions());
								}
							}
						});
					}
				} catch (NetConnectionException e) {
					// Network and JSON failures only toast; the views keep their layout defaults.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LookCollection.this, "服务器错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LookCollection.this, "Json错误", Toast.LENGTH_SHORT).show();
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
		GlobalConstantHolder.allActivities.remove(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.titleImg:
			// Sends a one-URL array with image_index 0 and isLocal false, so the pager shows just
			// this remote image.
			Intent intent = new Intent(this, ImagePagerActivity.class);
			String titleImgPath = Define.BASEADDR
					+ "FileManagerService/img/" + titleImgName;
			String[] urls = { titleImgPath };
			intent.putExtra("image_index", 0);
			intent.putExtra("image_urls", urls);
			intent.putExtra("isLocal", false);
			startActivity(intent);
			break;
		case R.id.analyzeImg:
			// Same as the title case, but built from the analysis image's file name.
			Intent intent2 = new Intent(this, ImagePagerActivity.class);
			String analysisImgPath = Define.BASEADDR
					+ "FileManagerService/img/" + analysisImgName;
			String[] urls2 = { analysisImgPath };
			intent2.putExtra("image_index", 0);
			intent2.putExtra("image_urls", urls2);
			intent2.putExtra("isLocal", false);
			startActivity(intent2);
			break;
			default:
				break;
		}
	}
}
