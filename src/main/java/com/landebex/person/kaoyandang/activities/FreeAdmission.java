/*
 * Ticket redemption screen. onCreate registers the activity in GlobalConstantHolder.allActivities,
 * binds views, and then fills them from intent extras, so assignViews must come before init. The
 * pay button shows a progress dialog and calls BaseDataService.freeAdmissionPay with the user id,
 * paperId, ticketId and billNo on a worker thread. Code 100 reports success, sets RESULT_OK and
 * finishes; any other code, a network error or a JSON error dismisses the dialog and shows a
 * message. The exit row sets RESULT_CANCELED, which Buy's onActivityResult reports as a cancel.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.landebex.person.kaoyandang.views.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 支付页面
 * 
 */
public class FreeAdmission extends Activity {
	private LinearLayout mPaywxRetreat;// 退出界面

	// 订单信息
	private TextView mProductNo;// 订单号
	private TextView mProductSubject;// 标题
	private TextView mProductDesc;// 描述
	private TextView mProductPrice;// 价格
	private Button mUnifiedorderBtn;// 按钮
	/**
	 * Created with the activity on the main thread, and handed to
	 * DialogUtils.showPopMsgInHandleThread calls made from the worker thread.
	 */
	private Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog;

	private void assignViews() {
		// 退出按钮
		mPaywxRetreat = (LinearLayout) findViewById(R.id.paywx_retreat);
		mPaywxRetreat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FreeAdmission.this.setResult(Activity.RESULT_CANCELED);
				FreeAdmission.this.finish();
			}
		});
		// 订单号
		mProductNo = (TextView) findViewById(R.id.product_no);
		mProductSubject = (TextView) findViewById(R.id.product_subject);
		mProductDesc = (TextView) findViewById(R.id.product_desc);
		mProductPrice = (TextView) findViewById(R.id.product_price);
		mUnifiedorderBtn = (Button) findViewById(R.id.unifiedorder_btn);
		mUnifiedorderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is made on each click; every outcome of the request dismisses it
				// through runOnUiThread.
				mProgressDialog = ProgressDialog
						.show(FreeAdmission.this, "", "支付中..");
				new Thread(new Runnable() {
					public void run() {
						try {
							JSONObject json = BaseDataService
									.freeAdmissionPay(GlobalConstantHolder.USER_ID,paperId,ticketId,billNo);

							int code = json.getInt("code");
							// On success the message, the result and finish all run inside one UI
							// runnable, so RESULT_OK is set before finish.
							if (code == 100) {
								runOnUiThread(new Runnable() {
									public void run() {
										mProgressDialog.dismiss();
										DialogUtils.showPopMsgInHandleThread(
												FreeAdmission.this, mHandler,
												"支付成功");
										FreeAdmission.this
												.setResult(Activity.RESULT_OK);
										FreeAdmission.this.finish();
									}
								});
							}else{
								runOnUiThread(new Runnable() {
									public void run() {
										mProgressDialog.dismiss();
									}
								});
								// Unlike the success path, failure messages are shown from the
								// worker thread through mHandler.
								DialogUtils.showPopMsgInHandleThread(FreeAdmission.this, mHandler ,"支付失败");
							}
						} catch (NetConnectionException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									mProgressDialog.dismiss();
								}
							});
							DialogUtils.showPopMsgInHandleThread(FreeAdmission.this, mHandler ,"服务器错误");
							e.printStackTrace();
						} catch (JSONException e) {
							runOnUiThread(new Runnable() {
								public void run() {
									mProgressDialog.dismiss();
								}
							});
							DialogUtils.showPopMsgInHandleThread(FreeAdmission.this, mHandler ,"Json错误");
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Filled from the launching intent in init; paperId, ticketId and billNo are sent to
	 * freeAdmissionPay.
	 */
	String paperId;
	String ticketId;
	String billNo;
	String productName;
	String desc;
	String price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_admisssion_pay);
		GlobalConstantHolder.allActivities.add(this);
		assignViews();
		init();

	}

	private void init() {
		Intent intent = getIntent();
		paperId = intent.getStringExtra("paperId");
		ticketId = intent.getStringExtra("ticketId");
		billNo = intent.getStringExtra("billNo");
		productName = intent.getStringExtra("productName");
		desc = intent.getStringExtra("desc");
		price = intent.getStringExtra("price");
		mProductNo.setText(billNo);
		mProductSubject.setText(productName);
		mProductDesc.setText(desc);
		// price is a ticket count, so the "1" that Buy passes shows as "1张".
		mProductPrice.setText(price + "张");

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
	}
}
