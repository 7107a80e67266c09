/*
 * Shows a paged list of recently updated comics that can be pulled down to reload and pulled up or
 * scrolled to the end to load more. loadData fetches one page of 30 through a caching HTTP client
 * keyed by page, parses the JSON with Gson and then acts on the page number. Page 1 replaces the
 * adapter, and later pages append to it. currentPage advances only when a page with data arrives,
 * and mIsLoading keeps a second request from starting while one is running. Loads that are not
 * pulls hide the list behind the panel's first-load view. Tapping a row opens the comic's detail
 * screen.
 */
package com.ralnozo.app.ui.recom;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.struct.CommonComicList;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class RecentUpdateFrg extends Fragment{
    CCPanel mainPanel;
    PullToRefreshListView listView;
    CommonComicListAdapter comicListAdapter;

    /**
     * Last page appended successfully. It is 0 before the first load, and every load-more asks for
     * currentPage + 1.
     */
    private int currentPage = 0;

    /**
     * Set when a request starts and cleared in both response callbacks. While it is set, loadData
     * returns at once, so the retry button, both pulls and the last-item callback cannot overlap.
     */
    private boolean mIsLoading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainPanel= (CCPanel) inflater.inflate(R.layout.cc_recom_update, container,false);

        initView();

        return mainPanel;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Paired with onPageStart in onResume, so the analytics agent times each visible stretch
        // of this page.
        MobclickAgent.onPageEnd("RecentUpdate");
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart("RecentUpdate");
    }

    private void initView(){
        listView= (PullToRefreshListView) mainPanel.findViewById(R.id.common_comic_list);
        // BOTH enables pull-down and pull-up; RefreshListener maps them to reloading page 1 and
        // loading the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.setOnRefreshListener(new RefreshListener());
        //创建listView适配器
        comicListAdapter = new CommonComicListAdapter();
        listView.setAdapter(comicListAdapter);

        mainPanel.setOnRefreshNetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the panel's network error view reloads page 1 as a non-pull load,
                // which shows the panel's loading view again.
                loadData(1, false);
            }
        });

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reaching the end loads more the same way a pull-up does; mIsLoading drops
                // repeats while a page is in flight.
                loadData(currentPage+1, true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Looks the item up on the inner ListView, whose positions match those given to
                // onItemClick, header rows included. A header position yields no comic and so
                // shows the toast.
                CommonComicList.Comic comic = (CommonComicList.Comic)listView.getRefreshableView().getItemAtPosition(position);
                if (comic != null && comic.getComicId()>=1) {
                    Intent it = new Intent(getActivity(), CCComicInfoAct.class);
                    it.putExtra("comicId", comic.getComicId());
                    ComicInfoData.getInstance().comicId = comic.getComicId();
                    startActivity(it);
                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                } else {
                    Toast toast = Toast.makeText(getActivity(), "获取漫画ID失败", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Initial load of page 1 as a non-pull, so the panel shows its first-load view.
        loadData(1, false);
    }

    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView>
    {
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            //刷新的时候做的
            loadData(1, true);
        }

        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            //加载更多时做的
            loadData(currentPage+1, true);
        }
    }


    private void loadData(final int page, final boolean isPull){
        if (mIsLoading)
            return;

        L.i("recent", "加载数据, page="+page);
        mIsLoading = true;
        // Only non-pull loads switch the panel into its first-load view and hide the list; both
        // callbacks end that view.
        if (!isPull) {
            mainPanel.startFirstInitView();
            listView.setVisibility(View.GONE);
        }

        RequestParams params = new RequestParams();
        params.put("pagesize", 30);
        params.put("page", page);

        // A new client for each request. The cache key carries the page number, so each page is
        // cached apart from the others, and expire is passed as the last argument of get.
        AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
        String url = "http://api.comics.example:21889/android/search/recentupdate";
        int expire = 3600;

        httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);

        httpCacheClient.get(getActivity(), url, "RecentUpdateFrg_recentupdate_"+page, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The flag is cleared and the pull indicator stopped before parsing, so a bad
                // response still lets the next load run.
                mIsLoading = false;
                listView.onRefreshComplete();
                if (!isPull)
                    mainPanel.endFirstInitView(true);

                Gson gson = new Gson();
                CommonComicList resultComicList = null;
                try {
                    // Malformed JSON is logged and leaves the result null, which is handled just
                    // below.
                    resultComicList = gson.fromJson(responseString, CommonComicList.class);
                } catch (JsonSyntaxException e) {
                    L.e("RecentUpdateFrg", "gson解析失败 - " + e.getMessage());
                }

                if (resultComicList == null){
                    L.w("RecentUpdateFrg", "请求结果gson解析失败! [CommonComicList] - "+responseString);
                    // For a non-pull load this replaces the success state just set with an error
                    // message on the panel.
                    mainPanel.endFirstInitView(false, "请求结果解析失败！\n请联系管理员");
                    return;
                }

                // Both the pull wrapper and its inner ListView are shown, since a non-pull load
                // hid the wrapper.
                listView.setVisibility(View.VISIBLE);
                listView.getRefreshableView().setVisibility(View.VISIBLE);

                // A nonzero status leaves the adapter and currentPage as they were.
                if(resultComicList.getStatus()==0) {
                    // A new adapter instead of clearing the old one. After pages 1 to 3 (90 rows),
                    // a pull-down leaves 30 rows and currentPage 1.
                    if (page == 1) {
                        //清除数据
                        comicListAdapter = new CommonComicListAdapter();
                        listView.setAdapter(comicListAdapter);
                    }

                    ArrayList<CommonComicList.Comic> comics = resultComicList.getData();

                    // With null data currentPage does not advance. If currentPage is 2 and page 3
                    // comes back without data, the next load asks for page 3 again.
                    if (comics != null){
                        comicListAdapter.appendComic(comics);
                        comicListAdapter.notifyDataSetChanged();
                        currentPage = page;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The page number is not advanced, so the next load-more retries the same page.
                mIsLoading = false;
                listView.onRefreshComplete();
                if (!isPull) {
                    mainPanel.endFirstInitView(false);
                }
                else {
                    listView.onRefreshComplete();
                }
            }
        }, expire);

    }

    /**
     * Holds the comics of every page loaded since the last page-1 load, in arrival order.
     */
    private class CommonComicListAdapter extends BaseAdapter {
        private ArrayList<CommonComicList.Comic> comics;

        public CommonComicListAdapter() { comics = new ArrayList<>(); }

        public void clearAllComics() {
            this.comics = new ArrayList<>();
        }

        /**
         * Adds the given references one by one in order; the argument must not be null, which the
         * caller checks.
         */
        public void appendComic(ArrayList<CommonComicList.Comic> comics) {
            for (CommonComicList.Comic comic : comics) {
                this.comics.add(comic);
            }
        }

        @Override
        public int getCount() {
            return comics.size();
        }

        @Override
        public CommonComicList.Comic getItem(int position) {
            CommonComicList.Comic comic = null;
            try {
                comic = comics.get(position);
            } catch (IndexOutOfBoundsException e) {

            }
            return comic;
        }

        @Override
        public long getItemId(int position) {
            CommonComicList.Comic comic = getItem(position);
            return comic == null ? 0 : comic.getComicId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonComicList.Comic comic = getItem(position);


            ViewHolder viewHolder;
            if (convertView == null) {
                // Inflated without a parent. The ViewHolder stored as the tag saves the view
                // lookups when the row is recycled.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cc_common_comic_list_unit, null);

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

            viewHolder.comicTitle.setText(comic.getTitle());
            viewHolder.comicType.setText("类型：" + comic.getComicType());
            viewHolder.authorName.setText("作者：" + comic.getAuthorName());


            CommonComicList.Comic.LastChapter lc = comic.getLastCharpter();
            if (lc != null) {
                viewHolder.lastCharpter.setText("最新：" + lc.getTitle());
            } else {
                // a recycled row must not keep the previous comic's latest chapter
                viewHolder.lastCharpter.setText("");
            }


            String url = comic.getThumb();
            // The image is requested only when this row's URL changes. A row rebound to the same
            // comic keeps the bitmap it already shows.
            if (viewHolder.thumbUrl == null || !viewHolder.thumbUrl.equals(url)) {
                viewHolder.thumbUrl = url;
                if (url != null){
                    final ViewHolder refHolder = viewHolder;
                    // loadImage does not set the view itself, so the listener shows the default on
                    // start and on failure and sets the bitmap on completion.
                    ImageLoader.getInstance().loadImage(url, AppUtil.getCommonUILoptions(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            refHolder.thumb.setImageResource(R.drawable.default_thumb);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            refHolder.thumb.setImageResource(R.drawable.default_thumb);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // the holder may have been recycled for another comic meanwhile,
                            // one without a thumbnail leaving thumbUrl null
                            if (imageUri.equals(refHolder.thumbUrl)) {
                                if (loadedImage != null) {
                                    refHolder.thumb.setImageBitmap(loadedImage);
                                } else {
                                    refHolder.thumb.setImageResource(R.drawable.default_thumb);
                                }
                            }
                        }
                    });
                } else {
                    // no thumbnail: the default, not the cover the recycled row showed before
                    viewHolder.thumb.setImageResource(R.drawable.default_thumb);
                }
            }

            return convertView;
        }

        /**
         * thumbUrl is the last URL requested for this row, or null for a new row or a comic
         * without a thumbnail; onLoadingComplete compares against it to drop bitmaps for a comic
         * the row no longer shows.
         */
        private class ViewHolder {
            ImageView thumb;
            TextView comicTitle;
            TextView authorName;
            TextView comicType;
            TextView lastCharpter;
            String thumbUrl;
        }
    }
}
