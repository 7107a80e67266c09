/*
 * Screen for changing the user's password from an old-password field and a new-password field. The
 * back button closes the screen; the submit button, or Enter, Done or Send in the new-password
 * field, runs onSubmit. onSubmit checks that the old password is not blank and the new one meets
 * the length rule, then sets isSubmit, shows loading and calls UserData.doEditPwd. The reply comes
 * to update, which clears loading and the flag, then either prompts for a listed status or closes
 * the screen.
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
 * 类功能描述：修改用户密码
 * -----------------------------------------------------------------------------
 */
public class SetPwdAct extends BaseActivity {
    private Setting setting = null;//客户端设置功能类
    private ImageView backBtn = null;
    private Button submitBtn = null;
    private EditText oldPwdEdit = null;
    private EditText newPwdEdit = null;
    /**
     * Set in onSubmit and cleared in update, so repeated taps send only one request at a time.
     */
    private boolean isSubmit = false;//是否执行提交

    @Override
    protected void initView() {
        setContentView(R.layout.user_info_pwd);

        setting = new Setting(this);

        //响应事件处理
        OnClickHandler clickHandler = new OnClickHandler();

        //返回按钮
        backBtn = (ImageView) findViewById(R.id.user_info_btn0);
        backBtn.setOnClickListener(clickHandler);

        //提交按钮
        submitBtn = (Button) findViewById(R.id.user_info_btn1);
        submitBtn.setOnClickListener(clickHandler);

        //原密码编辑框
        oldPwdEdit = (EditText) findViewById(R.id.user_info_txt0);
        //新密码编辑框
        newPwdEdit = (EditText) findViewById(R.id.user_info_txt1);
        // The old-password field has no editor listener, so keyboard submit works only from the
        // new-password field.
        newPwdEdit.setOnEditorActionListener(new OnKeyHandler());
    }

    @Override
    public void update(String type, Object data) {
        hideLoading();

        isSubmit = false;
        BaseResult vo = (BaseResult) data;
        // Status 1005 highlights the old-password field; the other listed statuses only show a
        // prompt, and any unlisted status closes the screen.
        switch (vo.getStatus()) {
            case 1000:
                showPrompt(R.string.user_info_prompt_0);
                break;
            case 1004:
                showPrompt(R.string.user_info_prompt_4);
                break;
            case 1005:
                showEditPrompt(oldPwdEdit, R.string.user_info_prompt_2);
                break;
            case 1007:
                showPrompt(R.string.user_info_prompt_1);
                break;
            case 1008:
                showPrompt(R.string.user_info_prompt_3);
                break;
            default://密码修改
                oldPwdEdit.clearFocus();//失去焦点
                oldPwdEdit.setBackgroundResource(R.drawable.edit_selector);

                finish();
                break;
        }
    }

    /**
     * 基本信息提交
     */
    private void onSubmit() {
        if (isSubmit) return;
        //旧密码验证
        String pwd = oldPwdEdit.getText().toString().trim();
        if (oldPwdEdit.getText().toString().trim().equalsIgnoreCase("")) {
            showEditPrompt(oldPwdEdit, R.string.user_info_prompt_5);
            return;
        }
        // Each field's warning background is reset once it passes, so a field flagged earlier
        // looks normal again.
        oldPwdEdit.clearFocus();//失去焦点
        oldPwdEdit.setBackgroundResource(R.drawable.edit_selector);
        //新密码验证
        String newpwd = newPwdEdit.getText().toString().trim();
        // The new password must be at least 6 characters once trimmed, as it is sent.
        if (newpwd.length() < 6) {
            // For example, "abc12" trimmed has length 5, so it is rejected here with the same
            // prompt text that update uses for status 1004.
            showEditPrompt(newPwdEdit, R.string.user_info_prompt_4);
            return;
        }
        newPwdEdit.clearFocus();//失去焦点
        newPwdEdit.setBackgroundResource(R.drawable.edit_selector);
        //申请提交
        isSubmit = true;
        showLoading(R.string.user_info_txt_7);
        int uid = setting.getUid();//用户ID
        String ssid = setting.getSsid();
        // Both passwords go out in trimmed form together with the uid and ssid stored in Setting.
        UserData.getInstance().doEditPwd(this, uid, ssid, pwd, newpwd);
    }

    /**
     * 显示提示框和高亮提示框
     *
     * @param txt      高亮的文本编辑框
     * @param stringId 提示内容ID
     */
    private void showEditPrompt(EditText txt, int stringId) {
        txt.requestFocus();//获得焦点
        txt.setError(Html.fromHtml("<font color='#ff0000'>" + getResText(stringId) + "</font>"));
        showPrompt(stringId);
        txt.setBackgroundResource(R.drawable.edit_warn);
    }

    /** -------------------------------------------------------事件管理-------------------------------------------------------------- */
    /**
     * 类描述:键盘响应事件
     * --------------------------------------------------------------------
     */
    private class OnKeyHandler implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = true;
            // Enter handled on key-down submits once; a null event falls through to the Done and
            // Send check.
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
            // Only the two button ids are handled; clicks from other views are ignored.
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
