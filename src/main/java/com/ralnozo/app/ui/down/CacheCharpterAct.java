/*
 * Shows the cached chapters of one comic, named by intent extras, and lets the user start, pause,
 * read or delete them. onCreate registers a receiver for download-status broadcasts and then calls
 * initView, which reads the extras, wires the header through initHeader, opens the download
 * database and calls loadData. loadData builds a new CharpterListAdapter from the database on
 * every call, and that adapter's constructor resets isAllCache and the all-start/all-pause label,
 * so initHeader must assign the buttons before the first loadData. Commands go out either through
 * ComicCache or as broadcasts on the control action. Deletion runs on a worker thread that reports
 * back through mHandler, and status broadcasts repaint single visible rows or reload the list when
 * a chapter settles.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.biz.ComicCache;
import com.ralnozo.app.db.CharpterImageDb;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.ui.CCReaderAct;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.NoSDcardException;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields hold the comic identity, the edit and select-all modes, and the widgets that the
 * nested adapter, handler and receiver update; the delete worker is the only code here that runs
 * off the main thread.
 */
public class CacheCharpterAct extends Activity {

   /**
    * Both identify the comic and default to -1 when the intent lacks the extra; an incoming status
    * broadcast must match both before it is applied.
    */
   private int comicId;
   private int comicSrcId;
   private String comicTitle = null;
   private String comicThumb = null;
   private ListView lvCharpterlist;
   private DownLoadInfoDb dlDb;
   private CharpterListAdapter normalAdapter;
   /**
    * Alias of this activity for use inside anonymous listeners, where this would name the listener
    * itself.
    */
   private CacheCharpterAct me;
   /**
    * Tracks whether any chapter is waiting or caching; each adapter constructor sets it again, and
    * the all-start/all-pause button flips it.
    */
   private boolean isAllCache = false;
   /**
    * When true, rows show checkboxes instead of the cache button, and a row click toggles
    * selection instead of acting on the chapter.
    */
   private boolean isEditStatus = false;
   private boolean isAllSelect = false;
   private Button btn_delete;
   private Button btn_allSelect;
   private Button btn_allCacheOrStop;
   /**
    * Modal dialog shown while the delete thread runs; MyHandler cancels it and onDestroy dismisses
    * it.
    */
   private ProgressDialog pdDialog;
   private TextView mNothingtip;
   /**
    * Created during field initialization on the main thread, so it is bound to the main looper;
    * the delete thread uses it to hand control back to the UI.
    */
   private Handler mHandler = new MyHandler();
   private CharpterCacheStatusReceiver cacheStatusReceiver;

   /**
    * Only FLG_DELETE_OK is handled: it closes the progress dialog and reloads the list once
    * deletion ends, and any other message code is ignored.
    */
   private class MyHandler extends Handler {
      public static final int FLG_DELETE_OK = 1;

      @Override
      public void handleMessage(Message msg) {
         if (msg.what == FLG_DELETE_OK) {
            if (pdDialog != null) {
               pdDialog.cancel();
            }
            loadData();
         }
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.cc_cache_charpter);
      me = this;
      // The receiver is registered here and unregistered in onDestroy, so status updates arrive
      // for the whole life of the activity, not only while it is in front.
      cacheStatusReceiver = new CharpterCacheStatusReceiver();
      IntentFilter filter = new IntentFilter("comic.downservice.downstatus");
      registerReceiver(cacheStatusReceiver, filter);

      initView();
   }

   @Override
   protected void onDestroy() {
      if(cacheStatusReceiver != null){
         unregisterReceiver(cacheStatusReceiver);
      }
      // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
      // while a delete is still running.
      if (pdDialog != null) {
         pdDialog.dismiss();
      }
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Page analytics: the start and end calls in onResume and onPause are paired under the same
      // page name.
      MobclickAgent.onPageStart("ComicDownCharpterList");
      MobclickAgent.onResume(this);
   }

   @Override
   protected void onPause() {
      super.onPause();
      MobclickAgent.onPageEnd("ComicDownCharpterList");
      MobclickAgent.onPause(this);
   }

