/*
 * Lists the current user's collected items page by page through a NoticeList subclass, and lets
 * each row be opened or removed. The list's constructor starts the first load, and getDataSource
 * calls BaseDataService.getCollection with GlobalConstantHolder.USER_ID, the page position and
 * Define.CountEveryPage. Tapping a row opens LookCollection with its collectionId. Tapping the
 * delete icon shows a non-cancellable dialog, calls deleteCollection on a background thread and
 * reloads the list on code 100. The activity adds itself to GlobalConstantHolder.allActivities on
 * create and removes itself on destroy.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class MyCollection extends Activity implements View.OnClickListener {

	// 所有控件
	private ImageView mLastButton; // 返回按钮
	private LinearLayout mRefresher;
	private ProgressDialog mProgressDialog;

	private NoticeList mNoticeList;

	/**
	 * Must run after setContentView because it looks views up by id.
	 */
	private void assignViews() {
		mLastButton = (ImageView) findViewById(R.id.lastButton);
		// 添加点击事件
		mLastButton.setOnClickListener(this);

		// 创建一个ListView
		mRefresher = (LinearLayout) findViewById(R.id.refresher);
		// Creating the list starts its first load, because its constructor calls startRefresh.
		mNoticeList = new MyCollectionNoticeList(this);
		mRefresher.addView(mNoticeList, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// One dialog is reused for every delete. The delete handler shows it, and each outcome of
		// the request dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("删除中..");
		mProgressDialog.setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		assignViews();
		// Pairs with removeActivity in onDestroy, so the activity stays in the shared list only
		// while it is alive.
		GlobalConstantHolder.allActivities.add(this);
	}

	@Override
	public void onClick(View v) { // 事件统一处理
		switch (v.getId()) { // 根据ID判断点击事件
		case R.id.lastButton: // 返回按钮
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.removeActivity(this);
	}

	private class MyCollectionNoticeList extends NoticeList {
		// 收藏Id集合
		private List<String> collectionIds;

		public MyCollectionNoticeList(Context context) {
			super(context);
			setArrayName("results");
			super.startRefresh();
			collectionIds = new ArrayList<String>();
		}

		@Override
		public JSONObject getDataSource(int pagePos)
				throws NetConnectionException, JSONException {
			// Clearing here ties the id list to the current load, so ids from earlier pages or
			// earlier loads are dropped before new rows are bound.
			collectionIds.clear();
			return BaseDataService.getCollection(
					GlobalConstantHolder.USER_ID, String.valueOf(pagePos),
					String.valueOf(Define.CountEveryPage));
		}

		class ViewHolder {
			public TextView _name;
			public ImageView _delete;
			public TextView _collectedTime;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent, LayoutInflater inflater) {
			// Only positions below items.size() are bound. Any other position returns convertView
			// unchanged.
			if (position < items.size()) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = View.inflate(MyCollection.this,
							R.layout.item_layout_my_collection, null);
				}
				// The row's map is captured by both click listeners. Because the listeners are set
				// again on every bind, a recycled row acts on the item now at this position.
				Map<String, Object> map = dataArray.get(position);
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String willBeShowed = (String) map.get("collectionId");
						Intent intent = new Intent(MyCollection.this,
								LookCollection.class);
						intent.putExtra("collectionId", willBeShowed);
						startActivity(intent);
					}
				});
				// The tag is checked rather than convertView, so a recycled row reuses its holder
				// and a freshly inflated row gets a new one.
				if (convertView.getTag() == null) {
					viewHolder = new ViewHolder();
					viewHolder._name = (TextView) convertView
							.findViewById(R.id.name);
					viewHolder._delete = (ImageView) convertView
							.findViewById(R.id.delete);
					viewHolder._collectedTime = (TextView) convertView
							.findViewById(R.id.collectedTime);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// Runs on every bind, so a row drawn again after scrolling adds its id once more.
				collectionIds.add((String) map.get("collectionId"));

				viewHolder._name.setText((String) map.get("title"));
				viewHolder._collectedTime.setText((String) map.get("createDate"));

				// The id sent to deleteCollection comes from the captured map, not from
				// collectionIds.
				viewHolder._delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mProgressDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// An empty id list means nothing to delete, so the dialog
									// closes with no request sent.
									if (!collectionIds.isEmpty()) {
										final JSONObject jsobj = BaseDataService
												.deleteCollection((String) map
														.get("collectionId"));
										// On success the list is reloaded on the UI thread. The
										// reload also clears collectionIds through getDataSource.
										if (jsobj.getInt("code") == 100) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mNoticeList
															.startRefresh();
													mProgressDialog.dismiss();
													Toast.makeText(
															TheApplication
																	.getContext(),
															"取消收藏成功",
															Toast.LENGTH_SHORT)
															.show();
												}
											});
										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mProgressDialog.dismiss();
													Toast.makeText(TheApplication.getContext(), jsobj.optString("msg"), Toast.LENGTH_SHORT).show();
												}
											});
										}
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mProgressDialog.dismiss();
											}
										});
									}
								} catch (NetConnectionException e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mProgressDialog.dismiss();
											Toast.makeText(TheApplication.getContext(), "服务器错误", Toast.LENGTH_SHORT).show();
										}
									});
									e.printStackTrace();
								} catch (JSONException e) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mProgressDialog.dismiss();
											Toast.makeText(TheApplication.getContext(), "Json错误", Toast.LENGTH_SHORT).show();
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
