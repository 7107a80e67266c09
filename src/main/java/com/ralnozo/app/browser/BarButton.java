/*
 * Image button whose look comes from two image URLs loaded through Universal Image Loader at a
 * square size of 60dp in pixels: the normal image at rest and the focused image while pressed.
 * onTouchEvent swaps to the focused image on down and back to the normal one on up or cancel, and
 * fires a click only if the finger moved vertically less than the touch slop. showImage skips a
 * URL equal, ignoring case, to the one last requested, and the inner LoaderHandler shows only the
 * bitmap of the latest request, as a nine-patch drawable when it carries a valid chunk.
 */
package com.ralnozo.app.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnozo.app.R;
import com.ralnozo.app.util.AppUtil;
import com.ralnozo.app.util.DisplayUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BarButton extends ImageButton {
    private int ITEMSIZE = 0;
    private String mNormalUrl = null;
    private String mFocusedUrl = null;

    public BarButton(Context context) {
        super(context);
        initView(context);
    }

    public BarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BarButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        // Used as both target width and height for every decode, matching the 60dp cell that
        // BarButtonGroup lays these buttons into.
        ITEMSIZE = DisplayUtil.dip2px(context, 60);
        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);
        setBackgroundResource(R.color.common_transparent);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Created here so setNormalUrl and setFocusedUrl, which use it without a null check, work
        // on any instance once it is constructed.
        mLoaderHandler = new LoaderHandler();
    }

    private float mLastY = 0;
    private int mTouchSlop = 0;

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = y;
                showImage(mFocusedUrl);
                break;
            case MotionEvent.ACTION_CANCEL:
                showImage(mNormalUrl);
                break;
            case MotionEvent.ACTION_UP:
                float dy = y - mLastY;
                // Only vertical travel counts: with a slop of 16px, down at y=100 and up at y=110
                // gives dy=10 and a click, while up at y=130 gives none; the normal image is
                // restored either way.
                if (mTouchSlop > Math.abs(dy)) {
                    performClick();
                }
                showImage(mNormalUrl);
                break;
            default:
                break;
        }
        return true;
    }

    private String mCurUrl = null;
    private LoaderHandler mLoaderHandler = null;

    public void setNormalUrl(String url) {
        mNormalUrl = url;
        showImage(url);
    }

    public void setFocusedUrl(String url) {
        mFocusedUrl = url;
        // Requests the pressed image now with no listener, so nothing is displayed from this call;
        // showing it waits for a touch to reach showImage.
        mLoaderHandler.preload(url);
    }

    private void showImage(String url) {
        if (url != null) {
            // mCurUrl starts null and equalsIgnoreCase(null) is false, so the first non-null URL
            // loads; a null URL is ignored and the current image stays.
            if (!url.equalsIgnoreCase(mCurUrl)) {
                mCurUrl = url;
                mLoaderHandler.load(url);
            }
        }
    }

    private class LoaderHandler extends SimpleImageLoadingListener {
        private String mNewUrl = null;

        public void preload(String url) {
            ImageLoader.getInstance().loadImage(url, new ImageSize(ITEMSIZE, ITEMSIZE), AppUtil.getCommonUILoptions(), null);
        }

        public void load(String url) {
            // Recorded before the request so that, when several loads overlap, onLoadingComplete
            // drops results for any older URL.
            mNewUrl = url;
            ImageLoader.getInstance().loadImage(url, new ImageSize(ITEMSIZE, ITEMSIZE), AppUtil.getCommonUILoptions(), this);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // only show the image that was requested last
                if (mNewUrl != null && mNewUrl.equalsIgnoreCase(imageUri)) {
                    // A chunk exists only for bitmaps decoded with nine-patch data; the empty Rect
                    // gives the drawable zero padding.
                    byte[] chunk = loadedImage.getNinePatchChunk();
                    if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                        NinePatchDrawable npd = new NinePatchDrawable(getResources(), loadedImage, chunk, new Rect(), null);
                        setImageDrawable(npd);
                    } else {
                        setImageBitmap(loadedImage);
                    }
                }
            }
        }
    }

}
