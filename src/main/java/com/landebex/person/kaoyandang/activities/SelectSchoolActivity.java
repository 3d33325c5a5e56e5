/*
 * Drives a screen where the user picks a province, city, university, college and then one or more
 * majors, each level loaded from the server with the ID chosen at the level above. onCreate builds
 * the views and dialogs in assignViews, then init may preload the user's saved choice. Each click
 * in onClick starts a worker thread that fetches one level, fills shared lists, and goes back to
 * the UI thread to show a dialog. Labels double as state: a level can be opened only once its
 * parent label no longer shows its placeholder, and changing a level resets every label below it.
 * The finish button sends the comma-joined major IDs to the server and then leaves the screen.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSchoolActivity extends Activity implements View.OnClickListener{

    // 顶部返回键
    private ImageView mLastButton;
    // 完成键
    private Button mOverButton;

    // 选择省、城市、学校、学院、专业的按钮
    private RelativeLayout mProvince;
    private RelativeLayout mArea;
    private RelativeLayout mUniversity;
    private RelativeLayout mCollege;
    private RelativeLayout mMajor;

    // 显示省、城市、学校、学院、专业的名称
    private TextView mProvinceName;
    private TextView mAreaName;
    private TextView mUniversityName;
    private TextView mCollegeName;
    private TextView mMajorName;

    // 用户ID
    private String userId;

    // 存放已选择的专业ID
    private StringBuilder selectedMajorIDs = new StringBuilder();
    /**
     * Holds the chosen major names joined by semicolons; it is rebuilt each time the major dialog
     * is confirmed.
     */
    private StringBuilder selectedMajorNames = new StringBuilder();

    // 进度对话框
    private ProgressDialog dialogProgress;

    /**
     * Creates the shared lists, adapters and dialog builders that onClick relies on, so it must
     * run before any click can arrive; onCreate calls it right after setContentView because
     * findViewById needs that layout.
     */
    private void assignViews() {

        // Reset here as well as at declaration, so the builder always starts empty before init
        // appends to it.
        selectedMajorIDs = new StringBuilder();
        majorIDs = new ArrayList<>();
        provinceIDs = new ArrayList<>();
        cityIDs = new ArrayList<>();
        universityIDs = new ArrayList<>();
        collegeIDs = new ArrayList<>();

        dialogProgress = new ProgressDialog(this);
        dialogProgress.setTitle("正在加载...");
        dialogProgress.setCancelable(false);

        // 初始化顶部按钮
        mLastButton = (ImageView)findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);
        mOverButton = (Button)findViewById(R.id.overButton);
        mOverButton.setOnClickListener(this);

        // 初始化按钮
        mProvince = (RelativeLayout)findViewById(R.id.province);
        mProvince.setOnClickListener(this);
        mArea = (RelativeLayout)findViewById(R.id.area);
        mArea.setOnClickListener(this);
        mUniversity = (RelativeLayout)findViewById(R.id.university);
        mUniversity.setOnClickListener(this);
        mCollege = (RelativeLayout)findViewById(R.id.college);
        mCollege.setOnClickListener(this);
        mMajor = (RelativeLayout)findViewById(R.id.major);
        mMajor.setOnClickListener(this);

        // 初始化文本
        mProvinceName = (TextView)findViewById(R.id.provinceName);
        mAreaName = (TextView)findViewById(R.id.areaName);
        mUniversityName = (TextView)findViewById(R.id.universityName);
        mCollegeName = (TextView)findViewById(R.id.collegeName);
        mMajorName = (TextView)findViewById(R.id.majorName);

        // Both list views are inflated from their own layouts and not placed in the activity
        // layout; they become the content of the two dialogs below.
        dialogView = (ListView) View.inflate(SelectSchoolActivity.this, R.layout.dialog_select, null);
        dialogView2 = (ListView) View.inflate(SelectSchoolActivity.this, R.layout.dialog2_multi, null);
        strings = new ArrayList<>();
        lists = new ArrayList<>();
        // The adapter wraps the same strings list object that onClick clears and refills, so the
        // list must never be reassigned, only changed in place followed by notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(SelectSchoolActivity.this, R.layout.dialog_adapter_content, strings);
        // Each map in lists is one major row: "name" is bound to the majors text view, and
        // "checked" holds "true" or "false" once the row's box has been touched.
        adapter2 = new SimpleAdapter(SelectSchoolActivity.this, lists, R.layout.dialog2_adapter_content,
                new String[] { "name" }, new int[] { R.id.majors }) {
            // A row's check state is kept in its map under "checked", so a recycled row view
            // shows the state of the row it now holds.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                CheckBox cb = (CheckBox) row.findViewById(R.id.selected);
                // The old listener is removed before restoring the state; otherwise setChecked on
                // a recycled view would fire the listener of the row it held before and write that
                // state into the wrong map.
                cb.setOnCheckedChangeListener(null);
                // A map with no "checked" key counts as unchecked, so freshly loaded majors all
                // start unticked.
                cb.setChecked("true".equals(lists.get(position).get("checked")));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The position is captured per call, so each listener writes into the map
                        // of the row this view shows now.
                        lists.get(position).put("checked", String.valueOf(isChecked));
                    }
                });
                return row;
            }
        };

        dialogView.setAdapter(adapter);
        dialogView2.setAdapter(adapter2);

        // A single builder and a single dialog serve all four single-choice levels; only the data
        // in strings and the item click listener change between them.
        mBuilder = new AlertDialog.Builder(SelectSchoolActivity.this);
        mBuilder.setView(dialogView);

        mBuilder2 = new AlertDialog.Builder(SelectSchoolActivity.this);
        mBuilder2.setView(dialogView2);

        // Renders each entry of strings with the major_checkbox layout, inflating a new view per
        // row without reusing the old one.
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return strings.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View itemView = View.inflate(SelectSchoolActivity.this,R.layout.major_checkbox,null);
                TextView text = (TextView)itemView.findViewById(R.id.majorName);
                text.setText(strings.get(i));
                return itemView;
            }
        };

        // majorListView gets the adapter above; it shares the strings list with the single-choice
        // dialog.
        majorListView = (ListView)View.inflate(SelectSchoolActivity.this,R.layout.multi_major,null);
        majorListView.setAdapter(baseAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_school);
        assignViews();
        init();
        // Registers this screen in the shared activity list; onDestroy removes it again so the
        // list does not keep a finished activity.
        GlobalConstantHolder.allActivities.add(this);
    }

    // 初始化用户ID，可返回时获取过去已选择的信息
    private void init() {
        // 判断从何处跳转而来，如果是主页面直接跳转，则直接获取用户已选择的信息，以便显示
        if (!getIntent().getBooleanExtra("ifReturn", true)) {
            mLastButton.setVisibility(View.GONE);
            // finishAll is called before this screen returns from init, while this activity has
            // already been added to the list by onCreate only after init, so this screen is not
            // yet in that list.
            GlobalConstantHolder.finishAll();
            if (!TextUtils.isEmpty(getIntent().getStringExtra("userId"))) {
                // A non-empty userId extra wins; a missing or empty one falls back to the globally
                // held user ID.
                userId = getIntent().getStringExtra("userId");
            } else {
                userId = GlobalConstantHolder.USER_ID;
            }
            // No saved selection is loaded here, so the labels keep their placeholders and
            // selectedMajorIDs stays empty until the user picks.
            return;
        } else {
            // The progress dialog is not cancelable. It closes when the load ends; any other code
            // or an exception also shows a short message.
            dialogProgress.show();
            userId = GlobalConstantHolder.USER_ID;
        }

        // 获取并显示用户已选择信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request runs on a worker thread because it goes over the network; every
                    // view change below is posted back with runOnUiThread.
                    JSONObject jsobj = BaseDataService.getSelectedMajorToShow(GlobalConstantHolder.USER_ID);
                    // Only code 100 takes the data path; any other code shows the server's "msg"
                    // text. If "results" is empty, getJSONObject(0) throws JSONException and the
                    // "Json错误" message is shown instead.
                    if (jsobj.getInt("code") == 100) {
                        JSONArray all = jsobj.getJSONArray("results");
                        // Province, city, university and college are read from the first row only,
                        // since every row of the saved selection belongs to the same college; each
                        // row differs only by its major.
                        JSONObject firstRow = all.getJSONObject(0);
                        final String province = firstRow.getString("province");
                        final String city = firstRow.getString("city");
                        final String university = firstRow.getString("university");
                        final String college = firstRow.getString("college");
                        // The IDs of each level are restored so the cascade can reload any level
                        // below without the user re-picking its parent.
                        selectedProvinceID = firstRow.getString("provinceId");
                        selectedCityID = firstRow.getString("cityId");
                        selectedUniversityID = firstRow.getString("universityId");
                        selectedCollegeID = firstRow.getString("collegeId");
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < all.length(); i ++) {
                            JSONObject entry = all.getJSONObject(i);
                            String major = entry.getString("major");
                            String majorId  = entry.getString("collegeMajorId");
                            // Each ID and name is written with a leading separator, for example
                            // IDs 12 and 15 give ",12,15" and names A and B give ";A;B".
                            selectedMajorIDs.append("," + majorId);
                            sb.append(";" + major);
                        }
                        // Dropping the first character removes the leading separator: ",12,15"
                        // becomes "12,15" and ";A;B" becomes "A;B".
                        selectedMajorIDs.deleteCharAt(0);
                        final String majorRlt = sb.deleteCharAt(0).toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProvinceName.setText(province);
                                mAreaName.setText(city);
                                mUniversityName.setText(university);
                                mCollegeName.setText(college);
                                mMajorName.setText(majorRlt);
                                dialogProgress.dismiss();
                            }
                        });
                    } else {
                        requestFailed(jsobj.getString("msg"));
                    }
                } catch (NetConnectionException e) {
                    requestFailed("服务器错误");
                    e.printStackTrace();
                } catch (JSONException e) {
                    requestFailed("Json错误");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Rows of the major dialog, one map per major, kept at the same index as majorIDs.
     */
    List<Map<String, String>> lists;

    /**
     * Builder for the single-choice dialog; dialog is created from it on first use and reused
     * afterwards.
     */
    AlertDialog.Builder mBuilder;
    /**
     * Builder for the multi-choice major dialog; dialog2 is created from it once, with its
     * buttons, on the first major load.
     */
    AlertDialog.Builder mBuilder2;
    AlertDialog dialog;
    AlertDialog dialog2;
    private ListView dialogView;
    private ListView dialogView2;
    ArrayAdapter<String> adapter;
    SimpleAdapter adapter2;
    /**
     * Display names for whichever single-choice level was loaded last; each level clears and
     * refills it.
     */
    List<String> strings;

    /**
     * Each ID list is parallel to strings while its level is loaded: the ID at index i belongs to
     * the name at index i.
     */
    private List<String> provinceIDs;
    private List<String> cityIDs;
    private List<String> universityIDs;
    private List<String> collegeIDs;
    private List<String> majorIDs;


    /**
     * IDs picked at each level; each is the parent ID passed to the server when loading the next
     * level.
     */
    private String selectedProvinceID;
    private String selectedCityID;
    private String selectedUniversityID;
    private String selectedCollegeID;

    private ListView majorListView;

    @Override
    public void onClick(View view) {
        // Each selection case follows the same pattern: check that the parent level is chosen,
        // clear the shared lists, fetch on a worker thread, then show the dialog and install an
        // item listener on the UI thread.
        switch (view.getId()) {
            case R.id.lastButton:
                finish();
                break;
            // 选择省份，弹出对话框
            case R.id.province:
                // The label is read at click time and captured, so the pick can be compared with
                // the value shown before the dialog opened.
                final String currentProvince = mProvinceName.getText().toString();

                // 清空数据集
                strings.clear();
                // Both lists are cleared together so names and IDs stay aligned index by index
                // when refilled.
                provinceIDs.clear();
                dialogProgress.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Provinces are the top level, so no parent ID is sent.
                            JSONObject jsobj = BaseDataService.getNextInfo("province",null);
                            if (jsobj.getInt("code") == 100) {
                                JSONArray jsonArray = jsobj.getJSONArray("results");
                                for (int i = 0; i < jsonArray.length(); i ++) {
                                    JSONObject province = jsonArray.getJSONObject(i);
                                    final String name = province.getString("provinceName");
                                    String provinceId = province.getString("provinceId");
                                    strings.add(name);
                                    provinceIDs.add(provinceId);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogProgress.dismiss();
                                        adapter.notifyDataSetChanged();

                                        // 显示对话框
                                        if (dialog == null) {
                                            // The first show creates the dialog from mBuilder;
                                            // later levels reuse that same dialog, which now lists
                                            // whatever strings holds.
                                            dialog = mBuilder.show();
                                        } else {
                                            dialog.show();
                                        }

                                        // 添加对话框条目的点击事件
                                        dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                dialog.dismiss();
                                                // The clicked index selects from both parallel
                                                // lists, so the ID and the name shown come from the
                                                // same server row.
                                                selectedProvinceID = provinceIDs.get(i);
                                                // 判断设置的是否是与上一次不同的结果，如果不同则重置后面的值
                                                if (!currentProvince.equals(strings.get(i))) {
                                                    mProvinceName.setText(strings.get(i));
                                                    mAreaName.setText("请选择城市");
                                                    mUniversityName.setText("请选择学校");
                                                    mCollegeName.setText("请选择学院");
                                                    mMajorName.setText("请选择专业");
                                                } else {
                                                    mProvinceName.setText(strings.get(i));
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                requestFailed(jsobj.getString("msg"));
                            }
                        } catch (NetConnectionException e) {
                            requestFailed("服务器错误");
                            e.printStackTrace();
                        } catch (JSONException e) {
                            requestFailed("Json错误");
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            // 选择城市，弹出对话框
            case R.id.area:
                final String currentCity = mAreaName.getText().toString();
                // parentLevelName is declared in this case and reused by the later cases, since
                // all cases of a switch share one scope.
                String parentLevelName = mProvinceName.getText().toString();
                // The province label still showing its placeholder means no province has been
                // picked, so no city list can be requested.
                if ("请选择省份".equals(parentLevelName)){
                    Toast.makeText(this,"请先选择省份",Toast.LENGTH_SHORT).show();
                } else{

                    // 清空数据集
                    strings.clear();
                    cityIDs.clear();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The city list is requested with the province ID stored by the
                                // last province pick or by init.
                                JSONObject jsobj = BaseDataService.getNextInfo("city",selectedProvinceID);
                                if (jsobj.getInt("code") == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i ++) {
                                        JSONObject city = jsonArray.getJSONObject(i);
                                        final String cityName = city.getString("city");
                                        String cityId =city.getString("cityId");
                                        cityIDs.add(cityId);
                                        strings.add(cityName);

                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogProgress.dismiss();
                                            adapter.notifyDataSetChanged();

                                            if (dialog == null) {
                                                dialog = mBuilder.show();
                                            } else {
                                                dialog.show();
                                            }

                                            dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                    dialog.dismiss();
                                                    selectedCityID = cityIDs.get(i);
                                                    // Changing the city resets university, college and
                                                    // major labels; the province stays.
                                                    if (!currentCity.equals(strings.get(i))) {
                                                        mAreaName.setText(strings.get(i));
                                                        mUniversityName.setText("请选择学校");
                                                        mCollegeName.setText("请选择学院");
                                                        mMajorName.setText("请选择专业");
                                                    } else {
                                                        mAreaName.setText(strings.get(i));
                                                    }
                                                }
                                            });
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
                break;
            // 选择学校，弹出对话框
            case R.id.university:
                final String currentUniversity = mUniversityName.getText().toString();
                parentLevelName = mAreaName.getText().toString();
                // A university list needs a picked city, checked by the city label's placeholder.
                if ("请选择城市".equals(parentLevelName)){
                    Toast.makeText(this,"请先选择城市",Toast.LENGTH_SHORT).show();
                } else{

                    // 清空数据集
                    strings.clear();
                    universityIDs.clear();
                    dialogProgress.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Universities are requested for the city ID stored by the last
                                // city pick.
                                JSONObject jsobj = BaseDataService.getNextInfo("university",selectedCityID);
                                if (jsobj.getInt("code") == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i ++) {
                                        JSONObject university = jsonArray.getJSONObject(i);
                                        final String name = university.getString("universityName");
                                        String universityId =university.getString("universityId");
                                        universityIDs.add(universityId);
                                        strings.add(name);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogProgress.dismiss();
                                            adapter.notifyDataSetChanged();

                                            if (dialog == null) {
                                                dialog = mBuilder.show();
                                            } else {
                                                dialog.show();
                                            }

                                            dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                    dialog.dismiss();
                                                    selectedUniversityID = universityIDs.get(i);
                                                    // Changing the university resets the college and
                                                    // major labels only.
                                                    if (!currentUniversity.equals(strings.get(i))) {
                                                        mUniversityName.setText(strings.get(i));
                                                        mCollegeName.setText("请选择学院");
                                                        mMajorName.setText("请选择专业");
                                                    } else {
                                                        mUniversityName.setText(strings.get(i));
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    requestFailed(jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                requestFailed("服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                requestFailed("Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            // 选择学院，弹出对话框
            case R.id.college:
                final String currentCollege = mCollegeName.getText().toString();
                parentLevelName = mUniversityName.getText().toString();
                // A college list needs a picked university, checked by the university label's
                // placeholder.
                if ("请选择学校".equals(parentLevelName)){
                    Toast.makeText(this,"请先选择学校",Toast.LENGTH_SHORT).show();
                } else{

                    // 清空数据集
                    strings.clear();
                    collegeIDs.clear();
                    dialogProgress.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Colleges are requested for the university ID stored by the last
                                // university pick.
                                JSONObject jsobj = BaseDataService.getNextInfo("college",selectedUniversityID);
                                if (jsobj.getInt("code") == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i ++) {
                                        JSONObject college = jsonArray.getJSONObject(i);
                                        final String name = college.getString("collegeName");
                                        String collegeId =college.getString("collegeId");
                                        collegeIDs.add(collegeId);
                                        strings.add(name);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogProgress.dismiss();
                                            adapter.notifyDataSetChanged();

                                            if (dialog == null) {
                                                dialog = mBuilder.show();
                                            } else {
                                                dialog.show();
                                            }

                                            dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                    dialog.dismiss();
                                                    selectedCollegeID = collegeIDs.get(i);
                                                    // Changing the college resets only the major label.
                                                    if (!currentCollege.equals(strings.get(i))) {
                                                        mCollegeName.setText(strings.get(i));
                                                        mMajorName.setText("请选择专业");
                                                    } else {
                                                        mCollegeName.setText(strings.get(i));
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    requestFailed(jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                requestFailed("服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                requestFailed("Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            // 选择专业，弹出多选框
            case R.id.major:
                parentLevelName = mCollegeName.getText().toString();
                // Majors need a picked college, checked by the college label's placeholder.
                if ("请选择学院".equals(parentLevelName)){
                    Toast.makeText(this,"请先选择学院",Toast.LENGTH_SHORT).show();
                } else{

                    // 清空数据集
                    lists.clear();
                    majorIDs.clear();

                    dialogProgress.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Majors are requested for the college ID stored by the last
                                // college pick; each row carries a collegeMajorId, which is what
                                // gets saved.
                                JSONObject jsobj = BaseDataService.getNextInfo("major",selectedCollegeID);
                                if (jsobj.getInt("code") == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i ++) {
                                        JSONObject major = jsonArray.getJSONObject(i);
                                        final String name = major.getString("majorName");
                                        String id =major.getString("collegeMajorId");
                                        majorIDs.add(id);
                                        Map<String,String> map = new HashMap<>();
                                        map.put("name",name);
                                        lists.add(map);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogProgress.dismiss();
                                            adapter2.notifyDataSetChanged();

                                            if (dialog2 == null) {
                                                // The dialog and its buttons are built once; the
                                                // positive handler reads lists and majorIDs at click
                                                // time, so it still works on later reloads. Being
                                                // non-cancelable, it closes only through its
                                                // buttons.
                                                dialog2 = mBuilder2.setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Both builders are replaced before the loop, so a
                                                        // confirm overwrites the previous selection and
                                                        // never appends to it.
                                                        selectedMajorNames = new StringBuilder();
                                                        selectedMajorIDs = new StringBuilder();
                                                        // dialogView2 is backed by adapter2 over lists, so
                                                        // its count equals the number of rows in lists and
                                                        // majorIDs.
                                                        for (int j = 0; j < dialogView2.getCount(); j ++) {
                                                            // The check state is read from the row's data, which
                                                            // also covers rows scrolled off screen. Row j is
                                                            // matched to majorIDs by position.
                                                            Map<String, String> row = lists.get(j);
                                                            if ("true".equals(row.get("checked"))) {
                                                                selectedMajorNames.append(";"+row.get("name"));
                                                                // For example, with rows 0 and 2 ticked and majorIDs
                                                                // "7","8","9", the IDs become ",7,9", and the names
                                                                // build up in the same way with semicolons.
                                                                selectedMajorIDs.append("," + majorIDs.get(j));
                                                            }
                                                        }

                                                        dialog2.dismiss();
                                                        // With nothing ticked the label goes back to its
                                                        // placeholder and selectedMajorIDs stays empty,
                                                        // which the finish button then refuses.
                                                        if (selectedMajorNames.length() <= 0) {
                                                            mMajorName.setText("请选择专业");
                                                        } else {
                                                            // A ticked selection has at least one leading
                                                            // separator in each builder, so dropping the first
                                                            // character gives "7,9" and a matching name string.
                                                            mMajorName.setText(selectedMajorNames.deleteCharAt(0).toString());
                                                            selectedMajorIDs.deleteCharAt(0);
                                                        }
                                                    }
                                                }).setNegativeButton("取消", null).show();
                                            } else {
                                                // The guard keeps an already visible dialog from
                                                // being shown again; the new rows still appear
                                                // because of the notifyDataSetChanged above.
                                                if (!dialog2.isShowing()) {
                                                    dialog2.show();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    requestFailed(jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                requestFailed("服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                requestFailed("Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.overButton:
                // Only the major label is checked, since every upper-level change resets it to the
                // placeholder, so a valid major label implies all levels above were picked.
                String majorLabel = mMajorName.getText().toString();
                if ("请选择专业".equals(majorLabel)) {
                    Toast.makeText(SelectSchoolActivity.this, "选择信息不完整", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The extra defaults to true. When absent, the first-registration path is taken:
                // it saves, then marks registration complete locally and opens MainActivity.
                if (getIntent().getBooleanExtra("ifMain", true)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The selection is saved under userId, which may come from the
                                // intent extra set in init, with the comma-joined IDs built by
                                // init or by the major dialog.
                                JSONObject jsobj = BaseDataService.saveSelectedInfoToWeb(userId, selectedMajorIDs.toString());
                                if (jsobj.getInt("code") == 100) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The flag is committed only once the server has saved
                                            // the selection.
                                            SharedPreferences mSharedPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                            SharedPreferences.Editor editor= mSharedPreferences.edit();
                                            editor.putBoolean("isRegisterCompleted", true);
                                            editor.commit();
                                            // The toast uses the application context because this
                                            // activity finishes right after starting MainActivity.
                                            Toast.makeText(TheApplication.getContext(), "设置成功", Toast.LENGTH_SHORT).show();
                                            Intent toMain = new Intent(SelectSchoolActivity.this, MainActivity.class);
                                            // MainActivity receives the same userId the selection
                                            // was saved under.
                                            toMain.putExtra("userId", userId);
                                            startActivity(toMain);
                                            GlobalConstantHolder.ifIsLoginedState = true;
                                            finish();
                                        }
                                    });
                                } else {
                                    requestFailed(jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                requestFailed("服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                requestFailed("Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                }
                // Reached only when ifMain is explicitly false: the selection is saved and the
                // screen simply closes, returning to whatever opened it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsobj = BaseDataService.saveSelectedInfoToWeb(userId, selectedMajorIDs.toString());
                            if (jsobj.getInt("code") == 100) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The logged-in state is set only after the server accepts
                                        // the save; on failure the screen stays open with the
                                        // message shown.
                                        GlobalConstantHolder.ifIsLoginedState = true;
                                        Toast.makeText(SelectSchoolActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            } else {
                                requestFailed(jsobj.getString("msg"));
                            }
                        } catch (NetConnectionException e) {
                            requestFailed("服务器错误");
                            e.printStackTrace();
                        } catch (JSONException e) {
                            requestFailed("Json错误");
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
        // Removes the entry added in onCreate.
        GlobalConstantHolder.allActivities.remove(this);
    }

    /** 请求失败时关闭进度框（若在显示），并提示原因 */
    private void requestFailed(final String msg) {
        // Callers run on worker threads, so the dialog and toast work is posted to the UI thread.
        // Dismissing is harmless when the progress dialog is not showing, so every failure path
        // can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogProgress.dismiss();
                Toast.makeText(SelectSchoolActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
