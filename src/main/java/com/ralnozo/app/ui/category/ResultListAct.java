/*
 * Shows a paged list of comics for one of three queries read from the shared SearchData object:
 * works tied to a comic (comicId above -1), a keyword search (cateId of -1), or a category
 * filtered as hot, latest or finished through a popup menu. onCreate and onResume copy the query
 * fields and call resetView, which sets the title and requests page 1. Pull gestures, scrolling to
 * the last row and menu picks call loadData for other pages. mIsLoading lets only one request run
 * at a time. DoResponse clears that flag, parses the JSON, replaces the adapter for page 1 or
 * appends later pages, and advances currentPage.
 */
package com.ralnozo.app.ui.category;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.data.SearchData;
import com.ralnozo.app.db.SearchDb;
import com.ralnozo.app.db.SearchDb.SearchDbExcetion;
import com.ralnozo.app.struct.CommonComicList;
import com.ralnozo.app.struct.CommonComicList.Comic;
import com.ralnozo.app.struct.CommonComicList.Comic.LastChapter;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.common.CCCommonMenu;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * <p>分类/搜索结果列表的页面</p>
 * 
 * 其中，只有分类模式下才会显示【热门】或【最新】等条件筛选按钮；
 * 搜索模式下title为“搜索：+搜索串”
 *
 */
public class ResultListAct extends Activity {
	
	/**
	 * Indexed by menuId and by the popup item ids 0 to 2; in loadData index 0 sends tophot, 1
	 * sends time and 2 sends finished.
	 */
	private final static String[] menus ={"热门", "最新", "完结"};
	
