/*
 * Shows the personal-center screen: a profile header and rows that open other screens. Each time
 * the fragment starts, it checks GlobalConstantHolder.ifIsLoginedState. When logged in, it starts
 * two background threads: one fetches the profile through BaseDataService.getPersonalInfo, and one
 * asks BaseDataService.checkIfHasNewMessage whether to show the unread dot. Each thread posts its
 * view changes back through a Handler. onClick routes row taps; most destinations require login
 * and otherwise show MainActivity.toLoginDialog.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.activities.AboutUs;
import com.landebex.person.kaoyandang.activities.HistoryOfExam;
import com.landebex.person.kaoyandang.activities.LoginActivity;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.MyCollection;
import com.landebex.person.kaoyandang.activities.MyMessages;
import com.landebex.person.kaoyandang.activities.MyQuestionActivity;
import com.landebex.person.kaoyandang.activities.PersonalInfoShow;
import com.landebex.person.kaoyandang.activities.SettingActivity;
import com.landebex.person.kaoyandang.activities.StatisticsActivity;
import com.landebex.person.kaoyandang.activities.WrongsNoteBook;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeRenZhongXinFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout mInfo, mExamStatistics, mExamHistory, mWrongNotebook;
    private RelativeLayout mMyCollection, mMyQuestionBank, mMyMessageList;
    private RelativeLayout mSetting, mAboutUs;
    private ImageView mPortrait;
    private TextView mNickName, mPersonalSign, showLogin;
    private ImageView editImg, notRead;
    /**
     * Recycled and cleared in onDestroyView when non-null.
     */
    private Bitmap mBitmap;
    /**
     * Created together with the fragment, so it posts to the looper of the thread that constructs
     * it. checkIfAlreadyRead uses it to change notRead from its worker thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Looks up every view in the inflated layout and registers this fragment as click listener on
     * the portrait and nine rows. The name, signature, edit icon, login prompt and unread dot get
     * no listener. It must run before init, which dereferences these fields.
     */
    private void assignViews(View view) {
        editImg = (ImageView) view.findViewById(R.id.editImg);
        showLogin = (TextView) view.findViewById(R.id.login);

        mInfo = (RelativeLayout) view.findViewById(R.id.personalInfo);
        mInfo.setOnClickListener(this);

        mPortrait = (ImageView) view.findViewById(R.id.portrait);
        mPortrait.setOnClickListener(this);

        mNickName = (TextView) view.findViewById(R.id.nickName);
        mPersonalSign = (TextView) view.findViewById(R.id.personalSign);

        mExamStatistics = (RelativeLayout) view.findViewById(R.id.examStatistics);
        mExamStatistics.setOnClickListener(this);

        mExamHistory = (RelativeLayout) view.findViewById(R.id.examHistory);
        mExamHistory.setOnClickListener(this);

        mWrongNotebook = (RelativeLayout) view.findViewById(R.id.wrongNotebook);
        mWrongNotebook.setOnClickListener(this);

        mMyCollection = (RelativeLayout) view.findViewById(R.id.myCollection);
        mMyCollection.setOnClickListener(this);

        mMyQuestionBank = (RelativeLayout) view.findViewById(R.id.myQuestionBank);
        mMyQuestionBank.setOnClickListener(this);

        mMyMessageList = (RelativeLayout) view.findViewById(R.id.myMessageList);
        mMyMessageList.setOnClickListener(this);

        mSetting = (RelativeLayout) view.findViewById(R.id.setting);
        mSetting.setOnClickListener(this);

        mAboutUs = (RelativeLayout) view.findViewById(R.id.aboutUs);
        mAboutUs.setOnClickListener(this);

        notRead = (ImageView) view.findViewById(R.id.notRead);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_gerenzhongxin, container, false);
        assignViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so returning from the login or profile
        // screens reapplies the login state and refetches the profile and unread status.
        init();
    }

    private void init() {
        super.onDestroyView();

        // When logged out, the profile views are hidden and only the login prompt shows. The
        // logged-in branch shows them again, hides the prompt and starts a network load.
        if (!GlobalConstantHolder.ifIsLoginedState) {
            mPortrait.setVisibility(View.GONE);
            mNickName.setVisibility(View.GONE);
            mPersonalSign.setVisibility(View.GONE);
            editImg.setVisibility(View.GONE);
            showLogin.setVisibility(View.VISIBLE);
        } else {
            mPortrait.setVisibility(View.VISIBLE);
            mNickName.setVisibility(View.VISIBLE);
            mPersonalSign.setVisibility(View.VISIBLE);
            editImg.setVisibility(View.VISIBLE);
            showLogin.setVisibility(View.GONE);
            showPersonalInfo();
            checkIfAlreadyRead();

        }
    }

    /**
     * Runs the unread-message query off the main thread, since Android forbids network access
     * there. Code 100 shows the dot and any other code hides it. On a connection or JSON error the
     * exception is only printed, and the dot keeps its previous visibility.
     */
    private void checkIfAlreadyRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.checkIfHasNewMessage(GlobalConstantHolder.USER_ID);
                    int code = jsobj.getInt("code");
                    if (code == 100) { // 最新消息未读
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notRead.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notRead.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Fetches the profile on a worker thread and applies it through MainActivity.mHandler. Only
     * code 100 updates the views; any other code or a caught error leaves the previous portrait
     * and text in place. org.json's get throws JSONException when a key is absent, so a result
     * lacking icon, userName or signature also ends in the catch with no UI change.
     */
    private void showPersonalInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsobj = BaseDataService.getPersonalInfo(GlobalConstantHolder.USER_ID);
                    int code = jsobj.getInt("code");
                    if (code == 100) {
                        JSONArray jsonArray = jsobj.getJSONArray("results");
                        String imgPath = null;
                        // These defaults are the literal text "null", which is what the screen
                        // shows when the name or signature is null or empty.
                        String nickName = "null";
                        String sign = "null";
                        // Only the first entry of results is read; an empty array throws
                        // JSONException, which is caught below.
                        JSONObject userInfo = (JSONObject) jsonArray.get(0);
                        // A JSON null counts as empty.
                        String icon = userInfo.get("icon") == JSONObject.NULL ? null : (String) userInfo.get("icon");
                        String userName = userInfo.get("userName") == JSONObject.NULL ? null : (String) userInfo.get("userName");
                        String signature = userInfo.get("signature") == JSONObject.NULL ? null : (String) userInfo.get("signature");
                        if (!TextUtils.isEmpty(icon)) {
                            // For example, an icon of a.png gives Define.BASEADDR +
                            // "FileManagerService/img/a.png". When icon is null or empty, imgPath
                            // stays null and the default portrait drawable is used.
                            imgPath = Define.BASEADDR + "FileManagerService/img/" + userInfo.get("icon");
                        }
                        if (!TextUtils.isEmpty(userName)) {
                            nickName = (String) userInfo.get("userName");
                        }
                        if (!TextUtils.isEmpty(signature)) {
                            sign = (String) userInfo.get("signature");
                        }
                        // Copied into final locals so the anonymous Runnable can capture them.
                        final String finalImgPath = imgPath;
                        final String finalNickName = nickName;
                        final String finalSign = sign;
                        MainActivity.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.isEmpty(finalImgPath)) {
                                    mPortrait.setImageResource(R.drawable.initial_portrait);
                                } else {
                                    ImageLoader.getInstance().displayImage(finalImgPath, mPortrait, Define.getDisplayImageOptions());
                                }
                                mNickName.setText(finalNickName);
                                mPersonalSign.setText(finalSign);
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The portrait opens PersonalInfoShow without a login check; init sets it GONE when
            // logged out, and a gone view receives no clicks. startActivityForResult is called on
            // the host activity with request code 0, so the result reaches the activity's
            // onActivityResult, not this fragment's.
            case R.id.portrait: {
                Intent intent = new Intent(getActivity(), PersonalInfoShow.class);
                getActivity().startActivityForResult(intent, 0);
            }
            break;
            // When logged out, this row opens LoginActivity directly instead of showing the login
            // dialog that the rows below use.
            case R.id.personalInfo: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), PersonalInfoShow.class);
                    getActivity().startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
            break;
            // Statistics, history, wrong-answer notebook, collection, question bank, messages and
            // settings all follow this pattern: open the screen when logged in, otherwise show
            // MainActivity.toLoginDialog.
            case R.id.examStatistics: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), StatisticsActivity.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            case R.id.examHistory: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), HistoryOfExam.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            case R.id.wrongNotebook: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), WrongsNoteBook.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            case R.id.myCollection: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), MyCollection.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            case R.id.myQuestionBank: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), MyQuestionActivity.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            case R.id.myMessageList: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), MyMessages.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            case R.id.setting: {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
            break;
            // The only row that opens its screen whatever the login state.
            case R.id.aboutUs: {
                Intent intent = new Intent(getActivity(), AboutUs.class);
                startActivity(intent);
            }
            break;

            default:
                break;
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycling frees the bitmap's pixel memory, and nulling the field keeps a later call from
        // recycling or drawing it again.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
