/*
 * Shows the reader settings screen and hands each choice straight to one Setting created in
 * onCreate, which every listener shares. onCreate sets the layout before initView, because each
 * init method looks up its views and reads the current stored value to fill a label or toggle.
 * Cache location, orientation and portrait paging use dialogs built inline. Reader status, gender
 * and role go through MyClickHandler, which turns a stored value into a list index and back. Both
 * the orientation and the portrait paging handlers write the read mode, so those two must be
 * changed together.
 */
package com.ralnozo.app.ui.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.app.R;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.Setting;
import com.umeng.analytics.MobclickAgent;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;

public class CCSettingAct extends Activity {
    
    private ToggleButton mOnlywifiButton;
    /**
     * Shared by every listener on this screen; each choice is passed to it as soon as it is made,
     * with no separate save step when the screen closes.
     */
    private Setting mSetting;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_setting);
        // Must be set before initView, because every init method reads from it to show the current
        // values.
        mSetting = new Setting(this);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are paired across onResume and onPause under the same page name, so
        // time on this screen is counted per visit.
        MobclickAgent.onPageStart("Setting");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Setting");
        MobclickAgent.onPause(this);
    }
    
    public void initView(){
        ImageView btn_back = (ImageView)findViewById(R.id.header_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Each initializer reads its own stored value and wires its own row, so rows can be added
        // or removed one at a time.
        initWifiSetting();
        initComicCachePosition();
        initOrientation();
        initPortraitReadMode();
        initReaderStatus();
        initGender();
        initRole();
    }
    
    public void initWifiSetting(){
        LinearLayout onlywifibgLayout = (LinearLayout)findViewById(R.id.onlywifibg);
        mOnlywifiButton = (ToggleButton)findViewById(R.id.onlywifi);
        // The toggle is set before its change listener is attached, so showing the stored state
        // does not write it back.
        if(mSetting.getOnlyWifiDownloadStatus()){
            mOnlywifiButton.toggleOn();
        }else{
            mOnlywifiButton.toggleOff();
        }
        // Tapping anywhere on the row flips the toggle, and the flip goes through the toggle's
        // change listener below, so the row and the switch share one write path.
        onlywifibgLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOnlywifiButton.toggle();
            }
        });
        mOnlywifiButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                 mSetting.setOnlyWifiDownloadStatus(on);
            }
        });
    }
    
    public void initComicCachePosition(){
        Button selectComicCachePositionBtn = (Button)findViewById(R.id.menu_optcacheposition);
        selectComicCachePositionBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The stored cache path type is used directly as the checked index, so it must be
                // 0 for internal storage or 1 for the external card to match these two entries.
                String[] items = {"内置存储 (默认) ", "外置sd卡"};
                AlertDialog.Builder builder = new AlertDialog.Builder(CCSettingAct.this)
                                        .setTitle("选着漫画缓存位置")
                                        .setSingleChoiceItems(items, mSetting.getComicCachePathType(),
                                                new DialogInterface.OnClickListener() {
                    
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Only the external card choice is checked: when no
                                                    // card path is found, a toast is shown, the stored
                                                    // type stays as it was, and no success message
                                                    // follows.
                                                    if(which == Setting.COMIC_CACHE_POSITION_EXT_SDCARD){
                                                        File sdCardHome = AppUtil.getExtSdCardHomePath();
                                                        if(null==sdCardHome){
                                                            Toast toast = Toast.makeText(CCSettingAct.this, "检测不到sd卡", Toast.LENGTH_SHORT);
                                                            toast.show();
                                                            return;
                                                        }
                                                        mSetting.setComicCachePathType(which);
                                                    }else{
                                                        mSetting.setComicCachePathType(which);
                                                    }
                                                    // Reached for internal storage, or for the card once
                                                    // its path has been found.
                                                    Toast toast = Toast.makeText(CCSettingAct.this, "设置成功!", Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
    
    public void initOrientation(){
        LinearLayout orientationBtn = (LinearLayout)findViewById(R.id.portrait_screen_orientation);
        final TextView tip = (TextView)findViewById(R.id.portrait_screen_orientation_tip);
        // read mode 3 is landscape
        if(mSetting.getReadMode() == Setting.READ_MODE_LANDSCAPE){
            tip.setText("横屏");
        }else{
            tip.setText("竖屏");
        }
        orientationBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Item 1 is landscape; any other stored read mode, whichever portrait paging it
                // is, preselects item 0.
                String[] items = {"竖屏 ", "横屏"};
                int defaultIndex = 0;
                if(mSetting.getReadMode() == Setting.READ_MODE_LANDSCAPE){
                    defaultIndex = 1;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CCSettingAct.this)
                                        .setTitle("选择阅读漫画的屏幕方向")
                                        .setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if(which == 1){
                                                    tip.setText("横屏");
                                                    mSetting.setReadMode(Setting.READ_MODE_LANDSCAPE);
                                                }else{
                                                    tip.setText("竖屏");
                                                    // Going back to portrait takes the stored portrait
                                                    // paging style rather than a fixed mode. Example:
                                                    // with vertical paging saved earlier, read mode
                                                    // becomes READ_MODE_PORTRAIT_ROLL again.
                                                    mSetting.setReadMode(mSetting.getPortraitReadMode());
                                                }
                                                Toast toast = Toast.makeText(CCSettingAct.this, "设置成功!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
    
    public void initPortraitReadMode(){
        LinearLayout readModeBtn = (LinearLayout)findViewById(R.id.portrait_read_mode);
        final TextView tip = (TextView)findViewById(R.id.portrait_read_mode_tip);
        // portrait read mode: 1 = horizontal paging, 2 = vertical paging
        if(mSetting.getPortraitReadMode() == Setting.READ_MODE_PORTRAIT_NORMAL){
            tip.setText("横向翻页(左右滑动)");
        }else{
            tip.setText("竖向翻页(上下滑动)");
        }
        readModeBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String[] items = {"横向翻页(左右滑动) ", "竖向翻页(上下滑动)"};
                int defaultIndex = 0;
                // Only the roll mode preselects item 1; any other stored portrait mode preselects
                // item 0.
                if(mSetting.getPortraitReadMode() == Setting.READ_MODE_PORTRAIT_ROLL){
                    defaultIndex = 1;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CCSettingAct.this)
                                        .setTitle("选择竖屏阅读模式")
                                        .setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Read mode is written together with the portrait
                                                // mode only while portrait is chosen; landscape (3)
                                                // stays, and the orientation dialog takes the paging
                                                // style up when portrait is chosen again.
                                                if(which == 1){
                                                    tip.setText("竖向翻页(上下滑动)");
                                                    mSetting.setPortraitReadMode(Setting.READ_MODE_PORTRAIT_ROLL);
                                                    if(mSetting.getReadMode() != Setting.READ_MODE_LANDSCAPE)
                                                        mSetting.setReadMode(Setting.READ_MODE_PORTRAIT_ROLL);
                                                }else{
                                                    tip.setText("横向翻页(左右滑动)");
                                                    mSetting.setPortraitReadMode(Setting.READ_MODE_PORTRAIT_NORMAL);
                                                    if(mSetting.getReadMode() != Setting.READ_MODE_LANDSCAPE)
                                                        mSetting.setReadMode(Setting.READ_MODE_PORTRAIT_NORMAL);
                                                }
                                                Toast toast = Toast.makeText(CCSettingAct.this, "设置成功!", Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
    
    public void initReaderStatus(){
         // The stored status is used as the list index and the chosen index is stored as is, so
         // item order must match the stored values: 0 for hide, 1 for show.
         String[] items = { "隐藏", "显示"};
         int index = mSetting.getReaderStatus();
         // The handler is never used by name: its constructor registers it as the row's click
         // listener, and that reference keeps it alive.
         @SuppressWarnings("unused")
        MyClickHandler handler = new MyClickHandler(R.id.reader_status, R.id.reader_status_txt, 
                 "设置阅读器底部状态可视", index, items){
            public void onClickHandler(int index){
                mSetting.setReaderStatus(index);
            }
        };
    }
    
    public void initGender(){
        String[] items = { getString(R.string.setting_txt10), getString(R.string.setting_txt11)};
        // stored gender 2 is shown as the first item
        int index = mSetting.getGender();
        // Example: stored 2 selects item 0 and stored 1 selects item 1; the handler below turns
        // item 0 back into 2, while item 1 is stored as 1.
        if(index == 2)index = 0;
        @SuppressWarnings("unused")
        MyClickHandler handler = new MyClickHandler(R.id.gender, R.id.gender_txt, 
                getString(R.string.setting_txt9), index, items){
            public void onClickHandler(int index){
                if(index == 0) index = 2;
                mSetting.setGender(index);
            }
        };
    }
    
    public void initRole(){
        String[] items = { getString(R.string.setting_txt13), getString(R.string.setting_txt14),
                           getString(R.string.setting_txt15), getString(R.string.setting_txt16),
                           getString(R.string.setting_txt17)};
        // stored roles start at 1, list items at 0
        int index = mSetting.getRole()-1;
        // A stored role of 0 or below would give an index under 0, so it is clamped to the first
        // item.
        if(index < 0)index = 0;
        @SuppressWarnings("unused")
        MyClickHandler handler = new MyClickHandler(R.id.role, R.id.role_txt, 
                getString(R.string.setting_txt12), index, items){
            public void onClickHandler(int index){
                // List index 0..4 is stored as is, as RoleAct stores it.
                mSetting.setRole(index);
            }
        };
    }
    
    /**
     * Wires one settings row to a single-choice dialog. The constructor shows items[index] in the
     * row's label and registers this object as the click listener of the view with btnId. A choice
     * updates the remembered index and the label, then calls onClickHandler so the subclass stores
     * it.
     */
    private abstract class MyClickHandler implements View.OnClickListener{
        /**
         * Position in mItems of the current choice; it must be in range when passed in, because
         * the constructor reads items[index] for the label.
         */
        private int mIndex = 0;
        private String[] mItems = null;
        private String mTitle = null;
        /**
         * Null when txtId is not found in the layout; every use checks for that.
         */
        private TextView mTxt = null;
        
        public MyClickHandler(int btnId, int txtId, String title, int index, String[] items){
            mItems = items;
            mIndex = index;
            mTitle = title;
            mTxt = (TextView) findViewById(txtId);
            if(mTxt != null)mTxt.setText(items[index]);


            // Unlike the label, the row view is not null-checked, so btnId must exist in the
            // layout.
            View v = findViewById(btnId);
            v.setOnClickListener(this);
        }
        
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CCSettingAct.this);
            builder.setTitle(mTitle);
            // Reopens on the last choice made on this screen, taken from mIndex rather than
            // reread from Setting.
            builder.setSingleChoiceItems(mItems, mIndex, mDialogClickHandler);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        
        /**
         * Assigned in a field initializer, which Java runs before the constructor body, so it
         * exists before the row can be clicked.
         */
        private DialogInterface.OnClickListener mDialogClickHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                mIndex = which;
                if(mTxt != null)mTxt.setText(mItems[which]);
                // Passes the raw list position; initGender maps it back to a stored value, while
                // the other subclasses pass it on unchanged.
                onClickHandler(which);
                Toast.makeText(CCSettingAct.this, "设置成功!", Toast.LENGTH_SHORT).show();
            }
        };
        
        /**
         * Receives the chosen list position; each subclass turns it into the value it stores and
         * writes it to Setting.
         */
        public abstract void onClickHandler(int index);
    }
}
