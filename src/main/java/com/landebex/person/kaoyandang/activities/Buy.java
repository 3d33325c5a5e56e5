/*
 * Purchase screen for one paper. On creation it fetches the price and the usable exchange-ticket
 * count on a background thread and shows them, and the user picks one of three payment rows that
 * behave like radio buttons. Confirming asks BaseDataService.toBuy for an order with pay type 1, 2
 * or 3. On code 100 it starts PayDemoActivity, WXPayActivity or FreeAdmission for result with
 * request code 100. A RESULT_OK reply closes this screen and a cancel shows a message. The static
 * self and finishSelfHandler let other code close the most recently created instance, and each
 * instance is listed in GlobalConstantHolder.allActivities while alive.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.landebex.person.kaoyandang.views.DialogUtils;
import com.landebex.person.kaoyandang.wxapi.WXPayActivity;
import com.landebex.person.kaoyandang.zhifubao.PayDemoActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button, the three payment rows and the confirm button itself; the
 * view id chooses the branch in onClick.
 */
public class Buy extends Activity implements View.OnClickListener {
    private TextView paperPrice;
    private TextView ticketRemain;
    private RelativeLayout zfbLay;
    private RelativeLayout wxLay;
    private RelativeLayout quanLay;

    private ImageView mLastButton;
    private ImageView mSelectZhiFuBao;
    private ImageView mSelectWeiXin;
    private ImageView mSelectZengSongQuan;
    private Button mConfirmPay;
    private ProgressDialog mProgressDialog;
    /**
     * Usable ticket count as decimal text; it stays empty until init receives code 100, and
     * onClick treats empty as having no tickets.
     */
    private String tickets = "";

