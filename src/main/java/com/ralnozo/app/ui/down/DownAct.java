/*
 * Shows the comics cached in the download database and lets the user start or stop caching of all
 * comics, pause or queue one comic, open its chapter manager, or delete its cached data. Commands
 * go out as "comic.downservice.control" broadcasts and as ComicCache tasks. Progress comes back as
 * "comic.downservice.downstatus" broadcasts, which the receiver matches to visible rows through
 * the adapter's id-to-position map. loadData rebuilds the list on every resume and whenever a
 * broadcast reports a finished, unfinished, paused or error status. Deletion runs on a worker
 * thread and reports back to the UI thread through MyHandler.
 */
package com.ralnozo.app.ui.down;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.biz.ComicCache;
import com.ralnozo.app.db.CharpterImageDb;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.SiteDb;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.CacheComic;
import com.ralnozo.app.ui.CCCharpterListAct;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.NoSDcardException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DownAct extends Activity {

	private ListView comiclist;
	private ComicListAdapter adapter = null;
	private TextView cachestatus;
	private TextView nothingTip;
	private DownLoadInfoDb dlDb = null;
	private ImageView btn_allcache;
	/**
	 * Whether the all-cache button is in the caching state; each tap flips it, and loadData resets
	 * it from the download queue size.
	 */
	private boolean isCacheFlg = false;
	
	private CharpterCacheStatusReceiver cacheStatusReceiver;
	/**
	 * While true, the next status broadcast first runs a full loadData, so the list includes newly
	 * queued comics; it is set back to true each time caching of all comics starts.
	 */
	private boolean isFirstRecvMsg = true;
	
	/**
	 * The comic whose menu button was tapped last; the item menu, its dialogs and the delete
	 * thread all act on it.
	 */
	private CacheComic mCurrentSelectItem;
	private AlertDialog mItemMenuDialog;
	private ProgressDialog pdDialog;
	/**
	 * Created with the activity on the main thread, so messages posted from the delete thread are
	 * handled on the UI thread.
	 */
	private Handler mHandler = new MyHandler();
	
	private DownAct me;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cc_cache_main);
	    me=this;
		
		//注册广播接收
		cacheStatusReceiver = new CharpterCacheStatusReceiver();
		IntentFilter filter = new IntentFilter("comic.downservice.downstatus");
		// Registered here and unregistered in onDestroy, so status broadcasts reach this screen
		// for its whole lifetime, including while it is paused.
		registerReceiver( cacheStatusReceiver,  filter);
		
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in the chapter screens opened from this
		// list.
		loadData();
		MobclickAgent.onPageStart("ComicDownManager");
    	MobclickAgent.onResume(this);
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("ComicDownManager");
    	MobclickAgent.onPause(this);
	}
	
	/**
	 * Resets the adapter and flags, then wires up the list, buttons and dialogs; this must run
	 * before loadData, which uses comiclist, nothingTip and the status views.
	 */
	private void initView() {
		adapter = null;
		isFirstRecvMsg = true;
		isCacheFlg = false;
		
		comiclist = (ListView)findViewById(R.id.comiclist);
		comiclist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
		        
				// getItem returns null instead of throwing for a position outside the list, and
				// the null branch below reports that case.
				CacheComic cc = adapter.getItem(position);
				
				if( cc == null ){
					
					Toast toast = Toast.makeText(me, "无法获取缓存漫画参数", Toast.LENGTH_SHORT);
			        toast.show();
				}else{
					
		    		// Opens the per-comic chapter cache screen, keyed by comic id and source id.
		    		Intent intent = new Intent();
			        intent.setClass(me, CacheCharpterAct.class);
			        intent.putExtra("comicId", cc.getComicId());
			        intent.putExtra("comicSrcId", cc.getComicSrcId());
			        intent.putExtra("title", cc.getTitle());
			        intent.putExtra("comicThumb", cc.getThumb());
			        
			        startActivity( intent );
					overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
				}
			}
			
		});	
		
		try {
			// If the database cannot be opened, dlDb stays null and loadData then shows an empty
			// list.
			dlDb = DownLoadInfoDb.getInstance(me);
		} catch (NoSDcardException e1) {
			
			Toast toast = Toast.makeText(me, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT);
	        toast.show();
		}
	    
		//全部缓存按钮
		btn_allcache = (ImageView)findViewById(R.id.btn_allcache);
		btn_allcache.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//更新全部缓存的状态
				isCacheFlg = !isCacheFlg;
				
				if( isCacheFlg ){//启动缓存
					
					// On a mobile network where downloads are not allowed without asking, the user
					// must confirm before anything is sent.
					if (!AppUtil.checkAllowDownComicOnMoblieNet(me)) {
						
						// The cache task is sent only when the user confirms; no listener is set
						// for the negative button. Until then caching has not started.
						isCacheFlg = false;
						new AlertDialogWrap(me, "确认继续缓存?", "亲！在移动网络环境下缓存漫画会比较费流量哦！", 
								
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Sets the flag again, since the branch above cleared it,
										// then runs the same start sequence as the direct branch.
										isCacheFlg = true;
										switchStartCache();
										isFirstRecvMsg = true;
										
										try {
											ComicCache ccCache;
											ccCache = new ComicCache(me);
											ccCache.sendAllComicCacheTask();
										} catch (NoSDcardException e) {
											// Without an SD card the button goes back to the
											// stopped state, so the flag and the icon stay in
											// step.
											isCacheFlg = false;
											switchStopCache();
											Toast.makeText(me, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT).show();
										}
									}
								}, null);
					}
					else{
						
						switchStartCache();
						isFirstRecvMsg = true;
		
						try {
							ComicCache ccCache;
							ccCache = new ComicCache(me);
							ccCache.sendAllComicCacheTask();
						} catch (NoSDcardException e) {
							// Same rollback as in the confirmation path: the flag, icon and text
							// return to stopped.
							isCacheFlg = false;
							switchStopCache();
							Toast.makeText(me, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT).show();
						}
					}
				}else{//停止缓存
					
					switchStopCache();
									
					// The stopped icon and text are shown right away, without waiting for any
					// reply to the broadcast.
					Intent intent = new Intent("comic.downservice.control");
					intent.putExtra("control", 3);
					sendBroadcast( intent );
				}
			}
			
		});
		
		//缓存状态栏
		cachestatus = (TextView)findViewById(R.id.cachestatus);
		nothingTip = (TextView)findViewById(R.id.nothingtip);
	
		//for delete progress dialog
		pdDialog = new ProgressDialog(me);
		 
		pdDialog.setTitle("任务处理中");
		pdDialog.setMessage("正在删除缓存数据...");
		pdDialog.setCancelable(false);
		
		ImageView btn_back = (ImageView)findViewById(R.id.header_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    me.finish();
			}
		});
	}
	
	/**
	 * 初始化条目操作弹窗
	 */
	private void initItemMenuDialog(){
	    		
		// Rebuilt on each menu tap so that the second item reads start or pause to match the
		// selected comic's status. The three items keep fixed positions, which controlItemClick
		// relies on.
		AlertDialog.Builder builder = new AlertDialog.Builder(me);

		String items[] = new String[]{"章节管理","开始","删除"};
		
		//正在缓存(4)或等待(3)时显示暂停
		if( mCurrentSelectItem.getStatus() == 4 || mCurrentSelectItem.getStatus() == 3 ){

			items = new String[]{"章节管理","暂停","删除"};
		}
		
		builder.setItems( items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				controlItemClick(which);
			}
		});
		
		builder.setNegativeButton("取消", null);
		
		mItemMenuDialog = builder.create();
	}
	
	/**
	 * 条目操作菜单点击
	 * @param which 项目位置
	 */
	private void controlItemClick(int which) {
	
		if( mCurrentSelectItem == null ){
			
			return;
		}
		
		// which is the item index: 0 opens chapter management, 1 starts or pauses, 2 deletes.
		switch( which ){
		
			case 0:
			{
	    		Intent intent = new Intent();
				intent.setClass(me,  CCCharpterListAct.class);
		        
		        intent.putExtra("comicId", mCurrentSelectItem.getComicId());
		        intent.putExtra("comicSrcId", mCurrentSelectItem.getComicSrcId());
		        intent.putExtra("comicTitle", mCurrentSelectItem.getTitle());
		        intent.putExtra("comicThumb", mCurrentSelectItem.getThumb());
		        // The chapter screen gets the site title, looked up from the comic's source id.
		        intent.putExtra("siteName", SiteDb.getInstance(me).getSiteTitle(mCurrentSelectItem.getComicSrcId()));
		        
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			}
			break;
			case 1:
			{
				// Status 4 (caching) or 3 (waiting) means the menu offered pause. Both the
				// database row and the adapter copy get status 2, then control code 4 with both
				// comic ids is broadcast.
				if( mCurrentSelectItem.getStatus() == 4 || mCurrentSelectItem.getStatus() == 3 ){
					
					dlDb.updateComicStatus( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId(), 0, 2 );
					adapter.updateComicStatus( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId(), 2 );
					
					Intent intent = new Intent("comic.downservice.control");
					intent.putExtra("control", 4);
					intent.putExtra("comicId", mCurrentSelectItem.getComicId());
					intent.putExtra("comicSrcId", mCurrentSelectItem.getComicSrcId());
					sendBroadcast( intent );
				}else{
					
					// Otherwise the comic is queued: once its cache task is sent, the database and
					// the row move to status 3 (waiting), behind the same mobile-network
					// confirmation as the all-cache button.
					if (!AppUtil.checkAllowDownComicOnMoblieNet(me)) {
						
						new AlertDialogWrap(me, "确认继续缓存?", "亲！在移动网络环境下缓存漫画会比较费流量哦！", 
								
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											ComicCache ccCache = new ComicCache(me);
											ccCache.sendComicCacheTask( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId() );
									        
											dlDb.updateComicStatus( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId(), 0, 3 );
											adapter.updateComicStatus( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId(), 3 );
										} catch (NoSDcardException e) {}
									}
								}, null);
					}
					else{
						
						try {
							ComicCache ccCache = new ComicCache(me);
							ccCache.sendComicCacheTask( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId() );
						        
							dlDb.updateComicStatus( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId(), 0, 3 );
							// Status changes only after sendComicCacheTask returns, so an SD-card
							// failure leaves both the database and the row as they were.
							adapter.updateComicStatus( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId(), 3 );
						} catch (NoSDcardException e) {}
					}
				}
				
				adapter.notifyDataSetChanged();
			}
			break;
			case 2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(me);
				builder.setTitle("确认删除？");
				builder.setMessage("删除章节后，将会清空相应的缓存数据！");
						
			    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	tipDialog.dismiss();
			        }
			    });
			    
			    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			        public void onClick(DialogInterface dialog, int which) {
			            tipDialog.dismiss();
			       	
			            pdDialog.show();
			            
			            // Deletion runs off the UI thread. Its only way back is a message to
			            // mHandler, which also closes the progress dialog.
			            new Thread(new Runnable(){
			            	
			            	@Override
							public void run() {

								
			            		ArrayList<CacheCharpter> ccs =  dlDb.getCharptersByComicId( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId() );
			            		if( ccs != null ){
			            			
					            	for( CacheCharpter cc : ccs ){
					            		
					            		// Chapters still being downloaded are skipped, and their
					            		// images and records are kept.
					            		if( !dlDb.checkCharpterIsDowning( cc.getComicid(), cc.getComicsrcid(), cc.getCharpterid() )){
					            			
					            			CharpterImageDb ciDb;
											try {
												// Image removal errors are swallowed so the chapter
												// record below is still removed.
												ciDb = new CharpterImageDb( cc.getComicid(), cc.getCharpterid(), me );
						            			ciDb.removeImages();
											} catch (NoSDcardException e) {
											} catch (CharpterImageDb.InitialImageDbException e) {
											} catch (IllegalArgumentException e) {}
					            			
					            			dlDb.removeCharpterById( cc.getCharpterid() );
					            			dlDb.updateComicStatus( cc.getComicid(), cc.getComicsrcid(), -1 );
					            		}
					            	}
			            		}
			            		
			            		// Re-reading decides the outcome: a null result is taken to mean
			            		// no chapter is left. For example, with three chapters and one
			            		// still downloading, two are removed, one is returned here, and
			            		// FLG_UNDELETE_OK is sent.
			            		ArrayList<CacheCharpter> ccs1 =  dlDb.getCharptersByComicId( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId() );
								if( ccs1 == null ){
									
									//章节已全部删除，移除漫画记录及其数据目录
				            		dlDb.removeComicById( mCurrentSelectItem.getComicId(), mCurrentSelectItem.getComicSrcId() );
				            		
				            		// Only after the record is removed is the comic's data
				            		// directory deleted, keyed by comic id alone.
				            		AppUtil.removeComicDataDir( mCurrentSelectItem.getComicId() );
				            		
				            		mHandler.sendEmptyMessage(MyHandler.FLG_DELETE_OK);
								}else{
									
									mHandler.sendEmptyMessage(MyHandler.FLG_UNDELETE_OK);
								}
							}
			            	
			            }).start();
			        }
			    });
			    
			    tipDialog = builder.create();
			    tipDialog.show();
			}
			break;
		}
	}
	
	/**
	 * Changes only the button icon and status text; callers keep isCacheFlg in step themselves.
	 */
	private void switchStartCache(){
		
		btn_allcache.setImageResource(R.drawable.icon_cache_stop);
		cachestatus.setText("正在缓存...");
	}
	
	/**
	 * Counterpart of switchStartCache. loadData also calls it first, so the button shows stopped
	 * unless the queue says otherwise.
	 */
	private void switchStopCache(){
	
		btn_allcache.setImageResource(R.drawable.icon_cache_start);
		cachestatus.setText("暂停中...");
	}
		
	@Override
	public void onDestroy(){
		
		if( cacheStatusReceiver != null ){
			
			unregisterReceiver( cacheStatusReceiver );
		}
		
		if( pdDialog != null ){
			
			// Closes the progress dialog if a delete still shows it when the activity is
			// destroyed.
			pdDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	/**
	 * 加载缓存漫画
	 */
	private void loadData() {
		
		switchStopCache();
		
		ArrayList<CacheComic> comics = null;
		
		if( dlDb == null ){
			
			comics = new ArrayList<CacheComic>();
		}else{
			
			comics = dlDb.getAllComics();
			if( comics == null ){
				
				comics = new ArrayList<CacheComic>();
			}
			
			//判断是否在缓存队列中还有数据
		    int cacheQueueSize = dlDb.getCacheQueueSize();
		    if( cacheQueueSize > 0 ){
		    	
		    	isCacheFlg = true;
		    	switchStartCache();
		    }else{
		    	
		    	isCacheFlg = false;
		    	switchStopCache();
		    }
		}
		
		//检查加载的列表状态
		if( comics == null || comics.size() == 0 ){
			
			nothingTip.setVisibility(View.VISIBLE);
			nothingTip.setText("还没有漫画被缓存!");
			comiclist.setVisibility(View.GONE);
		}else{
			
			comiclist.setVisibility(View.VISIBLE);
			nothingTip.setVisibility(View.GONE);
		
			if( comics != null ){
				
				if( adapter == null ){
					
					adapter = new ComicListAdapter( comics );
					comiclist.setAdapter(adapter);
				}else{
					
					adapter.reset( comics );
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 带单位的文件大小
	 * @param useCacheQuota
	 * @return
	 */
	private String translateUnit( int useCacheQuota ){
		
		String useCacheTip;
		if( useCacheQuota < 1024){
			
			if( useCacheQuota == 0 ){
				
				useCacheTip = "0";
			}else{
				
				useCacheTip = String.valueOf(useCacheQuota)+"K";
			}
		}else{
			
			DecimalFormat decimalFormat=new DecimalFormat("#.00"); 
			useCacheTip = decimalFormat.format( useCacheQuota / (double)1024 ) +"M";
		}
		
		return useCacheTip;
	}
	
	/**
	 * 获取缓存状态提示
	 * @param status
	 * @return
	 */
	private String getCacheStatusTip( int status ){
		
		String msg;
		switch( status ){
		
		case 0:msg = "已完成";break;
		case 1:msg = "未完成";break;
		case 2:msg = "已暂停";break;
		case 3:msg = "等待";break;
		case 4:msg = "正在缓存";break;
		case -1:
		default:msg = "错误";break;
		}
		
		return msg;
	}
	
	/**
	 * 漫画列表数据适配器
	 */
	private class ComicListAdapter extends BaseAdapter{
		
		private ArrayList<CacheComic> comics;
		private HashMap<String,Integer> comicIdToPos;
		
		public ComicListAdapter( ArrayList<CacheComic> comics ){
			
			reset( comics );
		}		
		
		/**
		 * 重置数据集
		 * @param comics
		 */
		public void reset( ArrayList<CacheComic> comics ){
			
			this.comics = comics;
			
			comicIdToPos = new HashMap<String,Integer>();
			int size = comics.size();
			for( int i=0; i<size; i++ ){
				
				CacheComic cc = comics.get(i);
				String key = String.valueOf(cc.getComicId())+"_"+String.valueOf(cc.getComicSrcId());
				comicIdToPos.put( key, i );
			}
		}
		
		/**
		 * 更新漫画缓存状态
		 * @param comicId
		 * @param status
		 */
		public void updateComicStatus( int comicId, int comicSrcId, int status ){
			
			String key = String.valueOf(comicId)+"_"+String.valueOf(comicSrcId);
			Integer position = comicIdToPos.get(key);
			
			if( position != null ){
				
				try{
					
					CacheComic cc = comics.get( position );
					if( cc != null ){
						
						cc.setStatus( status );
					}
				}catch( IndexOutOfBoundsException e ){}
			}
		}
		
		/**
		 * 根据漫画ID获取ViewHolder
		 * @param comicId
		 */
		public ViewHolder getViewHolderByComicId( int comicId, int comicSrcId ){

			ViewHolder holder = null;
			String key = String.valueOf(comicId)+"_"+String.valueOf(comicSrcId);
			Integer position = comicIdToPos.get(key);
			if( position != null ){
				
				//子视图下标相对于第一个可见条目
				View v = comiclist.getChildAt( position - comiclist.getFirstVisiblePosition() );
				if( v != null ){
					
					holder = (ViewHolder)v.getTag();
					//再次核对是否为漫画ID相同
					if( holder != null && holder.comicId != comicId ){
						
						holder = null;
					}
				}
			}
			
			return holder;
		}
		
		@Override
		public int getCount() {
			return comics.size();
		}

		@Override
		public CacheComic getItem(int position) {
			
			CacheComic cc = null;
			try{
				
				cc = comics.get(position);
			}catch( IndexOutOfBoundsException e ){}
			
			return cc;
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			CacheComic comic = getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				
				convertView=LayoutInflater.from(me).inflate(R.layout.cc_cache_comic_list_unit, null);		
		        
				viewHolder = new ViewHolder();
		    	viewHolder.comicTitle = (TextView) convertView.findViewById(R.id.comicTitle);
				viewHolder.cacheStatus = (TextView) convertView.findViewById(R.id.cachestatus);
				viewHolder.thumb = (ImageView)convertView.findViewById( R.id.thumb );
				viewHolder.currentStatus = (TextView)convertView.findViewById(R.id.currentcachestatus);
				viewHolder.menubtn = (ImageView)convertView.findViewById(R.id.menubtn);
				convertView.setTag( viewHolder );
		    } else {
		    	
		        viewHolder = (ViewHolder) convertView.getTag();
		    }
		    
		    // Records which comic this recycled view now shows, for the check in
		    // getViewHolderByComicId.
		    viewHolder.comicId = comic.getComicId();//绑定ID
		    
			String siteName = SiteDb.getInstance(me).getSiteTitle(comic.getComicSrcId());
			viewHolder.comicTitle.setText( comic.getTitle() + "  (站点: " +siteName +")" );
			viewHolder.cacheStatus.setText("已缓存： "+comic.getCaches()+" 个章节    "+ getCacheStatusTip( comic.getStatus() ));
			// The live progress line is hidden on every bind; only the receiver shows it, for the
			// row being cached.
			viewHolder.currentStatus.setVisibility(View.GONE);
			// A new listener per bind captures this position, so a recycled row's button opens the
			// menu for the comic it now shows.
			viewHolder.menubtn.setOnClickListener( new MenuBtnClickListener(position) );
			
			ImageLoader.getInstance().displayImage( comic.getThumb(), viewHolder.thumb, AppUtil.getCommonUILoptions() );

			return convertView;
		}

		private class ViewHolder {

		    TextView comicTitle;
		    TextView cacheStatus;
		    ImageView thumb;
		    TextView currentStatus;
		    ImageView menubtn;
		    int comicId;
		}

		/**
		 * 条目菜单按钮点击监听
		 */
		private class MenuBtnClickListener implements View.OnClickListener{
			
			private int position;
			
			public MenuBtnClickListener( int pos ){
				
				position = pos;
			}
			
			@Override
			public void onClick(View v) {
				
				// The item is looked up at click time and is null if the list has shrunk since the
				// row was bound.
				CacheComic cc = getItem(position);
				if( cc != null ){
					
					mCurrentSelectItem = cc;
					// The dialog is rebuilt before the title is set, since initItemMenuDialog
					// replaces mItemMenuDialog.
					initItemMenuDialog();
					mItemMenuDialog.setTitle( cc.getTitle() );
					mItemMenuDialog.show();
				}
			} 
		}
	}
	
	/**
	 * FLG_DELETE_OK closes the progress dialog and reloads the list. FLG_UNDELETE_OK closes it
	 * after a toast that chapters still downloading could not be deleted, and leaves the list as
	 * it was.
	 */
	private class MyHandler extends Handler{
		
		public static final int FLG_DELETE_OK = 1;
		public static final int FLG_UNDELETE_OK = 2;
		
		@Override
		public void handleMessage(Message msg) {
			
			if( msg.what == FLG_DELETE_OK ){
				
				if( pdDialog != null ){
					
					pdDialog.cancel();
				}
				
				loadData();
			}
			else if( msg.what == FLG_UNDELETE_OK ){
				
				Toast toast = Toast.makeText(me, "无法删除正在下载的章节", Toast.LENGTH_SHORT);
		        toast.show();
		        
		        if( pdDialog != null ){
					
					pdDialog.cancel();
				}
			}
		}
		
	}
	
	
	/**
	 * The delete confirmation dialog, kept in a field so its own button listeners can dismiss it.
	 */
	private AlertDialog tipDialog;
	
	/**
	 * 接收章节缓存状态
	 */
	private class CharpterCacheStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
					
			int ctl_comicId = intent.getIntExtra( "comicId", -1 );
			intent.getIntExtra( "charpterid", -1 );
			int ctl_status = intent.getIntExtra( "status", -1 );
			int ctl_total = intent.getIntExtra( "total", -1 );
			int ctl_success = intent.getIntExtra( "success", -1 );
			int ctl_comicSrcId = intent.getIntExtra( "comicSrcId", -1 );
			int successSize = intent.getIntExtra( "successSize", -1 );
			String ctl_title = intent.getStringExtra("charpterTitle");
					
			// Nothing happens until the adapter exists, which is only after loadData has found at
			// least one comic.
			if( adapter != null ){
				
				if( isFirstRecvMsg ){
					
					isFirstRecvMsg = false;
					loadData();
				}
				
				// Only a row that is on screen gets the live status line.
				ComicListAdapter.ViewHolder holder = adapter.getViewHolderByComicId(ctl_comicId, ctl_comicSrcId);
				if( holder != null ){
					
					holder.currentStatus.setVisibility(View.VISIBLE);
					
					// For example, status 4, title "Ch 5", successSize 2048, success 12 and total
					// 30 give the caching label followed by "  Ch 5  cached(2.00M)   12P/30P".
					String cacheStatus = getCacheStatusTip( ctl_status ) 
							+"  "+ctl_title+"  cached("+translateUnit(successSize)+")   "+String.valueOf(ctl_success)+"P/"+ctl_total+"P";
					holder.currentStatus.setText(cacheStatus);
					
					//已完成、未完成、错误、已暂停时刷新列表
					if( ctl_status == 0 || ctl_status == 1 
							|| ctl_status == -1
							|| ctl_status == 2 ){
						
						// Rebinding through loadData hides the progress line again, since getView
						// sets it to GONE.
						loadData();
					}
				}
			}
		}
	}
}