   private void initView() {
      Intent intent = getIntent();
      // A missing extra leaves -1, which is then passed unchanged into database queries and
      // broadcasts.
      comicId = intent.getIntExtra("comicId", -1);
      comicSrcId = intent.getIntExtra("comicSrcId", -1);
      comicTitle = intent.getStringExtra("title");
      comicThumb = intent.getStringExtra("comicThumb");

      // init header
      initHeader();

      // initHeader has already assigned btn_allCacheOrStop, which the adapter built by loadData
      // below writes to.
      lvCharpterlist = (ListView) findViewById(R.id.charpterlist);

      try {
         // Without SD card access dlDb stays null, and loadData then only shows the empty tip with
         // the list hidden.
         dlDb = DownLoadInfoDb.getInstance(this);
      } catch (NoSDcardException e) {
         Toast toast = Toast.makeText(this, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT);
         toast.show();
         dlDb = null;
      }
      // One dialog is built here and reused for every delete; it can't be cancelled, so the user
      // cannot close it while the worker thread is still changing the database.
      pdDialog = new ProgressDialog(me);
      pdDialog.setTitle("任务处理中");
      pdDialog.setMessage("正在删除缓存数据...");
      pdDialog.setCancelable(false);

      lvCharpterlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position,
               long id) {
            // In edit mode a row click flips the row's checkbox, and the listener set in getView
            // records the change in the adapter's checkeds list.
            if (isEditStatus) {
               CharpterListAdapter.ViewHolder holder = (CharpterListAdapter.ViewHolder) v.getTag();
               if (holder != null) {
                  holder.cacheCheckBox.setChecked(!holder.cacheCheckBox
                        .isChecked());
               }
            } else {
               CacheCharpter old = (CacheCharpter) lvCharpterlist.getItemAtPosition(position);
               if (old != null) {
                  ComicCache ccCache;
                  try {
                     ccCache = new ComicCache(me);
                  } catch (NoSDcardException e1) {
                     Toast toast = Toast.makeText(me, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT);
                     toast.show();
                     return;
                  }
                  final CacheCharpter newCharpterInfo;
                  // The status is read again from the database rather than from the adapter item,
                  // because status broadcasts update only the row views and the item may be out of
                  // date.
                  newCharpterInfo = dlDb.getCharpterById(comicId, comicSrcId, old.getCharpterid());
                  int status = newCharpterInfo.getStatus();
                  // Statuses -1, 1 and 2 (error, unfinished, paused) queue the chapter again, 0
                  // (finished) opens the reader, and 3 or 4 (waiting, caching) broadcast control
                  // value 5 for this chapter.
                  switch (status) {
                  case -1:
                  case 1:
                  case 2:
                     // When caching on a mobile network isn't allowed, the task is sent only after
                     // the user confirms the data-usage dialog, whose negative action is passed as
                     // null.
                     if (AppUtil.checkAllowDownComicOnMoblieNet(me)) {
                        ccCache.sendCharpterCacheTask(comicId, comicSrcId,
                              newCharpterInfo.getCharpterid());
                     } else {
                        new AlertDialogWrap(me, "确认继续缓存?",
                              "亲！在移动网络环境下缓存漫画会比较费流量哦！",
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog,
                                       int which) {
                                    ccCache.sendCharpterCacheTask(comicId,
                                          comicSrcId,
                                          newCharpterInfo.getCharpterid());
                                 }
                              }, null);
                     }
                     break;
                  case 0:
                     // The reader receives the comic identity, title, thumbnail and the chosen
                     // chapter id as extras.
                     Intent readerIntent = new Intent(me, CCReaderAct.class);
                     readerIntent.putExtra("comicId", comicId);
                     readerIntent.putExtra("comicSrcId", comicSrcId);
                     readerIntent.putExtra("comicTitle", comicTitle);
                     readerIntent.putExtra("comicThumb", comicThumb);
                     readerIntent.putExtra("charpterId",
                           newCharpterInfo.getCharpterid());
                     startActivity(readerIntent);
                     overridePendingTransition(R.anim.slide_right_in,
                           R.anim.slide_left_out);
                     break;
                  case 3:
                  case 4:
                     Intent intent = new Intent("comic.downservice.control");
                     intent.putExtra("control", 5);
                     intent.putExtra("comicId", comicId);
                     intent.putExtra("comicSrcId", comicSrcId);
                     intent.putExtra("charpterId", newCharpterInfo.getCharpterid());
                     sendBroadcast(intent);
                     break;
                  }
               }
            }
         }
      });

      mNothingtip = (TextView)findViewById(R.id.nothingtip);
      
      // loading data
      loadData();
   }

   /**
    * Wires the back, edit, all-start/all-pause, select-all and delete buttons; it runs before
    * normalAdapter exists, so the handlers check normalAdapter when they are clicked.
    */
   private void initHeader() {
      ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);
      btn_back.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      TextView tvComicTitle = (TextView) findViewById(R.id.comictitle);
      tvComicTitle.setText(comicTitle);

      btn_delete = (Button) findViewById(R.id.header_btn_delete);
      btn_allSelect = (Button) findViewById(R.id.header_btn_allselect);
      final Button btn_edit = (Button) findViewById(R.id.header_btn_edit);
      btn_edit.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // Entering edit mode resets the select-all state, and both entering and leaving call
            // loadData, which builds an adapter with every checkbox cleared and redraws rows with
            // the matching controls.
            isEditStatus = !isEditStatus;
            if (isEditStatus) {
               btn_edit.setText("完成");
               btn_delete.setVisibility(View.VISIBLE);
               btn_allSelect.setVisibility(View.VISIBLE);
               btn_allCacheOrStop.setVisibility(View.GONE);
               isAllSelect = false;
               btn_allSelect.setText("全选");
            } else {
               btn_edit.setText("编辑");
               btn_delete.setVisibility(View.GONE);
               btn_allSelect.setVisibility(View.GONE);
               btn_allCacheOrStop.setVisibility(View.VISIBLE);
            }
            loadData();
         }
      });

      btn_allCacheOrStop = (Button) findViewById(R.id.header_btn_allcacheorstop);
      btn_allCacheOrStop.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // isAllCache is flipped first, but loadData at the end builds an adapter whose
            // constructor sets it again from the stored statuses, so the flag ends up reflecting
            // the database.
            isAllCache = !isAllCache;
            if (isAllCache) {
               // Turning on queues the whole comic through ComicCache; on a mobile network without
               // permission, both the request and the label change wait for the user's
               // confirmation.
               if (AppUtil.checkAllowDownComicOnMoblieNet(me)) {
                  ComicCache ccCache;
                  try {
                     ccCache = new ComicCache(me);
                     ccCache.sendComicCacheTask(comicId, comicSrcId);
                     btn_allCacheOrStop.setText("全部暂停");
                  } catch (NoSDcardException e) {
                     Toast toast = Toast.makeText(me, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT);
                     toast.show();
                  }
               } else {
                  new AlertDialogWrap(me, "确认继续缓存?", "亲！在移动网络环境下缓存漫画会比较费流量哦！",
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog,
                                 int which) {
                              try {
                                 ComicCache ccCache = new ComicCache(me);
                                 ccCache.sendComicCacheTask(comicId, comicSrcId);
                                 btn_allCacheOrStop.setText("全部暂停");
                              } catch (NoSDcardException e) {
                                 Toast toast = Toast.makeText(me, "无法读写SD卡，无法使用缓存模块", Toast.LENGTH_SHORT);
                                 toast.show();
                              }
                           }
                        }, null);
               }
            } else {
               btn_allCacheOrStop.setText("全部开始");
               // Turning off broadcasts control value 4 for the whole comic, with no chapter id.
               Intent intent = new Intent("comic.downservice.control");
               intent.putExtra("control", 4);
               intent.putExtra("comicId", comicId);
               intent.putExtra("comicSrcId", comicSrcId);
               sendBroadcast(intent);
            }
            loadData();
         }
      });

      btn_allSelect.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            // Select-all writes the same value into every checkeds entry and redraws, since
            // getView sets each checkbox from checkeds.
            if (normalAdapter != null) {
               isAllSelect = !isAllSelect;
               if (isAllSelect) {
                  btn_allSelect.setText("取消");
                  normalAdapter.setAllCheckStatus(true);
                  normalAdapter.notifyDataSetChanged();
               } else {
                  btn_allSelect.setText("全选");
                  normalAdapter.setAllCheckStatus(false);
                  normalAdapter.notifyDataSetChanged();
               }
            }
         }
      });

      btn_delete.setOnClickListener(new View.OnClickListener() {
         // Kept on the listener so the dialog's own buttons can dismiss it; builder.create assigns
         // it before show, so it is set by the time a button is pressed.
         private AlertDialog tipDialog;

         @Override
         public void onClick(View v) {
            if (normalAdapter != null) {
               final ArrayList<CacheCharpter> selecteds = normalAdapter
                     .getSelectCharpter();
               // An empty selection only shows a toast, and nothing is deleted.
               int size = selecteds.size();
               if (size == 0) {
                  Toast toast = Toast.makeText(me, "请选择需要删除章节!",
                        Toast.LENGTH_SHORT);
                  toast.show();
               } else {
                  AlertDialog.Builder builder = null;
                  // The builder constructor that takes a theme exists only from Honeycomb on, so
                  // older devices use the default theme.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                     builder = new AlertDialog.Builder(me);
                  } else {
                     builder = new AlertDialog.Builder(me,
                           AlertDialog.THEME_HOLO_DARK);
                  }
                  builder.setTitle("确认删除？");
                  builder.setMessage("删除章节后，将会清空相应的缓存数据！");
                  builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog,
                                 int which) {
                              tipDialog.dismiss();
                           }
                        });
                  builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog,
                                 int which) {
                              tipDialog.dismiss();
                              pdDialog.show();
                              // The database and file work runs off the main thread; selecteds is
                              // the selection taken when delete was pressed.
                              new Thread(new Runnable() {

                                 @Override
                                 public void run() {
                                    // The first pass clears the stored images of each selected
                                    // chapter that is not downloading right now; if the image
                                    // database can't be opened, the chapter is skipped in this
                                    // pass only.
                                    for (CacheCharpter ccCharpter : selecteds) {
                                       if (!dlDb.checkCharpterIsDowning(
                                             ccCharpter.getComicid(),
                                             ccCharpter.getComicsrcid(),
                                             ccCharpter.getCharpterid())) {
                                          CharpterImageDb ciDb;
                                          try {
                                             ciDb = new CharpterImageDb(comicId, ccCharpter.getCharpterid(), me);
                                             ciDb.removeImages();
                                          } catch (IllegalArgumentException e) {
                                             continue;
                                          } catch (CharpterImageDb.InitialImageDbException e) {
                                             continue;
                                          } catch (NoSDcardException e){
                                             continue;
                                          }
                                       }
                                    }
                                    // The second pass removes chapter records and sets the comic
                                    // status to -1. Downloading is checked again, so a chapter
                                    // that started in the meantime keeps its record, while a
                                    // chapter skipped in the first pass is still removed here.
                                    for (CacheCharpter ccCharpter : selecteds) {
                                       if (!dlDb.checkCharpterIsDowning(
                                             ccCharpter.getComicid(),
                                             ccCharpter.getComicsrcid(),
                                             ccCharpter.getCharpterid())) {
                                          dlDb.removeCharpterById(ccCharpter
                                                .getCharpterid());
                                          dlDb.updateComicStatus(
                                                ccCharpter.getComicid(),
                                                ccCharpter.getComicsrcid(),
                                                -1);
                                       }
                                    }
                                    // remove comic-info database
                                    ArrayList<CacheCharpter> ccs = dlDb
                                          .getCharptersByComicId(comicId,
                                                comicSrcId);
                                    // A null list means no chapters are left, as in loadData, so
                                    // the comic record and its data directory are removed as well.
                                    if (ccs == null) {
                                       dlDb.removeComicById(comicId, comicSrcId);
                                       AppUtil.removeComicDataDir(comicId);
                                    }
                                    // Hands back to the main thread, where MyHandler closes the
                                    // progress dialog and reloads the list.
                                    mHandler.sendEmptyMessage(MyHandler.FLG_DELETE_OK);
                                 }
                              }).start();
                           }
                        });
                  tipDialog = builder.create();
                  tipDialog.show();
               }
            }
         }
      });
   }

   /**
    * Each call replaces the adapter, so checkbox selections are lost, and the new adapter's
    * constructor updates isAllCache and the all-start/all-pause label. A null dlDb or a null
    * chapter list shows the empty tip instead of the list.
    */
   private void loadData() {
      if (dlDb == null) {
         mNothingtip.setVisibility(View.VISIBLE);
         lvCharpterlist.setVisibility(View.GONE);
      } else {
         ArrayList<CacheCharpter> charpters = dlDb.getCharptersByComicId(
               comicId, comicSrcId);
         if (charpters == null) {
            mNothingtip.setVisibility(View.VISIBLE);
            lvCharpterlist.setVisibility(View.GONE);
         } else {
            lvCharpterlist.setVisibility(View.VISIBLE);
            mNothingtip.setVisibility(View.GONE);
            normalAdapter = new CharpterListAdapter(charpters);
            lvCharpterlist.setAdapter(normalAdapter);
         }
      }
   }

   @Override
   public void finish() {
      super.finish();
      overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
   }

   /**
    * Maps a status code to its label; -1 and any code not listed give the error label.
    */
   private String getCacheStatusTip(int status) {
      String msg = null;
      switch (status) {
      case 2:
         msg = "已暂停";
         break;
      case 3:
         msg = "等待";
         break;
      case 0:
         msg = "已完成";
         break;
      case 1:
         msg = "未完成";
         break;
      case 4:
         msg = "正在缓存";
         break;
      case -1:
      default:
         msg = "错误";
      }
      return msg;
   }

   /**
    * Formats a size counted in K. Below 1024 it prints the number with K, or just 0 for zero; from
    * 1024 up it divides by 1024 and keeps two decimals, so 512 gives 512K and 1536 gives 1.50M.
    */
   private String translateUnit(int size) {
      String s;
      if (size < 1024) {
         if (size == 0) {
            s = "0";
         } else {
            s = String.valueOf(size) + "K";
         }
      } else {
         DecimalFormat decimalFormat = new DecimalFormat("#.00");
         double temp = size / 1024.0;
         s = decimalFormat.format(temp) + "M";
      }
      return s;
   }

   /**
    * Picks the row's cache button icon; status 1 and any unknown code get the same start icon as
    * 2, and a null holder, as returned for off-screen rows, is ignored.
    */
   private void changeCharpterCacheBtnStatus(CharpterListAdapter.ViewHolder holder, int status) {
      if (holder != null) {
         switch (status) {
         case 4:
            holder.cacheOp.setImageResource(R.drawable.icon_cache_stop);
            break;
         case 3:
            holder.cacheOp.setImageResource(R.drawable.icon_cache_wait);
            break;
         case 2:
            holder.cacheOp.setImageResource(R.drawable.icon_cache_start);
            break;
         case 0:
            holder.cacheOp.setImageResource(R.drawable.icon_cache_ok);
            break;
         case -1:
            holder.cacheOp.setImageResource(R.drawable.icon_cache_error);
            break;
         default:
            holder.cacheOp.setImageResource(R.drawable.icon_cache_start);
            break;
         }
      }
   }

   /**
    * Keeps checkeds as a selection list that runs index for index with charpters, plus a map from
    * chapter id to position that the status receiver uses to find a row.
    */
   private class CharpterListAdapter extends BaseAdapter {
      private ArrayList<CacheCharpter> charpters;
      private ArrayList<Boolean> checkeds;
      private HashMap<Integer, Integer> charpterIdToPos;

      /**
       * Besides building both lists, it sets the activity's isAllCache to true with the pause
       * label when any chapter has status 3 or 4, and otherwise to false with the start label.
       * Null items still get a flag so indices stay aligned, but they get no map entry.
       */
      public CharpterListAdapter(ArrayList<CacheCharpter> charpters) {
         this.charpters = charpters;
         charpterIdToPos = new HashMap<Integer, Integer>();
         int size = charpters.size();
         CacheCharpter cc;
         boolean isallStopCache = false;
         int status;
         checkeds = new ArrayList<Boolean>();
         for (int i = 0; i < size; i++) {
            cc = charpters.get(i);
            checkeds.add(false);
            if (cc != null) {
               status = cc.getStatus();
               if (status == 4
                     || status == 3) {
                  isallStopCache = true;
               }
               charpterIdToPos.put(cc.getCharpterid(), i);
            }
         }
         if (isallStopCache) {
            isAllCache = true;
            btn_allCacheOrStop.setText("全部暂停");
         } else {
            isAllCache = false;
            btn_allCacheOrStop.setText("全部开始");
         }
      }

      /**
       * Collects the items whose flag is set, in list order, and leaves out null items.
       */
      public ArrayList<CacheCharpter> getSelectCharpter() {
         ArrayList<CacheCharpter> selected = new ArrayList<CacheCharpter>();
         int size = checkeds.size();
         for (int i = 0; i < size; i++) {
            if (checkeds.get(i)) {
               CacheCharpter ch = getItem(i);
               if (ch != null) {
                  selected.add(ch);
               }
            }
         }
         return selected;
      }

      /**
       * Returns a holder only when the chapter's row is on screen: position 12 with row 10 first
       * visible gives child 2. An unknown id, an off-screen row or a recycled view that now shows
       * another chapter all give null.
       */
      public ViewHolder getViewHolderByCharpterId(int charpterId) {
         ViewHolder holder = null;
         Integer position = charpterIdToPos.get(charpterId);
         if (position != null) {
            // child views are indexed from the first visible row
            View v = lvCharpterlist.getChildAt(position - lvCharpterlist.getFirstVisiblePosition());
            holder = null;
            if (v != null) {
               holder = (ViewHolder) v.getTag();
               // A recycled row may be bound to another chapter, so the stored id must match.
               if (holder != null && holder.charpterId != charpterId) {
                  holder = null;
               }
            }
         }
         return holder;
      }

      @Override
      public int getCount() {
         return charpters.size();
      }

      @Override
      public CacheCharpter getItem(int position) {
         // An out-of-range position gives null instead of throwing.
         CacheCharpter cc = null;
         try {
            cc = charpters.get(position);
         } catch (IndexOutOfBoundsException e) {
         }
         return cc;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }
      
      public void setAllCheckStatus(boolean status){
         for(int i=0;i<checkeds.size();i++){
            checkeds.set(i, status);
         }
      }

      /**
       * Reuses the holder kept in a recycled view's tag, then rebinds every field, because a
       * recycled view still shows its previous chapter.
       */
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         ViewHolder viewHolder;
         CacheCharpter charpter = getItem(position);
         if (convertView == null) {
            convertView = LayoutInflater.from(me).inflate(
                  R.layout.cc_cache_charpter_unit, null);

            viewHolder = new ViewHolder();
            viewHolder.charpterTitle = (TextView) convertView
                  .findViewById(R.id.charptertitle);
            viewHolder.cacheProgress = (ProgressBar) convertView
                  .findViewById(R.id.cacheprogress);
            viewHolder.cacheStatus = (TextView) convertView
                  .findViewById(R.id.cachestatus);
            viewHolder.cacheOp = (ImageView) convertView
                  .findViewById(R.id.cache_op);
            viewHolder.cacheCheckBox = (CheckBox) convertView
                  .findViewById(R.id.checkcache);
            convertView.setTag(viewHolder);
         } else {
            viewHolder = (ViewHolder) convertView.getTag();
         }

         // The listener is replaced before setChecked, so setting a recycled checkbox writes this
         // row's own flag back to this position instead of changing the position the view showed
         // before.
         viewHolder.cacheCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                  checkeds.set(position, isChecked);
               }
            });
         viewHolder.cacheCheckBox.setChecked(checkeds.get(position));
         if (isEditStatus) {
            viewHolder.cacheOp.setVisibility(View.GONE);
            viewHolder.cacheCheckBox.setVisibility(View.VISIBLE);
         } else {
            viewHolder.cacheOp.setVisibility(View.VISIBLE);
            viewHolder.cacheCheckBox.setVisibility(View.GONE);
         }

         viewHolder.charpterId = charpter.getCharpterid();
         // The bar runs from 0 to the chapter's page count and fills up to the pages downloaded;
         // finished chapters get their own drawable.
         viewHolder.cacheProgress.setMax(charpter.getCount());
         viewHolder.charpterTitle.setText(charpter.getTitle());
         if (charpter.getStatus() == 0) {
            viewHolder.cacheProgress.setProgressDrawable(getResources()
                  .getDrawable(R.drawable.progress_ok_style));
         } else {
            viewHolder.cacheProgress.setProgressDrawable(getResources()
                  .getDrawable(R.drawable.progress_def_style));
         }
         viewHolder.cacheProgress.setProgress(charpter.getSuccessdowns());
         // Shows the cached size, downloaded pages over total pages, and the status label, for
         // example cached(1.50M)   20P/30P followed by the label.
         String cacheStatus = "cached(" + translateUnit(charpter.getCachesize())
               + ")   " + String.valueOf(charpter.getSuccessdowns()) + "P/"
               + charpter.getCount() + "P  "
               + getCacheStatusTip(charpter.getStatus());
         viewHolder.cacheStatus.setText(cacheStatus);
         changeCharpterCacheBtnStatus(viewHolder, charpter.getStatus());
         return convertView;
      }

      /**
       * Holds a row's views and the chapter id the row is bound to, which
       * getViewHolderByCharpterId checks before returning it.
       */
      public class ViewHolder {
         TextView charpterTitle;
         ProgressBar cacheProgress;
         ImageView cacheOp;
         CheckBox cacheCheckBox;
         TextView cacheStatus;
         int charpterId;
      }
   }

   /**
    * Handles download-status broadcasts, applying only those for this comic and source; a missing
    * extra reads as -1.
    */
   private class CharpterCacheStatusReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         int ctl_comicId = intent.getIntExtra("comicId", -1);
         int ctl_charpterid = intent.getIntExtra("charpterid", -1);
         int ctl_status = intent.getIntExtra("status", -1);
         int ctl_total = intent.getIntExtra("total", -1);
         int ctl_success = intent.getIntExtra("success", -1);
         int ctl_comicSrcId = intent.getIntExtra("comicSrcId", -1);
         int successSize = intent.getIntExtra("successSize", -1);
         if (comicId == ctl_comicId && comicSrcId == ctl_comicSrcId) {
            if (normalAdapter != null) {
               CharpterListAdapter.ViewHolder holder = normalAdapter
                     .getViewHolderByCharpterId(ctl_charpterid);
               if (holder != null) {
                  // Only the row on screen is updated; the adapter's items are not changed, so a
                  // row scrolled back into view shows the stored values until the list is
                  // reloaded.
                  holder.cacheProgress.setProgress(ctl_success);
                  String cacheStatus = "cached("
                        + translateUnit(successSize) + ")   "
                        + String.valueOf(ctl_success) + "P/" + ctl_total + "P  "
                        + getCacheStatusTip(ctl_status);
                  holder.cacheStatus.setText(cacheStatus);
                  changeCharpterCacheBtnStatus(holder, ctl_status);
                  // Once a chapter reaches a finished, unfinished, error or paused status, the
                  // whole list is reloaded so isAllCache and the all-start/all-pause label are
                  // recomputed. Waiting and caching updates only repaint the row, and so does any
                  // update in edit mode, which keeps the selections; leaving edit mode reloads.
                  if (!isEditStatus && (ctl_status == 0
                        || ctl_status == 1
                        || ctl_status == -1
                        || ctl_status == 2)) {
                     loadData();
                  }
               }
            }
         }
      }

   }
}
