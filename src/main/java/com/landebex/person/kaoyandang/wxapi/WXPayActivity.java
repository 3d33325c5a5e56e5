/*
 * Shows the price, bill number, product name and description from the intent extras, and on the
 * pay button builds a WeChat PayReq and passes it to the SDK. The back image sets RESULT_CANCELED
 * and finishes. The activity is in GlobalConstantHolder.allActivities from onCreate until
 * onDestroy. The SDK object is created and registered in onCreate, and pay uses it later.
 */
package com.landebex.person.kaoyandang.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * 微信支付：显示 Buy 传来的 price、billNo、productName、desc，点"支付"把支付请求交给微信。
 * 请求发不出去（没装微信或参数不全）时返回 RESULT_CANCELED。
 */
public class WXPayActivity extends Activity {
    /** 在微信开放平台登记的 AppID */
    public static final String APP_ID = "wx0000000000000000";

    private ImageView mLastButton;
    private TextView mPrice;
    private TextView mBillNo;
    private TextView mProductName;
    private TextView mDesc;
    private Button mPay;

    private String price;
    private String billNo;
    private String productName;
    private String desc;

    private IWXAPI api;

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
        mBillNo = (TextView) findViewById(R.id.billNo);
        mProductName = (TextView) findViewById(R.id.productName);
        mDesc = (TextView) findViewById(R.id.desc);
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
        setContentView(R.layout.activity_wx_pay);
        GlobalConstantHolder.allActivities.add(this);
        assignViews();

        price = getIntent().getStringExtra("price");
        billNo = getIntent().getStringExtra("billNo");
        productName = getIntent().getStringExtra("productName");
        desc = getIntent().getStringExtra("desc");
        // A missing price extra makes string concatenation show the text null after the sign.
        mPrice.setText("¥" + price);
        mBillNo.setText(billNo);
        mProductName.setText(productName);
        mDesc.setText(desc);

        // Registration uses the same APP_ID that pay later puts into req.appId, and it happens
        // before any sendReq.
        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.registerApp(APP_ID);
    }

    private void pay() {
        PayReq req = new PayReq();
        req.appId = APP_ID;
        // 订单号作预支付单号；partnerId 和 sign 由商户服务器签名给出，本后端不提供，
        // 缺了它们微信 SDK 不会发出请求。
        req.prepayId = billNo;
        // A random UUID with its four dashes removed gives 32 hex characters.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        // Whole seconds from milliseconds by integer division; for example 12345678 ms gives
        // "12345".
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.packageValue = "Sign=WXPay";
        req.extData = billNo;
        // When sendReq returns true, the activity stays open and sets no result anywhere in this
        // class.
        if (!api.sendReq(req)) {
            Toast.makeText(this, "无法发起微信支付", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry added in onCreate, so the shared list does not keep this activity
        // after it is destroyed.
        GlobalConstantHolder.allActivities.remove(this);
    }
}
