package com.ralnozo.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.biz.ComicCache;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.struct.STCharpterList;
import com.ralnozo.app.ui.common.CCCacheButtom;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.ui.down.CacheCharpterAct;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NoSDcardException;
import com.ralnozo.app.util.Setting;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.youmi.android.normal.banner.BannerManager;

import org.apache.http.Header;

/**
 *
 * 漫画章节列表
 *
 */
public class CCCharpterListAct extends Activity
{
    /**
     * Lets anonymous listeners and inner classes reach the activity, where this would mean the
     * inner object.
     */
    private CCCharpterListAct self;

    private String  siteName;
    private int     comicId;
    private int     comicSrcId;
    private String  comicTitle;
    private String  comicThumb;
    /**
     * false shows chapters in the order the server returned them; true shows the reversed copy.
     */
    private boolean orderFlg      = false;

    private CCPanel panel;
    private ArrayList<ComicInfoCharpter> charpters;
    private ArrayList<ComicInfoCharpter> revCharpters;


    private CharpterListAdapter charpterListAdapter = null;

    private ListView listView;

    private ComicReadHistory mLastReadHistory;
    private TextView       mCurrentCacheStatusTip;

    private CharpterCacheStatusReceiver cacheStatusReceiver;
    private Set<Integer> cacheCharpters = null;

