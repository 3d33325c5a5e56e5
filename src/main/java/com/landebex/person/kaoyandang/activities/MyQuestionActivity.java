/*
 * Lists the papers held by the current user, paged through a NoticeList subclass and narrowed by
 * filters chosen in SearchActivity. The search button opens SearchActivity for a result. When it
 * returns with resultCode 1, the filter fields are updated and the list reloads, and getDataSource
 * reads those fields on every fetch. Tapping a row opens ExamActivity with the paper's id and
 * isBought set to true.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestionActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Request code for SearchActivity, checked again in onActivityResult.
	 */
	private static final int GET_SEARCH = 0;
	// 所有控件
	protected ImageView mLastButton; // 返回按钮
	private ImageView mSearcher; // 搜索题库按钮
	private LinearLayout mRefresher;
	private NoticeList mNoticeList;

	// 保存过滤条件
	private String provinceId = "";// 省份Id
	/**
	 * Every filter starts as an empty string, so the first load sends empty filter values.
	 */
	private String areaId = "";// 地区Id
	private String universityId = "";// 学校Id
	private String collegeId = "";// 学院Id
	private String majorId = "";// 专业Id
	private String subjectId = "";// 科目Id

	private void assignViews() {
		mLastButton = (ImageView) findViewById(R.id.lastButton);
		// 添加点击事件
		mLastButton.setOnClickListener(this);

		mSearcher = (ImageView) findViewById(R.id.search);
		mSearcher.setOnClickListener(this);

		// 创建一个ListView
		mRefresher = (LinearLayout) findViewById(R.id.refresher);
		mNoticeList = new MyQuestionList(this);
		mRefresher.addView(mNoticeList, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question_bank);
		assignViews();
		GlobalConstantHolder.allActivities.add(this);
		// startRefresh runs here and also in MyQuestionList's constructor.
		mNoticeList.startRefresh();
	}

	@Override
	public void onClick(View v) {

		// 事件统一处理
		switch (v.getId()) { // 根据ID判断点击事件
		case R.id.lastButton: // 返回按钮
			finish();
			break;
		case R.id.search: // 搜索按钮
			Intent intent = new Intent(MyQuestionActivity.this,
					SearchActivity.class);
			startActivityForResult(intent, GET_SEARCH);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the search screen with resultCode 1 changes the filters. Any other
		// result keeps the previous ones. This branch needs data and its extras to be non-null.
		if (requestCode == GET_SEARCH && resultCode == 1) {
			// 得到过滤条件
			if (data.getExtras().getString("provinceId") != null) {
				provinceId = data.getExtras().getString("provinceId");
			} else {
				provinceId = "";
			}
			if (data.getExtras().getString("areaId") != null) {
				areaId = data.getExtras().getString("areaId");
			} else {
				areaId = "";
			}
			if (data.getExtras().getString("universityId") != null) {
				universityId = data.getExtras().getString("universityId");
			} else {
				universityId = "";
			}
			if (data.getExtras().getString("collegeId") != null) {
				collegeId = data.getExtras().getString("collegeId");
			} else {
				collegeId = "";
			}
			// majorId and subjectId are taken exactly as returned, with no fallback to an empty
			// string.
			majorId = data.getExtras().getString("majorId");
			subjectId = data.getExtras().getString("subjectId");

			// Reloading makes getDataSource read the new filter fields.
			mNoticeList.startRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
	}

	private class MyQuestionList extends NoticeList {
		public MyQuestionList(Context context) {
			super(context);
			setArrayName("results");
			super.startRefresh();
		}

		@Override
		public JSONObject getDataSource(int pagePos)
				throws NetConnectionException, JSONException {
			// The page position and page size are sent as strings. The filter fields are read when
			// this runs, so a fetch uses whatever filters were last set.
			return BaseDataService.getMyQuestions(
					GlobalConstantHolder.USER_ID, String.valueOf(pagePos),
					String.valueOf(Define.CountEveryPage), areaId, universityId,
					collegeId, majorId, subjectId);
		}

		public class ViewHolder {
			public ImageView _paperIcon;
			public TextView _paperTitle;
			public TextView _paperTime;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent, LayoutInflater inflater) {
			if (position < items.size()) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(MyQuestionActivity.this,
							R.layout.questions_list_item, null);
				}
				// The row's map is captured by the click listener. Because the listener is set
				// again on every bind, a recycled row opens the paper now at this position.
				Map<String, Object> map = dataArray
						.get(position);
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String paperId = (String) map.get("paperId");
						Intent intent = new Intent(MyQuestionActivity.this,
								ExamActivity.class);
						intent.putExtra("paperId", paperId);
						intent.putExtra("isBought", true);
						startActivity(intent);
					}
				});
				// The tag is checked rather than convertView, so a recycled row reuses its holder.
				if (convertView.getTag() == null) {
					viewHolder = new ViewHolder();
					viewHolder._paperIcon = (ImageView) convertView
							.findViewById(R.id.paperIcon);
					viewHolder._paperTitle = (TextView) convertView
							.findViewById(R.id.paperTitle);
					viewHolder._paperTime = (TextView) convertView
							.findViewById(R.id.paperTime);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// The paper image is loaded from the GraduateService/img/ path plus the item's img
				// value, and the URL is set again on every bind.
				ImageLoader.getInstance().displayImage(
						Define.BASEADDR + "GraduateService/img/"
								+ map.get("img"), viewHolder._paperIcon,
						Define.getDisplayImageOptions());

				viewHolder._paperTitle.setText(map.get("title").toString());
				// The end date is shown after a fixed label.
				viewHolder._paperTime.setText("有效期至 "
						+ map.get("endDate").toString());
			}
			return convertView;
		}

		/**
		 * Calls startRefresh for every result, and a second time when resultCode is 22.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			startRefresh();
			if (resultCode == 22) {
				startRefresh();
			}
		}

	}

}
