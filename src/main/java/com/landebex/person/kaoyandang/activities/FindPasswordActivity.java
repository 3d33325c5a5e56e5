/*
 * Password recovery by email. The send button checks the address format and connectivity, makes a
 * random six-digit code, and hands the address and code to BaseDataService.sendVerificationCode on
 * a worker thread; on code 100 that call returns the stored password. The next button compares the
 * typed code with the locally kept one. On a match it shows that password in a dialog whose button
 * opens LoginActivity and closes this screen. localVerificationCode and findedPassword are the
 * state the two buttons share.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.CheckInternetConnectivity;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.security.SecureRandom;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends Activity implements View.OnClickListener {

    private ImageView mLastButton;
    private EditText mEmailToFind;
    private EditText mVerificationCode;
    private Button mSendVerificationCode;
    private Button mNextButton;

    private void assignViews() {
        // Clearing the code here means a next click before any send compares against null and
        // always reports a wrong code.
        localVerificationCode = null;
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mEmailToFind = (EditText) findViewById(R.id.emailToFind);
        mVerificationCode = (EditText) findViewById(R.id.yanzhengma);
        mSendVerificationCode = (Button) findViewById(R.id.sendVerificationCode);
        mSendVerificationCode.setOnClickListener(this);
        mNextButton = (Button) findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        assignViews();
        init();
    }

    private void init() {
        GlobalConstantHolder.allActivities.add(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastButton:
                finish();
                break;
            case R.id.sendVerificationCode:
                String emailAddress = mEmailToFind.getText().toString();
                String emailStyle = "[\\w.-]+\\x40[\\w-]+(\\x2e[\\w-]+)+";
                Pattern pattern = Pattern.compile(emailStyle);
                Matcher matcher = pattern.matcher(emailAddress);
                emailAddress.matches(emailStyle);
                if (!matcher.matches()) {
                    Toast.makeText(FindPasswordActivity.this, "邮箱格式不正确",
                            Toast.LENGTH_SHORT).show();
                } else if (!CheckInternetConnectivity.isEnable()) {
                    Toast.makeText(FindPasswordActivity.this, "网络连接异常", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuilder randomCode = new StringBuilder();
                    // Six draws of 0–9 from SecureRandom, kept as text so leading zeros survive,
                    // for example "042917".
                    Random random = new SecureRandom();
                    for (int i = 0; i < 6; i++) {
                        int number = random.nextInt(10);
                        randomCode.append(number);
                    }
                    // Stored before the request so the next button can compare against it; each
                    // send replaces the previous code.
                    localVerificationCode = randomCode.toString();
                    // The button stays disabled until a failure callback re-enables it; on code
                    // 100 or any other unhandled code it stays disabled.
                    v.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // The address is read again from the field on this thread, and the
                                // locally made code is passed so the server can send it.
                                JSONObject jsobj = BaseDataService.sendVerificationCode("email", mEmailToFind.getText().toString(), localVerificationCode);
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    // The password is held only in memory until the next button
                                    // shows it.
                                    findedPassword = jsobj.getString("pwd");
                                } else if (code == 101) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(FindPasswordActivity.this, "该邮箱未注册",
                                                    Toast.LENGTH_SHORT).show();
                                            mSendVerificationCode.setText("发送验证码");
                                            mSendVerificationCode.setEnabled(true);
                                        }
                                    });
                                }
                            } catch (NetConnectionException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FindPasswordActivity.this, "服务器错误",
                                                Toast.LENGTH_SHORT).show();
                                        mSendVerificationCode.setText("发送验证码");
                                        mSendVerificationCode.setEnabled(true);
                                    }
                                });
                                e.printStackTrace();
                            } catch (JSONException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FindPasswordActivity.this, "Json错误",
                                                Toast.LENGTH_SHORT).show();
                                        mSendVerificationCode.setText("发送验证码");
                                        mSendVerificationCode.setEnabled(true);
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // This runs on the UI thread before any runOnUiThread callback from the
                    // worker, so a failure callback's reset to "发送验证码" overrides it.
                    mSendVerificationCode.setText("请去邮箱确认");
                }
                break;
            case R.id.nextButton:
                String emailAddressNext = mEmailToFind.getText().toString();
                String verificationCodeInput = mVerificationCode.getText().toString();
                if (TextUtils.isEmpty(emailAddressNext)
                        || TextUtils.isEmpty(verificationCodeInput)) {
                    Toast.makeText(FindPasswordActivity.this, "信息填写不完整", Toast.LENGTH_SHORT).show();
                } else {
                    // Compared on the device; if the send reply has not arrived yet,
                    // findedPassword is still null and the dialog shows no password.
                    if (verificationCodeInput.equals(localVerificationCode)) {
                        new AlertDialog.Builder(FindPasswordActivity.this)
                                .setTitle("请记住你的密码:").setMessage(findedPassword)
                                .setCancelable(false).setPositiveButton("去登陆", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //登陆
                                Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();

                    } else {
                        Toast.makeText(FindPasswordActivity.this, "验证码不正确",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    //记录验证码
    private String localVerificationCode;
    /**
     * Password returned with code 100; only the next button's dialog reads it.
     */
    private String findedPassword;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
