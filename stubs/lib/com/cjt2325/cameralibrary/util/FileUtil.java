// Stand-in for CameraView's FileUtil (com.cjt2325.cameralibrary): saves a picture as a JPEG file.
package com.cjt2325.cameralibrary.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Writes the bitmap as a JPEG into dir (the folder "JCamera" on external storage when dir is
     * empty) and returns the file's path, or "" when it can't be written.
     */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        File folder = TextUtils.isEmpty(dir) ? new File(Environment.getExternalStorageDirectory(), "JCamera") : new File(dir);
        folder.mkdirs();
        File file = new File(folder, "picture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
