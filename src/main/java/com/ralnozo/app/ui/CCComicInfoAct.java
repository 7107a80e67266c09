/*
 * Shows the detail page for one comic, whose comic id and source id come from the shared
 * ComicInfoData singleton or, after recreation, from the saved bundle. Each onResume writes those
 * ids back to the singleton and calls loadData. loadData reads the local read history, then
 * requests the comic info over HTTP through a cached client; a status-0 reply with data goes to
 * renderView. renderView fills the header, the collect button state, the reading button label, the
 * comment badge and a CCSiteList of sources. The listeners launch the reader, chapter list,
 * comment or search-result screens, and every startActivityForResult launch returns through
 * onActivityResult, which re-reads the history and renders again.
 */
package com.ralnozo.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.data.ComicInfoData;
import com.ralnozo.app.data.SearchData;
import com.ralnozo.app.data.comment.CommentData;
import com.ralnozo.app.db.MyCollectDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.struct.ComicInfo;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.struct.CommentVO;
import com.ralnozo.app.ui.category.ResultListAct;
import com.ralnozo.app.ui.comment.CommentAct;
import com.ralnozo.app.ui.common.BadgeView;
import com.ralnozo.app.ui.common.CCPanel;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.youmi.android.normal.banner.BannerManager;

import org.apache.http.Header;

/**
 * 漫画详细信息页面
 * 
 */
public class CCComicInfoAct extends Activity {

	/**
	 * Same object as this; inner listener classes use it as their Context.
	 */
	private CCComicInfoAct me;
	// 网络异常显示控件
	private CCPanel mainPanel;
	// 内容容器
	private ScrollView mainContainer;
	// 漫画图标
	private ImageView thumb;
	// 漫画标题
	private TextView comicTitlte;
	// 作者名按钮
	private TextView authorName;
	// 地区
	private TextView areaName;
	// 漫画类型
	private TextView typeName;

	// 漫画简介
	private TextView intro;
	// 收藏按钮
	private Button mCollectButton;
	// 继续阅读按钮
	private Button mReadingButton;

	// 外部传入的漫画源id
	private int initComicSrcId;
	// 漫画id
	private int comicId;
	// 漫画信息
	private ComicInfo.Comic comicData;

	// 当前查看的漫画数据
	private ComicInfo.Comic mComic;

	// 当前漫画的最后一次阅读记录
	private ComicReadHistory mLastReadHistory;
	// 来源列表容器
	private LinearLayout charptercontainer;

	// 用户设置
	private Setting mSetting;

	// 吐槽提示数
	private BadgeView commentTips = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置初始化界面
		setContentView(R.layout.cc_info);

		// The saved ids go into the singleton before initView runs, because initView copies the
		// page's ids from the singleton and would otherwise get the values left there by other
		// screens.
		if (savedInstanceState != null) {
			ComicInfoData.getInstance().comicId = savedInstanceState
					.getInt("comicId");
			ComicInfoData.getInstance().comicSrcId = savedInstanceState
					.getInt("comicSrcId");
		}

		me = this;

		// Created before onResume triggers loadData, which reads the gender setting from it.
		mSetting = new Setting(this);

