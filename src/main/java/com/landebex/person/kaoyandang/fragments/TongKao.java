/*
 * Lets the user pick a major and then a subject from lists fetched over the network, and returns
 * both chosen ids to the hosting activity. Each pick starts a background thread that calls
 * BaseDataService.getNextInfo and fills the shared name list plus a parallel id list. It then
 * posts to SearchActivity.mHandler to show one reused list dialog, swapping in a click listener
 * for the list just loaded. The subject request needs the chosen major id, and the finish button
 * requires both id slots to be filled before it sets the result and closes the activity.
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

public class TongKao extends Fragment implements View.OnClickListener {

    private RelativeLayout mSelectMajor;
    private RelativeLayout mSelectSubject;
    private TextView mMajorName;
    private TextView mSubjectName;
    private Button mOverButton;
    private ProgressDialog dialogProgress;
    /**
     * Filled in the same loop as strings, so index i here is the id of the name at index i in
     * strings; it is cleared before each major request.
     */
    private List<String> majorIds = new ArrayList<>();
    /**
     * Follows the same parallel-index rule as majorIds, for the subject list.
     */
    private List<String> subjectIds = new ArrayList<>();

    private ListView dialogView;
    AlertDialog.Builder mBuilder;

    /**
     * Backing list of the single adapter; the major and subject requests both clear and refill it,
     * so it holds whichever list was fetched last.
     */
    List<String> strings;
    ArrayAdapter<String>adapter;
    /**
     * Created on the first successful fetch by mBuilder.show() and reused afterwards; it is null
     * until then.
     */
    AlertDialog dialog;

    private List<String> ids = new ArrayList<>();//用于储存选择的id

    /**
     * Passed to setResult when both ids are set; the value 1 is what the calling activity receives
     * as its result code.
     */
    private int RESULT_CODE = 1;

    /**
     * Must run before any click, since onClick relies on the dialog, adapter, progress dialog and
     * the two preset null slots in ids that are made here.
     */
    private void assignViews(View view) {
        mSelectMajor = (RelativeLayout) view.findViewById(R.id.selectMajor);
        mSelectMajor.setOnClickListener(this);
        mSelectSubject= (RelativeLayout) view.findViewById(R.id.selectSubject);
        mSelectSubject.setOnClickListener(this);
        mMajorName= (TextView) view.findViewById(R.id.majorName);
        mSubjectName= (TextView) view.findViewById(R.id.subjectName);
        mOverButton = (Button)view.findViewById(R.id.overButton);
        mOverButton.setOnClickListener(this);
        // The inflated ListView is itself the dialog body, so the layout's root has to be a
        // ListView for this cast to hold.
        dialogView = (ListView) View.inflate(getActivity(), R.layout.dialog_select, null);
        strings = new ArrayList<>();
        adapter = new ArrayAdapter<String>(getActivity(),R.layout.dialog_adapter_content,strings);
        dialogView.setAdapter(adapter);
        mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(dialogView);
        dialogProgress = new ProgressDialog(getActivity());
        dialogProgress.setTitle("正在加载...");
        // Not cancelable, so the user can't dismiss it; only the posted success runnable or
        // SearchActivity.requestFailed closes it.
        dialogProgress.setCancelable(false);

        // slot 0: major id, slot 1: subject id
        for (int i = 0; i < 2; i++) {
            ids.add(null);
        }
    }

    /**
     * Inflates the layout without attaching it to container, since the Fragment framework attaches
     * the returned view itself, then wires the views through assignViews.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tongkao, container, false);
        assignViews(view);
        return view;
    }

    /**
     * Dispatches on view id; the two selector branches do their network work off the UI thread and
     * return at once, while the finish branch runs synchronously.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectMajor:
                // The progress dialog is shown and the lists are cleared on the UI thread before
                // the worker starts, so the old names are gone from the data before new ones
                // arrive.
                dialogProgress.show();
                strings.clear();
                majorIds.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Runs on the worker thread; an empty second argument is used for the
                            // major list, while the subject call below passes the chosen major id.
                            JSONObject jsobj = BaseDataService.getNextInfo("major", "");

                            // Only code 100 fills the list and opens the dialog. Any other code or
                            // an exception dismisses the progress dialog, which is not cancelable,
                            // and shows a short message.
                            if (jsobj.getInt("code") == 100) {
                                JSONArray jsonArray = jsobj.getJSONArray("results");
                                // An empty results array leaves both lists empty, and the dialog
                                // still opens with no rows.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject major = jsonArray.getJSONObject(i);
                                    String id = major.getString("collegeMajorId");
                                    majorIds.add(id);
                                    String name = major.getString("majorName");
                                    strings.add(name);

                                }
                                // View and dialog calls must happen on the UI thread, so they are
                                // posted to the activity's handler rather than run on this worker
                                // thread.
                                SearchActivity.mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialogProgress.dismiss();
                                        adapter.notifyDataSetChanged();
                                        // The builder is shown only once; later requests reshow
                                        // the same dialog, whose ListView reads from the refreshed
                                        // adapter.
                                        if (dialog==null){
                                            dialog = mBuilder.show();
                                        }
                                        else {
                                            dialog.show();
                                        }
                                        // Set on each show, replacing any subject listener, so a
                                        // tap acts on the list just loaded; position indexes
                                        // strings and majorIds alike.
                                        dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                dialog.dismiss();
                                                mMajorName.setText(strings.get(position));//设置名字
                                                // A different major clears the subject, which was
                                                // picked from the earlier major's list.
                                                if (!majorIds.get(position).equals(ids.get(0))) {
                                                    mSubjectName.setText("请选择科目");
                                                    ids.set(1, null);
                                                }
                                                ids.set(0, majorIds.get(position));

                                            }
                                        });

                                    }
                                });
                            } else {
                                // Shows the server's own msg text; requestFailed is handed the
                                // progress dialog so it can close it.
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
            case R.id.selectSubject:
                // Gated on the major label text rather than on ids slot 0; in this code the label
                // is set only in the major dialog's click handler, in the same step that fills
                // slot 0.
                String majorName=mMajorName.getText().toString();
                if("请选择专业".equals(majorName)){
                    Toast.makeText(getActivity(),"请先选择专业",Toast.LENGTH_SHORT).show();
                }
                else{
                    dialogProgress.show();
                    strings.clear();
                    subjectIds.clear();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Passes the chosen major id, so the subjects listed belong to
                                // that major; for example, with ids = [m1, null] the request asks
                                // for the subjects of m1.
                                JSONObject jsobj = BaseDataService.getNextInfo("subject", ids.get(0));

                                if (jsobj.getInt("code") == 100) {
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
                                            if (dialog == null)
                                                dialog = mBuilder.show();
                                            else
                                                dialog.show();
                                            dialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    dialog.dismiss();
                                                    mSubjectName.setText(strings.get(position));
                                                    // Fills slot 1; picking a different major later sets
                                                    // it back to null.
                                                    ids.set(1, subjectIds.get(position));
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
                // Checks every slot; with ids = [m1, null] the loop shows a toast and returns at i
                // = 1, so nothing is sent back to the caller.
                for (int i = 0; i < ids.size(); i++) {
                    if (ids.get(i) == null) {
                        Toast.makeText(getActivity(), "信息选择不完整", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Stored as CharSequence extras under majorId and subjectId, the keys the
                // receiving activity must read.
                bundle.putCharSequence("majorId", ids.get(0));
                bundle.putCharSequence("subjectId", ids.get(1));
                intent.putExtras(bundle);
                getActivity().setResult(RESULT_CODE, intent);
                // Closing the host activity delivers the result set just above to whichever
                // activity started it.
                getActivity().finish();
                break;
            default:
                break;
        }
    }
}
