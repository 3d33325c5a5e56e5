/*
 * Builds the home screen: a ListView whose header holds a month calendar with previous, next and
 * today controls, and whose footer opens more news. onCreateView wires the views, then starts two
 * background requests. One fetches the countdown, answer count and wrong-answer count, stores them
 * in GlobalConstantHolder and posts them to the text views. The other fetches the latest news into
 * five parallel lists that MyAdapter reads by index. Calendar-day clicks, news items and the
 * footer open further screens only for a signed-in user.
 */
package com.landebex.person.kaoyandang.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.activities.HistoryOfExam;
import com.landebex.person.kaoyandang.activities.LatestNews;
import com.landebex.person.kaoyandang.activities.MainActivity;
import com.landebex.person.kaoyandang.activities.MoreNews;
import com.landebex.person.kaoyandang.custom_views.other_calendar_view.MonthDateView;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShouYeFragment extends Fragment implements View.OnClickListener{

    /**
     * Countdown and count views from the fragment layout itself, not from the list header.
     */
    private TextView mDays, mDaJuanShu, mCuoTiShu;
    private MonthDateView mMonthDateView;
    private TextView tv_date, tv_week, tv_today;
    private ImageView mPreMonth, mNextMonth;

    private Calendar currentDate;

    private ListView mListView;

    View headerView;

    /**
     * Five lists for the news rows, where index k of each list belongs to the same item; MyAdapter
     * takes its count from newsIds alone.
     */
    private ArrayList<String> titles;
    private ArrayList<String> dates;
    private ArrayList<String> scanNumbers;
    private ArrayList<String> imgPaths;
    private ArrayList<String> newsIds;

    View footerView;

    private ImageView icon;
    private TextView title;
    private TextView time;
    private TextView people;

    /**
     * Creates fresh news lists, then adds the header and footer before setAdapter is called; on
     * older Android versions header and footer views must be added before the adapter is set.
     */
    private void assignViews(View v) {
        titles = new ArrayList<>();
        dates = new ArrayList<>();
        scanNumbers = new ArrayList<>();
        imgPaths = new ArrayList<>();
        newsIds = new ArrayList<>();

        mListView = (ListView)v.findViewById(R.id.shouye_Scroll);

        headerView = View.inflate(getActivity(), R.layout.shouye_listview_header,null);
        mListView.addHeaderView(headerView);

        footerView = View.inflate(getActivity(), R.layout.news_list_footer,null);
        // Opens the full news list when logged in; otherwise shows the login dialog.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalConstantHolder.ifIsLoginedState) {

                    Intent intent = new Intent(getActivity(), MoreNews.class);
                    startActivity(intent);
                } else {
                    MainActivity.toLoginDialog.show();
                }
            }
        });
        mListView.addFooterView(footerView);

        mDays = (TextView) v.findViewById(R.id.days);
        mDaJuanShu = (TextView) v.findViewById(R.id.daJuanShu);
        mCuoTiShu = (TextView) v.findViewById(R.id.cuoTiShu);

        currentDate = Calendar.getInstance();
        mPreMonth = (ImageView) headerView.findViewById(R.id.iv_left);
        mPreMonth.setOnClickListener(this);
        mNextMonth = (ImageView) headerView.findViewById(R.id.iv_right);
        mNextMonth.setOnClickListener(this);
        tv_date = (TextView) headerView.findViewById(R.id.date_text);
        tv_week = (TextView) headerView.findViewById(R.id.week_text);
        tv_today = (TextView) headerView.findViewById(R.id.tv_today);
        tv_today.setOnClickListener(this);

        mMonthDateView = (MonthDateView) headerView.findViewById(R.id.monthDateView);
        // Gives the calendar view the header's date and week labels.
        mMonthDateView.setTextView(tv_date, tv_week);
        mMonthDateView.setDateClick(new MonthDateView.DateClick() {
            @Override
            public void onClickOnDate() {
                // This check uses a non-empty USER_ID rather than ifIsLoginedState. A selected day
                // of 0 opens nothing.
                if(!TextUtils.isEmpty(GlobalConstantHolder.USER_ID)) {
                    if (mMonthDateView.getmSelDay() != 0) {
                        Intent intent = new Intent(getActivity(), HistoryOfExam.class);
                        // The history screen gets the date label's text, then the selected day,
                        // then the suffix "日历史记录".
                        intent.putExtra("date", tv_date.getText().toString() + mMonthDateView.getmSelDay() + "日历史记录");
                        startActivity(intent);
                    }
                }else{
                    MainActivity.toLoginDialog.show();
                }
            }
        });

        myAdapter = new MyAdapter();
        mListView.setAdapter(myAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (GlobalConstantHolder.ifIsLoginedState) {
                    // Position 0 is the header; the subtraction maps position 1 to newsIds index
                    // 0. The footer, one past the list, opens through its own listener.
                    if (i != 0 && i <= newsIds.size()) {
                        Intent intent = new Intent(getActivity(), LatestNews.class);
                        intent.putExtra("newsId", newsIds.get(i - 1));
                        startActivity(intent);
                    }
                }else{
                    MainActivity.toLoginDialog.show();
                }
            }
        });

    }
    /**
     * assignViews must run before init, because both background requests write into the lists and
     * views it creates.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shouye, container, false);
        assignViews(v);

        init();
        return v;
    }

    private void init() {
        initialShouYe();
        getLatestNews();
    }

    /**
     * A missing user id is sent as an empty string. A response with a code other than 100, or a
     * network or JSON error, leaves the header texts as they are.
     */
    private void initialShouYe() {
        final String userId;
        if (TextUtils.isEmpty(GlobalConstantHolder.USER_ID)) {
            userId = "";
        }else{
            userId = GlobalConstantHolder.USER_ID;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsobj;
                try {
                    jsobj = BaseDataService.getShouYeTitleInfo(userId);
                    if (jsobj.getInt("code") == 100) {
                        GlobalConstantHolder.totalTest = jsobj.getInt("totle");
                        GlobalConstantHolder.wrongNumber = jsobj.getInt("wrongNum");
                        // The countdown is kept as a String; passing an int to TextView.setText
                        // would be read as a string resource id.
                        GlobalConstantHolder.countDown = "" + jsobj.getInt("countDown");

                        // Text views are changed only on the main thread, through
                        // MainActivity.mHandler.
                        MainActivity.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDays.setText(GlobalConstantHolder.countDown);
                                mDaJuanShu.setText("答卷数：" + GlobalConstantHolder.totalTest);
                                mCuoTiShu.setText("错题数：" + GlobalConstantHolder.wrongNumber);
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
     * Fetches news only while newsIds is empty, and appends the rows on the main thread.
     */
    private void getLatestNews() {
        if (newsIds.size() <=0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsobj = BaseDataService.getLatestNews();
                        if (jsobj.getInt("code") == 100) {
                            final JSONArray allNews = jsobj.getJSONArray("results");
                            MainActivity.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Takes at most the first six items. If the response holds
                                    // fewer, each missing index throws a JSONException that is
                                    // caught, so only the items that exist are added.
                                    for (int i=0; i<6; i++) {
                                        JSONObject singleNew;
                                        try {
                                            singleNew = allNews.getJSONObject(i);
                                            // All fields are read before any of the five lists
                                            // grows, so an item with a missing field is skipped
                                            // whole and the lists stay the same length.
                                            String newsId = singleNew.getString("newsId");
                                            String imgPath = Define.BASEADDR +"FileManagerService/img/"+ singleNew.getString("img");
                                            String newsTitle = singleNew.getString("title");
                                            String scanNumber = singleNew.getString("scanNumber");
                                            // Keeps characters 5 through 9 of createDate. A
                                            // shorter string throws
                                            // StringIndexOutOfBoundsException, which this catch
                                            // does not handle.
                                            String date = singleNew.getString("createDate").substring(5, 10);
                                            newsIds.add(newsId);
                                            imgPaths.add(imgPath);
                                            titles.add(newsTitle);
                                            scanNumbers.add(scanNumber);
                                            dates.add(date);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The adapter is notified once, after all items have been
                                    // appended.
                                    myAdapter.notifyDataSetChanged();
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

    /**
     * Handles the calendar header's previous-month, next-month and today controls, each passed on
     * to the MonthDateView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //点击上个月
            case R.id.iv_left:
                mMonthDateView.onLeftClick();
                break;
            //点击下个月
            case R.id.iv_right:
                mMonthDateView.onRightClick();
                break;
            //点击回到今天
            case R.id.tv_today:
                mMonthDateView.setTodayToView();
                break;
        }
    }

    public MyAdapter myAdapter;
    /**
     * Reads the five parallel lists by position. It relies on them all being the same length,
     * which getLatestNews keeps by adding to all five together.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return newsIds.size();
        }

        @Override
        public Object getItem(int i) {
            // No item object is returned; the item click listener reads newsIds directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.news_item_layout,null);
                viewHolder = new ViewHolder();
                viewHolder.newsIcon = (ImageView)convertView.findViewById(R.id.newsIcon);
                viewHolder.newsTitle = (TextView)convertView.findViewById(R.id.newsTitle);
                viewHolder.newsDate = (TextView)convertView.findViewById(R.id.newsTime);
                viewHolder.scanPeople = (TextView)convertView.findViewById(R.id.scanPeople);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // imgPaths already holds the full URL, built when the news was loaded.
            ImageLoader.getInstance().displayImage(imgPaths.get(i), viewHolder.newsIcon, Define.getDisplayImageOptions());
            viewHolder.newsTitle.setText(titles.get(i));
            viewHolder.newsDate.setText(dates.get(i));
            viewHolder.scanPeople.setText(scanNumbers.get(i));

            return convertView;
        }
        class ViewHolder {
            ImageView newsIcon;
            TextView newsTitle;
            TextView newsDate;
            TextView scanPeople;
        }
    }
}
