/*
 * Shows the user's total question count and accuracy. A non-cancelable progress dialog opens in
 * assignViews, then a worker thread fetches statistics for GlobalConstantHolder.USER_ID. Results
 * and errors are handed to the UI thread, which fills the text views or shows a toast and
 * dismisses the dialog.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsActivity extends Activity {
	private ImageView mLastButton;
	private TextView mAccuracy;
	private TextView mSumQuestions;
	private TextView mAccuracyBottom;
	
	private ProgressDialog dialogProgress;
	
	private void assignViews()
	{
		// The dialog is shown before the views are looked up and stays until a result or error
		// callback dismisses it; being non-cancelable, the back button does not close it
		// meanwhile.
		dialogProgress=new ProgressDialog(this);
		dialogProgress.setTitle("正在加载...");
		dialogProgress.setCancelable(false);
		dialogProgress.show();
		
		mLastButton = (ImageView)findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
			
		});
		mAccuracy = (TextView)findViewById(R.id.accuracy);
		mAccuracyBottom = (TextView)findViewById(R.id.accuracy_bottom);
		mSumQuestions = (TextView)findViewById(R.id.sumQuestions);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		assignViews();
		init();
	}

	private void init() {
		GlobalConstantHolder.allActivities.add(this);
		
		//获取总题数和准确率
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					// USER_ID is passed as it stands; SettingActivity sets it to null on log-out.
					final JSONObject jsobj = BaseDataService.getStatistics(GlobalConstantHolder.USER_ID);
					int code = jsobj.getInt("code");
					if (code == 100) {
						// Both counts are read as strings and only parsed to floats later on the
						// UI thread.
						final String totle = jsobj.getString("totle");
						final String trueTotle = jsobj.getString("trueTotle");
						
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								mSumQuestions.setText("总题数:" + totle);
								//准备计算准确率
								float totleFloat = Float.parseFloat(totle);
								float trueTotleFloat = Float.parseFloat(trueTotle);
								DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式为小数点后两位
								String accuracy;
								// Example: totle "7" and trueTotle "3" give 3/7*100 = 42.857...,
								// formatted with "0.00" as "42.86" and shown as "42.86%"; a total
								// of 0 skips the division and shows "0%".
								if (totleFloat == 0){
									accuracy = "0";								
								} else {
									accuracy = String.valueOf(decimalFormat.format(trueTotleFloat/totleFloat * 100.0));
								}								
								mAccuracy.setText(accuracy + "%");
								mAccuracyBottom.setText("正确率:" + accuracy + "%");
								
								dialogProgress.dismiss();
							}
							
						});
						
					} else {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								dialogProgress.dismiss();
								// optString returns an empty string when the reply has no msg, so
								// the toast can be blank.
								Toast.makeText(StatisticsActivity.this, jsobj.optString("msg"), Toast.LENGTH_SHORT).show();
							}
						});
					}
					
				} catch (NetConnectionException e) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							dialogProgress.dismiss();
							Toast.makeText(StatisticsActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							dialogProgress.dismiss();
							Toast.makeText(StatisticsActivity.this, "Json错误", Toast.LENGTH_SHORT).show();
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

	
}
