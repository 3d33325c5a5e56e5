/*
 * Endless-scrolling list of rows built from JSON. startRefresh resets the state and posts a load
 * of page 1, and the scroll listener asks for page + 1 once the last row is visible. Each load
 * runs getDataSource on a new thread, turns the array named by arrayName into rows with
 * JsonUtils.parseJsonArray, and posts them back to the main thread, where they are appended to
 * items and the adapter is notified. The fields page, hasMore, loading and generation are changed
 * only from code that runs on the main thread. The generation number given to each load lets a
 * result started before the latest startRefresh be dropped.
 */
package com.landebex.person.kaoyandang.views;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.utils.JsonUtils;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分页加载的列表。子类在 getDataSource 里取第 page 页（从 1 起）的服务器返回，
 * 其中由 setArrayName 指定的数组的每一项经 JsonUtils 解析为一行放入 items；
 * 子类在 getView 里画第 position 行。
 * startRefresh 清空后重新从第 1 页加载；滚到底部时加载下一页，直到某页少于 Define.CountEveryPage 条。
 * 加载在后台线程进行，结果回到主线程更新列表。
 */
public abstract class NoticeList extends ListView implements View.OnClickListener {

	/** 已加载的各行（按加载顺序），每行是一个 Map，标量值都是 String */
	protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/** 与 items 是同一个列表 */
	protected List<Map<String, Object>> dataArray = items;

	/** 服务器返回中列表数组的键名 */
	private String arrayName;
	/** 已加载到第几页 */
	private int page;
	/** 是否可能还有下一页 */
	private boolean hasMore;
	/** 是否正在加载 */
	private boolean loading;
	/** 每次 startRefresh 加一，旧的加载结果作废 */
	private int generation;

	/**
	 * Bound to the main looper, so a load thread can post its result here, and startRefresh's post
	 * runs only after the current main-thread message has finished.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LayoutInflater inflater;
	private final BaseAdapter adapter;

	public NoticeList(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		// The adapter reads items directly, so every change to items must be followed by
		// notifyDataSetChanged, as startRefresh and the result handler both do.
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Rows have no ids of their own, so the position is the id and shifts when items
				// is cleared.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return NoticeList.this.getView(position, convertView, parent, inflater);
			}
		};
		setAdapter(adapter);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 最后一行已显示出来时加载下一页
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					// Example: firstVisibleItem 5 and visibleItemCount 5 with 10 rows give 10 >=
					// 10, so the next page is requested. With zero rows nothing loads here, so
					// page 1 comes only from startRefresh.
					loadNextPage();
				}
			}
		});
	}

	/** 设置服务器返回中列表数组的键名，如 "results" */
	public void setArrayName(String arrayName) {
		this.arrayName = arrayName;
	}

	/**
	 * 清空列表并从第 1 页重新加载（在主线程调用）。
	 * 加载在当前这次主线程消息处理完后才开始，所以可以在子类构造方法里调用。
	 */
	public void startRefresh() {
		// Raising generation first makes any load still in flight be ignored when its result
		// arrives.
		generation++;
		items.clear();
		adapter.notifyDataSetChanged();
		page = 0;
		hasMore = true;
		// Set at once so that scroll callbacks before the posted load runs cannot start a second
		// load of page 1.
		loading = true;
		final int thisGeneration = generation;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// 其间又调用了 startRefresh 时只加载最后那一次
				if (thisGeneration == generation) {
					load(1, thisGeneration);
				}
			}
		});
	}

	/** 取第 page 页（从 1 起）的服务器返回；在后台线程调用 */
	public abstract JSONObject getDataSource(int page) throws NetConnectionException, JSONException;

	/** 画第 position 行，该行的数据是 items.get(position) */
	public abstract View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater);

	/** 行内控件可以把本列表设为点击监听，子类重写以处理；默认什么也不做 */
	@Override
	public void onClick(View v) {
	}

	/** 宿主收到返回结果时转给列表，子类重写以处理；默认什么也不做 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void loadNextPage() {
		// At most one load runs at a time, and paging stops after a short page or an error until
		// the next startRefresh.
		if (loading || !hasMore) {
			return;
		}
		loading = true;
		// Passes the current generation, so this page is discarded if startRefresh runs before it
		// returns.
		load(page + 1, generation);
	}

	/** 在后台线程加载第 pageToLoad 页，结果在主线程加到列表末尾 */
	private void load(final int pageToLoad, final int thisGeneration) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Map<String, Object>> rows = null;
				String error = null;
				try {
					JSONObject reply = getDataSource(pageToLoad);
					// A null reply, or a reply without an array under arrayName, gives zero rows.
					// That ends paging through the size check, not through an error.
					JSONArray array = reply == null ? null : reply.optJSONArray(arrayName);
					rows = array == null ? new ArrayList<Map<String, Object>>()
							: JsonUtils.parseJsonArray(array);
				} catch (NetConnectionException e) {
					e.printStackTrace();
					error = "网络连接异常";
				} catch (JSONException e) {
					e.printStackTrace();
					error = "数据解析错误";
				}
				// The results are copied into final locals so the Runnable posted to the main
				// thread can read them.
				final List<Map<String, Object>> loadedRows = rows;
				final String loadError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A stale result is dropped without clearing loading, because the newer
						// startRefresh has already set that flag for its own load.
						if (thisGeneration != generation) {
							return;
						}
						loading = false;
						if (loadError != null) {
							// 出错后本次不再自动加载，下次 startRefresh 再试
							hasMore = false;
							Toast.makeText(getContext(), loadError, Toast.LENGTH_SHORT).show();
							return;
						}
						// page moves forward only after a successful load, so a later loadNextPage
						// asks for the page that follows.
						page = pageToLoad;
						// A page with at least Define.CountEveryPage rows keeps paging on. A
						// shorter one, including the empty list from a missing array, is taken as
						// the last page.
						hasMore = loadedRows.size() >= Define.CountEveryPage;
						// Rows are appended in page order because only one load can be in progress
						// at a time.
						items.addAll(loadedRows);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
