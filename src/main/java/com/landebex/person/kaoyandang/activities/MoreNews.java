/*
 * Shows a list of news items fetched from BaseDataService.getLatestNews. onCreate inflates the
 * layout, then assignViews shows the progress dialog and builds the five parallel lists and the
 * adapter, and init starts the request on a background thread. Parsed fields are appended to the
 * lists on the UI thread. MyAdapter reads all five lists by the same position, so index i in every
 * list describes one item. Tapping a row opens LatestNews with that row's newsId.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreNews extends Activity {
    public MyAdapter myAdapter;

    private ImageView mLastButton;
    private ListView mAllNews;
    /**
     * These five lists grow together in init, one entry per item in each. getCount uses only the
     * size of newsIds, so every list must stay the same length or getView reads past the end of a
     * shorter one.
     */
    private ArrayList<String> newsIds;
    private ArrayList<String> imgPaths;
    private ArrayList<String> titles;
    private ArrayList<String> scanNumbers;
    private ArrayList<String> dates;

    private ProgressDialog dialogProgress;

    /**
     * Must run after setContentView because it looks views up by id. It also shows the dialog at
     * once, before init starts the request.
     */
    private void assignViews() {
        dialogProgress = new ProgressDialog(this);
        dialogProgress.setTitle("正在加载...");
        // The dialog can't be cancelled, so it stays up until the load finishes or fails.
        dialogProgress.setCancelable(false);
        dialogProgress.show();

        // The lists are created before the adapter is attached because the ListView may call
        // getCount, which reads newsIds, as soon as setAdapter runs.
        dates = new ArrayList<String>();
        scanNumbers = new ArrayList<String>();
        titles = new ArrayList<String>();
        imgPaths = new ArrayList<String>();
        newsIds = new ArrayList<String>();

        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAllNews = (ListView) findViewById(R.id.allNews);
        myAdapter = new MyAdapter();
        mAllNews.setAdapter(myAdapter);
        // The click position indexes newsIds directly, because the adapter builds row i from index
        // i of the lists.
        mAllNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MoreNews.this, LatestNews.class);
                intent.putExtra("newsId", newsIds.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_news);
        assignViews();
        init();
    }

    /**
     * The request runs off the UI thread, and every outcome is posted back with runOnUiThread,
     * since the dialog, the views and the lists behind the adapter are touched only there. All
     * four outcomes (success, a non-100 code, a network error and a JSON error) dismiss the
     * dialog.
     */
    private void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONArray allNews;
                    final JSONObject jsobj = BaseDataService.getLatestNews();
                    // Only code 100 fills the list; any other code leaves it empty and shows the
                    // server's msg.
                    if (jsobj.getInt("code") == 100) {
                        allNews = jsobj.getJSONArray("results");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject singleNew;
                                for (int i = 0; i < allNews.length(); i++) {
                                    // Each item is parsed on its own, so a bad item is skipped and
                                    // the rest still load. All keys are read before any list
                                    // grows, so a missing key keeps the lists in step.
                                    try {
                                        singleNew = allNews.getJSONObject(i);

                                        String newsId = singleNew
                                                .getString("newsId");
                                        // The img value is appended to a fixed base path. For an
                                        // img of "a.png" this gives Define.BASEADDR +
                                        // "FileManagerService/img/a.png".
                                        String imgPath = Define.BASEADDR
                                                + "FileManagerService/img/"
                                                + singleNew.getString("img");
                                        String title = singleNew
                                                .getString("title");
                                        String scanNumber = singleNew
                                                .getString("scanNumber");
                                        // Keeps only the five characters at indexes 5 through 9 of
                                        // createDate.
                                        String date = singleNew
                                                .getString("createDate")
                                                .substring(5, 10);

                                        newsIds.add(newsId);
                                        imgPaths.add(imgPath);
                                        titles.add(title);
                                        scanNumbers.add(scanNumber);
                                        dates.add(date);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The dialog is dismissed and the adapter notified once, after the
                                // whole array is parsed, so the list redraws a single time with
                                // every row.
                                dialogProgress.dismiss();
                                myAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogProgress.dismiss();
                                // optString returns an empty string when msg is absent, so this
                                // shows an empty toast instead of throwing.
                                Toast.makeText(MoreNews.this, jsobj.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (NetConnectionException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogProgress.dismiss();
                            Toast.makeText(MoreNews.this, "服务器错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (JSONException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogProgress.dismiss();
                            Toast.makeText(MoreNews.this, "Json错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Has no data of its own and reads the activity's lists on each call. Rows change only when
     * init appends to the lists and calls notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return newsIds.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in the lists, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, and the click listener uses only the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a new
            // row is inflated.
            if (convertView == null) {
                convertView = View.inflate(MoreNews.this,
                        R.layout.news_item_layout, null);
                viewHolder = new ViewHolder();

                viewHolder.newsIcon = (ImageView) convertView
                        .findViewById(R.id.newsIcon);
                viewHolder.newsTitle = (TextView) convertView
                        .findViewById(R.id.newsTitle);
                viewHolder.newsDate = (TextView) convertView
                        .findViewById(R.id.newsTime);
                viewHolder.scanPeople = (TextView) convertView
                        .findViewById(R.id.scanPeople);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The image URL is set again on every bind, so a recycled row shows the image for its
            // new position rather than the old one.
            ImageLoader.getInstance().displayImage(imgPaths.get(position),
                    viewHolder.newsIcon, Define.getDisplayImageOptions());
            viewHolder.newsTitle.setText(titles.get(position));
            viewHolder.newsDate.setText(dates.get(position));
            viewHolder.scanPeople.setText(scanNumbers.get(position));

            return convertView;
        }

        class ViewHolder {
            ImageView newsIcon;
            TextView newsTitle;
            TextView scanPeople;
            TextView newsDate;
        }
    }
}
