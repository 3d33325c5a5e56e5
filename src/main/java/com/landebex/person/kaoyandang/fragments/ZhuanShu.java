/*
 * Lets the user pick a province, city, university, college, major and subject in that order, then
 * returns the six chosen ids to the hosting activity as its result. Each field's click loads its
 * options into one shared name list, which backs a single reusable list dialog, and into an id
 * list for that step. The province step and the last four steps fetch from BaseDataService on a
 * new thread and post the display back through SearchActivity.mHandler; cities are read from the
 * province response kept in provinceAndCityJson. Choosing an entry writes its name to the field
 * and its id into the six-slot ids list, and clearAfter resets the later steps when a choice
 * changes. The steps have to run in order, because each load uses the id or cached JSON that the
 * step before it stored.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.activities.SearchActivity;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves all six selectable rows and the finish button, dispatching on the clicked
 * view's id.
 */
public class ZhuanShu extends Fragment implements View.OnClickListener {
    /**
     * Passed to setResult as the result code once all six ids are filled; its value is 1.
     */
    private int RESULT_CODE = 1;
    private RelativeLayout mSelectArea;
    private Button mOverButton;
    private RelativeLayout mSelectProvince;
    private TextView mProvinceName;
    private TextView mAreaName;
    private TextView mUniversityName;
    private TextView mCollegeName;
    private TextView mMajorName;
    private TextView mSubjectName;
    private RelativeLayout mSelectUniversity;
    private RelativeLayout mSelectCollege;
    private RelativeLayout mSelectMajor;
    private RelativeLayout mSelectSubject;
    /**
     * The whole province response as text, including the nested city arrays. The area step
     * re-parses it instead of making a request, so it is only filled once a province load has
     * returned. It is stored before the response code is checked.
     */
    private String provinceAndCityJson;
    /**
     * Each of these six id lists runs parallel to strings for its own step: the name at position i
     * and the id at position i come from the same result entry, so one dialog position picks both.
     */
    private List<String> provinceIds = new ArrayList<String>();
    private List<String> areaIds = new ArrayList<String>();
    private List<String> universityIds = new ArrayList<String>();
    private List<String> collegeIds = new ArrayList<String>();
    private List<String> majorIds = new ArrayList<String>();
    private List<String> subjectIds = new ArrayList<String>();
    /**
     * The builder and the dialog it first shows are kept and reused for every step, because all
     * steps share one ListView and one adapter.
     */
    AlertDialog.Builder mBuilder;
    AlertDialog dialog;
    private ProgressDialog dialogProgress;
    private ListView dialogView;
    ArrayAdapter<String> adapter;
    /**
     * The single name list behind the adapter; each load clears it, refills it and then notifies
     * the adapter, so the dialog always shows the step that loaded last.
     */
    List<String> strings;
    /**
     * Indexed province 0 through subject 5. A null slot means that step is not chosen, and the
     * finish button refuses to return while any slot is null.
     */
    private List<String> ids = new ArrayList<>();

