/*
 * Shows a paged list of exam papers and lets a logged-in user start a paper or open the purchase
 * screen for it. The inner NoticeList subclass fetches each page from
 * BaseDataService.getAllPapers. For each paper it appends the id, the title and, when logged in,
 * the bought flag to three static lists: ExamFrame.allPaperIds, listPaperTitles and
 * ExamFrame.listIsBought. These lists are reset when page 1 loads, so one index points to the same
 * paper in all three. Row buttons find their paper's index through the row map kept in their tag,
 * then read the lists at that index to build the Intent. onCreateView also shows a one-time dialog
 * for a free ticket.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.activities.Buy;
import com.landebex.person.kaoyandang.activities.ExamActivity;
import com.landebex.person.kaoyandang.activities.LookAllTickets;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.landebex.person.kaoyandang.views.NoticeList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiJuanTiKuFragment extends Fragment implements View.OnClickListener {

    /**
     * Container from the fragment layout that hosts the notice list, which fills it in both
     * directions.
     */
    private LinearLayout refresher;
    /**
     * Static so other classes can reach the list and the Activity context; both are replaced each
     * time the view is created.
     */
    public static NoticeList mNoticeList;
    public static Context sContext;
    /**
     * Paper titles in load order, kept parallel to ExamFrame.allPaperIds and
     * ExamFrame.listIsBought.
     */
    public static List<String> listPaperTitles;

    /**
     * Resets the shared lists and sets sContext before the list is built, because the list's
     * constructor starts a refresh and its click handler uses sContext.
     */
    private void assignViews(View v) {
        ExamFrame.listIsBought.clear();
        listPaperTitles = new ArrayList<>();
        ExamFrame.allPaperIds = new ArrayList<>();

        sContext = getActivity();
        refresher = (LinearLayout) v.findViewById(R.id.refresher);
        mNoticeList = new ShiJuanTiKuNoticeList(sContext);
        refresher.addView(mNoticeList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shijuantiku, container, false);

        assignViews(v);

        // A non-empty freeAdmissionSubjectName means a ticket was granted; the dismiss listener
        // clears it, so the dialog appears once per grant whichever button closes it.
        if (!TextUtils.isEmpty(GlobalConstantHolder.freeAdmissionSubjectName)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("恭喜你获得了一张" + GlobalConstantHolder.freeAdmissionSubjectName + "兑换券")
                    .setPositiveButton("去仓库看看", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(), LookAllTickets.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("我知道了", null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            GlobalConstantHolder.freeAdmissionSubjectName = null;
                        }
                    })
                    .show();
        }

        return v;
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When logged in, rebuilds the two global lists of majors and subjects from a background
     * fetch. The lists are cleared at once on the calling thread, and the new entries are added
     * later on the main thread.
     */
    private void init() {
        if (GlobalConstantHolder.ifIsLoginedState) {
            GlobalConstantHolder.allMajorNames.clear();
            GlobalConstantHolder.allSubjectNames.clear();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsobj;
                    try {
                        jsobj = BaseDataService.getAllMajors(GlobalConstantHolder.USER_ID);
                        // Only a response whose code is 100 is used; any other code leaves the two
                        // lists empty.
                        if (jsobj.getInt("code") == 100) {
                            final JSONArray majors = jsobj.getJSONArray("results");
                            // The lists are filled inside a Runnable posted to
                            // MainActivity.mHandler, so all appends happen on that handler's
                            // thread.
                            MainActivity.mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Index 0 of both lists is a catch-all entry: the major "所有科目"
                                    // paired with a single subject map whose name and id are null.
                                    // With this entry, major k in allMajorNames lines up with the
                                    // subject list at index k in allSubjectNames.
                                    Map<String, String> catchAllNameMap = new HashMap<String, String>();
                                    catchAllNameMap.put("major", "所有科目");
                                    GlobalConstantHolder.allMajorNames.add(catchAllNameMap);

                                    List<Map<String, String>> catchAllSubjects = new ArrayList<>();
                                    Map<String, String> catchAllSubjectMap = new HashMap<String, String>();
                                    catchAllSubjectMap.put("subject", null);
                                    catchAllSubjectMap.put("id", null);
                                    catchAllSubjects.add(catchAllSubjectMap);
                                    GlobalConstantHolder.allSubjectNames.add(catchAllSubjects);

                                    for (int i = 0; i < majors.length(); i++) {
                                        JSONArray subjects;
                                        JSONObject major;
                                        try {
                                            // The subject array and the major name are read before
                                            // anything is added, so a major that is missing either
                                            // one is skipped in both lists.
                                            major = majors.getJSONObject(i);
                                            subjects = major.getJSONArray("subjectArr");
                                            String majorName = major.getString("majorName");
                                            Map<String, String> nameMap = new HashMap<String, String>();
                                            nameMap.put("major", majorName);
                                            GlobalConstantHolder.allMajorNames.add(nameMap);
                                            List<Map<String, String>> lm = new ArrayList<>();
                                            for (int j = 0; j < subjects.length(); j++) {
                                                JSONObject subject = subjects.getJSONObject(j);
                                                String subName = subject.getString("subjectName");
                                                String id = subject.getString("subjectId");
                                                Map<String, String> ms = new HashMap<String, String>();
                                                ms.put("subject", subName);
                                                ms.put("id", id);
                                                lm.add(ms);
                                            }
                                            GlobalConstantHolder.allSubjectNames.add(lm);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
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
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reloads the list through NoticeList.startRefresh.
     */
    private void updateShownPaper() {
        mNoticeList.startRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only reads the clicked view's id; the row buttons are handled by the list's own onClick.
     */
    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Maps each row of the NoticeList to a paper, using the "results" array of every page
     * response.
     */
    private class ShiJuanTiKuNoticeList extends NoticeList {
        private List<Integer> realPositions;

        public ShiJuanTiKuNoticeList(Context context) {
            super(context);
            setArrayName("results");
            super.startRefresh();
            realPositions = new ArrayList<>();
        }
        @Override
        public JSONObject getDataSource(int page) throws NetConnectionException, JSONException {
            JSONObject jsobj;
            int pageSize = Define.CountEveryPage;
            // A refresh loads again from page 1, so the parallel lists start again with it.
            if (page == 1) {
                ExamFrame.listIsBought.clear();
                listPaperTitles.clear();
                ExamFrame.allPaperIds.clear();
            }
            // With no user id, the request is sent with an empty string instead.
            if (!TextUtils.isEmpty(GlobalConstantHolder.USER_ID)){
                jsobj = BaseDataService.getAllPapers(GlobalConstantHolder.USER_ID, page, pageSize);
            }else{
                jsobj = BaseDataService.getAllPapers("", page, pageSize);
            }
            JSONArray jsonArray = jsobj.getJSONArray("results");
            // Appends one entry per paper, so the lists grow with each page. For example, if page
            // 1 returned 10 papers, the first paper of page 2 lands at index 10 in each list.
            for (int i=0; i<jsonArray.length(); i++) {
            	realPositions.add(i);
                JSONObject object = jsonArray.getJSONObject(i);
                String paperId = object.getString("paperId");

                ExamFrame.allPaperIds.add(paperId);

                String paperTitle = object.getString("title");
                listPaperTitles.add(paperTitle);
                // The bought flag is stored only when logged in, so while logged out listIsBought
                // stays empty. An isBought of 1 maps to true and any other value to false.
                if (GlobalConstantHolder.ifIsLoginedState) {
                    boolean z = object.getInt("isBought") == 1 ? true : false;
                    ExamFrame.listIsBought.add(z);
                }
            }
            return jsobj;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        	// A position beyond the loaded items returns convertView unchanged.
        	if (position < items.size()) {
	            ViewHolder viewHolder;
	            // Views are inflated and looked up only once per recycled row; both buttons get
	            // this list as their click listener at that point.
	            if (convertView == null) {
	                convertView = inflater.inflate(R.layout.item_tiku_list, parent, false);
	                viewHolder = new ViewHolder();
	                viewHolder.icon = (ImageView)convertView.findViewById(R.id.ti_icon);
	                viewHolder.name = (TextView)convertView.findViewById(R.id.ti_name);
	                viewHolder.free = (Button)convertView.findViewById(R.id.ti_free);
	                viewHolder.free.setOnClickListener(this);
	                viewHolder.buy = (Button)convertView.findViewById(R.id.toBuy);
	                viewHolder.buy.setOnClickListener(this);
	                
	                convertView.setTag(viewHolder);
	            } else {
	            	viewHolder = (ViewHolder) convertView.getTag();
	            }
	
	            Map map = items.get(position);
	            // Each button carries the row's map, so onClick can find the paper even after the
	            // row view has been reused for another position.
	            viewHolder.free.setTag(map);
	            viewHolder.buy.setTag(map);
	            
	            // The icon URL is the server base, then "FileManagerService/img/", then the item's
	            // img field.
	            ImageLoader.getInstance().displayImage(Define.BASEADDR +"FileManagerService/img/"+ map.get("img"), viewHolder.icon, Define.getDisplayImageOptions());
	            viewHolder.name.setText(map.get("title").toString());
	            // Buy visibility is set only when bought flags exist: the Buy button is hidden for
	            // bought papers and shown for the rest. With no flags, as while logged out, the
	            // button keeps whatever visibility its layout or recycled view had.
	            if (ExamFrame.listIsBought.size() > 0) {
		            if (ExamFrame.listIsBought.get(position)) {
		                viewHolder.buy.setVisibility(View.GONE);
		            } else {
		                viewHolder.buy.setVisibility(View.VISIBLE);
		            }
	            }
        	}
            
            return convertView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            startRefresh();
            if (resultCode == 22) {
                startRefresh();
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ti_free:
                    if(GlobalConstantHolder.ifIsLoginedState) {
                    	int a;
                        Intent intent = new Intent(sContext, ExamActivity.class);
                        Map tagMap = (Map) view.getTag();
                        // indexOf matches by equals, so the first map in dataArray with equal
                        // contents gives the index used in the three parallel lists.
                        a = dataArray.indexOf(tagMap);
                        intent.putExtra("paperId", ExamFrame.allPaperIds.get(a));
                        // The exam screen receives the paper id, its bought flag and its title.
                        intent.putExtra("isBought",ExamFrame.listIsBought.get(a));
                        intent.putExtra("paperTitle", listPaperTitles.get(a));
                        sContext.startActivity(intent);
                    }else{
                        MainActivity.toLoginDialog.show();
                    }
                    break;

                case R.id.toBuy:
                    // Opens Buy through the hosting Activity with request code 1, passing the
                    // paper id and title.
                    if(GlobalConstantHolder.ifIsLoginedState) {
                    	int a;
                        Intent intent = new Intent(sContext, Buy.class);
                        Map tagMap = (Map) view.getTag();
                        a = dataArray.indexOf(tagMap);
                        intent.putExtra("paperId",ExamFrame.allPaperIds.get(a));
                        intent.putExtra("paperTitle", listPaperTitles.get(a));
                        ((Activity)sContext).startActivityForResult(intent, 1);
                    }else{
                        MainActivity.toLoginDialog.show();
                    }
                    break;
            }
        }
        /**
         * Holds one row's views, stored as the row view's tag.
         */
        class ViewHolder {
            public ImageView icon;
            public TextView name;
            public Button free;
            public Button buy;
        }
    }
}