    private Setting setting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_charpter_list);

        // initView later overwrites these fields from the launching intent whenever getIntent()
        // returns one.
        if (savedInstanceState != null)
        {
            comicId = savedInstanceState.getInt("comicId");
            comicSrcId = savedInstanceState.getInt("comicSrcId");
            comicTitle = savedInstanceState.getString("comicTitle");
            comicThumb = savedInstanceState.getString("comicThumb");
            siteName = savedInstanceState.getString("siteName");
        }

        self = this;

        // dlDb stays null when there is no SD card, and every later use checks for that.
        try
        {
            dlDb = DownLoadInfoDb.getInstance(this);
        }
        catch (NoSDcardException e)
        {
            dlDb = null;
        }

        initView();
        // Registered here and unregistered in onDestroy, so status updates keep arriving while the
        // reader or cache screens are in front.
        cacheStatusReceiver = new CharpterCacheStatusReceiver();
        IntentFilter filter = new IntentFilter("comic.downservice.downstatus");
        registerReceiver(cacheStatusReceiver, filter);

        // Must run after initView, because it uses panel and listView.
        loadData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("CharpterList");
        MobclickAgent.onEvent(this, "charpter_list");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("CharpterList");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt("comicId", comicId);
        savedInstanceState.putInt("comicSrcId", comicSrcId);
        savedInstanceState.putString("comicTitle", comicTitle);
        savedInstanceState.putString("comicThumb", comicThumb);
        savedInstanceState.putString("siteName", siteName);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        comicId = savedInstanceState.getInt("comicId");
        comicSrcId = savedInstanceState.getInt("comicSrcId");
        comicTitle = savedInstanceState.getString("comicTitle");
        comicThumb = savedInstanceState.getString("comicThumb");
        siteName = savedInstanceState.getString("siteName");
    }

    private void initView()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            comicTitle = intent.getStringExtra("comicTitle");
            comicId = intent.getIntExtra("comicId", -1);
            comicSrcId = intent.getIntExtra("comicSrcId", -1);
            comicThumb = intent.getStringExtra("comicThumb");
            siteName = intent.getStringExtra("siteName");
        }

        initHeader();

        if (dlDb != null)
        {
            cacheCharpters = dlDb.getCacheCharptersByComicId(comicId, comicSrcId);
        }

        setting = new Setting(this);

        panel = (CCPanel) findViewById(R.id.panel);
        panel.setOnRefreshNetClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                loadData();
            }
        });

        listView = (ListView) findViewById(R.id.charpterlist);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // A null item means the position had no chapter, so the reader is not opened.
                ComicInfoCharpter cc = (ComicInfoCharpter) listView.getItemAtPosition(position);
                if (cc == null)
                {
                    Toast toast = Toast.makeText(self, "提取章节参数有误!", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                L.i("charpterlist", "iszm: " + cc.getIszm() + ", surl=" + (cc.getSurl() == null ? "null" : "not null"));
                // A non-zero iszm opens the chapter's own page in the browser only when surl is
                // present. Without surl the chapter goes to the reader as usual.
                if (cc.getIszm() != 0 && cc.getSurl() != null) // 不支持转码
                {
                    Intent intent = new Intent(self, CCWebBrowserAct.class);
                    intent.putExtra("url", cc.getSurl());
                    intent.putExtra("isShowUrl", true);
                    startActivity(intent);

                    Toast toast = Toast.makeText(self, "该资源不允许转码，直接转入官网进行阅读!", Toast.LENGTH_SHORT);
                    toast.show();
                }
                else {
                    CharpterListAdapter.ViewHolder tag = (CharpterListAdapter.ViewHolder) v.getTag();
                    Intent intent = new Intent(self, CCReaderAct.class);
                    intent.putExtra("comicId", comicId);
                    intent.putExtra("comicSrcId", comicSrcId);
                    intent.putExtra("comicTitle", comicTitle);
                    intent.putExtra("comicThumb", comicThumb);
                    intent.putExtra("charpterId", cc.getId());
                    // The saved reading position is passed only when the tapped chapter is the
                    // last one read; any other chapter opens without a position.
                    if (mLastReadHistory != null)
                    {
                        ComicInfoCharpter lastCharpter = mLastReadHistory.getCharpter();
                        if (cc != null && lastCharpter.getId() == cc.getId())
                        {
                            intent.putExtra("position", mLastReadHistory.getPosition());
                        }
                    }

                    startActivityForResult(intent, 0);

                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                }
            }
        });

        ImageView orderBtn = (ImageView) findViewById(R.id.charpterorderbtn);
        orderBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The order toggle does nothing until a non-empty chapter list has loaded.
                if (charpters == null || charpters.size() == 0 || revCharpters == null)
                {
                    return;
                }

                // A fresh adapter starts with an empty holder map, so progress broadcasts are
                // dropped for rows until they are bound again.
                orderFlg = !orderFlg;
                if (orderFlg)
                {
                    orderBtn.setImageResource(R.drawable.icon_dst_up);
                    charpterListAdapter = new CharpterListAdapter(revCharpters);
                    listView.setAdapter(charpterListAdapter);
                }
                else
                {
                    orderBtn.setImageResource(R.drawable.icon_dst_down);
                    charpterListAdapter = new CharpterListAdapter(charpters);
                    listView.setAdapter(charpterListAdapter);
                }
            }
        });

        Button cacheTaskButton = (Button) findViewById(R.id.cc_cache_taskmanage);
        cacheTaskButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CCCharpterListAct.this, CacheCharpterAct.class);
                intent.putExtra("comicId", comicId);
                intent.putExtra("comicSrcId", comicSrcId);
                intent.putExtra("title", comicTitle);
                intent.putExtra("comicThumb", comicThumb);
                startActivity(intent);
            }
        });

        mCurrentCacheStatusTip = (TextView)findViewById(R.id.cc_cache_statustip);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        View adView = BannerManager.getInstance(this).getBanner(this);
        adLayout.addView(adView);

    }

    private void initHeader()
    {
        ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        TextView header_title = (TextView) findViewById(R.id.header_title);
        header_title.setText(comicTitle);

        TextView site_title = (TextView) findViewById(R.id.site_name);
        site_title.setText("当前站点：" + siteName);

        Button btn_down = (Button) findViewById(R.id.header_btn_down);
        btn_down.setOnClickListener(new CacheBtnListener(this));
    }

    public void loadData()
    {
        panel.startFirstInitView();
        listView.setVisibility(View.GONE);

        try
        {
            mLastReadHistory = ReadHistoryDb.getInstance(this).getHistory(comicId);
        } catch (ReadHistoryDb.ReadHisthoryDbExcetion e)
        {
            mLastReadHistory = null;
        }
        if (mLastReadHistory != null)
        {
            // Read history is looked up by comic id only. A record from another source is
            // discarded so its chapter highlight and resume position are not applied here.
            if (mLastReadHistory.getComicSrcId() != comicSrcId)
            {
                mLastReadHistory = null;
            }
        }

        AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
        int expire = 3600;
        httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
        String url = "http://api.comicservice.example:21889/android/comic/charpterlist";
        RequestParams params = new RequestParams();
        params.put("comicid", comicId);
        params.put("comicsrcid", comicSrcId);
        // The response cache key is per source and per comic, so switching source never shows
        // another source's chapter list. It is kept with the expire value of 3600.
        String key = "CCCharpterListAct_charpterlist_" + comicSrcId + "_" + comicId;
        httpCacheClient.getAfterShow(this, url, key, params, new TextHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                Gson gson = new Gson();
                STCharpterList stCharpterList = null;
                try
                {
                    // A syntax error leaves stCharpterList null and is reported as a parse failure
                    // below.
                    stCharpterList = gson.fromJson(responseString, STCharpterList.class);
                }
                catch (JsonSyntaxException jse)
                {

                }

                if (stCharpterList == null)
                {
                    Log.w("CCCharpterListAct", "请求结果gson解析失败! [STCharpterList] - " + responseString);
                    panel.endFirstInitView(false, "请求结果解析失败");
                    return;
                }
                else if (stCharpterList.getStatus() != 0)
                {
                    panel.endFirstInitView(false, "请求处理失败");
                    return;
                }

                charpters = stCharpterList.getData();
                // Only a missing list counts as a failure. An empty list loads normally, and the
                // order and batch-cache buttons then refuse to act.
                if (charpters == null)
                {
                    panel.endFirstInitView(false, "没有获取到章节列表");
                    return;
                }

                // A reversed copy is built once per load so the order button can just swap
                // adapters. Both lists hold the same chapter objects.
                revCharpters = new ArrayList<ComicInfoCharpter>();
                for (int i = charpters.size() - 1; i >= 0; i--)
                {
                    revCharpters.add(charpters.get(i));
                }

                panel.endFirstInitView(true);
                listView.setVisibility(View.VISIBLE);

                // The first display always uses server order, even if orderFlg was toggled before
                // a reload.
                charpterListAdapter = new CharpterListAdapter(charpters);
                listView.setAdapter(charpterListAdapter);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                panel.endFirstInitView(false);
            }
        }, expire);
    }

    @Override
    protected void onDestroy()
    {
        if (cacheStatusReceiver != null)
        {
            unregisterReceiver(cacheStatusReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs on return from the reader or the batch cache screen. The read highlight and the cache
     * set are reloaded, then the list is either fetched again, if it never loaded, or just
     * redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            mLastReadHistory = ReadHistoryDb.getInstance(this).getHistory(comicId);
        } catch (ReadHistoryDb.ReadHisthoryDbExcetion e)
        {
            mLastReadHistory = null;
        }
        // As in loadData, a record from another source is discarded.
        if (mLastReadHistory != null && mLastReadHistory.getComicSrcId() != comicSrcId)
        {
            mLastReadHistory = null;
        }
        if (dlDb != null)
        {
            cacheCharpters = dlDb.getCacheCharptersByComicId(comicId, comicSrcId);
        }
        if (charpterListAdapter == null)
        {
            loadData();
        }
        else
        {
            charpterListAdapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Applied after super.finish so leaving slides the opposite way from the transition used
        // when opening the reader.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    private DownLoadInfoDb dlDb;

    /**
     * Opens the batch cache screen for the whole chapter list, unless the list is empty or the
     * comic may not be cached.
     */
    private class CacheBtnListener implements View.OnClickListener
    {
        private Context context;

        public CacheBtnListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onClick(View v)
        {
            if (charpters == null || charpters.size() == 0)
            {
                Toast toast = Toast.makeText(context, "没有章节可缓存!", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            ComicInfoCharpter ccCharpter = charpters.get(0);
            // Whether the whole comic may be cached is decided from the first chapter's iszm
            // alone.
            if (ccCharpter.getIszm() == 1)
            {
                Toast toast = Toast.makeText(context, "该资源不允许缓存.", Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
                Intent intent = new Intent(context, CCCharpterCacheAct.class);
                intent.putExtra("title", comicTitle);
                intent.putExtra("comicId", comicId);
                intent.putExtra("comicSrcId", comicSrcId);
                intent.putExtra("thumb", comicThumb);
                // The full list, not just the visible order, is handed to the batch cache screen,
                // so ComicInfoCharpter must stay Parcelable.
                intent.putParcelableArrayListExtra("charpters", charpters);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Binds chapters to rows and keeps a map from chapter id to row holder so broadcasts can
     * update single rows in place.
     */
    private class CharpterListAdapter extends BaseAdapter
    {
        private HashMap<Integer, ViewHolder> charpterIdToHolder;
        private ArrayList<ComicInfoCharpter> list;

        public CharpterListAdapter(ArrayList<ComicInfoCharpter> list)
        {
            this.list = list;
            charpterIdToHolder = new HashMap<Integer, CCCharpterListAct.CharpterListAdapter.ViewHolder>();
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        /**
         * Out-of-range positions yield null instead of throwing. getItemId then returns 0 and
         * getView leaves the row unbound.
         */
        @Override
        public ComicInfoCharpter getItem(int position)
        {
            ComicInfoCharpter item = null;
            try
            {
                item = list.get(position);
            }
            catch (IndexOutOfBoundsException obe)
            {
            }
            return item;
        }

        @Override
        public long getItemId(int position)
        {
            ComicInfoCharpter item = getItem(position);
            return item != null ? item.getId() : 0L;
        }

        public ViewHolder getViewHolderByCharpterId(int charpterId)
        {
            // Holders are recycled between rows, so an entry can still point to a holder that now
            // shows another chapter. Comparing holder.charpterId drops such stale entries, and the
            // caller gets null instead of updating the wrong row.
            ViewHolder holder = charpterIdToHolder.get(charpterId);
            if (holder == null || holder.charpterId != charpterId)
            {
                holder = null;
            }
            return holder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.cc_comic_info_charpter_unit, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.charpter_cache_btn = (CCCacheButtom)convertView.findViewById(R.id.charpter_cache_btn);

                viewHolder.cache_tag = (TextView) convertView.findViewById(R.id.cache_tag);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ComicInfoCharpter item = getItem(position);
            if (item != null)
            {
                viewHolder.charpterId = item.getId();
                // Registers this row under its chapter id so cache-status broadcasts can reach the
                // visible row directly. Re-binding a recycled holder leaves the old key in place;
                // the id check in getViewHolderByCharpterId guards against that.
                charpterIdToHolder.put(item.getId(), viewHolder);

                viewHolder.title.setText(item.getTitle());

                ComicInfoCharpter cc = null;
                if (mLastReadHistory != null)
                {
                    cc = mLastReadHistory.getCharpter();
                }
                // The last-read chapter uses its own pair of backgrounds. Even and odd positions
                // alternate in both cases.
                if (cc != null && cc.getId() == item.getId())
                {
                    if (position % 2 == 0)
                    {
                        convertView.setBackgroundResource(R.drawable.charpterlist_db_readed_status);
                    }
                    else
                    {
                        convertView.setBackgroundResource(R.drawable.charpterlist_readed_status);
                    }
                }
                else
                {
                    if (position % 2 == 0)
                    {
                        convertView.setBackgroundResource(R.drawable.charpterlist_item_select_double_status);
                    }
                    else
                    {
                        convertView.setBackgroundResource(R.drawable.charpterlist_item_select_status);
                    }
                }

                // A recycled convertView still carries the previous chapter's tag, visibility,
                // progress and icon. These are reset to the idle look first, and the download
                // database state below then overrides them.
                viewHolder.charpter_cache_btn.setVisibility(View.VISIBLE);
                viewHolder.cache_tag.setVisibility(View.GONE);

                viewHolder.charpter_cache_btn.setProgress(0);
                viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);

                final ViewHolder holder = viewHolder;

                viewHolder.charpter_cache_btn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // Recreated if it is null so the user id can still be read for the
                        // collection step.
                        if(setting == null)
                        {
                            setting = new Setting(CCCharpterListAct.this);
                        }
                        int uid = setting.getUid();
                        if (uid == -1) uid = 0;
                        MyCollectDb myCollectDb = null;
                        try
                        {
                            myCollectDb = MyCollectDb.getInstance(CCCharpterListAct.this);
                        }
                        catch(Exception ex)
                        {

                        }
                        // Caching a chapter also adds the comic to the user's collection
                        if(comicId > 0 && null != myCollectDb && !myCollectDb.hasCollect(uid, comicId))
                        {
                            myCollectDb.addCollect(uid, comicId, comicTitle, comicThumb);
                        }

                        MobclickAgent.onEvent(CCCharpterListAct.this, "comic_caches");

                        // Check whether there is enough space
                        Setting setting = new Setting(self);
                        File sdCardHome = AppUtil.getAppHomePath();
                        // Path type 1 selects the external SD card. The same setting also picks
                        // which card's free space is checked below.
                        if( setting.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD )
                        {
                            sdCardHome = AppUtil.getExtSdCardHomePath();
                        }

                        if(sdCardHome != null)
                        {
                            boolean isEnoughSpace = true;
                            long sdAvailableSize = AppUtil.getSDCardAvailableSize();
                            if( setting.getComicCachePathType() == Setting.COMIC_CACHE_POSITION_EXT_SDCARD )
                            {
                                sdAvailableSize = AppUtil.getExtSDCardAvailableSize();
                            }
                            // Free space is turned into whole megabytes after holding back a 50 MB
                            // reserve. For example, 200 MB free is 209,715,200 bytes; minus
                            // 52,428,800 that leaves 157,286,400, which is 150, so a chapter whose
                            // size is 151 is refused. With less than 50 MB free the result is
                            // negative, so every chapter is refused.
                            sdAvailableSize = (sdAvailableSize - (1024L * 1024L * 50L)) / 1024L / 1024L;
                            if( item.getSize() > sdAvailableSize )
                            {
                                isEnoughSpace = false;
                            }
                            if(isEnoughSpace == false)
                            {
                                String msg = "sd卡剩余空间不足, 请清理漫画缓存（或者清理其他多余文件）。";
                                Toast.makeText(self, msg, Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // When downloading on a mobile network is not allowed outright,
                                // the same task is submitted only after the user confirms.
                                if (AppUtil.checkAllowDownComicOnMoblieNet(self)) {
                                    try {
                                        ComicCache ccCache = new ComicCache(self);

                                        ArrayList<ComicInfoCharpter> cacheCharpters = new ArrayList<ComicInfoCharpter>();
                                        cacheCharpters.add(item);
                                        // The task is recorded before it is sent, so it exists
                                        // when the service starts on it.
                                        ccCache.addCacheTask(comicId, comicTitle, comicSrcId, comicThumb, cacheCharpters);
                                        ccCache.sendCharpterCacheTask(comicId, comicSrcId, item.getId());
                                        Toast.makeText(self, "缓存任务提交成功！", Toast.LENGTH_SHORT).show();

                                        // The icon changes at once, without waiting for the first
                                        // status broadcast.
                                        holder.charpter_cache_btn.setIcon(R.drawable.icon_cache_stop);
                                    } catch (NoSDcardException e) {
                                        Toast.makeText(self, "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else
                                {
                                    new AlertDialogWrap(self, "确认继续缓存?", "亲！在移动网络环境下缓存漫画会比较费流量哦！", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        ComicCache ccCache = new ComicCache(self);

                                                        ArrayList<ComicInfoCharpter> cacheCharpters = new ArrayList<ComicInfoCharpter>();
                                                        cacheCharpters.add(item);
                                                        ccCache.addCacheTask(comicId, comicTitle, comicSrcId, comicThumb, cacheCharpters);
                                                        ccCache.sendCharpterCacheTask(comicId, comicSrcId, item.getId());
                                                        Toast toast = Toast.makeText(self, "缓存任务提交成功！", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                    } catch (NoSDcardException e) {
                                                        Toast.makeText(self, "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }, null);
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(self, "找不到SD卡，无法缓存！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Without the download database, which is null when there is no SD card, every row
                // keeps the idle icon with zero progress.
                if (dlDb != null)
                {
                    CacheCharpter currentCacheCharpter = dlDb.getCharpterById(item.getId());
                    if (currentCacheCharpter != null)
                    {
                        switch (currentCacheCharpter.getStatus()){
                            case 0:
                                viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
                                break;

                            case 3:
                                viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_cache_stop);
                                break;

                            case -1:
                                viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_cache_error);
                                break;

                            default:
                                viewHolder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
                                break;
                        }

                        // Progress is scaled to 0..360 for the round cache button. For example, 15
                        // of 60 pages gives 90.
                        float progress = ((float) currentCacheCharpter.getSuccessdowns() / currentCacheCharpter.getCount()) * 360;
                        viewHolder.charpter_cache_btn.setProgress((int) progress);

                        L.i("charpterlist", "cache: " + currentCacheCharpter.getSuccessdowns() + ", progress=" + progress);

                        // Status 0 is drawn as finished: the cached tag is shown and the button is
                        // hidden.
                        if (currentCacheCharpter.getStatus() == 0)
                        {
                            viewHolder.cache_tag.setVisibility(View.VISIBLE);
                            viewHolder.cache_tag.setText("已缓存");
                            viewHolder.charpter_cache_btn.setVisibility(View.GONE);

                            // Overrides the cache listener set above for this row, so a finished
                            // chapter only shows a toast.
                            viewHolder.charpter_cache_btn.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Toast toast = Toast.makeText(self, "已经缓存！", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });
                        }
                        else
                        {
                            viewHolder.cache_tag.setVisibility(View.GONE);
                            viewHolder.charpter_cache_btn.setVisibility(View.VISIBLE);
                        }
                    }

                    // Rows with iszm 1 never show a cache button. This check is only reached when
                    // the download database is open.
                    if (item.getIszm() == 1)
                    {
                        viewHolder.charpter_cache_btn.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        /**
         * charpterId is the chapter this holder currently shows; it changes whenever the row is
         * recycled.
         */
        private class ViewHolder
        {
            int charpterId;
            TextView title;
            CCCacheButtom charpter_cache_btn;
            TextView cache_tag;
        }
    }

    /**
     * Updates the status tip and the matching row's progress, tag and icon from download-service
     * broadcasts.
     */
    private class CharpterCacheStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int ctl_comicId = intent.getIntExtra("comicId", -1);
            int ctl_charpterid = intent.getIntExtra("charpterid", -1);
            int ctl_status = intent.getIntExtra("status", -1);
            int ctl_total = intent.getIntExtra("total", -1);
            int ctl_success = intent.getIntExtra("success", -1);
            int ctl_comicSrcId = intent.getIntExtra("comicSrcId", -1);
            intent.getIntExtra("successSize", -1);
            String ctl_charpterTitle = intent.getStringExtra("charpterTitle");
            // The receiver hears download status for every comic, so anything that doesn't match
            // both this comic id and this source id is ignored.
            if( comicId != ctl_comicId || comicSrcId != ctl_comicSrcId )
            {
                return ;
            }

            // Only status 4 shows a running percentage; every other status replaces the tip with
            // the no-task text.
            if( ctl_status != 4 )
            {
                mCurrentCacheStatusTip.setText("当前漫画无缓存任务.");
            }
            else
            {
                // Percentage for the status tip. For example, 15 of 60 pages gives 25, and the int
                // cast truncates 33.3 to 33.
                int completed = (int)( ((float)ctl_success / ctl_total) * 100 );

                String completedDesc = completed + " %";
                mCurrentCacheStatusTip.setText("当前任务: " + ctl_charpterTitle + " 完成: " + completedDesc);
            }

            if( charpterListAdapter == null )
            {
                return ;
            }

            // Null when the chapter has no bound row, for example when it is scrolled away, its
            // holder has been reused, or the adapter was just replaced by the order toggle.
            CharpterListAdapter.ViewHolder holder = charpterListAdapter.getViewHolderByCharpterId(ctl_charpterid);
            if (holder != null)
            {
                // Same 0..360 scale as in getView, so a broadcast and a full rebind draw the same
                // arc.
                float progress = ((float) ctl_success / ctl_total) * 360;
                holder.charpter_cache_btn.setProgress((int) progress);

                // Status 0 is drawn as finished: the cached tag is shown and the button is hidden,
                // the same as in getView.
                if(ctl_status == 0 )
                {
                    holder.cache_tag.setVisibility(View.VISIBLE);
                    holder.cache_tag.setText("已缓存");
                    holder.charpter_cache_btn.setVisibility(View.GONE);
                }
                else
                {
                    holder.cache_tag.setVisibility(View.GONE);
                    holder.charpter_cache_btn.setVisibility(View.VISIBLE);
                }

                switch (ctl_status){
                    case 0:
                        holder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
                        // Replaces the listener set in getView, which would otherwise submit the
                        // chapter for caching again.
                        holder.charpter_cache_btn.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Toast toast = Toast.makeText(self, "已经缓存！", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        break;

                    case 3:
                        holder.charpter_cache_btn.setIcon(R.drawable.icon_cache_stop);
                        break;

                    case -1:
                        holder.charpter_cache_btn.setIcon(R.drawable.icon_cache_error);
                        break;

                    default:
                        holder.charpter_cache_btn.setIcon(R.drawable.icon_down_gray);
                        break;
                }
            }
        }
    }

}