    /**
     * Wires every clickable row to this fragment, finds the six name fields, and builds the shared
     * list dialog and the progress dialog. onCreateView calls it before any click can arrive, and
     * every click handler depends on the objects built here.
     */
    private void assignViews(View view) {
        mSelectProvince = (RelativeLayout) view.findViewById(R.id.province);
        mSelectProvince.setOnClickListener(this);
        mSelectArea = (RelativeLayout) view.findViewById(R.id.selectArea);
        mSelectArea.setOnClickListener(this);
        mSelectUniversity = (RelativeLayout) view.findViewById(R.id.selectUniversity);
        mSelectUniversity.setOnClickListener(this);
        mSelectCollege = (RelativeLayout) view.findViewById(R.id.selectCollege);
        mSelectCollege.setOnClickListener(this);
        mSelectMajor = (RelativeLayout) view.findViewById(R.id.selectMajor);
        mSelectMajor.setOnClickListener(this);
        mSelectSubject = (RelativeLayout) view.findViewById(R.id.selectSubject);
        mSelectSubject.setOnClickListener(this);
        mOverButton = (Button) view.findViewById(R.id.overButton);
        mOverButton.setOnClickListener(this);
        mProvinceName = (TextView) view.findViewById(R.id.provinceName);
        mAreaName = (TextView) view.findViewById(R.id.areaName);
        mUniversityName = (TextView) view.findViewById(R.id.universityName);
        mCollegeName = (TextView) view.findViewById(R.id.collegeName);
        mMajorName = (TextView) view.findViewById(R.id.majorName);
        mSubjectName = (TextView) view.findViewById(R.id.subjectName);
        // Inflated with no parent so it can become the dialog's content view; the cast requires
        // the root of that layout to be a ListView.
        dialogView = (ListView) View.inflate(getActivity(), R.layout.dialog_select, null);
        strings = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_adapter_content, strings);
        dialogView.setAdapter(adapter);
        mBuilder = new AlertDialog.Builder(getActivity());
        // Because the builder holds the same dialogView, the first mBuilder.show() creates a
        // dialog that later steps reuse with new contents.
        mBuilder.setView(dialogView);
        dialogProgress = new ProgressDialog(getActivity());
        dialogProgress.setTitle("正在加载...");
        // The progress dialog cannot be cancelled by the user, so every load closes it when it
        // ends, whether it shows its list or a short message.
        dialogProgress.setCancelable(false);
        // one slot each for province, area, university, college, major and subject
        for (int i = 0; i < 6; i++) {
            ids.add(null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_zhuanshu, container, false);
        assignViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.province:
                // The progress dialog is shown and both lists are cleared on the clicking thread
                // before the worker starts, so the worker appends to empty lists.
                dialogProgress.show();
                strings.clear();
                provinceIds.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The top level needs no parent id, so null is passed; every later
                            // request passes the id its parent step stored in ids.
                            JSONObject jsobj = BaseDataService.getNextInfo("province", null);
                            // Kept even when the code is not 100, so the area step may later parse
                            // a failed response. In that case its lookup for "results" throws and
                            // it shows its JSON toast.
                            provinceAndCityJson = jsobj.toString();
                            int code = jsobj.getInt("code");
                            // Any other code, or a network or JSON exception, leaves the list
                            // empty, shows no list dialog and shows a short message instead.
                            if (code == 100) {
                                JSONArray jsonArray = jsobj.getJSONArray("results");
                                // The id and the name are appended in the same iteration, which
                                // keeps the two lists aligned by position.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject province = jsonArray.getJSONObject(i);
                                    String id = province.getString("provinceId");
                                    provinceIds.add(id);
                                    String name = province.getString("provinceName");
                                    strings.add(name);
                                }
                                // The dialog work is handed to SearchActivity.mHandler rather than
                                // done on this worker thread.
                                SearchActivity.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogProgress.dismiss();
                                        // The notify comes after the worker has finished filling
                                        // strings, so the adapter sees the complete list at once.
                                        adapter.notifyDataSetChanged();
                                        // The dialog is created on first use and afterwards only
                                        // shown again with the refreshed adapter.
                                        if (dialog == null) {
                                            dialog = mBuilder.show();
                                        } else {
                                            dialog.show();
                                        }
                                        // The click listener is replaced on every show, so a pick
                                        // is handled by the step whose list is currently
                                        // displayed.
                                        dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                dialog.dismiss();
                                                mProvinceName.setText(strings.get(position));
                                                // clearAfter runs before ids.set so that it compares
                                                // the pick with the previous id. Example: province P
                                                // was chosen before and P is picked again, so
                                                // nothing is reset; picking Q instead resets the
                                                // city and all later fields.
                                                clearAfter(0, provinceIds.get(position));
                                                ids.set(0, provinceIds.get(position));
                                            }
                                        });
                                    }
                                });
                            } else {
                                // The server's own msg text is passed for display instead of a
                                // fixed message.
                                SearchActivity.requestFailed(dialogProgress, jsobj.getString("msg"));
                            }
                        } catch (NetConnectionException e) {
                            SearchActivity.requestFailed(dialogProgress, "服务器错误");
                            e.printStackTrace();
                        } catch (JSONException e) {
                            SearchActivity.requestFailed(dialogProgress, "Json错误");
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case R.id.selectArea:
                // The field text doubles as the "chosen" flag; after a province pick it holds the
                // picked name, which is matched against provinceName below.
                final String provinceName = mProvinceName.getText().toString();
                // A field still holding its initial prompt text means that step has not been
                // chosen, so the next step is refused with a toast. Choosing a different entry at an
                // earlier step resets the later fields and slots.
                if ("请选择省份".equals(provinceName)) {
                    Toast.makeText(getActivity(), "请先选择省份", Toast.LENGTH_SHORT).show();
                } else {
                    dialogProgress.show();
                    strings.clear();
                    areaIds.clear();
                    try {
                        // No request is made here, so this parsing runs directly on the click
                        // thread. If no province matches the shown name, strings stays empty and
                        // an empty dialog is still shown.
                        JSONArray jsonArray = new JSONObject(provinceAndCityJson).getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject province = jsonArray.getJSONObject(i);
                            String province_name = province.getString("provinceName");
                            if (provinceName.equals(province_name)) {
                                JSONArray cities = province.getJSONArray("cityArray");
                                for (int j = 0; j < cities.length(); j++) {
                                    JSONObject city = cities.getJSONObject(j);
                                    String cityName = city.getString("cityName");
                                    String cityId = city.getString("cityId");
                                    areaIds.add(cityId);
                                    strings.add(cityName);
                                }
                                // Stops at the first province whose name matches; later entries
                                // with the same name are ignored.
                                break;
                            }
                        }
                        // The dialog is shown through the same handler the threaded loaders use,
                        // so all steps display in the same way.
                        SearchActivity.mHandler.post(new Runnable() {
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
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        dialog.dismiss();
                                        mAreaName.setText(strings.get(position));
                                        clearAfter(1, areaIds.get(position));
                                        ids.set(1, areaIds.get(position));
                                    }
                                });
                            }
                        });
                    } catch (JSONException e) {
                        // This step runs on the click thread, so it closes the progress dialog
                        // itself instead of going through requestFailed.
                        dialogProgress.dismiss();
                        Toast.makeText(getActivity(), "Json错误", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.selectUniversity:
                String cityName = mAreaName.getText().toString();
                if ("请选择城市".equals(cityName)) {
                    Toast.makeText(getActivity(), "请先选择城市", Toast.LENGTH_SHORT).show();
                } else {
                    dialogProgress.show();
                    strings.clear();
                    universityIds.clear();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Slot 1 holds the city id stored by the area step; the university
                                // list is fetched for that city.
                                JSONObject jsobj = BaseDataService.getNextInfo("university", ids.get(1));
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject university = jsonArray.getJSONObject(i);
                                        String id = university.getString("universityId");
                                        universityIds.add(id);
                                        String name = university.getString("universityName");
                                        strings.add(name);
                                    }
                                    SearchActivity.mHandler.post(new Runnable() {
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
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialog.dismiss();
                                                    mUniversityName.setText(strings.get(position));
                                                    // A different university resets the college, major
                                                    // and subject fields and clears their ids.
                                                    clearAfter(2, universityIds.get(position));
                                                    ids.set(2, universityIds.get(position));
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    SearchActivity.requestFailed(dialogProgress, jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                SearchActivity.requestFailed(dialogProgress, "服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                SearchActivity.requestFailed(dialogProgress, "Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.selectCollege:
                String universityName = mUniversityName.getText().toString();
                if ("请选择学校".equals(universityName)) {
                    Toast.makeText(getActivity(), "请先选择学校", Toast.LENGTH_SHORT).show();
                } else {
                    dialogProgress.show();
                    strings.clear();
                    collegeIds.clear();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Slot 2 is the university id, so colleges are fetched for the
                                // chosen university.
                                JSONObject jsobj = BaseDataService.getNextInfo("college", ids.get(2));
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject college = jsonArray.getJSONObject(i);
                                        String id = college.getString("collegeId");
                                        collegeIds.add(id);
                                        String name = college.getString("collegeName");
                                        strings.add(name);
                                    }
                                    SearchActivity.mHandler.post(new Runnable() {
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
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialog.dismiss();
                                                    mCollegeName.setText(strings.get(position));
                                                    clearAfter(3, collegeIds.get(position));
                                                    ids.set(3, collegeIds.get(position));
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    SearchActivity.requestFailed(dialogProgress, jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                SearchActivity.requestFailed(dialogProgress, "服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                SearchActivity.requestFailed(dialogProgress, "Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.selectMajor:
                String collegeName = mCollegeName.getText().toString();
                if ("请选择学院".equals(collegeName)) {
                    Toast.makeText(getActivity(), "请先选择学院", Toast.LENGTH_SHORT).show();
                } else {
                    dialogProgress.show();
                    strings.clear();
                    majorIds.clear();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Slot 3 is the college id, so majors are fetched for the chosen
                                // college.
                                JSONObject jsobj = BaseDataService.getNextInfo("major", ids.get(3));
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject major = jsonArray.getJSONObject(i);
                                        // The id kept for a major is its "collegeMajorId" field,
                                        // and that value is later passed on as the parent id for
                                        // subjects and returned as majorId.
                                        String id = major.getString("collegeMajorId");
                                        majorIds.add(id);
                                        String name = major.getString("majorName");
                                        strings.add(name);
                                    }
                                    SearchActivity.mHandler.post(new Runnable() {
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
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialog.dismiss();
                                                    mMajorName.setText(strings.get(position));
                                                    clearAfter(4, majorIds.get(position));
                                                    ids.set(4, majorIds.get(position));
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    SearchActivity.requestFailed(dialogProgress, jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                SearchActivity.requestFailed(dialogProgress, "服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                SearchActivity.requestFailed(dialogProgress, "Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.selectSubject:
                String majorName = mMajorName.getText().toString();
                if ("请选择专业".equals(majorName)) {
                    Toast.makeText(getActivity(), "请先选择专业", Toast.LENGTH_SHORT).show();
                } else {
                    dialogProgress.show();
                    strings.clear();
                    subjectIds.clear();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Slot 4 is the major id stored from "collegeMajorId".
                                JSONObject jsobj = BaseDataService.getNextInfo("subject", ids.get(4));
                                int code = jsobj.getInt("code");
                                if (code == 100) {
                                    JSONArray jsonArray = jsobj.getJSONArray("results");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject subject = jsonArray.getJSONObject(i);
                                        String id = subject.getString("subjectId");
                                        subjectIds.add(id);
                                        String name = subject.getString("subjectName");
                                        strings.add(name);
                                    }
                                    SearchActivity.mHandler.post(new Runnable() {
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
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialog.dismiss();
                                                    mSubjectName.setText(strings.get(position));
                                                    // Subject is the last step, so no later step can be
                                                    // reset and clearAfter is not called.
                                                    ids.set(5, subjectIds.get(position));
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    SearchActivity.requestFailed(dialogProgress, jsobj.getString("msg"));
                                }
                            } catch (NetConnectionException e) {
                                SearchActivity.requestFailed(dialogProgress, "服务器错误");
                                e.printStackTrace();
                            } catch (JSONException e) {
                                SearchActivity.requestFailed(dialogProgress, "Json错误");
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
            case R.id.overButton:
                // Checks all six slots, so a step that was reset after a changed choice blocks the
                // return until it is picked again.
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i) == null) {
                        Toast.makeText(getActivity(), "信息选择不完整", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The six ids travel under these bundle keys, in the same order as the slots.
                bundle.putCharSequence("provinceId", ids.get(0));
                bundle.putCharSequence("areaId", ids.get(1));
                bundle.putCharSequence("universityId", ids.get(2));
                bundle.putCharSequence("collegeId", ids.get(3));
                bundle.putCharSequence("majorId", ids.get(4));
                bundle.putCharSequence("subjectId", ids.get(5));
                intent.putExtras(bundle);
                // The result is set before finish so that the calling activity receives the bundle
                // with result code 1.
                getActivity().setResult(RESULT_CODE, intent);
                getActivity().finish();
                break;
        }
    }

    /** 第 step 步换成了另一项时，其后各步的名字回到提示，id 清空 */
    private void clearAfter(int step, String id) {
        // A repeated pick of the current id returns early and keeps every later choice. If the
        // slot was null, equals is false and the reset runs, although the later steps are then
        // already at their prompts.
        if (id.equals(ids.get(step))) {
            return;
        }
        // Both arrays are indexed like ids. The prompt texts must stay identical to the strings
        // onClick checks, because after a reset a field's prompt text is what makes the next step
        // refuse with its toast.
        TextView[] names = { mProvinceName, mAreaName, mUniversityName, mCollegeName, mMajorName, mSubjectName };
        String[] prompts = { "请选择省份", "请选择城市", "请选择学校", "请选择学院", "请选择专业", "请选择科目" };
        // Starts one past the changed step. Example: step 1 (city) with a new id resets indices 2
        // to 5, which returns university, college, major and subject to their prompts and sets
        // their ids to null.
        for (int i = step + 1; i < ids.size(); i++) {
            names[i].setText(prompts[i]);
            ids.set(i, null);
        }
    }
}
