/*
 * Shows the user's messages as a paged NoticeList filled from BaseDataService.getAllMessages.
 * assignViews clears the shared static lists in MessagesFrame and then builds the list, whose
 * constructor starts the first load. Each page that returns code 100 also appends its fields to
 * MessagesFrame.titles. Tapping a row opens JPushMessageShow for a result with request code 100,
 * and any result with that code reloads the list.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.data.MessagesFrame;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;
import com.landebex.person.kaoyandang.views.NoticeList;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessages extends Activity {
	private ImageView mLastButton; // 返回
	private LinearLayout mRefresher; // 另一个包含listview的布局
	private NoticeList mNoticeList; // listview
	private ProgressDialog mProgressDialog;

	private void assignViews() {
		// The MessagesFrame lists are static and outlive this activity. Clearing them here means
		// each opening starts from empty before the first fetch appends to them.
		MessagesFrame.ids.clear();
		MessagesFrame.titles.clear();
		MessagesFrame.contents.clear();

		mLastButton = (ImageView) findViewById(R.id.lastButton);
		mLastButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mRefresher = (LinearLayout) findViewById(R.id.refresher);
		mNoticeList = new MyNoticeList(this);

		mRefresher.addView(mNoticeList, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		assignViews();
		GlobalConstantHolder.allActivities.add(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 100, the one used when a message is opened, triggers a reload. The
		// result code and the data are not read.
		if (requestCode == 100) {
			mNoticeList.startRefresh();// 再次加载
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the add in onCreate.
		GlobalConstantHolder.allActivities.remove(this);
	}

	private class MyNoticeList extends NoticeList {
		public MyNoticeList(Context context) {
			super(context);
			setArrayName("results");// 返回的json里消息列表的键名
			// Called after setArrayName, so the first load already uses the "results" key.
			super.startRefresh();
		}

		class ViewHolder {
			private TextView messageTitle; // 消息标题
			private TextView date; // 消息发送时间
			private TextView simpleContent; // 消息内容预览
		}

		@Override
		public JSONObject getDataSource(int pagePos)
				throws NetConnectionException, JSONException {
			// Unlike the other lists, this call passes the page position and page size as ints.
			JSONObject jsobj = BaseDataService.getAllMessages(pagePos,
					Define.CountEveryPage);

			if (jsobj.getInt("code") == 100) // 如果数据返回正确
			{
				JSONArray jsonArray = jsobj.getJSONArray("results"); // 把json的消息键转化为jsonArray
				// 遍历这些消息的键，放入适当的集合中
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject single = jsonArray.getJSONObject(i);
					String messageTitle = single.getString("title");
					MessagesFrame.titles.add(messageTitle);
					String messageContent = single.getString("content");
					MessagesFrame.titles.add(messageContent);
					String date = single.getString("createDate");
					MessagesFrame.titles.add(date);
				}
			}
			// The response is returned whatever its code, so NoticeList receives the raw response
			// even when the code is not 100.
			return jsobj;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent, LayoutInflater inflater) {
			if (position < items.size()) { // 已加载成功的才进行填充
				// The fields are read once per bind and captured by the click listener, so the
				// opened screen gets this row's title and content.
				Map<String, Object> item = dataArray.get(position);
				String messageTitle = (String) item.get("title");
				String messageContent = (String) item.get("content");

				String date = (String) item.get("createDate");
				ViewHolder viewHolder;

				if (convertView == null) {
					convertView = View
							.inflate(MyMessages.this, R.layout.message_item,
									null);
				}
				convertView.setOnClickListener(new OnClickListener() { // 条目添加点击事件

							@Override
							public void onClick(View v) {
								// 点击条目后把条目中的信息传递到展示页
								Intent intent = new Intent(
										MyMessages.this,
										JPushMessageShow.class);
								Bundle bundle = new Bundle();
								bundle.putString("title", messageTitle);
								bundle.putString("content", messageContent);
								intent.putExtras(bundle);
								// Adds a boolean list=true alongside the title and content bundle.
								intent.putExtra("list", true);
								// Request code 100 matches the check in onActivityResult, which
								// reloads the list when the message screen returns.
								startActivityForResult(intent, 100);
							}
						});

				if (convertView.getTag() == null) {
					viewHolder = new ViewHolder();
					viewHolder.messageTitle = (TextView) convertView
							.findViewById(R.id.message_title);
					viewHolder.date = (TextView) convertView
							.findViewById(R.id.date);
					viewHolder.simpleContent = (TextView) convertView
							.findViewById(R.id.simpleContent);

					/* 把holder设置成convertView的tag，这样它可以避免你不断的去填充item */
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.messageTitle.setText(messageTitle);
				viewHolder.date.setText(date);
				viewHolder.simpleContent.setText(messageContent);

			}
			return convertView;
		}
	}
}
