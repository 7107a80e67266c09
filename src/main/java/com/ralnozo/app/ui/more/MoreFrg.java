/*
 * Builds the menu tab's view and wires each button to a screen or action: settings, account,
 * feedback, cache management, update check, about page, exit and a version label. All wiring
 * happens once in initView, called from onCreateView, which also creates the Setting used to
 * choose between the login and profile screens. The update check shows a non-cancellable progress
 * dialog, and its listener closes it by posting to MyHandler, which runs on the thread that
 * constructed the fragment. The login result comes back through onActivityResult, which opens the
 * profile screen once the user is logged in.
 */
package com.ralnozo.app.ui.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ralnozo.app.CccomicApp;
import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.ui.CCWebBrowserAct;
import com.ralnozo.app.ui.down.DownAct;
import com.ralnozo.app.ui.user.EditInfoAct;
import com.ralnozo.app.ui.user.LoginAct;
import com.ralnozo.app.util.Setting;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class MoreFrg extends Fragment {
    /**
     * Request code for the login screen; onActivityResult reacts only to this code, so the profile
     * screen, opened with code 0, brings nothing back.
     */
    public static final int REQUEST_LOGIN = 1000;

    private View mRootView;

    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that constructed the fragment; the update listener uses it to close the progress
     * dialog there.
     */
    private Handler mHandler = new MyHandler();

    /**
     * Shown when an update check starts and closed by MyHandler or, if still open, by onDestroy.
     */
    private ProgressDialog pdDialog;
    private Setting setting = null;
    /**
     * Kept in a field so the exit dialog's cancel button can dismiss it.
     */
    private AlertDialog mTipDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the root of cc_more_menu are ignored;
        // initView then finds every button inside this root.
        mRootView = inflater.inflate(R.layout.cc_more_menu, null);
        initView();
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // A check still running would leave the dialog showing, so it is closed here before the
        // fragment goes away.
        if (pdDialog != null) {
            pdDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MoreMenuList");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MoreMenuList");
    }

    private void initView() {

        setting = new Setting(getActivity());

        // 设置
        Button btnSetting = (Button) mRootView.findViewById(R.id.menu_appsetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CCSettingAct.class);
                startActivity(intent);
            }
        });

        // 账户信息
        Button btnUser = (Button) mRootView.findViewById(R.id.menu_usercenter);
        btnUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int requestCode = 0;
                Intent intent = null;
                // A uid above 0 counts as signed in and opens the profile editor directly; a uid
                // of zero or below, or no Setting, sends the user to login instead.
                if (setting != null && setting.getUid() > 0) {
                    intent = new Intent(getActivity(), EditInfoAct.class);
                } else {
                    requestCode = REQUEST_LOGIN;
                    intent = new Intent(getActivity(), LoginAct.class);
                    // The request code is also passed as an extra for the login screen to read;
                    // the same code then comes back to onActivityResult.
                    intent.putExtra("requestCode", requestCode);
                }
                startActivityForResult(intent, requestCode);
            }
        });


        // Created once per view and reused for every update check. It is non-cancellable, so only
        // the FLG_UPDATE_RETURNED message closes it.
        pdDialog = new ProgressDialog(getActivity());
        pdDialog.setTitle("任务处理中");
        pdDialog.setMessage("正在检测升级..");
        pdDialog.setCancelable(false);

        // 意见反馈
        Button feedbackButton = (Button) mRootView.findViewById(R.id.menu_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeedbackAgent agent = new FeedbackAgent(getActivity());
                agent.startFeedbackActivity();
            }
        });

        // 缓存管理
        Button cacheManageButton = (Button) mRootView.findViewById(R.id.menu_cachemanage);
        cacheManageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DownAct.class);
                startActivity(intent);
            }
        });

        // 版本升级
        Button updateButton = (Button) mRootView.findViewById(R.id.menu_update);
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown first and closed only when the listener below posts FLG_UPDATE_RETURNED.
                pdDialog.show();
                // Automatic popup is turned off so that the listener decides what to show for each
                // result.
                UmengUpdateAgent.setUpdateAutoPopup(false);
                // A new listener is set on the agent at every click, replacing the previous one,
                // before forceUpdate starts the check.
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    public void onUpdateReturned(int updateStatus,
                            UpdateResponse updateInfo) {
                        // Posted before the activity check, so the progress dialog closes even
                        // when no answer can be shown.
                        mHandler.sendEmptyMessage(MyHandler.FLG_UPDATE_RETURNED);
                        // The fragment may have left its activity (turned or closed) while the
                        // check ran; then there is no screen to show the answer on.
                        if (getActivity() == null) {
                            return;
                        }
                        // Status 0 offers the update dialog and 1 to 3 each show a toast; any
                        // other value shows nothing, though the progress dialog has already been
                        // told to close.
                        switch (updateStatus) {
                        case 0: // has update
                            UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
                            break;
                        case 1: // has no update
                            Toast.makeText(getActivity(), "没有更新", Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 2: // none wifi
                            Toast.makeText(getActivity(), "没有wifi连接， 只在wifi下更新",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 3: // time out
                            Toast.makeText(getActivity(), "网络超时，无法升级",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                });
                // Starts the check; its answer arrives in onUpdateReturned above.
                UmengUpdateAgent.forceUpdate(getActivity());
            }
        });

        // 关于我们
        Button aboutButton = (Button) mRootView.findViewById(R.id.menu_about);
        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CCWebBrowserAct.class);
                intent.putExtra("url", "http://api.comics.example:21889/android/about/info");
                intent.putExtra("isShowUrl", false);
                startActivity(intent);
            }
        });

        // 退出程序
        Button exitButton = (Button) mRootView.findViewById(R.id.menu_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("确认退出？");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismisses through the field, which is assigned before the dialog
                                // is shown and so is set by the time this button can be tapped.
                                mTipDialog.dismiss();
                            }
                        });
                // Confirming ends the app through the application's own exit method rather than
                // finishing only this activity.
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((CccomicApp) getActivity().getApplication()).exit();
                            }
                        });
                mTipDialog = builder.create();
                mTipDialog.show();
            }
        });

        // 版本号
        Button versionButton = (Button) mRootView.findViewById(R.id.menu_version);
        // If the package lookup throws, the exception is ignored and the button keeps its layout
        // text; a null versionName also leaves the text unchanged.
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
                    getActivity().getPackageName(),
                    0);
            if (packInfo.versionName != null)
                versionButton.setText("版本号: " + packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result code is not checked; only UserData decides whether to go on, so leaving login
        // without signing in opens nothing.
        if (requestCode == REQUEST_LOGIN) {
            if (UserData.getInstance().isLogin()) {
                Intent intent = new Intent(getActivity(), EditInfoAct.class);
                startActivity(intent);
            }
        }                   
    }
    
    /**
     * A non-static inner class so it can reach pdDialog; its only message closes that dialog.
     */
    private class MyHandler extends Handler {
        public static final int FLG_UPDATE_RETURNED = 1;

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FLG_UPDATE_RETURNED:
                // cancel closes the dialog even though setCancelable(false) was set, since that
                // flag only stops the user from cancelling it.
                if (pdDialog != null)
                    pdDialog.cancel();
                break;
            }
        }
    }
}
