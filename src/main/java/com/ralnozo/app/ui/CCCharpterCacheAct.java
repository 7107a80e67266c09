/*
 * Lets the user pick chapters of one comic that are not cached yet and submit them as a cache
 * task. The comic id, source id, title, thumbnail and chapter list come from the launching intent,
 * and chapters already recorded in DownLoadInfoDb are filtered out on create and again on every
 * resume. One CharpterListAdapter keeps a checked flag per row. The order button swaps between the
 * filtered list and its reversed copy. The header button runs ConfirmCacheListener, which checks
 * storage, asks for confirmation and hands the selection, sorted by sid, to ComicCache.
 */
package com.ralnozo.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.biz.ComicCache;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.NoSDcardException;
import com.ralnozo.app.util.Setting;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class CCCharpterCacheAct extends Activity {
	private CCCharpterCacheAct self;
	private ListView listView;
	private TextView selectall;
	/**
	 * false shows charpters in the order given; true shows revCharpters. onResume also uses it to
	 * pick which list the adapter is reset to.
	 */
	private boolean orderFlg = false;
	private int comicId;
	private int comicSrcId;
	private String comicTitle;
	private String comicThumb;

	/**
	 * Chapters from the intent minus those already cached; revCharpters holds the same items in
	 * reverse.
	 */
	private ArrayList<ComicInfoCharpter> charpters;
	private ArrayList<ComicInfoCharpter> revCharpters;

	private CharpterListAdapter charpterListAdapter = null;
	/**
	 * Tracks the select-all label; every adapter construction or reset puts it back to false.
	 */
	private boolean isSelectAll = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cc_charpter_cache);
		self = this;

		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		comicTitle = intent.getStringExtra("title");
		comicId = intent.getIntExtra("comicId", -1);
		comicSrcId = intent.getIntExtra("comicSrcId", -1);
		comicThumb = intent.getStringExtra("thumb");
		charpters = intent.getParcelableArrayListExtra("charpters");
		// Cached chapters are dropped before anything is shown; a missing list or an unreadable SD
		// card leaves an empty list.
		charpters = filterCachedCharpter(charpters);

		// initHeader assigns selectall, so it must run before the select-all listener below and
		// before any adapter is built, because the adapter constructor writes to selectall.
		initHeader();

		listView = (ListView) findViewById(R.id.charpterlist);
		// Left null here so that the first onResume builds the adapter, which starts the list in
		// the order given.
		charpterListAdapter = null;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The holder set in getView; toggling its checkbox fires that row's change
				// listener, which records the new state in checkeds.
				CharpterListAdapter.ViewHolder viewHolder = (CharpterListAdapter.ViewHolder) v.getTag();
				if (viewHolder != null) {
					viewHolder.downCheckBox.setChecked(!viewHolder.downCheckBox.isChecked());
				}
			}
		});

		//倒序下的显示
		revCharpters = new ArrayList<ComicInfoCharpter>();
		for (int i=charpters.size()-1; i >=0 ; i--) {
			revCharpters.add(charpters.get(i));
		}

		selectall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				isSelectAll = !isSelectAll;
				if (isSelectAll) {
					selectall.setText("取消");
					// Sets every flag at once; the redraw below makes getView push the flags into
					// the visible checkboxes.
					charpterListAdapter.setAllCheckStatus(true);
				} else {
					selectall.setText("全选");
					charpterListAdapter.setAllCheckStatus(false);
				}
				charpterListAdapter.notifyDataSetChanged();
			}
		});
			
		final ImageView orderBtn = (ImageView) findViewById(R.id.charpterorderbtn);
		orderBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				orderFlg = !orderFlg;
				if (orderFlg) {
					orderBtn.setImageResource(R.drawable.icon_dst_up);
					
					// A fresh adapter is built on each switch, so every selection is cleared and
					// the select-all label reverts.
					charpterListAdapter = new CharpterListAdapter(self, revCharpters);
					listView.setAdapter(charpterListAdapter);
					
				} else {
					orderBtn.setImageResource(R.drawable.icon_dst_down);
				
					charpterListAdapter = new CharpterListAdapter(self, charpters);
					listView.setAdapter(charpterListAdapter);
				}
			}
		});
	}

	private void initHeader() {
		ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);
		Button btn_down = (Button) findViewById(R.id.header_btn_down);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CCCharpterCacheAct.this.finish();
			}
		});
		selectall = (TextView) findViewById(R.id.selectall);

		TextView header_title = (TextView) findViewById(R.id.header_title);
		header_title.setText(comicTitle + "缓存管理");
		btn_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When this returns true the confirmation runs at once; otherwise the user must
				// first accept a warning about mobile data. The listener ignores its view, so the
				// dialog path passes null.
				boolean allow = AppUtil.checkAllowDownComicOnMoblieNet(self);
				if (allow) {
					ConfirmCacheListener confirmCacheListener = new ConfirmCacheListener();
					confirmCacheListener.onClick(v);
					return;
				} 
					
				
				new AlertDialogWrap(self, "确认继续缓存?", "亲！在移动网络环境下缓存漫画会比较费流量哦！", 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						ConfirmCacheListener confirmCacheListener = new ConfirmCacheListener();
						confirmCacheListener.onClick(null);
					}
				}, 
				null);
			}
		});
	}
	
	/**
	 * Builds and shows the confirmation dialog. tipDialog is assigned before show(), and the
	 * button handlers can only run after that, so they find it set.
	 */
	private class ConfirmCacheListener implements View.OnClickListener {
		private AlertDialog tipDialog;
		
		public void onClick(View v) {
			MobclickAgent.onEvent(CCCharpterCacheAct.this, "comic_caches");
			final Setting setting = new Setting(self);
			File sdCardHome = AppUtil.getAppHomePath();
			// The storage root follows the cache-location setting; null means no usable card, and
			// nothing is submitted.
			if (setting.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD) {
				sdCardHome = AppUtil.getExtSdCardHomePath();
			}
			
			if (sdCardHome == null) {
				Toast toast = Toast.makeText(self,
						"找不到SD卡，无法缓存！", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			
			// Flags are read in display position, and the result is sorted by sid ascending
			// whatever order is shown.
			final ArrayList<ComicInfoCharpter> selecteds = charpterListAdapter.getSelectCharpter();
			int size = selecteds.size();
			if (size == 0) {
				Toast toast = Toast.makeText(self,
						"请选择需要缓存的章节!", Toast.LENGTH_SHORT);
				toast.show();
				return;
			} else {
				float spaceSize = 0;
				for (ComicInfoCharpter charpter : selecteds) {
					spaceSize += charpter.getSize();
				}
				
				long sdAvailableSize = AppUtil.getSDCardAvailableSize();
				if (setting.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD) {
					sdAvailableSize = AppUtil.getExtSDCardAvailableSize();
				}
				//需要过滤50M空间
				sdAvailableSize = (sdAvailableSize - 1024 * 1024 * 50) / 1024 / 1024;
				// "#.00" always prints two decimals, so 120.456 becomes "120.46".
				DecimalFormat decimalFormat=new DecimalFormat("#.00");   
				
				String msg = "缓存 " + selecteds.size() + " 个章节，"
						+ "共需要 " + decimalFormat.format(spaceSize) + " Mb 存储空间";
				boolean isEnoughSpace = true;
				if (spaceSize > sdAvailableSize) {
					isEnoughSpace = false;
				}

				if (!isEnoughSpace) {
					msg = "sd卡剩余空间不足, 请清理漫画缓存（或者清理其他多余文件）。";
				}
				
				final boolean cbIsEnoughSpace = isEnoughSpace;

				AlertDialog.Builder builder;
				// The two-argument builder is only used from Honeycomb on, where it applies the
				// dark Holo theme; older versions get the default theme.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					builder = new AlertDialog.Builder(self);
				} else {
					builder = new AlertDialog.Builder(self, AlertDialog.THEME_HOLO_DARK);
				}
				builder.setTitle("确认缓存？");
				builder.setMessage(msg);

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tipDialog.dismiss();
						if (!cbIsEnoughSpace) {
						}
					}
				});
				
				// Without enough space the dialog shows only the shortage message and the cancel
				// button.
				if (isEnoughSpace) {
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
		
								public void onClick(DialogInterface dialog, int which) {
									// An unset uid of -1 is stored as 0. If MyCollectDb cannot be
									// obtained the collect step is skipped, and caching still goes
									// ahead.
									int uid = setting.getUid();
									if (uid == -1) uid = 0;
									MyCollectDb myCollectDb = null;
									try {
										myCollectDb = MyCollectDb.getInstance(CCCharpterCacheAct.this);
									} catch(Exception e) {
										
									}
									if (comicId > 0 && myCollectDb != null) {
										if (!myCollectDb.hasCollect(uid, comicId)) {
											myCollectDb.addCollect(uid, comicId, comicTitle, comicThumb);
										}
									}
									
									tipDialog.dismiss();
									// On NoSDcardException a toast says so and the screen stays
									// open.
									try {
										// The task is added before it is sent, and the screen
										// closes only after both calls return without
										// NoSDcardException.
										ComicCache ccCache = new ComicCache(self);
										ccCache.addCacheTask(comicId, comicTitle, comicSrcId, comicThumb, selecteds);
										ccCache.sendComicCacheTask(comicId, comicSrcId);
										
										Toast toast = Toast.makeText(self,
												"任务提交成功, 可以在 [更多] -> [缓存管理] 查看任务.", Toast.LENGTH_LONG);
										toast.show();
										
										CCCharpterCacheAct.this.finish();
										
									} catch (NoSDcardException e) {
										Toast.makeText(self, "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
									}
								}
					});
				}
										
				tipDialog = builder.create();
				tipDialog.show();
			}			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	    // Paired with onPageStart and onResume at the end of onResume, so each visible stretch is
	    // reported as one page view.
	    MobclickAgent.onPageEnd("CharpterCacheList"); 
    	MobclickAgent.onPause(this);	    
	}
	
	@Override
	protected void onResume() {
		//重新检查下是否被缓存了
		if (charpterListAdapter != null) {
			// Chapters cached since the last visit, for instance by a task submitted from here,
			// drop out of the list; reset also clears every check flag.
			charpters = filterCachedCharpter(charpters);
			// The descending copy is rebuilt from the filtered list, and the list keeps the order
			// the user chose.
			revCharpters = new ArrayList<ComicInfoCharpter>(charpters);
			Collections.reverse(revCharpters);
			charpterListAdapter.reset(orderFlg ? revCharpters : charpters);
			charpterListAdapter.notifyDataSetChanged();
		} else {
			// On the first resume the adapter shows the list in the order given, which matches
			// orderFlg being false.
			charpterListAdapter = new CharpterListAdapter(this, charpters);
			listView.setAdapter(charpterListAdapter);
		}
		
		// Visibility is decided from the list as re-filtered above.
		View nothingTip = findViewById(R.id.nothingtip);
		if (charpters == null || charpters.size() == 0) {
			listView.setVisibility(View.GONE);
			nothingTip.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			nothingTip.setVisibility(View.GONE);
		}
		
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("CharpterCacheList");
	}

	private class CharpterListAdapter extends BaseAdapter {
		ArrayList<ComicInfoCharpter> list;
		private Context context;	
		private ArrayList<Boolean> checkeds;

		public CharpterListAdapter(final Context context, ArrayList<ComicInfoCharpter> list) {
			super();
			this.list = list;
			this.context = context;
			this.checkeds = new ArrayList<Boolean>();
			for (int i=0; i < list.size(); i++) {
				checkeds.add(false);
			}
			
			selectall.setText("全选");
			isSelectAll = false;
		}
		
		/**
		 * Swaps in a new list with every row unchecked and select-all reset, while keeping the
		 * same adapter attached to the ListView.
		 */
		public void reset(ArrayList<ComicInfoCharpter> list) {
			this.list = list;
			this.context = context;
			this.checkeds = new ArrayList<Boolean>();
			for (int i=0; i < list.size(); i++) {
				checkeds.add(false);
			}
			
			selectall.setText("全选");
			isSelectAll = false;
		}
		
		public ArrayList<ComicInfoCharpter> getSelectCharpter() {
			ArrayList<ComicInfoCharpter> list = new ArrayList<ComicInfoCharpter>();
			int size = checkeds.size();
			for (int i=0; i < size; i++) {
				if (checkeds.get(i).booleanValue()) {
					// getItem returns null for a position past the end of the list, so a flag
					// without a matching chapter adds nothing.
					ComicInfoCharpter ch = this.getItem(i);
					if (ch != null) {
						list.add(ch);
					}
				}
			}
			
			Collections.sort(list, new Comparator<ComicInfoCharpter>() {
				@Override
				public int compare(ComicInfoCharpter lhs, ComicInfoCharpter rhs) {
					return lhs.getSid() < rhs.getSid() ? -1 : 1;
				}
			});
			
			return list;
		}
		
		public void setAllCheckStatus(final boolean status) {
			for (int i=0; i < checkeds.size(); i++) {
				checkeds.set(i, status);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ComicInfoCharpter getItem(int position) {
			ComicInfoCharpter item = null;
			try{
				item = list.get(position);
			} catch(IndexOutOfBoundsException e) {
			}
			
			return item;
		}

		@Override
		public long getItemId(int position) {
			ComicInfoCharpter item = getItem(position);
			return item != null ? item.getId() : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;	

			// Rows are recycled, and the ViewHolder kept in the view's tag spares repeated
			// findViewById lookups.
			if (convertView == null) {  
				convertView = LayoutInflater.from(context).inflate(R.layout.cc_charpter_cache_unit, null);
				viewHolder = new ViewHolder();  

				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.downCheckBox = (CheckBox) convertView.findViewById(R.id.checkcache);
				
				convertView.setTag(viewHolder); 
			} else {  
				viewHolder = (ViewHolder) convertView.getTag();  
			}
			
			ComicInfoCharpter item = getItem(position);
			if(item != null) {
				// Replaced on every bind so that a recycled checkbox writes to its current
				// position. It is set before setChecked, so when the restore below fires it, it
				// only writes the stored value back.
				viewHolder.downCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkeds.set(position, isChecked);
					}
				});
				
				viewHolder.title.setText(item.getTitle() 
						+ " ( " 
						+ item.getCounts() + "P )" );
				viewHolder.downCheckBox.setChecked(checkeds.get(position));

				// Even and odd positions alternate backgrounds; for example, position 0 gets the
				// double_status drawable.
				if (position % 2 == 0) {
					convertView.setBackgroundResource(R.drawable.charpterlist_item_select_double_status);
				} else {
					convertView.setBackgroundResource(R.drawable.charpterlist_item_select_status);
				}
			}
			
			return convertView;  
		}

		public class ViewHolder {
			TextView title;
			CheckBox downCheckBox;
		}
	}
	
	/**
	 * Builds a new list holding, in input order, each chapter whose id is not in the cached-id set
	 * for this comicId and comicSrcId. Null input gives an empty list. If DownLoadInfoDb throws
	 * NoSDcardException, a toast is shown and the empty list is returned.
	 */
	private ArrayList<ComicInfoCharpter> filterCachedCharpter(final ArrayList<ComicInfoCharpter> charpters) {

		ArrayList<ComicInfoCharpter> result = new ArrayList<ComicInfoCharpter>();
		if (charpters != null) {
			DownLoadInfoDb dlDb = null;
			try {
				dlDb = DownLoadInfoDb.getInstance(this);
			} catch(NoSDcardException e) {
				Toast toast = Toast.makeText(this, "无法读写SD卡，无法使用缓存功能!", Toast.LENGTH_SHORT);
				toast.show();
				return result;
			}
			
			Set<Integer> cachedId = dlDb.getCacheCharptersByComicId(comicId, comicSrcId);
			for (ComicInfoCharpter ch: charpters) {
				if (!cachedId.contains(ch.getId())) {
					result.add(ch);
				}
			}
		}
		
		return result;
	}
}
