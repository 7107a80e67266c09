/*
 * Lists the comics the user has read, taken from ReadHistoryDb in pages of 30. A page is appended
 * when the list comes to rest at its last row. onResume reloads from page 1 when 1800 seconds have
 * passed since the last reload. If page 1 is empty, a tip view is shown instead of the list.
 * Tapping a row opens the comic's info screen. Each row's menu button stores its entry in
 * mCurrentSelectItem and shows a dialog. The dialog can open details, delete that entry or clear
 * all history, and it acts on that stored entry.
 */
package com.ralnozo.app.ui.book;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.db.SiteDb;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class HistoryFrg extends Fragment{
	
	View mainPanel;
	
	/**
	 * Shown in place of the list only when page 1 loads with no rows.
	 */
	private View noAnyThingTipView;
	
	ListView listView;
	
	private AlertDialog mItemMenuDialog;
	
	/**
	 * Set by a row's menu button and read by the dialog's click handler, which ignores clicks
	 * while it is null.
	 */
	private ComicReadHistory mCurrentSelectItem;
	
	CommonComicListAdapter comicListAdapter;
	
	/**
	 * Last page loaded, starting at 0; the scroll listener asks for currentPage + 1.
	 */
	private int currentPage = 0;

	private final int pageSize = 30;
	
	/**
	 * True while loadData runs; the scroll listener starts no load while it is set.
	 */
	private boolean hasLoadData = false;
	
	/**
	 * In seconds; onResume multiplies it by 1000 to compare with milliseconds.
	 */
	private final int updateDataInterval = 1800;
	
	/**
	 * Starting at 0 makes the first onResume always load page 1.
	 */
	private long lastUpdateDataTime = 0L;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mainPanel = inflater.inflate(R.layout.cc_history, container, false);
		initView();
		return mainPanel;
	}

	private void initView() {
		listView = (ListView) mainPanel.findViewById(R.id.history_comic_list);
		comicListAdapter = new CommonComicListAdapter();
		// This adapter starts empty; loadData(1) swaps in a new one when it finds rows.
		listView.setAdapter(comicListAdapter);
		
		noAnyThingTipView = mainPanel.findViewById(R.id.nothingtip);
		
		listView.setOnScrollListener(new ScrollListener());
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's getItem returns null for an out-of-range position, and ids below 1
				// are treated as missing.
				ComicReadHistory comic = (ComicReadHistory) listView.getItemAtPosition(position);
				if (comic != null && comic.getComicId() >= 1) {
					Intent intent = new Intent(
							HistoryFrg.this.getActivity(),
							CCComicInfoAct.class);
					intent.putExtra("comicId", comic.getComicId());
					// The comic id is passed both as an extra and through the ComicInfoData
					// singleton.
					ComicInfoData.getInstance().comicId = comic.getComicId();
					startActivity(intent);
					HistoryFrg.this.getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				} else {
					Toast toast = Toast.makeText(HistoryFrg.this.getActivity(), "获取漫画ID失败", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			
		});
		
		initItemMenuDialog();
		
	}
	
	@Override
	public void onResume() {
		long currentTime = System.currentTimeMillis();
		// For example, resuming 20 minutes after the last load gives 1,200,000 ms, under
		// 1,800,000, so the list is kept; after 31 minutes it reloads.
		if (currentTime - lastUpdateDataTime > updateDataInterval * 1000L ) {
			lastUpdateDataTime = currentTime;
			loadData(1);
		}
		super.onResume();
		MobclickAgent.onPageStart("ComicHistory");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ComicHistory");
	}

	private void initItemMenuDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] items = new String[]{"详情目录", "删除", "清空历史记录"};
		// The which index follows the order of items, so 0 opens details, 1 deletes the entry and
		// 2 clears everything.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCurrentSelectItem != null) {
					switch (which) {
					case 0:
						Intent intent = new Intent(
								HistoryFrg.this.getActivity(),
								CCComicInfoAct.class);
						intent.putExtra("comicId", mCurrentSelectItem.getComicId());
						// Unlike a row tap, this path also passes the comic's source id.
						intent.putExtra("comicSrcId", mCurrentSelectItem.getComicSrcId());
						ComicInfoData.getInstance().comicId = mCurrentSelectItem.getComicId();
						ComicInfoData.getInstance().comicSrcId = mCurrentSelectItem.getComicSrcId();
						startActivity(intent);
						HistoryFrg.this.getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
						break;
					case 1:
						//要移除历史记录的
						ComicReadHistory comic = mCurrentSelectItem;
						try {
							// If the database call fails, a toast is shown and the break leaves
							// the list as it was.
							ReadHistoryDb.getInstance(getActivity()).removeHistory(comic.getComicId());
						} catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {
							Toast toast = Toast.makeText(HistoryFrg.this.getActivity(), "无法读取阅读数据，无法删除", Toast.LENGTH_SHORT);
							toast.show();
							break;
						}
						if (comicListAdapter.getCount() == 1) {
							//如果只有当前的一个项目, 直接调用一次loadData，就会显示没有历史记录提示了
							loadData(1);
						} else {
							// Only the adapter copy is trimmed here, without querying the database
							// again.
							comicListAdapter.removeComic(comic.getComicId());
							comicListAdapter.notifyDataSetChanged();
						}
						break;
					case 2:
						try {
							ReadHistoryDb.getInstance(getActivity()).removeAllHistory();
						} catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {
							Toast toast = Toast.makeText(HistoryFrg.this.getActivity(), "无法读取阅读数据，无法删除", Toast.LENGTH_SHORT);
							toast.show();
							break;
						}
						// Only loadData switches the tip view, so here the list is simply emptied
						// and redrawn.
						comicListAdapter.clearAllComics();
						comicListAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		mItemMenuDialog = builder.create();
	}
	
	/**
	 * 读数据
	 * @param page
	 */
	private void loadData(int page) {
		// Set first so that scroll events during the query do not start another load.
		hasLoadData = true;
		// Pages are 1-based. Page 1 starts at offset 0; a later page starts after the rows the list
		// holds, so rows deleted from it meanwhile do not make the next page skip any.
		int offset = page == 1 ? 0 : comicListAdapter.getCount();
		ArrayList<ComicReadHistory> histories = null;
		try {
			histories = ReadHistoryDb.getInstance(getActivity()).getHistories(offset, pageSize);
		} catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {}
		// Only page 1 can switch to the tip view; an empty later page appends nothing but still
		// advances currentPage.
		if (page == 1 && (histories == null || histories.isEmpty())) {
			noAnyThingTipView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noAnyThingTipView.setVisibility(View.GONE);
			if (page == 1) {
				// A fresh adapter drops the old rows, matching offset 0 for page 1.
				comicListAdapter = new CommonComicListAdapter();
				listView.setAdapter(comicListAdapter);
			}
			if (histories != null) {
				currentPage = page;
				comicListAdapter.appendComic(histories);
				comicListAdapter.notifyDataSetChanged();
			}
			hasLoadData = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// Loading starts when the last row is visible, e.g. with 30 rows and last visible
				// position 29, page 2 is read from offset 30.
				if (listView.getLastVisiblePosition() == listView.getCount() -1) {
					if (!hasLoadData) {
						loadData(currentPage + 1);
					}
				}
			}
		}
		
	}
	
	private class CommonComicListAdapter extends BaseAdapter{
		
		private ArrayList<ComicReadHistory> comics = new ArrayList<ComicReadHistory>();
		
		public CommonComicListAdapter() {}
		
		public void clearAllComics(){
			// The list object is replaced, and callers then call notifyDataSetChanged.
			comics = new ArrayList<ComicReadHistory>();
		}
		
		public void appendComic(ArrayList<ComicReadHistory> comics){
			for(ComicReadHistory comic : comics){
				this.comics.add(comic);
			}
		}
		
		/**
		 * Scans in order and removes only the first entry with that comic id; an unknown id
		 * changes nothing.
		 */
		public void removeComic(int comicId){
			int index = -1;
			int size = this.comics.size();
			for (int i=0; i<size; i++) {
				if (this.comics.get(i).getComicId() == comicId) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				this.comics.remove(index);
			}
		}
		
		@Override
		public int getCount() {
			return this.comics.size();
		}

		@Override
		public ComicReadHistory getItem(int position) {
			// Returns null instead of throwing for a bad position; the click handlers check for
			// null.
			ComicReadHistory comic = null;
			try {
				comic = this.comics.get(position);
			} catch (IndexOutOfBoundsException e) {}
			return comic;
		}

		@Override
		public long getItemId(int position) {
			ComicReadHistory comic = getItem(position);
			// The row id is the comic id, or 0 when no entry exists at that position.
			return comic == null ? 0 : comic.getComicId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			L.i("cc", "getview position: " + position);
			ComicReadHistory comic = getItem(position);
			ViewHolder viewHolder;
			// A new row view gets its child views looked up once and kept in a ViewHolder tag, and
			// a recycled view reuses them.
			if (convertView == null) {
				convertView = LayoutInflater.from(HistoryFrg.this.getActivity())
						.inflate(R.layout.cc_history_comic_list_unit, null);
				viewHolder = new ViewHolder();
				viewHolder.comicTitle = (TextView) convertView.findViewById(R.id.comicTitle);
				viewHolder.siteTitle = (TextView) convertView.findViewById(R.id.siteTitle);
				viewHolder.readHistory = (TextView) convertView.findViewById(R.id.readHistory);
				viewHolder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
				viewHolder.menuBtn = (ImageView) convertView.findViewById(R.id.collect_menu_btn);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The site title is looked up in SiteDb by the entry's source id each time a row is
			// bound.
			String siteName = SiteDb.getInstance(HistoryFrg.this.getActivity()).getSiteTitle(comic.getComicSrcId());
			viewHolder.siteTitle.setText("站点: " + siteName);
			viewHolder.comicTitle.setText(comic.getComicTitle());
			ComicInfoCharpter cc = comic.getCharpter();
			if (cc != null) {
				viewHolder.readHistory.setText("看到" + cc.getTitle());
			} else {
				viewHolder.readHistory.setText("");
			}
			// A new listener is set on every bind, because recycled rows change position.
			viewHolder.menuBtn.setOnClickListener(new MenuBtnClickListener(position));
			ImageLoader.getInstance().displayImage(comic.getThumb(), viewHolder.thumb, AppUtil.getCommonUILoptions());
			
			return convertView;
		}
		
		private class MenuBtnClickListener implements View.OnClickListener{
			
			private int position;
			
			public MenuBtnClickListener(int pos) {
				this.position = pos;
			}

			@Override
			public void onClick(View v) {
				// The entry is read again at click time, so a row removed since binding gives null
				// and no dialog.
				ComicReadHistory history = getItem(position);
				if (history != null) {
					mCurrentSelectItem = history;
					mItemMenuDialog.setTitle(history.getComicTitle());
					mItemMenuDialog.show();
				}				
			}
			 
		}
		
		private class ViewHolder{
			TextView siteTitle;
			TextView comicTitle;
			TextView readHistory;
			ImageView thumb;
			ImageView menuBtn;
		}
		
	}

}
