/*
 * Lets the user replace their avatar: show() opens a two-item dialog whose handler starts either
 * the system image picker or the camera. The hosting activity must pass its onActivityResult
 * arguments to callBack, which sorts results by request code. A picked image's URI, or the
 * camera's output file, is sent to the crop action. The crop result's bitmap is encoded to JPEG in
 * memory and handed to UserData with the uid and ssid read from Setting. The dialog handler and
 * callBack both call getSaveUri, so the camera writes and later reads the same file under the app
 * home path.
 */
package com.ralnozo.app.ui.user.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ralnozo.app.data.user.UserData;
import com.ralnozo.app.ui.BaseActivity;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.Setting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 类功能描述:设置头像的操作类
 * -----------------------------------------------------------------------------
 */
public class SetAvatar {
    /**
     * Item order matters: OnClickHandler maps index 0 to the local image picker and index 1 to the
     * camera.
     */
    private String[] items = {"选择本地图片", "拍照"};
    private Setting setting = null;
    /**
     * The three request codes must stay distinct, because callBack tells results apart only by
     * these values.
     */
    public static final int ACT_CROP = 8866;//图片剪切
    public static final int ACT_IMAGE = 888888;//图片选择请求码
    public static final int ACT_CAMERA = 66666666;//拍照请求码

    public static final String IMAGE_FILE_NAME = "cc_avatar.jpg";//头像名称

    public static final int OPERATE_CANCEL = 3;//取消操作

    private BaseActivity act = null;
    private AlertDialog.Builder builder = null;

    /**
     * 构造函数
     *
     * @param activity
     */
    public SetAvatar(BaseActivity activity) {
        this.act = activity;
        initDialog(act);
    }

    /**
     * 初始化列表选择框
     *
     * @param context
     */
    private void initDialog(Context context) {
        OnClickHandler clickHandler = new OnClickHandler();
        //列表选择框
        builder = new AlertDialog.Builder(context);
        builder.setTitle("编辑头像");
        // One handler serves both the list items and the negative button; the button reports a
        // negative which value, and the handler treats that as a dismiss.
        builder.setItems(items, clickHandler);
        builder.setNegativeButton("取消", clickHandler);
    }

    /**
     * 显示编辑框
     */
    public void show() {
        if (builder != null) builder.show();
    }

    /**
     * 获取保存的地址
     *
     * @return
     */
    private Uri getSaveUri() {
        // Yields null when the app home path is unavailable; the camera then starts without
        // EXTRA_OUTPUT and callBack shows the failure toast.
        File file = null;
        if (AppUtil.getAppHomePath() != null) {
            file = new File(AppUtil.getAppHomePath(), IMAGE_FILE_NAME);
        }
        return file != null ? Uri.fromFile(file) : null;
    }

    /**
     * Activity给的回调方法
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void callBack(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, camera or crop ends the flow silently; any other result code goes on
        // to the switch.
        if (resultCode == Activity.RESULT_CANCELED) return;
        switch (requestCode) {
            case ACT_CAMERA://拍照
                // The camera wrote to the file getSaveUri supplied, so the URI is rebuilt here
                // instead of being read from data.
                Uri camUri = getSaveUri();
                if (camUri != null) {
                    cropImage(camUri);
                } else {
                    Toast.makeText(act, "拍照失败", Toast.LENGTH_LONG).show();
                }
                break;
            case ACT_IMAGE://选择本地照片
                cropImage(data.getData());
                break;
            case ACT_CROP://裁切完成
                if (data == null) break;
                Bundle bundle = data.getExtras();  // 取出数据对象Bundle
                if (bundle != null) {//获取数据对象中的Bitmap Byte[]
                    // Setting is created on the first completed crop and reused after that.
                    if (setting == null) setting = new Setting(act);
                    int uid = setting.getUid();
                    String ssid = setting.getSsid();

                    Bitmap bitmap = bundle.getParcelable("data");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Encodes the 130 by 130 crop at JPEG quality 100 and wraps the bytes in a
                    // stream, because doEditAvatar takes an InputStream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    InputStream in = new ByteArrayInputStream(baos.toByteArray());
                    UserData.getInstance().doEditAvatar(act, uid, ssid, in);
                } else {
                    Toast.makeText(act, "操作失败", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * 图片剪切
     *
     * @param uri 图片地址
     */
    public void cropImage(Uri uri) {
        if (act == null) return;
        // Requests a square 130 by 130 crop returned inline through return-data, which is why
        // callBack reads the bitmap from the extras key data rather than from a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");//可裁剪
        intent.putExtra("aspectX", 1);//XY方向比例
        intent.putExtra("aspectY", 1);
        //输出尺寸
        intent.putExtra("outputX", 130);
        intent.putExtra("outputY", 130);
        intent.putExtra("return-data", true);
        act.startActivityForResult(intent, ACT_CROP);
    }

    /** -----------------------------item点击事件通知----------------------------------- */
    private class OnClickHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //退出操作
            if (act == null || which < 0) {
                dialog.dismiss();
                return;
            }
            //实现点击，并设置相应的动作
            Intent intent = null;//启动动作
            int code = -1;//请求码
            switch (which) {
                case 0: //选择本地图片
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");//选择图片
                    code = ACT_IMAGE;
                    break;
                case 1: //拍照
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//调用照相机
                    Uri uri = getSaveUri();
                    if (uri != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }
                    code = ACT_CAMERA;
                    break;
            }
            // The result comes back through the host activity, which must call callBack with the
            // code chosen here.
            act.startActivityForResult(intent, code);
        }
    }
}
