/*
 * Shows one comic chapter at a time as a full-screen reader and moves between chapters without
 * leaving the screen. onCreate fixes the orientation for the saved read mode, reads the comic and
 * chapter ids from the intent and resumes a stored page. loadCharpterList then fetches the chapter
 * list, and loadCharpterData either fetches the chapter's image addresses or relies on a completed
 * download. The chapter goes to RollReaderWraper (a continuous strip) or PortraitReaderWraper (one
 * page per pager item). Both load images from the local image store or over HTTP on worker threads
 * and post results back through Handlers. Topbar owns the toolbars, seek bar, brightness popup and
 * status line, and every page change records reading history.
 */
package com.ralnozo.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ralnozo.app.AppConfig;
import com.ralnozo.app.R;
import com.ralnozo.app.db.CharpterImageDb;
import com.ralnozo.app.db.DownLoadInfoDb;
import com.ralnozo.app.db.ReadHistoryDb;
import com.ralnozo.app.db.SiteDb;
import com.ralnozo.app.struct.CacheCharpter;
import com.ralnozo.app.struct.CharpterInfo;
import com.ralnozo.app.struct.ComicInfoCharpter;
import com.ralnozo.app.struct.ComicReadHistory;
import com.ralnozo.app.struct.STCharpterList;
import com.ralnozo.app.ui.common.CCReaderFirstLoadPanel;
import com.ralnozo.app.ui.common.CCReaderPanel;
import com.ralnozo.app.ui.common.ReaderPhotoViewAttacher;
import com.ralnozo.app.ui.common.ReaderViewPager;
import com.ralnozo.app.ui.common.RollReader;
import com.ralnozo.app.ui.common.RollReaderAdapter;
import com.ralnozo.app.ui.common.RollReaderOnChangePageListener;
import com.ralnozo.app.ui.more.CCSettingAct;
import com.ralnozo.app.util.AlertDialogWrap;
import com.ralnozo.app.util.AsyncHttpCacheClient;
import com.ralnozo.app.util.CCFeedbackCharpterExcetion;
import com.ralnozo.app.util.CountNetWorkUse;
import com.ralnozo.app.util.DisplayUtil;
import com.ralnozo.app.util.FirstLoad;
import com.ralnozo.app.util.L;
import com.ralnozo.app.util.NetWorkUtil;
import com.ralnozo.app.util.NoSDcardException;
import com.ralnozo.app.util.ReaderImageInfo;
import com.ralnozo.app.util.Setting;
import com.ralnozo.app.util.UserGuideManage;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import net.youmi.android.normal.banner.BannerManager;

import org.apache.http.Header;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fields below are shared with the inner classes. The chapter list, charpterInfo and curComicInfo
 * are rewritten as the reader moves between chapters. loadCharpterData sets only one of the two
 * wrapper fields, chosen by the read mode.
 */
