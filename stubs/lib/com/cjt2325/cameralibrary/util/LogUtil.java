// Stand-in for CameraView's LogUtil (com.cjt2325.cameralibrary): debug logging through android.util.Log.
package com.cjt2325.cameralibrary.util;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