		initView();
	}

	@Override
	protected void onResume() {
		// Every resume triggers a full reload through resetView, so returning from any screen
		// fetches the info again.
		super.onResume();

		// 把本页的漫画id和漫画源id写回全局数据
		// A detail closed on top of this one has cleared them in its onDestroy.
		ComicInfoData.getInstance().comicId = comicId;
		ComicInfoData.getInstance().comicSrcId = initComicSrcId;

		resetView();

		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("ComicInfo");
		MobclickAgent.onEvent(this, "comic_info");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ComicInfo");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		// Saves the singleton values rather than the fields; after onResume they hold the same
		// ids.
		savedInstanceState.putInt("comicId", ComicInfoData.getInstance().comicId);
		savedInstanceState.putInt("comicSrcId",
				ComicInfoData.getInstance().comicSrcId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onResume runs after this and writes both fields back into the singleton.
		comicId = savedInstanceState.getInt("comicId");
		initComicSrcId = savedInstanceState.getInt("comicSrcId");
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// 捕获返回按键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SearchData.getInstance().isReset = false;
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// From here on these fields are this page's own copy of the ids. Every request and launch
		// uses them, even if another detail page later changes the singleton.
		comicId = ComicInfoData.getInstance().comicId;
		initComicSrcId = ComicInfoData.getInstance().comicSrcId;

		// 加载头部视图
		initHeader();

		mainPanel = (CCPanel) findViewById(R.id.mainPanel);
		mainPanel.setOnRefreshNetClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		mainContainer = (ScrollView) findViewById(R.id.mainContainer);
		mainContainer.smoothScrollTo(0, 0);

		// 漫画缩略图和标题
		thumb = (ImageView) findViewById(R.id.thumb);
		comicTitlte = (TextView) findViewById(R.id.comicTitlte);
		// 作者
		authorName = (TextView) findViewById(R.id.authorName);
		authorName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 加下划线
		authorName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks before a successful load are ignored. The same comic id and author name
				// are sent as extras and also stored in SearchData, with isReset set to true.
				if (mComic != null) {
					SearchData.getInstance().isReset = true;
					Intent intent = new Intent(CCComicInfoAct.this,
							ResultListAct.class);
					intent.putExtra("comicId", mComic.getComicId());
					intent.putExtra("keyword", mComic.getAuthorName());
					intent.putExtra("cateTitle", mComic.getAuthorName());

					// 设置暂存查询状态
					SearchData.getInstance().comicId = mComic.getComicId();
					SearchData.getInstance().keyword = mComic.getAuthorName();
					SearchData.getInstance().cateTitle = mComic.getAuthorName();
					startActivity(intent);
				}
			}
		});
		// 地区
		areaName = (TextView) findViewById(R.id.areaName);
		// 类型
		typeName = (TextView) findViewById(R.id.typeName);
		// 漫画简介
		intro = (TextView) findViewById(R.id.intro);
		// One listener instance serves both the intro text and its icon, so the two views toggle
		// the same expanded or collapsed state.
		ComicIntroListener comicIntroListener = new ComicIntroListener();
		intro.setOnClickListener(comicIntroListener);
		findViewById(R.id.intro_icon).setOnClickListener(comicIntroListener);

		// Cleared so the page holds no comic data until loadData succeeds.
		comicData = null;

		/* 来源列表容器 */
		charptercontainer = (LinearLayout) findViewById(R.id.charptercontainer);

		/* 收藏按钮 */
		mCollectButton = (Button) findViewById(R.id.cc_info_btn_collect);
		mCollectButton.setOnClickListener(new CollectBtnListener());

		/* 继续观看按钮 */
		mReadingButton = (Button) findViewById(R.id.cc_info_btn_reading);
		mReadingButton.setOnClickListener(new ReadingBtnListener());

		/* 吐槽按钮 */
		Button btn_down = (Button)findViewById(R.id.header_btn_down);
		btn_down.setVisibility(View.VISIBLE);
		// The badge on the comment button shows "0" until renderView sets the count from the
		// loaded data.
		commentTips = new BadgeView(this,btn_down);
		commentTips.setText("0");
		commentTips.setTextSize(12);
		commentTips.setBadgePosition(55);
		commentTips.show();

		btn_down.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Comments can only be opened once the comic has loaded, because the title comes
				// from mComic.
				if (mComic == null) {
					return;
				}
				Intent intent = new Intent(CCComicInfoAct.this,
						CommentAct.class);
				intent.putExtra("comicId", comicId);
				intent.putExtra("comicName", mComic.getTitle());
				// Opened for a result so that coming back re-renders through onActivityResult,
				// which also picks up the cached comment count.
				startActivityForResult(intent, 0);

			}
			
		});
		
		// 广告
		LinearLayout adBannerLayout = (LinearLayout) findViewById(R.id.ad_banner);
		View adView = BannerManager.getInstance(this).getBanner(this);
		adBannerLayout.addView(adView);
	}

	/**
	 * 加载Header
	 */
	private void initHeader() {
		ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchData.getInstance().isReset = false;
				CCComicInfoAct.this.finish();

			}
		});
	}

	/**
	 * 刷新界面
	 */
	private void resetView() {
		// Delegates to loadData, so a reset always means a fresh request and a fresh history read.
		loadData();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {

		// Shows the loading state and hides the content. Every branch of the response handler
		// below ends it through endFirstInitView.
		mainPanel.startFirstInitView();
		mainContainer.setVisibility(View.GONE);

		// 获取阅读记录
		try {
			// The history is read before the request so renderView can label the reading button. A
			// database error counts as no history.
			mLastReadHistory = ReadHistoryDb.getInstance(this).getHistory(
					comicId);
		} catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {
			mLastReadHistory = null;
		}

		RequestParams params = new RequestParams();
		params.put("comicid", comicId);
		params.put("comicsrcid", initComicSrcId);
		// The source is a one-shot value: it is sent with this request and then cleared, so later
		// reloads from a refresh or a resume omit reqsrc.
		String reqtype = ComicInfoData.getInstance().source;
		if (reqtype != null) {
			params.put("reqsrc", reqtype);
			ComicInfoData.getInstance().source = null;
		}
		// Sends 1 only when the gender setting is 1; any other value, such as 0, is sent as 2.
		params.put("gender",
				(mSetting.getGender() == 1 ? 1 : 2));
		AsyncHttpCacheClient client = new AsyncHttpCacheClient();
		String url = "http://comicapi.example:21889/android/comic/info";
		int cache_time = 3600;
		client.setConnectTimeout(AppConfig.api_request_timeout);
		// Each comic and source pair gets its own cache entry. For example, source 3 and comic 120
		// give "CCComicInfoAct_info_3_120".
		String keyName = "CCComicInfoAct_info_"
				+ initComicSrcId + "_" + comicId;
		client.getAfterShow(this, url, keyName, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Gson gson = new Gson();
						ComicInfo info = null;
						// A parse error is only logged. info stays null and is handled by the null
						// check that follows.
						try {
							info = gson.fromJson(responseString,
									ComicInfo.class);
						} catch (JsonSyntaxException ex) {
							L.e("CCComicInfoAct",
									"gson解析失败 - " + ex.getMessage());
						}

						if (info == null) {
							L.e("CCComicInfoAct",
									"请求结果gson解析失败! [ComicInfo] - "
											+ responseString);
							mainPanel.endFirstInitView(false,
									"请求结果解析失败！\n请联系管理员");
							return;
						}
						int status = info.getStatus();
						// A non-zero status ends loading with an error message that has the comic
						// id and source id appended. 1001 gets a not-found message, and every
						// other code gets the generic reload message.
						if (status != 0) {
							String msg;
							switch (status) {
							case 1001:
								msg = "找不到漫画！\n或者漫画已经下架。";
								break;
							case 1002:
								L.w("ccomicinfo", "加载数据失败! comicid=" + comicId);
								msg = "加载数据失败!\n请刷新重试，或者联系管理员。";
								break;
							case 1003:
								L.e("ccomicinfo", "请求参数错误");
								// 与默认情况显示相同的提示
							default:
								msg = "加载数据失败!\n请刷新重试，或者联系管理员。";
								break;
							}
							mainPanel
									.endFirstInitView(
											false,
											msg
													+ "\n comicId:"
													+ comicId + ",initComicSrcId:"
													+ initComicSrcId);
							return;
						}

						// Status 0 without a data payload is also treated as a failure.
						comicData = info.getData();
						if (comicData == null) {
							mainPanel.endFirstInitView(false,
									"加载数据失败！\n可以尝试刷新。");
							return;
						}
						// The content is shown only after every check has passed.
						mainContainer.setVisibility(View.VISIBLE);
						mainPanel.endFirstInitView(true);

						// mComic is assigned only here, so the listeners that check mComic stay
						// inert until a load succeeds.
						mComic = comicData;
						renderView(comicData);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {

						// Only a non-null message is logged. The panel shows its failure state,
						// whose refresh click calls loadData again.
						String msg = throwable.getMessage();
						if (msg != null) {
							L.w("comicinfo", throwable.getMessage());
						}

						mainPanel.endFirstInitView(false);

					}
				}, cache_time);
	}

	/**
	 * 绑定数据
	 */
	private void renderView(ComicInfo.Comic data) {
		// 加载漫画缩略图
		ImageLoader.getInstance().displayImage(data.getThumb(), thumb,
				AppUtil.getCommonUILoptions());
		// 加载栏目标题
		TextView header_title = (TextView) findViewById(R.id.header_title);
		// The header title and the comic title are both set from the same data title.
		header_title.setText(data.getTitle());

		try {
			// A uid of -1 is mapped to 0, so collect records are looked up and written under user
			// 0 in that case.
			int userId = mSetting.getUid();
			if (userId == -1)
				userId = 0;

			// 判断是否已经在收藏列表
			if (MyCollectDb.getInstance(me).hasCollect(userId, comicId)) {
				// 已收藏
				mCollectButton.setBackgroundResource(R.drawable.btn_red_status);
				mCollectButton.setText("已经收藏");
			} else {
				// 未收藏
				mCollectButton.setBackgroundResource(R.drawable.btn_blue_status);
				mCollectButton.setText("添加收藏");
			}
		} catch (MyCollectDb.MyCollectDbExcetion e) {
			// A database error leaves the button in its not-collected state.
			mCollectButton.setBackgroundResource(R.drawable.btn_blue_status);
			mCollectButton.setText("添加收藏");
		}

		// 漫画标题
		comicTitlte.setText(data.getTitle());
		// 作者
		authorName.setText(data.getAuthorName());
		// 地区
		areaName.setText("地区：" + data.getAreaName());
		// 类型
		typeName.setText("类型：" + data.getComicType());
		// 漫画简介
		intro.setText("    " + data.getIntro());

		// 上次阅读的章节
		ComicInfoCharpter lastReadCharpter = null;

		if (mLastReadHistory != null) {
			lastReadCharpter = mLastReadHistory.getCharpter();
		}

		// 有阅读记录则显示继续阅读
		if (lastReadCharpter != null) {
			mReadingButton.setText("续看 " + lastReadCharpter.getTitle());
		} else {
			mReadingButton.setText("开始阅读");
		}

		// Cleared first because renderView runs again after every returning activity; without
		// this, site lists would stack.
		charptercontainer.removeAllViews();
		
		// 使用缓存的吐槽数
		CommentVO commentVO = CommentData.getInstance().commentVO;
		// The cached comment total replaces the server count only when the cache belongs to this
		// comic id. It is written into data, so mComic keeps that count for later renders.
		if (commentVO != null && commentVO.getData() != null && commentVO.comicId == data.getComicId()) {
			data.setTucaos(commentVO.getData().getTotal());
		}
		
		commentTips.setText(String.valueOf(data.getTucaos()));

		// 来源列表
		CCSiteList siteList = new CCSiteList(this);
		siteList.setData(comicId, data.getComicSrc());
		siteList.setOnClickItemListener(new ClickSiteListListener());
		charptercontainer.addView(siteList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reader may have changed the history, so it is read again whatever the request and
		// result codes are. A loaded comic is re-rendered without a request; otherwise a full load
		// runs.
		try {
			mLastReadHistory = ReadHistoryDb.getInstance(this).getHistory(
					comicId);
		} catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {
			mLastReadHistory = null;
		}
		if (mComic != null) {
			renderView(mComic);
		} else {
			loadData();
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void finish() {
		super.finish();
		// Every finish path, including the back key and the header back button, gets the
		// slide-right exit animation.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
	}

	/**
	 * 列表选中事件监听器
	 */
	@SuppressWarnings("unused")
	private class ClickCharpterListListener implements
			CCCharpterList.OnClickItemListener {
		@Override
		public void OnClick(int srcId, ComicInfoCharpter charpter) {
			// The saved position is passed only when both the chapter and the source match the
			// last history. For example, with history at chapter 42 on source 7, chapter 42 on
			// source 7 resumes at the saved position, while chapter 42 on source 8 opens with no
			// position extra.
			Intent intent = new Intent(me, CCReaderAct.class);
			intent.putExtra("comicId", comicId);
			intent.putExtra("comicSrcId", srcId);
			intent.putExtra("comicTitle", mComic.getTitle());
			intent.putExtra("comicThumb", mComic.getThumb());
			intent.putExtra("charpterId", charpter.getId());

			// 判断是否是当前漫画源
			if (mLastReadHistory != null) {
				// 上次阅读的章节
				ComicInfoCharpter lastReadCharpter = mLastReadHistory
						.getCharpter();
				if (lastReadCharpter != null) {
					if (lastReadCharpter.getId() == charpter.getId()
							&& mLastReadHistory.getComicSrcId() == srcId) {
						intent.putExtra("position", mLastReadHistory.getPosition());
					}
				}
			}

			// 启动阅读界面
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
		}
	}

	/**
	 * 来源列表选中事件监听器
	 */
	private class ClickSiteListListener implements
			CCSiteList.OnClickItemListener {
		@Override
		public void OnClick(ComicInfo.Comic.ComicSrc cs) {
			// 启动章节列表界面

			Intent intent = new Intent(me, CCCharpterListAct.class);
			intent.putExtra("comicId", comicId);
			intent.putExtra("comicSrcId", cs.getId());
			intent.putExtra("comicTitle", mComic.getTitle());
			intent.putExtra("comicThumb", mComic.getThumb());
			intent.putExtra("siteName", cs.getTitle());
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);

		}
	}

	/**
	 * 缓存按钮点击事件
	 */
	private class CacheBtnListener implements OnClickListener {

		// 需要缓存的漫画数据
		private ComicInfo.Comic comic;
		// 上下文
		private Context context;

		public CacheBtnListener(Context context, ComicInfo.Comic comic) {
			// The comic is captured at construction, so a click works on that snapshot rather than
			// on the current mComic.
			this.comic = comic;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// The checks run in order: comic, then sources, then chapters. The first failing check
			// shows a toast and stops before any activity starts.
			if (comic == null) {
				Toast tip = Toast.makeText(context, "无法获取漫画参数!",
						Toast.LENGTH_SHORT);
				tip.show();
				return;
			}

			ArrayList<ComicInfo.Comic.ComicSrc> cs = comic.getComicSrc();
			if (cs == null || cs.size() == 0) {
				Toast tip = Toast.makeText(context, "获取参数失败!",
						Toast.LENGTH_SHORT);
				tip.show();
				return;
			}
			// The first source is the one the chapter cache screen is opened for.
			ComicInfo.Comic.ComicSrc firstCs = cs.get(0);

			// 初始化触发该缓存的漫画源

			Intent intent = new Intent(context, CCCharpterCacheAct.class);
			intent.putExtra("title", comic.getTitle());
			intent.putExtra("comicId", comic.getComicId());
			intent.putExtra("comicSrcId", firstCs.getId());
			intent.putExtra("thumb", comic.getThumb());

			// The chapter check comes after the intent is built, so a null chapter list stops the
			// click without starting the cache screen.
			ArrayList<ComicInfoCharpter> charpters = comic.getCharpters();
			if (charpters == null) {
				Toast tip = Toast.makeText(context, "无法获取漫画章节数据!",
						Toast.LENGTH_SHORT);
				tip.show();
				return;
			}

			intent.putParcelableArrayListExtra("charpters", comic.getCharpters());
			context.startActivity(intent);
		}

	}

	/**
	 * 收藏按钮事件
	 */
	private class CollectBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// The same uid mapping as renderView is used, so the toggle reads and writes the
				// same records the button state was drawn from.
				int userId = mSetting.getUid();
				if (userId == -1)
					userId = 0;

				// The current database state decides the direction: add when the comic is absent,
				// remove when it is present. The button is updated to match, and both branches
				// send the same analytics event with a different key.
				if (!MyCollectDb.getInstance(me).hasCollect(userId, comicId)) {

					MyCollectDb.getInstance(me).addCollect(userId, comicId,
							mComic.getTitle(), mComic.getThumb());

					mCollectButton
							.setBackgroundResource(R.drawable.btn_red_status);
					mCollectButton.setText("已经收藏");
					
					HashMap<String, String> _map = new HashMap<String, String>();
				    _map.put("collect", "1");
					MobclickAgent.onEvent(me, "comic_collect",_map);

				} else {
					MyCollectDb.getInstance(me)
							.removeCollect(userId, comicId);
					mCollectButton
							.setBackgroundResource(R.drawable.btn_blue_status);
					mCollectButton.setText("添加收藏");
					
					HashMap<String, String> _map = new HashMap<String, String>();
				    _map.put("uncollect", "1");
					MobclickAgent.onEvent(me, "comic_collect",_map);
				}

			} catch (MyCollectDb.MyCollectDbExcetion ex) {
				Toast tip = Toast.makeText(me, "无法读写收藏数据库！",
						Toast.LENGTH_SHORT);
				tip.show();
			}
		}

	}

	/**
	 * 阅读按钮事件
	 */
	private class ReadingBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// 判断是否有阅读记录
			ComicInfoCharpter lastReadCharpter = null;
			// With a history chapter, reading resumes at that chapter, position and source from
			// the history.
			if (mLastReadHistory != null) {
				lastReadCharpter = mLastReadHistory.getCharpter();
			}

			Intent intent = new Intent(me, CCReaderAct.class);
			intent.putExtra("comicId", comicId);
			intent.putExtra("comicTitle", mComic.getTitle());
			intent.putExtra("comicThumb", mComic.getThumb());

			// 有阅读记录则从上次的位置继续阅读
			if (lastReadCharpter != null && mLastReadHistory != null) {
				intent.putExtra("charpterId", lastReadCharpter.getId());
				intent.putExtra("position", mLastReadHistory.getPosition());
				intent.putExtra("comicSrcId", mLastReadHistory.getComicSrcId());
			} else {
				// 取第一个漫画源
				ArrayList<ComicInfo.Comic.ComicSrc> cs = mComic.getComicSrc();
				if (cs == null || cs.size() == 0) {

					Toast tip = Toast.makeText(me, "没有章节可以阅读",
							Toast.LENGTH_SHORT);
					tip.show();

					return;
				}
				ComicInfo.Comic.ComicSrc firstCs = cs.get(0);

				// Without history, the reader opens on the first source at the chapter id returned
				// by getLastCharpterId.
				intent.putExtra("comicSrcId", firstCs.getId());
				intent.putExtra("charpterId", firstCs.getLastCharpterId());
			}

			// The reader is opened for a result so that the reading label is refreshed from the
			// new history when it returns.
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Zeroed on destroy; a detail page still underneath restores its own ids in its onResume.
		ComicInfoData.getInstance().comicId = 0;
		ComicInfoData.getInstance().comicSrcId = 0;
	}

	/**
	 * 
	 * 漫画简介点击事件
	 * 
	 */
	private class ComicIntroListener implements View.OnClickListener {
		/**
		 * True means the intro is collapsed, so the first click expands it.
		 */
		private boolean isUp = true;

		@Override
		public void onClick(View v) {
			// Expanding removes the ellipsis; collapsing limits the text to 3 lines with a
			// trailing ellipsis.
			if (isUp) {
				intro.setMaxLines(android.R.attr.maxLines);
				intro.setEllipsize(null);
			}
			else {
				intro.setMaxLines(3);
				intro.setEllipsize(TextUtils.TruncateAt.END);
			}
			isUp = !isUp;
		}
	}
}