public class CCReaderAct extends Activity {
	private CCFeedbackCharpterExcetion charpterFeedback;
	/**
	 * The chapter-list entry whose id matches the launch chapter id. loadCharpterList sets it, and
	 * it is used for the first load and for error reports.
	 */
	private ComicInfoCharpter charpter;
	/**
	 * The chapter to open, taken from the intent. It is -1 when absent, which ends the activity.
	 */
	private int initCharpterId;
	private int comicId;
	private int comicSrcId;
	private String comicTitle;
	private String comicThumb;
	private Topbar topbar;
	private DownLoadInfoDb dlDb;
	/**
	 * Server data of the most recently fetched chapter. Every successful chapter request replaces
	 * it and a failed request clears it; it stays null when the first chapter came from a
	 * completed download. Image requests use its source URL as Referer, and leaving transcoding
	 * needs it.
	 */
	private CharpterInfo.Charpter charpterInfo = null;
	/**
	 * Zero-based page to open the first chapter at. The intent value is replaced by the stored
	 * history position when that history points at the same source and chapter.
	 */
	private int initPosition;
	private int screenWidth;
	private int screenHeight;
	private int mImageMaxHeight;
	private Setting mSetting;
	/**
	 * Read once in onCreate. onActivityResult compares it with the stored setting to tell whether
	 * the settings screen changed the mode.
	 */
	private int mReadMode;
	private int mOrientation;
	/**
	 * The chapter list, reversed once by loadCharpterData so that index + 1 is the following
	 * chapter. Both wrappers walk it by index to find neighbours.
	 */
	private ArrayList<ComicInfoCharpter> mCurrentComicCharpters;
	private CCReaderFirstLoadPanel mainPanel;
	private RollReaderWraper mRollReaderWraper = null;
	private PortraitReaderWraper mPortraitReaderWraper = null;
	/**
	 * This activity, used as a Context inside the inner classes.
	 */
	private CCReaderAct me;
	private RelativeLayout reader_portrait_panel;
	/**
	 * The Topbar constructor registers these and onDestroy unregisters them; they stay null if
	 * onCreate returned before initView.
	 */
	private Topbar.ReaderListenNetStateChangeReceiver mNetStateChangeReceiver = null;
	private Topbar.ListenTimeChangeReceiver mTimeChangeReceiver = null;
	private Topbar.ListenBatteryChangeReceiver mBatteryChangeReceiver = null;
	private UserGuideManage guideManage = null;
	/**
	 * The chapter currently on screen, rebuilt on every page change. Orientation switches and the
	 * recreate() path write its id into the intent.
	 */
	private ComicInfoCharpter curComicInfo = null;
	private Handler mAdHandler = new Handler();
	/**
	 * Started in onResume and stopped in onPause, onStop and onDestroy; Topbar reports each
	 * network change to it.
	 */
	private CountNetWorkUse mCountNetWorkUse = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. The window is made full screen
		// so the pages use the whole display.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSetting = new Setting(this);
		mReadMode = mSetting.getReadMode();
		// When the current orientation differs from the one the read mode needs, onCreate only
		// requests that orientation and returns. The configuration change then recreates the
		// activity, and the next onCreate passes this check and builds the views. Every mode other
		// than landscape reads in portrait.
		if (mReadMode == Setting.READ_MODE_LANDSCAPE) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				return;
			}
		} else if (mReadMode != Setting.READ_MODE_LANDSCAPE) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			}
		}
		// Recorded after the check, so it matches the read mode; initView and the roll reader use
		// it.
		mOrientation = getResources().getConfiguration().orientation;
		mainPanel = (CCReaderFirstLoadPanel) getLayoutInflater().inflate(R.layout.cc_reader_main, null);
		setContentView(mainPanel);
		me = this;
		// Without the download database the reader cannot tell cached chapters from uncached ones,
		// so the activity ends with a toast.
		try { dlDb = DownLoadInfoDb.getInstance(this); } catch (NoSDcardException e) {
			Toast toast = Toast.makeText(this, "无法读写sdcard无法阅读漫画!", Toast.LENGTH_SHORT); toast.show();
			CCReaderAct.this.finish();
			return;
		}
		Intent intent = getIntent();
		initCharpterId = intent.getIntExtra("charpterId", -1);
		comicId = intent.getIntExtra("comicId", -1);
		comicSrcId = intent.getIntExtra("comicSrcId", -1);
		comicTitle = intent.getStringExtra("comicTitle");
		comicThumb = intent.getStringExtra("comicThumb");
		initPosition = intent.getIntExtra("position", 0);
		// All three ids are required; the title, thumbnail and position may be missing.
		if (initCharpterId == -1 || comicId == -1 || comicSrcId == -1) {
			Toast toast = Toast.makeText(this, "参数不正确!", Toast.LENGTH_SHORT); toast.show();
			CCReaderAct.this.finish();
			return;
		}
		// The stored position replaces the intent's only when the history is for the same source
		// and the same chapter. For example, opening chapter 12 on source 3 after last reading
		// page 7 of chapter 12 on source 3 starts at page 7. Any other history is ignored, and so
		// is a history database error.
		try {
			ComicReadHistory lastComicReadHistory = ReadHistoryDb.getInstance(this).getHistory(comicId);
			if (lastComicReadHistory != null) {
				if (lastComicReadHistory.getComicSrcId() == comicSrcId) {
					ComicInfoCharpter cif = lastComicReadHistory.getCharpter();
					if (cif != null) {
						if (cif.getId() == initCharpterId) {
							initPosition = lastComicReadHistory.getPosition();
						}
					}
				}
			}
		} catch (ReadHistoryDb.ReadHisthoryDbExcetion e) { }
		// Created before initView because the Topbar constructor calls setNetWorkState, which
		// reports to this counter.
		mCountNetWorkUse = new CountNetWorkUse();
		charpterFeedback = new CCFeedbackCharpterExcetion(comicId, comicSrcId, this);
		// initView builds the Topbar; loadCharpterList then starts the network chain that ends in
		// a reader wrapper.
		initView();
		loadCharpterList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics: one event for every visit, plus one for the paged reader or one for the roll
		// reader, and a further one when the roll reader runs in landscape.
		MobclickAgent.onPageStart("ComicReader");
		MobclickAgent.onResume(this);
		MobclickAgent.onEvent(this, "reader_uses");
		if (mReadMode == Setting.READ_MODE_PORTRAIT_NORMAL) {
			MobclickAgent.onEvent(this, "common_reader_uses");
		} else {
			MobclickAgent.onEvent(this, "rollreader_uses");
			if (mReadMode == Setting.READ_MODE_LANDSCAPE) {
				MobclickAgent.onEvent(this, "reader_landscape_uses");
			}
		}
		// The counter is null when onCreate returned before creating it, so it is created here.
		if (mCountNetWorkUse == null) mCountNetWorkUse = new CountNetWorkUse();
		// The current network type is passed in before counting starts.
		mCountNetWorkUse.netWork(this, NetWorkUtil.getEnv(this));
		mCountNetWorkUse.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ComicReader");
		MobclickAgent.onPause(this);
		mCountNetWorkUse.stop();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mCountNetWorkUse.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The feedback helper exists only when onCreate got past its checks, hence the null test.
		if (charpterFeedback != null) charpterFeedback.destroy();
		// Unregistering a receiver that was never registered throws, so only the non-null ones are
		// unregistered; they are null when onCreate returned before initView.
		if (mNetStateChangeReceiver != null) {
			this.unregisterReceiver(mNetStateChangeReceiver);
			mNetStateChangeReceiver = null;
		}
		if (mTimeChangeReceiver != null) {
			this.unregisterReceiver(mTimeChangeReceiver);
			mTimeChangeReceiver = null;
		}
		if (mBatteryChangeReceiver != null) {
			this.unregisterReceiver(mBatteryChangeReceiver);
			mBatteryChangeReceiver = null;
		}
		// Releases the first-use guide popups that either wrapper may have created.
		if (guideManage != null) {
			guideManage.freeAll();
		}
		if (mCountNetWorkUse != null) mCountNetWorkUse.stop();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume keys are consumed on release as well as on press, so the system does not change
		// the volume while the keys turn pages.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first event of a held key acts, so holding a key turns one page, not a
			// stream of pages.
			if (event.getRepeatCount() == 0) {
				finish();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getRepeatCount() == 0) {
				// At most one wrapper is set. Before a chapter loads both are null and the key is
				// still consumed.
				if (mRollReaderWraper != null) {
					mRollReaderWraper.turnUpPage();
				}
				if (mPortraitReaderWraper != null) {
					mPortraitReaderWraper.turnUpPage();
				}
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getRepeatCount() == 0) {
				if (mRollReaderWraper != null) {
					mRollReaderWraper.turnDownPage();
				}
				if (mPortraitReaderWraper != null) {
					mPortraitReaderWraper.turnDownPage();
				}
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void initView() {
		WindowManager winManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
		// getSize exists from API 13; older releases use the deprecated width and height getters.
		// The values depend on the orientation already fixed in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenHeight = winManager.getDefaultDisplay().getHeight();
			screenWidth = winManager.getDefaultDisplay().getWidth();
		} else {
			Point size = new Point();
			winManager.getDefaultDisplay().getSize(size);
			screenHeight = size.y;
			screenWidth = size.x;
		}
		// Twice the longer screen side in the fixed orientation: in landscape that is the width,
		// in portrait the height.
		mImageMaxHeight = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? screenWidth * 2 : screenHeight * 2;
		// Topbar must be built after setContentView, because its constructor looks up the toolbar
		// views.
		topbar = new Topbar();
		reader_portrait_panel = (RelativeLayout) findViewById(R.id.reader_portrait_panel);
		mainPanel.setOnRefreshNetClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The held list is dropped, or the reload's success would return early.
				mCurrentComicCharpters = null;
				loadCharpterList();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = null;
		// In the shown code only the settings screen is started for a result. If the read mode is
		// unchanged nothing happens; otherwise the reader is rebuilt with the new mode at the same
		// chapter and page.
		if (mSetting == null || mSetting.getReadMode() == mReadMode) {
			return;
		}
		// Before Honeycomb there is no recreate(), so the activity finishes and starts a fresh
		// copy with the same comic extras.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			finish();
			intent = new Intent(me, CCReaderAct.class);
			intent.putExtra("comicId", comicId);
			intent.putExtra("comicSrcId", comicSrcId);
			intent.putExtra("comicTitle", comicTitle);
			intent.putExtra("comicThumb", comicThumb);
			int charpterId = -1;
			if (mRollReaderWraper != null) {
				charpterId = mRollReaderWraper.getCurrentCharpterId();
			} else {
				charpterId = mPortraitReaderWraper.getCurrentCharpterId();
			}
			if (topbar != null) {
				// The seek bar progress is one-based, so subtracting one gives the zero-based
				// position the new instance expects; progress 8 resumes at position 7.
				intent.putExtra("position", topbar.getSeekBarProgress() - 1);
				intent.putExtra("charpterId", charpterId);
				startActivity(intent);
			}
		} else {
			// recreate() relaunches with getIntent(), so the extras written into it here become
			// the next onCreate's chapter and position.
			intent = getIntent();
			if (curComicInfo != null) intent.putExtra("charpterId", curComicInfo.getId());
			if (topbar != null) intent.putExtra("position", topbar.getSeekBarProgress() - 1);
			recreate();
		}
	}
	
	private void loadCharpterData() {
		// A chapter counts as fully cached only when the download database has it with status 0.
		// Any other status, or no record, means its image addresses must be fetched.
		CacheCharpter cacheCharpter = dlDb.getCharpterById(comicId, comicSrcId, charpter.getId());
		boolean isCompleteCache = true;
		if (cacheCharpter == null) {
			isCompleteCache = false;
		} else if (cacheCharpter.getStatus() != 0) {
			isCompleteCache = false;
		}
		mainPanel.load();
		// 章节列表按倒序返回, 在这里翻转
		ArrayList<ComicInfoCharpter> tmpCharpters = mCurrentComicCharpters;
		// The reversal builds a new list rather than changing the parsed one. A server list [c3,
		// c2, c1] becomes [c1, c2, c3], so the wrappers find the previous chapter at index - 1 and
		// the next at index + 1. It runs once per loaded list, because a refresh clears the list
		// first.
		int size = tmpCharpters.size();
		mCurrentComicCharpters = new ArrayList<ComicInfoCharpter>(size);
		for (int i = size - 1; i >= 0; i--)
			mCurrentComicCharpters.add(tmpCharpters.get(i));
		if (isCompleteCache == false) {
			// The reader area stays hidden until the chapter data arrives, so only the loading
			// panel is visible.
			reader_portrait_panel.setVisibility(View.GONE);
			RequestParams params = new RequestParams();
			params.put("charpterid", charpter.getId());
			String url = "http://api.comic.example:21889/android/comic/charpterinfo";
			int expire = 3600;
			AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
			httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
			String key = "CCReaderAct_charpterinfo_" + charpter.getId();
			// The chapter info request goes through the caching client with a per-chapter key and
			// an expiry of 3600.
			httpCacheClient.get(this, url, key, params, new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					Gson gson = new Gson();
					CharpterInfo info = null;
					try {
						// A body that is not valid JSON shows a retry message; after parsing, each
						// status code maps to its own message.
						info = gson.fromJson(responseString, CharpterInfo.class);
					} catch (JsonSyntaxException e) {
						mainPanel.finish(false, "加载章节数据失败!\n请刷新尝试");
						return;
					}
					switch (info.getStatus()) {
					case 0:
						CCReaderAct.this.charpterInfo = info.getData();
						if (charpterInfo == null) {
							mainPanel.finish(false, "加载数据失败！\n可以尝试刷新。");
						} else {
							// Chapters flagged with iszm == 1 are not shown here: the source page
							// opens in the in-app browser and the reader finishes.
							if (charpterInfo.getIszm() == 1) {
								Toast toast = Toast.makeText(me, "该资源不允许转码，转入官网阅读!",Toast.LENGTH_LONG);
								toast.show();
								Intent intent = new Intent(me, CCWebBrowserAct.class);
								intent.putExtra("url", charpterInfo.getSurl());
								intent.putExtra("isShowUrl", true);
								startActivity(intent);
								finish();
								return;
							}
							mainPanel.finish(true);
							reader_portrait_panel.setVisibility(View.VISIBLE);
							// The read mode picks the wrapper. Either one gets the chapter id,
							// title, page count, sid and the fetched image addresses.
							if (mReadMode == Setting.READ_MODE_PORTRAIT_NORMAL) {
								mPortraitReaderWraper = new PortraitReaderWraper();
								mPortraitReaderWraper.intialAdapter(comicId, charpterInfo.getCharpterId(), charpterInfo.getTitle(), charpterInfo.getCounts(), charpterInfo.getSid(), charpterInfo.getAddrs());
							} else {
								mRollReaderWraper = new RollReaderWraper();
								mRollReaderWraper.intialAdapter(comicId, charpterInfo.getCharpterId(), charpterInfo.getTitle(), charpterInfo.getCounts(), charpterInfo.getSid(), charpterInfo.getAddrs());
							}
						}
						break;
					case 1001:
						mainPanel.finish(false, "找不到章节！\n或者章节已经下架。");
						break;
					case 1002:
						L.w("ccreaderact", "加载数据失败! charpterId=" + charpter.getId());
						mainPanel.finish(false, "加载数据失败!\n请刷新重试，或者联系管理员。");
						break;
					// Status 1003 is logged, then falls into the default message.
					case 1003:
						L.e("ccreaderact", "请求参数错误");
					default:
						mainPanel.finish(false, "加载数据失败!\n请刷新重试，或者联系管理员。");
						break;
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// With charpterInfo cleared, image requests fall back to the site URL from
					// AppConfig as Referer.
					charpterInfo = null;
					mainPanel.finish(false, "加载章节数据失败!\n请刷新尝试");
				}
			} , expire);
		} else {
			// Fully cached chapter: no request is made and the wrappers get null addresses, so
			// every page must come from the local image store.
			mainPanel.finish(true);
			reader_portrait_panel.setVisibility(View.VISIBLE);
			if (mReadMode == Setting.READ_MODE_PORTRAIT_NORMAL) {
				mPortraitReaderWraper = new PortraitReaderWraper();
				mPortraitReaderWraper.intialAdapter(comicId, charpter.getId(), charpter.getTitle(), 
						charpter.getCounts(), charpter.getSid(), null);
			} else {
				mRollReaderWraper = new RollReaderWraper();
				mRollReaderWraper.intialAdapter(comicId, charpter.getId(), charpter.getTitle(), 
						charpter.getCounts(), charpter.getSid(), null);
			}
		}
	}
	
	private void loadCharpterList() {
		mainPanel.load();
		AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
		int expire = 3600;
		httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
		String api = "http://api.comic.example:21889/android/comic/charpterlist";
		RequestParams params = new RequestParams();
		params.put("comicid", comicId);
		params.put("comicsrcid", comicSrcId);
		String key = "CCCharpterListAct_charpterlist_" + comicSrcId + "_" + comicId;
		// Same one-hour expiry pattern as the chapter request. The handler parses an
		// STCharpterList and checks its status before trusting the data.
		httpCacheClient.getAfterShow(this, api, key, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Once a list is held, later successes are ignored, so the reversal in
				// loadCharpterData is never applied twice. The refresh button clears the list so
				// that a reload is accepted.
				if (mCurrentComicCharpters != null) return;
				Gson gson = new Gson();
				STCharpterList stCharpterList = null;
				try {
					stCharpterList = gson.fromJson(responseString, STCharpterList.class);
				} catch (JsonSyntaxException e) { }
				if (stCharpterList == null) {
					Log.w("CCReaderAct", "请求结果gson解析失败! [STCharpterList] - " + responseString);
					mainPanel.finish(false, "获取章节列表失败!\n请求结果解析失败!\n请刷新尝试");
					return;
				}
				if (stCharpterList.getStatus() != 0) {
					mainPanel.finish(false, "获取章节列表失败");
					return;
				}
				mCurrentComicCharpters = stCharpterList.getData();
				if (mCurrentComicCharpters == null) {
					mainPanel.finish(false, "获取章节列表失败");
					return;
				}
				// Looks up the launch chapter in the list before it is reversed. If no entry
				// matches, charpter stays null and the panel reports a wrong chapter id.
				for (ComicInfoCharpter ch: mCurrentComicCharpters) {
					if (ch.getId() == initCharpterId) {
						charpter = ch;
						break;
					}
				}
				if (charpter == null) {
					mainPanel.finish(false, "章节ID错误");
					return;
				}
				// The panel finishes here, then loadCharpterData puts it back into loading for the
				// chapter data.
				mainPanel.finish(true);
				loadCharpterData();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The panel shows its default error; its refresh button reloads the list.
				mainPanel.finish(false);
			}
		} , expire);
	}
	
	/**
	 * Owns the top, bottom and left toolbars, the page seek bar, the brightness popup and the
	 * status line. It is built once in initView, and both wrappers use it to show titles and page
	 * numbers and to toggle the toolbars.
	 */
	private class Topbar {
		/**
		 * Both wrappers' tap handling reads this to decide between showing and hiding the
		 * toolbars.
		 */
		public boolean isShow = false;
		private LinearLayout topBar;
		private LinearLayout bottomBar;
		private TextView topbar_title;
		private TextView topbar_title2;
		private Button topbar_error;
		private SeekBar seekbar;
		private TextView seekbar_tip;
		private ImageView switchdst;
		/**
		 * Page count of the chapter on screen, shown after the slash in the seek tip.
		 */
		private int currrentCharpterPics = 0;
		private PopupWindow brightenssWin = null;
		private View brightenssView = null;
		private View shadeLayer = null;
		
		public Topbar() {
			topBar = (LinearLayout) findViewById(R.id.cc_reader_top_bar);
			// Alpha 220 of 255 leaves the bar backgrounds slightly see-through.
			topBar.getBackground().setAlpha(220);
			bottomBar = (LinearLayout) findViewById(R.id.cc_reader_bottom_bar);
			bottomBar.getBackground().setAlpha(220);
			topbar_title = (TextView) findViewById(R.id.topbar_title);
			topbar_title2 = (TextView) findViewById(R.id.topbar_title2);
			topbar_title2.setOnClickListener(new ExitTranscoding());
			topbar_error = (Button) findViewById(R.id.topbar_error);
			seekbar = (SeekBar) findViewById(R.id.seekbar);
			seekbar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			seekbar_tip = (TextView) findViewById(R.id.seekbar_tip);
			switchdst = (ImageView) findViewById(R.id.switchdst);
			if (mSetting.getReadMode() == Setting.READ_MODE_LANDSCAPE)
				switchdst.setImageResource(R.drawable.icon_switch_portrait);
			switchdst.setOnClickListener(new DstSwitchListener());
			
			ImageView btn_back = (ImageView) findViewById(R.id.header_btn_back);
			btn_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CCReaderAct.this.finish();
				}
			});
			mainPanel.setOnBackBtnOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CCReaderAct.this.finish();
				}
			});
			// Both error buttons report the current chapter and page. Progress 0 is sent as page 1
			// so the report always names a real page.
			mainPanel.setOnBaocuoBtnOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (charpter != null) {
						int currentPos = seekbar.getProgress();
						if (currentPos < 1) currentPos = 1;
						charpterFeedback.setCharpter(charpter.getId(), currentPos);
						charpterFeedback.show();
					}
				}
			});
			topbar_error.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (charpter != null) {
						int currentPos = seekbar.getProgress();
						if (currentPos < 1) currentPos = 1;
						charpterFeedback.setCharpter(charpter.getId(), currentPos);
						charpterFeedback.show();
					}
				}
			});
			Button brightenssBtn = (Button) findViewById(R.id.reader_left_bar_btn0);
			brightenssBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toolbars are hidden first so the popup sits over the page alone.
					Topbar.this.hide();
					brightenssWin.showAtLocation(mainPanel, Gravity.CENTER, 0, 0);
				}
			});
			ImageView settingBtn = (ImageView) findViewById(R.id.setting);
			settingBtn.setOnClickListener(new SettingClickListener());
			ImageView miniSettingBtn = (ImageView) findViewById(R.id.reader_status_bar_setting);
			miniSettingBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The small setting button on the status line brings the toolbars back.
					Topbar.this.show();
				}
			});
			// 注册网络状态改变监听器
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ralnozo.app.recv.networkStatus");
			mNetStateChangeReceiver = new ReaderListenNetStateChangeReceiver();
			// Each receiver is kept in an activity field so onDestroy can unregister it.
			registerReceiver(mNetStateChangeReceiver, filter);
			// 注册时间状态改变监听器(每一分钟发送一条广播)
			IntentFilter filter1 = new IntentFilter();
			filter1.addAction(Intent.ACTION_TIME_TICK);
			mTimeChangeReceiver = new ListenTimeChangeReceiver();
			registerReceiver(mTimeChangeReceiver, filter1);
			// 注册电池状态改变监听器
			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(Intent.ACTION_BATTERY_CHANGED);
			mBatteryChangeReceiver = new ListenBatteryChangeReceiver();
			// Battery changes are a sticky broadcast, so registering delivers the current level at
			// once and the status text is filled without waiting.
			registerReceiver(mBatteryChangeReceiver, filter2);
			// The time and network texts are filled now, because their broadcasts only arrive on
			// the next change.
			setTimeTxt();
			setNetWorkState();
			initBrightenssSeekBar();
			// Starts hidden; hide() also shows or hides the status line according to the setting.
			hide();
		}
		
		/**
		 * Sets the toolbar title to the chapter title plus the page text, such as 3/20, and shows
		 * the source site's name. Both are mirrored on the status line when it exists. A null
		 * title leaves everything unchanged.
		 */
		public void setTitle(String title, String pgStr) {
			if (title == null) return;
			topbar_title.setText(title + " " + pgStr);
			topbar_title2.setText("源站: " + SiteDb.getInstance(me).getSiteTitle(comicSrcId));
			TextView txt0 = (TextView) mainPanel.findViewById(R.id.reader_status_txt4);
			if (txt0 != null) txt0.setText(title);
			txt0 = (TextView) mainPanel.findViewById(R.id.reader_status_txt0);
			if (txt0 != null) txt0.setText(pgStr);
		}
		
		public void initSeekBar(int currentPics) {
			// The seek bar range becomes 0 to the page count; progress 0 is shown and handled as
			// page 1.
			currrentCharpterPics = currentPics;
			seekbar.setMax(currentPics);
		}
		
		public void setSeekBar(int pos) {
			seekbar.setProgress(pos);
		}
		
		public int getSeekBarProgress() {
			return seekbar.getProgress();
		}
		
		private class SeekBarChangeListener implements OnSeekBarChangeListener {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Clamps 0 to 1 for the tip only: with 20 pages, dragging to the start reads 1/20.
				if (progress < 1) progress = 1;
				seekbar_tip.setText(String.valueOf(progress) + "/" + currrentCharpterPics);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekbar_tip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The reader jumps only when the drag ends. The roll reader takes a zero-based
				// position, so progress 5 becomes 4. The pager takes the progress unchanged,
				// because its item 0 is the previous-chapter page and item 5 is page 5.
				seekbar_tip.setVisibility(View.GONE);
				int progress = seekBar.getProgress();
				if (progress < 1) progress = 1;
				if (mRollReaderWraper != null) {
					mRollReaderWraper.setPosition(progress - 1);
				} else {
					if (mPortraitReaderWraper != null) mPortraitReaderWraper.setPosition(progress);
				}
			}
		}
		
		/**
		 * Builds the brightness popup once. It is focusable and touchable outside, and its slider,
		 * ranging 0 to 255, starts at the stored brightness.
		 */
		public void initBrightenssSeekBar() {
			shadeLayer = findViewById(R.id.reader_shade);
			brightenssView = 
					LayoutInflater.from(me).inflate(R.layout.cc_reader_main_brightenss, null);
			brightenssWin = new PopupWindow(brightenssView,
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
			brightenssWin.setTouchable(true);
			brightenssWin.setFocusable(true);
			brightenssWin.setOutsideTouchable(true);
	        // 设置背景后配合setOutsideTouchable可以实现点击外面让窗口消失
	        brightenssWin.setBackgroundDrawable(getResources().getDrawable(R.drawable.reader_brightenss_bg));
	        
	      SeekBar seekBar =  (SeekBar)brightenssView.findViewById(R.id.reader_brightenss_seekbar);
	      seekBar.setOnSeekBarChangeListener(new BrightenssSeekBarChangeListener());
	      seekBar.setMax(255);
	      seekBar.setProgress(mSetting.getReadBrightenss());
	      CheckBox check = (CheckBox)brightenssView.findViewById(R.id.reader_brightenss_check);
	      check.setOnCheckedChangeListener(new BrightenssCheckedChangeListener());
	      // The listener is attached before setChecked, so a change of state caused here is
	      // applied through BrightenssCheckedChangeListener.
	      check.setChecked(mSetting.getReadBrightenssMode());
		}
		
		/**
		 * Applies a brightness value. -1 follows the system; anything else is clamped to 20..230.
		 * From 0 to 100 a black shade dims the page further with alpha (100 - value) * 3, capped
		 * at 200: 20 gives 240, capped to 200; 50 gives 150; 100 gives 0. Window brightness is
		 * value / 255, so 230 gives about 0.90, and -1 gives a negative number, which the window
		 * treats as no override.
		 */
		public void setBrightenssSeekBar(int value) {
			if (value < 20 && value != -1) {
				value = 20;
			} else if (value > 230) {
				value = 230;
			}
			if (value <= 100 && value >= 0) {
				int alpha = (100 - value) * 3;
				if (alpha > 200) alpha = 200;
				shadeLayer.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
				shadeLayer.setVisibility(View.VISIBLE);
			} else {
				shadeLayer.setVisibility(View.GONE);
			}
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			//-1默认亮度，1%~255
			lp.screenBrightness = Float.valueOf(value) * (1f / 255f);
			getWindow().setAttributes(lp);
		}
		
		/**
		 * Tests whether a point lies in a 150 by 250 dp box centred on the screen. On a 480 by 800
		 * screen, if dip2px gives 225 and 375, the box spans x 128..353 and y 213..588.
		 */
		public boolean isClickOnCenter(float x, float y) {
			int screenCy = screenHeight / 2;
			int screenCx = screenWidth / 2;
			int sWidth = DisplayUtil.dip2px(getApplication(), 150);
			int sHeight = DisplayUtil.dip2px(getApplication(), 250);
			
			int cy = sHeight / 2;
			int cx = sWidth / 2;
			
			int ctop = screenCy - cy;
			int cleft = screenCx - cx;
			
			if (x >= cleft && x <= cleft + sWidth
					&& y >= ctop && y <= ctop + sHeight) {
				return true;
			}
			return false;
		}
		
		/**
		 * Slides the three toolbars in and hides the status line, which would otherwise sit under
		 * them; isShow is set for the tap handlers.
		 */
		public void show() {
			topbar_title.setVisibility(View.VISIBLE);
			topbar_error.setVisibility(View.VISIBLE);
			
			topBar.setAnimation(AnimationUtils.loadAnimation(me,
					R.anim.slide_in_from_top));
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setAnimation(AnimationUtils.loadAnimation(me,
					R.anim.slide_in_from_bottom));
			isShow = true;
			bottomBar.setVisibility(View.VISIBLE);
			LinearLayout leftBar = (LinearLayout) mainPanel.findViewById(R.id.cc_reader_left_bar);
			leftBar.setAnimation(AnimationUtils.loadAnimation(me,
					R.anim.slide_in_from_left));
			leftBar.setVisibility(View.VISIBLE);
			LinearLayout statusView = (LinearLayout) mainPanel.findViewById(R.id.cc_reader_status_bar);
			if (statusView != null) statusView.setVisibility(View.GONE);
		}
		
		/**
		 * Slides the toolbars out. The status line comes back only when getReaderStatus() is above
		 * 0.
		 */
		public void hide() {
			isShow = false;
			topBar.setAnimation(AnimationUtils.loadAnimation(me,
					R.anim.slide_out_to_top));
			topBar.setVisibility(View.GONE);
			bottomBar.setAnimation(AnimationUtils.loadAnimation(me,
					R.anim.slide_out_to_bottom));
			bottomBar.setVisibility(View.GONE);
			LinearLayout leftBar = (LinearLayout) mainPanel.findViewById(R.id.cc_reader_left_bar);
			leftBar.setAnimation(AnimationUtils.loadAnimation(me,
					R.anim.slide_out_to_left));
			leftBar.setVisibility(View.GONE);
			LinearLayout statusView = (LinearLayout) mainPanel.findViewById(R.id.cc_reader_status_bar);
			if (statusView != null) {
				if (mSetting.getReaderStatus() > 0) {
					statusView.setVisibility(View.VISIBLE);
				} else {
					statusView.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * After confirmation, leaves the transcoded view by opening the chapter's source URL in
		 * the in-app browser. It needs charpterInfo, so when the chapter came from a completed
		 * download and nothing was fetched, a failure toast is shown instead.
		 */
		private class ExitTranscoding implements OnClickListener {
			@Override
			public void onClick(View v) {
				new AlertDialogWrap(me, "提示", "确认退出转码模式?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (charpterInfo != null) {
							CCReaderAct.this.finish();
							Intent browserIntent = new Intent(me, CCWebBrowserAct.class);
							browserIntent.putExtra("url", charpterInfo.getSurl());
							browserIntent.putExtra("isShowUrl", true);
							startActivity(browserIntent);
						} else {
							Toast toast = Toast.makeText(me, "退出转码失败!", Toast.LENGTH_SHORT); toast.show();
						}
					}
				}, null);
			}
		}
		
		private class SettingClickListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(me, CCSettingAct.class);
				// Request code 0; onActivityResult acts only when the read mode was changed.
				startActivityForResult(intent, 0);
			}
		}
		
		/**
		 * Switches between landscape and portrait reading by saving the new mode and requesting
		 * the orientation. The resulting restart runs onCreate with the saved mode.
		 */
		private class DstSwitchListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				// The chapter id and zero-based page are written into this activity's intent so
				// the restart reopens there; seek progress 6 stores position 5.
				if (curComicInfo != null && intent != null) {
					intent.putExtra("charpterId", curComicInfo.getId());
					intent.putExtra("position", getSeekBarProgress() - 1);
				}
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mSetting.setReadMode(Setting.READ_MODE_LANDSCAPE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					// Going back to portrait restores the portrait mode last picked, from
					// getPortraitReadMode().
					mSetting.setReadMode(mSetting.getPortraitReadMode());
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
		
		private class BrightenssCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked means follow the system. Unchecked reapplies the stored value; a
				// negative stored value is raised to 0 and then clamped to 20 by
				// setBrightenssSeekBar.
				if (isChecked) {
					setBrightenssSeekBar(-1);
				} else {
					int value = mSetting.getReadBrightenss();
					if (value < 0) value = 0;
					setBrightenssSeekBar(value);
				}
				// The mode is saved on every change of the box, after it has been applied.
				mSetting.setReadBrightenssMode(isChecked);
			}
		}
		
		private class BrightenssSeekBarChangeListener implements OnSeekBarChangeListener {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags change brightness, so setProgress calls made in code do not.
				if (fromUser) {
					setBrightenssSeekBar(progress);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the slider unchecks automatic mode, which reapplies the stored value;
				// the drag then overrides it.
				CheckBox check = (CheckBox)brightenssView.findViewById(R.id.reader_brightenss_check);
				check.setChecked(false);
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is saved only when the drag ends.
				mSetting.setReadBrightenss(seekBar.getProgress());
			}
		}
		
		private class ListenTimeChangeReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_TIME_TICK.equals(action)) {
					setTimeTxt();
				}
			}
		}
		
		private class ListenBatteryChangeReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The percentage is level * 100 / scale in integer maths, so level 45 of scale 50
				// shows 90%. Missing extras default to 1 of 100.
				int level = intent.getIntExtra("level", 1);
				int scale = intent.getIntExtra("scale", 100);
				TextView txt = (TextView) mainPanel.findViewById(R.id.reader_status_txt3);
				if (txt != null) txt.setText("电量：" + (level * 100/scale) + "%");
			}
		}
		
		/**
		 * Writes the current time as HH:mm; the minute tick receiver refreshes it.
		 */
		private void setTimeTxt() {
			TextView txt = (TextView) mainPanel.findViewById(R.id.reader_status_txt2);
			if (txt != null) {
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				txt.setText(format.format(date));
			}
		}
		
		private class ReaderListenNetStateChangeReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				setNetWorkState();
			}
		}
		
		/**
		 * Reads the network type, reports it to the usage counter and labels the status line: 1 is
		 * mobile, 2 is WIFI, and anything else shows as no network.
		 */
		private void setNetWorkState() {
			int state = NetWorkUtil.getEnv(getBaseContext());
			mCountNetWorkUse.netWork(CCReaderAct.this, state);
			TextView txt = (TextView) mainPanel.findViewById(R.id.reader_status_txt1);
			if (txt != null) 
				if (state == 1) {
					txt.setText("移动网络");
				}
				else if (state == 2) {
					txt.setText("WIFI");
				} else {
					txt.setText("无网络");
				}
		}
	}
	
	/**
	 * Drives the continuous-strip reader, used in portrait roll and landscape. RollReader holds
	 * one LandAdapter per loaded chapter; reaching its top or bottom loads the neighbouring
	 * chapter into the header or footer slot. currentAdapter follows the chapter RollReader
	 * reports on screen, not the last one loaded.
	 */
	public class RollReaderWraper {
		private RollReader rollReader;
		private HeaderView mHeaderView;
		private HeaderView mFooterView;
		private LandAdapter currentAdapter;
		/**
		 * Set when a drag hid the toolbars, so the tap that the same gesture reports is not taken
		 * as a request to show them.
		 */
		private boolean mIsToolbarInvalidShow = false;
		
		/**
		 * Wraps the loading strip above the chapters (header) or below them (footer). load shows
		 * progress, finish shows a message and the banner, and loadError shows the retry button.
		 */
		private class HeaderView {
			private View mView;
			private View mLoadView;
			private View mLoadErrorView;
			private TextView mLoadTitleView;
			private View mLoadBar;
			private Button mRetrybButton;
			private LinearLayout mBanner;
			/**
			 * Arguments of the last load() call, which retry repeats; 0 means none was stored.
			 */
			private int mLoadCharpterId;
			private int mLoadComicId;
			private boolean mLoadIsNext;
			public HeaderView(View view, boolean isFooter) {
				mView = view;
				mLoadView = mView.findViewById(R.id.load);
				mLoadErrorView = mView.findViewById(R.id.loaderror);
				mLoadTitleView = (TextView) mView.findViewById(R.id.title);
				mLoadBar = mView.findViewById(R.id.loadbar);
				mRetrybButton = (Button) mView.findViewById(R.id.retry);
				mRetrybButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry needs the ids stored by load(), which loadCharpter stores again.
						if (mLoadCharpterId != 0 && mLoadComicId != 0) {
							loadCharpter(mLoadComicId, mLoadCharpterId, mLoadIsNext);
						}
					}
				});
				mBanner = (LinearLayout) mView.findViewById(R.id.banner);
				// Only the footer gets a banner view.
				if (isFooter) {
					// 将广告条加入到布局中
					View adView = BannerManager
							.getInstance(CCReaderAct.this).getBanner(
									CCReaderAct.this);
					mBanner.addView(adView);
				}
			}
			public void load(String tipTitle, int comicId, int charpterId, boolean isNext) {
				mLoadComicId = comicId;
				mLoadCharpterId = charpterId;
				mLoadIsNext = isNext;
				mLoadTitleView.setText(tipTitle);
				mLoadView.setVisibility(View.VISIBLE);
				mLoadBar.setVisibility(View.VISIBLE);
				mLoadErrorView.setVisibility(View.GONE);
				mBanner.setVisibility(View.GONE);
			}
			public void finish(String tipTitle) {
				mLoadTitleView.setText(tipTitle);
				mLoadView.setVisibility(View.VISIBLE);
				mLoadErrorView.setVisibility(View.GONE);
				mLoadBar.setVisibility(View.GONE);
				mBanner.setVisibility(View.VISIBLE);
			}
			public void loadError() {
				mLoadErrorView.setVisibility(View.VISIBLE);
				mLoadView.setVisibility(View.GONE);
				// 加载失败的时候不显示广告
				mBanner.setVisibility(View.GONE);
			}
		}
		
		public RollReaderWraper() {
			// 智能阅读模式指引
			if (FirstLoad.getInstance(CCReaderAct.this).check("RollReaderWraper")){
				int resId = R.drawable.guide_reader_roll;
				if (mReadMode == Setting.READ_MODE_PORTRAIT_ROLL) {
					resId = R.drawable.guide_reader_portrait_0;
				}
				if (guideManage == null)
					guideManage = new UserGuideManage();
				try {
					PopupWindow pWin = guideManage.makeTip(resId, CCReaderAct.this);
					pWin.showAtLocation(mainPanel, Gravity.TOP | Gravity.LEFT, 0, 0);
				} catch (Exception e) { }
			}
			// The roll view comes from the main layout and takes the orientation fixed in
			// onCreate.
			rollReader = (RollReader) findViewById(R.id.land_reader);
			rollReader.setVisibility(View.VISIBLE);
			rollReader.setOrientation(mOrientation);
			
			// The header strip is 47 dp tall and the footer 87 dp, the extra height holding the
			// banner; both span the screen width.
			View view = getLayoutInflater().inflate(R.layout.cc_reader_header, null);
			LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(screenWidth, 
					DisplayUtil.dip2px(me, 47));
			view.setLayoutParams(lpParams);
			mHeaderView = new HeaderView(view, false);
			rollReader.setHeader(view);
			
			view = getLayoutInflater().inflate(R.layout.cc_reader_header, null);
			lpParams = new LinearLayout.LayoutParams(screenWidth, 
					DisplayUtil.dip2px(me, 87));
			view.setLayoutParams(lpParams);
			mFooterView = new HeaderView(view, true);
			rollReader.setFooter(view);
			
			currentAdapter = null;
			
			rollReader.setOnTabListener(new RollReader.OnTabListener() {
				@Override
				public void onTabInCenter(MotionEvent e) {
					// A centre tap toggles the toolbars, unless the same gesture already hid them
					// by dragging; in that case the flag is consumed and nothing else happens.
					if (mIsToolbarInvalidShow) {
						mIsToolbarInvalidShow = false;
						return;
					}
					if (topbar.isShow) {
						topbar.hide();
					} else {
						topbar.show();
					}
				}
				@Override
				public void onTabNotInCenter(MotionEvent e) {
					if (topbar.isShow) {
						topbar.hide();
					}
				}
			});
			
			rollReader.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE &&
							topbar.isShow) {
						topbar.hide();
						mIsToolbarInvalidShow = true;
					}
					// Returning false leaves the event to RollReader, so scrolling still works.
					return false;
				}
			});
			
			// Reaching an end loads the chapter before or after the adapter that reached it, which
			// need not be currentAdapter.
			rollReader.setOnReachListener(new RollReader.OnReachListener() {
				@Override
				public void onReachTop(RollReaderAdapter adapter) {
					LandAdapter landAdapter = (LandAdapter)adapter;
					if (landAdapter != null) {
						loadCharpter(landAdapter.getComicId(), landAdapter.getCharpterId(), false);
					}
				}
				@Override
				public void onReachBottom(RollReaderAdapter adapter) {
					LandAdapter landAdapter = (LandAdapter)adapter;
					if (landAdapter != null) {
						loadCharpter(landAdapter.getComicId(), landAdapter.getCharpterId(), true);
					}
				}
			});
			
			rollReader.setOnChangePageListener(new RollReaderOnChangePageListener() {
				@Override
				public void onChangePage(RollReaderAdapter adapter, int position) {
					if (adapter != null) {
						LandAdapter lAdapter = (LandAdapter) adapter;
						topbar.setTitle(lAdapter.getCharpterTitle(), String.valueOf(position + 1) + "/" + String.valueOf(lAdapter.getCount()));
						// The seek bar's range is the page count of the chapter on screen.
						topbar.initSeekBar(lAdapter.getCount());
						topbar.setSeekBar(position + 1);
						currentAdapter = lAdapter;
						
						ComicInfoCharpter cc = new ComicInfoCharpter();
						cc.setId(lAdapter.getCharpterId());
						cc.setSid(lAdapter.getSid());
						cc.setTitle(lAdapter.getCharpterTitle());
						cc.setCounts(lAdapter.getCount());
						
						try { ReadHistoryDb.getInstance(me).addHistory(comicId,
								comicSrcId, comicTitle, comicThumb, position, cc); } catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {
							L.e("reader", "initail read history db error");
						}
						// Kept so orientation switches and recreate() can reopen this chapter.
						curComicInfo = cc;
					}
				}
			});
		}
		
		public void intialAdapter(int comicId, int charpterId, String title, int charpterSize, int sid, ArrayList<String> addrs) {
			LandAdapter adapter = new LandAdapter(comicId, charpterId, 
					title, charpterSize, sid, addrs);
			if (rollReader != null) {
				// The zero-based initPosition is passed on so the first chapter opens at the
				// resumed page.
				rollReader.setAdapter(adapter, true, initPosition);
				currentAdapter = adapter;
			}
		}
		
		public int getCurrentCharpterId() {
			// Returns -1 before any chapter is set.
			return currentAdapter != null ? currentAdapter.getCharpterId() : -1;
		}
		
		public void turnUpPage() {
			rollReader.turnUpPage();
		}
		
		public void turnDownPage() {
			rollReader.turnDownPage();
		}
		
		/**
		 * Loads the chapter before (isNext false) or after the one with charpterId. The tip strip
		 * is put into loading first, storing the arguments so retry can repeat this call. The
		 * chapter is located by id in the reversed list; if none matches, the index stays 0.
		 */
		private void loadCharpter(final int comicId, int charpterId, final boolean isNext) {
			HeaderView tipView = isNext ? mFooterView : mHeaderView;
			tipView.load(isNext ? "加载下一章节" : "加载上一章节", comicId, charpterId, isNext);
			int charpterCnt = mCurrentComicCharpters.size();
			int currentIndex = 0;
			ComicInfoCharpter cc = null;
			for (int i = 0; i < charpterCnt; i++) {
				cc = mCurrentComicCharpters.get(i);
				if (cc.getId() == charpterId) {
					currentIndex = i;
					break;
				}
			}
			// With five chapters, the next of index 4 is 5, past the end, so the footer shows its
			// end message. The previous of index 0 is -1, and the header does the same.
			if (isNext) {
				currentIndex += 1;
				if (currentIndex >= charpterCnt) {
					mFooterView.finish("到底啦，没有最新章节！");
					return;
				}
			} else {
				currentIndex -= 1;
				L.i("cc", "top: " + currentIndex);
				if (currentIndex < 0) {
					mHeaderView.finish("到底啦，没有更多章节！");
					return;
				}
			}
			// A null entry in the list is shown as a load error.
			cc = mCurrentComicCharpters.get(currentIndex);
			if (cc == null) {
				if (isNext) mFooterView.loadError();
				else mHeaderView.loadError();
				return;
			}
			L.i("cc", "next chapter: " + cc.getTitle() + ", id=" + cc.getId());
			// Same completeness test as loadCharpterData: a download record with status 0 means no
			// request is needed.
			CacheCharpter cacheCharpter = dlDb.getCharpterById(comicId, comicSrcId, cc.getId());
			boolean isCompleteCache = true;
			if (cacheCharpter == null) {
				isCompleteCache = false;
			} else if (cacheCharpter.getStatus() != 0) {
				isCompleteCache = false;
			}
			if (isCompleteCache == false) {
				// Analytics count network-loaded and cache-loaded chapters separately.
				MobclickAgent.onEvent(CCReaderAct.this, "reader_uses_by_net");
				RequestParams params = new RequestParams();
				params.put("charpterid", cc.getId());
				String url = "http://api.comic.example:21889/android/comic/charpterinfo";
				int expire = 3600;
				AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
				httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
				String key = "CCReaderAct_charpterinfo_" + cc.getId();
				httpCacheClient.get(me, url, key, params, new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						Gson gson = new Gson();
						CharpterInfo info = null;
						try {
							info = gson.fromJson(responseString, CharpterInfo.class);
						} catch (JsonSyntaxException e) {
							if (isNext) mFooterView.loadError();
							else mHeaderView.loadError();
							return;
						}
						switch (info.getStatus()) {
						case 0:
							// charpterInfo now holds this chapter's data, including the source URL
							// that image requests send as Referer.
							charpterInfo = info.getData();
							if (charpterInfo == null) {
								if (isNext) mFooterView.loadError();
								else mHeaderView.loadError();
							} else {
								// currentAdapter stays the chapter on screen; onChangePage moves it.
								LandAdapter adapter = new LandAdapter(comicId, charpterInfo.getCharpterId(), 
										charpterInfo.getTitle(), charpterInfo.getCounts(), charpterInfo.getSid(), charpterInfo.getAddrs());
								// The new adapter is handed over with isNext and start position 0.
								rollReader.setAdapter(adapter, isNext, 0);
							}
							break;
						case 1001:
							// Status 1001 shows a message in the strip rather than the retry
							// state.
							String msg = "木有最新章节了。";
							if (isNext) mFooterView.finish(msg);
							else mHeaderView.finish(msg);
							return;
						case 1002:
						case 1003:
						default:
							if (isNext) mFooterView.loadError();
							else mHeaderView.loadError();
							break;
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						charpterInfo = null;
						if (isNext) mFooterView.loadError();
						else mHeaderView.loadError();
					}
				} , expire);
			} else {
				MobclickAgent.onEvent(CCReaderAct.this, "reader_uses_by_cache");
				// Cached chapter: the page count comes from the download record and the addresses
				// are null, so pages load only from the image store.
				LandAdapter adapter = new LandAdapter(comicId, cc.getId(), 
						cc.getTitle(), cacheCharpter.getCount(), cc.getSid(), null);
				rollReader.setAdapter(adapter, isNext, 0);
			}
		}
		
		public void setPosition(int position) {
			// Moves within the chapter on screen, identified by its adapter id; the position is
			// zero-based.
			rollReader.setCurrentPosition(currentAdapter.getId(), position);
		}
		
		/**
		 * Adapter for one chapter in RollReader. Each position is one page panel, filled from the
		 * chapter's image store when that page was downloaded, otherwise from its image address
		 * over HTTP.
		 */
		public class LandAdapter extends RollReaderAdapter {
			private int mComicId;
			private int mCharpterId; // id
			private String mCharpterTitle;
			private int currentCharpterSize;
			private ArrayList<String> currentCharpterAddr;
			private int mSid;
			private CharpterImageDb mImageDb;
			/**
			 * Page positions the image store reports as downloaded, compared with zero-based
			 * positions. It is null when the store could not be opened, and then every page goes
			 * to the network.
			 */
			private Set<Integer> mCachePics;
			
			public LandAdapter(int comicId, int charpterId,
					String title, int charpterSize, int sid, ArrayList<String> addrs) {
				super();
				mComicId = comicId;
				mCharpterId = charpterId;
				mCharpterTitle = title;
				currentCharpterSize = charpterSize;
				currentCharpterAddr = addrs;
				mSid = sid;
				// A store that cannot be opened (bad ids, an init failure, no SD card) leaves
				// mImageDb null.
				try {
					mImageDb = new CharpterImageDb(mComicId, mCharpterId, me);
				} catch (IllegalArgumentException | CharpterImageDb.InitialImageDbException | NoSDcardException e) {
					mImageDb = null;
				}
				mCachePics = null;
				if (mImageDb != null) {
					mCachePics = mImageDb.getCharpterDownedSids(mCharpterId);
				}
			}
			
			public int getSid() {
				return mSid;
			}
			
			public int getComicId() {
				return mComicId;
			}
			
			public int getCharpterId() {
				return mCharpterId;
			}
			
			public String getCharpterTitle() {
				return mCharpterTitle;
			}
			
			@Override
			public int getCount() {
				return currentCharpterSize;
			}
			
			@Override
			public int getId() {
				return mCharpterId;
			}
			
			/**
			 * Inflates a page panel and keeps its image view in a ViewHolder tag for reuse.
			 */
			private CCReaderPanel createView() {
				CCReaderPanel view = (CCReaderPanel) getLayoutInflater().inflate(R.layout.cc_reader_portrait_page, null);
				ViewHolder holder = new ViewHolder();
				holder.comicshow = (ImageView) view.findViewById(R.id.comicshow);
				view.setTag(holder);
				return view;
			}
			
			/**
			 * Binds a panel to a zero-based position and shows the one-based page number, so
			 * position 0 shows 1. The holder's position is updated first, so a result still in
			 * flight for the panel's old page is dropped by showImage.
			 */
			public void loadPageData(CCReaderPanel view, int position) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.comicshow.setVisibility(View.GONE);
				holder.currentPosition = position;
				view.setSid(position + 1);
				// A downloaded page loads from the store, any other from its address. A missing
				// address list is an error at once, while a missing single address is reported by
				// the remote loader.
				if (mCachePics != null && mCachePics.contains(position)) {
					if (mImageDb == null) {
						view.finish(false, "缓存图片数据初始化失败.\n请联系管理员.");
					} else {
						view.load();
						new AsyncLoadCacheImage(position, view);
					}
				} else {
					if (currentCharpterAddr == null) {
						view.finish(false, "图片数据有误.\n请联系管理员.");
						holder.comicshow.setVisibility(View.GONE);
					} else {
						String imageUrl = null;
						try { 
							imageUrl = currentCharpterAddr.get(position);
							imageUrl = imageUrl.trim();
						} catch (IndexOutOfBoundsException e) { }
						String srcUrl = null;
						if (charpterInfo == null) srcUrl = AppConfig.getSiteUrl(comicSrcId);
						else srcUrl = charpterInfo.getSurl();
						// The panel gets this page's image and source URLs; getView resets them
						// with nulls first, so a reused panel starts without the previous page's
						// values.
						view.setCheckTask4Image(imageUrl, srcUrl);
						view.load();
						new AsyncLoadRemoteImage(position, position, view);
					}
				}
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				CCReaderPanel view = null;
				if (convertView != null) {
					view = (CCReaderPanel) convertView;
				} else {
					view = createView();
				}
				view.setLayoutParams(makeViewLayoutParams(screenWidth, screenHeight));
				final CCReaderPanel panel = view;
				view.setOnRefreshNetClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadPageData(panel, position);
						
					}
				});
				view.setCheckTask4Image(null, null);
				loadPageData(view, position);
				return view;
			}
			
			private LinearLayout.LayoutParams makeViewLayoutParams(int width, int height) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, height);
				lp.setMargins(0, DisplayUtil.dip2px(me, 5), 0, 0);
				return lp;
			}
			
			@Override
			public void removeItem(View view, int position) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder.comicshow != null) {
					Drawable drawable = holder.comicshow.getDrawable();
					if (drawable != null && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
			}
			
			/**
			 * Shows a decoded page scaled to the screen width. An 800 by 1200 image on a 480 px
			 * wide screen gives factor 800/480 ≈ 1.67 and height 720, so the image view and panel
			 * become 480 by 720. A null image, from a failed read or an out-of-memory decode,
			 * shows an error.
			 */
			private void showImage(int position, Bitmap image, CCReaderPanel panel) {
				ViewHolder holder = (ViewHolder) panel.getTag();
				// The panel may have been rebound to another page, or taken out of the strip (a seek
				// empties it), while the image loaded. Such a result is dropped.
				if (holder.currentPosition == position && panel.getParent() != null) {
					if (image == null) {
						panel.finish(false, "缓存图片数据有误.\n请联系管理员.");
						holder.comicshow.setVisibility(View.GONE);
					} else {
						int imgWidth = image.getWidth();
						int imgHeight = image.getHeight();
						// 按屏幕宽度等比缩放图片高度
						float factor = (float)imgWidth / screenWidth;
						float height = imgHeight / factor;
						LinearLayout.LayoutParams oldLp = (LinearLayout.LayoutParams) panel.getLayoutParams();
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(screenWidth, (int) height);
						holder.comicshow.setLayoutParams(lp);
						panel.setLayoutParams(makeViewLayoutParams(screenWidth, (int) height));
						holder.comicshow.setVisibility(View.VISIBLE);
						holder.comicshow.setImageBitmap(image);
						// The old height was read before the panel's layout params were replaced;
						// RollReader receives both the new and the old height.
						RollReaderWraper.this.rollReader.notifyCharpterViewHeightChange(getId(), position, (int) height, oldLp.height);
					}
				}
			}
			
			/**
			 * currentPosition is the page the panel is bound to now; async results for any other
			 * position are dropped.
			 */
			private class ViewHolder {
				public ImageView comicshow;
				public int currentPosition;
				public boolean isloaded = false;
			}
			
			/**
			 * Reads one downloaded page off the main thread. The Handler is created in the
			 * constructor, on the thread that runs loadPageData, and the worker hands the bitmap
			 * and position back through it so showImage runs there. The panel's loading state is
			 * finished after showImage, even when the result was dropped.
			 */
			private class AsyncLoadCacheImage {
				private CCReaderPanel panel;
				private int currentPosition;
				private Handler mHandler;
				
				public AsyncLoadCacheImage(int position, CCReaderPanel view) {
					currentPosition = position;
					panel = view;
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							int pos = msg.arg1;
							Bitmap image = (Bitmap) msg.obj;
							showImage(pos, image, panel);
							panel.finish(true);
						}
					};
					new Thread(new Runnable() {
						@Override
						public void run() {
							Bitmap image = mImageDb.getImage(currentPosition);
							Message msg = Message.obtain();
							msg.arg1 = currentPosition;
							msg.obj = image;
							mHandler.sendMessage(msg);
						}
					}).start();
				}
			}
			
			/**
			 * Downloads one page over HTTP on a worker thread and reports, through its Handler,
			 * either an error text or the decoded bitmap. showSid is the position given to
			 * showImage and srcPosition the index into the address list; both callers pass the
			 * same value for each.
			 */
			private class AsyncLoadRemoteImage {
				private final int MSG_TYPE_ERROR = 1;
				private final int MSG_TYPE_OK = 0;
				private int currentSrcPosition;
				private int currentShowSid;
				private CCReaderPanel panel;
				private Handler mHandler;
				
				public AsyncLoadRemoteImage(int showSid, int srcPosition, CCReaderPanel view) {
					currentSrcPosition = srcPosition;
					currentShowSid = showSid;
					panel = view;
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case MSG_TYPE_ERROR:
								String tip = (String) msg.obj;
								if (tip != null) {
									panel.finish(false, tip);
								} else {
									panel.finish(false, "图片打不开.\n建议换个资源站看漫画或者联系管理员.");
								}
								break;
							case MSG_TYPE_OK:
								Bitmap image = (Bitmap) msg.obj;
								showImage(currentShowSid, image, panel);
								panel.finish(true);
								break;
							default:
								panel.finish(false, "图片打不开.\n发生未知异常.");
								break;
							}
						}
					};
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = Message.obtain();
							msg.what = MSG_TYPE_OK;
							String imageUrl = null;
							try { 
								imageUrl = currentCharpterAddr.get(currentSrcPosition);
								imageUrl = imageUrl.trim();
							} catch (IndexOutOfBoundsException e) { }
							// An index past the address list leaves imageUrl null, which is
							// reported as a missing address.
							if (imageUrl == null) {
								msg.what = MSG_TYPE_ERROR;
								msg.obj = "图片地址不存在.\n请联系管理员.";
								mHandler.sendMessage(msg);
							} else {
								URL downUrl;
					    		try { downUrl = new URL(imageUrl); }
					    		catch (MalformedURLException e1) {
					    			msg.what = MSG_TYPE_ERROR;
					    			msg.obj = "图片地址格式错误, 建议换个资源站.";
					    			mHandler.sendMessage(msg);
					    			return;
					    		}
					    		HttpURLConnection connection = null;
								try {
									 // setFollowRedirects is static on HttpURLConnection, so it
									 // sets redirect following for every connection created
									 // afterwards.
									 HttpURLConnection.setFollowRedirects(true);
									connection = (HttpURLConnection) downUrl.openConnection();
									connection.setDoInput(true);
									connection.setRequestMethod("GET");
									connection.setDefaultUseCaches(false);
									connection.setConnectTimeout(5000);
									// Requests carry the app's user agent and, when known, the
									// chapter's source URL or the site URL as Referer.
									connection.setRequestProperty("User-Agent", AppConfig.getHttpUa());
									String srcUrl = null;
									if (charpterInfo == null) {
										srcUrl = AppConfig.getSiteUrl(comicSrcId);
									} else {
										srcUrl = charpterInfo.getSurl();
									}
									if (srcUrl != null) {
										connection.setRequestProperty("Referer", srcUrl);
					    			}
									BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
									// Any status other than 200 is reported as an image that
									// cannot be opened; the status code and page position go to
									// L.syncImageLog.
									if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
										connection.disconnect();
										L.syncImageLog(me, mComicId,
												comicSrcId, mCharpterId, currentSrcPosition, connection.getResponseCode(), null);
										msg.what = MSG_TYPE_ERROR;
										msg.obj = "图片打不开.\n建议换个资源站看漫画或者联系管理员.";
						    			mHandler.sendMessage(msg);
										return;
									}
									// The whole body is read into memory in 10240-byte chunks,
									// into a buffer that starts at 204800 bytes and grows as
									// needed.
									ByteArrayOutputStream buffer = new ByteArrayOutputStream(204800);
						    		byte[] tmpBuf = new byte[10240];
						    		int bytes = 0;
						    		while ((bytes = inputStream.read(tmpBuf)) != -1) {
						    			buffer.write(tmpBuf, 0, bytes);
						    		}
						    		buffer.close();
						    		inputStream.close();
						    		byte[] imageBuffer = buffer.toByteArray();
						    		// Two-pass decode: the first pass reads only the size,
						    		// ReaderImageInfo picks a sample size from it, and the second
						    		// decodes at that size in RGB_565, which takes 2 bytes per
						    		// pixel instead of 4.
						    		BitmapFactory.Options options = new BitmapFactory.Options();
						    		options.inJustDecodeBounds = true;
						    		BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
						    		options.inJustDecodeBounds = false;
						    		options.inPreferredConfig = Bitmap.Config.RGB_565;
						    		options.inSampleSize = ReaderImageInfo.getInstance(me).calculateInSampleSize(options);
						    		Bitmap bitmap = null;
						    		try {
						    			bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
						    		} catch (OutOfMemoryError e) { }
						    		msg.obj = bitmap;
						    		msg.what = MSG_TYPE_OK;
						    		mHandler.sendMessage(msg);
								} catch (IOException e) {
									String errorMsg = e.getMessage();
									L.syncImageLog(me, mComicId,
											comicSrcId, mCharpterId, currentSrcPosition, 4041, errorMsg);
									msg.what = MSG_TYPE_ERROR;
					    			msg.obj = "图片打不开.\n建议换个资源站看漫画或者联系管理员.";
					    			mHandler.sendMessage(msg);
								} finally {
									// Once a connection is opened, it is closed on every path,
									// including the early return for a bad status.
									if (connection != null) connection.disconnect();
								}
							}
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * Drives the paged reader. A ReaderViewPager shows one PortraitAdapter per chapter, with an
	 * extra item at each end; selecting an end item loads the neighbouring chapter and replaces
	 * the adapter. Taps go through a GestureDetector that toggles the toolbars and turns pages.
	 */
	public class PortraitReaderWraper {
		private ReaderViewPager readerViewPager;
		private PortraitAdapter currentAdapter = null;
		private GestureDetector mGestureDetector;
		private boolean mIsToolbarInvalidShow = false;
		
		/**
		 * Pager adapter for one chapter. Item 0 and item count + 1 are placeholder pages for the
		 * previous and next chapter, and items 1 to count are the pages. With 20 pages there are
		 * 22 items, and item 5 shows page 5 (zero-based position 4).
		 */
		public class PortraitAdapter extends PagerAdapter {
			private int mComicId;
			private int mCharpterId;
			private String mCharpterTitle;
			private int currentCharpterSize;
			private ArrayList<String> currentCharpterAddr;
			private int mSid;
			private CharpterImageDb mImageDb;
			private Set<Integer> mCachePics;
			/**
			 * Panels taken out by destroyItem; instantiateItem reuses them before inflating new
			 * ones.
			 */
			private LinkedList<CCReaderPanel> recycles;
			/**
			 * Maps a pager item to the panel last created for it. Entries are never removed, so
			 * getPanel checks that the panel is still bound to that item.
			 */
			private HashMap<Integer, CCReaderPanel> mPosToViews;
					
			public PortraitAdapter(int comicId, int charpterId, String title, int charpterSize, int sid, ArrayList<String> addrs) {
				mComicId = comicId;
				mCharpterId = charpterId;
				mCharpterTitle = title;
				currentCharpterSize = charpterSize;
				currentCharpterAddr = addrs;
				mSid = sid;
				try {
					mImageDb = new CharpterImageDb(mComicId, mCharpterId, me);
				} catch (IllegalArgumentException | CharpterImageDb.InitialImageDbException | NoSDcardException e) {
					mImageDb = null;
				}
				mCachePics = null;
				if (mImageDb != null) {
					mCachePics = mImageDb.getCharpterDownedSids(mCharpterId);
				}
				recycles = new LinkedList<CCReaderPanel>();
				mPosToViews = new HashMap<Integer, CCReaderPanel>();
				// Resets the shared seek bar to this chapter's page count.
				topbar.initSeekBar(currentCharpterSize);
			}
			
			private CCReaderPanel createView() {
				CCReaderPanel view = (CCReaderPanel) getLayoutInflater().inflate(R.layout.cc_reader_portrait_page, null);
				ViewHolder holder = new ViewHolder();
				holder.comicshow = (ImageView) view.findViewById(R.id.comicshow);
				view.setTag(holder);
				return view;
			}
			
			public int getSid() {
				return mSid;
			}
			
			public int getComicId() {
				return mComicId;
			}
			
			public int getCharpterId() {
				return mCharpterId;
			}
			
			public String getCharpterTitle() {
				return mCharpterTitle;
			}
			
			public int getId() {
				return mCharpterId;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Items are the panel views themselves.
				return view == object;
			}
			
			@Override
			public int getCount() {
				// 首尾各多一页, 用于加载上一章节和下一章节
				return currentCharpterSize + 2;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				CCReaderPanel view = (CCReaderPanel) object;
				if (view != null) {
					// The panel is removed from the pager and pushed for reuse.
					container.removeView(view);
					recycles.push(view);
				}
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				L.i("reader", "instantiateItem " + position);
				CCReaderPanel view = null;
				if (!recycles.isEmpty()) {
					view = recycles.pop();
				} else {
					view = createView();
				}
				container.addView(view);
				// Recorded so loadCharpter can find the placeholder panel to show its progress on.
				mPosToViews.put(position, view);
				final CCReaderPanel panel = view;
				view.setOnRefreshNetClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadPageData(panel, position);
						
					}
				});
				view.setCheckTask4Image(null, null);
				loadPageData(view, position);
				return view;
			}
			
			/**
			 * Binds a panel to pager item pos; position = pos - 1 is the zero-based page. Both
			 * placeholder items only show the loading state with page number 1, because the
			 * chapter load itself starts from onPageSelected. Real pages load as in LandAdapter:
			 * from the store when downloaded, otherwise from the address list.
			 */
			public void loadPageData(CCReaderPanel view, int pos) {
				final int position = pos - 1;
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.comicshow.setVisibility(View.GONE);
				holder.currentPosition = position;
				
				if (pos == 0) {
					view.setSid(1);
					view.load();
				} else if (pos == currentCharpterSize + 1) {
					view.setSid(1);
					view.load();
				} else {
					view.setSid(position + 1);
					if (mCachePics != null && mCachePics.contains(position)) {
						if (mImageDb == null) {
							view.finish(false, "缓存图片数据初始化失败.\n请联系管理员.");
						} else {
							view.load();
							new AsyncLoadCacheImage(position, view);
						}
					} else {
						if (currentCharpterAddr == null) {
							view.finish(false, "图片数据有误.\n请联系管理员.");
							holder.comicshow.setVisibility(View.GONE);
						} else {
							 view.load();
							String imageUrl = null;
							try { 
								imageUrl = currentCharpterAddr.get(position);
								imageUrl = imageUrl.trim();
							} catch (IndexOutOfBoundsException e) { }
							String srcUrl = null;
							if (charpterInfo == null) srcUrl = AppConfig.getSiteUrl(comicSrcId);
							else srcUrl = charpterInfo.getSurl();
							view.setCheckTask4Image(imageUrl, srcUrl);
							new AsyncLoadRemoteImage(position, position, view);
						}
					}
				}
			}
			
			/**
			 * Returns the panel for a pager item only while its holder is still bound to that
			 * item: the holder position must equal item - 1, so item 0 needs -1. A panel reused
			 * for another item gives null.
			 */
			public CCReaderPanel getPanel(int position) {
				CCReaderPanel view = mPosToViews.get(position);
				if (view == null) {
					return null;
				} else {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (holder.currentPosition != position -1) {
						return null;
					}
				}
				return view;
			}
			
			/**
			 * Shows the page and attaches a ReaderPhotoViewAttacher for zoom, passing the
			 * wrapper's gesture detector so taps on the image still reach the toolbar and
			 * page-turn handling. Unlike in the roll reader, the panel keeps its size. A result
			 * for a page the panel no longer shows is dropped.
			 */
			private void showImage(int position, Bitmap image, CCReaderPanel panel) {
				ViewHolder holder = (ViewHolder) panel.getTag();
				if (holder.currentPosition == position) {
					if (image == null) {
						panel.finish(false, "缓存图片数据有误.\n请联系管理员.");
						holder.comicshow.setVisibility(View.GONE);
					} else {
						int imgWidth = image.getWidth();
						int imgHeight = image.getHeight();
						float factor = (float)imgWidth / screenWidth;
						float height = imgHeight / factor;
						holder.comicshow.setVisibility(View.VISIBLE);
						holder.comicshow.setImageBitmap(image);
						holder.comicshow.setScaleType(ImageView.ScaleType.CENTER);
						ReaderPhotoViewAttacher pViewAttacher = new ReaderPhotoViewAttacher(holder.comicshow);
						pViewAttacher.setOutGestureDetector(mGestureDetector);
					}
				}
			}
			
			private class ViewHolder {
				public ImageView comicshow;
				public int currentPosition;
				public boolean isloaded = false;
			}
			
			/**
			 * Same off-thread store read as in LandAdapter, posting back to this adapter's
			 * showImage.
			 */
			private class AsyncLoadCacheImage {
				private CCReaderPanel panel;
				private int currentPosition;
				private Handler mHandler;
				
				public AsyncLoadCacheImage(int position, CCReaderPanel view) {
					currentPosition = position;
					panel = view;
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							int pos = msg.arg1;
							Bitmap image = (Bitmap) msg.obj;
							showImage(pos, image, panel);
							panel.finish(true);
						}
					};
					new Thread(new Runnable() {
						@Override
						public void run() {
							Bitmap image = mImageDb.getImage(currentPosition);
							Message msg = Message.obtain();
							msg.arg1 = currentPosition;
							msg.obj = image;
							mHandler.sendMessage(msg);
						}
					}).start();
				}
			}
			
			/**
			 * Same download and two-pass decode as in LandAdapter, with shorter error texts.
			 */
			private class AsyncLoadRemoteImage {
				private final int MSG_TYPE_ERROR = 1;
				private final int MSG_TYPE_OK = 0;
				private int currentSrcPosition;
				private int currentShowSid;
				private CCReaderPanel panel;
				private Handler mHandler;
				
				public AsyncLoadRemoteImage(int showSid, int srcPosition, CCReaderPanel view) {
					currentSrcPosition = srcPosition;
					currentShowSid = showSid;
					panel = view;
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case MSG_TYPE_ERROR:
								String tip = (String) msg.obj;
								if (tip != null) {
									panel.finish(false, tip);
								} else {
									panel.finish(false, "图片打不开.\n建议换个资源站看漫画或者联系管理员.");
								}
								break;
							case MSG_TYPE_OK:
								Bitmap image = (Bitmap) msg.obj;
								showImage(currentShowSid, image, panel);
								panel.finish(true);
								break;
							default:
								panel.finish(false, "图片打不开.\n发生未知异常.");
								break;
							}
						}
					};
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = Message.obtain();
							msg.what = MSG_TYPE_OK;
							String imageUrl = null;
							try { 
								imageUrl = currentCharpterAddr.get(currentSrcPosition);
								imageUrl = imageUrl.trim();
							} catch (IndexOutOfBoundsException e) { }
							if (imageUrl == null) {
								msg.what = MSG_TYPE_ERROR;
								msg.obj = "图片地址不存在.\n请联系管理员.";
								mHandler.sendMessage(msg);
							} else {
								URL downUrl;
					    		try { downUrl = new URL(imageUrl); }
					    		catch (MalformedURLException e1) {
					    			msg.what = MSG_TYPE_ERROR;
					    			msg.obj = "图片地址格式错误.";
					    			mHandler.sendMessage(msg);
					    			return;
					    		}
					    		HttpURLConnection connection = null;
								try {
									 HttpURLConnection.setFollowRedirects(true);
									connection = (HttpURLConnection) downUrl.openConnection();
									connection.setDoInput(true);
									connection.setRequestMethod("GET");
									connection.setDefaultUseCaches(false);
									connection.setConnectTimeout(5000);
									connection.setRequestProperty("User-Agent", AppConfig.getHttpUa());
									String srcUrl = null;
									if (charpterInfo == null) {
										srcUrl = AppConfig.getSiteUrl(comicSrcId);
									} else {
										srcUrl = charpterInfo.getSurl();
									}
									if (srcUrl != null) {
										connection.setRequestProperty("Referer", srcUrl);
					    			}
									BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
									if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
										connection.disconnect();
										L.syncImageLog(me, mComicId,
												comicSrcId, mCharpterId, currentSrcPosition, connection.getResponseCode(), null);
										msg.what = MSG_TYPE_ERROR;
										msg.obj = "图片打不开.";
						    			mHandler.sendMessage(msg);
										return;
									}
									ByteArrayOutputStream buffer = new ByteArrayOutputStream(204800);
						    		byte[] tmpBuf = new byte[10240];
						    		int bytes = 0;
						    		while ((bytes = inputStream.read(tmpBuf)) != -1) {
						    			buffer.write(tmpBuf, 0, bytes);
						    		}
						    		buffer.close();
						    		inputStream.close();
						    		byte[] imageBuffer = buffer.toByteArray();
						    		BitmapFactory.Options options = new BitmapFactory.Options();
						    		options.inJustDecodeBounds = true;
						    		BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
						    		options.inJustDecodeBounds = false;
						    		options.inPreferredConfig = Bitmap.Config.RGB_565;
						    		options.inSampleSize = ReaderImageInfo.getInstance(me).calculateInSampleSize(options);
						    		Bitmap bitmap = null;
						    		try {
						    			bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
						    		} catch (OutOfMemoryError e) { }
						    		msg.obj = bitmap;
						    		msg.what = MSG_TYPE_OK;
						    		mHandler.sendMessage(msg);
								} catch (IOException e) {
									String errorMsg = e.getMessage();
									L.syncImageLog(me, mComicId,
											comicSrcId, mCharpterId, currentSrcPosition, 4041, errorMsg);
									msg.what = MSG_TYPE_ERROR;
					    			msg.obj = "图片打不开.";
					    			mHandler.sendMessage(msg);
								} finally {
									if (connection != null) connection.disconnect();
								}
							}
						}
					}).start();
				}
			}
		}
		
		public PortraitReaderWraper() {
			// 智能阅读模式指引
			if(FirstLoad.getInstance(CCReaderAct.this).check("PortraitReaderWraper")) {
				if (guideManage == null) guideManage = new UserGuideManage();
				try {
					PopupWindow pWin = guideManage.makeTip(R.drawable.guide_reader_portrait_1, CCReaderAct.this);
					pWin.showAtLocation(mainPanel, Gravity.TOP | Gravity.LEFT, 0, 0);
				} catch (Exception e) { }
			}
			readerViewPager = (ReaderViewPager) findViewById(R.id.portrait_reader);
			readerViewPager.setVisibility(View.VISIBLE);
			readerViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int position) {
					L.i("reader", "page select " + position);
					if (position == 0) {
						loadCharpter(currentAdapter.getComicId(), currentAdapter.getCharpterId(), false, position);
					}
					else if (position == currentAdapter.getCount() - 1) {
						loadCharpter(currentAdapter.getComicId(), currentAdapter.getCharpterId(), true, position);
					} else {
						topbar.setTitle(currentAdapter.getCharpterTitle(), String.valueOf(position) + "/" + String.valueOf(currentAdapter.getCount() - 2));
						topbar.setSeekBar(position);
						ComicInfoCharpter cc = new ComicInfoCharpter();
						cc.setId(currentAdapter.getCharpterId());
						cc.setSid(currentAdapter.getSid());
						cc.setTitle(currentAdapter.getCharpterTitle());
						cc.setCounts(currentAdapter.getCount() - 2);
						
						try { ReadHistoryDb.getInstance(me).addHistory(comicId,
								comicSrcId, comicTitle, comicThumb, position - 1, cc); } catch (ReadHistoryDb.ReadHisthoryDbExcetion e) {
							L.e("reader", "initail read history db error");
						}
						curComicInfo = cc;
					}
				}
			});
			mGestureDetector = new GestureDetector(me, new GestureDetectorListener());
			readerViewPager.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Every touch feeds the detector, and returning false lets the pager still
					// swipe.
					mGestureDetector.onTouchEvent(event);
					return false;
				}
			});
		}
		
		public void intialAdapter(int comicId, int charpterId, String title, int charpterSize, int sid, ArrayList<String> addrs) {
			if (readerViewPager != null) {
				currentAdapter = new PortraitAdapter(comicId, charpterId, 
						title, charpterSize, sid, addrs);
				readerViewPager.setAdapter(currentAdapter);
				// Skips the previous-chapter placeholder by opening item initPosition + 1, so a
				// resumed position of 4 opens item 5.
				readerViewPager.setCurrentItem(initPosition == 0 ? 1 : initPosition + 1, false);
			}
		}
		
		public class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				L.i("reader", "onDown");
				if (topbar.isShow) {
					topbar.hide();
					mIsToolbarInvalidShow = true;
				} else {
					mIsToolbarInvalidShow = false;
				}
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				float y = e.getY();
				int viewHeight = readerViewPager.getHeight();
				float unit = viewHeight / 3.0f;
				
				if (y >= unit && y < unit * 2.0f) {
					L.i("reader", "onSingleTapConfirmed");
					if (mIsToolbarInvalidShow) {
						mIsToolbarInvalidShow = false;
						return true;
					}
					if (topbar.isShow) {
						topbar.hide();
					} else {
						topbar.show();
					}
				} else {
					if (topbar.isShow) {
						topbar.hide();
					}
				}
				int width = readerViewPager.getWidth();
				float x = e.getX();
				if (y > unit * 2.0f) {
					
					if (x < width / 2) {
						turnUpPage(); 
					} else {
						turnDownPage();
					}
				}
				return true;
			}
		}
		
		/**
		 * Moving onto item 0 or the last item selects a placeholder, which loads the neighbouring
		 * chapter.
		 */
		public void turnUpPage() {
			int curId = readerViewPager.getCurrentItem();
			readerViewPager.setCurrentItem(curId - 1, true);
		}
		
		public void turnDownPage() {
			int curId = readerViewPager.getCurrentItem();
			readerViewPager.setCurrentItem(curId + 1, true);
		}
		
		public int getCurrentCharpterId() {
			return currentAdapter != null ? currentAdapter.getCharpterId() : -1;
		}
		
		/**
		 * Takes the seek bar progress as the item index; progress 5 shows page 5 because item 0 is
		 * the placeholder.
		 */
		public void setPosition(int position) {
			if (readerViewPager != null) 
				readerViewPager.setCurrentItem(position, false);
		}
		
		/**
		 * Loads the chapter before or after charpterId and swaps it in as the pager's adapter.
		 * Progress and errors show on the placeholder panel of the selected item; when getPanel
		 * finds no panel bound there, nothing is loaded. Neighbours are found by index in the
		 * reversed chapter list, and running off either end calls finishLastCharpter().
		 */
		private void loadCharpter(final int comicId, final int charpterId, final boolean isNext, final int currentPosition) {
			final CCReaderPanel readerPanel = currentAdapter.getPanel(currentPosition);
			if (readerPanel != null) {
				// The refresh button is rebound to repeat this exact call.
				readerPanel.setOnRefreshNetClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						L.i("reader", "flush loadchar");
						loadCharpter(comicId, charpterId, isNext, currentPosition);
					}
				});
				readerPanel.load();
				int charpterCnt = mCurrentComicCharpters.size();
				int currentIndex = 0;
				ComicInfoCharpter cc = null;
				for (int i = 0; i < charpterCnt; i++) {
					cc = mCurrentComicCharpters.get(i);
					if (cc.getId() == charpterId) {
						currentIndex = i;
						break;
					}
				}
				if (isNext) {
					currentIndex += 1;
					if (currentIndex >= charpterCnt) {
						readerPanel.finishLastCharpter();
						return;
					}
				} else {
					currentIndex -= 1;
					L.i("reader", "top: " + currentIndex);
					if (currentIndex < 0) {
						readerPanel.finishLastCharpter();
						return;
					}
				}
				cc = mCurrentComicCharpters.get(currentIndex);
				if (cc == null) {
					readerPanel.finish(false, "无法获取下一个章节信息");
					return;
				}
				L.i("reader", "next chapter: " + cc.getTitle() + ", id=" + cc.getId());
				CacheCharpter cacheCharpter = dlDb.getCharpterById(comicId, comicSrcId, cc.getId());
				boolean isCompleteCache = true;
				if (cacheCharpter == null) {
					isCompleteCache = false;
				} else if (cacheCharpter.getStatus() != 0) {
					isCompleteCache = false;
				}
				if (isCompleteCache == false) {
					MobclickAgent.onEvent(CCReaderAct.this, "reader_uses_by_net");
					RequestParams params = new RequestParams();
					params.put("charpterid", cc.getId());
					String url = "http://api.comic.example:21889/android/comic/charpterinfo";
					int expire = 3600;
					AsyncHttpCacheClient httpCacheClient = new AsyncHttpCacheClient();
					httpCacheClient.setConnectTimeout(AppConfig.api_request_timeout);
					String key = "CCReaderAct_charpterinfo_" + cc.getId();
					httpCacheClient.get(me, url, key, params, new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseString) {
							Gson gson = new Gson();
							CharpterInfo info = null;
							try {
								info = gson.fromJson(responseString, CharpterInfo.class);
							} catch (JsonSyntaxException e) {
								if (isNext) readerPanel.finish(false, "解析下个章节数据失败!");
									else readerPanel.finish(false, "解析下个章节数据失败!");
								return;
							}
							switch (info.getStatus()) {
							case 0:
								charpterInfo = info.getData();
								if (charpterInfo == null) {
									readerPanel.finish(false, "加载下个章节失败!");
								} else {
									// The new adapter replaces the old one, which also resets the
									// seek bar range. The pager starts at item 1 for a next
									// chapter, or at item counts, the last real page, for a
									// previous one: 18 pages opens item 18.
									currentAdapter = new PortraitAdapter(comicId, charpterInfo.getCharpterId(), 
											charpterInfo.getTitle(), charpterInfo.getCounts(), charpterInfo.getSid(), charpterInfo.getAddrs());
									readerViewPager.setAdapter(currentAdapter);
									if (isNext) {
										readerViewPager.setCurrentItem(1, false);
									} else {
										readerViewPager.setCurrentItem(charpterInfo.getCounts(), false);
									}
								}
								break;
							// Status 1001 shows a message on the placeholder rather than a load
							// failure.
							case 1001:
								String msg = "木有最新章节了。";
								readerPanel.finish(false, msg);
								return;
							case 1002:
								readerPanel.finish(false, "加载下个章节失败!");
								break;
							case 1003:
								readerPanel.finish(false, "加载下个章节失败!");
							default:
								readerPanel.finish(false, "加载下个章节失败!");
								break;
							}
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							charpterInfo = null;
							readerPanel.finish(false, "加载下个章节失败!");
						}
					} , expire);
				} else {
					MobclickAgent.onEvent(CCReaderAct.this, "reader_uses_by_cache");
					// Cached chapter: the page count comes from the download record and the
					// address list is null, so pages come only from the image store.
					currentAdapter = new PortraitAdapter(comicId, cc.getId(), 
							cc.getTitle(), cacheCharpter.getCount(), cc.getSid(), null);
					readerViewPager.setAdapter(currentAdapter);
					if (isNext) {
						readerViewPager.setCurrentItem(1, false);
					} else {
						readerViewPager.setCurrentItem(cacheCharpter.getCount(), false);
					}
				}
			} else {
				L.i("reader", "loadCharpter reader panel is null");
			}
		}
	}
}
