/*
 * Shows a paginated, pull-to-refresh grid of recommended comics for one of three list types,
 * chosen by RecomType. onCreateView restores the type from the arguments, inflates the panel and
 * calls initView, which wires the listeners and loads page 1. Later pages come from pulling up or
 * reaching the last item; page 1 loads again from pulling down or the panel's retry click.
 * loadData picks the endpoint and cache key by type and fetches through AsyncHttpCacheClient, and
 * its callback parses the JSON into RecomList, replacing the adapter for page 1 and appending for
 * other pages. Every trigger shares the mIsLoading flag and currentPage, and tapping a cell or its
 * thumbnail opens that comic's detail screen.
 */
package com.ralnozo.app.ui.recom;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.struct.RecomList;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.CCWebBrowserAct;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.ui.common.EffectImageButton;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 推荐-编辑推荐
 */
public class EditorRecomFrg extends Fragment {

    private PullToRefreshGridView refreshGridView;
    private GridAdapter gridAdapter;
    /**
     * Starts at 0, so a pull-up before any data arrives asks for page 1; it only changes when a
     * successful response carries a non-null data list.
     */
    private int currentPage = 0;
    CCPanel mainPanel;

    /**
     * Set when a request starts and cleared in both callbacks; while it is set, loadData returns
     * at once, so a pull or scroll made during a request is dropped.
     */
    private boolean mIsLoading = false;

    /**
     * Stays Editor when the fragment was built without arguments.
     */
    private RecomType recomType = RecomType.Editor;

    public EditorRecomFrg() {}

    /**
     * The system recreates fragments through the no-argument constructor, so the type also goes
     * into the arguments, which the recreated instance reads back in onCreateView.
     */
    public EditorRecomFrg(RecomType recomType) {
        this.recomType = recomType;
        Bundle args = new Bundle();
        args.putSerializable("recomType", recomType);
        setArguments(args);
    }

    public enum RecomType {
        Editor,
        HOT,
        HOTHK
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments exist only when the typed constructor was used; otherwise the field keeps its
        // default.
        if (getArguments() != null) {
            recomType = (RecomType) getArguments().getSerializable("recomType");
        }
        mainPanel = (CCPanel) inflater.inflate(R.layout.cc_recom_editor_recom, container, false);
        initView();

        return mainPanel;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EditorRecom");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("EditorRecom");
    }

    private void initView() {
        refreshGridView = (PullToRefreshGridView)mainPanel.findViewById(R.id.recom_editor_pull_refresh_grid);
        // BOTH enables pull-down and pull-up, which RefreshListener maps to reloading page 1 and
        // loading the next page.
        refreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshGridView.setOnRefreshListener(new RefreshListener());

        gridAdapter = new GridAdapter();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            refreshGridView.getRefreshableView().setSelector(R.color.cc_main_bg_color);
        }
        refreshGridView.setAdapter(gridAdapter);

        refreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                RecomList.Comic comic = gridAdapter.getItem(position);
                // getItem returns null for an out-of-range position, and an id below 1 is treated
                // as invalid, so either case shows a toast instead of opening the detail screen.
                if (comic == null || comic.getComicId() < 1 ) {
                    Toast toast = Toast.makeText(getActivity(), "获取漫画ID失败", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    openComicInfoAct(comic.getComicId());
                }
            }
        });

        refreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                L.i("recom", "onLastItemVisible");
                // Uses isPull true so the full-screen loading view is not shown; the mIsLoading
                // check keeps repeated last-item events from stacking requests.
                loadData(currentPage + 1, true);
            }
        });

        // 加载失败后-重新请求(按住了加载失败后的图标)
        mainPanel.setOnRefreshNetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry reloads page 1 with the full-screen loading view again.
                loadData(1, false);
            }
        });

        // The first load passes isPull false, so the panel shows its initial loading view and the
        // grid stays hidden until a response is parsed.
        loadData(1, false);
    }

    /** 打开漫画详情界面 */
    private void openComicInfoAct(int comicId) {
        Intent intent = new Intent(getActivity(), CCComicInfoAct.class);
        intent.putExtra("comicId", comicId);
        // The id is stored in the ComicInfoData singleton as well as in the intent extra.
        ComicInfoData.getInstance().comicId = comicId;
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /** 打开网页浏览界面 */
    private void openWebBrowserAct(String url) {
        Intent intent = new Intent(getActivity(), CCWebBrowserAct.class);
        intent.putExtra("url", url);
        // Opens the URL with the address display turned off, using the same slide transition as
        // the detail screen.
        intent.putExtra("isShowUrl", false);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /** 加载数据 */
    private void loadData(final int page, final boolean isPull) {
        // 加载之前检查, 锁
        if (mIsLoading == true) {
            return;
        }
        L.i("recom", "加载数据, page="+page);
        // Taken before the request is sent and released only in onSuccess or onFailure.
        mIsLoading = true;

        // 判断是否第一次加载
        if (isPull == false) {
            // 开始初始化界面
            mainPanel.startFirstInitView();
            // Only a first load or a retry hides the grid; pull-driven loads keep the current
            // items on screen under the pull indicator.
            refreshGridView.setVisibility(View.GONE);
        }

        RequestParams params = new RequestParams();
        // 每页条目数
        params.put("pagesize", 30);
        // Pages are fixed at 30 items, and the server page number is the one the caller passed.
        params.put("page", page);

        // 请求参数cacheKey
        String httpCacheKey = null;
        String httpUrl = null;
        // Each type has its own endpoint and cache-key prefix, and the page number is appended, so
        // each page is cached separately; for example, Editor page 2 uses the key
        // "EditorRecomFrg_editorlist_2".
        switch (recomType) {
            case Editor:
                httpCacheKey = "EditorRecomFrg_" + "editorlist_";
                httpUrl = "http://api.comics.example:21889/android/recom/editorlist";
                break;
            case HOT:
                httpCacheKey = "EditorRecomFrg_" + "hotlist_";
                httpUrl = "http://api.comics.example:21889/android/recom/hotlist";
                break;
            case HOTHK:
                httpCacheKey = "EditorRecomFrg_" + "hothklist_";
                httpUrl = "http://api.comics.example:21889/android/recom/hothklist";
            default:
                break;
        }
        httpCacheKey += page;

        // 缓存时间[一小时]
        int cacheTimeout = 3600;

       // The last argument passed to get, cacheTimeout, is 3600, which the comment above gives as
       // one hour.
       AsyncHttpCacheClient httpClient = new AsyncHttpCacheClient();
        httpClient.setConnectTimeout(AppConfig.api_request_timeout);
        httpClient.get(getActivity(), httpUrl, httpCacheKey, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                mIsLoading = false;

                // 恢复
                refreshGridView.onRefreshComplete();

                // 判断是否第一次加载
                if (isPull == false) {
                    // 结束初始化界面
                    mainPanel.endFirstInitView(true);
                }

                Gson gson = new Gson();
                RecomList list = null;
                try {
                    list = gson.fromJson(responseString, RecomList.class);
                } catch (JsonSyntaxException e) {
                    L.e("EditorRecomFrg", "gson解析失败 - " + e.getMessage());
                }
                // A body that fails to parse, or parses to null, returns here without touching the
                // adapter or currentPage.
                if (list == null) {
                    L.e("EditorRecomFrg", "请求结果gson解析失败! [RecomList] - " + responseString);
                    mIsLoading = false;
                    return;
                }

                // The wrapper and its inner GridView are both made visible, because a first load
                // or a retry hid the wrapper.
                refreshGridView.setVisibility(View.VISIBLE);
                refreshGridView.getRefreshableView().setVisibility(View.VISIBLE);

                // Status 0 is treated as success; any other status leaves the shown items as they
                // were.
                if (list.getStatus() == 0) {
                    // 如果请求第一页，则清空之前的数据
                    if (page == 1) {
                        // A fresh empty adapter replaces the old one, so a pull-down refresh drops
                        // every previously loaded page.
                        gridAdapter = new GridAdapter();
                        refreshGridView.setAdapter(gridAdapter);
                    }

                    // 填充数据
                    ArrayList<RecomList.Comic> comics = list.getData();
                    if (comics != null) {
                        gridAdapter.appendComic(comics);
                        gridAdapter.notifyDataSetChanged();
                        // 记录当前页为最新请求的页
                        currentPage = page;
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The lock is released first so that a retry or a later pull can start a new
                // request.
                mIsLoading = false;

                // 恢复
                refreshGridView.onRefreshComplete();

                // 判断是否第一次加载
                if (isPull == false) {
                    // 结束初始化界面
                    mainPanel.endFirstInitView(false);
                } else {
                    // endFirstInitView receives false here, where onSuccess passes true, and
                    // pull-driven loads only reset the pull indicator.
                    refreshGridView.onRefreshComplete();
                }
            }
        }, cacheTimeout);
    }

    /**
     * Both directions pass isPull true; pull-down always restarts at page 1, and pull-up continues
     * from the last page that loaded.
     */
    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener2<GridView> {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            loadData(1, true);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
            loadData(currentPage + 1, true);
        }
    }

    /** GridAdapter */
    private final class GridAdapter extends BaseAdapter {

        /**
         * Holds every loaded page in arrival order, and position in this list is the grid
         * position.
         */
        private ArrayList<RecomList.Comic> comics;

        public GridAdapter() {
            comics = new ArrayList<RecomList.Comic>();
        }

        /** 清空所有数据 */
        public void clearAllComics() {
            comics = new ArrayList<RecomList.Comic>();
        }

        /** 追加数据 */
        public void appendComic(ArrayList<RecomList.Comic> toAddComics) {
            // Items are added in order after the existing ones; the caller must call
            // notifyDataSetChanged afterwards.
            for (RecomList.Comic toAddComic : toAddComics) {
                comics.add(toAddComic);
            }
        }

        @Override
        public int getCount() {
            return comics.size();
        }

        @Override
        public RecomList.Comic getItem(int position) {
            // Returns null instead of throwing for an out-of-range position, which both click
            // handlers check for.
            RecomList.Comic comic = null;
            try {
                comic = comics.get(position);
            } catch (IndexOutOfBoundsException e) { }
            return comic;
        }

        @Override
        public long getItemId(int position) {
            RecomList.Comic comic = comics.get(position);
            return comic == null ? 0 : comic.getComicId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View res = null;
            ViewHolder holder;

            // When the comic at this position is null, no view is built and null is returned.
            RecomList.Comic comic = comics.get(position);
            if (comic != null) {
                // A row layout is inflated only when there is no recycled view, and its child
                // views are cached in a ViewHolder stored as the view's tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cc_recom_editor_unit, null);

                    holder = new ViewHolder();
                    holder.comicTitle = (TextView)convertView.findViewById(R.id.recom_editor_unit_title);
                    holder.thumb = (EffectImageButton)convertView.findViewById(R.id.recom_editor_unit_thumb);
                    holder.charpterTitle = (TextView)convertView.findViewById(R.id.recom_editor_unit_charptertitle);
                    // The listener is attached once per inflated view and reads the position from
                    // the thumbnail's tag, which is reset on every bind, so a recycled view opens
                    // the comic it currently shows.
                    holder.thumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = (Integer)v.getTag();
                            RecomList.Comic comic = getItem(pos);
                            if (comic == null || comic.getComicId() < 1 ) {
                                Toast.makeText(getActivity(), "获取漫画ID失败", Toast.LENGTH_SHORT).show();
                            } else {
                                openComicInfoAct(comic.getComicId());
                            }
                        }
                    });

                    holder.thumb.setOtherTouchListener(holder.comicTitle);
                    holder.thumb.setOtherTouchListener(holder.charpterTitle);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                // 设置position
                holder.thumb.setTag(position);

                // 设置漫画标题
                holder.comicTitle.setText(comic.getTitle());
                // 设置章节标题
                RecomList.Comic.LastChapter charpter = comic.getLastCharpter();
                // The text is cleared when there is no last chapter, so a recycled view does not
                // keep the previous comic's chapter title.
                if (charpter != null) {
                    holder.charpterTitle.setText(charpter.getTitle());
                } else {
                    holder.charpterTitle.setText("");
                }

                // 设置缩略图
                String thumbUrl = comic.getThumb();
                holder.thumb.setImageUrl(thumbUrl);

                res = convertView;
            }
            return res;
        }

        /**
         * Caches the three child views of one grid cell so that rebinding a recycled view skips
         * findViewById.
         */
        private class ViewHolder {
            TextView comicTitle;
            TextView charpterTitle;
            EffectImageButton thumb;
        }

    }
}
