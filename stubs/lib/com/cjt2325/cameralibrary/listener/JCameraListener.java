// Stand-in for CameraView's JCameraListener (com.cjt2325.cameralibrary): receives the taken picture or the recorded video.
package com.cjt2325.cameralibrary.listener;

import android.graphics.Bitmap;

public interface JCameraListener {

    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, Bitmap firstFrame);
}
