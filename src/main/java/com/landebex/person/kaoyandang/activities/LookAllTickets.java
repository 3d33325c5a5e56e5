/*
 * Lists the current user's tickets from the server, with usable ones first and unusable ones
 * greyed out after them. init starts a worker thread that calls BaseDataService.lookAllTickets and
 * splits the results by their "state" value into two groups. It then posts a UI task that appends
 * both groups to the parallel lists mState and datas and notifies MyBaseAdapter. The adapter reads
 * both lists at the same position, so they must grow together, and only on the UI thread that the
 * ListView reads from.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.JsonUtils;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看所有专属券
 */
public class LookAllTickets extends Activity {

	/**
	 * Display strings for each row, at the same index as that row's state in mState.
	 */
	private List<Map<String, String>> datas;
	private ListView mListView;
	/** 专属券的状态 0 表示不可用 1 表示可用*/
	private List<Integer> mState;
	/** 返回键 */
	private ImageView mLastButton;
	
	private MyBaseAdapter mMyBaseAdapter;
	private SimpleAdapter mSimpleAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tickets);
		GlobalConstantHolder.allActivities.add(this);
		init();
	}

	private void init() {
		// Created before the adapter is attached, so getCount returns 0 while the request is in
		// flight.
		mState = new ArrayList<Integer>();
		
		/** 实例化返回图片按钮 */
		mLastButton = (ImageView) findViewById(R.id.lastButton);
		/** 给返回图片按钮加监听器 */
		mLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		datas = new ArrayList<Map<String, String>>();
		mListView = (ListView) findViewById(R.id.listTickets);
		mMyBaseAdapter = new MyBaseAdapter();
		// The adapter starts empty and only refreshes when the UI task below calls
		// notifyDataSetChanged.
		mListView.setAdapter(mMyBaseAdapter);
		
		/** 
		 * 从服务器获取专属券信息 
		 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsobj;
				try {
					jsobj = BaseDataService.lookAllTickets(GlobalConstantHolder.USER_ID);
					// 解析服务器返回的data数据
					int code = jsobj.getInt("code");
					// 服务器返回数据无误
					if (code == 100) {
						// Only code 100 fills the list; any other code leaves it empty and shows
						// nothing.
						final JSONArray jsonArray = jsobj
								.getJSONArray("results");
						List listAllTickets = JsonUtils.parseJsonArray(jsonArray);
						
						/** 可以使用的专属券的状态组 */
						final List<Integer> canBeUsedes = new ArrayList<Integer>();
						/** 不可以使用的专属券的状态组 */
						final List<Integer> notBeUsedes = new ArrayList<Integer>();
						
						/** 可以使用的专属券组 */
						final List<Map<String, String>> canBeUsedContentes = new ArrayList<Map<String, String>>();
						/** 不可以使用的专属券组*/
						final List<Map<String, String>> notBeUsedContentes = new ArrayList<Map<String, String>>();

						// Each ticket's "state" arrives as a string, for example "1", and is
						// parsed to an int; a state other than 0 or 1 is dropped from both groups
						// and never shown.
						for(int i = 0; i < listAllTickets.size(); i ++) {
							Map map = (Map) listAllTickets.get(i);
							int flag = Integer.parseInt((String) map.get("state"));
							
							Map<String, String> stringMap = new HashMap<String, String>();
							// Builds the text shown in the row: for example, ticketNum "3" becomes
							// "3张", and each date gets its fixed label prefix.
							stringMap.put("ticketName", map.get("ticketName") + ": ");
							stringMap.put("ticketNumber", map.get("ticketNum") + "张");
							stringMap.put("startDate", "获得时间" + map.get("startDate"));
							stringMap.put("endDate", "有效期至" + map.get("endDate"));
							
							// Each group keeps a state list and a content list of equal length, so
							// index i in one matches index i in the other.
							if(flag == 0) {
								notBeUsedes.add(flag);
								notBeUsedContentes.add(stringMap);
							} else if(flag == 1) {
								canBeUsedes.add(flag);
								canBeUsedContentes.add(stringMap);
							}
							
						}
						// Example: states [0, 1, 1] in server order become mState [1, 1, 0], with
						// datas reordered the same way as second, third, first.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								/** 先让可用的排在前面，不可用的排在后面 */
								for(int i = 0; i < canBeUsedes.size(); i ++) {
									mState.add(canBeUsedes.get(i));
									datas.add(canBeUsedContentes.get(i));
								}
								for(int i = 0; i < notBeUsedes.size(); i ++) {
									mState.add(notBeUsedes.get(i));
									datas.add(notBeUsedContentes.get(i));
								}
								/** 给listview填充数据 */
								mMyBaseAdapter.notifyDataSetChanged();
							}
						});
					}
				} catch (NetConnectionException e) {
					// Network and JSON failures only show a toast; the list stays empty.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LookAllTickets.this, "服务器错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} catch (JSONException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LookAllTickets.this, "Json错误", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				} 
			}
		}).start();
		
		
	}

	/**
	 * Row count comes from mState and row text from datas at the same position; getItem returns
	 * null, so row data is only reachable through these two lists.
	 */
	class MyBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mState.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			MyViewHolder myViewHolder;
			// A new row inflates the layout and builds its holder once; a recycled row reuses the
			// holder stored in its tag.
			if (convertView == null) {
				convertView = View.inflate(LookAllTickets.this,
						R.layout.ticket_list_item, null);
				myViewHolder = new MyViewHolder();
				myViewHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				myViewHolder.number = (TextView) convertView
						.findViewById(R.id.number);
				myViewHolder.endDate = (TextView) convertView
						.findViewById(R.id.endDate);
				myViewHolder.startDate = (TextView) convertView
						.findViewById(R.id.startDate);
				
				myViewHolder.showIsOver = (TextView) convertView
						.findViewById(R.id.showIsOver);
				convertView.setTag(myViewHolder);
			} else {
				myViewHolder = (MyViewHolder) convertView.getTag();
			}
			
			/** 如果是不可用的专属券 */
			if(mState.get(position) == 0) {
				/** 把不可使用的专属券的项全部用灰色表示 */
				myViewHolder.name.setTextColor(Color.GRAY);
				// Both branches set every colour and the label's visibility, because a recycled
				// row may still show the other state's look.
				myViewHolder.number.setTextColor(Color.GRAY);
				myViewHolder.startDate.setTextColor(Color.GRAY);
				myViewHolder.endDate.setTextColor(Color.GRAY);
				/** 显示"已过期" */
				myViewHolder.showIsOver.setVisibility(View.VISIBLE);
			} else if(mState.get(position) == 1){
				myViewHolder.name.setTextColor(Color.BLACK);
				myViewHolder.number.setTextColor(Color.BLACK);
				myViewHolder.startDate.setTextColor(Color.BLACK);
				myViewHolder.endDate.setTextColor(Color.BLACK);
				
				/** 隐藏"已过期" */
				myViewHolder.showIsOver.setVisibility(View.GONE);
			}
			
			/** 获得从网络中获取的数据 */
			Map<String, String> map = datas.get(position);
			// These keys must match the ones built in init's loop, or the fields show null text.
			String name = map.get("ticketName");
			String number = map.get("ticketNumber");
			String startDate = map.get("startDate");
			String endDate = map.get("endDate");
			
			myViewHolder.name.setText(name);
			myViewHolder.number.setText(number);
			myViewHolder.startDate.setText(startDate);
			myViewHolder.endDate.setText(endDate);
			return convertView;
		}

		/**
		 * Cached views of one row, stored as the row's tag so findViewById runs only when a row is
		 * first inflated.
		 */
		class MyViewHolder {
			/** 名称 */
			TextView name;
			/** 数量 */
			TextView number;
			/** 有效期 */
			TextView endDate;
			/** 获得日期 */
			TextView startDate;
			/** 是否过期 */
			TextView showIsOver;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobalConstantHolder.allActivities.remove(this);
	}
}
