/*
 * Shows an end-of-reading panel, hidden until show(), with a grid of recommended comics and a
 * banner ad. Construction wires grid taps, fires one cached request for the first page of hot
 * recommendations and attaches the banner. A successful response is parsed with Gson and handed to
 * a new GridAdapter. Tapping a cell reads the comic back from that adapter and opens the comic
 * info screen. Thumbnails load asynchronously per row, and each row's last requested URL decides
 * whether a finished load may still paint it.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.struct.RecomList;
import com.ralnozo.app.ui.CCComicInfoAct;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.youmi.android.normal.banner.BannerManager;

import org.apache.http.Header;

public class CCReadFinishView extends LinearLayout {
	private GridView recomComic = null;
	private GridAdapter gridAdapter = null;
	private LinearLayout bannerContainer;

	public CCReadFinishView(Context context) {
		super(context);
		initView();
	}

	public CCReadFinishView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CCReadFinishView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public CCReadFinishView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	/**
	 * Runs from every constructor. inflate gets no parent, so the layout root's own layout params
	 * are not applied; the panel centers its child and starts GONE.
	 */
	public void initView() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.cc_read_finish, null);
		this.addView(view);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
		recomComic = (GridView) view.findViewById(R.id.recom_comic);
		recomComic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// getItem gives null for an out-of-range position, and ids below 1 count as
				// missing; both cases show a toast instead of opening a screen.
				RecomList.Comic comic = gridAdapter.getItem(position);
				if (comic != null && comic.getComicId() >= 1) {
					openComicInfoAct(comic.getComicId());
				} else {
					Toast.makeText(getContext(), "获取漫画ID失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		loadRecom();

		bannerContainer = (LinearLayout) view.findViewById(R.id.banner);
		View adView = BannerManager.getInstance(getContext()).getBanner(getContext());
		bannerContainer.addView(adView);
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Asks for page 1 with page size 3; the grid shows every entry the response returns, without
	 * trimming.
	 */
	private void loadRecom() {
		RequestParams params = new RequestParams();
		params.put("pagesize", 3);
		params.put("page", 1);
		
		AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
		httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
		String url = "http://api.example:21889/android/recom/hotlist";
		// The key is a fixed string, so every instance shares one cached response, kept for the
		// expire value handed to the cache client.
		String key = "EditorRecomFrg" + "_read_" + 1;
		int expire = 3600;
		httpCacheClient.get(getContext(), url, key, params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// recomList stays null both when Gson throws on malformed JSON and when it
						// returns null for an empty body, so one check covers both.
						RecomList recomList = null;
						Gson gson = new Gson();
						try {
							recomList = gson.fromJson(responseString,
									RecomList.class);
						} catch (JsonSyntaxException e) {
							L.e("EditorRecomFrg",
									"gson解析失败 - " + e.getMessage());
						}

						if (recomList == null) {
							L.e("EditorRecomFrg", "请求结果gson解析失败! [RecomList] - "
									+ responseString);
							return;
						}

						// Any other status, like onFailure, leaves the grid as it was. A new
						// adapter replaces the old one, so a repeated success does not append to
						// earlier items.
						if (recomList.getStatus() == 0) {
							gridAdapter = new GridAdapter();
							recomComic.setAdapter(gridAdapter);
							ArrayList<RecomList.Comic> comics = recomList.getData();
							if (comics != null) {
								gridAdapter.appendComic(comics);
								gridAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
					}
				}, expire);
		
	}

	private void openComicInfoAct(int comicId) {
		Intent intent = new Intent(getContext(), CCComicInfoAct.class);
		intent.putExtra("comicId", comicId);
		// Set before startActivity so the shared ComicInfoData already holds the new id when the
		// screen launches.
		ComicInfoData.getInstance().comicId = comicId;
		getContext().startActivity(intent);
	}
	
	private final class GridAdapter extends BaseAdapter {
		private ArrayList<RecomList.Comic> comics = new ArrayList<RecomList.Comic>();

		public GridAdapter() {
		}

		public void clearAllComics() {
			comics = new ArrayList<RecomList.Comic>();
		}

		/**
		 * Copies elements into the adapter's own list; callers must call notifyDataSetChanged
		 * afterwards, as the load callback does.
		 */
		public void appendComic(ArrayList<RecomList.Comic> comics) {
			for (RecomList.Comic comic : comics) {
				this.comics.add(comic);
			}
		}

		@Override
		public int getCount() {
			return comics.size();
		}

		@Override
		public RecomList.Comic getItem(int position) {
			RecomList.Comic comic = null;
			try {
				comic = comics.get(position);
			} catch (IndexOutOfBoundsException e) {
			}

			return comic;
		}

		@Override
		public long getItemId(int position) {
			RecomList.Comic info = comics.get(position);
			return info == null ? 0 : info.getComicId();
		}

		/**
		 * thumbUrl is the URL last requested for this recycled row. It is compared on rebind to
		 * skip reloads and in the load callback to drop stale bitmaps.
		 */
		private class ViewHolder {
			TextView comicTitle;
			ImageView thumb;
			TextView charpterTitle;
			String thumbUrl;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			RecomList.Comic info = comics.get(position);
			if (info != null) {
				ViewHolder vh;
				// A recycled row reuses its ViewHolder, so every field is reset for the new item;
				// that is why a missing last chapter clears the text rather than leaving the old
				// one.
				if (convertView == null) {
					v = LayoutInflater.from(getContext()).inflate(
							R.layout.cc_recom_comic_unit, null);
					vh = new ViewHolder();
					vh.comicTitle = (TextView) v
							.findViewById(R.id.recom_editor_unit_title);
					vh.thumb = (ImageView) v
							.findViewById(R.id.recom_editor_unit_thumb);
					vh.charpterTitle = (TextView) v
							.findViewById(R.id.recom_editor_unit_charptertitle);
					v.setTag(vh);
				} else {
					v = convertView;
					vh = (ViewHolder) v.getTag();
				}
				vh.comicTitle.setText(info.getTitle());
				RecomList.Comic.LastChapter lastCharpter = info.getLastCharpter();
				if (lastCharpter != null) {
					vh.charpterTitle.setText(lastCharpter.getTitle());
				} else {
					vh.charpterTitle.setText("");
				}

				String url = info.getThumb();
				// loadImage is not bound to the ImageView, so the holder tracks URLs itself.
				// Example: a row bound to URL A is recycled for URL B; thumbUrl becomes B and B
				// loads, and when A's load completes its imageUri no longer matches, so that
				// bitmap is dropped. Rebinding the same URL skips reloading.
				if (vh.thumbUrl == null || !vh.thumbUrl.equals(url)) {
					vh.thumbUrl = url;
					if (url != null) {
						final ViewHolder refHolder = vh;
						ImageLoader.getInstance().loadImage(
								url,
								AppUtil.getCommonUILoptions(),
								new SimpleImageLoadingListener() {

									@Override
									public void onLoadingFailed(String imageUri,
											View view, FailReason failReason) {
										refHolder.thumb
												.setImageResource(R.drawable.default_thumb);
									}

									@Override
									public void onLoadingStarted(
											String imageUri, View view) {
										// The placeholder appears as soon as loading starts, so a
										// recycled row does not keep showing the previous comic's
										// cover.
										refHolder.thumb
												.setImageResource(R.drawable.default_thumb);
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										// the holder may have been reused for another (or no) image meanwhile
										if (imageUri != null && imageUri
												.equals(refHolder.thumbUrl)) {
											if (loadedImage != null) {
												refHolder.thumb
														.setImageBitmap(loadedImage);
											} else {
												refHolder.thumb
														.setImageResource(R.drawable.default_thumb);
											}
										}
									}

								});
					}

				}
			}
			return v;
		}
	}
}
