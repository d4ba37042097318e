// Stand-in for CameraView's DeviceUtil (com.cjt2325.cameralibrary): dp to pixels by the display density.
package com.cjt2325.cameralibrary.util;

import android.content.Context;

public class DeviceUtil {

    public static int dpToPix(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