	/**
	 * Activity reference used as the Context inside the anonymous listeners and for the HTTP
	 * requests.
	 */
	private ResultListAct me;
	/**
	 * A value of -1 selects search mode in isSearchMode.
	 */
	private int mCateId;
	private String mCateTitle;
	private String mKeyword;
	private PullToRefreshListView listView;
	/**
	 * Any value above -1 selects the author-list request, which takes precedence over both search
	 * and category mode.
	 */
	private int comicId;
	/**
	 * Last page that returned comics; it changes only on a non-empty reply, so after an empty
	 * reply the next pull-up asks for the same page again.
	 */
	private int currentPage = 0;
	private CommonComicListAdapter comicListAdapter;
	private Button menu = null;
	private CCCommonMenu popupMenu = null;
	/**
	 * Category filter index; resetView sets it to 0 (hot) on every reset.
	 */
	private int menuId = -1;
	private boolean mIsLoading = false;
	private CCPanel mainPanel;
	private Setting mSetting;
	/**
	 * Stays null when getInstance throws, and loadData then skips saving the keyword.
	 */
	private SearchDb searchDb = null;
	private TextView mNothingtip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cc_category_result);
		mSetting = new Setting(this);
		try {
			searchDb = SearchDb.getInstance(this);
		} catch (SearchDbExcetion e) {
			searchDb = null;
		}
		me = this;
		// The query comes from the SearchData singleton, which the caller fills before starting
		// this screen.
		mCateId = SearchData.getInstance().cateId;
		mKeyword = SearchData.getInstance().keyword;
		mCateTitle = SearchData.getInstance().cateTitle;
		comicId = SearchData.getInstance().comicId;
		
		initHeader();
		initView();
		
		// Must run after initView, because loadData uses menu, mainPanel and listView.
		resetView();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when another screen set isReset, and clears it, so a later resume keeps the
		// list. If it is already set at launch, onCreate's request is still running here, so only
		// the title and menuId are reapplied.
		if(SearchData.getInstance().isReset){
			SearchData.getInstance().isReset = false;
			mCateId = SearchData.getInstance().cateId;
			mKeyword = SearchData.getInstance().keyword;
			mCateTitle = SearchData.getInstance().cateTitle;
			comicId = SearchData.getInstance().comicId;
			resetView();
		}
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ComicSearchList");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ComicSearchList");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared query stops a later launch from reusing this one; cateId -1 and
		// comicId -1 mean search mode without author lookup.
		SearchData.getInstance().cateId = -1;
		SearchData.getInstance().keyword = null;
		SearchData.getInstance().cateTitle = null;
		SearchData.getInstance().comicId = -1;
		SearchData.getInstance().isReset = false;
	}
	
	private void initView() {
		mainPanel = (CCPanel) findViewById(R.id.main_panel);
		listView = (PullToRefreshListView) findViewById(R.id.common_comic_list);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page,
		// both handled by RefreshListener.
		listView.setMode(Mode.BOTH);
		listView.setOnRefreshListener(new RefreshListener());
		comicListAdapter = new CommonComicListAdapter();
		listView.setAdapter(comicListAdapter);
		mNothingtip = (TextView) findViewById(R.id.nothingtip);

		mainPanel.setOnRefreshNetClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel's network-retry button reloads page 1 with the full-screen loading
				// view.
				loadData(1, false);
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Reaching the last row also asks for the next page; if pull-up already started
				// that request, the mIsLoading guard in loadData drops this call.
				loadData(currentPage + 1 , true);
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adp, View view, int position,
					long id) {
				// The item is looked up on the same inner ListView that reported the position. A
				// null item or an id below 1 shows a toast instead of opening the detail screen.
				Comic comic = (Comic)listView.getRefreshableView().getItemAtPosition(position);
				if(comic != null && comic.getComicId() >= 1) {
					Intent intent = new Intent(me, CCComicInfoAct.class);
					intent.putExtra("comicId", comic.getComicId());
					// The id is passed both as an extra and through ComicInfoData, and the source
					// is marked "search" only in search mode.
					ComicInfoData.getInstance().comicId = comic.getComicId();
					if(isSearchMode()){
						ComicInfoData.getInstance().source = "search";
					}
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}else{
					Toast.makeText(me, "获取漫画ID失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		menu = (Button) findViewById(R.id.header_btn_down);
		// Only the starting label; in category mode loadData changes it to match menuId, which
		// resetView sets to 0.
		menu.setText(menus[1]);
		menu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while a request runs, so the filter cannot change in the middle
				// of a load.
				if (mIsLoading || popupMenu == null) {
					return;
				}
				popupMenu.show(menu, -9, 2);
			}
		});
		popupMenu = new CCCommonMenu(this);
		popupMenu.setItemClickListener(new OnMenuItemClick());
		popupMenu.addItem(0, menus[0]);
		popupMenu.addItem(1, menus[1]);
		popupMenu.addItem(2, menus[2]);
	}
	
	/**
	 * 只有“返回”按钮有效
	 */
	private void initHeader(){
		ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				me.finish();
			}
		});
	}
	
	private void resetView(){
		TextView headerTitle = (TextView) findViewById(R.id.header_title);
		if(isSearchMode()){
			headerTitle.setText("搜索："+mKeyword);
		}else{
			headerTitle.setText(mCateTitle);
		}
		
		
		// Each reset returns the category filter to hot before requesting page 1.
		menuId = 0;
		loadData(1, false);
	}
	
	private boolean isSearchMode() {
		return mCateId == -1;
	}
	
	/**
	 * 退出该Activity
	 */
	public void finish() {
		super.finish();
		// Clears the filter and plays the reverse of the slide used when opening comic details.
		menuId = -1;
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}
	
	private void loadData(int page, boolean isPull) {
		// The flag is cleared only in DoResponse's callbacks, so calls made while a request is
		// running are dropped.
		if (mIsLoading) {
			return;
		}
		L.i("resultlist", "加载数据, page="+page);
		mIsLoading = true;
		// A non-pull load hides the list behind the panel's loading view; a pull load keeps the
		// rows visible under the pull indicator.
		if (!isPull) {
			mainPanel.startFirstInitView();
			listView.setVisibility(View.GONE);
		}
		RequestParams params = new RequestParams();
		// Thirty comics per page, with pages counted from 1.
		params.put("pagesize", 30);
		params.put("page", page);
		String api = "http://api.example:21889/android/search/categorylist";
		AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
		httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
		
		// Checked in order: author list first, then keyword search, then category.
		if(comicId>-1){
			api = "http://api.example:21889/android/search/authorlist";
			params.put("comicid", comicId);
			httpCacheClient.get(me, api, params, new DoResponse(page, isPull));
			menu.setVisibility(View.INVISIBLE);
		}else if(isSearchMode()){//搜索模式下
			api = "http://api.example:21889/android/search/query";
			params.put("keyword", mKeyword);
			httpCacheClient.get(me, api, params, new DoResponse(page, isPull));
			menu.setVisibility(View.INVISIBLE);
			
			// The keyword is saved with the user's uid on every search request, including pull
			// refreshes and later pages.
			if(searchDb!=null){
				int uid = mSetting.getUid();
				searchDb.add(uid, mKeyword);
			}
		}else{
		
			// A menuId outside 0 to 2 adds no filter parameter and leaves the label unchanged.
			switch (menuId) {
			case 0:
				menu.setText(menus[0]);
				params.put("tophot", 1);
				break;
			case 1:
				menu.setText(menus[1]);
				params.put("time", 1);
				break;
			case 2:
				menu.setText(menus[2]);
				params.put("finished", 1);
				break;
			}
			// Only the category request uses the overload that takes an extra null argument and
			// this 3600 expiry; the other two requests use the shorter call.
			int expire = 3600;
			params.put("cateId", mCateId);
			httpCacheClient.get(me, api, null, params, new DoResponse(page, isPull), expire);
			menu.setVisibility(View.VISIBLE);
		}
	}
	
	private class OnMenuItemClick implements CCCommonMenu.IItemClickListener {
		public void onClick(int itemId, View item) {
			// Stores the chosen filter, then reloads page 1 with the full loading view; loadData
			// updates the button label.
			menuId = itemId;
			loadData(1, false);
		}
	}

	private final class RefreshListener implements OnRefreshListener2<ListView> {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-down always restarts at page 1, which makes DoResponse rebuild the adapter.
			loadData(1, true);
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// For example, with currentPage at 2 this asks for page 3.
			loadData(currentPage + 1, true);
		}
	}
	
	private class CommonComicListAdapter extends BaseAdapter{
		/**
		 * Rows from each page are appended in arrival order; page 1 replaces the whole adapter
		 * instead of clearing this list.
		 */
		private ArrayList<Comic> comics = new ArrayList<Comic>();
		
		public void appendComic(ArrayList<Comic> datas){
			for(Comic singleData : datas ){
				comics.add(singleData);
			}
		}
		
		@Override
		public int getCount() {
			return comics.size();
		}

		@Override
		public Comic getItem(int position) {
			Comic comic = null;
			try {
				comic = comics.get(position);
			} catch (IndexOutOfBoundsException e) {
			}
			return comic;
		}

		@Override
		public long getItemId(int position) {
			Comic comic = getItem(position);
			return comic == null ? 0 : comic.getComicId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comic data = getItem(position);
			final ViewHolder viewHolder;
			// New rows inflate the layout and cache their child views in a ViewHolder tag;
			// recycled rows reuse that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(me).inflate(R.layout.cc_common_comic_list_unit, null);
				viewHolder = new ViewHolder();
				viewHolder.comicTitle = (TextView) convertView.findViewById(R.id.comicTitle);
				viewHolder.authorName = (TextView) convertView.findViewById(R.id.author);
				viewHolder.comicType = (TextView) convertView.findViewById(R.id.comicType);
				viewHolder.lastCharpter = (TextView) convertView.findViewById(R.id.lastCharpter);
				viewHolder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.comicTitle.setText(data.getTitle());
			viewHolder.comicType.setText("类型："+data.getComicType());
			viewHolder.authorName.setText("作者："+data.getAuthorName());
			LastChapter lastCharpter = data.getLastCharpter();
			if(lastCharpter!=null){
				viewHolder.lastCharpter.setText("最新："+lastCharpter.getTitle());
			}else{
				viewHolder.lastCharpter.setText("");
			}
			
			String thumb = data.getThumb();
			// The holder keeps the URL it last requested, so a recycled row showing the same cover
			// keeps its current bitmap and starts no new load.
			if (viewHolder.thumbUrl == null || !viewHolder.thumbUrl.equals(thumb)) {
				viewHolder.thumbUrl = thumb;
				if (thumb != null) {
					ImageLoader.getInstance().loadImage(thumb, AppUtil.getCommonUILoptions(),new SimpleImageLoadingListener(){
						@Override
						public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
							viewHolder.thumb.setImageResource(R.drawable.default_thumb);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							viewHolder.thumb.setImageResource(R.drawable.default_thumb);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
							// A recycled row may have switched URLs since this load began, so a
							// finished image is applied only if it still matches the row's current
							// URL.
							if (imageUri.equals(viewHolder.thumbUrl)) {
								if (loadedImage != null) {
									viewHolder.thumb.setImageBitmap(loadedImage);
								} else {
									viewHolder.thumb.setImageResource(R.drawable.default_thumb);
								}
							}
						}
					});
				}
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView comicTitle;
			TextView authorName;
			TextView comicType;
			TextView lastCharpter;
			ImageView thumb;
			String thumbUrl;
		}
		
	}
	
	private class DoResponse extends TextHttpResponseHandler {
		private int mPage = 1;
		private boolean mIsPull;
		
		public DoResponse(int page, boolean isPull) {
			mPage = page;
			mIsPull = isPull;
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// For a non-pull load the panel shows its failure state, and the list stays hidden.
			mIsLoading = false;
			listView.onRefreshComplete();
			if (!mIsPull) {
				mainPanel.endFirstInitView(false);
			} else {
				listView.onRefreshComplete();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String response) {
			mIsLoading = false;
			listView.onRefreshComplete();
			if (!mIsPull) {
				// The panel is marked loaded before parsing; a parse failure or a nonzero status
				// then replaces this with an error message.
				mainPanel.endFirstInitView(true);
			}
			
			CommonComicList data = null;
			Gson gson = new Gson();
			try {
				data = gson.fromJson(response, CommonComicList.class);
			} catch (JsonSyntaxException e) {}
			if (data == null) {
				Log.w("RecentUpdateFrg", "请求结果gson解析失败! [ResultListAct] - "+response);
				mainPanel.endFirstInitView(false, "请求结果解析失败！\n请联系管理员");
				return;
			}else{
				// Only status 0 counts as success.
				if(data.getStatus() != 0 ){
					mainPanel.endFirstInitView(false, "请求处理失败");
					return;
				}
			}
			
			ArrayList<CommonComicList.Comic> list = data.getData();
			// 第一页时重建列表
			if(mPage == 1){
				comicListAdapter = new CommonComicListAdapter();
				listView.setAdapter(comicListAdapter);
			}
			// An empty first page, or nothing loaded yet, shows the empty tip. Otherwise the empty
			// reply means the end of the list.
			if(list==null || list.size()==0){
				L.i("cc", "comics is null");
				if(comicListAdapter.getCount()==0){
					mNothingtip.setVisibility(View.VISIBLE);
				}else{
					Toast toast = Toast.makeText(me, "到底了没有更多漫画", Toast.LENGTH_SHORT);
					toast.show();
				}
			}else{
				// The list may have been hidden by a non-pull load, so both the wrapper and the
				// inner ListView are shown again. For example, a pull-up for page 3 that returns
				// 30 comics sets currentPage to 3; if it returns none, currentPage stays 2 and the
				// toast appears.
				mNothingtip.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.getRefreshableView().setVisibility(View.VISIBLE);
				
				currentPage = mPage;
				
				comicListAdapter.appendComic(list);
				comicListAdapter.notifyDataSetChanged();
			}
		}
		
	}
	

}
