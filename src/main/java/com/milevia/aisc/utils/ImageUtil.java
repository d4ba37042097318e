/*
 * Builds a fixed-size thumbnail from a content Uri without loading the full image. It reads only
 * the bounds, picks a power-of-two sample size, decodes the reduced bitmap, and center-crops it to
 * the requested size.
 */
package com.milevia.aisc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.milevia.aisc.interfaces.ImageThumbnailCallback;

import java.io.InputStream;

public class ImageUtil {

    /**
     * 在后台线程读取Uri指向的图片并生成width x height的缩略图，结果在主线程回调，读取失败时回调null
     */
    public static void getImageThumbnailFromUri(Context context, Uri uri, int width, int height, ImageThumbnailCallback callback) {
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap thumbnail = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only pass consumes the stream, so the image is opened a second time
                // below for the real decode.
                try (InputStream is = appContext.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(is, null, options);
                }
                int sampleSize = 1;
                // Doubles the sample while the next halving still covers both requested sides. For
                // example, 4000x3000 for a 200x200 thumbnail: 2000x1500, 1000x750 and 500x375
                // pass, 250x187 fails, so sampleSize is 8 and each decoded side stays at least the
                // requested size.
                while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                    sampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                Bitmap bitmap;
                try (InputStream is = appContext.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                }
                if (bitmap != null) {
                    // Crops to the target aspect ratio and scales to exactly width x height; the
                    // recycle flag frees the decoded bitmap.
                    thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into an effectively final local because the lambda cannot capture the
            // reassigned thumbnail.
            Bitmap result = thumbnail;
            mainHandler.post(() -> callback.onComplete(result));
        }).start();
    }
}