    /**
     * Binds views and listeners and shows a non-cancelable loading dialog; it must run before
     * init, whose UI callback writes to paperPrice and ticketRemain and dismisses mProgressDialog.
     */
    private void assignViews() {
        paperPrice = (TextView) findViewById(R.id.price);
        ticketRemain = (TextView) findViewById(R.id.remain);
        zfbLay = (RelativeLayout) findViewById(R.id.zfbLay);
        zfbLay.setOnClickListener(this);
        wxLay = (RelativeLayout) findViewById(R.id.wxLay);
        wxLay.setOnClickListener(this);
        quanLay = (RelativeLayout) findViewById(R.id.quanLay);
        quanLay.setOnClickListener(this);
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mSelectZhiFuBao = (ImageView) findViewById(R.id.selectZhiFuBao);
        mSelectWeiXin = (ImageView) findViewById(R.id.selectWeiXin);
        mSelectZengSongQuan = (ImageView) findViewById(R.id.selectZengSongQuan);
        mConfirmPay = (Button) findViewById(R.id.confirmPay);
        mConfirmPay.setOnClickListener(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("加载中..");
        mProgressDialog.setCancelable(false);
        // The dialog stays up until init's UI callback dismisses it; that callback is only reached
        // when the request and the JSON parsing finish without an exception.
        mProgressDialog.show();
    }

    private String paperId;
    private String paperTitle;
    /**
     * Set in onCreate, so it refers to the last Buy created; onDestroy does not clear it.
     */
    public static Activity self = null;
    /**
     * Static handler bound to the looper of the thread that first loads Buy; any message sent to
     * it finishes self, whatever the message holds.
     */
    public static Handler finishSelfHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            self.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy);
        assignViews();
        self = this;
        // paperId and paperTitle come from the launching intent and go with every order request;
        // init reads paperId, so they are read before init is called.
        paperId = getIntent().getStringExtra("paperId");
        paperTitle = getIntent().getStringExtra("paperTitle");
        init();
        GlobalConstantHolder.allActivities.add(this);
    }

    /**
     * Price text from the server, shown with a ¥ prefix and passed on to the Alipay and WeChat
     * payment screens.
     */
    private String mPrice;
    /**
     * Id of the last usable ticket found by init; it is sent to FreeAdmission when paying by
     * ticket.
     */
    private String ticketId;

    /**
     * The lookup runs off the main thread because the call can throw NetConnectionException; the
     * display update is posted back with runOnUiThread.
     */
    private void init() {

        new Thread(new Runnable() {
            public void run() {
                try {

                    JSONObject jsobj = BaseDataService.getPriceAndTicket(
                            GlobalConstantHolder.USER_ID, paperId);
                    int code = jsobj.getInt("code");
                    // Code 100 gives a price and a ticket list; code 101 gives the price only and
                    // leaves tickets and ticketId untouched; any other code sets neither.
                    if (code == 100) {
                        mPrice = jsobj.getString("price");
                        JSONArray jsonArray = jsobj.getJSONArray("results");
                        int canUsedTickets = 0;
                        // Sums ticketNum over entries with state 1 and keeps the ticketId of the
                        // last such entry. Example: entries (state 1, 2 tickets, id a), (state 0,
                        // 5 tickets, id b) and (state 1, 1 ticket, id c) give tickets "3" and
                        // ticketId "c".
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jj = (JSONObject) jsonArray.get(i);
                            if (jj.getInt("state") == 1) {
                                canUsedTickets += jj.getInt("ticketNum");
                                ticketId = jj.getString("ticketId");
                            }
                        }
                        // Even with no usable entries this becomes "0", which the ticket option
                        // then refuses through its sum < 1 check.
                        tickets = canUsedTickets + "";

                    } else if (code == 101) {
                        mPrice = jsobj.getString("price");
                    }
                    // Copies tickets into a final local so the UI runnable sees the value as it is
                    // at this point.
                    final String finalTickets = tickets;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            paperPrice.setText("¥" + mPrice);

                            // Empty means the reply was not code 100, so zero tickets are shown.
                            if (!TextUtils.isEmpty(finalTickets)) {
                                ticketRemain.setText("可用兑换券剩余："
                                        + finalTickets + "张");
                            } else {
                                ticketRemain.setText("可用兑换券剩余：0张");
                            }
                            mProgressDialog.dismiss();
                        }
                    });
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Pay type codes sent to BaseDataService.toBuy; each of the three confirm branches passes one
     * of them.
     */
    private static final int PayType_ZhiFuBao = 1;
    private static final int PayType_WeiXin = 2;
    private static final int PayType_Quan = 3;

    /**
     * Order number from the last successful toBuy, written on the worker thread just before the
     * payment screen is started.
     */
    private String savedOrderNo;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lastButton:
                finish();
                break;
            // The three payment rows act as a radio group: each one selects its own indicator and
            // clears the other two.
            case R.id.zfbLay:
                mSelectZhiFuBao.setSelected(true);
                mSelectWeiXin.setSelected(false);
                mSelectZengSongQuan.setSelected(false);
                break;
            case R.id.wxLay:
                mSelectWeiXin.setSelected(true);
                mSelectZhiFuBao.setSelected(false);
                mSelectZengSongQuan.setSelected(false);
                break;
            case R.id.quanLay:
                mSelectZengSongQuan.setSelected(true);
                mSelectWeiXin.setSelected(false);
                mSelectZhiFuBao.setSelected(false);
                break;
            case R.id.confirmPay:
                // The selections are checked in this order; with no row selected, confirming does
                // nothing.
                if (mSelectZhiFuBao.isSelected()) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {

                                JSONObject jsobj = BaseDataService.toBuy(
                                        GlobalConstantHolder.USER_ID, paperId,
                                        PayType_ZhiFuBao);
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    String orderNo = jsobj.getString("orderNo");
                                    // The Alipay branch always overwrites
                                    // freeAdmissionSubjectName, while the WeChat branch below only
                                    // does so for a non-empty subjectName.
                                    GlobalConstantHolder.freeAdmissionSubjectName = jsobj
                                            .getString("subjectName");
                                    savedOrderNo = orderNo;
                                    Intent intentToZFB = new Intent(Buy.this,
                                            PayDemoActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("price", mPrice);
                                    bundle.putString("orderNo", savedOrderNo);
                                    bundle.putString("paperTitle", paperTitle);
                                    intentToZFB.putExtras(bundle);
                                    // Request code 100 routes the payment screen's result to the
                                    // case 100 branch of onActivityResult.
                                    startActivityForResult(intentToZFB, 100);
                                }
                            } catch (NetConnectionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else if (mSelectWeiXin.isSelected()) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsobj = BaseDataService.toBuy(
                                        GlobalConstantHolder.USER_ID, paperId,
                                        PayType_WeiXin);
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    String orderNo = jsobj.getString("orderNo");
                                    String freeAdmName = jsobj.getString("subjectName");
                                    if(!TextUtils.isEmpty(freeAdmName)) {
                                        GlobalConstantHolder.freeAdmissionSubjectName = freeAdmName;
                                    }
                                    savedOrderNo = orderNo;
                                    Intent intentToWX = new Intent(Buy.this,
                                            WXPayActivity.class);
                                    // WXPayActivity gets the order number under the key billNo,
                                    // and paperTitle as both productName and desc.
                                    intentToWX.putExtra("price", mPrice);
                                    intentToWX.putExtra("billNo", savedOrderNo);
                                    intentToWX
                                            .putExtra("productName", paperTitle);
                                    intentToWX.putExtra("desc", paperTitle);
                                    startActivityForResult(intentToWX, 100);
                                }
                            } catch (NetConnectionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else if (mSelectZengSongQuan.isSelected()) {
                    // tickets is empty when init has not finished or did not get code 100; both
                    // cases are refused before any request is made.
                    if (TextUtils.isEmpty(tickets)) {
                        DialogUtils.showPopMsg(this, "可用兑换券余额不足,请改用其他支付方式");
                    } else {
                        // tickets is built from an int in init, so parsing it here succeeds.
                        int sum = Integer.parseInt(tickets);
                        if (sum < 1) {
                            DialogUtils.showPopMsg(this, "可用兑换券余额不足,请改用其他支付方式");
                        } else {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {

                                        JSONObject jsobj = BaseDataService
                                                .toBuy(GlobalConstantHolder.USER_ID,
                                                        paperId, PayType_Quan);
                                        int code = jsobj.getInt("code");
                                        if (code == 100) {
                                            String orderNo = jsobj
                                                    .getString("orderNo");
                                            savedOrderNo = orderNo;
                                            Intent intentToWX = new Intent(
                                                    Buy.this,
                                                    FreeAdmission.class);
                                            // Price "1" is a ticket count: FreeAdmission shows it
                                            // as "1张".
                                            intentToWX.putExtra("price", "1");
                                            intentToWX.putExtra("billNo",
                                                    savedOrderNo);
                                            // ticketId is the last usable ticket found by init.
                                            intentToWX.putExtra("ticketId",
                                                    ticketId);
                                            intentToWX.putExtra("paperId",
                                                    paperId);
                                            intentToWX.putExtra("productName",
                                                    paperTitle);
                                            intentToWX.putExtra("desc",
                                                    paperTitle);
                                            startActivityForResult(intentToWX,
                                                    100);
                                        }
                                    } catch (NetConnectionException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED; FreeAdmission sets these on
                // its success path and from its exit row. Any other result code is ignored.
                if (resultCode == -1) {
                    finish();
                } else if (resultCode == 0) {
                    // The message uses the application context rather than this activity.
                    DialogUtils.showPopMsg(TheApplication.getContext(), "支付取消");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出程序删除活动队列
        GlobalConstantHolder.allActivities.remove(this);
    }
}
