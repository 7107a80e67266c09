/*
 * Shows a grid of comic categories loaded from the server, plus a search box whose dropdown offers
 * either server suggestions or the user's local search history. loadData fetches the category list
 * through the caching client and hands it to GridAdapter. Tapping a cell or submitting a keyword
 * stores the choice in the shared SearchData and opens ResultListAct. Text and focus changes in
 * the search box pick between loadAutoCompleteData and showHistory, and both fill CompleteAdapter.
 * requestIndex and isSetText are shared across the handlers and decide which suggestion replies
 * and text changes are acted on.
 */
package com.ralnozo.app.ui.category;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.SearchData;
import com.ralnozo.app.db.SearchDb;
import com.ralnozo.app.db.SearchDb.SearchDbExcetion;
import com.ralnozo.app.struct.CommonComicList;
import com.ralnozo.app.struct.CommonComicList.Comic;
import com.ralnozo.app.struct.STCategory;
import com.ralnozo.app.struct.STCategory.Category;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.ui.common.EditCompleteView;
import com.ralnozo.app.ui.common.EditCompleteView.IItemClick;
import com.ralnozo.app.ui.common.EditCompleteView.ITextChange;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CategoryFrg extends Fragment {
	private View mMainView;
	private CCPanel mainPanel;
	private GridView mCategoryView;
	private GridAdapter mCategoryAdapter;
	/**
	 * Each suggestion request takes the next number, and its AutoCompleteResponse keeps that
	 * number and acts only while it still equals this field. For example, if requests 1 and 2 are
	 * in flight and reply 1 arrives late, 1 no longer equals 2 and the reply is ignored.
	 */
	private int requestIndex = 0;
	private EditCompleteView mSearchBox;

	/** 第一次加入文字变化是程序修改的，此处用于不生成下拉 */
	private boolean isSetText = false;
	private Setting mSetting = null;
	/**
	 * Stays null when SearchDb.getInstance throws, and showHistory then treats history as absent.
	 */
	private SearchDb searchDb = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.cc_category, null);

		// initView must run first because loadData uses mainPanel and mCategoryView, which
		// initView looks up.
		initView();

		loadData();
		return mMainView;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ComicCategory");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any dropdown left open is hidden whenever the page comes back into view.
		hideHistory();

		MobclickAgent.onPageStart("ComicCategory"); // 统计页面
	}

	private void initView() {
		try {
			searchDb = SearchDb.getInstance(getActivity());
		} catch (SearchDbExcetion e) {
			searchDb = null;
		}

		mSetting = new Setting(getActivity());

		mainPanel = (CCPanel) mMainView.findViewById(R.id.panel);

		// 分类项部分
		mCategoryView = (GridView) mMainView.findViewById(R.id.category);
		// Below Honeycomb the grid's selector is replaced with the page background colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mCategoryView.setSelector(R.color.cc_main_bg_color);
		}
		// The panel's network-refresh button reruns the whole category load.
		mainPanel.setOnRefreshNetClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mCategoryView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				// This goes through GridAdapter.getItem, which returns null for an index outside
				// the list, so the toast covers that case.
				STCategory.Category category = (STCategory.Category) mCategoryView
						.getItemAtPosition(position);
				if (category == null) {
					Toast toast = Toast.makeText(getActivity(), "获取分类ID失败",
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Intent i = new Intent(getActivity(), ResultListAct.class);
					i.putExtra("cateId", category.getCateId());
					i.putExtra("cateTitle", category.getTitle());

					// The category is also written to the shared SearchData alongside the intent
					// extras, so both carry the same id and title.
					SearchData.getInstance().cateId = category.getCateId();
					SearchData.getInstance().cateTitle = category.getTitle();
					startActivity(i);
					getActivity().overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		});

		mSearchBox = (EditCompleteView) mMainView.findViewById(R.id.searchtext);
		mSearchBox.setAdapter(new CompleteAdapter());
		mSearchBox.setOnItemClickListener(new OnCompleteClickHandler());

		mSearchBox.setCompleteBackground(R.drawable.edit_bg_normal);
		mSearchBox.setOnTextChangeListener(new OnTextChangedHandler());
		mSearchBox.setOnFocusChangeListener(new OnFocusHandler());
		mSearchBox.touchOutsideByParent();

		final ImageView searchBtn = (ImageView) mMainView
				.findViewById(R.id.searchok);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mSearchBox.getText().toString();
				if (text == null || text.isEmpty()) {
					Toast toast = Toast.makeText(getActivity(), "搜索关键词不能为空",
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					Intent i = new Intent(getActivity(), ResultListAct.class);
					i.putExtra("keyword", text);
					SearchData.getInstance().keyword = text;
					startActivity(i);
					getActivity().overridePendingTransition(
							R.anim.slide_right_in, R.anim.slide_left_out);
				}
			}
		});
		mSearchBox.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Both the keyboard's search action and a hardware search key route through the
				// search button's click handler. Returning true consumes every editor action,
				// including ones that trigger no search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					searchBtn.performClick();
				}
				return true;
			}
		});
	}

	

	private void loadData() {
		// The grid stays hidden while the panel shows its loading state, and only a successful
		// parse makes it visible again.
		mainPanel.startFirstInitView();
		mCategoryView.setVisibility(View.GONE);

		AsyncHttpCacheClient client = new AsyncHttpCacheClient();
		client.setConnectTimeout(AppConfig.api_request_timeout);

		String url = "http://api.comics.example:21889/android/search/category";
		String cacheKey = "CategoryFrg_category";
		client.getAfterShow(getActivity(), url, cacheKey, null,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {

						Gson gson = new Gson();
						STCategory result = null;
						try {
							result = gson.fromJson(responseString,
									STCategory.class);
						} catch (JsonSyntaxException e) {
							result = null;
						}
						// Three outcomes end the load with an error message: unparseable JSON, a
						// nonzero status, or a null data list. An empty list still counts as
						// success and shows an empty grid.
						if (result == null) {
							Log.w("EditorRecomFrg",
									"请求结果gson解析失败! [RecomList] - "
											+ responseString);
							mainPanel.endFirstInitView(false, "请求结果解析失败");
						} else if (result.getStatus() != 0) {
							mainPanel.endFirstInitView(false, "请求处理失败");
						} else {
							ArrayList<Category> categories = result.getData();
							if (categories == null) {
								mainPanel.endFirstInitView(false, "没有获取到分类");
							} else {
								mainPanel.endFirstInitView(true);
								mCategoryView.setVisibility(View.VISIBLE);
								mCategoryAdapter = new GridAdapter(categories);
								mCategoryView.setAdapter(mCategoryAdapter);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A network failure ends the loading state without a message, and the
						// panel's refresh button can retry.
						mainPanel.endFirstInitView(false);
					}
				}, 3600);

		// Moving the counter on here drops a suggestion reply still in flight; it does not restart
		// the numbering, so a stale reply cannot match a later request's number.
		requestIndex++;
	}

	private class ViewHolder {
		TextView title;

		ImageView thumb;
	}

	/**
	 * getCount assumes a non-null list, which loadData guarantees by rejecting null data before
	 * building the adapter.
	 */
	private final class GridAdapter extends BaseAdapter {
		private ArrayList<Category> mCategories;

		public GridAdapter(ArrayList<Category> categories) {
			mCategories = categories;
		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public Category getItem(int position) {
			// Returns null instead of throwing for an index outside the list. getItemId and
			// getView index the list directly.
			Category category = null;
			try {
				category = mCategories.get(position);
			} catch (IndexOutOfBoundsException e) {
				category = null;
			}
			return category;
		}

		@Override
		public long getItemId(int position) {
			Category info = mCategories.get(position);
			return info == null ? 0 : info.getCateId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			STCategory.Category info = mCategories.get(position);
			if (info != null) {
				ViewHolder holder;

				// A recycled cell reuses the ViewHolder stored in its tag, so findViewById runs
				// only when a cell is first inflated.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.cc_category_unit, null);

					holder = new ViewHolder();

					holder.title = (TextView) convertView
							.findViewById(R.id.title);
					holder.thumb = (ImageView) convertView
							.findViewById(R.id.thumb);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.title.setText(info.getTitle());
				// The thumbnail is handed to the shared ImageLoader with the app's common display
				// options.
				ImageLoader.getInstance().displayImage(info.getThumb(),
						holder.thumb, AppUtil.getCommonUILoptions());
				view = convertView;
			}

			return view;
		}
	}

	/**
	 * 隐藏历史
	 */
	private void hideHistory() {
		// mSearchBox is null until initView has run, and setUserVisibleHint can call this earlier.
		// The grid is given focus before the box clears its own.
		if (mSearchBox != null) {
			mCategoryView.requestFocus();
			mSearchBox.clearFocus();
			mSearchBox.hideComplete();
		}
	}

	/**
	 * 显示历史
	 */
	private void showHistory() {
		int uid = mSetting.getUid();
		// Without the search database (it failed to open) there is no history, and the dropdown
		// is hidden.
		List<Comic> list = searchDb == null ? null : searchDb.getForComic(uid);

		// A non-empty history gets one extra row titled as a clear command with comic id -1, which
		// OnCompleteClickHandler recognises by that id. An empty list gets no extra row and is
		// passed on as it is.
		if (list != null && list.size() > 0) {
			CommonComicList comicList = new CommonComicList();
			Comic clearItem = comicList.getComicNew();
			clearItem.setTitle("清空搜索记录");
			clearItem.setComicId(-1);

			list.add(clearItem);
		}

		// The adapter is the CompleteAdapter installed in initView.
		CompleteAdapter adapter = (CompleteAdapter) mSearchBox.getAdapter();
		adapter.setListData(list);
	}

	/**
	 * 加载提示补全数据
	 */
	private void loadAutoCompleteData() {
		RequestParams params = new RequestParams();
		// Asks for the first page of five matches for the current box text.
		params.put("pagesize", 5);
		params.put("page", 1);

		AsyncHttpCacheClient client = new AsyncHttpCacheClient();
		client.setConnectTimeout(AppConfig.api_request_timeout);

		String url = "http://api.comics.example:21889/android/search/query";
		params.put("keyword", mSearchBox.getTextToString());
		// The counter moves before the handler is built, so the handler captures the new number.
		requestIndex++;

		client.get(getActivity(), url, params, new AutoCompleteResponse(
				requestIndex));
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Any visibility change for this page closes the dropdown.
		hideHistory();
	}

	private class OnFocusHandler implements OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// This acts only when focus arrives; a box that loses it is no longer in use. Two or
			// more characters fetch suggestions, and shorter text shows history.
			if (hasFocus) {
				if (mSearchBox.getTextToString().length() > 1 && !isSetText) {
					// 正常事件
					loadAutoCompleteData();
				} else {
					showHistory();
				}
			}
		}
	}

	private class AutoCompleteResponse extends TextHttpResponseHandler {
		private int index = 0;

		public AutoCompleteResponse(int requestIndex) {
			index = requestIndex;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// Only a failure for the newest request hides the dropdown.
			if (requestIndex == index) {
				mSearchBox.hideComplete();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			// 请求是对的
			if (requestIndex == index) {
				// If the box was emptied while the request was in flight, the dropdown is hidden
				// even though the reply is valid.
				if (mSearchBox.getTextToString().equals("")) {
					mSearchBox.hideComplete();
				} else {
					Gson gson = new Gson();

					CommonComicList results = null;
					try {
						results = gson.fromJson(responseString,
								CommonComicList.class);
					} catch (JsonSyntaxException e) {
						results = null;
					}
					if (results == null) {
						mSearchBox.hideComplete();
						L.w("CategoryFrg.AutoCompleteResponse",
								"请求结果gson解析失败! [CommonComicList] - "
										+ responseString);
					} else if (results.getStatus() != 0) {
						mSearchBox.hideComplete();
					} else {
						CompleteAdapter adapter = (CompleteAdapter) mSearchBox
								.getAdapter();
						// A null data list reaches setListData, which hides the dropdown.
						adapter.setListData(results.getData());
					}
				}
			}
		}
	}

	private class OnTextChangedHandler implements ITextChange {
		@Override
		public void onTextChange(CharSequence s) {
			// This uses the same rule as the focus handler. isSetText makes a change that follows
			// a picked suggestion show history instead of fetching again.
			if (mSearchBox.getTextToString().length() > 1 && !isSetText) {
				loadAutoCompleteData();
			} else {
				showHistory();
			}

			// The flag is cleared after every change, so it suppresses only the single change that
			// follows setting it.
			isSetText = false;
		}

		@Override
		public void afterTextChanged(Editable edit) {
			// Clearing the box always brings back history, whatever onTextChange decided.
			if (mSearchBox.getTextToString().equals("")) {
				showHistory();
			}
		}
	}

	private class OnCompleteClickHandler implements IItemClick {
		@Override
		public void onClick(View v) {
			// The tag holds the comic id set in CompleteAdapter.getView. An id of -1 marks the
			// clear-history row, which clears the stored searches for the current uid.
			if (((Integer) v.getTag()) == -1) {
				int uid = mSetting.getUid();
				searchDb.clear(uid);
			} else {
				// Set before setText so the text change it causes shows history instead of
				// requesting suggestions for the chosen title.
				isSetText = true;

				TextView titleTxt = (TextView) v
						.findViewById(R.id.category_complete_txt);
				mSearchBox.setText(titleTxt.getText());
				// 模拟搜索按钮事件
				ImageView searchBtn = (ImageView) mMainView
						.findViewById(R.id.searchok);
				// Reuses the search button's handler, so a picked suggestion is searched exactly
				// like a typed keyword.
				searchBtn.performClick();
			}
		}
	}

	/**
	 * 补全列表的适配器
	 */
	private class CompleteAdapter extends BaseAdapter {
		private List<Comic> lists = new ArrayList<Comic>();

		public void setListData(List<Comic> list) {
			// A null list is replaced with an empty one so getCount never fails, and the dropdown
			// is hidden. Any non-null list, even an empty one, refreshes the rows and shows the
			// dropdown.
			lists = list;
			if (lists == null) {
				lists = new ArrayList<Comic>();

				mSearchBox.hideComplete();
			} else {
				notifyDataSetChanged();

				mSearchBox.showComplete();
			}
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Comic getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Row views come from the search box itself, and each row's tag is set to its
				// comic id for the click handler.
				convertView = mSearchBox
						.getEditCompleteItem(R.layout.cc_category_complete);
			}

			TextView titleTxt = (TextView) convertView
					.findViewById(R.id.category_complete_txt);

			Comic comic = getItem(position);
			titleTxt.setText(comic.getTitle());
			convertView.setTag(comic.getComicId());
			return convertView;
		}
	}
}
