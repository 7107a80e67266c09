/*
 * Shows a comic recommendation screen: a pull-to-refresh list that lays out comics three to a row,
 * under a header carousel of up to four featured items. loadData fetches pages of 30 comics
 * through a caching HTTP client and appends them to GridAdapter, while loadFocusImageData fills
 * the carousel through FocusImageAdapter. The mIsLoading flag allows one list request at a time,
 * and currentPage moves forward only after a page's comics have been appended. Taps on a row cell
 * or on a carousel item lead to openComicInfoAct, or to openWebBrowserAct for carousel items that
 * carry a URL.
 */
package com.ralnozo.app.ui.recom;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralnozo.app.struct.FocusImageInfo;
import com.ralnozo.app.struct.RecomList;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.ui.CCWebBrowserAct;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.ui.common.EffectImageButton;
import com.ralnozo.app.ui.common.FocusImage;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class EditorRecomHotFrg extends Fragment {
    CCPanel mainPanel;
    private PullToRefreshListView listView = null;
    private GridAdapter gridAdapter = null;
    private int currentPage=0;
    /**
     * True from the moment a list request starts until its success or failure callback runs; while
     * it is set, loadData ignores pull-down, pull-up, last-item and retry triggers.
     */
    private boolean mIsLoading = false;
    private FocusImage focusImage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState) {
        // mainPanel must be assigned before initView, which looks up the list view inside it and
        // registers the retry listener on it.
        mainPanel = (CCPanel) inflater.inflate(R.layout.cc_recom_editor_recom_hot,container,false);
        initView();
        return mainPanel;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume, so the analytics page time covers only the span in
        // which the fragment is visible.
        MobclickAgent.onPageEnd("EditorRecomHotFrg");
    }

    @Override
    public void onResume() {
        super.onResume();

        //友盟统计
        MobclickAgent.onPageStart("EditorRecomHotFrg");
    }

    /**
     * Builds the header and list, then starts both requests. itemClickHandler is created before
     * the adapter is attached, so every row view inflated in getView receives a listener that is
     * not null.
     */
    private void initView(){
        View header = View.inflate(getActivity(), R.layout.cc_recom_editor_recom_hot_header, null);
        //焦点图
        focusImage = (FocusImage) header.findViewById(R.id.recom_editor_hot_focusImage);
        focusImage.setFocusImageAdapter(new FocusImageAdapter());
        focusImage.setItemClickListener(new FocusImageItemClick());
        loadFocusImageData();
        itemClickHandler = new OnItemClickHandler();
        listView = (PullToRefreshListView) mainPanel.findViewById(R.id.recom_editor_hot_listView);
        listView.getRefreshableView().addHeaderView(header);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page;
        // scrolling to the last row also loads the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(new RefreshListener());
        gridAdapter = new GridAdapter();
        // Below Honeycomb the row selector is replaced with the background color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            listView.getRefreshableView().setSelector(R.color.cc_main_bg_color);
        }
        listView.setAdapter(gridAdapter);
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
            @Override
            public void onLastItemVisible() {
                L.i("recom","onLastItemVisible");
                // Uses the same page number as pull-up, so if both fire together the second call
                // is dropped by the mIsLoading guard rather than requesting the page twice.
                loadData(currentPage+1,true);
            }
        });
        // The retry button reloads page 1 with the full-panel loading view, not the pull
        // indicator.
        mainPanel.setOnRefreshNetClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(1,false);
            }
        });
        loadData(1,false);
    }

    /**
     * The comic id goes both into the intent extra and into the shared ComicInfoData instance, so
     * the detail screen can read it either way.
     */
    private void openComicInfoAct(int comicId) {
        Intent intent = new Intent(getActivity(), CCComicInfoAct.class);
        intent.putExtra("comicId", comicId);
        ComicInfoData.getInstance().comicId = comicId;
        startActivity(intent);
        // Called after startActivity so that the slide animation applies to this transition.
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Opens an in-app browser page; the isShowUrl extra is false, so the address is passed without
     * asking for it to be shown.
     */
    private void openWebBrowserAct(String url) {
        Intent intent = new Intent(getActivity(), CCWebBrowserAct.class);
        intent.putExtra("url", url);
        intent.putExtra("isShowUrl", false);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private final class RefreshListener implements PullToRefreshBase.OnRefreshListener2 <ListView>
    {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadData(1,true);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            loadData(currentPage+1,true);
        }
    }

    /**
     * Requests one page of comics. isPull selects the loading UI: false shows the full-panel
     * loading view and hides the list, while true relies on the pull indicator. Page 1 replaces
     * the adapter; any other page is appended to the existing rows.
     */
    private void loadData(final int page, final boolean isPull) {
        if ( !mIsLoading ) {
            L.i("recom","加载数据, page=" + page);
            // Set before the request is issued, and cleared in both callbacks, so a new load is
            // possible only after a reply or an error.
            mIsLoading           = true;


            if ( isPull == false ) {
                mainPanel.startFirstInitView();
                listView.setVisibility(View.GONE);
            }

            RequestParams params = new RequestParams();
            params.put("pagesize", 30);
            params.put("page", page);
            AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
            String api = "http://comics-service.example:21889/android/recom/hotlist";
            int expire =  3600;
            httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
            // Each page has its own cache key, so page 2 is cached separately from page 1 and a
            // cached page 1 cannot be served for page 2.
            String key = "EditorRecomHotFrg_hotlist_" + page;
            httpCacheClient.get(getActivity(), api, key, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The flag and the refresh indicator are reset before parsing, so a reply that
                    // cannot be parsed still leaves the list able to load again.
                    mIsLoading = false;
                    listView.onRefreshComplete();
                    if ( isPull == false ) {
                        mainPanel.endFirstInitView(true);
                    }
                    Gson gson = new Gson();
                    RecomList recomList = null;
                    try {
                        recomList = gson.fromJson(responseString, RecomList.class);
                    } catch (JsonSyntaxException ex) {
                        L.e("EditorRecomFrg", "gson解析失败 - " + ex.getMessage());
                    }
                    // On a parse failure the method returns before making the list visible, so
                    // after a non-pull load the list stays GONE and only the full-panel view
                    // remains.
                    if ( recomList == null ) {
                        L.e("EditorRecomFrg", "请求结果gson解析失败! [RecomList] - " + responseString);
                        mIsLoading = false;
                        return;
                    }
                    listView.setVisibility(View.VISIBLE);
                    listView.getRefreshableView().setVisibility(View.VISIBLE);
                    // Status 0 is the only status whose data is used; any other status makes the
                    // list visible but leaves its contents unchanged.
                    if ( recomList.getStatus() == 0 ) {
                        if ( page == 1 ) {
                            // A new adapter drops every row already shown, so a pull-down refresh
                            // starts again from the first 30 comics rather than appending
                            // duplicates.
                            gridAdapter = new GridAdapter();
                            listView.setAdapter(gridAdapter);
                        }
                        ArrayList<RecomList.Comic> comics = recomList.getData();
                        if ( comics != null ) {
                            gridAdapter.appendComic(comics);
                            gridAdapter.notifyDataSetChanged();
                            // currentPage changes only when data arrived, so after an empty or
                            // failed page the next pull-up requests the same page number again.
                            currentPage = page;
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {

                    mIsLoading = false;
                    listView.onRefreshComplete();
                    // A non-pull load ends the full-panel loading view with false, and the retry
                    // listener registered in initView then reloads page 1.
                    if ( isPull == false ) {
                        mainPanel.endFirstInitView(false);
                    } else {
                        listView.onRefreshComplete();
                    }
                }
            }, expire);
        }
    }

    /**
     * Shared by the three cell containers of every row, so a tap anywhere on a cell goes through
     * onClickHandler.
     */
    private OnItemClickHandler itemClickHandler = null;
    private class OnItemClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onClickHandler(v);
        }
    }


    /**
     * The id comes from the view's tag, which setData sets to the comic id on both the cell
     * container and its thumbnail. An id below 1 shows a short toast instead of opening the detail
     * screen.
     */
    private void onClickHandler( View v ) {
        int comicId = (Integer)v.getTag();
        if ( comicId < 1 ) {
            Toast toast = Toast.makeText(getActivity(),"获取漫画ID失败",Toast.LENGTH_SHORT);
            toast.show();
        } else {
            openComicInfoAct(comicId);
        }
    }

    /**
     * Adapts a flat list of comics into rows of three. Each list position is a row index, and
     * getItem turns it into an array of up to three comics.
     */
    private final class GridAdapter extends BaseAdapter {
        private ArrayList<RecomList.Comic> comics;
        /**
         * Must stay 3: ViewHolder and setData have exactly three cell slots, and setData ignores
         * arrays shorter than 3.
         */
        private final int columns = 3;
        public GridAdapter()
        {
            comics = new ArrayList<RecomList.Comic>();
        }

        public void clearAllComics() {
            comics = new ArrayList<RecomList.Comic>();
        }

        /**
         * Adds the new comics in order after the existing ones, keeping duplicates; the caller has
         * to call notifyDataSetChanged afterwards.
         */
        public void appendComic(ArrayList<RecomList.Comic> comics) {
            for( RecomList.Comic comic : comics ) {
                this.comics.add(comic);
            }
        }

        @Override
        public int getCount() {
            // Row count is comics.size() divided by 3, rounded up; for 7 comics, 7/3 = 2.33, which
            // gives 3 rows, the last holding a single comic.
            return (int)Math.ceil(Double.valueOf(comics.size()) / Double.valueOf(columns));
        }

        @Override
        public RecomList.Comic[] getItem(int position)
        {
            // Turns the row index into the index of the row's first comic. Row 0 stays 0 and row 2
            // becomes 6. The check only skips the multiplication for row 0, where the result would
            // be 0 anyway.
            if ( Math.ceil(Double.valueOf(position) / Double.valueOf(columns)) != 0 ) {
                position = position * columns;
            }
            RecomList.Comic[] comic = new RecomList.Comic[columns];
            // Stops at the end of the list, so slots past it stay null. With 7 comics, row 2 gets
            // comics[6] and two nulls, and setData hides those cells.
            for( int i = 0; i< columns&& position + i <= comics.size() - 1 ; i++) {
                comic[i] = comics.get(position+i);
            }
            return comic;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Views are reused through the ViewHolder stored as the view's tag. Click listeners are
         * attached only when a view is first inflated, while the tags and contents are refreshed
         * on every bind, so a reused view opens the comic it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            // This reads the flat list at the row index, not the row's first comic. Because rows
            // never outnumber comics, the index is within range whenever getView is called.
            RecomList.Comic info = comics.get(position);
            if ( info != null ) {
                ViewHolder holder = null;
                if ( convertView != null ) {
                    holder = (ViewHolder)convertView.getTag();
                } else {
                    convertView = View.inflate( getActivity(), R.layout.cc_recom_editor_recom_hot_item, null );
                    holder = new ViewHolder();
                    holder.comicTitle0 = (TextView)convertView.findViewById(R.id.recom_editor_unit_title0);
                    holder.comicTitle1 = (TextView)convertView.findViewById(R.id.recom_editor_unit_title1);
                    holder.comicTitle2 = (TextView)convertView.findViewById(R.id.recom_editor_unit_title2);
                    holder.thumb0 = (EffectImageButton)convertView.findViewById(R.id.recom_editor_unit_thumb0);
                    holder.thumb1 = (EffectImageButton)convertView.findViewById(R.id.recom_editor_unit_thumb1);
                    holder.thumb2 = (EffectImageButton)convertView.findViewById(R.id.recom_editor_unit_thumb2);
                    holder.charpterTitle0 = (TextView)convertView.findViewById(R.id.recom_editor_unit_charptertitle0);
                    holder.charpterTitle1 = (TextView)convertView.findViewById(R.id.recom_editor_unit_charptertitle1);
                    holder.charpterTitle2 = (TextView)convertView.findViewById(R.id.recom_editor_unit_charptertitle2);
                    holder.item0 = convertView.findViewById(R.id.recom_editor_unit_item0);
                    holder.item0.setOnClickListener(itemClickHandler);
                    holder.item1 = convertView.findViewById(R.id.recom_editor_unit_item1);
                    holder.item1.setOnClickListener(itemClickHandler);
                    holder.item2 = convertView.findViewById(R.id.recom_editor_unit_item2);
                    holder.item2.setOnClickListener(itemClickHandler);

                    holder.thumb0.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickHandler(v);

                        }
                    });
                    // Each thumbnail is linked to the title and chapter text views of its own
                    // cell.
                    holder.thumb0.setOtherTouchListener(holder.comicTitle0);
                    holder.thumb0.setOtherTouchListener(holder.charpterTitle0);
                    holder.thumb1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickHandler(v);

                        }
                    });
                    holder.thumb1.setOtherTouchListener(holder.comicTitle1);
                    holder.thumb1.setOtherTouchListener(holder.charpterTitle1);
                    holder.thumb2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickHandler(v);

                        }
                    });
                    holder.thumb2.setOtherTouchListener(holder.comicTitle2);
                    holder.thumb2.setOtherTouchListener(holder.charpterTitle2);
                    convertView.setTag(holder);
                }

                // getItem supplies the three comics for this row index, and setData binds them to
                // the holder's three cells.
                setData(getItem(position),holder);
                view = convertView;
            }
            return view;
        }

        /**
         * Binds one row. A null slot makes its cell INVISIBLE rather than GONE, so a short last
         * row keeps its remaining cells in their column positions.
         */
        private void setData( RecomList.Comic[] info, ViewHolder holder ) {
            if ( info != null && info.length >= 3 && holder != null) {
                if ( info[0] == null ) {
                    holder.item0.setVisibility(View.INVISIBLE);
                } else {
                    holder.item0.setVisibility(View.VISIBLE);
                    holder.item0.setTag(info[0].getComicId());
                    holder.comicTitle0.setText(info[0].getTitle());
                    RecomList.Comic.LastChapter lastChapter0 = info[0].getLastCharpter();
                    if ( lastChapter0 != null ) {
                        holder.charpterTitle0.setText(lastChapter0.getTitle());
                    } else {
                        // The chapter text is cleared when there is no last chapter, so a reused
                        // view does not keep the chapter of the comic it showed before.
                        holder.charpterTitle0.setText("");
                    }
                    // The thumbnail gets the same id tag as the cell container, because its own
                    // click listener calls onClickHandler with the thumbnail as the view.
                    holder.thumb0.setTag(info[0].getComicId());
                    holder.thumb0.setImageUrl(info[0].getThumb());

                }
                if ( info[1] == null ) {
                    holder.item1.setVisibility(View.INVISIBLE);
                } else {
                    holder.item1.setVisibility(View.VISIBLE);
                    holder.item1.setTag(info[1].getComicId());
                    holder.comicTitle1.setText(info[1].getTitle());
                    RecomList.Comic.LastChapter lastChapter1 = info[1].getLastCharpter();
                    if ( lastChapter1 != null ) {
                        holder.charpterTitle1.setText(lastChapter1.getTitle());
                    } else {
                        holder.charpterTitle1.setText("");
                    }
                    holder.thumb1.setTag(info[1].getComicId());
                    holder.thumb1.setImageUrl(info[1].getThumb());
                }
                if ( info[2] == null ) {
                    holder.item2.setVisibility(View.INVISIBLE);
                } else {
                    holder.item2.setVisibility(View.VISIBLE);
                    holder.item2.setTag(info[2].getComicId());
                    holder.comicTitle2.setText(info[2].getTitle());
                    RecomList.Comic.LastChapter lastChapter2 = info[2].getLastCharpter();
                    if ( lastChapter2 != null ) {
                        holder.charpterTitle2.setText(lastChapter2.getTitle());
                    } else {
                        holder.charpterTitle2.setText("");
                    }
                    holder.thumb2.setTag(info[2].getComicId());
                    holder.thumb2.setImageUrl(info[2].getThumb());
                }
            }
        }

        /**
         * Caches the twelve child views of one inflated row: a container, thumbnail, comic title
         * and chapter title for each of the three cells.
         */
        private class ViewHolder {
            View item0;
            EffectImageButton thumb0;
            TextView comicTitle0;
            TextView charpterTitle0;
            View item1;
            EffectImageButton thumb1;
            TextView comicTitle1;
            TextView charpterTitle1;
            View item2;
            EffectImageButton thumb2;
            TextView comicTitle2;
            TextView charpterTitle2;
        }
    }

    /**
     * Supplies the carousel's pages from the focus-item list. The list is null until the first
     * successful reply, and while it is null getCount returns 0 and getDataByIndex returns null.
     */
    private class FocusImageAdapter implements FocusImage.IFocusImageAdapter {
        private ArrayList<FocusImageInfo.FocusInfo> lists = null;
        public FocusImageAdapter() {

        }

        public FocusImageInfo.FocusInfo getDataByIndex(int index) {
           return lists == null ? null : lists.get(index);
        }

        /**
         * Replaces the list with the parsed data and asks the carousel to redraw its pages.
         */
        public void setData(ArrayList<FocusImageInfo.FocusInfo> data) {
            lists = data;
            focusImage.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return lists != null ? lists.size() : 0;
        }

        /**
         * Inflates a new page view on every call. The bounds check returns an empty page if the
         * index is past the current list.
         */
        @Override
        public View getView(int i) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.cc_recom_editor_recom_hot_header_item, null);
            if ( lists != null && i < lists.size() ) {
                FocusImageInfo.FocusInfo info = lists.get(i);
                ImageView img = (ImageView)v.findViewById(R.id.recom_editor_focus_image);
                ImageLoader.getInstance().displayImage(info.getThumb(),img,AppUtil.getCommonUILoptions());
                TextView title = (TextView)v.findViewById(R.id.recom_editor_focus_txt);
                title.setText(info.getTitle());

            }
            return v;
        }
    }

    /**
     * Handles carousel taps, reading the tapped item through the adapter currently set on the
     * carousel.
     */
    private class FocusImageItemClick implements FocusImage.IItemClick {
        @Override
        public void onClick(int position) {
            FocusImageAdapter adapter = (FocusImageAdapter)focusImage.getFocusImageAdapter();
            FocusImageInfo.FocusInfo info = adapter.getDataByIndex(position);
            if ( info != null ) {
                // recom_type 0 means recom_return holds a comic id, parsed with Integer.valueOf.
                // Any other type treats recom_return as a URL for the in-app browser.
                if ( info.getRecom_type() == 0 ) {
                    openComicInfoAct(Integer.valueOf(info.getRecom_return()));
                } else {
                    openWebBrowserAct(info.getRecom_return());
                }
                // The analytics event is sent only when an item was found at the tapped position.
                MobclickAgent.onEvent(getActivity(), "focus_image_click");
            }
        }
    }

    /**
     * Fetches up to four carousel items (pagesize 4, platform_id 0) under one fixed cache key,
     * with its own loading indicator, independent of the list requests and of mIsLoading.
     */
    private void loadFocusImageData() {
        focusImage.showLoading();
        RequestParams params = new RequestParams();
        params.put("platform_id", 0);
        params.put("pagesize", 4);
        AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
        String api = "http://comics-service.example:21889/android/recom/editorrecomlist";
        int expire =  3600;
        httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);

        String key = "EditorRecomHotFrg_editorrecomlist";
        httpCacheClient.get(getActivity(), api, key , params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Gson gson = new Gson();
                FocusImageInfo infos = null;
                try {
                    infos = gson.fromJson(responseString, FocusImageInfo.class);
                } catch (JsonSyntaxException ex) {
                    L.e("EditorRecomFrg", "gson解析失败 - " + ex.getMessage());
                }
                // The loading indicator is hidden whatever the reply, but the images are only
                // replaced when it parses and the status is 0.
                focusImage.hideLoading();
                if ( infos == null ) {
                    L.e("EditorRecomFrg", "请求结果gson解析失败! [FocusImageInfo] - " + responseString);
                    return;
                }
                // On a non-zero status the carousel keeps whatever it was showing before.
                if ( infos.getStatus() == 0 ) {
                    FocusImageAdapter adapter = (FocusImageAdapter)focusImage.getFocusImageAdapter();
                    adapter.setData(infos.getData());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // On failure only the loading indicator is hidden; the carousel keeps its previous
                // items, or has no pages if none ever loaded.
                focusImage.hideLoading();
            }
        }, expire);
    }
}
