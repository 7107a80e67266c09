/*
 * An ImageView that shows an avatar from a drawable resource, a Bitmap, or a URL loaded through
 * Universal Image Loader, with the login_img placeholder as its fallback. setSource(String)
 * records the URL and starts an asynchronous load. The inner OnLoaderHandler passes a loaded image
 * to setSource(Bitmap), or on failure raises loaderCount and calls setSource(String) again. The
 * view and its listener share url, bitmap and loaderCount.
 */
package com.ralnozo.app.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.ralnozo.app.R;
import com.ralnozo.app.util.L;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class AvatarImage extends ImageView {

    /**
     * URL last passed to setSource(String), without the timestamp; listener callbacks compare
     * against it to drop stale results.
     */
    private String url = null;
    private Bitmap bitmap = null;
    /**
     * Failed loads since the last success or reset. A URL fails at 0→1, 1→2 and 2→3, and on the
     * third failure setSource(String) sees 3 > 2 and resets, so a URL gets three attempts.
     */
    private int loaderCount = 0;

    public AvatarImage(Context context) {
        super(context);
        initView();
    }

    public AvatarImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AvatarImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AvatarImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Insets the image by 1dp on each side so the border background set below stays visible
        // around it.
        int padding = dipToPixels(1);
        this.setPadding(padding, padding, padding, padding);
        this.setScaleType(ScaleType.FIT_XY);
        this.setSource(R.drawable.login_img);
        this.setBackgroundResource(R.drawable.common_rec_border);
    }

    /**
     * After this, bitmap is not left null: setSource(int) stores the decoded placeholder through
     * setSource(Bitmap).
     */
    public void reset() {
        this.url = null;
        this.bitmap = null;
        this.loaderCount = 0;
        this.setImageBitmap(null);
        this.setSource(R.drawable.login_img);
    }

    public void setSource(int resId) {
        Resources res = getResources();
        // A null decode is ignored rather than passed on, because setSource(Bitmap) would then
        // call reset, and reset decodes the placeholder through this method again.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        if (bitmap != null) {
            this.setSource(bitmap);
        }
    }

    public void setSource(String url) {
        // reset also zeroes loaderCount, so a later URL starts with a full set of attempts.
        if (this.loaderCount > 2 || url == null || url.equalsIgnoreCase("")) {
            this.reset();
            return;
        }
        if (this.url == url && this.bitmap != null) {
            return;
        }

        this.url = url;
        // While a load is pending, bitmap stays null, so getBitmap falls back to the displayed
        // drawable and a repeated call with the same URL starts another load.
        this.bitmap = null;
        // Timestamp query keeps the loader from reusing a cached response
        String tmpUrl = url + "?" + System.currentTimeMillis();
        // RGB_565 uses 2 bytes per pixel instead of 4 but has no alpha channel, and the power-of-2
        // scale type decodes downsampled images.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.login_img)
                .showImageForEmptyUri(R.drawable.login_img)
                .showImageOnLoading(R.drawable.login_img)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // loadImage is not bound to this view, so results reach the screen only through
        // OnLoaderHandler.
        ImageLoader.getInstance().loadImage(tmpUrl, options, new OnLoaderHandler());
    }

    /**
     * Passing the bitmap that is already set does nothing.
     */
    public void setSource(Bitmap bitmap) {
        if (bitmap == null) {
            this.reset();
            return;
        }

        if (this.bitmap != bitmap) {
            this.bitmap = bitmap;
            this.setImageBitmap(bitmap);
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap != null ? this.bitmap : this.drawable2Bitmap(this.getDrawable());
    }

    /**
     * Returns a BitmapDrawable's own bitmap, or draws a nine-patch at its intrinsic size onto a
     * new bitmap; any other drawable type yields null.
     */
    private Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            Bitmap.Config conf;
            // Any drawable with transparency needs the alpha channel of ARGB_8888.
            if (drawable.getOpacity() != PixelFormat.OPAQUE) {
                conf = Bitmap.Config.ARGB_8888;
            } else {
                conf = Bitmap.Config.RGB_565;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, conf);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);

            return bitmap;
        } else {
            return null;
        }
    }

    private class OnLoaderHandler implements ImageLoadingListener {
        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // setSource resets on a null image. Zeroing the counter after a success gives later
            // URLs their full set of retries. A load of an earlier URL is dropped.
            if (isEarlierUrl(imageUri)) {
                return;
            }
            AvatarImage.this.setSource(loadedImage);
            AvatarImage.this.loaderCount = 0;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Retries with the stored url rather than imageUri, which carries the old timestamp,
            // so each retry gets a fresh one. A failure of an earlier URL is dropped.
            if (isEarlierUrl(imageUri)) {
                return;
            }
            AvatarImage.this.loaderCount++;
            L.e("AvatarImage", "Loading Failed URL:" + AvatarImage.this.url);
            AvatarImage.this.setSource(AvatarImage.this.url);
        }

        /**
         * Whether imageUri (a URL with "?" and a timestamp added) is of a URL the view was given
         * before its current one.
         */
        private boolean isEarlierUrl(String imageUri) {
            // lastIndexOf strips only the appended timestamp, so "a.png?v=1?123" compares as
            // "a.png?v=1". After reset, url is null and equals is false, so every pending callback
            // counts as earlier and is dropped.
            return !imageUri.substring(0, imageUri.lastIndexOf('?')).equals(AvatarImage.this.url);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }
    }

    /**
     * Truncates toward zero, so 1dp gives 2px at density 2.0 but 0px at density 0.75.
     */
    private int dipToPixels(int dip) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
        return (int) px;
    }
}
