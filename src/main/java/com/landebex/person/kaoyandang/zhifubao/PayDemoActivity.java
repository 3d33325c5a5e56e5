/*
 * Shows price, paperTitle and orderNo from the intent extras and, on the pay button, disables the
 * button, builds an order string and runs PayTask.payV2 on a new thread. The result map is handled
 * on the UI thread, which sets RESULT_OK when resultStatus is "9000" and RESULT_CANCELED
 * otherwise, then finishes. The back image also cancels and finishes. The activity is in
 * GlobalConstantHolder.allActivities from onCreate until onDestroy.
 */
package com.landebex.person.kaoyandang.zhifubao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

import java.util.Map;

/**
 * 支付宝支付：显示 Buy 传来的 price、paperTitle、orderNo，点"支付"调用支付宝。
 * 支付成功返回 RESULT_OK，其他情况返回 RESULT_CANCELED。
 */
public class PayDemoActivity extends Activity {
    /** 支付宝返回的"支付成功" */
    private static final String RESULT_STATUS_PAID = "9000";

    private ImageView mLastButton;
    private TextView mPrice;
    private TextView mPaperTitle;
    private TextView mOrderNo;
    private Button mPay;

    private String price;
    private String orderNo;
    private String paperTitle;

    private void assignViews() {
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mPrice = (TextView) findViewById(R.id.price);
        mPaperTitle = (TextView) findViewById(R.id.paperTitle);
        mOrderNo = (TextView) findViewById(R.id.orderNo);
        mPay = (Button) findViewById(R.id.pay);
        mPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_demo);
        GlobalConstantHolder.allActivities.add(this);
        assignViews();

        Bundle bundle = getIntent().getExtras();
        // With no extras the three fields stay null: the price shows as ¥null and the other two
        // views are set to null text.
        if (bundle != null) {
            price = bundle.getString("price");
            orderNo = bundle.getString("orderNo");
            paperTitle = bundle.getString("paperTitle");
        }
        mPrice.setText("¥" + price);
        mPaperTitle.setText(paperTitle);
        mOrderNo.setText(orderNo);
    }

    /**
     * payV2 会阻塞，必须在子线程调用，结果回到主线程处理。
     */
    private void pay() {
        // Disabled so a second tap cannot start another payment; it is never enabled again because
        // every outcome finishes the activity.
        mPay.setEnabled(false);
        // Example: orderNo "A1", paperTitle "T" and price "9.9" give
        // "out_trade_no=A1&subject=T&total_amount=9.9".
        final String orderInfo = "out_trade_no=" + orderNo + "&subject=" + paperTitle + "&total_amount=" + price;
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(PayDemoActivity.this);
                final Map<String, String> result = payTask.payV2(orderInfo, true);
                // The toast, setResult and finish calls are moved to the UI thread because the
                // payment call has just returned on the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calling equals on the constant means a missing resultStatus, which is
                        // null, falls into the cancel branch and does not throw.
                        if (RESULT_STATUS_PAID.equals(result.get("resultStatus"))) {
                            Toast.makeText(PayDemoActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                        } else {
                            Toast.makeText(PayDemoActivity.this, "支付未完成", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
