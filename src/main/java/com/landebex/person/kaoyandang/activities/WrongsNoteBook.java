/*
 * Shows the user's wrong-question notebook as a paged list and lets each entry be opened or
 * deleted. assignViews builds a WrongsNoticeList, adds it to the refresher layout and prepares the
 * progress dialog used during deletes. The list fetches each page with BaseDataService.getWrongs
 * for GlobalConstantHolder.USER_ID and binds each row's title and creation date. Tapping a row
 * opens LookWrong for a bought paper or offers Buy otherwise, and the delete icon removes an entry
 * on a background thread before refreshing. The activity is registered in GlobalConstantHolder on
 * create and removed on destroy.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.TheApplication;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.landebex.person.kaoyandang.views.NoticeList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WrongsNoteBook extends Activity implements View.OnClickListener{
    private ImageView mLastButton;
    private ProgressDialog mProgressDialog;

    private LinearLayout mRefresher;//刷新工具
    private NoticeList mNoticeList;//错题列表

    private void assignViews(){
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(this);

        // The list view is created in code and added to the refresher container, filling it in
        // both directions.
        mRefresher = (LinearLayout) findViewById(R.id.refresher);
        mNoticeList = new WrongsNoticeList(this);
        mRefresher.addView(mNoticeList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("删除中..");
        // Not cancelable, so the dialog stays up until one of the delete outcomes dismisses it on
        // the UI thread.
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrongs_notebook);
        assignViews();
        GlobalConstantHolder.allActivities.add(this);
    }

    /**
     * Only the back image is registered with this listener; any other id falls through the switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lastButton:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.removeActivity(this);
    }

    /**
     * 我的错题列表
     */
    private class WrongsNoticeList extends NoticeList{
        /**
         * Filled as rows are bound and emptied at each page fetch; the delete handler only checks
         * whether it is empty.
         */
        private List<String> wrongIds;//错题id列表,按数据源下载下来的顺序

        public WrongsNoticeList(Context context) {
            super(context);
            setArrayName("results");//错题列表
            super.startRefresh();
            wrongIds = new ArrayList<>();
        }

        @Override
        public JSONObject getDataSource(int page) throws NetConnectionException, JSONException {
            // Clearing here means the id list is rebuilt from the rows bound after each page
            // request.
            wrongIds.clear();
            // The page number and page size are sent as strings, with Define.CountEveryPage as the
            // page size.
            return BaseDataService.getWrongs(GlobalConstantHolder.USER_ID, String.valueOf(page),String.valueOf(Define.CountEveryPage));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
            // Positions at or past items.size() skip binding and return convertView as given.
            if (position < items.size()) {
                final Map map = dataArray.get(position);//取此项数据
                ViewHolder viewHolder;
                if (convertView == null) {
                    convertView = View.inflate(WrongsNoteBook.this, R.layout.item_layout_my_collection, null);
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Going through String.valueOf lets both a number and a string parse. A
                        // value of 0 offers the Buy screen with the paper id and title, 1 opens
                        // LookWrong with the wrongId, and any other number does nothing. A
                        // non-numeric or null value throws NumberFormatException.
                        int isBought = Integer.parseInt(""+String.valueOf(map.get("isBought")));
                        if (isBought == 0){
                            new AlertDialog.Builder(WrongsNoteBook.this)
                                    .setMessage("购买后才可查看错题详情，是否去购买？")
                                    .setPositiveButton("去购买", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(WrongsNoteBook.this, Buy.class);
                                            intent.putExtra("paperId", (String) map.get("testPaperId"));
                                            intent.putExtra("paperTitle", (String) map.get("title"));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("放弃",null)
                                    .show();
                        }else if (isBought ==1){
                            String willBeShowed = (String) map.get("wrongId");
                            Intent intent = new Intent(WrongsNoteBook.this, LookWrong.class);
                            intent.putExtra("wrongId", willBeShowed);
                            startActivity(intent);
                        }
                    }
                });

                // Whether a holder is built depends on the tag rather than on convertView being
                // null, so a recycled view keeps the holder made for it first.
                if (convertView.getTag() == null) {
                    viewHolder = new ViewHolder();
                    viewHolder._name = (TextView) convertView.findViewById(R.id.name);
                    viewHolder._delete = (ImageView) convertView.findViewById(R.id.delete);
                    viewHolder._collectedTime = (TextView) convertView.findViewById(R.id.collectedTime);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Every bind appends, so binding the same row again adds its id a second time.
                wrongIds.add((String) map.get("wrongId"));

                viewHolder._name.setText((String)map.get("title"));

                viewHolder._collectedTime.setText((String)map.get("createDate"));

                // The listener is rebound on each bind, so a delete targets the wrongId of the row
                // the view now shows.
                viewHolder._delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProgressDialog.show();
                        // The request runs on a new thread because Android does not allow network
                        // calls on the main thread; each outcome goes back through runOnUiThread
                        // before touching the dialog, the list or a toast.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only a response code of 100 counts as a successful delete
                                    // and triggers the refresh. An empty id list skips the
                                    // request; both failures close the dialog with a message.
                                    if (!wrongIds.isEmpty() && (BaseDataService.deleteWrong((String) map.get("wrongId")).getInt("code") == 100)){
                                        // 从服务器删除成功
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNoticeList.startRefresh();
                                                mProgressDialog.dismiss();
                                                Toast.makeText(TheApplication.getContext(),"删除成功",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressDialog.dismiss();
                                                Toast.makeText(TheApplication.getContext(),"服务器错误",Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                } catch (NetConnectionException e) {
                                    // A network failure and a JSON failure both close the dialog;
                                    // only the toast text differs.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(TheApplication.getContext(),"服务器错误",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mProgressDialog.dismiss();
                                            Toast.makeText(TheApplication.getContext(),"Json错误",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
            }
            return convertView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            startRefresh();
            if (resultCode == 22){
                startRefresh();
            }
        }

        /**
         * Holds the row's name, delete icon and creation-date views, kept as the row's tag.
         */
        class ViewHolder{
            public TextView _name; // 试卷名
            public ImageView _delete;//删除
            public TextView _collectedTime; // 创建时间
        }
    }
}
