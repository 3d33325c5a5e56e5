/*
 * Lists the user's answer history page by page, either for one day or for all days. assignViews
 * turns the title extra into a server date once. The inner list subclass reads that field each
 * time the base list asks for a page, so the date must be set before the list is created and
 * starts refreshing. Each row shows a title, a creation date and the answered and correct counts
 * from the server's map for that row.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.landebex.person.kaoyandang.views.NoticeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题历史。首页日历传来 extra "date"（如 "2026年12月5日历史记录"）时只列那一天，没有时列全部。
 */
public class HistoryOfExam extends Activity {
    private ImageView mLastButton;
    private TextView mActionBarName;
    private LinearLayout mRefresher;
    private NoticeList mNoticeList;

    /**
     * 发给服务器的日期 "yyyy-MM-dd"，空串表示全部日期。
     */
    private String mDate = "";

    private void assignViews() {
        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBarName = (TextView) findViewById(R.id.actionBarName);

        // The same extra is both the visible title and the date source. Without it the layout's
        // default title stays and mDate stays empty.
        String title = getIntent().getStringExtra("date");
        if (!TextUtils.isEmpty(title)) {
            mActionBarName.setText(title);
            // Example: "2026年12月5日历史记录" yields 5 December 2026, which formats to "2026-12-05". The
            // single-letter M and d accept one or two digits, and the output pads them to two.
            try {
                // 只解析开头的 "yyyy年M月d日"，后面的 "历史记录" 不用
                mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(
                        new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).parse(title));
            } catch (ParseException e) {
                // On a parse failure mDate stays empty, so the query covers all dates while the
                // title still shows the extra.
                e.printStackTrace();
            }
        }

        mRefresher = (LinearLayout) findViewById(R.id.refresher);
        // Created only after mDate is set, because its constructor starts the first refresh at
        // once.
        mNoticeList = new HistoryNoticeList(this);
        mRefresher.addView(mNoticeList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_of_exam);
        assignViews();
        GlobalConstantHolder.allActivities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }

    private class HistoryNoticeList extends NoticeList {

        public HistoryNoticeList(Context context) {
            super(context);
            // Names the array key in the server reply that holds the rows.
            setArrayName("results");
            // The first load is triggered from the constructor, which is why the outer mDate must
            // be ready before construction.
            super.startRefresh();
        }

        @Override
        public JSONObject getDataSource(int pagePos)
                throws NetConnectionException, JSONException {
            // Called by the base list for each page it needs. The page position and the page size,
            // Define.CountEveryPage (10), are sent as strings.
            return BaseDataService.getHistory(GlobalConstantHolder.USER_ID, mDate,
                    String.valueOf(pagePos), String.valueOf(Define.CountEveryPage));
        }

        class ViewHolder {
            private TextView title;
            private TextView createDate;
            private TextView count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent,
                LayoutInflater inflater) {
            // Positions at or past items.size() skip binding and return convertView as given.
            if (position < items.size()) {
                ViewHolder viewHolder;
                // View-holder pattern: a new row is inflated and its three text views are cached
                // in the tag. A recycled row reuses the cached holder, so findViewById runs once
                // per row view.
                if (convertView == null) {
                    convertView = View.inflate(HistoryOfExam.this, R.layout.history_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.createDate = (TextView) convertView.findViewById(R.id.createDate);
                    viewHolder.count = (TextView) convertView.findViewById(R.id.count);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // The row map comes from dataArray at the same position. With totle "12" and
                // trueTotle "9", the count line reads "答题数：12  答对：9". A missing key prints as
                // "null".
                Map<String, Object> map = dataArray.get(position);
                viewHolder.title.setText((String) map.get("title"));
                viewHolder.createDate.setText((String) map.get("createDate"));
                // 服务器的键沿用 answerCount.do 的拼法 "totle"/"trueTotle"
                viewHolder.count.setText("答题数：" + map.get("totle") + "  答对：" + map.get("trueTotle"));
            }
            return convertView;
        }
    }
}
