/*
 * Lets a logged-in user change their password. onClick validates the three fields on the main
 * thread, then sends GlobalConstantHolder.USER_ID with the old and new passwords through
 * BaseDataService.modifyPassword on a background thread. A code of 100 sends the user to
 * LoginActivity with the saved login name and wipes the "UserInfo" preferences, while 101 reports
 * a wrong old password. Like the other screens, it joins GlobalConstantHolder.allActivities in
 * onCreate and leaves it in onDestroy.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {
    // 申明控件
    private ImageView mLastButton;
    private EditText mInputOldPassword;
    private EditText mInputNewPassword;
    private EditText mConfirmNewPassword;
    private Button mConfirmModify;

    /**
     * 设置组件引用的方法
     */
    private void assignViews() {
        mLastButton = (ImageView)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mInputOldPassword = (EditText)findViewById(R.id.inputOldPassword);
        mInputNewPassword = (EditText)findViewById(R.id.inputNewPassword);
        mConfirmNewPassword = (EditText)findViewById(R.id.confirmNewPassword);
        mConfirmModify = (Button)findViewById(R.id.confirmModify);
        mConfirmModify.setOnClickListener(this);
    }

    /**
     * 加载主视图
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        GlobalConstantHolder.allActivities.add(this);
        assignViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lastButton: // 对应上一页
                finish();
                break;
            case R.id.confirmModify: // 确认修改
                // The checks below run in order, and each failure shows one toast and leaves via
                // break, so only the first problem is reported and no request is sent.
                final String oldPassword = mInputOldPassword.getText().toString();
                final String newPassword = mInputNewPassword.getText().toString();
                String confirmPassword = mConfirmNewPassword.getText().toString();
                // 首先判断信息是否完整
                if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                    // 提示不完整
                    Toast.makeText(ModifyPasswordActivity.this, "信息填写不完整", Toast.LENGTH_SHORT).show();
                    break;
                }
                // 检查新密码的格式是否正确
                Pattern p=Pattern.compile("\\w+");
                // With matches(), \\w+ needs the whole string to be ASCII letters, digits or
                // underscores, and the length check adds a minimum of 6. Example: "abc12" fails on
                // length, "ab c123" fails the pattern and "abc_123" passes. The old password is
                // only checked for being non-empty.
                Matcher m=p.matcher(newPassword);
                // 新密码要6位以上
                if (!m.matches() || newPassword.length() < 6) {
                    // 提示密码格式不对
                    Toast.makeText(ModifyPasswordActivity.this, "请输入至少6位由字母和数字组成的密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // 密码填写正确则判断两次是否一致
                if (!newPassword.equals(confirmPassword)) {
                    // Mismatch is checked last, so a differing confirmation is only reported once
                    // the new password itself is valid.
                    Toast.makeText(ModifyPasswordActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
                    break;
                }

                // 密码一致则进行请求
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The request sends the texts that were checked above.
                            JSONObject jsonObject = BaseDataService.modifyPassword(GlobalConstantHolder.USER_ID,
                                                                                    oldPassword,
                                                                                        newPassword);
                            // Only 100 and 101 produce feedback on screen for a reply; any other
                            // code ends with no message. A network failure or a JSON error shows
                            // a short toast.
                            int code = jsonObject.getInt("code");
                            if (code == 100) {
                                // 参加UI线程
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TheApplication.getContext(), "修改成功，请重新登录", Toast.LENGTH_SHORT).show();
                                        // 跳到登录页面
                                        Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                                        // 初始登录标志
                                        intent.putExtra("initialLoginName", true);
                                        // The login name is read before the preferences are
                                        // cleared below, so LoginActivity still receives it along
                                        // with initialLoginName set to true.
                                        SharedPreferences sp = ModifyPasswordActivity.this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                                        // 若用户已登录
                                        String loginName = sp.getString("loginName",null);
                                        if (loginName != null) {
                                            // 传递数据
                                            intent.putExtra("loginName", loginName);
                                        }
                                        startActivity(intent);
                                        ModifyPasswordActivity.this.finish();
                                        // 清除用户信息
                                        SharedPreferences.Editor se = sp.edit();
                                        // clear() removes every key in "UserInfo", the two null
                                        // puts add nothing beyond that, and commit() writes the
                                        // change synchronously on the UI thread.
                                        se.clear();
                                        se.putString("loginName", null);
                                        se.putString("password", null);
                                        se.commit();
                                    }
                                });
                            } else if (code == 101) {
                                // 参加UI线程
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast uses TheApplication.getContext() rather than
                                        // the activity, and the fields keep their text so the user
                                        // can correct the old password.
                                        Toast.makeText(TheApplication.getContext(), "旧密码输入错误，请再次确认", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (NetConnectionException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TheApplication.getContext(), "服务器错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        } catch (JSONException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TheApplication.getContext(), "Json错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
