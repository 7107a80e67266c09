/*
 * Shows a comic's chapters as a list that grows 30 rows at a time, can flip between original and
 * reversed order, opens a chapter through a listener, and queues single chapters for offline
 * caching. setData stores the comic identity and chapter list, works out the page count, builds a
 * reversed copy and installs a CharpterListAdapter. The adapter reads currentPage to decide how
 * many rows exist, and marks each row with read history and download state from DownLoadInfoDb.
 * updateCacheStatus pushes live download progress into the row holder that the adapter last built
 * for a given chapter id.
 */
package com.ralnozo.app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.biz.ComicCache;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.ui.common.CCCacheButtom;
import com.ralnozo.app.ui.common.NoScrollListView;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NoSDcardException;
import com.ralnozo.app.util.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CCCharpterList extends LinearLayout {
	private DownLoadInfoDb dlDb;
	private NoScrollListView charpterList;
	private OnClickItemListener mOnClickItemListener;
	private ArrayList<ComicInfoCharpter> charpters;
	private int comicId;
	private int comicSrcId;
	private String comicTitle;
	/**
	 * Number of 30-row pages, rounded up in setData; for example, 61 chapters give 3.
	 */
	private int totalPage;
    private CharpterListAdapter charpterListAdapter = null;
	private Button loadMore;
	private final int pageSize = 30;
	/**
	 * Count of pages currently shown, starting at 1. getCount reads it directly, so raising it and
	 * notifying the adapter lengthens the list.
	 */
	private int currentPage = 1;
	/**
	 * True while the reversed list is shown; each tap of the order button flips it.
	 */
	private boolean orderFlg = false;
	/**
	 * Same chapter objects as charpters in the opposite order, rebuilt by each successful setData.
	 */
	private ArrayList<ComicInfoCharpter> revCharpters;
	private String comicThumb;
	/**
	 * Filled by setData from the download database, and only when that database could be opened.
	 */
	private Set<Integer> cacheCharpters = null;
	
	public static interface OnClickItemListener{
		public void OnClick(int comicSrcId,ComicInfoCharpter charpter);
	}
	
    public CCCharpterList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public CCCharpterList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CCCharpterList(Context context) {
        super(context);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CCCharpterList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
	}
    
	private void initView() {
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
		// Inflated without a parent and then added to this layout, so its root layout params are
		// not applied from this view.
		View view = inflater.inflate(R.layout.cc_comic_info_charpterlist, null);
		this.charpterList = (NoScrollListView) view.findViewById(R.id.charpterlist);
        this.addView(view);
        
        View footer = inflater.inflate(R.layout.cc_comic_charpter_list_footer, null);
        loadMore = (Button) footer.findViewById(R.id.loadmore);
        // The footer is added here, before setData installs any adapter, because older ListView
        // versions accept footers only before an adapter is set.
        charpterList.addFooterView(footer);
        
        loadMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page count rises before the check. With totalPage 3, clicks move to 2 and 3
				// and refresh the list; the next click reaches 4 and only changes the label.
				currentPage++;
				if(currentPage > CCCharpterList.this.totalPage){
					loadMore.setText("到底啦，木有更多章节!");
				}else{
					charpterListAdapter.notifyDataSetChanged();
				}
			}
		});
        
        charpterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions that hold no chapter return null and produce a toast instead of
				// calling the listener.
				ComicInfoCharpter charpter = (ComicInfoCharpter) charpterList.getItemAtPosition(position);
				if(charpter == null){
					Toast toast = Toast.makeText(CCCharpterList.this.getContext(), "无法获取章节参数!", Toast.LENGTH_SHORT);
					toast.show();					
				}else{
					if(mOnClickItemListener != null){
						mOnClickItemListener.OnClick(comicSrcId, charpter);
					}	
				}
			
			}
		});
        
        final ImageView orderBtn = (ImageView) view.findViewById(R.id.charpterorderbtn); 
        orderBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until setData has stored a non-empty list.
				if(charpters == null || charpters.size() == 0){
					return;
				}
				orderFlg = ! orderFlg;
				// Paging restarts at one page. A fresh adapter is built, so read history is
				// reloaded and the holder map starts empty.
				CCCharpterList.this.currentPage = 1;
				loadMore.setText("加载更多章节");
				if(orderFlg){
					orderBtn.setImageResource(R.drawable.icon_dst_up);
					charpterListAdapter = new CharpterListAdapter(revCharpters);
					charpterList.setAdapter(charpterListAdapter);
				}else{
					orderBtn.setImageResource(R.drawable.icon_dst_down);
					charpterListAdapter = new CharpterListAdapter(charpters);
					charpterList.setAdapter(charpterListAdapter);
				}
			}
		});
        

        // A missing SD card leaves dlDb null; setData and getView then skip all download-state
        // lookups.
        try{
        	dlDb = DownLoadInfoDb.getInstance(getContext());
        }catch(NoSDcardException e){
        	dlDb = null;
        }
	}
	
	public void setOnClickItemListener(OnClickItemListener clickItemListener){
		mOnClickItemListener = clickItemListener; 
	}

	/**
	 * Returns false and changes nothing if the list or title is null or comicId is below 1. An
	 * empty list is stored but only shows the empty tip and returns false, without an adapter or
	 * page count. Returns true once the list is shown.
	 */
	public boolean setData(int comicId,int comicSrcId,String comicTitle,String thumb,ArrayList<ComicInfoCharpter> charpters){
		if(charpters == null){
			return false;
		}
		if(comicId < 1){
			return false;
		}
		if(comicTitle == null){
			return false;
		}
		this.comicId = comicId;
		this.comicSrcId = comicSrcId;
		this.comicTitle = comicTitle;
		this.comicThumb = thumb;
		this.charpters = charpters;
		View nothingTip = findViewById(R.id.nothingtip);
		if(charpters == null || charpters.size() == 0){
			nothingTip.setVisibility(View.VISIBLE);
			charpterList.setVisibility(View.GONE);
			return false;
        }else{
        	nothingTip.setVisibility(View.GONE);
        	charpterList.setVisibility(View.VISIBLE);
        }
		
        charpterListAdapter = new CharpterListAdapter(charpters);
        charpterList.setAdapter(charpterListAdapter);
        
        // Ceiling division: 61 chapters give 61/30 = 2 with remainder 1, so totalPage becomes 3.
        int totalSize = charpters.size();
        totalPage = totalSize / pageSize;
        if(totalSize % pageSize != 0){
        	totalPage++;
        }
        // A single page hides the load-more button. The empty case never reaches here because it
        // returned earlier.
        if(totalPage == 1){
	        loadMore.setVisibility(View.GONE);
        }else{
	        loadMore.setVisibility(View.VISIBLE);
        }
    	
        revCharpters = new ArrayList<ComicInfoCharpter>();
        for(int i=totalSize-1;i>=0;i--){
        	revCharpters.add(charpters.get(i));
        }
		if(dlDb != null){
			cacheCharpters = dlDb.getCacheCharptersByComicId(comicId, comicSrcId);
		}
		return true;
	}
	    

	/**
	 * Serves the first currentPage*30 chapters of the list it was given, and records which row
	 * holder shows each chapter id so updateCacheStatus can reach it.
	 */
	private class CharpterListAdapter extends BaseAdapter{
		private ArrayList<ComicInfoCharpter> list;
		private ComicReadHistory mReadHistory;
		/**
		 * Each chapter id maps to the holder of the most recently built row for it.
		 */
		private HashMap<Integer,ViewHolder> charpterIdToHolder;  // charpterId to ViewHolder

		public CharpterListAdapter(ArrayList<ComicInfoCharpter> charpterItems){
			this.list = charpterItems;
			try{
				// Read history is fetched once per adapter. A lookup failure leaves it null, and
				// then no row is marked as read.
				mReadHistory = ReadHistoryDb.getInstance(CCCharpterList.this.getContext()).getHistory(comicId);
			}catch(ReadHistoryDb.ReadHisthoryDbExcetion e){
				mReadHistory = null;
			}
			charpterIdToHolder = new HashMap<Integer,ViewHolder>();
		}
		
		@Override
		public int getCount() {
			// Shown rows are capped at the list size. With currentPage 2 and 45 chapters, 60 is
			// cut down to 45.
			int size = CCCharpterList.this.currentPage * CCCharpterList.this.pageSize;
			int totalSize = list.size();
			if(size > totalSize){
				size = totalSize;
			}
			return size;
		}
		
		/**
		 * Returns null when no row has been built for the id, or when the stored holder now
		 * carries a different id.
		 */
		public ViewHolder getViewHolderByCharpterId(int charpterId){
			ViewHolder v = charpterIdToHolder.get(new Integer(charpterId));
			if(v != null){
				L.i("charpter", "holder not null, charpterId="+charpterId+", v.charpterId="+v.charpterId);
			}
			if(v != null){
				if(v.charpterId != charpterId){
					return null;
				}
			}
			
			return v;
		}

		@Override
		public ComicInfoCharpter getItem(int position) {
			ComicInfoCharpter item = null;
			// Out-of-range positions give null rather than an exception; getItemId then reports 0.
			try{
				item = list.get(position);
			}catch(IndexOutOfBoundsException e){
				item = null;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			final ComicInfoCharpter item = getItem(position);
			return item != null ? item.getId() : 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored. Each call therefore
			// makes a new holder, which replaces the map entry for that chapter id.
			convertView = LayoutInflater.from(CCCharpterList.this.getContext()).inflate(R.layout.cc_comic_info_charpter_unit, null);
            
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.charpter_cache_btn = (CCCacheButtom) convertView.findViewById(R.id.charpter_cache_btn);
            viewHolder.cache_tag = (TextView) convertView.findViewById(R.id.cache_tag);
            convertView.setTag(viewHolder);
            
            final ComicInfoCharpter item = getItem(position);
            
            if(item == null){
            	return convertView;
            }
            
            L.i("charpter", "getview , charpterid="+item.getId());
            viewHolder.charpterId = item.getId();
            charpterIdToHolder.put(new Integer(item.getId()), viewHolder);
            
            viewHolder.title.setText(item.getTitle());
            
            ComicInfoCharpter cc = null;
            if(mReadHistory != null){
            	cc = mReadHistory.getCharpter(); 
            }
            // The last-read chapter gets the read background, and other rows get the normal one.
            // Even and odd positions alternate between two variants of each.
            if(cc != null && cc.getId() == item.getId()){
            	if(position % 2 == 0){
                	convertView.setBackgroundResource(R.drawable.charpterlist_db_readed_status);
            	}else{
                	convertView.setBackgroundResource(R.drawable.charpterlist_readed_status);
            	}
            }else{
            	if(position % 2 == 0){
                	convertView.setBackgroundResource(R.drawable.charpterlist_item_select_double_status);
            	}else{
                	convertView.setBackgroundResource(R.drawable.charpterlist_item_select_status);
            	}
            }
            
            // Every row starts as not cached, with zero progress and the gray download icon. The
            // database state below may then override this.
            viewHolder.charpter_cache_btn.setVisibility(View.VISIBLE);
            viewHolder.cache_tag.setVisibility(View.GONE);
            viewHolder.charpter_cache_btn.setProgress(0);
            viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
            viewHolder.charpter_cache_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The storage root comes from the app home path, or from the external card
					// when the setting selects it. Either one being null stops caching with a
					// toast.
					Setting setting = new Setting(CCCharpterList.this.getContext());
					File sdCardHome = AppUtil.getAppHomePath();
					if(setting.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD){
						sdCardHome = AppUtil.getExtSdCardHomePath();
					}
					
					if(sdCardHome == null){
						Toast.makeText(CCCharpterList.this.getContext(), "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
						return;
					}
					long canUsed = AppUtil.getSDCardAvailableSize();
					if(setting.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD){
						canUsed = AppUtil.getExtSDCardAvailableSize();
					}
					// Keeps 50 MiB in reserve and converts the rest to MiB. For example, 1100 MiB
					// free becomes 1050, which is compared with the chapter's size.
					canUsed = (canUsed - 50*1024*1024)/1024/1024;
					if(item.getSize() > canUsed){	
						String msg = "sd卡剩余空间不足, 请清理漫画缓存（或者清理其他多余文件）。";
						Toast.makeText(CCCharpterList.this.getContext(), msg, Toast.LENGTH_SHORT).show();
						return;
					}

					// When the check passes, the task is queued at once and the icon switches to
					// stop. Otherwise a confirmation dialog queues the same task on confirm,
					// without changing the icon.
					if(AppUtil.checkAllowDownComicOnMoblieNet(CCCharpterList.this.getContext())){
						try{
		    				ComicCache ccCache = new ComicCache(CCCharpterList.this.getContext());
		            		ArrayList<ComicInfoCharpter> cacheCharpters = new ArrayList<ComicInfoCharpter>();
		            		cacheCharpters.add(item);
		            		// The chapter is first registered as a one-item cache task for this
		            		// comic, then its download is started by chapter id.
		            		ccCache.addCacheTask(CCCharpterList.this.comicId, CCCharpterList.this.comicTitle, 
		            				CCCharpterList.this.comicSrcId, CCCharpterList.this.comicThumb, cacheCharpters);
		        			ccCache.sendCharpterCacheTask(comicId, comicSrcId, item.getId());
		        			Toast.makeText(CCCharpterList.this.getContext(), "缓存任务提交成功！", Toast.LENGTH_SHORT).show();
		        			viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_cache_stop);
		    			}catch(NoSDcardException e){
		    				Toast.makeText(CCCharpterList.this.getContext(), "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
		    			}							
					}else{
						new AlertDialogWrap(CCCharpterList.this.getContext(), "确认继续缓存?",
								"亲！在移动网络环境下缓存漫画会比较费流量哦！", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				    			try{
				    				ComicCache ccCache = new ComicCache(CCCharpterList.this.getContext());
				            		ArrayList<ComicInfoCharpter> cacheCharpters = new ArrayList<ComicInfoCharpter>();
				            		cacheCharpters.add(item);
				        			ccCache.addCacheTask(CCCharpterList.this.comicId, CCCharpterList.this.comicTitle, 
				        					CCCharpterList.this.comicSrcId, CCCharpterList.this.comicThumb, cacheCharpters);
									ccCache.sendCharpterCacheTask(comicId, comicSrcId, item.getId());
									Toast toast = Toast.makeText(CCCharpterList.this.getContext(), "缓存任务提交成功！", Toast.LENGTH_SHORT);
									toast.show();
				    			}catch(NoSDcardException e){
				    				Toast.makeText(CCCharpterList.this.getContext(), "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
				    			}
								
							}
						}, null);
					}
				}
			});
            
            if(dlDb != null){
            	// Status -1 shows the error icon, 3 shows the stop icon, and 0 or any other value
            	// shows the gray icon. Status 0 additionally marks the row as cached below.
            	CacheCharpter currentCacheCharpter = dlDb.getCharpterById(item.getId());
            	if(currentCacheCharpter != null){
            		switch(currentCacheCharpter.getStatus()){
            		case -1:
            			viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_cache_error);
            			break;
            		case 0:
            			viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
            			break;
            		case 3:
            			viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_cache_stop);
            			break;
            		default:
            			viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
                		break;
            		}
            		
            		// Progress is in degrees, 0 to 360: 5 of 20 pages give 90. A zero count gives
            		// NaN in float math, which the int cast turns into 0. A nonzero count of
            		// successes over zero gives infinity, which the cast clamps to
            		// Integer.MAX_VALUE.
            		float progress = ((float)currentCacheCharpter.getSuccessdowns()/currentCacheCharpter.getCount())*360;
            		viewHolder.charpter_cache_btn.setProgress((int)progress);
            		L.i("charpterlist", "cache: "+currentCacheCharpter.getSuccessdowns()+", progress="+progress);
            		// A finished chapter swaps the hidden button for the cached tag, and its click
            		// now only reports that it is already cached.
            		if(currentCacheCharpter.getStatus() == 0){
            			viewHolder.cache_tag.setVisibility(View.VISIBLE);
            			viewHolder.cache_tag.setText("已缓存");
                        viewHolder.charpter_cache_btn.setVisibility(View.GONE);
                        viewHolder.charpter_cache_btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Toast toast = Toast.makeText(CCCharpterList.this.getContext(), "已经缓存！", Toast.LENGTH_SHORT);
								toast.show();
							}
						});
            		}else{
            			viewHolder.cache_tag.setVisibility(View.GONE);
            			viewHolder.charpter_cache_btn.setVisibility(View.VISIBLE);
            		}
            	}
            }
			return convertView;
		}
		
		/**
		 * charpterId is stored so getViewHolderByCharpterId can confirm that a holder still shows
		 * the chapter it was looked up for.
		 */
		private class ViewHolder{
			TextView title;
			CCCacheButtom charpter_cache_btn;
			TextView cache_tag;
			int charpterId;
		}
	}
	
    /**
     * Updates only rows built by the current adapter. If the chapter's row was never built, or the
     * order button has replaced the adapter since, only a log line results. Icon choice follows
     * the same status mapping as getView.
     */
    public void updateCacheStatus(int ctl_charpterid, int ctl_success, 
			int ctl_total, int ctl_status){
    	if(charpterListAdapter != null){
    		CharpterListAdapter.ViewHolder holder = charpterListAdapter.getViewHolderByCharpterId(ctl_charpterid);
    		L.i("charpter", "updateCacheStatus");
    		if(holder == null){
    			L.i("charpter", "holder is null");
    		}else{
	    		// Same degree conversion as in getView: 3 of 12 pages give 90.
	    		float progress = ((float)ctl_success/ctl_total)*360;
	    		holder.charpter_cache_btn.setProgress((int)progress);
	    		
	    		// Visibility is set before the icon switch. For status 0 the button is hidden, but
	    		// its icon and listener are still replaced.
	    		if(ctl_status == 0){
	    			holder.cache_tag.setVisibility(View.VISIBLE);
	    			holder.cache_tag.setText("已缓存");
	                holder.charpter_cache_btn.setVisibility(View.GONE);
	    		}else{
	    			holder.cache_tag.setVisibility(View.GONE);
	    			holder.charpter_cache_btn.setVisibility(View.VISIBLE);
	    		}
	    		
	    		switch(ctl_status){
	    		case -1:
	    			holder.charpter_cache_btn.setIcon(R.drawable.icon_cache_error);
	    			break;
	    		case 0:
	    			holder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
	    			holder.charpter_cache_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast toast = Toast.makeText(CCCharpterList.this.getContext(), "已经缓存！", Toast.LENGTH_SHORT);
							toast.show();
						}
					});
	    			break;
	    		case 3:
	    			holder.charpter_cache_btn.setIcon(R.drawable.icon_cache_stop);
	    			break;
	    		default:
	    			holder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
	        		break;
	    		}
    		}
    	}
    }
}
