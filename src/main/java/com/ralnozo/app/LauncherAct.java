/*
 * Splash activity that shows a splash ad and requests the external storage write permission at the
 * same time. It moves on only when both are done. Each way the splash can end (ad closed, ad
 * failed, skip button, or the delayed timer in showAd) sets mIsPlayFinish and calls
 * requestPermission. That call either asks for the permission or calls startMainUi. The permission
 * result callback also calls startMainUi once the splash is done. startMainUi picks the gender
 * setup screen or the main screen and runs at most once.
 */
package com.ralnozo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.ralnozo.app.biz.AdManage;
import com.ralnozo.app.util.FirstLoad;
import com.ralnozo.app.util.Setting;
import com.umeng.analytics.MobclickAgent;

import net.youmi.android.AdManager;
import net.youmi.android.normal.spot.SplashView;
import net.youmi.android.normal.spot.SpotDialogListener;
import net.youmi.android.normal.spot.SpotManager;

/*
 * Splash
 */
public class LauncherAct extends Activity {
	/**
	 * Request code that links onRequestPermissionsResult back to the storage request made in
	 * requestPermission.
	 */
	private static final int STORAGE_PERMISSION = 1000122;

	/**
	 * Guards startMainUi, because several callbacks (for example skip, then ad dismissed) can each
	 * reach it.
	 */
	private boolean mIsStartUI = false;
	/**
	 * True once the splash has ended by any path. Until then a granted permission does not leave
	 * the screen.
	 */
	private boolean mIsPlayFinish = false;
	/**
	 * Stops a second permission dialog while one is pending; cleared on a denial that the system
	 * would still ask about, so the next call asks again.
	 */
	private boolean mIsRequestPermission = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		createShortcut();
		((CccomicApp) getApplication()).addActivity(this);

		// 有米SDK
		AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", false, false);

		// If the ad SDK returns no splash view, no ad callback fires, and only the skip button
		// ends the splash.
		showYouMi(); //默认显示有米广告

		// Asks at once so the dialog can be answered while the ad plays. Because mIsPlayFinish is
		// still false, a grant here does not start the main UI.
		requestPermission();



		// 跳过开屏广告
		ImageView skipBtn = (ImageView) findViewById(R.id.skip_splash_btn);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIsPlayFinish = true;
				requestPermission();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == STORAGE_PERMISSION) {
			// On a grant, starts only if the splash has already ended. Otherwise the later
			// splash-end call to requestPermission sees the permission and starts the UI.
			if (grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) { //有权限，执行相关操作
				if (mIsPlayFinish) {
					startMainUi();
				}

			} else if (ActivityCompat.shouldShowRequestPermissionRationale(LauncherAct.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Denial asks again at once, so the launcher cannot move on without the
				// permission. After "never ask again" the system denies at once, so it is not asked
				// again.
				mIsRequestPermission = false;
				requestPermission();
			}
		}
	}

	/**
	 * Without the permission, it asks unless a request is already pending. With the permission, it
	 * starts the main UI only after the splash has ended.
	 */
	public void requestPermission() {
		if (!isHavePermission()) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(LauncherAct.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown when the user has denied before, explaining that the app cannot run
				// properly without storage access.
				showPrompt("未同意获取读写SD卡权限，程序将不能正常运行");
			}
			if (!mIsRequestPermission) {
				mIsRequestPermission = true;
				ActivityCompat.requestPermissions(LauncherAct.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
			}
		} else {
			//有权限，做该做的操作
			if (mIsPlayFinish) {
				startMainUi();
			}
		}
	}

	//判断权限是否存在
	private boolean isHavePermission() {
		if (ContextCompat.checkSelfPermission(LauncherAct.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * If AdManage allows ads, the splash ends through the ad callbacks. Otherwise a 3000 ms timer
	 * ends it.
	 */
	private void showAd() {
		AdManage ad = new AdManage(LauncherAct.this);
		if (ad.isShowAd()) {
			showBaiDu(ad);
		} else {
			new Handler().postDelayed( new Runnable() {
				public void run() {
					mIsPlayFinish = true;
					requestPermission();
				}
			}, 3000);
		}
	}

	private void startMainUi() {
		if (!mIsStartUI) {
			mIsStartUI = true;
			Intent intent;
			// A result below 1 sends the user to gender setup first. Otherwise the user goes
			// straight to the main screen.
			if (new Setting(getApplication()).isSetRoleAndGender() < 1) {
				intent = new Intent(LauncherAct.this, com.ralnozo.app.ui.user.GenderAct.class);
			} else {
				intent = new Intent(LauncherAct.this, com.ralnozo.app.ui.CCMainAct.class);
			}
			((CccomicApp) getApplication()).finishActivity(this);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	}
	
	private void createShortcut() {
		// The check is true only on the first launch for this key, so the shortcut is broadcast
		// once.
		boolean isNotCreate = FirstLoad.getInstance(this).check("app_create_Shortcut");
		if (isNotCreate) {
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			// Asks the launcher not to add a second icon if one already exists.
			intent.putExtra("duplicate", false);
			Intent intentItem = new Intent(Intent.ACTION_MAIN);
			intentItem.addCategory(Intent.CATEGORY_LAUNCHER);
			intentItem.setClass(this, LauncherAct.class);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentItem);
			Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(this, R.mipmap.app_icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, sir);
			sendBroadcast(intent);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
        // activate user
        Setting setting = new Setting(this);
        // Only users with a stored uid above zero count toward the logged-in users event.
        if(setting.getUid()>0){
        	MobclickAgent.onEvent(this, "login_users");
        }
    }
    
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

	private void showYouMi(){
		RelativeLayout rlSplash = (RelativeLayout) findViewById(R.id.app_splash);
		SplashView splashView = SpotManager.getInstance(this).getSplashView(LauncherAct.this);

		if (null != splashView) {
			splashView.setShowReciprocal(false);
			View splash = splashView.getSplashView();
			rlSplash.addView(splash);//add children to main layout

			// Both a failed show and a closed ad end the splash. A click does nothing here.
			SpotManager.getInstance(this).showSplashSpotAds(this,splashView,new SpotDialogListener() {
				@Override
				public void onShowSuccess() {
				}
				@Override
				public void onShowFailed() {
					mIsPlayFinish = true;
					requestPermission();
				}
				@Override
				public void onSpotClosed() {
					mIsPlayFinish = true;
					requestPermission();
				}
				@Override
				public void onSpotClick(boolean isWebPage) {
				}
			});
		}
	}

	// 百度广告
	private void showBaiDu(final AdManage ad) {
		SplashAdListener listener = new SplashAdListener() {
			@Override
			public void onAdPresent(){

			}
			@Override
			public void onAdFailed(String reason){
				mIsPlayFinish = true;
				requestPermission();
			}
			@Override
			public void onAdDismissed(){
				mIsPlayFinish = true;
				requestPermission();
			}

			@Override
			public void onAdClick() { ad.setAdClick(); }
		};

		RelativeLayout rlSplash = (RelativeLayout) findViewById(R.id.app_splash);
		// The ad is placed inside rlSplash. A dismissal or failure ends the splash, and a click is
		// recorded through AdManage.
		new SplashAd(this, rlSplash, listener, "YOUR_BAIDU_SPLASH_AD_ID", true);

	}

	private void showPrompt (String message) {
		Toast.makeText(LauncherAct.this, message, Toast.LENGTH_SHORT).show();
	}
}
