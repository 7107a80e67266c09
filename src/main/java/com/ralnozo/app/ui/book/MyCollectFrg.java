/*
 * Shows the signed-in user's collected comics in a pull-to-refresh grid, loaded page by page from
 * the server or the local collect store. loadCollectData chooses the source. Remote results come
 * back on responseHandler, are merged in update(), and are posted to mHandler. Local results go
 * straight to mHandler. mHandler fills ComicListAdapter and then asks for recent chapter titles,
 * which return through responseHandler again. A broadcast receiver removes a row or reloads the
 * list, and curComicId carries the long-pressed comic from the grid to the item menu dialog.
 */
package com.ralnozo.app.ui.book;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralnozo.app.R;
import com.ralnozo.app.biz.MyCollect;
import com.ralnozo.app.data.BaseDataLoader;
import com.ralnozo.app.data.CollectData;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.struct.STComicCollect;
import com.ralnozo.app.struct.STLastChapter;
import com.ralnozo.app.struct.STMyCollectList;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.ui.common.EffectImageButton;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NetWorkUtil;
import com.ralnozo.app.util.Setting;
import com.ralnozo.app.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCollectFrg extends Fragment
{

	private CCPanel mainPanel = null;
	private TextView emptyTxt = null;
	private PullToRefreshGridView mListView = null;
	private AlertDialog mItemMenuDialog = null;
	/**
	 * Set by the long-click handler just before the item menu is shown, and read by the menu's
	 * click handler, so it always refers to the last long-pressed row.
	 */
	private int curComicId = -1;
	private static final int PAGESIZE = 30;
	/**
	 * Last page that actually delivered a list; a pull-up asks for currentPage + 1.
	 */
	private int currentPage = 0;

	/**
	 * Replaced by a fresh adapter whenever page 1 arrives, so a reload never appends to old rows.
	 */
	private ComicListAdapter mAdapter = null;
	private DataChangeReceiver mDataChangeReceiver = null;
	private Setting mSetting = null;
	private CollectData mData = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		mainPanel = (CCPanel) inflater
				.inflate(R.layout.cc_mycollect, container, false);
		initView();
		// A first load that is not a pull, so the panel shows its loading state until mHandler
		// ends it.
		loadCollectData(1, false);
		return mainPanel;
	}

	private void initView()
	{
		mSetting = new Setting( getActivity() );
		mData = new CollectData( getActivity() );
		
		// A view made again (the fragment came back to its page) drops the receiver of the
		// earlier view, so only one receiver reloads the list.
		if ( mDataChangeReceiver != null )
		{
			getActivity().unregisterReceiver( mDataChangeReceiver );
		}
		// The action string registered here is the only one this receiver listens for.
		mDataChangeReceiver = new DataChangeReceiver();
		IntentFilter filter = new IntentFilter( "com.mycollect.data.change" );
		getActivity().registerReceiver( mDataChangeReceiver, filter );

		emptyTxt = (TextView) mainPanel.findViewById( R.id.txt );
		emptyTxt.setVisibility( View.GONE );
		
		mListView = (PullToRefreshGridView) mainPanel
				.findViewById( R.id.list );
		mAdapter = new ComicListAdapter();
		mListView.setAdapter( mAdapter );
		mListView.setVisibility( View.VISIBLE );
		
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Below API 11 the grid's selector is set to the main background colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			mListView.getRefreshableView().setSelector(R.color.cc_main_bg_color);
		}
		mListView.setOnRefreshListener( new OnRefreshHandler() );
		mListView.setOnItemClickListener( new OnItemClickHandler() );
		mListView.getRefreshableView().setOnItemLongClickListener( new OnLongClickHandler() );

		// The panel's retry click repeats a first, non-pull load of page 1.
		mainPanel.setOnRefreshNetClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCollectData( 1, false );
			}
		});
		
		// Item 0 of this menu opens the comic's detail screen and item 1 deletes it;
		// OnDialogHandler's switch relies on this order.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] items = { "详情目录", "删除"};
		builder.setItems(items, new OnDialogHandler());
		builder.setNegativeButton("取消", null);
		mItemMenuDialog = builder.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page tracking is ended here and started again in onResume, so each visible period is
		// timed as one page view.
		MobclickAgent.onPageEnd("ComicCollect");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ComicCollect");
		MobclickAgent.onEvent( getActivity(), "mycollect_uses" );
	}

	
	@Override
	public void onDestroy() {
		// Dismissing the menu and unregistering the receiver keeps neither tied to the activity
		// after the fragment is gone.
		if (mItemMenuDialog != null) {
			mItemMenuDialog.dismiss();
		}
		if (mDataChangeReceiver != null) {
			getActivity().unregisterReceiver( mDataChangeReceiver );
		}
		super.onDestroy();
	}

	private final class OnRefreshHandler implements
			PullToRefreshBase.OnRefreshListener2<GridView>
	{

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<GridView> refreshView)
		{
			// Pull-down always starts again from page 1, which makes mHandler replace the adapter.
			loadCollectData( 1, true );
		}

		@Override
		public void onPullUpToRefresh(
				PullToRefreshBase<GridView> refreshView)
		{
			// Pull-up asks for the page after the last one that loaded; if that page fails,
			// currentPage is unchanged and the next pull asks for the same page again.
			loadCollectData( currentPage+1, true );
		}
	}
	
	private class OnDialogHandler implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// Both the singleton and the intent extra get the id, the same way the grid click
				// and thumbnail click do it.
				ComicInfoData.getInstance().comicId = curComicId;
				Intent intent = new Intent( getActivity(),
						CCComicInfoAct.class );
				intent.putExtra( "comicId", curComicId );
				startActivity( intent );
				getActivity().overridePendingTransition(
						R.anim.slide_right_in, R.anim.slide_left_out );
				break;
			case 1:
				try {
					int uid = mSetting.getUid();
					MyCollectDb db = MyCollectDb.getInstance( getActivity() );
					// A uid of -1 is stored as 0. This handler changes only the database and not
					// the adapter; rows leave the grid through DataChangeReceiver.
					db.removeCollect( uid == -1 ? 0 : uid, curComicId );
				} catch ( MyCollectDb.MyCollectDbExcetion excetion ) {
					showPrompt( "无法读写收藏数据库!" );
				}
				break;
			}
		}
	}

	private class OnItemClickHandler implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			STComicCollect comic = (STComicCollect) mListView.getRefreshableView()
					.getItemAtPosition( position );
			// Ids below 1 are treated as unusable and only produce a toast.
			if (comic != null && comic.getComicId() >= 1) {
				Intent intent = new Intent( getActivity(),
						CCComicInfoAct.class );
				intent.putExtra( "comicId", comic.getComicId() );
				ComicInfoData.getInstance().comicId = comic
						.getComicId();
				startActivity( intent );
				getActivity()
						.overridePendingTransition(
								R.anim.slide_right_in,
								R.anim.slide_left_out );
			} else {
				showPrompt( "获取漫画ID失败" );
			}
		}
	}

	
	private class OnLongClickHandler implements AdapterView.OnItemLongClickListener
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			STComicCollect comic = (STComicCollect) mListView.getRefreshableView()
					.getItemAtPosition( position );
			// curComicId must be set before show(), because the menu's click handler reads it.
			curComicId = comic.getComicId();
			mItemMenuDialog.setTitle( comic.getComicTitle() );
			mItemMenuDialog.show();
			return true;
		}
	}

	/**
	 * Used as the negative action of the sync question: it skips syncing and loads the requested
	 * page from the local store.
	 */
	private class OnCancleHandler implements DialogInterface.OnClickListener
	{

		private int mPage = 0;
		private boolean mIsPull = false;
		
		public OnCancleHandler(int page, boolean isPull)
		{
			mPage = page;
			mIsPull = isPull;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			mData.loadLocalCollect(mPage, PAGESIZE, mIsPull, mHandler);
		}
		
	}
	
	/**
	 * Used as the positive action of the sync question. Syncing runs first, and the local page is
	 * loaded whether the sync succeeds or fails, so the list is always filled.
	 */
	private class OnOKHandler implements DialogInterface.OnClickListener
	{
		private int mPage = 0;
		private boolean mIsPull = false;
		
		public OnOKHandler(int page, boolean isPull)
		{
			mPage = page;
			mIsPull = isPull;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// 同步数据
			new MyCollect( getActivity() ).sync( new MyCollect.ISync() {
				@Override
				public void onSuccess()
				{
					mData.loadLocalCollect(mPage, PAGESIZE, mIsPull, mHandler);
				}
				
				@Override
				public void onFailure(String error)
				{
					mData.loadLocalCollect(mPage, PAGESIZE, mIsPull, mHandler);
				}
			});
		}
		
	}
	
	/**
	 * page is 1-based and isPull tells whether the load came from a pull gesture. When getEnv
	 * returns 2, a first visit syncs and then loads remote data. When it returns 1, a signed-in
	 * first visitor is asked whether to sync through an AlertDialogWrap. Every other case loads
	 * local data, and every path ends in mHandler.
	 */
	private void loadCollectData(int page, boolean isPull) {

		// 判断网络环境:
		// WIFI 下先同步再加载网络数据;
		// 移动网络下已登录用户首次进入时询问是否同步;
		// 否则加载本地数据.
		
		if ( !isPull )
		{
			// Only non-pull loads hide the grid and show the panel's loading state; mHandler
			// reverses this using the same isPull flag.
			mainPanel.startFirstInitView();
			mListView.setVisibility( View.GONE );
		}
		
		if ( NetWorkUtil.getEnv( getActivity() ) == 2 )
		{
			// 首次进入收藏
			if ( mSetting.isCurrentUserFirstInMyCollect() )
			{
				// 已登录时提示
				if ( mSetting.getUid() > 0 )
				{
					showPrompt( "当前账号首次进入收藏夹, 同步网络收藏数据, 请耐心等待。" );
				}
				
				// The remote load runs after the sync in both callbacks, so a failed sync still
				// shows the list; the toast above appears only for uid > 0.
				new MyCollect(getActivity()).sync( new MyCollect.ISync() {
					@Override
					public void onSuccess() {
						mData.loadRemoteCollect(page, isPull, responseHandler);
					}

					@Override
					public void onFailure(String error) {
						mData.loadRemoteCollect(page, isPull, responseHandler);
					}
				});
			}
			else
			{
				mData.loadRemoteCollect(page, isPull, responseHandler);
			}
		}
		else if ( NetWorkUtil.getEnv( getActivity() ) == 1 )
		{
			if ( mSetting.isCurrentUserFirstInMyCollect() && mSetting.getUid() > 0 )
			{
				new AlertDialogWrap(getActivity(), "是否同步数据？", "移动网络环境下同步数据稍微消耗一些流量，确认同步数据？",
						new OnOKHandler(page, isPull),
						new OnCancleHandler(page, isPull));
			}
			else
			{
				// Users who are not signed in, or who have already visited, get local data with no
				// question.
				mData.loadLocalCollect(page, PAGESIZE, isPull, mHandler);
			}
		}
		else
		{
			mData.loadLocalCollect(page, PAGESIZE, isPull, mHandler);
		}
	}

	/**
	 * Handles the replies that arrive on responseHandler. For GETCOLLECT, the loader's client data
	 * map gives back the page, isPull, uid and the add and delete id lists. A failure or missing
	 * list falls back to loading the same page locally. A success is merged and posted to mHandler
	 * in the same form as a local load. For GETRECENTUPDATE it fills in chapter titles.
	 */
	private void update(int what, BaseDataLoader.LoaderInfo info) {
		switch (what) {
		case CollectData.GETCOLLECT:
			{
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) info
						.getClientData();
				// These casts assume the map always carries page and isPull; they are unboxed
				// directly.
				int page = (Integer) map.get( "page" );
				boolean isPull = (Boolean) map.get( "isPull" );
				STMyCollectList data = (STMyCollectList) info
						.getServerData();
				if (info.getStatus() == BaseDataLoader.FAILURE
						|| data == null) {
					showPrompt( "加载网络收藏数据失败" );
					// The fallback keeps the page and isPull, so a failed pull-up still completes
					// the pull through mHandler.
					mData.loadLocalCollect(page, PAGESIZE, isPull, mHandler);
				} 
				else
				{
					int uid = (Integer) map.get( "uid" );
					
					// 先同步服务端数据返回后需要同步的数据
					@SuppressWarnings("unchecked")
					ArrayList<Integer> adds = (ArrayList<Integer>) map.get( "addcomics" );
					if ( adds != null )
					{
						// The add and delete id lists are stored for uid before the server list is
						// merged, and each is skipped when it is absent.
						mData.setSnycAddNativeComicId(uid, adds);
					}
					
					@SuppressWarnings("unchecked")
					ArrayList<Integer> dels = (ArrayList<Integer>) map.get( "delcomics" );
					if ( dels != null )
					{
						mData.setSnycDelNativeComicId(uid, dels);
					}
					
					ArrayList<STComicCollect> list=data.getData();
					if ( list == null )
					{
						mData.loadLocalCollect(page, PAGESIZE, isPull, mHandler);
						return;
					}
					
					// The message built below matches the one local loads deliver to mHandler:
					// arg1 is the page, obj is the list, and the bundle holds isPull.
					list = mData.mergerData(uid, list, true);
					Message msg = Message.obtain();
					msg.arg1 = page;
					msg.obj = list;
					Bundle b = new Bundle();
					b.putBoolean( "isPull", isPull );
					msg.setData( b );
					mHandler.sendMessage( msg );	
				}
			}
			break;
		// Failures and empty replies are ignored here, so rows just keep their current
		// recent-update titles.
		case CollectData.GETRECENTUPDATE:
			if (info.getStatus() != BaseDataLoader.FAILURE)
			{
				STLastChapter data = (STLastChapter) info.getServerData();
				if (data != null) {
					ArrayList<STLastChapter.Charpter> list = data.getData();
					if (list != null) {
						mAdapter.updateRecentCharpter( list );
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			break;

		default:
			break;
		}
	}
	
	

	/**
	 * Runs on the thread that created the fragment and turns loader replies (what, LoaderInfo)
	 * into update() calls.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BaseDataLoader.LoaderInfo info = (BaseDataLoader.LoaderInfo) msg.obj;
			update( msg.what, info );
		}
	};
	
	/**
	 * The shared end point of both local and remote loads. It stops the pull animation, ends the
	 * first-load view for non-pull loads, resets the adapter on page 1, shows the empty text when
	 * page 1 has no rows, and appends the rows.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean isPull = msg.getData().getBoolean( "isPull" );
			
			mListView.onRefreshComplete();
			if ( !isPull )
			{
				mainPanel.endFirstInitView( true );
			}
			
			final int page = msg.arg1;
			@SuppressWarnings("unchecked")
			ArrayList<STComicCollect> list = (ArrayList<STComicCollect>) msg.obj;

			// For example, a pull-down delivers page 1, so the old rows are dropped before the new
			// list is appended.
			if ( 1 == page )
			{
				mAdapter = new ComicListAdapter();
				mListView.setAdapter( mAdapter );
			}
			
			// A null list on a later page keeps the current rows and skips the empty text.
			if ( page == 1 && (list == null || list.isEmpty()))
			{
				emptyTxt.setVisibility( View.VISIBLE );
			} else {
				mListView.setVisibility( View.VISIBLE );
				mListView.getRefreshableView().setVisibility( View.VISIBLE );
				emptyTxt.setVisibility( View.GONE );
			}
			
			if ( list != null )
			{
				// currentPage only moves forward when a list arrives, even an empty one.
				currentPage = page; // get success!!!
				mAdapter.appendComic( list );
				mAdapter.notifyDataSetChanged();
				// The recent chapter titles for these rows come back through responseHandler as
				// GETRECENTUPDATE.
				mData.loadRecentUpdateCharpter(list, responseHandler);
			}
		}
	};
	
	/**
	 * Holds the rows shown in the grid, along with a map from comic id to row index that is used
	 * to place recent chapter titles.
	 */
	private class ComicListAdapter extends BaseAdapter {

		private List<STComicCollect> comics = null;
		/**
		 * Maps comic id to its index in comics, for updateRecentCharpter; it is written in
		 * appendComic and removeComic.
		 */
		private HashMap<Integer, Integer> comicIdMapToComics = null;

		public ComicListAdapter() {
			clearAllComics();
		}


		public void clearAllComics() {
			comics = new ArrayList<STComicCollect>();
			comicIdMapToComics = new HashMap<Integer, Integer>();
		}

		public void appendComic(List<STComicCollect> comics) {
			
			List<STComicCollect> news = mData.getNewCollects();
			
			// filterNews splits the incoming page into the comics key, which is appended one by
			// one, and the filters key, which mergerNews folds into the current rows.
			HashMap<String, List<STComicCollect>> map = mData.filterNews(comics, news);
			List<STComicCollect> newComics = map.get("comics");
			List<STComicCollect> filters = map.get("filters");
			
			this.comics = mData.mergerNews(this.comics, filters);
			
			// Each appended comic's index is its position at the moment of adding; for example,
			// adding to 4 rows maps its id to 4.
			for (STComicCollect comic : newComics) {
				int index = this.comics.size();
				this.comics.add( comic );
				this.comicIdMapToComics.put( comic.getComicId(), index );
			}
		}

		/**
		 * Finds the first row with this id by linear scan. Nothing happens when the id is not
		 * present.
		 */
		public void removeComic(int comicId) {
			int index = -1;
			for (int i = 0, size = comics.size(); i < size; i++) {
				if (comics.get( i ).getComicId() == comicId) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				// Example: rows with ids 5, 7 and 9 map as {5:0, 7:1, 9:2}; removing 7 (index 1)
				// leaves {5:0, 9:1}.
				comics.remove( index );
				// The rows after it move up by one, and the map follows them.
				comicIdMapToComics.remove( comicId );
				for (Map.Entry<Integer, Integer> entry : comicIdMapToComics.entrySet()) {
					if (entry.getValue() > index) {
						entry.setValue( entry.getValue() - 1 );
					}
				}
			}
		}
		
		/**
		 * 更新最新更新的章节名
		 * @param charpters
		 */
		public void updateRecentCharpter(ArrayList<STLastChapter.Charpter> charpters) {
			// A null or empty list returns early and changes no rows.
			if (charpters == null || charpters.isEmpty()) {
				return;
			}

			for (STLastChapter.Charpter charpter : charpters) {
				Integer index = comicIdMapToComics.get( charpter.getComicId() );
				// Ids not in the map and indices past the end are skipped, so a title only lands
				// on an existing row.
				if (index != null && index < comics.size()) {
					comics.get( index ).setRecentUpdateTitle(
							charpter.getTitle() );
				}
			}

		}

		@Override
		public int getCount() {
			return comics.size();
		}

		/**
		 * Out-of-range positions return null rather than throwing.
		 */
		@Override
		public STComicCollect getItem(int position) {
			STComicCollect collect = null;
			try {
				collect = comics.get( position );
			} catch (IndexOutOfBoundsException e) {
				// ignore
			}
			return collect;
		}

		@Override
		public long getItemId(int position) {
			STComicCollect comic = getItem( position );
			return comic == null ? 0 : comic.getComicId();
		}

		/**
		 * Reuses a row view through its ViewHolder tag when convertView is given. The thumbnail's
		 * tag holds the row's comic id, so the shared click listener opens the right comic after
		 * the view is recycled.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			L.i( "cc", "getview position: " + position );

			ViewHolder viewHolder;

			// The click listener and touch linking are set up only when a view is first inflated,
			// and they read the id from the tag at click time.
			if (convertView == null) {
				convertView = View.inflate( getActivity(),
						R.layout.cc_collect_comic_list_item,
						null );

				viewHolder = new ViewHolder();

				viewHolder.title = (TextView) convertView
						.findViewById( R.id.title );
				viewHolder.lastReadTxt = (TextView) convertView.findViewById( R.id.txt0 );
				viewHolder.updateTxt = (TextView) convertView.findViewById( R.id.txt1 );
				viewHolder.thumb = (EffectImageButton) convertView
						.findViewById( R.id.thumb );
				viewHolder.thumb.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is set from the current row on every getView call below, before
						// the view can be clicked.
						int comicId = (Integer) v.getTag();
						if (comicId < 1) {
							showPrompt( "获取漫画ID失败" );
						} else {
							Intent intent = new Intent( getActivity(),
									CCComicInfoAct.class );
							intent.putExtra( "comicId", comicId );
							ComicInfoData.getInstance().comicId = comicId;
							startActivity( intent );
							getActivity().overridePendingTransition(
									R.anim.slide_right_in,
									R.anim.slide_left_out );
						}
					}
				} );
				// Links the three text views to the thumbnail through setOtherTouchListener.
				viewHolder.thumb.setOtherTouchListener( viewHolder.lastReadTxt );
				viewHolder.thumb.setOtherTouchListener( viewHolder.updateTxt );
				viewHolder.thumb.setOtherTouchListener( viewHolder.title );
				convertView.setTag( viewHolder );
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			STComicCollect comic = getItem( position );

			viewHolder.title.setText( comic.getComicTitle() );
			viewHolder.thumb.setTag( comic.getComicId() );
			viewHolder.thumb.setImageUrl( comic.getThumb() );

			if (comic.getLastReadTitle() != null) {
				viewHolder.lastReadTxt.setText( "看到:" + comic.getLastReadTitle() );
			} else {
				viewHolder.lastReadTxt.setText( "未看" );
			}
			
			// The update time is in seconds and is widened to long before multiplying by 1000,
			// because any value above 2,147,483 seconds would overflow an int product.
			Resources res = getResources();

			// 当天更新的收藏漫画用绿色字体显示
			long ms = ((long)comic.getUpdatetime()) * 1000;
			int color = 0;
			if (TimeUtil.isSameDay(ms, System.currentTimeMillis())) {
				color = res.getColor(R.color.cc_common_font_green);
			} else {
				color = res.getColor(R.color.cc_common_comic_list_title2);
			}
			viewHolder.updateTxt.setTextColor(color);
			viewHolder.updateTxt.setText( "更新:" + TimeUtil.formatYMD( ms ) );

			return convertView;
		}

		private class ViewHolder {
			EffectImageButton thumb;

			TextView title;
			TextView lastReadTxt;
			TextView updateTxt;
		}

	}

	/**
	 * Listens for the action registered in initView. With a comicId extra it removes that row, or
	 * reloads page 1 if that row is the last one so the empty text can appear. Without the extra
	 * it reloads page 1 from the server.
	 */
	private class DataChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			L.i( "collect", "DataChangeReceiver" );
			int comicId = intent.getIntExtra( "comicId", -1 );

			if (comicId != -1) {
				// 如果本地的收藏数据条数已经为1, 重新加载数据以显示空布局
				if ( mAdapter.getCount() == 1 )
				{
					mData.loadRemoteCollect(1, false, responseHandler);
				}
				else
				{
					mAdapter.removeComic( comicId );
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// A broadcast with no comicId reloads page 1 from the server as a first, non-pull
				// load.
				mData.loadRemoteCollect(1, false, responseHandler);
			}
		}
	}


	
	/**
	 * 显示一个提示信息
	 * 
	 * @param msg
	 */
	private void showPrompt(String msg) {
		// Callbacks can arrive after the fragment has left its activity, and then getActivity() is
		// null and no toast is shown.
		if (getActivity() != null) {
			Toast.makeText( getActivity(), msg, Toast.LENGTH_LONG )
					.show();
		}
	}
}
