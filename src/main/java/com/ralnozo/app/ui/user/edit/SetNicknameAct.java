/*
 * Screen for changing the user's nickname. initView fills the field with the current nickname when
 * the user is logged in, and wires the back button, the submit button and the keyboard action to
 * finish or onSubmit. onSubmit rejects blank input, sets isSubmit, shows a loading indicator and
 * calls UserData.doEditNickname with this activity; the reply then arrives in update. update
 * clears the loading indicator and the flag, shows a prompt for each listed status and closes the
 * screen for any other status.
 */
package com.ralnozo.app.ui.user.edit;

import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.struct.BaseResult;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.util.Setting;

/**
 * 类功能描述：修改用户昵称
 * -----------------------------------------------------------------------------
 */
public class SetNicknameAct extends BaseActivity {
    private Setting setting = null;//客户端设置功能类
    private ImageView backBtn = null;//返回按钮
    private Button submitBtn = null;//提交按钮
    private EditText nicknameEdit = null;//昵称编辑框
    /**
     * Blocks a second request while one is pending; it is set in onSubmit and cleared in update.
     */
    private boolean isSubmit = false;//是否执行提交

    @Override
    protected void initView() {
        setContentView(R.layout.user_info_nickname);

        setting = new Setting(this);

        //响应事件处理
        OnClickHandler clickHandler = new OnClickHandler();

        //返回按钮
        backBtn = (ImageView) findViewById(R.id.user_info_btn0);
        backBtn.setOnClickListener(clickHandler);

        //提交按钮
        submitBtn = (Button) findViewById(R.id.user_info_btn1);
        submitBtn.setOnClickListener(clickHandler);

        //昵称编辑框
        nicknameEdit = (EditText) findViewById(R.id.user_info_txt0);
        nicknameEdit.setOnEditorActionListener(new OnKeyHandler());

        // Starts empty when no user is logged in, so userVO is read only while a session exists.
        String nickname = "";
        if (UserData.getInstance().isLogin()) {
            nickname = UserData.getInstance().userVO.getData().nickname;
        }
        nicknameEdit.setText(nickname);
    }

    @Override
    public void update(String type, Object data) {
        hideLoading();

        isSubmit = false;
        // The cast relies on doEditNickname being the only request this screen starts.
        BaseResult vo = (BaseResult) data;
        // Each listed status keeps the screen open with its prompt so the user can try again; any
        // other status closes it.
        switch (vo.getStatus()) {
            case 1000:
                showPrompt(R.string.user_info_prompt_0);
                break;
            case 1004:
                showPrompt(R.string.user_info_prompt_4);
                break;
            case 1005:
                showPrompt(R.string.user_info_prompt_2);
                break;
            case 1007:
                showPrompt(R.string.user_info_prompt_1);
                break;
            case 1008:
                showPrompt(R.string.user_info_prompt_3);
                break;
            default://昵称修改
                finish();
                break;
        }
    }

    /**
     * 基本信息提交
     */
    private void onSubmit() {
        if (isSubmit) return;
        //昵称验证
        String nickname = nicknameEdit.getText().toString().trim();
        // The text is trimmed first, so input made only of spaces counts as empty.
        if (nickname.equalsIgnoreCase("")) {
            showEditPrompt(nicknameEdit, R.string.user_info_prompt_6);
            return;
        }
        // Puts back the normal background in case an earlier failed check set the warning one.
        nicknameEdit.clearFocus();//失去焦点
        nicknameEdit.setBackgroundResource(R.drawable.edit_selector);
        //申请提交
        isSubmit = true;
        showLoading(R.string.user_info_txt_7);
        int uid = setting.getUid();//用户ID
        String ssid = setting.getSsid();
        UserData.getInstance().doEditNickname(this, uid, ssid, nickname);
    }

    /**
     * 显示提示框和高亮提示框
     *
     * @param txt      高亮的文本编辑框
     * @param stringId 提示内容ID
     */
    private void showEditPrompt(EditText txt, int stringId) {
        txt.requestFocus();//获得焦点
        // Shows the same message as a red inline error on the field as well as through showPrompt.
        txt.setError(Html.fromHtml("<font color='#ff0000'>" + getResText(stringId) + "</font>"));
        showPrompt(stringId);
        txt.setBackgroundResource(R.drawable.edit_warn);
    }

    /** ----------------------------------------------------------------事件管理---------------------------------------------------------------------- */
    /**
     * 类描述:键盘响应事件
     * ------------------------------------------------------------------------
     */
    private class OnKeyHandler implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = true;
            // A hardware Enter key arrives as a KeyEvent, while soft keyboard actions may come
            // with a null event and only an actionId, so both paths are checked.
            if (event != null) {
                boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;//按下状态
                boolean isEnter = event.getKeyCode() == KeyEvent.KEYCODE_ENTER;//回车状态
                if (isDown && isEnter) {
                    onSubmit();
                    return result;
                }
            }
            boolean isDone = actionId == EditorInfo.IME_ACTION_DONE;
            boolean isSend = actionId == EditorInfo.IME_ACTION_SEND;
            if (isDone || isSend) {
                onSubmit();
            } else {
                // Returning false lets the system handle any other editor action.
                result = false;
            }
            return result;
        }
    }

    /**
     * 按钮事件处理
     */
    private class OnClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user_info_btn0://关闭按钮
                    finish();
                    break;
                case R.id.user_info_btn1://提交按钮
                    onSubmit();
                    break;
            }
        }
    }
}
