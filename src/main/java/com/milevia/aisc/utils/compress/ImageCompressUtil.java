/*
 * Fluent builder for one compression job: with creates it, load sets the source as a reopenable
 * stream provider, the setters adjust threshold, quality, target and callback, and launch runs
 * compress on a new thread. compress reads the whole source into memory once, then either skips
 * small files or decodes, rotates and encodes into targetPath. load and setTargetPath must be
 * called before launch; otherwise compress throws and the failure reaches onError.
 */
package com.milevia.aisc.utils.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.milevia.aisc.interfaces.ImageCompressCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片压缩：按目标路径的后缀输出JPEG或PNG，长边超过MAX_SIDE时先按2的幂采样，保留EXIF方向。
 * 原图不足ignoreBy KB时不压缩：从路径加载的直接返回原图，从Uri加载的原样复制到目标路径。
 * 压缩在后台线程进行，回调都在主线程。
 */
public class ImageCompressUtil {

    /**
     * Sampling stops once one more halving would bring the long side below this value. The decoded
     * long side therefore stays at least 1280 px and is never scaled down to exactly 1280.
     */
    private static final int MAX_SIDE = 1280;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int ignoreSize = 100;
    private int quality = 60;
    private String targetPath;
    /**
     * Set only by load(String). It lets compress return the original file instead of copying it
     * when the source is small.
     */
    private File sourceFile;
    private InputStreamProvider provider;
    private ImageCompressCallback compressCallback;

    private ImageCompressUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageCompressUtil with(Context context) {
        return new ImageCompressUtil(context);
    }

    /**
     * @param size 不压缩的阈值，单位KB
     */
    public ImageCompressUtil ignoreBy(int size) {
        this.ignoreSize = size;
        return this;
    }

    public ImageCompressUtil load(String path) {
        sourceFile = new File(path);
        return load(Uri.fromFile(sourceFile));
    }

    public ImageCompressUtil load(Uri uri) {
        provider = new InputStreamProvider() {
            private InputStream inputStream;

            @Override
            public InputStream open() throws IOException {
                // Closes any stream from an earlier open, so at most one stream is held at a time.
                close();
                inputStream = context.getContentResolver().openInputStream(uri);
                return inputStream;
            }

            @Override
            public void close() {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                    inputStream = null;
                }
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
        return this;
    }

    public ImageCompressUtil setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public ImageCompressUtil setCompressQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public ImageCompressUtil setCompressCallback(ImageCompressCallback callback) {
        this.compressCallback = callback;
        return this;
    }

    public void launch() {
        if (compressCallback != null) {
            // onStart runs on the calling thread before the worker starts; onSuccess and onError
            // are posted later to the main thread.
            compressCallback.onStart();
        }
        new Thread(() -> {
            try {
                File result = compress();
                mainHandler.post(() -> {
                    if (compressCallback != null) {
                        compressCallback.onSuccess(result);
                    }
                });
            } catch (Throwable e) {
                mainHandler.post(() -> {
                    if (compressCallback != null) {
                        compressCallback.onError(e);
                    }
                });
            }
        }).start();
    }

    private File compress() throws IOException {
        byte[] source;
        try {
            // The whole source is held in memory so the size check, bounds pass, full decode and
            // EXIF read all reuse a single read.
            source = readAll(provider.open());
        } finally {
            provider.close();
        }
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            // Parent directories are created before the skip branch too, because copying from a
            // Uri writes to target.
            target.getParentFile().mkdirs();
        }
        // The threshold is in KB: with the default of 100, any source of 102 400 bytes or less is
        // not recompressed.
        if (source.length <= ignoreSize * 1024L) {
            if (sourceFile != null) {
                return sourceFile;
            }
            writeFile(target, source);
            return target;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, options);
        int sampleSize = 1;
        // For a 4000x3000 source: 4000/2 = 2000 ≥ 1280 gives 2, then 4000/4 = 1000 < 1280 stops,
        // so the bitmap decodes at about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null) {
            throw new IOException("cannot decode image: " + provider.getUri());
        }

        // Orientation is read from the original bytes because a decoded Bitmap carries no EXIF.
        // Rotating the pixels keeps the picture upright, since the encoded output has no
        // orientation tag.
        int degree = new ExifInterface(new ByteArrayInputStream(source)).getRotationDegrees();
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // The format follows the target suffix, matched case-insensitively. PNG is lossless, so
        // quality has no effect there.
        Bitmap.CompressFormat format = targetPath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream os = new FileOutputStream(target)) {
            bitmap.compress(format, quality, os);
        }
        bitmap.recycle();
        return target;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
    }
}
