/*
 * File helpers built on App.getApp(): task directories under the external files directory,
 * recursive delete and size counting, image format conversion, reading assets, Java serialization
 * of objects into the internal files directory, and cache clearing on a background thread reported
 * through a Handler.
 */
package com.milevia.aisc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.milevia.aisc.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Task files (images, records, videos) live in the app's external files directory, which the
 * FileProvider shares; the cache is the app's internal and external cache directories.
 */
public class FileUtils {

    public static File getImagesPath() {
        return getDir("images");
    }

    public static File getRecordPath() {
        return getDir("records");
    }

    public static File getVideoPath() {
        return getDir("videos");
    }

    private static File getDir(String name) {
        File base = App.getApp().getExternalFilesDir(null);
        // getExternalFilesDir() is null when external storage is unavailable, and the internal
        // files directory is used instead. mkdirs() runs on every call and does nothing if the
        // directory exists.
        File dir = new File(base != null ? base : App.getApp().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /**
     * 删除目录及其中所有文件
     */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // Children go first because File.delete() fails on a non-empty directory; for a plain file
        // listFiles() is null and it is deleted directly.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    public static boolean isPNG(String path) {
        // Decided by extension only, ignoring case: "A.PNG" counts.
        return path.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    public static boolean isRecord(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    public static boolean jpgToPng(String jpgPath, String pngPath) {
        return convert(jpgPath, pngPath, Bitmap.CompressFormat.PNG);
    }

    public static boolean pngTojpg(String pngPath, String jpgPath) {
        return convert(pngPath, jpgPath, Bitmap.CompressFormat.JPEG);
    }

    private static boolean convert(String src, String dst, Bitmap.CompressFormat format) {
        // Null for a missing or undecodable source, reported as false.
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            // Quality 100, which PNG ignores. The destination is overwritten, and the bitmap is
            // recycled in finally after the stream is closed.
            return bitmap.compress(format, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * 读取assets中的文本文件
     */
    public static String getAssetsFile(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将对象保存到应用内部文件name中
     */
    public static void saveObj(Serializable obj, String name) {
        // Overwrites any earlier file of that name; obj and every object it references must be
        // Serializable, otherwise the error is printed and the caller is not told.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(App.getApp().getFilesDir(), name)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取saveObj保存的对象，没有时返回null
     */
    public static Object getObj(String name) {
        File file = new File(App.getApp().getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Also null when the file cannot be read back, such as after the saved class changed
            // incompatibly.
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 在后台线程清除缓存，完成后handler收到what=1，失败收到what=2；handler可为null
     */
    public static void clearCache(Context context, Handler handler) {
        new Thread(() -> {
            try {
                // Only the contents are deleted, so the cache directories themselves remain.
                deleteContents(context.getCacheDir());
                deleteContents(context.getExternalCacheDir());
                if (handler != null) {
                    // The handler delivers the message on its own looper, not on this thread.
                    handler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    private static void deleteContents(File dir) {
        // A null directory, as when there is no external cache, is skipped.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
    }

    /**
     * 缓存大小，例: 0KB、12.5KB、3.2MB
     */
    public static String calculateCacheSize(Context context) {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        // Examples: 1000 bytes gives "0KB", 1536 gives "1.5KB", 3670016 gives "3.5MB".
        if (size < 1024) {
            return "0KB";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1fMB", size / 1024.0 / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1fGB", size / 1024.0 / 1024.0 / 1024.0);
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // Only file lengths are summed; a directory itself adds nothing.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
